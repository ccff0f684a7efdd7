/*
 * Draws one comment in full: avatar, author name, relative time, floor label, like icon with
 * count, a caller-supplied content view and a bottom divider, all measured and placed by hand.
 * bind copies a ReplyComment and floor number into these views. The like icon then toggles the
 * comment's hidden flag, which picks the liked drawable, and adjusts its readTime, which holds the
 * shown count, before telling the CommentCallback. menuClickListener builds a copy/delete/reply
 * popup whose items depend on who wrote the comment. A callback must be set and bind must have run
 * before either tap handler fires, since both read comment and actionListener.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.group.combination.ClickableSpans.CallbackSpan;
import cn.fenbedex.talkmoment.group.combination.ClickableSpans.HighlightProfileSpan;
import cn.fenbedex.talkmoment.group.combination.ClickableSpans.ProfileSpan;
import cn.fenbedex.talkmoment.home.user.AvatarFrameView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.profile.ProfileApi;
import cn.fenbedex.talkmoment.widget.ListPopup;

import zmcn.fenbedex.zm.R;

public class CommentDetailView extends FrameLayout {

    private int avatarSize;

    private TextView nameView;
    private AvatarFrameView avatarView;
    private TextView timeView;
    private TextView floorView;
    private TextView likeCountView;
    private ImageOverlayView likeIcon;
    private View contentView;
    protected ReplyComment comment;
    protected CommentCallback actionListener;

    private View divider;
    protected DebouncedClickListener menuClickListener;


    public CommentDetailView(@NonNull Context context) {
        super(context);

        setClickable(true);

        // Avatar side in pixels, used both to measure the avatar and to size the loaded image.
        avatarSize = UiUtils.dpToPx(34);
        nameView = new TextView(context);
        nameView.setTextSize(14);
        nameView.setTextColor(0xff666666);
        nameView.setSingleLine();
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        // The current user's name shows until the first bind.
        nameView.setText(UserManager.getInstance().getRawName());
        addView(nameView);

        avatarView = new AvatarFrameView(context);
        addView(avatarView);

        timeView = new TextView(context);
        timeView.setTextColor(0xff999999);
        timeView.setTextSize(12);
        addView(timeView);

        floorView = new TextView(context);
        floorView.setTextSize(14);
        floorView.setTextColor(0xffa6a6a6);
        addView(floorView);

        likeCountView = new TextView(context);
        likeCountView.setTextSize(14);
        likeCountView.setTextColor(0xffa6a6a6);
        addView(likeCountView);


        likeIcon = new ImageOverlayView(context);
        likeIcon.setIconSize(14);
        // A logged-out tap opens login and leaves the comment unchanged. Otherwise the flag and
        // the count move together: hidden false with readTime 5 becomes hidden true with 6. The
        // listener gets the new flag before the count text is refreshed.
        likeIcon.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (!UserManager.getInstance().isLoggedIn()) {
                    UserManager.getInstance().showLogin();
                    return;
                }
                boolean selected = !comment.hidden;

                if (selected) {
                    likeIcon.setImageResource(R.drawable.comment_like_selected);
                    comment.readTime = comment.readTime + 1;
                } else {
                    likeIcon.setImageResource(R.drawable.comment_like_un_selected);
                    comment.readTime = comment.readTime - 1;
                }
                comment.hidden = selected;

                actionListener.onCommentSelected(comment, comment.hidden);

                setNum(comment.readTime);
            }
        });

        addView(likeIcon);


        divider = new View(getContext());
        divider.setBackgroundColor(0xffe5e5e5);
        addView(divider);

        // Login is checked in two steps: no login opens the login screen, and a login without a
        // profile goes through checkLogin; only then is the popup built. The author gets copy and
        // delete. A special user gets copy, delete and reply on others' comments, and everyone
        // else gets copy and reply.
        menuClickListener = new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (!AppSettings.isLoggedIn()) {
                    UserManager.getInstance().showLogin();
                    return;
                }
                if (!UserManager.getInstance().isLoggedInWithProfile()) {
                    UserManager.getInstance().checkLogin();
                    return;
                }
                ListPopup listPopup = new ListPopup(getContext());

                if (comment.author.getUserId() == AppSettings.getUid()) {
                    listPopup.setList(new String[]{"复制", "删除"});
                } else {
                    if (FansGroupManager.getInstance().isSpecialUser()) {
                        listPopup.setList(new String[]{"复制", "删除", "回复"});
                    } else {
                        listPopup.setList(new String[]{"复制", "回复"});
                    }
                }

                listPopup.setSelectListener(new ListPopup.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(int position, String text) {
                        // Items are matched by their text, so these labels must stay equal to the
                        // strings passed to setList; position is not used.
                        switch (text) {
                            case "复制":
                                onCopy();
                                break;
                            case "删除":
                                actionListener.onCommentClick(comment);
                                break;
                            case "回复":
                                // The value ClickGuard.getViewState returns for the content view
                                // is stored on the comment before the reply callback runs, so the
                                // callback can read it.
                                comment.setState(ClickGuard.getViewState(contentView));
                                actionListener.onCommentLongClick(comment);
                                break;
                            default:
                                break;
                        }
                    }
                });


                listPopup.show();

            }
        };
    }

    /**
     * Needs a non-null model with a non-null author. Each call creates new avatar and name
     * listeners. They read the comment field when tapped, so they open the profile of whichever
     * comment is bound at that moment.
     */
    public void bind(ReplyComment model, int floor) {
        this.comment = model;

        if (this.comment.hidden) {
            likeIcon.setImageResource(R.drawable.comment_like_selected);
        } else {
            likeIcon.setImageResource(R.drawable.comment_like_un_selected);
        }
        setNum(model.readTime);

        // An empty nickname clears the shown name.
        if (!StringUtils.isEmpty(comment.author.getNickName())) {
            nameView.setText(comment.author.getNickName());
        } else {
            nameView.setText("");
        }

        // A send time of zero is treated as just sent instead of being formatted.
        if (comment.sendTime == 0) {
            timeView.setText("刚刚");
        } else {
            timeView.setText(TimeFormatter.formatRelativeTime(comment.sendTime, true));
        }

        // Floor 3 shows as "3L".
        floorView.setText(floor + "L");


        // Only the current user's own comments get the avatar widget background; other authors
        // skip this call.
        if (comment.author.getUserId() == UserManager.getInstance().getUserId()) {
            avatarView.loadBackgroundImage(UserManager.getInstance().getAvatarWidget());
        }

        avatarView.loadAvatar(comment.author.getAvatar(), avatarSize);

        avatarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileApi.openFansGroup(getContext(),comment.author.getUserId());
            }
        });

        nameView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileApi.openFansGroup(getContext(),comment.author.getUserId());
            }
        });
    }

    public void setActionListener(CommentCallback actionListener) {
        this.actionListener = actionListener;
    }

    // Counts above 10000 are shown in units of ten thousand.
    private void setNum(long num) {
        // Zero or negative counts hide the text. Division truncates: 25000 shows "2万", 10001 shows
        // "1万", and exactly 10000 stays "10000".
        if (num <= 0) {
            likeCountView.setVisibility(GONE);
        } else {
            likeCountView.setVisibility(VISIBLE);
            if (num > 10000) {
                likeCountView.setText((num / 10000) + "万");
            } else {
                likeCountView.setText(num + "");
            }
            // The count's width changes with its text, and onMeasure sizes the content view from
            // that width, so a new layout pass is requested.
            likeCountView.requestLayout();
        }
    }

    /**
     * The previous body is removed first, so repeated calls do not stack content views.
     */
    public void setContentView(View v) {
        if (contentView != null) {
            removeView(contentView);
        }
        contentView = v;
        addView(v);
    }

    /**
     * Appends the nickname and spans it as a profile link. offset must equal span's length before
     * the call for the span to cover the name. With "ab" and offset 2, "Lee" is spanned from 2 to
     * 5 and 3 is returned, which the caller adds to its offset. isSupportedType picks ProfileSpan,
     * otherwise HighlightProfileSpan.
     */
    protected int appendUserName(WaUserInfoModel user, SpannableStringBuilder span, int offset) {
        span.append(user.getNickName());
        if (actionListener.isSupportedType(user.getUserId())) {
            span.setSpan(new ProfileSpan(user.getUserId()), offset, offset + user.getNickName().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        } else {
            span.setSpan(new HighlightProfileSpan(user.getUserId()), offset, offset + user.getNickName().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return user.getNickName().length();
    }

    /**
     * Same offset rule as appendUserName. The span calls clickListener through CallbackSpan, and
     * the text length is returned to advance the offset.
     */
    protected int appendLink(String text, SpannableStringBuilder span, int offset, DebouncedClickListener clickListener) {
        span.append(text);
        span.setSpan(new CallbackSpan(clickListener), offset, offset + text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        return text.length();
    }

    /**
     * Height is the taller of the content (plus 6dp above and below) and the 30dp like icon, with
     * avatar, name and default padding stacked on top. The content gets an exact width: the full
     * width less the count, the icon and 36dp, so it narrows as the count grows. Time and floor
     * are measured for layout but add nothing to the height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int pw = MeasureSpec.getSize(widthMeasureSpec);

        likeCountView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        UiUtils.measureSquare(likeIcon, UiUtils.dpToPx(30));

        int contentHeight = likeIcon.getMeasuredHeight();

        if (contentView != null) {
            contentView.measure(MeasureSpec.makeMeasureSpec(pw - likeCountView.getMeasuredWidth() - likeIcon.getMeasuredWidth() - UiUtils.dpToPx(28 + 8), MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
            contentHeight = Math.max(contentView.getMeasuredHeight() + UiUtils.dpToPx(6) * 2, contentHeight);
        }

        UiUtils.measureExact(avatarView, avatarSize, avatarSize);
        int ph = contentHeight + avatarView.getMeasuredHeight();

        nameView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        ph += nameView.getMeasuredHeight();

        timeView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        floorView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        ph += UiUtils.getDefaultPadding();

        // Integer division of 16dp by 16 gives a line about one dp high.
        UiUtils.measureExact(divider, pw, UiUtils.dpToPx(16) / 16);

        setMeasuredDimension(pw, ph);
    }

    /**
     * The avatar sits at the default padding and 19dp from the top, with name and time stacked 8dp
     * to its right. The like icon is 8dp from the right edge and aligned against the avatar, with
     * the count just left of it and 5dp lower. Content starts under the time at its left edge, 9dp
     * down, and the floor label is aligned to the avatar at that same y. The divider sits on the
     * bottom edge, indented by the default padding.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int px = UiUtils.getDefaultPadding();
        int py = UiUtils.dpToPx(19);

        UiUtils.layoutAt(avatarView, px, py);

        int lp = avatarView.getRight() + UiUtils.dpToPx(8);

        UiUtils.layoutAt(nameView, lp, py);
        py = nameView.getBottom();
        UiUtils.layoutAt(timeView, lp, py);

        lp = getMeasuredWidth() - likeIcon.getMeasuredWidth() - UiUtils.dpToPx(8);
        UiUtils.alignVertically(likeIcon, avatarView, lp);

        lp = likeIcon.getLeft() - likeCountView.getMeasuredWidth();

        UiUtils.layoutAt(likeCountView, lp, likeIcon.getTop() + UiUtils.dpToPxRounded(5));


        lp = timeView.getLeft();

        py = timeView.getBottom() + UiUtils.dpToPx(9);

        if (contentView != null) {
            UiUtils.layoutAt(contentView, lp, py);
        }

        UiUtils.alignHorizontally(floorView, avatarView, py);

        UiUtils.layoutAt(divider, UiUtils.getDefaultPadding(), getMeasuredHeight() - divider.getMeasuredHeight());
    }


    /**
     * Called for the copy item; it does nothing here, and a subclass can override it.
     */
    protected void onCopy() {

    }

}
