/*
 * Builds, entirely in code, the header of an activity or contest detail screen: a cover image with
 * a dark mask, a share button, a state badge, a title, a host chip, a prize banner and a stack of
 * info rows. bind() fills the parts known from the WaActivityModel, requests the fan-group info
 * and the cover image, then calls loadDetails(). The loadDetails() response overwrites the title,
 * reveals the host chip, refreshes the prize and fills the participant row. Contests
 * (mActivityType "game") switch the row labels and show the vote-time row and prize banner.
 * onMeasure and onLayout each check the same optional children's visibility.
 */
package cn.fenbedex.talkmoment.activity.detail;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.corelib.core.utils.DateUtils;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.activity.WaActivityModel;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.share.ShareManager2;
import cn.fenbedex.talkmoment.framework.yang.json.JsonHelper;
import cn.fenbedex.talkmoment.home.user.fansgroup.AvatarView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.profile.ProfileApi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.ChatbotUrls;
import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import com.bumptech.glide.Glide;
import unnamed.ImageOverlayView;
import com.bumptech.glide.request.RequestOptions;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

/**
 * 活动详情头部：
 *  - 封面图 + 半透明遮罩
 *  - 右上角分享按钮、状态徽章
 *  - 标题 + 发起方 chip（头像 + 名称）
 *  - 奖池横幅（仅比赛有）
 *  - 圈子入口、活动简介、时间、（仅比赛）投票时间、参与人预览、排名。
 */
class ActivityDetailHeader extends FrameLayout {

    /**
     * Set only by bind(); the share click and loadDetails() both dereference it, so bind() must
     * run before either.
     */
    private WaActivityModel activity;

    /**
     * Cover height in px (190dp); the cover and mask get exactly this height, and every row below
     * starts from the cover's bottom.
     */
    private int headerHeight;
    private final ImageOverlayView shareButton;
    private final TextView stateLabel;

    private ImageView coverImage;
    private View coverMask;
    private HostChip hostChip;
    private TextView titleView;
    private ActivityInfoRow timeRow;
    private PrizePoolBannerView awardView;
    private GroupRow groupRow;
    private ActivityInfoRow introRow;
    // 投票时间：仅比赛活动显示。
    private ActivityInfoRow voteTimeRow;
    private ParticipantsRow participantsRow;
    private RankListView rankRow;
    private View bottomDivider;

