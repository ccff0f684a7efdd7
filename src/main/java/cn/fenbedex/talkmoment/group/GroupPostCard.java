/*
 * Draws the header row of a group post card as a hand-laid-out ViewGroup. The constructor creates
 * every child view once, and bind(...) decides which of them show and what they say. bind reads
 * the GroupCardData and the ListBridge flags and takes one of three paths: a pinned group header,
 * a visible-post row with audit status, or a user row that may load a profile asynchronously.
 * Along the way it sets isPlaceholder, isCompact, isAuthor and the avatar border state, which
 * onMeasure and onLayout then read to pick one of three geometries. Clicks on the avatar, the name
 * and the menu items return to onClick, which either hands event codes to the ListBridge or opens
 * popups. bind must run before any click, measure or layout pass, because feed, post and listener
 * are only assigned there.
 */
package cn.fenbedex.talkmoment.group;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.utils.WaBitmapUtil;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaUserModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationDetailView;
import cn.fenbedex.talkmoment.danmu.DanmuUtils;
import cn.fenbedex.talkmoment.framework.share.ShareManager2;
import cn.fenbedex.talkmoment.framework.share.ShareMenuItem;
import cn.fenbedex.talkmoment.home.user.AvatarFrameView;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaMemberTitleModel;
import cn.fenbedex.talkmoment.home.user.fansgroup.AvatarView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.GroupStatus;
import cn.fenbedex.talkmoment.home.user.fansgroup.WaHeatView;
import cn.fenbedex.talkmoment.home.user.profile.ProfileApi;
import cn.fenbedex.talkmoment.widget.ListPopup;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ConfirmDialog;
import unnamed.ChatbotUrls;
import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import unnamed.ImageLoadHelper;
import unnamed.ImageOverlayView;
import unnamed.PreferenceStore;
import unnamed.StringUtils;
import unnamed.TimeFormatter;
import unnamed.UiUtils;
import unnamed.UserProfile;
import unnamed.UserManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import zmcn.fenbedex.zm.R;

/**
 * Acts as the click listener for the two avatar views and the name, and for the menu items passed
 * to showCardMenu; onClick tells these apart by reference and then by the menu item title.
 */
public class GroupPostCard extends ViewGroup implements View.OnClickListener {
    private int rowHeight;              //行高度
    private int avatarSize;             //用户头像大小 标准
    private int iconSize;               //统一图标尺寸
    private int padding;                //屏左/右边padding 标准
    private int gap;                    //控件之间的间距 标准
    private int smallGap;
    private int actionSize;             //三个点更多按钮宽高

    /**
     * A full-width 52dp view added before every other child, so it is drawn beneath them and
     * receives taps that no other child takes; a tap on it opens the group detail.
     */
    private View clickArea;

    private AvatarView avatarView;                //头像
    /**
     * Shown in place of avatarView whenever avatarView has no border (decided at the end of bind);
     * it also shows the avatarBadge background and the fixed anonymous image.
     */
    private AvatarFrameView anonAvatar;

    private TextView nameText;
    /**
     * Holds the " · N成员" member-count suffix; it is visible only in bordered group-header mode.
     */
    private TextView memberCount;
    /**
     * Visible only while the auditorSwitch preference is on; bind then fills it with the
     * receiver's name.
     */
    private TextView auditorText;

    private ImageView levelBadge;
    private TextView timeText;

    /**
     * Public and hidden or shown from several places: bind, the join callback and the leave-group
     * callback.
     */
    public TextView joinButton;

    /**
     * Holds a single space; its visibility is set at the end of bindUserInfo, and when visible its
     * measured width is taken out of replyText's maximum width.
     */
    private TextView dividerText;

    /**
     * Member title badge, filled only in the non-pinned, non-visible path of bind, from
     * feed.message.userInfo.
     */
    private TextView titleTag;

    /**
     * Overflow menu button; onLayout places the time text against its left edge unless
     * hideMoreButton has hidden it.
     */
    private ImageOverlayView moreButton;
    private ImageView arrowIcon;
    /**
     * Shows a group name in the theme color next to arrowIcon; tapping it opens a WaHeatView for
     * the bound post.
     */
    private TextView replyText;

    private ImageView topIcon;
    /**
     * Audit status image; its drawable is chosen from getAuditStatus in bind, and it is hidden in
     * every other mode.
     */
    private ImageView statusIcon;
    private ImageView selectIcon;
    private View divider;
    /**
     * Set by bind; loadGroupImage and composePoster read its groupUser and chatData fields later.
     */
    public GroupCardData data;
    /**
     * data.recommendData of the last bind; post is its detail, and the async profile callback
     * compares against it to drop late results.
     */
    private cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard feed;
    private ListBridge listener;
    private cn.fenbedex.talkmoment.chat.data.ChatItemModel2 post;
    /**
     * Cleared at the start of each bind and set just before bindUserInfo runs; bindUserInfo passes
     * it to anonAvatar.loadBackgroundImage when the uid is positive.
     */
    private String avatarBadge;
    /**
     * When true, onLayout centres the name vertically on one line instead of stacking name over
     * the arrow-and-reply row.
     */
    private boolean isAuthor = false;

    /**
     * Set in bind when neither a group name nor a sender name is available, and cleared otherwise.
     * The non-pinned, non-visible branch also resets it when getUnreadCount is non-zero.
     */
    private boolean isPlaceholder = false;
    /**
     * True when the post is muted or selected; it only matters together with isPlaceholder, where
     * it gives a 32dp row with time and menu instead of a zero-height row.
     */
    private boolean isCompact = false;

    /**
     * Preference read on every bind to decide whether auditorText is shown.
     */
    private PreferenceStore auditorSwitch = new PreferenceStore(
            WaApplication.appContext, "debug_auditor_show_switch", 3, false);

    /**
     * Group whose name goes into replyText: the second entry of fansGroups when there is more than
     * one, else getFansGroup().
     */
    private FansGroup member;

