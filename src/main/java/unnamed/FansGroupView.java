/*
 * Builds a screen around one fans group. It holds a slide drawer with a side menu on the left and,
 * once the group info has loaded, the group page on the right. Most of its inner classes subclass
 * existing screens and reshape them after construction: they find child views by type or by the
 * text they show, then hide, detach, relabel or rewire them. The constructor reads a group id from
 * the app's meta-data, fetches the group, retrying every 200 ms until it arrives, and then binds a
 * FansGroupLayout into the drawer. setupMenu reworks the side menu. dispatchTouchEvent reports
 * each gesture's horizontal travel to ClickGuard.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.BottomTabBar;
import cn.fenbedex.talkmoment.FansGroupRankView;
import cn.fenbedex.talkmoment.FansGroupSwitcher;
import cn.fenbedex.talkmoment.SlideDrawerLayout;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.card_feature.recommend.recommendlist.WaRecommendLayout;
import cn.fenbedex.talkmoment.card_feature.task.TaskCenterView;
import cn.fenbedex.talkmoment.card_feature.task.TaskListView;
import cn.fenbedex.talkmoment.card_feature.talk.TalkCardView;
import cn.fenbedex.talkmoment.card_feature.talk.TalkItemView;
import cn.fenbedex.talkmoment.card_feature.talk.TalkListView;
import cn.fenbedex.talkmoment.card_feature.talk.TalkManager;
import cn.fenbedex.talkmoment.danmu.DanmuUtils;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.AboutView;
import cn.fenbedex.talkmoment.home.user.fans.detail.FansGroupCardView;
import cn.fenbedex.talkmoment.home.user.fans.detail.FansGroupDetailView;
import cn.fenbedex.talkmoment.home.user.fans.detail.FansGroupPageView;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaAuditorHelpView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupEntryView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupHomeView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupPagerView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupView2;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupView3;
import cn.fenbedex.talkmoment.home.user.fansgroup.PagingState;
import cn.fenbedex.talkmoment.home.user.fansgroup.WaFansGroupHeaderView;
import cn.fenbedex.talkmoment.home.user.ugc.UgcEntryPanel;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;

import zmcn.fenbedex.zm.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class FansGroupView extends FrameLayout {
    /**
     * Default group id, used when the manifest meta-data has no "groupId" entry. It is static, so
     * an override read by one instance also holds for every later instance in the process.
     */
    private static String groupId = "497189206bbead2ef2c057f2f8faf4aa";
    /**
     * Stays GONE until the group info has loaded and the layout is added as its right view. The
     * expand button and the back press open or close it.
     */
    private SlideDrawerLayout drawerView;
    /**
     * Null until the first successful fetch; refresh checks for this before binding again.
     */
    private FansGroupLayout mainLayout;
    private FansGroup fansGroup;
    /**
     * Side menu view placed in the drawer's left panel. setupMenu reaches its sections, buttons
     * and menu items by searching inside it.
     */
    private final MineView headerBar;
    private View shadowView;
    /**
     * Raw screen x of the last ACTION_DOWN. It is kept between events, so the distance reported on
     * UP or CANCEL refers to the same gesture.
     */
    private int touchStartX;
    /**
     * Lottery screen whose "赚取" text opens the task screen instead of keeping its own action.
     */
    public class EarnView extends LotteryView {
        public EarnView(@NonNull Context context, int totalBean) {
            super(context, totalBean);
            // Every TextView whose text contains "赚取" gets the listener, so several matching
            // labels would all open the task screen.
            for (View child : DanmuUtils.findAllViews(this, TextView.class)) {
                TextView t = (TextView)child;
                if (t.getText().toString().contains("赚取")) {
                    t.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The task screen gets the same bean total this screen was built with,
                            // and it is shown as a full view, not as a popup.
                            TaskView taskView = new TaskView(EarnView.this.getContext(), totalBean);
                            TalkUiManager.getInstance().showView(taskView);
                        }
                    });
                }
            }
        }
    }
    /**
     * Group home page used as the main header. It marks the pager and replaces the list header
     * once the parent constructor has built the content.
     */
    public class FansHeaderView extends FansGroupHomeView {
        public FansHeaderView(Context context, FansGroup fansGroup, boolean getIntoFansGroupPage) {
            super(context, fansGroup, getIntoFansGroupPage);
            // An empty vertical layout is used as the recycler header, so the list starts with no
            // header content.
            LinearLayout dumy = new LinearLayout(context);
            dumy.setOrientation(LinearLayout.VERTICAL);
            FansGroupPagerView pagerView = (FansGroupPagerView) DanmuUtils.findFirstView(this, FansGroupPagerView.class);
            // The tag value is set only here; something reading view tags has to match this exact
            // string.
            pagerView.contentPager.setTag("disallowintercept");
            pagerView.getMainRecycleView().setHeaderView(dumy);
        }
    }
    /**
     * Task center that removes some task rows by their text before it is first laid out.
     */
    public class TaskView extends TaskCenterView {
        public TaskView(@NonNull Context context, int bean) {
            super(context, bean);
        }
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The rows are scanned at each measure pass, before super.onMeasure, so a removed row
            // is never measured. Once a row is detached it is no longer a child of this view.
            for (View v : DanmuUtils.findAllViews(this, cn.fenbedex.talkmoment.card_feature.task.TaskListView.class)) {
                String str = DanmuUtils.getTextContent(v);
                if (str.contains("加入圈子") || str.contains("点赞") || str.contains("转入") || str.contains("分享") || str.contains("随机投稿")) {
                    // A row is detached from its parent and also dropped from the content view's
                    // common task list, so the view tree and that list stay in step.
                    UiUtils.detachFromParent(v);
                    getContentView().getCommonTaskItems().remove(v);
                }

                // Rows matched here are dropped from the newcomer task list. A row matching both
                // checks is removed from both lists.
                if (str.contains("圈子头像") || str.contains("圈子背景") || str.contains("个人主页背景") || str.contains("聊点体验官") || str.contains("感兴趣")) {
                    UiUtils.detachFromParent(v);
                    getContentView().getFreshManTaskItems().remove(v);
                }
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
    /**
     * Group member page with a new title, a hidden card header, hidden help views and a thin
     * divider line added on top.
     */
    public class MemberListView extends FansGroupPageView {

        /**
         * A 1 dp line, sized in onMeasure and placed at the top-left corner in onLayout.
         */
        private View divider = new View(getContext());

        public MemberListView(Context context, FansGroup fansGroup) {
            super(context, fansGroup);
            // 0x1a000000 is black at alpha 26 of 255, about 10% opacity.
            divider.setBackgroundColor(0x1a000000);
            addView(divider);

            // The first TitleBar2 found in this page is renamed.
            TitleBar2 tb = (TitleBar2) DanmuUtils.findFirstView(this, TitleBar2.class);
            tb.setTitle("成员资料");

            FansGroupCardView detailHeader = (FansGroupCardView) DanmuUtils.findFirstView(this, FansGroupCardView.class);
            // The group card at the top of the page is hidden.
            detailHeader.setVisibility(GONE);

            // Every auditor help view in the page is hidden, not only the first one.
            for (View helpView : DanmuUtils.findAllViews(this, WaAuditorHelpView.class)) {
                helpView.setVisibility(GONE);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // The divider is made 1 dp wide and as tall as the height given by the parent's spec.
            int hm = MeasureSpec.getSize(heightMeasureSpec);
            UiUtils.measureExact(divider, UiUtils.dpToPxRounded(1), hm);

            // Settings rows are looked for only inside the detail view. They are hidden at measure
            // time rather than in the constructor.
            FansGroupDetailView fda = (FansGroupDetailView) DanmuUtils.findFirstView(this, FansGroupDetailView.class);
            for (View item : DanmuUtils.findAllViews(fda, SettingItemView.class)) {
                String s = DanmuUtils.getTextContent(item);
                // Only the rows for inviting members and leaving stay in play; every other row is
                // skipped.
                if (!s.contains("邀请成员") && !s.contains("退出")) continue;

                // requestLayout runs only when a row actually goes from VISIBLE to GONE. A later
                // pass finds the row already hidden and requests nothing, so layout passes do not
                // repeat forever.
                if (item.getVisibility() == View.VISIBLE) {
                    item.setVisibility(View.GONE);
                    requestLayout();
                }
            }
            // The same rule applies to switch rows labelled "新内容" or "特别关注".
            for (View item : DanmuUtils.findAllViews(fda, SwitchSettingItem.class)) {
                String s = DanmuUtils.getTextContent(item);
                if (!s.contains("新内容") && !s.contains("特别关注")) continue;

                if (item.getVisibility() == View.VISIBLE) {
                    item.setVisibility(View.GONE);
                    requestLayout();
                }
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // The divider sits at the top-left corner, over whatever the parent laid out there.
            UiUtils.layoutAt(divider, 0, 0);
        }
    }
    /**
     * Always 1, whatever state the screen is in.
     */
    public int getCurrentIndex() {
        return 1;
    }
    /**
     * Group page that rebuilds all its children on each bind: the main header, the group switcher,
     * the member ranking panel, the avatar button that opens the drawer, a bottom tab bar and a
     * centered edit button.
     */
    public class FansGroupLayout extends FansGroupView2 {
        private FansGroupRankView memberPanel;
        private ImageView expandButton;
        private BottomTabBar tabBar;
        private IconToggleView editButton;
        private FansGroupSwitcher sidePanel;
        /**
         * Avatar edge length in pixels (52 dp). Glide's circle crop uses it, and so do the
         * button's measure and its vertical centring in onLayout.
         */
        private int avatarSize;
        /**
         * Headers currently shown. It is cleared and refilled on every bind, so the tab and
         * switcher callbacks only reach views of the latest bind.
         */
        private ArrayList<FansHeaderView> headerItems = new ArrayList<>();

        public FansGroupLayout(@NonNull Context context) {
            super(context);
        }

        /**
         * super.bind runs first and every child is then removed, so only the views created below
         * remain. Theme colors come from the outer fansGroup field rather than the argument, so
         * that field must be set before bind is called, as the constructor's fetch callback does.
         */
        @Override
        public void bind(boolean getIntoFansGroupPage, FansGroup fansGroup, PagingState state) {
            super.bind(getIntoFansGroupPage, fansGroup, state);
            removeAllViews();
            headerItems.clear();

            // applyConfig's result is cast back to FansHeaderView so the tag and the list can use
            // it.
            FansHeaderView v = (FansHeaderView)new FansHeaderView(getContext(), fansGroup, getIntoFansGroupPage).applyConfig(state);
            v.setTag("main");
            headerItems.add(v);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // The header fills the layout except for a 48 dp strip at the bottom, where onLayout
            // puts the tab bar. The same params are later reused for the member panel.
            lp.bottomMargin = UiUtils.dpToPxRounded(48);
            addView(v, lp);

            sidePanel = new FansGroupSwitcher(getContext());
            // Group clicks arrive through onError. The exception is not read; only the group is
            // used.
            sidePanel.setClickCallback(new ArgErrorCallback<FansGroup>() {
                @Override
                public void onError(Exception e, FansGroup group) {
                    // verified is set before the join request is sent, so a second click on the
                    // same group does not send another join even if the first has not answered
                    // yet.
                    if (!group.verified) {
                        group.verified = true;
                        FansGroupManager.getInstance().joinGroupDefault(group.groupId, new ResultCallback<String>() {
                            @Override
                            public void onResult(String s) {
                                Logger2.info("dev: join success");
                            }
                        });
                    }
                    // Picking a group hides every header.
                    for (FansHeaderView header : headerItems) {
                        header.setVisibility(GONE);
                    }
                }
            });
            addView(sidePanel);

            memberPanel = new FansGroupRankView(getContext());
            // The member panel starts hidden; it appears only when a tab other than 0 is chosen.
            memberPanel.setVisibility(GONE);
            memberPanel.setTheme(FansGroupView.this.fansGroup.themeModel.getBgColor(), FansGroupView.this.fansGroup.themeModel.getHighlightColor());
            addView(memberPanel, lp);

            avatarSize = UiUtils.dpToPxRounded(52);
            expandButton = new ImageView(getContext());
            // The avatar button toggles the drawer, checking isOpen each time, so a tap always
            // flips the current state.
            expandButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (drawerView.isOpen()) {
                        drawerView.close();
                    } else {
                        drawerView.open();
                    }
                }
            });
            addView(expandButton);

            // The avatar is circle-cropped to avatarSize, the source data is cached on disk, and
            // the default avatar drawable is shown if loading fails.
            RequestOptions opts = new RequestOptions()
                    .error(R.drawable.default_avatar_40)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .transform(new CircleCropTransformation(WaApplication.appContext, avatarSize));
            Glide.with(getContext()).load(UserManager.getInstance().getAvatarUrl()).apply(opts).into(expandButton);

            // The header is adjusted after it has been added, so the lookups inside it find the
            // views its constructor built.
            bindHeaderItem(v);

            tabBar = new BottomTabBar(getContext());
            tabBar.setThemeColors(FansGroupView.this.fansGroup.themeModel.getBgColor(), FansGroupView.this.fansGroup.themeModel.getHighlightColor());
            tabBar.setCallback(new ArgErrorCallback<Integer>() {
                @Override
                public void onError(Exception e, Integer index) {
                    // Tab 0 shows the header at the switcher's current index in headerItems and
                    // shows the avatar button. Any other index hides all headers and the avatar
                    // button and shows the member panel.
                    if (index == 0) {
                        int selected = sidePanel.getCurrentIndex();
                        headerItems.get(selected).setVisibility(VISIBLE);
                        memberPanel.setVisibility(GONE);
                        expandButton.setVisibility(VISIBLE);
                    } else {
                        for (View header : headerItems) {
                            header.setVisibility(GONE);
                        }
                        memberPanel.setVisibility(VISIBLE);
                        expandButton.setVisibility(GONE);
                    }
                }
            });
            addView(tabBar);

            // The edit button is 60 dp with a background icon and a front icon. Its background is
            // tinted with the group's highlight color below.
            editButton = new IconToggleView(getContext());
            editButton.setIconSize(UiUtils.dpToPx(60));
            editButton.setIcons(R.drawable.fansgroup_edit_btn_bg, R.drawable.fansgroup_edit_btn_front);
            editButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View view) {
                    // If ClickGuard reports a fast click, the tap is dropped.
                    if (ClickGuard.isFastClick()) return;
                    // A user whose profile is incomplete gets the login check instead of the
                    // posting panel.
                    if (!UserManager.getInstance().isProfileComplete()) {
                        UserManager.getInstance().checkLogin();
                        return;
                    }
                    (new UgcEntryPanel(FansGroupLayout.this.getContext(), FansGroupView.this.fansGroup, false)).showWithCallback(new ErrorCallback() {
                        @Override
                        public void onError(Exception e) {

                        }
                    });
                }
            });
            editButton.setBgColorFilter(FansGroupView.this.fansGroup.themeModel.getHighlightColor());
            addView(editButton);
        }

        /**
         * Hides most of the group header and of the group info header, rewires the detail button
         * and tags the info header "main". The header views must exist, or the casts and field
         * reads below fail.
         */
        private void bindHeaderItem(FansHeaderView header) {
            GroupHeaderView groupHeader = (GroupHeaderView) DanmuUtils.findFirstView(header, GroupHeaderView.class);
            WaFansGroupHeaderView headerView = (WaFansGroupHeaderView) DanmuUtils.findFirstView(header, WaFansGroupHeaderView.class);
            // The back button gets a new image and is then hidden, so the image only shows if
            // something makes the button visible again.
            groupHeader.backButton.setImageResource(R.drawable.shell_more);
            groupHeader.backButton.setVisibility(GONE);
            groupHeader.detailButton.setVisibility(GONE);
            groupHeader.colorPickerButton.setVisibility(GONE);
            groupHeader.avatarView.setVisibility(GONE);
            groupHeader.shareButton.setVisibility(GONE);
            groupHeader.detailButton.setImageResource(R.drawable.fansgroup_detail_black);

            Drawable img = DrawableCompat.wrap(getResources().getDrawable(R.drawable.fansgroup_detail_black)).mutate();
            DrawableCompat.setTint(img, 0xffffffff);
            // The detail button asks for login first. Once logged in, it opens the member page as
            // a popup.
            groupHeader.detailButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View view) {
                    if (!UserManager.getInstance().isLoggedIn()) {
                        UserManager.getInstance().showLogin();
                        return;
                    }

                    MemberListView v = new MemberListView(FansGroupLayout.this.getContext(), fansGroup);
                    TalkUiManager.getInstance().showPopup(v, new ActionCallbacks.ActionCallback() {
                        @Override
                        public void onAction() {
                            super.onAction();
                            // When the popup's action fires, the group is told it has changed, so
                            // views bound to it can refresh.
                            fansGroup.notifyChanged();
                        }
                    });
                }
            });

            // Owner, visibility, location, description, avatar, parent group, member count and
            // content views are all hidden, leaving little more than the group's name area.
            headerView.ownerIcon.setVisibility(GONE);
            headerView.ownerNameView.setVisibility(GONE);
            headerView.visibilityIcon.setVisibility(GONE);
            headerView.visibilityView.setVisibility(GONE);
            headerView.locationIcon.setVisibility(GONE);
            headerView.addressView.setVisibility(GONE);
            headerView.descriptionView.setVisibility(GONE);
            headerView.avatarView.setVisibility(GONE);
            headerView.parentGroupView.setVisibility(GONE);
            headerView.memberCountView.setVisibility(GONE);
            headerView.contentView.setVisibility(GONE);

            headerView.setTag("main");
            // An entry view may be absent, so this lookup alone is checked for null.
            FansGroupEntryView entryView = (FansGroupEntryView) DanmuUtils.findFirstView(header, FansGroupEntryView.class);
            if (entryView != null) {
                entryView.setVisibility(GONE);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The parent is measured first; the added children are then sized on their own.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            FansGroupView3 v = (FansGroupView3) DanmuUtils.findFirstView(this, FansGroupView3.class);
            WaFansGroupHeaderView headerView = (WaFansGroupHeaderView) DanmuUtils.findFirstView(v, WaFansGroupHeaderView.class);
            // The avatar button is measured as an avatarSize square.
            UiUtils.measureSquare(expandButton, avatarSize);
            // A height spec of 0 is UNSPECIFIED with size 0, so the tab bar picks its own height
            // while taking the parent's width spec.
            tabBar.measure(widthMeasureSpec, 0);
            // Both specs are UNSPECIFIED, so the edit button uses its own preferred size.
            editButton.measure(0, 0);
            // The switcher is 96 dp narrower than this layout. With the 48 dp left offset set in
            // onLayout, that leaves 48 dp on each side; for example, a 1080 px wide layout where
            // 96 dp comes to 288 px gives a 792 px wide panel.
            UiUtils.measureExact(sidePanel, getMeasuredWidth() - UiUtils.dpToPxRounded(96), 0);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            for (FansHeaderView header : headerItems) {
                if (header != null) {
                    GroupHeaderView groupHeader = (GroupHeaderView) DanmuUtils.findFirstView(header, GroupHeaderView.class);
                    if (groupHeader != null) {
                        // Each header's search button goes 48 dp in from the right edge, just
                        // below the status bar.
                        UiUtils.layoutAt(groupHeader.searchButton, getMeasuredWidth() - UiUtils.dpToPxRounded(48), UiUtils.getStatusBarHeight());
                    }
                }
                int y = UiUtils.getStatusBarHeight();
                // The avatar button is centered vertically in the action bar area under the status
                // bar. For example, a 56 dp bar and a 52 dp avatar give an offset of (56 - 52) / 2
                // = 2 dp.
                UiUtils.layoutAt(expandButton, UiUtils.getDefaultPadding(), y + (UiUtils.getActionBarHeight() - avatarSize) / 2);
            }
            // The tab bar sits flush with the bottom, in the strip kept free by the 48 dp bottom
            // margin.
            UiUtils.layoutAt(tabBar, 0, getMeasuredHeight() - tabBar.getMeasuredHeight());
            // The edit button is centered horizontally and its bottom edge meets the layout's
            // bottom, so it overlaps the tab bar.
            UiUtils.layoutAt(editButton, (getMeasuredWidth() - editButton.getMeasuredWidth()) / 2, getMeasuredHeight() - editButton.getMeasuredHeight());
            // The switcher is placed 48 dp from the left at the top, matching the width taken off
            // in onMeasure.
            UiUtils.layoutAt(sidePanel, UiUtils.dpToPxRounded(48), 0);
        }
    }
    /**
     * Settings page with a thin left line that drops the rows whose labels contain "聊点", "更新" or
     * "隐私".
     */
    public class SettingsView extends cn.fenbedex.talkmoment.home.user.SettingsView {
        private View lineView = new View(getContext());

        public SettingsView(@NonNull Context context) {
            super(context);
            // The line is black at about 10% opacity, like the member page divider.
            lineView.setBackgroundColor(0x1a000000);
            addView(lineView);
            // Each row is checked against all three labels; a row matching more than one is just
            // detached again.
            for (View item : DanmuUtils.findAllViews(this, SettingItemView.class)) {
                String s = DanmuUtils.getTextContent(item);
                if (s.contains("聊点")) {
                    UiUtils.detachFromParent(item);
                }
                if (s.contains("更新")) {
                    UiUtils.detachFromParent(item);
                }
                if (s.contains("隐私")) {
                    UiUtils.detachFromParent(item);
                }
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int hm = MeasureSpec.getSize(heightMeasureSpec);
            // The line is 1 dp wide and as tall as the height spec's size.
            UiUtils.measureExact(lineView, UiUtils.dpToPxRounded(1), hm);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // The line is placed at the top-left corner after the parent's layout.
            UiUtils.layoutAt(lineView, 0, 0);
        }
    }
    /**
     * Talk card view used as the message center. It hides its own header, puts a white title bar
     * on top and uses an ItemRowView as its list header.
     */
    public class MessageCenterView extends TalkCardView {

        private TitleBar2 titleBar;

        public MessageCenterView(@NonNull Context context) {
            super(context);

            // The existing message header is hidden, and the title bar added below takes its place
            // at the top.
            MessageHeaderView header = (MessageHeaderView) DanmuUtils.findFirstView(this, MessageHeaderView.class);
            header.setVisibility(GONE);

            titleBar = new TitleBar2(context);
            titleBar.setTitle("消息中心");
            // Back view and line colors are set to 0, fully transparent, so only the white
            // background and the title show.
            titleBar.setAllBackViewColor(0);
            titleBar.setLineColor(0);
            titleBar.setBackgroundColor(0xffffffff);
            addView(titleBar);

            WaRecycleView recycleView = (WaRecycleView) DanmuUtils.findFirstView(this, WaRecycleView.class);
            // mHeaderView is a field inherited from TalkCardView; here it points to the row that
            // is also installed as the recycler's header.
            mHeaderView = new ItemRowView(getContext());
            recycleView.setHeaderView(mHeaderView);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int wm = MeasureSpec.getSize(widthMeasureSpec);
            // The title bar takes the full width from the spec, and its height is passed as 0.
            UiUtils.measureExact(titleBar, wm, 0);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            UiUtils.layoutAt(titleBar, 0, 0);
        }
    }

    /**
     * Talk list that keeps its item views after the first two and lays them out in a single row,
     * each a third of the width.
     */
    public class ItemRowView extends TalkListView {

        /**
         * Field initializers run after super(), so the search sees the children the parent
         * constructor built.
         */
        private ArrayList<View> itemViews = DanmuUtils.findAllViews(this, TalkItemView.class);

        public ItemRowView(@NonNull Context context) {
            super(context);

            // Only when there are more than two items are the first two dropped. Index 0 is
            // removed twice because the first removal shifts the old index 1 down to 0. For
            // example, five items leave three: the old third, fourth and fifth.
            if (itemViews.size() > 2) {
                UiUtils.detachFromParent(itemViews.get(0));
                UiUtils.detachFromParent(itemViews.get(1));
                itemViews.remove(0);
                itemViews.remove(0);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // Each item gets a third of the width; for 1080 px, that is 360 px.
            int itemWidth = MeasureSpec.getSize(widthMeasureSpec) / 3;
            for (int i = 0; i < itemViews.size(); ++i) {
                View v = itemViews.get(i);
                // The width is forced while each item keeps the height it got from
                // super.onMeasure.
                v.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(v.getMeasuredHeight(), MeasureSpec.EXACTLY));
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            // Items are placed left to right starting at x = 0, each after the previous one's
            // measured width: 0, 360 and 720 for three 360 px items.
            int x = 0;
            for (int i = 0; i < itemViews.size(); ++i) {
                View v = itemViews.get(i);
                UiUtils.layoutAt(v, x, 0);
                x += v.getMeasuredWidth();
            }
        }
    }

    /**
     * Runs in order: global flags, drawer and left menu, group id from meta-data, async group
     * fetch, then menu setup. setupMenu works only on the left panel, so it does not wait for the
     * fetch.
     */
    public FansGroupView(@NonNull final Context context) {
        super(context);
        TalkUiManager.debugEnabled = true;
        // The group list address is overridden with one built from the current uid.
        FansGroupManager.overrideListUrl = "http://chatbot.api.example/group/category/personal/list?uid=" + AppSettings.getUid();
        drawerView = new SlideDrawerLayout(getContext());
        // Hidden until the group arrives, so an empty drawer is never shown.
        drawerView.setVisibility(GONE);
        addView(drawerView);

        // The left panel stacks the menu view with a 12 dp shadow strip on its right edge.
        FrameLayout leftLayout = new FrameLayout(getContext());
        headerBar = new MineView(context);
        leftLayout.addView(headerBar);
        shadowView = new View(context);
        GradientDrawable gradient = new GradientDrawable();
        // The gradient runs from fully transparent to about 10% black from left to right, so the
        // shade is darkest at the panel's edge.
        gradient.setColors(new int[]{0x00000000, 0x1a000000});
        gradient.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        shadowView.setBackground(gradient);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(UiUtils.dpToPxRounded(12), FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.RIGHT;
        leftLayout.addView(shadowView, lp);
        drawerView.addLeftView(leftLayout);

        // A missing package entry or a missing "groupId" key leaves gid null, and the static
        // default stays in use.
        String gid = null;
        try {
            ApplicationInfo ai = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null) {
                gid = bundle.getString("groupId");
            }
            Log.e("tester", "tester groupid=" + gid);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (gid != null) {
            groupId = gid;
        }

        // The same callback object serves the first request and every retry.
        FansGroupManager.getInstance().fetchGroupInfo(groupId, new ArgErrorCallback<FansGroup>() {
            @Override
            public void onError(Exception e, FansGroup group) {
                // A null group starts a new fetch 200 ms later, and so on until a group arrives;
                // nothing here limits the number of tries.
                if (group == null) {
                    // Retry until the group info is available.
                    ArgErrorCallback callback = this;
                    TalkUiManager.getInstance().postDelayed(new BaseTask() {
                        @Override
                        public void execute() {
                            FansGroupManager.getInstance().fetchGroupInfo(groupId, callback);
                        }
                    }, 200);
                    return;
                }

                // An index of 0 is turned into -1 before the comparison with the uid in bind
                // below. So a group with index 0 only opens the group page if isSelfOwner says
                // so.
                if (group.index == 0) {
                    group.index = -1;
                }

                // The outer field is set before the layout is bound, because bind reads its theme
                // colors.
                fansGroup = group;
                // A group whose tag is subscribed is marked selected.
                if (group != null && FansGroupManager.getInstance().isTagSubscribed(group.groupId)) {
                    group.selected = true;
                }
                // A new layout is created on each successful fetch and added as the drawer's right
                // view.
                mainLayout = new FansGroupLayout(context);
                // The first argument is true when the group's index equals the current uid, or
                // when isSelfOwner returns true for this group.
                mainLayout.bind(group.index == AppSettings.getUid() ||
                        FansGroupManager.getInstance().isSelfOwner(group), group, new PagingState());
                drawerView.addRightView(mainLayout);
                drawerView.setVisibility(VISIBLE);
                // If the group is not yet marked verified, the join check runs once, right after
                // the first bind.
                if (!fansGroup.verified) {
                    checkJoinedGroup();
                }
            }
        });
        setupMenu();
    }
    public void onShow() {

    }

    /** Binds the loaded group again, so the page shows its current state. */
    public void refresh() {
        // Before the first successful fetch, both fields are null and nothing happens.
        if (mainLayout == null || fansGroup == null) {
            return;
        }
        mainLayout.bind(fansGroup.index == AppSettings.getUid() ||
                FansGroupManager.getInstance().isSelfOwner(fansGroup), fansGroup, new PagingState());
    }

    /** Back to the first state after a login: the drawer closed and the group bound again. */
    public void reset() {
        // The drawer is closed before binding again, so the group page is what shows.
        if (drawerView.isOpen()) {
            drawerView.close();
        }
        refresh();
    }
    /**
     * Always null.
     */
    public WaRecommendLayout getHomeView() {
        return null;
    }
    /**
     * Does nothing with the index.
     */
    public void setCurrentItem(int index) {

    }
    public void onHide() {

    }
    /**
     * Returns true when the press was used to close the drawer, and false when the drawer was
     * already closed.
     */
    public boolean handleBackPress() {
        if (drawerView.isOpen()) {
            drawerView.close();
            return true;
        }

        return false;
    }
    /**
     * Joins the group given by the static groupId and sets fansGroup.verified once the result
     * arrives.
     */
    private void checkJoinedGroup() {
        // A user who is not logged in only sees the login screen; no join is sent.
        if (!UserManager.getInstance().isLoggedIn()) {
            UserManager.getInstance().showLogin();
            return;
        }

        // The last argument is an empty string, and the result object is not read.
        FansGroupManager.getInstance().joinGroup(new ResultCallback() {
            @Override
            public void onResult(Object o) {
                fansGroup.verified = true;
            }
        }, groupId, "");
    }
    // Adapts the side menu of the user page to this shell.
    private void setupMenu() {
        // The first section header's first TextView is relabelled "菜单" and its first ImageView is
        // detached.
        SectionHeaderView sectionHeader = (SectionHeaderView) DanmuUtils.findFirstView(headerBar, SectionHeaderView.class);
        ((TextView) DanmuUtils.findFirstView(sectionHeader, TextView.class)).setText("菜单");

        ImageView iv = (ImageView) DanmuUtils.findFirstView(sectionHeader, ImageView.class);
        UiUtils.detachFromParent(iv);

        UserHomeView home = (UserHomeView) DanmuUtils.findFirstView(headerBar, UserHomeView.class);
        UserHomeView.ProfileHeaderView profileHeader = (UserHomeView.ProfileHeaderView) DanmuUtils.findFirstView(headerBar, UserHomeView.ProfileHeaderView.class);

        // A logged-in user's profile header is disabled, and its arrow is always hidden.
        if (UserManager.getInstance().isLoggedIn()) profileHeader.setEnabled(false);
        profileHeader.arrowView.setVisibility(GONE);

        // Only buttons inside the task and lottery panel are checked, by their text.
        UserHomeView.TaskLotteryPanel panel = (UserHomeView.TaskLotteryPanel) DanmuUtils.findFirstView(headerBar, UserHomeView.TaskLotteryPanel.class);
        for (View v : DanmuUtils.findAllViews(panel, UserHomeView.IconLabelButton.class)) {
            UserHomeView.IconLabelButton t = (UserHomeView.IconLabelButton)v;
            // The task button checks login, then opens the task screen as a popup with the user's
            // bean total. Closing that popup's action refreshes the profile so the total updates.
            if (t.getText().toString().contains("任务")) {
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!UserManager.getInstance().isLoggedIn()) {
                            UserManager.getInstance().showLogin();
                            return;
                        }
                        TaskView taskView = new TaskView(getContext(), home.getTotalBean());
                        TalkUiManager.getInstance().showPopup(taskView, new ActionCallbacks.ActionCallback() {
                            @Override
                            public void onAction() {
                                home.refreshProfile();
                            }
                        });
                    }
                });
            }

            // The lottery button follows the same steps but opens EarnView.
            if (t.getText().toString().contains("抽奖")) {
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!UserManager.getInstance().isLoggedIn()) {
                            UserManager.getInstance().showLogin();
                            return;
                        }
                        EarnView earnView = new EarnView(getContext(), home.getTotalBean());
                        TalkUiManager.getInstance().showPopup(earnView, new ActionCallbacks.ActionCallback() {
                            @Override
                            public void onAction() {
                                home.refreshProfile();
                            }
                        });
                    }
                });
            }
        }

        // Any profile header text containing "个人主页" is replaced with the user's display name.
        for (View v : DanmuUtils.findAllViews(profileHeader, TextView.class)) {
            TextView t = (TextView)v;
            if (t.getText().toString().contains("个人主页")) {
                t.setText(UserManager.getInstance().getProfile().getDisplayName());
            }
        }

        // The profile is refreshed once more 1000 ms after setup, independent of the group fetch.
        TalkUiManager.getInstance().postDelayed(new BaseTask() {
            @Override
            public void execute() {
                home.refreshProfile();
            }
        }, 1000);

        // UserHomeView builds no 安利 item, so the one the loop below turns into 设置 is added here.
        home.addView(home.new MenuItemView(getContext(), R.drawable.shell_setting, "安利"));
        // items is a separate list, so detaching a menu item inside the loop does not change what
        // the loop visits.
        ArrayList<View> items = DanmuUtils.findAllViews(home, UserHomeView.MenuItemView.class);
        for (int i = 0; i < items.size(); ++i) {
            UserHomeView.MenuItemView item = (UserHomeView.MenuItemView)items.get(i);
            // The second icon, which is present only on some items, is hidden. The first icon is
            // changed for the relabelled items below.
            ArrayList<View> icons = DanmuUtils.findAllViews(item, ImageView.class);
            if (icons.size() > 1) {
                icons.get(1).setVisibility(GONE);
            }
            String s = DanmuUtils.getTextContent(item);
            // The collection item is set not expanded.
            if (s.contains("收藏")) {
                item.expanded = false;
            }
            // The random post item is detached from the menu.
            if (s.contains("随机投稿")) {
                UiUtils.detachFromParent(item);
            }
            // The customer service item becomes the message center: the label, the first icon and
            // the click handler are all replaced. Its click needs no login.
            if (s.contains("客服")) {
                ArrayList<View> cs = DanmuUtils.findAllViews(item, TextView.class);
                for (int j = 0; j < cs.size(); ++j) {
                    TextView t = (TextView)cs.get(j);
                    if (t.getText().toString().contains("客服")) {
                        t.setText("消息中心");
                    }
                }

                ((ImageView)icons.get(0)).setImageResource(R.drawable.shell_talk);
                item.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MessageCenterView messageCenter = new MessageCenterView(getContext());
                        TalkUiManager.getInstance().showView(messageCenter);
                    }
                });
            }
            // The "安利" item added just above becomes the settings entry, with a settings icon and
            // a login check on click.
            if (s.contains("安利")) {
                ArrayList<View> cs = DanmuUtils.findAllViews(item, TextView.class);
                for (int j = 0; j < cs.size(); ++j) {
                    TextView t = (TextView)cs.get(j);
                    if (t.getText().toString().contains("安利")) {
                        t.setText("设置");
                    }
                }

                ((ImageView)icons.get(0)).setImageResource(R.drawable.shell_setting);

                item.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!UserManager.getInstance().isLoggedIn()) {
                            UserManager.getInstance().showLogin();
                            return;
                        }
                        SettingsView settingsView = new SettingsView(getContext());
                        TalkUiManager.getInstance().showView(settingsView);
                    }
                });
            }
        }

        // The feedback and about items are added after the loop, so its text checks never touch
        // them.
        UserHomeView.MenuItemView feedback = home.new MenuItemView(getContext(), R.drawable.user_self_feedback, "意见反馈");
        feedback.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!UserManager.getInstance().isLoggedIn()) {
                    UserManager.getInstance().showLogin();
                    return;
                }

                // Opens a private talk with a fixed user id, display name and avatar.
                TalkManager.getInstance().openPrivateTalk(getContext(), 423463, "客服",
                        "http://image.avatars.example/user/avatar/073b436f75ceecf2eb9bbaf559242f97");
            }
        });
        home.addView(feedback);

        // The about label joins "关于" with the app name from resources.
        UserHomeView.MenuItemView about = home.new MenuItemView(getContext(), R.drawable.user_self_charm,
                "关于" + getResources().getString(R.string.app_name));
        about.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AboutView aboutView = new AboutView(getContext());
                TalkUiManager.getInstance().showView(aboutView);
            }
        });
        home.addView(about);
    }
    // Reports the horizontal distance of each gesture to ClickGuard.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the gesture start and end are used; move events pass straight through.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are screen-based, so the distance does not change if views move
                // during the gesture.
                touchStartX = (int)ev.getRawX();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture is reported like a finished one; for example, a down at x
                // 100 and a cancel at x 160 record 60.
                ClickGuard.recordDistance(Math.abs(((int)ev.getRawX())-touchStartX));
                break;
            case MotionEvent.ACTION_UP:
                ClickGuard.recordDistance(Math.abs(((int)ev.getRawX())-touchStartX));
                break;
        }

        // The event is always passed on, so this override never consumes a touch itself.
        return super.dispatchTouchEvent(ev);
    }
}