    public ActivityDetailHeader(@NonNull Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        headerHeight = UiUtils.dpToPx(190);

        coverImage = new ImageView(context);
        coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverImage.setImageResource(R.drawable.activity_bg);
        // FrameLayout draws children in the order they are added, so the cover goes first and
        // every later child draws over it.
        addView(coverImage);

        coverMask = new View(context);
        // ARGB 0x33000000 is black at about 20% opacity, which darkens the cover under the white
        // title, badge and icon.
        coverMask.setBackgroundColor(0x33000000);
        addView(coverMask);

        // 右上角状态徽章：背景在 bind 时按活动状态着色
        stateLabel = new TextView(context);
        stateLabel.setTextSize(14);
        stateLabel.setTextColor(Color.WHITE);
        stateLabel.setGravity(Gravity.CENTER);
        int labelPadding = UiUtils.dpToPx(10);
        stateLabel.setPadding(labelPadding, 0, labelPadding, 0);
        addView(stateLabel);

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(18);
        titleView.setGravity(Gravity.CENTER);
        // One line with an end ellipsis keeps the title's measured height fixed, so the host chip
        // placed at its bottom does not move.
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setPadding(UiUtils.getDefaultPadding(), UiUtils.dpToPx(8), UiUtils.getDefaultPadding(), UiUtils.dpToPx(20));
        titleView.getPaint().setFakeBoldText(true);
        addView(titleView);

        hostChip = new HostChip(context);
        hostChip.setVisibility(GONE);
        addView(hostChip);

        awardView = new PrizePoolBannerView(context);
        awardView.setVisibility(GONE);
        addView(awardView);

        shareButton = new ImageOverlayView(context);
        shareButton.setIconSize(24);
        shareButton.setImageResource(R.drawable.fansgroup_share_white);
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 分享当前活动
                String url = "https://app.example/group/activity.html?id=" + activity.mId;
                // The bracketed prefix depends only on the type, so a contest's shared text is its
                // prefix followed by mContent; the description and cover URL go as the other share
                // fields.
                String label = "game".equals(activity.mActivityType) ? "[比赛]" : "[活动]";
                ShareManager2.getInstance().shareWithDefaultCallback(
                        label + activity.mContent,
                        url,
                        activity.mDesc,
                        activity.mCoverImg,
                        new ArrayList<String>()
                );
            }
        });
        addView(shareButton);

        groupRow = new GroupRow(context);
        addView(groupRow);

        introRow = new ActivityInfoRow(context, "活动简介");
        addView(introRow);

        timeRow = new ActivityInfoRow(context, "活动时间");
        // The time row starts without a divider; showParticipants() turns a divider back on for
        // the last visible time row.
        timeRow.hideDivider();
        addView(timeRow);

        voteTimeRow = new ActivityInfoRow(context, "投票时间");
        voteTimeRow.hideDivider();
        // Hidden until setupTimeRows() finds a contest.
        voteTimeRow.setVisibility(GONE);
        addView(voteTimeRow);

        participantsRow = new ParticipantsRow(context);
        participantsRow.setVisibility(GONE);
        addView(participantsRow);

        rankRow = new RankListView(context);
        rankRow.setVisibility(GONE);
        addView(rankRow);

        bottomDivider = new View(context);
        bottomDivider.setBackgroundColor(UiUtils.getColorCompat(R.color.lv_bg));
        addView(bottomDivider);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is the cover plus every visible row and its gap. Example with no prize, vote
        // time, participants or ranking: 190dp + group + 4dp + intro + 4dp + time + 12dp divider.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // A height spec of 0 is UNSPECIFIED with size 0, so the child picks its own height; the
        // same idiom is used for the rows below.
        titleView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0);
        // The chip receives the full width spec and subtracts the paddings and avatar from it in
        // its own onMeasure.
        hostChip.measure(widthMeasureSpec, 0);
        UiUtils.measureExact(coverImage, width, headerHeight);
        UiUtils.measureExact(coverMask, width, headerHeight);
        UiUtils.measureSquare(shareButton, UiUtils.dpToPxRounded(48));
        // Width 0 lets the badge size itself to its text; its height is fixed at 22dp to line up
        // with the share button.
        stateLabel.measure(0, MeasureSpec.makeMeasureSpec(UiUtils.dpToPxRounded(22), MeasureSpec.EXACTLY));
        timeRow.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0);

        int totalHeight = headerHeight;
        if (awardView.getVisibility() == View.VISIBLE) {
            // The banner is inset by the default padding on both sides, so its width is the full
            // width minus twice that padding.
            UiUtils.measureExact(awardView, width - UiUtils.getDefaultPadding() * 2, 0);
            totalHeight += awardView.getMeasuredHeight() + UiUtils.getDefaultPadding();
        }
        UiUtils.measureExact(groupRow, width, 0);
        totalHeight += groupRow.getMeasuredHeight() + UiUtils.dpToPx(4);
        UiUtils.measureExact(introRow, width, 0);
        totalHeight += introRow.getMeasuredHeight() + UiUtils.dpToPx(4);
        timeRow.measure(widthMeasureSpec, 0);
        totalHeight += timeRow.getMeasuredHeight();

        if (voteTimeRow.getVisibility() == View.VISIBLE) {
            voteTimeRow.measure(widthMeasureSpec, 0);
            totalHeight += voteTimeRow.getMeasuredHeight();
        }

        if (participantsRow.getVisibility() == View.VISIBLE) {
            participantsRow.measure(widthMeasureSpec, 0);
            // Participants add their own height plus one default padding, the gap that onLayout
            // inserts before them.
            totalHeight += participantsRow.getMeasuredHeight() + UiUtils.getDefaultPadding();
        }

        if (rankRow.getVisibility() == View.VISIBLE) {
            rankRow.measure(widthMeasureSpec, 0);
            totalHeight += rankRow.getMeasuredHeight();
        }

        // A 12dp band in the list background colour closes the header and is always counted.
        UiUtils.measureExact(bottomDivider, width, UiUtils.dpToPx(12));
        totalHeight += bottomDivider.getMeasuredHeight();

        setMeasuredDimension(width, totalHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The title starts below the status bar plus the action bar, so it clears both on top of
        // the cover.
        UiUtils.layoutAt(titleView, 0, UiUtils.getStatusBarHeight() + UiUtils.getActionBarHeight());
        // 发起方 chip 水平居中，位于标题下方
        UiUtils.alignHorizontally(hostChip, this, titleView.getBottom());
        UiUtils.layoutAt(coverImage, 0, 0);
        UiUtils.layoutAt(coverMask, 0, 0);
        // The share button sits flush with the right edge, its top at the status bar.
        int rightX = getMeasuredWidth() - shareButton.getMeasuredWidth();
        UiUtils.layoutAt(shareButton, rightX, UiUtils.getStatusBarHeight());
        // 状态徽章置于 shareButton 左侧，与 shareButton 同中线
        int stateX = rightX - stateLabel.getMeasuredWidth();
        // The 13dp offset is (48 − 22) / 2: the 22dp badge then centres at 24dp below the status
        // bar, the same centre as the 48dp share button.
        UiUtils.layoutAt(stateLabel, stateX, UiUtils.getStatusBarHeight() + UiUtils.dpToPxRounded(13));

        // The cover is laid out at y = 0, so its bottom equals headerHeight; rows begin 4dp below
        // that.
        int currentTop = coverImage.getBottom() + UiUtils.dpToPx(4);
        if (awardView.getVisibility() == View.VISIBLE) {
            // When shown, the prize banner gets 12dp above it and 4dp below it before the group
            // row.
            currentTop += UiUtils.dpToPx(12);
            UiUtils.alignHorizontally(awardView, this, currentTop);
            currentTop += awardView.getMeasuredHeight() + UiUtils.dpToPx(4);
        }
        UiUtils.layoutAt(groupRow, 0, currentTop);
        currentTop += groupRow.getMeasuredHeight();
        UiUtils.layoutAt(introRow, 0, currentTop);
        currentTop += introRow.getMeasuredHeight();
        UiUtils.layoutAt(timeRow, 0, currentTop);
        currentTop += timeRow.getMeasuredHeight();
        if (voteTimeRow.getVisibility() == View.VISIBLE) {
            UiUtils.layoutAt(voteTimeRow, 0, currentTop);
            currentTop += voteTimeRow.getMeasuredHeight();
        }
        // This padding is added even when no participants are shown, leaving a gap before the
        // ranking.
        currentTop += UiUtils.getDefaultPadding();
        if (participantsRow.getVisibility() == View.VISIBLE) {
            UiUtils.layoutAt(participantsRow, 0, currentTop);
            currentTop += participantsRow.getMeasuredHeight();
        }

        if (rankRow.getVisibility() == View.VISIBLE) {
            UiUtils.layoutAt(rankRow, 0, currentTop);
        }
        // The divider is pinned to the bottom of the measured height rather than placed after the
        // last row.
        UiUtils.layoutAt(bottomDivider, 0, getMeasuredHeight() - bottomDivider.getMeasuredHeight());
    }

    /**
     * Order matters: the time rows and host id are set first, then text, badge and contest parts.
     * If the context is already destroyed, the return before the cover load also skips
     * loadDetails(), so the host chip and participants never appear.
     */
    public void bind(WaActivityModel activity) {
        this.activity = activity;
        setupTimeRows(activity);
        // The chip's avatar click ignores a host id of 0, so before this call tapping it does
        // nothing.
        hostChip.setHostId(activity.mUid);

        // Provisional title; loadDetails() replaces it with the response's "content".
        titleView.setText(activity.mContent);
        introRow.setValue(activity.mDesc);

        // 右上角状态徽章
        String stateText = this.activity.getStateString();
        int stateColor = this.activity.getStateColor();
        stateLabel.setText(stateText);
        // The badge background is a rounded shape with an 11dp radius, half of the badge's 22dp
        // height, so its ends are fully round; the colour comes from the model's state.
        stateLabel.setBackground(UiUtils.createRoundedColorDrawable(UiUtils.dpToPxRounded(11), stateColor));

        // Contest branch: row labels switch, the prize banner shows, and a ranking is loaded only
        // when mStatus equals 4.
        if ("game".equals(activity.mActivityType)) {
            introRow.setLabel("比赛简介");
            timeRow.setLabel("征集时间");
            if (activity.mStatus == 4) {
                rankRow.loadRanking(activity.mId, activity.mContent, activity.mAward);
            }
            awardView.setVisibility(View.VISIBLE);
            // Initial prize from the model; loadDetails() overwrites it with the response's
            // "award" while the banner is visible.
            awardView.setNum(this.activity.mAward);
        }

        // The group row is bound whenever the callback's argument is non-null; with a null
        // argument the row keeps only its label.
        FansGroupManager.getInstance().fetchGroupInfo(this.activity.mGroup, new ArgErrorCallback<FansGroup>() {
            @Override
            public void onError(Exception e, FansGroup arg) {
                if (arg == null) return;
                groupRow.bind(arg);
            }
        });

        if (ClickGuard.isContextDestroyed(getContext())) return;
        Glide.with(getContext()).load(activity.mCoverImg).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).into(coverImage);

        loadDetails();
    }

    /**
     * Contests split the period in two: collection from mStartTime to mDeadLine and voting from
     * mDeadLine to mEndTime; other activities show a single mStartTime to mEndTime range.
     */
    private void setupTimeRows(WaActivityModel activity) {
        if ("game".equals(activity.mActivityType)) {
            voteTimeRow.setVisibility(View.VISIBLE);
            timeRow.setLabel("征集时间");
            timeRow.setValue(formatTimeRange(activity.mStartTime, activity.mDeadLine));
            // The collection row keeps no divider, so no line separates it from the vote row just
            // below.
            timeRow.hideDivider();
            voteTimeRow.setValue(formatTimeRange(activity.mDeadLine, activity.mEndTime));
        } else {
            timeRow.setValue(formatTimeRange(activity.mStartTime, activity.mEndTime));
        }
    }

    private String formatTimeRange(long startTime, long endTime) {
        // Produces "start - end", each side formatted by DateUtils.formatDate.
        return DateUtils.formatDate(startTime) + " - " + DateUtils.formatDate(endTime);
    }

    /**
     * A null or empty array leaves the row hidden. At most the first 8 entries are parsed, and
     * entries that fail to parse or parse to null are skipped. The label shows userCount, not the
     * array length: 20 users with a user_count of 35 give 8 avatars and 35 in the label.
     */
    private void showParticipants(JSONArray users, int userCount) {
        if (users == null || users.length() == 0) return;
        // Clearing first keeps a repeated response from stacking a second set of avatars.
        participantsRow.clear();
        for (int i = 0, len = Math.min(8, users.length()); i < len; i++) {
            try {
                WaUserInfoModel userInfo = JsonHelper.fromJsonObject(WaUserInfoModel.class, users.getJSONObject(i));
                if (userInfo == null) continue;
                participantsRow.addAvatar(userInfo);
            } catch (JSONException e) {
            }
        }
        participantsRow.setTotal(userCount);
        participantsRow.setVisibility(View.VISIBLE);
        // The divider goes on whichever time row sits directly above the participants: the vote
        // row for contests, otherwise the time row.
        if (voteTimeRow.getVisibility() == View.VISIBLE) {
            voteTimeRow.showDivider();
        } else {
            timeRow.showDivider();
        }
    }

    // 拉取活动详情：标题、发起人信息、参与人与奖池金额
    public void loadDetails() {
        // Fetches the activity by mId. If ClickGuard.parseObject yields null, nothing changes and
        // the header keeps what bind() set.
        ApiClient.get("https://api.app.example/group/activity/get/by/id?id=" + activity.mId, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                JSONObject jobj = ClickGuard.parseObject(response);
                if (jobj == null) return;
                // org.json's optString returns an empty string for missing keys, so a missing host
                // name leaves just the suffix.
                String content = jobj.optString("content");
                String hostName = jobj.optString("host_name");
                String hostAvatar = jobj.optString("host_avatar");

                titleView.setText(content);
                if ("game".equals(activity.mActivityType)) {
                    hostChip.setName(hostName + " 发起了比赛");
                } else {
                    hostChip.setName(hostName + " 发起了活动");
                }
                hostChip.loadAvatar(hostAvatar);
                hostChip.setVisibility(View.VISIBLE);
                // The banner is visible only after bind() took the contest branch, so the prize is
                // updated only for contests.
                if (awardView.getVisibility() == View.VISIBLE) {
                    awardView.setNum(jobj.optInt("award"));
                }
                // optJSONArray gives null when "users" is absent, which showParticipants()
                // ignores; a missing "user_count" becomes 0.
                showParticipants(jobj.optJSONArray("users"),jobj.optInt("user_count"));
            }
        });
    }

    /**
     * Pill holding the host's round avatar and name; its width wraps the name, up to what the
     * parent width allows.
     */
    class HostChip extends FrameLayout {

        private int hostId;
        private ImageView avatarView;
        private TextView nameView;
        private int avatarSize;
        private int gap;

        public HostChip(@NonNull Context context) {
            super(context);
            setBackgroundResource(R.drawable.radius_b2000000_18);
            avatarSize = UiUtils.dpToPx(24);
            gap = UiUtils.dpToPx(7);
            avatarView = new ImageView(context);
            avatarView.setOnClickListener(new DebouncedClickListener(true) {
                @Override
                public void onSafeClick(View v) {
                    // 0 is the default before setHostId(), so a tap is ignored until a host is
                    // set.
                    if (hostId == 0) return;
                    ProfileApi.openFansGroup(getContext(), hostId);
                }
            });
            addView(avatarView);
            nameView = new TextView(context);
            nameView.setTextSize(12);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            nameView.setSingleLine();
            nameView.setTextColor(Color.WHITE);
            nameView.setPadding(UiUtils.dpToPx(3), 0, UiUtils.dpToPx(12), 0);
            addView(nameView);
        }

        public void setHostId(int hostId) {
            this.hostId = hostId;
        }

        public void setName(String name) {
            nameView.setText(name);
        }

        public void loadAvatar(String avatarUrl) {
            if (ClickGuard.isContextDestroyed(getContext())) return;
            Glide.with(getContext()).load(avatarUrl).apply(new RequestOptions().transform(new CircleCropTransformation(WaApplication.appContext, avatarSize)).diskCacheStrategy(DiskCacheStrategy.ALL)).into(avatarView);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The name may use the parent width minus both side paddings, the avatar and the gap;
            // AT_MOST lets short names stay narrow.
            int width = MeasureSpec.getSize(widthMeasureSpec) - UiUtils.getDefaultPadding() * 2 - avatarSize - gap;
            nameView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), 0);
            UiUtils.measureExact(avatarView, avatarSize, avatarSize);
            // Width is avatar + gap + name. Height is the 24dp avatar plus 7dp above and below;
            // the name's own 12dp right padding closes the pill.
            setMeasuredDimension(avatarSize + gap + nameView.getMeasuredWidth(), avatarSize + UiUtils.dpToPx(7) * 2);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // The avatar starts one gap from the left edge, and the name starts at the avatar's
            // right edge.
            UiUtils.alignVertically(avatarView, this, gap);
            UiUtils.alignVertically(nameView, this, avatarView.getRight());
        }
    }

    /**
     * Horizontal strip of participant avatars followed by a count label; count tracks how many
     * avatars have been added since the last clear().
     */
    class ParticipantsRow extends FrameLayout {

        private TextView countLabel;
        private int avatarSize;
        private int count;

        public ParticipantsRow(@NonNull Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            avatarSize = UiUtils.dpToPx(24);
            countLabel = new TextView(context);
            countLabel.setTextSize(12);
            countLabel.setTextColor(0xffa6a6a6);
            addView(countLabel);
        }

        public void addAvatar(final WaUserInfoModel userInfo) {
            if (count > 8) return;
            count++;
            ImageView imageView = new ImageView(getContext());
            if (ClickGuard.isContextDestroyed(getContext())) return;
            Glide.with(getContext()).load(userInfo.getAvatar()).apply(new RequestOptions().transform(new CircleCropTransformation(WaApplication.appContext, avatarSize)).diskCacheStrategy(DiskCacheStrategy.ALL)).into(imageView);
            // Each avatar opens that participant's fans-group page when tapped.
            imageView.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    ProfileApi.openFansGroup(getContext(), userInfo.getUserId());
                }
            });
            addView(imageView);
        }

        public void setTotal(int total) {
            countLabel.setText("等" + total + "人参与");
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The label wraps its text in both directions.
            countLabel.measure(0, 0);

            for (int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);
                if (view instanceof ImageView) {
                    UiUtils.measureExact(view, avatarSize, avatarSize);
                }
            }

            // Avatars sit at the top, so the default padding beneath them forms the bottom margin
            // counted by the header.
            setMeasuredDimension(width, avatarSize + UiUtils.getDefaultPadding());
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int offset = UiUtils.getDefaultPadding();

            for (int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);
                if (view instanceof ImageView) {
                    UiUtils.layoutAt(view, offset, 0);
                    // Avatars start at the default padding and step 24dp + 8dp; with 3 avatars
                    // they sit at P, P+32dp and P+64dp, and the label lands at P+96dp+10dp.
                    offset += view.getMeasuredWidth() + UiUtils.dpToPx(8);
                }
            }

            // The label is centred vertically in the avatar band, which excludes the bottom
            // padding.
            UiUtils.layoutAt(countLabel, offset + UiUtils.dpToPx(10), (getMeasuredHeight() - UiUtils.getDefaultPadding() - countLabel.getMeasuredHeight()) / 2);
        }

        // 移除所有头像，只保留人数标签
        public void clear() {
            count = 0;
            // removeAllViews also drops the count label, so it is added back and stays the first
            // child.
            removeAllViews();
            addView(countLabel);
        }
    }

    /**
     * Info row captioned with the group's origin whose body area holds the group avatar and name;
     * tapping either opens the group.
     */
    class GroupRow extends ActivityInfoRow {

        private AvatarView avatarView;
        private TextView nameView;
        private FansGroup group;

        public GroupRow(@NonNull Context context) {
            super(context, "来自");
            avatarView = new AvatarView(getContext());
            avatarView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openGroup();
                }
            });
            addView(avatarView);

            nameView = new TextView(getContext());
            nameView.setTextColor(0xff424242);
            nameView.setTextSize(15);
            nameView.setSingleLine();
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            nameView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openGroup();
                }
            });
            nameView.setGravity(Gravity.CENTER_VERTICAL);
            addView(nameView);
        }

        private void openGroup() {
            // Rapid repeat taps are ignored, and so are taps after the context is destroyed.
            if (ClickGuard.isFastClick()) return;
            if (ClickGuard.isContextDestroyed(getContext())) return;
            FansGroupManager.getInstance().openGroup(getContext(), group);
        }

        public void bind(FansGroup group) {
            this.group = group;
            // The group avatar is fetched in the small size through ChatbotUrls and cropped to a
            // 24dp circle.
            loadAvatar(group.avatar, avatarView);
            avatarView.setBorderColor(group.themeModel.getBgColor(), group.themeModel.getHighlightColor());
            nameView.setText(group.name);
        }

        private void loadAvatar(String url, ImageView avatarView) {
            // A null URL leaves the avatar as it was.
            if (url == null) return;
            // 默认 jpeg 头像换成 png 版本
            if (url.endsWith("default_avatar.jpeg")) {
                url = "http://img.example/avatar/avatardefault_avatar.png";
            }
            if (ClickGuard.isContextDestroyed(getContext())) return;
            String squareUrl = ChatbotUrls.smallImageUrl(url);
            // Records the URL actually requested on the view under R.id.image_src.
            avatarView.setTag(R.id.image_src, squareUrl);
            if (ClickGuard.isContextDestroyed(getContext())) return;
            Glide.with(getContext()).load(squareUrl).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).transform(new CircleCropTransformation(WaApplication.appContext, UiUtils.dpToPxRounded(24)))).into(avatarView);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The base row measures the label, empty body and divider and sets the height; the
            // avatar and name are then measured on top of that.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            UiUtils.measureSquare(avatarView, UiUtils.dpToPxRounded(24));
            // The name gets the row width minus 96dp and the same 24dp height as the avatar.
            UiUtils.measureExact(nameView, getMeasuredWidth() - UiUtils.dpToPxRounded(96), UiUtils.dpToPxRounded(24));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);

            // 12 + 4 + 20 dp: the row's 12dp top padding, its 4dp label gap and 20dp more, placing
            // the avatar below the label at x = 16dp.
            UiUtils.layoutAt(avatarView, UiUtils.dpToPxRounded(16), UiUtils.dpToPxRounded(12 + 4 + 20));
            // The name starts 4dp right of the avatar and shares its top, so both 24dp views line
            // up.
            UiUtils.layoutAt(nameView, avatarView.getRight() + UiUtils.dpToPxRounded(4), avatarView.getTop());
        }
    }
}