    /**
     * All sizes are converted from dp once, here; the remaining layout offsets are converted
     * inline in onMeasure and onLayout.
     */
    public GroupPostCard(Context context) {
        super(context);
        this.setBackgroundColor(Color.WHITE);

        this.rowHeight = UiUtils.dpToPx(52);
        this.avatarSize = UiUtils.dpToPx(35);
        this.iconSize = UiUtils.dpToPx(18);
        this.padding = UiUtils.dpToPx(16);
        this.gap = UiUtils.dpToPx(9);
        this.smallGap = UiUtils.dpToPx(6);
        this.actionSize = UiUtils.dpToPx(48);

        clickArea = new View(getContext());
        clickArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click handler in this file starts with this guard, so repeated taps in
                // quick succession are dropped.
                if (ClickGuard.isFastClick()) {
                    return;
                }
                if (ClickGuard.isContextDestroyed(GroupPostCard.this.getContext())) {
                    return;
                }
                // When this card sits inside a GroupNotificationDetailView, tapping the row does
                // nothing.
                if (DanmuUtils.findAncestorOfClass(GroupPostCard.this, GroupNotificationDetailView.class) != null) return;
                openDetail();
            }
        });
        addView(clickArea);

        // 头像
        avatarView = new AvatarView(context);
        avatarView.setOnClickListener(this);
        addView(avatarView);

        anonAvatar = new AvatarFrameView(context);
        anonAvatar.setOnClickListener(this);
        addView(anonAvatar);

        // 作者名称
        nameText = new TextView(context);
        nameText.setTextSize(14);
        nameText.setTextColor(0xFF424242);
        nameText.setSingleLine();
        nameText.setGravity(Gravity.CENTER_VERTICAL);
        nameText.setEllipsize(TextUtils.TruncateAt.END);
        nameText.setOnClickListener(this);
        addView(nameText);

        this.memberCount = new TextView(getContext());
        memberCount.setTextColor(0xFFA6A6A6);
        memberCount.setTextSize(14);
        addView(memberCount);

        auditorText = new TextView(context);
        auditorText.setTextSize(10);
        auditorText.setTextColor(0xFFCC5500);
        auditorText.setSingleLine();
        auditorText.setEllipsize(TextUtils.TruncateAt.END);
        addView(auditorText);

        // 用户等级
        levelBadge = new ImageView(context);
        levelBadge.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(levelBadge);

        // 时间文本（相对时间）
        timeText = new TextView(context);
        timeText.setTextSize(12);
        timeText.setTextColor(0xFFA6A6A6);
        timeText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        addView(timeText);

        this.joinButton = new TextView(getContext());
        joinButton.setTextSize(14);
        joinButton.setTextColor(getResources().getColor(R.color.theme_color));
        joinButton.setText("加入");
        joinButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        joinButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ClickGuard.isFastClick()) {
                    return;
                }
                // A logged-out user is sent to login and no join request is made.
                if (!UserManager.getInstance().isLoggedIn()) {
                    UserManager.getInstance().showLogin();
                    return;
                }
                // post.fansGroup is read when the click happens, so the group comes from the most
                // recent bind.
                FansGroupManager.getInstance().openGroupWithCallback(
                        getContext(), post.fansGroup, null, new ResultCallback<String>() {
                            @Override
                            public void onResult(String data) {
                                // A non-null string from the callback is a message shown as a
                                // toast, and the join is treated as failed; only null counts as
                                // success.
                                if (data != null) {
                                    TalkUiManager.getInstance().showResultToast(data);
                                    return;
                                }

                                TalkUiManager.getInstance().showDarkToast("加入成功");
                                // Marking the group verified keeps the button hidden when the card
                                // is bound again, because bind shows it only for unverified
                                // groups.
                                post.fansGroup.verified = true;
                                joinButton.setVisibility(GONE);
                                TalkUiManager.getInstance().container.getMainView().refresh();
                            }
                        }
                );
            }
        });
        addView(joinButton);

        dividerText = new TextView(getContext());
        dividerText.setText(" ");
        dividerText.setTextSize(14);
        dividerText.setTextColor(0xFFA6A6A6);
        addView(dividerText);

        // 身份标签
        titleTag = new TextView(getContext());
        titleTag.setTextSize(10);
        titleTag.setTextColor(0xFFFFFFFF);
        titleTag.setVisibility(GONE);
        titleTag.setSingleLine();
        titleTag.setEllipsize(TextUtils.TruncateAt.END);
        titleTag.setGravity(Gravity.CENTER);
        titleTag.setPadding(UiUtils.dpToPxRounded(4), 0, UiUtils.dpToPxRounded(4), 0);
        addView(titleTag);

        moreButton = new ImageOverlayView(context);
        moreButton.setIconSize(16);
        moreButton.setImageResource(R.drawable.card_more);
        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickGuard.isFastClick()) {
                    return;
                }

                // Same login gate as the join button: a logged-out user sees login and no menu.
                if (!UserManager.getInstance().isLoggedIn()) {
                    UserManager.getInstance().showLogin();
                    return;
                }
                // The card itself is passed as the click listener; onClick casts any view other
                // than the avatars and the name to ShareMenuItem.
                FansGroupManager.getInstance().showCardMenu(
                        getContext(), feed, listener, GroupPostCard.this
                );
            }
        });
        moreButton.setTag(R.id.image_src, "card_more");
        addView(moreButton);

        // 箭头图标
        arrowIcon = new ImageView(context);
        arrowIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        arrowIcon.setImageResource(R.drawable.forward_icon);
        arrowIcon.setTag(R.id.image_src, "forward_icon");
        addView(arrowIcon);

        // 圈子名称文本（单行截断）
        replyText = new TextView(context);
        replyText.setTextSize(12);
        replyText.setText("");
        replyText.setSingleLine();
        replyText.setEllipsize(TextUtils.TruncateAt.END);
        replyText.setTextColor(getResources().getColor(R.color.theme_color));
        replyText.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // post is null until the first bind, so a tap before that does nothing.
                if (post == null) return;
                // The heat view gets the post's start time, readTime plus endTime as the end, the
                // duration and the mode value 2.
                WaHeatView waHeatView = new WaHeatView(
                        getContext(), feed, post.getStartTime(), post.getReadTime() + post.getEndTime(), post.getDuration(), 2);
                TalkUiManager.getInstance().showView(waHeatView);
            }
        });
        addView(replyText);

        // 置顶图标
        topIcon = new ImageView(getContext());
        topIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        topIcon.setImageResource(R.drawable.tiezi_top);
        topIcon.setTag(R.id.image_src, "tiezi_top");
        addView(topIcon);

        statusIcon = new ImageView(getContext());
        statusIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        statusIcon.setVisibility(GONE);
        addView(statusIcon);

        selectIcon = new ImageView(getContext());
        selectIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        selectIcon.setImageResource(R.drawable.tiezi_select);
        selectIcon.setTag(R.id.image_src, "tiezi_select");
        addView(selectIcon);

        // 分隔线
        divider = new View(getContext());
        divider.setBackgroundColor(0xFFCCCCCC);
        addView(divider);
    }

    /**
     * Group choice order: the listener's listGroup, then the post's own group, then the feed
     * owner. bind must have run first, since listener and post are only set there.
     */
    private void openDetail() {
        FansGroup group;
        if (listener.listGroup != null) {
            group = listener.listGroup;
        } else if (post.fansGroup != null) {
            group = post.fansGroup;
        } else {
            group = feed.owner;
        }
        GroupNotificationDetailView detailView = new GroupNotificationDetailView(getContext(), feed);
        detailView.setGroupModel(group);
        TalkUiManager.getInstance().showViewWithListener(detailView, null);
    }

    /**
     * Binds one item. The order matters: feed and post are set first, then placeholder and compact
     * state, the time text and the name color. Next comes one of three branches chosen by
     * listener.isPinned and listener.isVisible, then the choice between the two avatar views, and
     * finally the audit-status override. data.recommendData and its detail must be non-null.
     */
    public void bind(GroupCardData data, ListBridge listener) {
        // Cleared so that a badge from a previously bound item is not shown when this bind sets
        // none.
        this.avatarBadge = null;
        this.data = data;
        this.listener = listener;
        this.feed = this.data.recommendData;
        this.post = this.feed.detail;

        if (auditorSwitch.getBoolean()) {
            auditorText.setVisibility(VISIBLE);
            // Assumes post.receiver is present whenever the debug switch is on.
            auditorText.setText("审核人： " + this.post.receiver.mName);
        } else {
            auditorText.setVisibility(GONE);
        }

        isCompact = post.isMuted() || post.isSelected();

        // Placeholder means no usable group name and no usable sender name; for example, a null
        // fansGroup plus a sender whose mName is null gives true.
        if ((this.post.fansGroup == null || this.post.fansGroup.name == null) && (this.post.sender == null || this.post.sender.mName == null)) {
            isPlaceholder = true;
        } else {
            isPlaceholder = false;
        }

        // In compact placeholder mode onLayout puts the time at the left edge, so its gravity is
        // switched to the left; otherwise it stays right-aligned.
        if (isPlaceholder) {
            avatarView.setVisibility(GONE);
            nameText.setVisibility(GONE);
            if (isCompact) {
                timeText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            } else {
                timeText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }
        } else {
            avatarView.setVisibility(VISIBLE);
            nameText.setVisibility(VISIBLE);
        }

        String relativeTime;
        // feed.title holds the timestamp as text; a non-numeric title throws NumberFormatException
        // here and the bind stops.
        long time = Long.parseLong(this.feed.title);
        // With canHeat the absolute date-time format is used; otherwise a relative format, which
        // also takes whether the list is pinned.
        if (this.listener != null && this.listener.canHeat) {
            relativeTime = TimeFormatter.formatRelativeDateTime(time);
        } else {
            relativeTime = TimeFormatter.formatRelativeTime(
                time, this.listener != null && this.listener.isPinned);
        }

        timeText.setText(relativeTime);
        timeText.requestLayout();

        FansGroup groupUser = this.data.groupUser;

        // The name turns orange when groupUser reports the id returned by getUnreadCount as an
        // auditor, a host or a member of the group.
        if (groupUser != null && (groupUser.hasAuditor(this.post.getUnreadCount()) || groupUser.isHostOrMember(this.post.getUnreadCount()))) {
            nameText.setTextColor(0xFFFF7A00);
        } else {
            nameText.setTextColor(0xFF424242);
        }

        // Pinned mode shows the post's group as a bordered header: group avatar, group name and
        // member count, with no reply row and no status or tag icons.
        if (this.listener.isPinned) {
            avatarView.setShowBorder(true);
            String fanName = "";
            if (this.post.fansGroup != null && this.post.fansGroup.groupId != null) {
                FansGroup group = this.post.fansGroup;
                fanName = group.name;
                // A uid of -1 makes bindUserInfo skip the badge background and hide dividerText.
                bindUserInfo(-1, group.avatar, fanName, null, null);
                avatarView.setBorderColor(group.themeModel.getBgColor(), group.themeModel.getHighlightColor());
                memberCount.setText(" · " + group.size + "成员");
            }

            this.replyText.setVisibility(GONE);
            this.arrowIcon.setVisibility(GONE);
            this.statusIcon.setVisibility(GONE);

            // The join button shows only when the post belongs to a group with an id that the user
            // has not yet joined (verified is false).
            if (this.post.fansGroup != null &&this.post.fansGroup.groupId != null && !this.post.fansGroup.verified) {
                this.joinButton.setVisibility(VISIBLE);
            } else {
                this.joinButton.setVisibility(GONE);
            }

            // Each entry whose name differs from the header's group name overwrites replyText, so
            // the last such entry wins; with fansGroups [A, B, C] and header A, replyText ends as
            // C. If every entry matches, the reply row stays hidden. The list and each entry's
            // name must be non-null.
            for (int i=0; i<this.post.fansGroups.size(); i++) {
                FansGroup item = this.post.fansGroups.get(i);
                if (item.name.equals(fanName)) continue;
                this.replyText.setVisibility(VISIBLE);
                this.arrowIcon.setVisibility(VISIBLE);
                this.replyText.setText(item.name);
                this.replyText.requestLayout();
            }

            selectIcon.setVisibility(GONE);
            topIcon.setVisibility(GONE);
            titleTag.setVisibility(GONE);

        } else {
            // Visible mode shows the post with its audit state. The value returned by
            // getUnreadCount is compared with the sender's uid to detect the user's own post.
            if (this.listener.isVisible) {
                int uid = this.post.getUnreadCount();

                avatarView.setShowBorder(false);
                if (this.post.fansGroup != null &&this.post.fansGroup.groupId != null && !StringUtils.isEmpty(this.post.fansGroup.name)) {
                    // For this one group name the sender's avatar and name are shown instead of
                    // the group, without a border, so anonAvatar is chosen further down.
                    if ("聊点动态中心".equals(this.post.fansGroup.name)) {

                        WaUserModel sender = this.post.sender;
                        avatarBadge = sender.mAvatarWidget;
                        bindUserInfo(sender.mUid, sender.mAvatar, sender.mName, null, null);

                        avatarView.setShowBorder(false);

                    } else {
                        FansGroup group = this.post.fansGroup;
                        String fanName = group.name;
                        // Any other named group is shown bordered, which selects avatarView and
                        // memberCount at the end of bind.
                        avatarView.setShowBorder(true);
                        bindUserInfo(-1, group.avatar, fanName, null, null);
                        avatarView.setBorderColor(group.themeModel.getBgColor(), group.themeModel.getHighlightColor());
                        memberCount.setText(" · " + group.size + "成员");
                    }
                }

                isAuthor = false;

                this.arrowIcon.setVisibility(VISIBLE);
                this.replyText.setVisibility(VISIBLE);

                joinButton.setVisibility(GONE);

                titleTag.setVisibility(GONE);

                // Audit status values 0 to 3 each pick a drawable; any other value leaves the icon
                // as it was from an earlier bind, and it is made visible either way.
                if (this.post.getRoleInfo().getAuditStatus() == 0) {
                    this.statusIcon.setImageResource(R.drawable.tiezi_auditing);
                } else if (this.post.getRoleInfo().getAuditStatus() == 1) {
                    this.statusIcon.setImageResource(R.drawable.tiezi_published1);
                } else if (this.post.getRoleInfo().getAuditStatus() == 2) {
                    this.statusIcon.setImageResource(R.drawable.tiezi_dissed);
                } else if (this.post.getRoleInfo().getAuditStatus() == 3) {
                    this.statusIcon.setImageResource(R.drawable.tiezi_passed_without_audit1);
                }


                this.statusIcon.setVisibility(VISIBLE);

                // On the user's own post the reply row is hidden, and isAuthor makes onLayout
                // centre the name on one line.
                if (this.post.sender != null && uid == this.post.sender.mUid) {
                    this.arrowIcon.setVisibility(GONE);
                    this.replyText.setVisibility(GONE);
                    this.isAuthor = true;
                }

                if (this.post.fansGroups != null && this.post.fansGroups.size() > 1) {
                    member = this.post.fansGroups.get(1);
                } else {
                    member = this.post.getFansGroup();
                }

                // The reply row is also hidden when the group's name equals the name text just set
                // by bindUserInfo, so the same name is not shown twice.
                if (member.name != null) {
                    if (member.name.equals(this.nameText.getText())) {
                        this.arrowIcon.setVisibility(GONE);
                        this.replyText.setVisibility(GONE);
                        this.isAuthor = true;
                    }

                    this.replyText.setText(member.name);
                } else {
                    this.replyText.setText("");
                }
                this.replyText.requestLayout();

                GroupStatus groupStatus = this.post.getRoleInfo();

                // A positive selectedAt or toppedAt timestamp shows the matching icon; zero or
                // negative hides it.
                if (groupStatus.getSelectedAt() > 0) {
                    selectIcon.setVisibility(VISIBLE);
                } else {
                    selectIcon.setVisibility(GONE);
                }

                if (groupStatus.getToppedAt() > 0) {
                    topIcon.setVisibility(VISIBLE);
                } else {
                    topIcon.setVisibility(GONE);
                }

            } else {
                // Neither pinned nor visible: the row shows a user (the post's sign, title and
                // type, or a profile loaded by id) with optional title badge and reply row.
                avatarView.setShowBorder(false);

                // A non-zero id overrides the placeholder decision made above, so onMeasure and
                // onLayout use the full row even when no names were present.
                if (this.post.getUnreadCount() != 0) {
                    this.isPlaceholder = false;
                    this.avatarView.setVisibility(VISIBLE);
                    this.nameText.setVisibility(VISIBLE);

                }

                int uid = this.post.getUnreadCount();
                // When the post carries a sign it is used as the avatar URL, the title as the name
                // and the type as the level, with a fixed gender; otherwise the profile is fetched
                // by id.
                if (!StringUtils.isEmpty(this.post.getSign())) {
                    avatarBadge = this.post.getRemark();
                    bindUserInfo(this.post.getUnreadCount(), this.post.getSign(), this.post.getTitle(), "男", String.valueOf(this.post.getType()));

                } else {
                    // Captures the feed this request was made for, so that a reply arriving after
                    // the card was rebound is recognised.
                    final cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard requestFeed = this.feed;
                    UserManager.loadUserBot(this.getContext(), uid, this.feed, new UserManager.BotCallback() {
                        @Override
                        public void onLoaded(final UserProfile info) {
                            // The view updates run inside a BaseTask posted through TalkUiManager
                            // rather than directly in onLoaded.
                            TalkUiManager.getInstance().post(new BaseTask() {
                                @Override
                                public void execute() {
                                    // A stale reply is dropped, so a late profile cannot overwrite
                                    // a card that now shows another item.
                                    if (GroupPostCard.this.feed != requestFeed) return;
                                    // The level becomes part of a drawable name in bindUserInfo; a
                                    // level of 5 looks up "level5".
                                    String level = String.valueOf(info.getLevel());
                                    avatarBadge = info.getAvatarWidget();
                                    bindUserInfo(info.getUid(), info.getAvatar(), info.getDisplayName(), info.getGender(), level);
                                }
                            });
                        }
                    });
                }

                isAuthor = false;

                arrowIcon.setVisibility(VISIBLE);
                replyText.setVisibility(VISIBLE);
                joinButton.setVisibility(GONE);
                statusIcon.setVisibility(GONE);

                WaMemberTitleModel title = null;
                if (this.feed.message != null && this.feed.message.userInfo != null) {
                    title = this.feed.message.userInfo.getTitle();
                }

                // The badge shows only for a non-blank title; its background is a 4dp rounded
                // rectangle in the title's own color.
                if (title != null && !StringUtils.isBlank(title.mTitle)) {
                    this.titleTag.setVisibility(VISIBLE);
                    this.titleTag.setText(title.mTitle);
                    GradientDrawable d = new GradientDrawable();
                    d.setCornerRadius(UiUtils.dpToPxRounded(4));
                    d.setColor(title.getColor());
                    this.titleTag.setBackground(d);

                    // The listener is attached again on each bind that shows a title, replacing
                    // the previous one.
                    titleTag.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (ClickGuard.isFastClick()) {
                                return;
                            }
                            if (ClickGuard.isContextDestroyed(GroupPostCard.this.getContext())) {
                                return;
                            }

                            // A logged-out user gets no response here, unlike the join and menu
                            // buttons, which show login.
                            if (!AppSettings.isLoggedIn()) {
                                return;
                            }
                            TalkUiManager.getInstance().showWebPage(
                                    "http://www.service.example/page/title.html?uid=" + feed.message.userInfo.getUserId()
                                    + "&group=" + GroupPostCard.this.feed.detail.getSubtitle()
                                    + "&my_uid=" + AppSettings.getUid());
                        }
                    });
                } else {
                    this.titleTag.setVisibility(GONE);
                }

                // Here fansGroup itself must be non-null; a missing group name or the user's own
                // post hides the reply row and marks the row as author-only.
                if (this.post.fansGroup.name == null || (this.post.sender != null && uid == this.post.sender.mUid)) {
                    arrowIcon.setVisibility(GONE);
                    replyText.setVisibility(GONE);
                    isAuthor = true;
                }

                // The same member choice and name-equality check as in the visible branch.
                if (this.post.fansGroups != null && this.post.fansGroups.size() > 1) {
                    member = this.post.fansGroups.get(1);
                } else {
                    member = this.post.getFansGroup();
                }

                if (member.name != null) {

                    if (member.name.equals(this.nameText.getText())) {
                        arrowIcon.setVisibility(GONE);
                        replyText.setVisibility(GONE);
                        isAuthor = true;
                    }

                    replyText.setText(member.name);
                } else {
                    this.replyText.setText("");
                }
                replyText.requestLayout();

                GroupStatus groupStatus = this.post.getRoleInfo();

                if (groupStatus.getSelectedAt() > 0) {
                    selectIcon.setVisibility(VISIBLE);
                } else {
                    selectIcon.setVisibility(GONE);
                }

                if (groupStatus.getToppedAt() > 0) {
                    topIcon.setVisibility(VISIBLE);
                } else {
                    topIcon.setVisibility(GONE);
                }
            }
        }

        // The border flag set by the branches above decides which avatar view shows: bordered
        // means group mode with avatarView and the member count, anything else uses anonAvatar.
        if (avatarView.isShowBorder()) {
            anonAvatar.setVisibility(GONE);
            avatarView.setVisibility(VISIBLE);
            memberCount.setVisibility(VISIBLE);

        } else {
            anonAvatar.setVisibility(VISIBLE);
            avatarView.setVisibility(GONE);
            memberCount.setVisibility(GONE);
        }

        // Runs after every branch and has the last word on the status icon: status 0 shows the
        // auditing image, and any other status hides the icon, even one set in visible mode.
        if (this.listener.showAuditStatus) {

            if (this.post.getRoleInfo().getAuditStatus() == 0) {
                this.statusIcon.setImageResource(R.drawable.tiezi_auditing);
                this.statusIcon.setVisibility(VISIBLE);

            } else {
                this.statusIcon.setVisibility(GONE);
            }
        }
    }

    /**
     * Fills avatar, name, level badge and divider for one identity. A uid of -1 marks a group
     * rather than a user, and a null level hides the badge. It reads feed.message and listener, so
     * it only works after bind has set them.
     */
    private void bindUserInfo(int uid, String avatarUrl, String nickname, String gender, String level) {
        // The avatar is loaded before the name is set; loadAvatar handles the anonymous case
        // separately.
        loadAvatar(avatarUrl, this.avatarView);

        // For an anonymous post in a hiding list a fixed placeholder name is shown and the badge
        // background is skipped.
        if (this.feed.message.anonymous && this.listener.isHidden) {
            this.nameText.setText("神秘人物");

        } else {
            this.nameText.setText(nickname);

            if (uid > 0 && !avatarView.isShowBorder()) {
                anonAvatar.loadBackgroundImage(avatarBadge);
            }
        }

        // 等级徽章

        if (level != null) {
            // The badge drawable is looked up by name in the app's package at run time, so each
            // level value shown needs a matching "level" drawable resource.
            levelBadge.setVisibility(VISIBLE);
            ApplicationInfo appInfo = this.getContext().getApplicationInfo();
            final int resID = getResources().getIdentifier(
                    "level" + level, "drawable", appInfo.packageName);
            final Bitmap bitmap = BitmapFactory.decodeResource(
                    getResources(), resID);
            levelBadge.setImageBitmap(bitmap);
            levelBadge.setTag(R.id.image_src, "level" + level);
        } else {
            levelBadge.setVisibility(GONE);
        }

        // The divider text shows only when canForward, isPinned and canComment are all unset, uid
        // is non-negative and isHostOf returns false.
        if (this.listener.canForward) {
            this.dividerText.setVisibility(GONE);
        } else if (this.listener.isPinned) {
            this.dividerText.setVisibility(GONE);
        } else if (this.listener.canComment) {
            this.dividerText.setVisibility(GONE);
        } else if (uid < 0) {
            this.dividerText.setVisibility(GONE);

        } else {
            // The divider is hidden when the user with this uid is a host of the data's groupUser.
            boolean fetch = FansGroupManager.getInstance().isHostOf(uid, this.data.groupUser);
            if (fetch) {
                this.dividerText.setVisibility(GONE);
            } else {
                this.dividerText.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Sizes children in one of three modes, matching the three in onLayout. Placeholder rows are
     * 32dp (compact) or 0dp high, bordered group headers are 40dp, and all other rows are
     * rowHeight (52dp). A measure spec of 0 is UNSPECIFIED with size 0, so children measured with
     * it take their natural size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int height = rowHeight;

        // The click area and the divider are measured in every mode, since onLayout places both in
        // every mode.
        UiUtils.measureExact(clickArea, widthSize, UiUtils.dpToPx(52));
        UiUtils.measureExact(divider, widthSize, 1);

        // In non-compact placeholder mode the card reports zero height and measures no other
        // child.
        if (isPlaceholder) {
            if (isCompact) {
                // The time text is measured at the full 52dp height with its natural width, then
                // centred in the 32dp row by onLayout.
                int timeHeight = MeasureSpec.makeMeasureSpec(this.rowHeight, MeasureSpec.EXACTLY);
                timeText.measure(0, timeHeight);

                UiUtils.measureExact(moreButton, actionSize, actionSize);

                setMeasuredDimension(widthSize, UiUtils.dpToPx(32));

            } else {
                setMeasuredDimension(widthSize, UiUtils.dpToPx(0));
            }

            return;
        }

        // Bordered header: a 24dp avatar, and the name gets whatever width is left. For a 360dp
        // row: 360 − 32 = 328, minus 24 + 9 for the avatar and gap = 295. With a 60dp member
        // count, the 48dp menu, a 50dp time and a 30dp visible join button, that leaves 107dp as
        // the name's AT_MOST width.
        if (avatarView.isShowBorder()) {
            UiUtils.measureSquare(avatarView, UiUtils.dpToPxRounded(24));

            memberCount.measure(0, 0);

            int heightSpec = MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY);
            timeText.measure(0, heightSpec);
            UiUtils.measureExact(moreButton, actionSize, actionSize);

            joinButton.measure(0, 0);

            // 32dp is twice the 16dp padding value.
            int availableWidth = widthSize - UiUtils.dpToPxRounded(32);
            availableWidth -= avatarView.getMeasuredWidth() + gap;
            availableWidth -= memberCount.getMeasuredWidth();
            availableWidth -= moreButton.getMeasuredWidth();
            availableWidth -= timeText.getMeasuredWidth();

            if (joinButton.getVisibility() == VISIBLE) {
                availableWidth -= joinButton.getMeasuredWidth();
            }

            int textWidthSpec = MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST);
            nameText.measure(textWidthSpec, 0);

            setMeasuredDimension(widthSize, UiUtils.dpToPx(40));
            return;
        }

        // Both avatar views are measured at 35dp, so layout offsets are the same whichever one is
        // visible.
        UiUtils.measureExact(avatarView, avatarSize, avatarSize);

        UiUtils.measureExact(anonAvatar, avatarSize, avatarSize);

        dividerText.measure(0, 0);
        UiUtils.measureExact(arrowIcon, iconSize, iconSize);

        // The reply text is capped at 150dp, less the divider's width when the divider shows.
        int maxReplyWidth = UiUtils.dpToPxRounded(150);
        if (dividerText.getVisibility() == VISIBLE) {
            maxReplyWidth -= dividerText.getMeasuredWidth();
        }
        replyText.measure(MeasureSpec.makeMeasureSpec(maxReplyWidth, MeasureSpec.AT_MOST), 0);


        if (auditorText.getVisibility() == VISIBLE) {
            auditorText.measure(0, 0);
        }

        UiUtils.measureExact(levelBadge, iconSize, iconSize);

        joinButton.measure(0, 0);

        timeText.measure(0, 0);
        UiUtils.measureExact(moreButton, actionSize, actionSize);

        UiUtils.measureExact(topIcon, UiUtils.dpToPx(26), UiUtils.dpToPx(16));
        UiUtils.measureSquare(selectIcon, UiUtils.dpToPx(16));

        if (statusIcon.getVisibility() == VISIBLE) {
            statusIcon.measure(0, 0);
        }

        if (titleTag.getVisibility() == VISIBLE) {
            // The title badge may take at most a quarter of the row width and is exactly 16dp
            // high.
            int titleTagWidthSpec = MeasureSpec.makeMeasureSpec(widthSize/4, MeasureSpec.AT_MOST);
            int titleTagHeightSpec = MeasureSpec.makeMeasureSpec(UiUtils.dpToPxRounded(16), MeasureSpec.EXACTLY);
            titleTag.measure(titleTagWidthSpec, titleTagHeightSpec);
        }

        // Same subtraction as the bordered case, with the title badge in place of the member count
        // and join button.
        int availableWidth = widthSize - UiUtils.dpToPxRounded(32);
        availableWidth -= avatarView.getMeasuredWidth() + gap;
        availableWidth -= titleTag.getMeasuredWidth();
        availableWidth -= moreButton.getMeasuredWidth();
        availableWidth -= timeText.getMeasuredWidth();

        int textWidthSpec = MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST);
        nameText.measure(textWidthSpec, 0);

        setMeasuredDimension(widthSize, height);
    }

    /**
     * Places children using the measurements above. The yp height of 52dp centres most items,
     * while the bordered header centres in 40dp. Several positions are taken from siblings already
     * placed in this pass, so the order of the calls below matters.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int lp = padding;
        int yp = UiUtils.dpToPx(52);

        // The divider sits at the very top-left, one pixel high.
        UiUtils.layoutAt(clickArea, 0, 0);
        UiUtils.layoutAt(divider, 0, 0);

        // Compact placeholder: time 16dp from the left and the menu flush right, both centred in
        // 32dp; nothing else is placed.
        if (isPlaceholder && isCompact) {
            int h = UiUtils.dpToPx(32);
            int lx = UiUtils.dpToPx(16);
            int ty = (h - timeText.getMeasuredHeight()) / 2;
            UiUtils.layoutAt(timeText, lx, ty);

            int actionY = (h - moreButton.getMeasuredHeight()) / 2;
            UiUtils.layoutAt(moreButton, getMeasuredWidth() - moreButton.getMeasuredWidth(), actionY);

            return;
        }

        // Bordered header: member count starts at the name's right edge and the join button 8dp
        // after it; the menu is flush right with the time just to its left.
        if (avatarView.isShowBorder()) {
            int minHeight = UiUtils.dpToPxRounded(40);
            int avatarY = (minHeight - avatarView.getMeasuredHeight()) / 2;
            UiUtils.layoutAt(avatarView, lp, avatarY);

            int leftOffset = lp + avatarView.getMeasuredWidth() + gap;
            int nameY = (minHeight - nameText.getMeasuredHeight()) / 2;
            UiUtils.layoutAt(nameText, leftOffset, nameY);

            int memberCountY = (getMeasuredHeight() - memberCount.getMeasuredHeight()) / 2;
            UiUtils.layoutAt(memberCount, nameText.getRight(), memberCountY);

            int joinY = (getMeasuredHeight() - joinButton.getMeasuredHeight()) / 2;
            UiUtils.layoutAt(joinButton, memberCount.getRight() + UiUtils.dpToPxRounded(8), joinY);

            int actionY = (minHeight - moreButton.getMeasuredHeight()) / 2;

            UiUtils.layoutAt(moreButton, getMeasuredWidth() - moreButton.getMeasuredWidth(), actionY);

            int timeY = (minHeight - timeText.getMeasuredHeight()) / 2;
            UiUtils.layoutAt(timeText, moreButton.getLeft() - timeText.getMeasuredWidth(), timeY);

            return;
        }

        // A 35dp avatar in a 52dp row sits about 8.5dp from the top.
        int avatarY = (yp - avatarView.getMeasuredHeight()) / 2;
        UiUtils.layoutAt(avatarView, lp, avatarY);
        UiUtils.layoutAt(anonAvatar, lp, (yp - anonAvatar.getMeasuredHeight()) / 2);

        // The level badge overlaps the avatar's bottom-right corner and sticks out 3dp right and
        // 3dp down.
        if (levelBadge.getVisibility() == VISIBLE) {
            int lbLeft = avatarView.getRight() - levelBadge.getMeasuredWidth() + UiUtils.dpToPx(3);
            int lbTop = avatarView.getBottom() - levelBadge.getMeasuredHeight() + UiUtils.dpToPx(3);
            UiUtils.layoutAt(levelBadge, lbLeft, lbTop);
        }

        // With 16dp padding, a 35dp avatar and a 9dp gap, content starts 60dp from the left.
        int leftOffset = lp + avatarSize + gap;

        // getTop here still holds the name's position from the previous layout pass, so the badge
        // is placed again below, once the name has been positioned.
        if (titleTag.getVisibility() == VISIBLE) {
            int y = (nameText.getMeasuredHeight() - titleTag.getMeasuredHeight()) / 2;
            UiUtils.layoutAt(titleTag, leftOffset, y + nameText.getTop());
            leftOffset = titleTag.getRight() + UiUtils.dpToPxRounded(4);
        }

        // Two-line layout: name on top, and below it the arrow with the reply text 2dp to its
        // right. The arrow starts 4dp left of the name, or of the badge when one shows.
        if (!isAuthor && arrowIcon.getVisibility() != GONE) {
            if (auditorText.getVisibility() == VISIBLE) {
                // With the auditor line, the name moves up 6dp above the avatar top so that three
                // lines fit.
                UiUtils.layoutAt(nameText, leftOffset, avatarView.getTop() - UiUtils.dpToPx(6));

                if (titleTag.getVisibility() == VISIBLE) {
                    UiUtils.layoutAt(arrowIcon, titleTag.getLeft() - UiUtils.dpToPx(4), nameText.getBottom());
                    UiUtils.layoutAt(auditorText, titleTag.getLeft(), replyText.getBottom());
                } else {
                    UiUtils.layoutAt(arrowIcon, nameText.getLeft() - UiUtils.dpToPx(4), nameText.getBottom());
                    UiUtils.layoutAt(auditorText, nameText.getLeft(), replyText.getBottom());
                }

                UiUtils.layoutAt(replyText, arrowIcon.getRight() + UiUtils.dpToPx(2), arrowIcon.getTop());
            } else {
                UiUtils.layoutAt(nameText, leftOffset, avatarView.getTop() - UiUtils.dpToPx(1));

                if (titleTag.getVisibility() == VISIBLE) {
                    UiUtils.layoutAt(arrowIcon, titleTag.getLeft() - UiUtils.dpToPxRounded(4), nameText.getBottom());
                } else {
                    UiUtils.layoutAt(arrowIcon, nameText.getLeft() - UiUtils.dpToPxRounded(4), nameText.getBottom());
                }

                UiUtils.alignVertically(replyText, arrowIcon, arrowIcon.getRight() + UiUtils.dpToPx(2));
            }
        } else {
            // Author or no reply row: the name is centred on one line, with the auditor text, if
            // shown, directly under it.
            int y = (yp - nameText.getMeasuredHeight()) / 2;
            UiUtils.layoutAt(nameText, leftOffset, y);

            if (auditorText.getVisibility() == VISIBLE) {
                UiUtils.layoutAt(auditorText, nameText.getLeft(), nameText.getBottom());
            }
        }

        // Re-places the badge against the name's final top, 1dp lower, keeping the left edge set
        // above.
        if (titleTag.getVisibility() == VISIBLE) {
            int y = (nameText.getMeasuredHeight() - titleTag.getMeasuredHeight()) / 2;
            UiUtils.layoutAt(titleTag, titleTag.getLeft(), y + nameText.getTop() + UiUtils.dpToPxRounded(1));
        }

        // The divider and the join button both sit 6dp right of the name, top-aligned with it.
        leftOffset = nameText.getRight() + smallGap;
        UiUtils.layoutAt(dividerText, leftOffset, nameText.getTop());
        UiUtils.layoutAt(joinButton, leftOffset, nameText.getTop());

        int rightX = getMeasuredWidth() - moreButton.getMeasuredWidth();
        int actionY = (yp - moreButton.getMeasuredHeight()) / 2;
        UiUtils.layoutAt(moreButton, rightX, actionY);

        // After hideMoreButton the time moves to 16dp from the right edge instead of against the
        // menu.
        if (moreButton.getVisibility() == VISIBLE) {
            UiUtils.layoutAt(timeText, moreButton.getLeft() - timeText.getMeasuredWidth(), (yp - timeText.getMeasuredHeight()) / 2);
        } else {
            UiUtils.layoutAt(timeText, getMeasuredWidth() - UiUtils.dpToPx(16) - timeText.getMeasuredWidth(), (yp - timeText.getMeasuredHeight()) / 2);
        }

        // Tag icons are stacked right to left, starting 8dp left of the time: top icon, status
        // icon, then select icon, each 4dp apart.
        int tagRight = timeText.getLeft() - UiUtils.dpToPx(8);
        if (topIcon.getVisibility() == VISIBLE) {
            int tagLeft = tagRight - topIcon.getMeasuredWidth();
            UiUtils.layoutAt(topIcon, tagLeft, (yp - topIcon.getMeasuredHeight()) / 2);
            tagRight = tagLeft - UiUtils.dpToPx(4);
        }

        if (statusIcon.getVisibility() == VISIBLE) {
            int tagLeft = tagRight - statusIcon.getMeasuredWidth();
            UiUtils.layoutAt(statusIcon, tagLeft, (yp - statusIcon.getMeasuredHeight()) / 2);
            tagRight = tagLeft -  UiUtils.dpToPx(4);
        }

        if (selectIcon.getVisibility() == VISIBLE) {
            int tagLeft = tagRight - selectIcon.getMeasuredWidth();
            UiUtils.layoutAt(selectIcon, tagLeft, (yp - selectIcon.getMeasuredHeight()) / 2);
        }
        UiUtils.dpToPx(16);
    }

    /**
     * Loads an avatar into either avatarView or anonAvatar, depending on the border state bind has
     * set. The parameter shadows the field of the same name, and the only caller here passes the
     * field.
     */
    private void loadAvatar(String url, final ImageView avatarView) {
        // For an anonymous post in a hiding list, anonAvatar shows a fixed drawable and url is
        // ignored.
        if (this.feed.message.anonymous && this.listener.isHidden) {
            ImageLoadHelper.clearImage(anonAvatar);
            anonAvatar.setImageResource(R.drawable.anonymous);

            return;
        }

        // A null url clears both avatar views and loads nothing.
        if (url == null) {
            ImageLoadHelper.clearImage(this.avatarView);
            this.avatarView.setImageDrawable(null);
            ImageLoadHelper.clearImage(anonAvatar);
            return;
        }

        // A URL ending in the default avatar file name is replaced with a fixed default image URL.
        if (url.endsWith("default_avatar.jpeg")) {
            url = "http://image.media.example/legoman/avatar/avatardefault_avatar.png";
        }

        // The context check is repeated before and after the views are cleared, so no load starts
        // once the context is gone.
        if (ClickGuard.isContextDestroyed(getContext())) return;

        // The small-image URL goes into the view tag and the Glide request; anonAvatar below is
        // given the full URL with the avatar size instead.
        String imageUrl = ChatbotUrls.smallImageUrl(url);
        avatarView.setTag(R.id.image_src, imageUrl);
        ImageLoadHelper.clearImage(this.avatarView);
        this.avatarView.setImageDrawable(null);

        if (ClickGuard.isContextDestroyed(getContext())) return;

        // Without a border, only anonAvatar receives an image; avatarView stays cleared.
        if (!this.avatarView.isShowBorder()) {
            ImageLoadHelper.clearImage(anonAvatar);
            anonAvatar.loadAvatar(url, this.avatarSize);
            return;
        }

        // DATA caches the fetched source bytes on disk, sizeMultiplier loads at 80% of the target
        // size, and the result is circle-cropped to avatarSize.
        Glide.with(getContext()).load(imageUrl).apply(
                new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).sizeMultiplier(0.8f)
                        .transform(new CircleCropTransformation(WaApplication.appContext, this.avatarSize))).
                into(avatarView);
    }

    public void clearAvatar() {
        ImageLoadHelper.clearImage(avatarView);
    }

    /**
     * Hidden permanently for this card; onLayout then anchors the time to the right padding.
     */
    public void hideMoreButton() {
        moreButton.setVisibility(GONE);
    }

    /**
     * Handles clicks on the avatars, the name and the menu items. The avatar group is checked
     * first by reference; every other view must be a ShareMenuItem, or the cast below throws
     * ClassCastException.
     */
    @Override
    public void onClick(View view) {
        if (view == anonAvatar || view == avatarView || view == nameText) {
            // For an anonymous post in a hiding list, a dialog is shown instead of the profile;
            // its OK button hides the current feature.
            if (feed.message.anonymous && listener.isHidden) {
                final ConfirmDialog popup = new ConfirmDialog(getContext());
                popup.setButtonText("知道了");
                popup.setContenViewPaddingTop(UiUtils.dpToPxRounded(32));
                popup.setRichContent("随机投稿的帖子", "你收到了一个神秘的帖子，PICK之后才会知道是谁投递的");
                popup.setOkClickListener(new ErrorCallback() {
                    @Override
                    public void onError(Exception e) {
                        TalkUiManager.getInstance().hideFeature();
                    }
                });

                TalkUiManager.getInstance().showPopup(popup, null);

                return;
            }

            // Pinned and visible lists open the post's group by id, so feed.detail.fansGroup must
            // be non-null there. Owner or comment lists open a fans group for the id from
            // getUnreadCount, and any other list hands event 25 with the post to the listener.
            if (listener.isPinned || listener.isVisible) {
                FansGroup group = feed.detail.fansGroup;
                FansGroupManager.getInstance().openGroupByIdDefault(getContext(), group.groupId);

            } else if (listener.isOwner || listener.canComment) {
                ProfileApi.openFansGroup(getContext(), this.post.getUnreadCount());

            } else {
                listener.dispatchEvent(25, this.post);
            }

            return;
        }

        ShareMenuItem item = (ShareMenuItem) view;
        String title = item.getTitle();

        // Share, edit and delete titles must match exactly, while the pin, highlight and favorite
        // words match anywhere in the title, so any title containing those words goes to the same
        // event. Share also sends the share statistics request.
        if (title.equals("分享")) {
            listener.dispatchEvent(1, feed);
            shareRecommendCard(this.feed);

        } else if (title.contains("置顶")) {
            listener.dispatchEvent(22, feed);

        } else if (title.contains("精华")) {
            listener.dispatchEvent(23, feed);

        } else if (title.contains("收藏")) {
            listener.dispatchEvent(24, feed);

        } else if (title.equals("修改")) {
            listener.dispatchEvent(27, feed);

        } else if (title.equals("删除")) {
            // Delete passes only the card id, not the card.
            listener.dispatchEvent(17, feed.cardId);

        } else {
            final ConfirmDialog popup =
                    TalkUiManager.getInstance().createActionPopup();

            // When no action popup can be created, report, block and the other confirm actions do
            // nothing.
            if (popup == null) return;

            if (title.equals("举报")) {
                popup.setContentText("确定要举报吗？");

                popup.setOkClickListener(new ErrorCallback() {
                    @Override
                    public void onError(Exception e) {
                        // The report event is sent only after the user confirms.
                        listener.dispatchEvent(21, feed.cardId);
                    }
                }).show();

            } else if (title.equals("屏蔽该圈子")) {
                popup.setContentText("确定要屏蔽吗？屏蔽后将不会再推荐该圈子的内容")
                        .setOkClickListener(new ErrorCallback() {
                    @Override
                    public void onError(Exception e) {
                        FansGroup group = feed.detail.fansGroup;
                        if (group != null) {
                            // The block event carries the group id and is skipped when the post
                            // has no group.
                            listener.dispatchEvent(26, group.groupId);
                        }
                    }
                }).show();

            } else if (title.equals("不再推荐")) {
                // An entry without a group of its own is ignored.
                if (item.fansGroup == null) return;

                // The choices depend on the post: the author option only when the sender has a
                // non-zero uid, and the leave option only for a group already joined.
                ListPopup popup2 = new ListPopup(getContext());
                ArrayList<String> items = new ArrayList<String>();
                items.add("不再推荐该圈子的帖子");

                if (post != null && post.sender != null && post.sender.mUid != 0) {
                    items.add("不再推荐该作者的帖子");
                }
                if (post != null && post.fansGroup != null && post.fansGroup.groupId != null && post.fansGroup.verified) {
                    items.add("退出圈子");
                }
                popup2.setList(items);
                popup2.setSelectListener(new ListPopup.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(int i, String s) {
                        // Labels are matched exactly against the strings added above; the default
                        // case does nothing.
                        switch (s) {
                            default:
                                break;
                            case "不再推荐该圈子的帖子":
                                FansGroupManager.unlikeGroupRecommend(
                                        getContext(), post.fansGroup.groupId
                                );
                                break;
                            case "不再推荐该作者的帖子":
                                FansGroupManager.unlikeAuthorRecommend(
                                        getContext(), (long) post.sender.mUid
                                );
                                break;
                            case "退出圈子":
                                FansGroupManager.getInstance().leaveGroup(
                                        post.fansGroup.groupId, new ResultCallback() {
                                            @Override
                                            public void onResult(Object o) {
                                                // A non-null result means the user left: the group
                                                // is marked unjoined and the join button returns.
                                                if (o != null) {
                                                    TalkUiManager.getInstance().showDarkToast("退出成功");
                                                    post.fansGroup.verified = false;
                                                    joinButton.setVisibility(VISIBLE);
                                                }
                                            }
                                        }
                                );
                                break;
                        }
                        // Event 19 is sent after every choice, including leave, whose request may
                        // still be running.
                        listener.dispatchEvent(19, feed.cardId);
                    }
                });
                popup2.show();

            } else if (title.equals("帖子截图")) {
                // The screenshot path: fetch the group's QR image, draw it onto a poster of the
                // enclosing card, hand the poster to the share manager, then save it to the
                // gallery.
                TalkUiManager.getInstance().showResultToast("正在保存...");
                loadGroupImage(new ArgErrorCallback<Bitmap>() {
                    @Override
                    public void onError(Exception e, final Bitmap bitmap) {
                        Bitmap poster = composePoster(bitmap);
                        ShareManager2.getInstance().shareBitmapOnly(poster);
                        WaBitmapUtil.saveImageToGallery(getContext(), poster, new ErrorCallback() {
                            @Override
                            public void onError(Exception e) {
                                TalkUiManager.getInstance().showDarkToast("已保存到相册");
                                // The QR bitmap is recycled only after saving finishes, since the
                                // poster has already been drawn from it by then.
                                if (bitmap != null) {
                                    bitmap.recycle();
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Reports a group's QR image through callback.onError with a null exception: (null, bitmap)
     * when an image arrives, (null, null) when there is no group, no URL, a destroyed context or
     * no bitmap.
     */
    private void loadGroupImage(final ArgErrorCallback<Bitmap> callback) {
        FansGroup group = data.groupUser;
        // data.groupUser is preferred, with the chat data's group as fallback; chatData must be
        // non-null when groupUser is null.
        if (group == null) group = data.chatData.fansGroup;
        if (group == null) {
            callback.onError(null, null);
            return;
        }
        FansGroupManager.fetchQrCode(group.groupId, new ResultCallback<String>() {
            @Override
            public void onResult(String imageUrl) {
                if (StringUtils.isEmpty(imageUrl)) {
                    callback.onError(null, null);
                    return;
                }
                if (ClickGuard.isContextDestroyed(getContext())) {
                    callback.onError(null, null);
                    return;
                }
                com.lzy.imagepicker.ui.b imageLoader = new com.lzy.imagepicker.ui.b(new com.lzy.imagepicker.ui.a() {
                    @Override
                    public void a(Bitmap bitmap) {
                        // A null bitmap is reported as (null, null), so the caller only ever
                        // receives a bitmap or null.
                        if (bitmap == null) {
                            callback.onError(null, null);
                            return;
                        }
                        callback.onError(null, bitmap);
                    }
                });
                imageLoader.execute(new String[]{imageUrl});
            }
        });
    }

    /**
     * Draws the enclosing WaGroupStreamCombinationCard onto a bitmap 1 pixel wider and 88dp
     * taller, adds a mark, an optional QR footer and edge lines, and returns it. If there is no
     * such ancestor, the NullPointerException is caught below and null is returned, as it is on
     * OutOfMemoryError.
     */
    private Bitmap composePoster(Bitmap avatar) {
        try {
            WaGroupStreamCombinationCard card = (WaGroupStreamCombinationCard) DanmuUtils.findAncestorOfClass(this, WaGroupStreamCombinationCard.class);

            int cw = card.getMeasuredWidth();
            int ch = card.getMeasuredHeight() + UiUtils.dpToPxRounded(88);
            Bitmap poster = Bitmap.createBitmap(cw + 1, ch, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(poster);

            canvas.drawColor(Color.WHITE);
            card.draw(canvas);

            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            // A white band from 104dp to 72dp above the bottom sits behind the mark drawn next.
            canvas.drawRect(new Rect(
                    0,
                    canvas.getHeight() - UiUtils.dpToPxRounded(104),
                    canvas.getWidth(),
                    canvas.getHeight() - UiUtils.dpToPxRounded(72)), paint);

            Drawable mark = getResources().getDrawable(R.drawable.liaodian_mark);
            int mw = UiUtils.dpToPxRounded(142);
            int mh = UiUtils.dpToPxRounded(18);
            // The mark is centred on this row's width, not the poster's; for a 360dp row, (360 −
            // 142) / 2 = 109dp from the left.
            int mx = (getMeasuredWidth() - mw) / 2;
            int my = canvas.getHeight() - UiUtils.dpToPxRounded(104);
            mark.setBounds(mx, my, mx + mw, my + mh);
            mark.draw(canvas);

            Paint pgc = new Paint();
            pgc.setColor(0x1A000000);

            // The QR footer is drawn only when an image exists and a group can be found, using the
            // same group lookup as loadGroupImage.
            if (avatar != null) {
                FansGroup group = data.groupUser;
                if (group == null) group = data.chatData.fansGroup;
                if (group != null) {
                    canvas.drawLine(
                            0,
                            canvas.getHeight() - UiUtils.dpToPxRounded(72),
                            canvas.getWidth(),
                            canvas.getHeight() - UiUtils.dpToPxRounded(72),
                            pgc);

                    int qs = UiUtils.dpToPxRounded(56);
                    Rect src = new Rect(0, 0, avatar.getWidth(), avatar.getHeight());
                    int left = UiUtils.dpToPxRounded(16);
                    // The 56dp QR square sits 16dp from the left and ends 8dp above the poster's
                    // bottom, inside the 72dp footer under the separator line.
                    int top = canvas.getHeight() - qs - UiUtils.dpToPxRounded(8);
                    Rect dst = new Rect(left, top, left + qs, top + qs);

                    canvas.drawBitmap(avatar, src, dst, null);

                    Paint paint1 = new Paint();
                    paint1.setAntiAlias(true);
                    paint1.setColor(0xFF333333);
                    paint1.setTextSize(UiUtils.dpToPxRounded(15));
                    paint1.setFakeBoldText(true);
                    // Both text lines start 16dp right of the QR square, with baselines 24dp and
                    // 44dp below its top.
                    canvas.drawText("来自「" + group.name + "」",
                            dst.right + UiUtils.dpToPxRounded(16),
                            dst.top + UiUtils.dpToPxRounded(24), paint1);

                    paint1.setTextSize(UiUtils.dpToPxRounded(12));
                    paint1.setColor(0xFFA6A6A6);
                    paint1.setFakeBoldText(false);
                    canvas.drawText("长按识别二维码查看更多",
                            dst.right + UiUtils.dpToPxRounded(16),
                            dst.top + UiUtils.dpToPxRounded(44),
                            paint1);
                }
            }

            // Left, right and bottom edge lines are drawn darker than the footer separator.
            pgc.setColor(0x33000000);
            canvas.drawLine(0, 0, 0, canvas.getHeight(), pgc);
            canvas.drawLine(canvas.getWidth() - 1, 0, canvas.getWidth() - 1, canvas.getHeight(), pgc);
            canvas.drawLine(0, canvas.getHeight() - 1, canvas.getWidth(), canvas.getHeight() - 1, pgc);

            return poster;

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Logger2.error(e.getMessage());
            System.gc();
        } catch (Exception e) {
            Logger2.error(e.getMessage());
            e.printStackTrace();
        } finally {
            // Runs after a successful return as well as after a caught error.
            System.gc();
        }

        return null;
    }

    /**
     * Sends a share statistics request with the user id, card id and channel; the result is not
     * observed, since no callback is passed.
     */
    private void shareRecommendCard(cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard item) {
        JSONObject params = new JSONObject();

        try {
            params.put("uid", AppSettings.getUid());
            params.put("lego_id", item.cardId);
            params.put("channel", ChatbotUrls.getChannel());

        } catch (JSONException ignored) {
        }

        ApiClient.post("https://chatbot.api.service.example/stats/user/session/share/post", params.toString(), (ApiClient.ResultCallback) null);
    }
}
