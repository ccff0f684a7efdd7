/*
 * Draws a compact comment row: a caller-supplied content view on the left and a like icon with
 * count on the right, with no avatar, name or time. setCommentModel sets the icon and count from a
 * ReplyComment. A like tap toggles the comment's hidden flag, moves readTime by one and reports to
 * the CommentCallback. menuClickListener shows a copy/delete/reply popup chosen by the author and
 * the user's status. A model and callback must be set before either tap handler runs.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.group.combination.ClickableSpans.CallbackSpan;
import cn.fenbedex.talkmoment.group.combination.ClickableSpans.HighlightProfileSpan;
import cn.fenbedex.talkmoment.group.combination.ClickableSpans.ProfileSpan;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.widget.ListPopup;

import zmcn.fenbedex.zm.R;

public class CommentRowView extends FrameLayout {

    private TextView likeCountView;
    private ImageOverlayView likeIcon;
    private View contentView;
    protected ReplyComment comment;
    protected CommentCallback actionListener;
    protected DebouncedClickListener menuClickListener;


    public CommentRowView(@NonNull Context context) {
        super(context);

        setClickable(true);

        likeCountView = new TextView(context);
        likeCountView.setTextSize(14);
        likeCountView.setTextColor(0xffa6a6a6);
        addView(likeCountView);


        likeIcon = new ImageOverlayView(context);
        likeIcon.setIconSize(14);
        // A logged-out tap opens login and changes nothing. Otherwise, for example, hidden false
        // with readTime 0 becomes hidden true with 1. The selected drawable is set, the callback
        // gets true, and the count text appears.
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

        // Needs a login and a profile; each failing case is handled by its own UserManager call
        // before any popup is built. Own comments offer copy and delete. Others offer copy and
        // reply, plus delete for a special user.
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
                        // Dispatch is by label text, so these strings and the ones given to
                        // setList must match.
                        switch (text) {
                            case "复制":
                                onCopy();
                                break;
                            case "删除":
                                actionListener.onCommentClick(comment);
                                break;
                            case "回复":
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
     * Only updates the like icon and count; the content view is set separately through
     * setContentView.
     */
    public void setCommentModel(ReplyComment model) {
        this.comment = model;

        if (this.comment.hidden) {
            likeIcon.setImageResource(R.drawable.comment_like_selected);
        } else {
            likeIcon.setImageResource(R.drawable.comment_like_un_selected);
        }
        setNum(model.readTime);
    }

    public void setActionListener(CommentCallback actionListener) {
        this.actionListener = actionListener;
    }

    // Counts above 10000 are shown in units of ten thousand.
    private void setNum(long num) {
        // Counts of zero or less hide the text. 15000 shows "1万" because the division truncates,
        // while exactly 10000 stays as digits.
        if (num <= 0) {
            likeCountView.setVisibility(GONE);
        } else {
            likeCountView.setVisibility(VISIBLE);
            if (num > 10000) {
                likeCountView.setText((num / 10000) + "万");
            } else {
                likeCountView.setText(num + "");
            }
            likeCountView.requestLayout();
        }
    }

    /**
     * Removes the earlier content view, if any, before adding the new one, so the row holds one
     * body at a time.
     */
    public void setContentView(View v) {
        if (contentView != null) {
            removeView(contentView);
        }
        contentView = v;
        addView(v);
    }

    /**
     * The caller passes offset equal to span's length before the call. The nickname then gets a
     * profile span from offset to offset plus its length, for example 0 to 4 for a four-character
     * name, and that length is returned.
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
     * Spans the appended text with a CallbackSpan wrapping clickListener and returns its length
     * for the next offset.
     */
    protected int appendLink(String text, SpannableStringBuilder span, int offset, DebouncedClickListener clickListener) {
        span.append(text);
        span.setSpan(new CallbackSpan(clickListener), offset, offset + text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        return text.length();
    }

    /**
     * Row height is the 30dp icon height or the content height plus 6dp above and below, whichever
     * is larger. Content width is exact: the full width minus the count, the icon and 36dp.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int pw = MeasureSpec.getSize(widthMeasureSpec);

        likeCountView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        UiUtils.measureSquare(likeIcon, UiUtils.dpToPx(30));

        int ph = likeIcon.getMeasuredHeight();

        if (contentView != null) {
            contentView.measure(MeasureSpec.makeMeasureSpec(pw - likeCountView.getMeasuredWidth() - likeIcon.getMeasuredWidth() - UiUtils.dpToPx(28 + 8), MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
            ph = Math.max(contentView.getMeasuredHeight() + UiUtils.dpToPx(6) * 2, ph);
        }

        setMeasuredDimension(pw, ph);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Content starts at the default padding and 6dp down, matching the 6dp added on each side
        // in onMeasure.
        int lp = UiUtils.getDefaultPadding();
        int py = UiUtils.dpToPx(6);

        if (contentView != null) {
            UiUtils.layoutAt(contentView, lp, py);
        }

        // The icon sits 8dp from the right edge at the top, and the count is placed directly to
        // its left, aligned against the icon.
        lp = getMeasuredWidth() - likeIcon.getMeasuredWidth() - UiUtils.dpToPx(8);

        UiUtils.layoutAt(likeIcon, lp, 0);

        lp = lp - likeCountView.getMeasuredWidth();

        UiUtils.alignVertically(likeCountView, likeIcon, lp);
    }


    /**
     * Copy item hook; empty here, and a subclass can override it.
     */
    protected void onCopy() {

    }
}
