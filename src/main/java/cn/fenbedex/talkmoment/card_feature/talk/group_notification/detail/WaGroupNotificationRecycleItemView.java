/*
 * Renders one row of a group-notification list. The row has an avatar with an unread dot, and the
 * sender name followed by an action description. Below sit a timestamp, optional content and
 * comment blocks, and either a single accept button for friend requests or an accept/reject pair
 * for group relation requests. onModelChanged fills text and sets child visibility from the bound
 * GroupNotificationItem; onMeasure then sizes only the visible children and sums their heights,
 * and onLayout places them by hand from those measured sizes, so binding must happen before the
 * next measure pass. Accept and reject callbacks write the new state back onto the item's extra
 * model and restyle the row, so a later rebind of the same item shows the settled state.
 */
package cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail;

import unnamed.StringUtils;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.utils.DateUtils;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaGroupRelationshipModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaUserFriendApplyModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.profile.ProfileApi;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import unnamed.DotView;
import unnamed.ImageLoadHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import unnamed.StatisticsCenter;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaGroupNotificationRecycleItemView extends WaBaseRecycleItem<GroupNotificationItem> {

    /**
     * Item from the latest onModelChanged; every click listener reads it at click time rather than
     * capturing it, so after a row is rebound its listeners act on the new item.
     */
    private GroupNotificationItem mModel;

    private DotView mRedPoint;

    private ImageView mAvatar;

    private TextView mNameTextView;

    private TextView mActionDescTextView;

    private TextView mTimeView;

    private TextView mActionBtn;

    private RelationshipActionArea mRelationshipActionBtnArea;

    private TextView mContent;

    private ComplexContentView mComplexContent;

    private TextView mCommentView;


    /**
     * Outer margin of 16dp around the row; the constructor converts all size fields to pixels once
     * and measure and layout reuse them.
     */
    private int mPadding;

    /**
     * 8dp gap between avatar and text column, between stacked blocks, and inside the grey content
     * box.
     */
    private int mInnerPadding;

    /**
     * Avatar edge of 40dp, also passed to the circular crop in loadAvatar.
     */
    private int mAvatarSize;

    /**
     * The friend-request button is always measured to exactly this width and mActionBtnHeight, and
     * onLayout right-aligns it using this same width.
     */
    private int mActionBtnWidth;

    private int mActionBtnHeight;

    public static int TYPE_IMAGE = 1, TYPE_TEXT = 0;

    /**
     * Notification types in this list are shown only inline: tapping their content block does
     * nothing instead of opening GroupNotificationDetailView. Reads mModel, so it is only
     * meaningful after a bind.
     */
    private boolean isNoDetailView() {
        if ("user_friend_apply".equals(mModel.type)
                || "user_friend_accept".equals(mModel.type)
                || "group_member_add".equals(mModel.type)
                || "group_relation_apply".equals(mModel.type)) {
            return true;
        }
        return false;
    }

    public WaGroupNotificationRecycleItemView(@NonNull Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);

        mPadding = UiUtils.dpToPx(16);
        mInnerPadding = UiUtils.dpToPx(8);
        mAvatarSize = UiUtils.dpToPx(40);
        mActionBtnWidth = UiUtils.dpToPx(66);
        mActionBtnHeight = UiUtils.dpToPx(28);


        mAvatar = new ImageView(context);
        // Tapping the avatar logs an analytics event, then opens the sender's profile, with the
        // long userId narrowed to int.
        mAvatar.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                StatisticsCenter.getInstance()
                        .onEvent(getContext(), "notice_like_userpic");
                ProfileApi.openFansGroup(context, (int)mModel.userId);
            }
        });
        addView(mAvatar);

        // Unread marker; onLayout pins it to the avatar's top-right corner so it overlaps the
        // picture.
        mRedPoint = new DotView(context);
        addView(mRedPoint);

        mNameTextView = new TextView(context);
        mNameTextView.setTextColor(UiUtils.getColorCompat(R.color.theme_color));
        mNameTextView.setTextSize(15);
        mNameTextView.setSingleLine();
        mNameTextView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                ProfileApi.openFansGroup(context, (int)mModel.userId);
            }
        });
        addView(mNameTextView);

        mActionDescTextView = new TextView(context);
        mActionDescTextView.setTextColor(Color.parseColor("#424242"));
        mActionDescTextView.setTextSize(15);
        addView(mActionDescTextView);

        mTimeView = new TextView(context);
        mTimeView.setTextColor(Color.parseColor("#a6a6a6"));
        mTimeView.setTextSize(11);
        addView(mTimeView);

        mActionBtn = new TextView(context);
        mActionBtn.setGravity(Gravity.CENTER);
        addView(mActionBtn);

        mRelationshipActionBtnArea = new RelationshipActionArea(getContext());
        mRelationshipActionBtnArea.setVisibility(GONE);
        addView(mRelationshipActionBtnArea);

        mContent = new TextView(context);
        mContent.setTextSize(14);
        mContent.setTextColor(Color.parseColor("#808080"));
        mContent.setBackgroundColor(0xFFF1F3F5);
        mContent.setMaxLines(4);
        mContent.setEllipsize(TextUtils.TruncateAt.END);
        mContent.setPadding(mInnerPadding, mInnerPadding, mInnerPadding, mInnerPadding);
        // Tapping the content opens a full detail view built from the bound item's detailData,
        // unless the type is one that isNoDetailView excludes.
        mContent.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (isNoDetailView()) {
                    return;
                }
                TalkUiManager.getInstance().showViewWithListener(new GroupNotificationDetailView(context, mModel.detailData, false), null);
            }
        });
        addView(mContent);

        mComplexContent = new ComplexContentView(context);
        mComplexContent.setBackgroundColor(0xFFF1F3F5);
        mComplexContent.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (isNoDetailView()) {
                    return;
                }
                TalkUiManager.getInstance().showViewWithListener(new GroupNotificationDetailView(context, mModel.detailData, false), null);
            }
        });
        addView(mComplexContent);

        mCommentView = new TextView(context);
        mCommentView.setTextColor(Color.parseColor("#424242"));
        mCommentView.setTextSize(14);
        mCommentView.setEllipsize(TextUtils.TruncateAt.END);
        mCommentView.setMaxLines(4);
        addView(mCommentView);
    }

    /**
     * Switches mActionBtn between two looks. When accepted it becomes a grey right-aligned label
     * with no background and no click listener, so the request cannot be accepted twice. Otherwise
     * it is a rounded gradient pill whose click sends acceptFriendRequest.
     */
    private void setAccept(boolean beAccepted) {
        if (beAccepted) {
            mActionBtn.setText("已添加");
            mActionBtn.setTextColor(0xFF808080);
            mActionBtn.setTextSize(12);
            mActionBtn.setGravity(Gravity.RIGHT);
            mActionBtn.setBackground(null);
            mActionBtn.setOnClickListener(null);
        } else {
            mActionBtn.setText("接受");
            mActionBtn.setTextColor(0xFFFFFFFF);
            mActionBtn.setTextSize(14);
            mActionBtn.setGravity(Gravity.CENTER);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(UiUtils.dpToPx(14));
            drawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
            drawable.setColors(new int[]{
                    getResources().getColor(R.color.theme_secondary_color),
                    getResources().getColor(R.color.theme_color)
            });
            mActionBtn.setBackground(drawable);

            mActionBtn.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    // A null result string means success; any non-null string is treated as the
                    // error text and shown as a toast. On success the button flips to the accepted
                    // look, and mState is set to 1 on the item's WaUserFriendApplyModel so a later
                    // rebind keeps showing it as added.
                    ProfileApi.acceptFriendRequest(mModel.userId, new ResultCallback<String>() {
                        @Override
                        public void onResult(String s) {
                            if (s == null) {
                                TalkUiManager.getInstance().showDarkToast("添加好友成功");
                                setAccept(true);
                                if (mModel.extra instanceof WaUserFriendApplyModel) {
                                    ((WaUserFriendApplyModel)mModel.extra).mState = 1;
                                }
                            } else {
                                TalkUiManager.getInstance().showResultToast(s);
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onModelChanged(GroupNotificationItem model) {
        this.mModel = model;

        if (model.unread) {
            mRedPoint.setVisibility(VISIBLE);
        } else {
            mRedPoint.setVisibility(GONE);
        }

        mActionDescTextView.setText(model.actionDesc);

        // At most one of the two content views is shown. Empty content hides both.
        // group_relation_apply uses ComplexContentView, which casts extra to
        // WaGroupRelationshipModel to draw a group card. Every other type uses the plain grey text
        // box.
        if (StringUtils.isEmpty(model.content)) {
            mContent.setVisibility(GONE);
            mComplexContent.setVisibility(GONE);
        } else if ("group_relation_apply".equals(model.type)){
            mContent.setVisibility(GONE);
            mComplexContent.bindModel(model);
            mComplexContent.setVisibility(VISIBLE);
        } else {
            mContent.setText(model.content);
            mContent.setVisibility(VISIBLE);
            mComplexContent.setVisibility(GONE);
        }

        if (StringUtils.isEmpty(model.comment)) {
            mCommentView.setVisibility(GONE);
        } else {
            mCommentView.setVisibility(VISIBLE);
            // A grey font tag is put before the comment, worded by isReply as a reply or as a
            // comment; the prefix and the comment text are parsed together by Html.fromHtml.
            String h = "";
            if (model.isReply){
                h = "<font color = '#a6a6a6'>回复了你：</font>";
            } else {
                h = "<font color = '#a6a6a6'>评论内容：</font>";
            }
            mCommentView.setText(Html.fromHtml(h+model.comment));
            mCommentView.requestLayout();
        }

        mNameTextView.setText(model.userName);
        mNameTextView.requestLayout();

        // The time label is the formatted time plus, when the item has a commentTarget, a short
        // suffix whose wording again depends on isReply.
        String timeStr = DateUtils.formatTime(model.time);
        if (!StringUtils.isEmpty(model.commentTarget)) {
            if (model.isReply) {
                timeStr += " 对这条内容";
            }else {
                timeStr += " 对这条内容进行评论";
            }
        }

        mTimeView.setText(timeStr);
        mTimeView.requestLayout();

        loadAvatar(model.avatarUrl);

        // Only friend-apply rows show the single accept button. A WaUserFriendApplyModel state of
        // 0 means not yet added; any other value is shown as already added.
        if ("user_friend_apply".equals(model.type)) {
            mActionBtn.setVisibility(VISIBLE);

            if (model.extra instanceof WaUserFriendApplyModel) {
                if (((WaUserFriendApplyModel)model.extra).mState == 0) {
                    // 未添加
                    setAccept(false);
                } else {
                    // 已添加
                    setAccept(true);
                }
            }
        } else {
            mActionBtn.setVisibility(GONE);
        }

        // Only relation-apply rows show the accept/reject area, bound to the extra cast to
        // WaGroupRelationshipModel.
        if ("group_relation_apply".equals(model.type)) {
            mRelationshipActionBtnArea.setVisibility(VISIBLE);
            mRelationshipActionBtnArea.bindModel((WaGroupRelationshipModel) model.extra);
        } else {
            mRelationshipActionBtnArea.setVisibility(GONE);
        }
    }

    /**
     * Clears the avatar image through ImageLoadHelper when the row is released.
     */
    @Override
    public void release() {
        ImageLoadHelper.clearImage(mAvatar);
    }

    /**
     * Returns early when ClickGuard reports the context destroyed, so no Glide request is started
     * for a dead screen. The circular crop uses mAvatarSize, and DiskCacheStrategy.ALL caches both
     * the source and the transformed image.
     */
    protected void loadAvatar(String url) {
        if (ClickGuard.isContextDestroyed(getContext())) {
            return ;
        }
        CircleCropTransformation transformation = new CircleCropTransformation(WaApplication.appContext, mAvatarSize);
        Glide.with(getContext())
                .load(url)
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).transform(transformation))
                .into(mAvatar);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the given width as-is; only the height is computed. The avatar is measured
        // exactly, while the dot, action description and time are measured unconstrained.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // 头像
        UiUtils.measureExact(mAvatar, mAvatarSize, mAvatarSize);
        // 红点
        mRedPoint.measure(0, 0);
        // 操作描述
        mActionDescTextView.measure(0, 0);

        // 姓名
        int nameWidth = widthSize - mPadding * 2 - mAvatarSize - mInnerPadding * 2 - mActionDescTextView.getMeasuredWidth();

        if (mActionBtn.getVisibility() == VISIBLE) {
            UiUtils.measureExact(mActionBtn, mActionBtnWidth, mActionBtnHeight);
            nameWidth -= (mActionBtnWidth + mPadding + mInnerPadding);
        }

        if (mRelationshipActionBtnArea.getVisibility() == VISIBLE) {
            mRelationshipActionBtnArea.measure(0, 0);
            nameWidth -= (mRelationshipActionBtnArea.getMeasuredWidth() + mPadding + mInnerPadding);
        }
        // AT_MOST lets short names stay narrow; onLayout places the action description right after
        // the name's measured width.
        mNameTextView.measure(MeasureSpec.makeMeasureSpec(nameWidth, MeasureSpec.AT_MOST), 0);

        // mTimeView
        mTimeView.measure(0, 0);

        // Base height is the top margin, the avatar, one gap and the bottom margin; the time line
        // sits inside the avatar's height, so it adds nothing. The content width is the column
        // right of the avatar: 1080 - 96 - 24 - 120 = 840 in the example above.
        int contentHeight = mPadding + mAvatarSize + mInnerPadding + mPadding;
        int contentWidth = widthSize - mPadding * 2 - mInnerPadding - mAvatarSize;

        if (mContent.getVisibility() == VISIBLE) {
            mContent.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), 0);
            contentHeight += mContent.getMeasuredHeight();
        }

        if (mComplexContent.getVisibility() == VISIBLE) {
            mComplexContent.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), 0);
            contentHeight += mComplexContent.getMeasuredHeight();
        }

        // The comment adds its own height plus one more gap, matching the gap onLayout leaves
        // above it.
        if (mCommentView.getVisibility() == View.VISIBLE) {
            mCommentView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), 0);
            contentHeight += (mCommentView.getMeasuredHeight() + mInnerPadding);
        }
        setMeasuredDimension(widthSize, contentHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // All positions are relative to this view. The expression leftX - mInnerPadding -
        // mNameTextView.getMeasuredWidth(), used below, works back to mPadding + mAvatarSize +
        // mInnerPadding, the left edge of the text column.
        int leftX = mPadding;
        int topY = mPadding;

        // 头像
        UiUtils.layoutAt(mAvatar, leftX, topY);
        // 红点
        UiUtils.layoutAt(mRedPoint, mAvatar.getRight() - mRedPoint.getMeasuredWidth(), mAvatar.getTop());

        leftX += mAvatarSize + mInnerPadding;

        // 姓名
        UiUtils.layoutAt(mNameTextView, leftX, topY);

        // 操作说明
        leftX += mNameTextView.getMeasuredWidth() + mInnerPadding;

        UiUtils.layoutAt(mActionDescTextView, leftX, topY);

        // The time is bottom-aligned with the avatar, so it lies under the name in the same
        // column.
        int contentTop = mAvatar.getBottom();

        // 时间
        topY = contentTop - mTimeView.getMeasuredHeight();
        UiUtils.layoutAt(mTimeView, leftX - mInnerPadding - mNameTextView.getMeasuredWidth(), topY);

        // The content blocks start one gap below the avatar. Both content views share this top,
        // since onModelChanged never shows both at once.
        topY = contentTop + mInnerPadding;

        if (mContent.getVisibility() == VISIBLE) {
            UiUtils.layoutAt(mContent, leftX - mInnerPadding - mNameTextView.getMeasuredWidth(), topY);
        }

        if (mComplexContent.getVisibility() == VISIBLE) {
            UiUtils.layoutAt(mComplexContent, leftX - mInnerPadding - mNameTextView.getMeasuredWidth(), topY);
        }

        if (mCommentView.getVisibility() == VISIBLE) {
            // The comment moves down past whichever content block is visible, plus a gap. This is
            // the same height onMeasure added for it.
            topY += ((mContent.getVisibility() == VISIBLE ? mContent.getMeasuredHeight() : 0)
                    + (mComplexContent.getVisibility() == VISIBLE ? mComplexContent.getMeasuredHeight() : 0) + mInnerPadding);
            UiUtils.layoutAt(mCommentView, leftX - mInnerPadding - mNameTextView.getMeasuredWidth(), topY);
        }

        // The single button is aligned against the avatar vertically and right-aligned to the
        // inner edge of the right margin. The relation area is aligned against the name instead.
        if (mActionBtn.getVisibility() == VISIBLE) {
            // 操作按钮
            UiUtils.alignVertically(mActionBtn, mAvatar, getMeasuredWidth() - mPadding - mActionBtnWidth);
        }
        if (mRelationshipActionBtnArea.getVisibility() == VISIBLE) {
            UiUtils.alignVertically(mRelationshipActionBtnArea, mNameTextView, getMeasuredWidth() - mPadding -
            mRelationshipActionBtnArea.getMeasuredWidth());
        }
    }

    /**
     * A horizontal LinearLayout holding reject, then accept 8dp to its right, and a status label
     * that replaces both once the request is decided.
     */
    class RelationshipActionArea extends LinearLayout {

        private TextView statusView;
        private TextView acceptBtn;
        private TextView rejectBtn;

        private WaGroupRelationshipModel relationshipModel;

        public RelationshipActionArea(Context context) {
            super(context);

            rejectBtn = new TextView(context);
            rejectBtn.setTextSize(12);
            rejectBtn.setTextColor(Color.WHITE);
            rejectBtn.setText("拒绝");
            rejectBtn.setGravity(Gravity.CENTER);
            GradientDrawable rejectBg = new GradientDrawable();
            rejectBg.setCornerRadius(UiUtils.dpToPxRounded(14));
            rejectBg.setColors(new int[] { 0xFFFD738C, 0xFFF95269 });
            rejectBg.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
            rejectBtn.setBackground(rejectBg);
            addView(rejectBtn, new ViewGroup.LayoutParams(UiUtils.dpToPxRounded(66), UiUtils.dpToPxRounded(28)));

            acceptBtn = new TextView(context);
            acceptBtn.setTextSize(12);
            acceptBtn.setTextColor(Color.WHITE);
            acceptBtn.setText("接受");
            acceptBtn.setGravity(Gravity.CENTER);
            GradientDrawable acceptBg = new GradientDrawable();
            acceptBg.setCornerRadius(UiUtils.dpToPxRounded(14));
            acceptBg.setColors(new int[] { 0xFF117BFD, 0xFF18A5FF });
            acceptBg.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
            acceptBtn.setBackground(acceptBg);
            LayoutParams params = new LayoutParams(UiUtils.dpToPxRounded(66), UiUtils.dpToPxRounded(28));
            params.leftMargin = UiUtils.dpToPxRounded(8);
            addView(acceptBtn, params);

            statusView = new TextView(context);
            statusView.setTextSize(12);
            statusView.setTextColor(0xFF808080);
            statusView.setVisibility(GONE);
            addView(statusView);

            // Sends refuseRelation with the child group, parent group and source user ids. The
            // callback continues only when the exception is null; it then posts to this view's
            // thread, shows a toast, marks the shared model as status 2 and rebinds so the buttons
            // give way to the status label.
            rejectBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    FansGroupManager.refuseRelation(relationshipModel.getmChildGroup().groupId, relationshipModel.getmParentGroup().groupId,
                            relationshipModel.getmSourceUser().getUserId(), new ErrorCallback() {
                                @Override
                                public void onError(Exception e) {
                                    if (e != null) return;
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            TalkUiManager.getInstance().showDarkToast("操作成功");
                                            relationshipModel.setmStatus(2);
                                            bindModel(relationshipModel);
                                        }
                                    });
                                }
                            });
                }
            });

            // Same flow as reject, but calls acceptRelation and records status 1.
            acceptBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    FansGroupManager.acceptRelation(relationshipModel.getmChildGroup().groupId, relationshipModel.getmParentGroup().groupId,
                            relationshipModel.getmSourceUser().getUserId(), new ErrorCallback() {
                                @Override
                                public void onError(Exception e) {
                                    if (e != null) return;
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            TalkUiManager.getInstance().showDarkToast("操作成功");
                                            relationshipModel.setmStatus(1);
                                            bindModel(relationshipModel);
                                        }
                                    });
                                }
                            });
                }
            });
        }

        /**
         * Status 0 means pending and shows both buttons. Status 1 shows the accepted label, and
         * any other nonzero value shows the refused label. Because the status lives on the shared
         * model, a rebind of the same notification keeps the decided state.
         */
        public void bindModel(WaGroupRelationshipModel model) {
            this.relationshipModel = model;
            if (model.getmStatus() == 0) {
                acceptBtn.setVisibility(VISIBLE);
                rejectBtn.setVisibility(VISIBLE);
                statusView.setVisibility(GONE);
            } else {
                acceptBtn.setVisibility(GONE);
                rejectBtn.setVisibility(GONE);
                statusView.setVisibility(VISIBLE);

                if (model.getmStatus() == 1) {
                    statusView.setText("已接受");
                } else {
                    statusView.setText("已拒绝");
                }
            }
        }
    }

    /**
     * Grey box showing the notification text above a white rounded card describing the related
     * fans group; tapping the card opens that group.
     */
    class ComplexContentView extends FrameLayout {

        private TextView contentView;
        private DetailSpacingView groupCard;

        public ComplexContentView(@NonNull Context context) {
            super(context);

            contentView = new TextView(context);
            contentView.setTextSize(14);
            contentView.setTextColor(0xFF808080);
            addView(contentView);

            groupCard = new DetailSpacingView(context);
            groupCard.setBackgroundResource(R.drawable.radius_ffffff_6);
            addView(groupCard);
        }

        public void bindModel(GroupNotificationItem model) {
            contentView.setText(model.content);

            // Requires extra to be a WaGroupRelationshipModel. A relationType of "parent" shows
            // the parent group; any other value, including null, shows the child group.
            WaGroupRelationshipModel relationshipModel = (WaGroupRelationshipModel) model.extra;
            FansGroup group = null;
           if ("parent".equals(relationshipModel.getmRelationType())) {
               group = relationshipModel.getmParentGroup();
           } else {
               group = relationshipModel.getmChildGroup();
           }
           group.enabled = true;

           groupCard.nameText.setText(group.name);
           // Counts above 10000 are shown in units of ten thousand, using integer division that
           // drops the remainder: 25300 gives "成员2万", while exactly 10000 stays "成员10000".
           int count = group.size;
           String countStr = "成员" + count;
           if (count > 10000) {
               countStr = "成员" + count / 10000 + "万";
           }
           groupCard.infoText.setText(countStr);
           groupCard.setAvatar(group.avatar);
           // The avatar border takes the group's theme colours.
           groupCard.setAvatarSize(group.themeModel.getBgColor(), group.themeModel.getHighlightColor());

           final FansGroup finalGroup = group;
           groupCard.setOnClickListener(new DebouncedClickListener(true) {
               @Override
               public void onSafeClick(View v) {
                   // The group is captured in a final copy so the click opens the group bound at
                   // this time.
                   FansGroupManager.getInstance().openGroupByIdDefault(getContext(), finalGroup.groupId);
               }
           });
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Both children get the width minus 16dp on each side. The height is 12dp top space,
            // the text, an 8dp gap, the card and 12dp bottom space; the two 12dp values are folded
            // into cardHeight.
            contentView.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.dpToPxRounded(16) * 2, MeasureSpec.EXACTLY), 0);
            groupCard.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.dpToPxRounded(16) * 2, MeasureSpec.EXACTLY), 0);
            int cardHeight = groupCard.getMeasuredHeight() + UiUtils.dpToPxRounded(12) * 2;
            int height = contentView.getMeasuredHeight() + cardHeight + UiUtils.dpToPxRounded(8);

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Places the text 16dp in and 12dp down, and the card 8dp below the text's bottom,
            // matching the height computed in onMeasure.
            UiUtils.layoutAt(contentView, UiUtils.dpToPxRounded(16), UiUtils.dpToPxRounded(12));
            UiUtils.layoutAt(groupCard, UiUtils.dpToPxRounded(16), contentView.getBottom() + UiUtils.dpToPxRounded(8));
        }
    }

}
