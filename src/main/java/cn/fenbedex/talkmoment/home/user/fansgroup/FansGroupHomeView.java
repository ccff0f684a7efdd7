/*
 * Shows a fan group's home screen. It has a pager holding the group header, a title bar over it,
 * and sheets that slide up from the bottom to pick a rank topic, to send a gift to that topic and
 * to edit the theme colors. The constructor builds and wires every child except the theme editor,
 * and registers this view as an observer of the group model. The theme editor, with its mask,
 * shadow and save button, is created on first use. Panels move by animating height fields that
 * onMeasure and onLayout read on each requestLayout, so children are placed by hand rather than by
 * a layout manager.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.corelib.core.FlaggedResultCallback;
import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.talkmoment.card_feature.chatbean.PointsCenterApi;
import cn.fenbedex.talkmoment.card_feature.chatbean.ChatBeanModel;
import cn.fenbedex.talkmoment.card_feature.talk.TalkManager;
import cn.fenbedex.corelib.core.ui.ViewUtil;
import cn.fenbedex.talkmoment.card_feature.talk.WaTalkModel;
import cn.fenbedex.talkmoment.chat.search.ChatSearchPanel;
import cn.fenbedex.talkmoment.danmu.DanmuUtils;
import cn.fenbedex.talkmoment.framework.share.ShareManager2;
import cn.fenbedex.talkmoment.home.user.fans.detail.FansGroupPageView;
import cn.fenbedex.talkmoment.home.user.fans.detail.FansTopicView;
import cn.fenbedex.talkmoment.home.user.fans.detail.GroupSelectView;
import cn.fenbedex.talkmoment.topic.rank.RankEntry;
import cn.fenbedex.talkmoment.topic.rank.RankItemModel;
import cn.fenbedex.talkmoment.topic.rank.RankModel;
import cn.fenbedex.talkmoment.topic.rank.WaGiveGiftView;
import cn.fenbedex.talkmoment.widget.SheetDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ConfirmDialog;
import unnamed.SlidePanel;
import unnamed.ActionCallbacks;
import unnamed.ThresholdChecker;
import unnamed.StatisticsCenter;
import unnamed.BooleanPreference;
import unnamed.ApiClient;
import unnamed.UiUtils;
import unnamed.DebouncedClickListener;
import unnamed.IconTextView;
import unnamed.GroupHeaderView;
import unnamed.ColorPickerPanel;
import unnamed.UserManager;

import zmcn.fenbedex.zm.R;

/**
 * Lays out its children itself and listens to the FansGroup it shows, refreshing the title bar
 * whenever that model notifies observers.
 */
public class FansGroupHomeView extends ViewGroup implements Observer {

    /**
     * Group being shown; the constructor registers this view as its observer, and almost every
     * click handler reads or mutates it.
     */
    public final FansGroup groupModel;
    /**
     * Sheet listing the group's rank topics; picking one loads that topic's rank and swaps this
     * sheet for the gift sheet.
     */
    private GroupSelectView rankDetailView;
    /**
     * Set asynchronously by getTalkModel; stays null until the fetch returns a non-null result,
     * unless the group index is 0.
     */
    private WaTalkModel talkModel;
    private IconTextView saveButton;
    private View shadowView;
    private View maskView;
    /**
     * Only created for a group the current user owns, in the constructor's first-visit check.
     */
    private BooleanPreference firstEnterFlag;
    /**
     * Full height of the gift sheet, 205dp in pixels; it is the end value of the show animation
     * and the start value of the hide animation.
     */
    private int giftPanelMaxHeight;
    /**
     * Last paging state passed to applyConfig; kept so the pager and this view share the same
     * instance.
     */
    private PagingState config;
    private GroupHeaderView titleBar;
    private final FansGroupPagerView headerContainer;
    /**
     * Created lazily by showEditPanel together with maskView, shadowView and saveButton, so a null
     * check on it stands for all four.
     */
    private ColorPickerPanel themeEditor;
    /**
     * Blocks a second show or hide of the theme editor while a 300ms slide is running, so
     * overlapping animations cannot leave the editor half visible.
     */
    private boolean animating;
    private ThresholdChecker helper;
    /**
     * Rank topics parsed from the group's tags once, at construction; an empty list sends the gift
     * button to the tag-required dialog.
     */
    private ArrayList<RankModel> rankList;
    /**
     * Transparent layer under the open sheet that closes whichever sheet is up when tapped; it is
     * visible only while a rank or gift sheet is shown.
     */
    private View dimView;

    public FansGroupHomeView(final Context context, final FansGroup groupModel, boolean isMain) {
        super(context);
        // The panel heights start at 0, so both sheets are laid out just below the bottom edge
        // until their show animation runs.
        giftPanelHeight = 0;
        rankPanelHeight = 0;
        giveGiftView = null;
        animating = false;
        this.groupModel = groupModel;
        this.groupModel.addObserver(this);
        // Parsed before the click handlers are wired, because the gift button handler branches on
        // its size.
        rankList = FansGroupManager.parseTopicTags(groupModel);
        helper = new ThresholdChecker(context);
        giftPanelMaxHeight = UiUtils.dpToPx(205);
        // The pager reports a signed scroll offset; only its magnitude drives the title bar
        // transition.
        ResultCallback titleScrollCallback = new ResultCallback<Float>() {
            @Override
            public void onResult(Float offset) {
                onTitleScroll(Math.abs(offset));
            }
        };
        this.headerContainer = new FansGroupPagerView(context, this.groupModel, titleScrollCallback,
            isMain
        );
        // Gift button flow: a non-member is sent to the join flow with a prompt. A verified
        // non-host whose group has no items gets a toast. Otherwise a non-empty rankList opens the
        // rank sheet, and an empty one (for example a host with no tags yet) opens the
        // tag-required dialog.
        this.headerContainer.getHeaderView().getAttendanceInfoView()
            .setOnGiveGiftButtonClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!FansGroupHomeView.this.groupModel.verified) {
                        FansGroupManager.getInstance().openGroupWithError(getContext(),
                            FansGroupHomeView.this.groupModel, "要先加入才能打榜哦~", new ErrorCallback() {
                                @Override
                                public void onError(Exception e) {

                                }
                            }
                        );
                    } else {
                        if (!FansGroupHomeView.this.groupModel.isHostedByMe()
                                && FansGroupHomeView.this.groupModel.items.length() == 0){
                            TalkUiManager.getInstance().showResultToast("该圈子暂时没有标签");
                        } else if(rankList.size() > 0){
                            showRankPanel();
                        }  else {
                            showTagRequiredDialog();
                        }
                    }
                }
            });
        this.headerContainer.getHeaderView().getAttendanceInfoView()
            .setOnJoinGroupButtonClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    joinGroup();
                }
            });
        // Run after the pager exists, because it reaches into the pager's header attendance view.
        refreshAttendanceInfo();
        addView(this.headerContainer);
        titleBar = new GroupHeaderView(context, groupModel);
        titleBar.setOnJoinClicked(new OnClickListener() {
            @Override
            public void onClick(View v) {
                requestJoinGroup();
            }
        });
        titleBar.setAvatar(groupModel.avatar);
        // handleBackPressed returns false when it consumed the press for the theme editor, so the
        // screen is dismissed only when it returns true.
        titleBar.backButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (!handleBackPressed()) {
                    return;
                }
                TalkUiManager.getInstance().dismissCurrent();
            }
        });
        titleBar.colorPickerButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                showEditPanel();
            }
        });
        // Detail button: login comes first. A non-member gets a toast and the join flow, and the
        // callback passed to it marks the group verified and refreshes the header. Members open
        // the detail page, and closing it re-notifies the model so views listening to it pick up
        // edits made there.
        titleBar.detailButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if(!UserManager.getInstance().isLoggedIn()){
                    UserManager.getInstance().showLogin();
                    return;
                }
                if(!groupModel.verified){
                    TalkUiManager.getInstance().showResultToast("请先加入圈子~");
                    FansGroupManager.getInstance().openGroupWithError(getContext(), groupModel, null, new ErrorCallback() {
                        @Override
                        public void onError(Exception e) {
                            groupModel.verified = true;
                            groupModel.notifyChanged();
                            headerContainer.getHeaderView().updateGroup(groupModel);
                            headerContainer.getHeaderView().getAttendanceInfoView().loadSignInData(groupModel);
                        }
                    });
                    return;
                }
                FansGroupPageView page = new FansGroupPageView(context, groupModel);
                page.setFansGroupHeader(headerContainer.getHeaderView());

                TalkUiManager.getInstance().showPopup(page, new ActionCallbacks.ActionCallback(){
                    @Override
                    public void onViewRemoved() {
                        super.onViewRemoved();
                        groupModel.notifyChanged();
                    }
                });
            }
        });
        titleBar.shareButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The share link is the group page address with the group id as a query parameter;
                // the group avatar is both the thumbnail and the single shared media item.
                String url = "http://site.example/group/group.html?group=" + groupModel.groupId;
                String title = "圈子：" + groupModel.name;
                ArrayList<String> mediaList = new ArrayList<>();
                mediaList.add(groupModel.avatar);
                ShareManager2.getInstance().shareWithDefaultCallback(title, url, groupModel.description, groupModel.avatar, mediaList);

            }
        });
        titleBar.searchButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                ChatSearchPanel searchView = new ChatSearchPanel(getContext(), FansGroupHomeView.this.groupModel, false);
                TalkUiManager.getInstance().showView(searchView);
            }
        });
        titleBar.setBgColor(groupModel.themeModel.getBgColor());
        addView(titleBar);
        guideSettingView = new WaFansGroupGuideSettingView(getContext(), this.groupModel, false);
        // Colors chosen in the guide view are written to the theme model at once, then previewed
        // and saved to the server, unlike the theme editor, which only previews until Save.
        guideSettingView.setOnColorChangeListener(new FlaggedResultCallback<Integer, Integer>() {
            @Override
            public void onResult(Integer bgColor, Integer highlightColor) {
                FansGroupHomeView.this.groupModel.themeModel.setBgColor(bgColor);
                FansGroupHomeView.this.groupModel.themeModel.setHighlightColor(highlightColor);
                setGroupBgColor(bgColor);
                setGroupHighlightColor(highlightColor);
                saveThemeColors();
            }
        });
        addView(guideSettingView);

        rankDetailView = new GroupSelectView(context);
        rankDetailView.setGroupModel(this.groupModel);
        // Picking a topic triggers a rank fetch for it; see showRankTopic.
        rankDetailView.setClickCallback(new ResultCallback<RankModel>() {
            @Override
            public void onResult(RankModel topic) {
                showRankTopic(topic);
            }
        });
        rankDetailView.setCancelBack(new ResultCallback<String>() {
            @Override
            public void onResult(String topic) {
                hideRankPanel(true);
            }
        });
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            rankDetailView.setElevation(20.0f);
        }
        addView(rankDetailView);

        // No background, so it only catches taps while visible and never dims anything visually.
        dimView = new View(context);
        dimView.setBackground(null);
        dimView.setVisibility(GONE);
        dimView.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                // Both checks run, so a tap closes any sheet whose height is still above 0,
                // including one caught mid-animation.
                if(rankPanelHeight > 0)
                    hideRankPanel(true);
                if(giftPanelHeight > 0){
                    hideGiftPanel();
                }
            }
        });
        addView(dimView);

        giveGiftView = new WaGiveGiftView(context);
        // A null gift means nothing is selected, so the send is ignored.
        giveGiftView.setOnClickSendButtonListener(new WaGiveGiftView.OnGiftSendListener() {
            @Override
            public void onSendGift(RankEntry gift, int topic) {
                if(gift != null) {
                    // Heat is added locally by sendGift once the server accepts the gift.
                    sendGift(gift, topic);
                }
            }
        });
        // Fills the gift sheet's bean balance before the sheet is ever shown.
        loadChatBeans();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            giveGiftView.setElevation(20.0f);
        }
        addView(giveGiftView);
        // The first notification happens only once every child is attached, so listeners see a
        // fully built view.
        groupModel.notifyStateListeners();
        updateJoinButtonVisibility();
        getTalkModel();

        // First-visit guide: only the owner is checked. The flag is cleared before the name test,
        // so the guide is considered at most once per stored preference. It opens only while the
        // group still has the default name built from the user id, and waits 1000ms before
        // showing.
        if (FansGroupManager.getInstance().isSelfOwner(groupModel)) {
            firstEnterFlag = new BooleanPreference(getContext(), "first_enter_group", true);
            if (firstEnterFlag.getValue()) {
                firstEnterFlag.setValue(false);
                if (groupModel.name.equals("用户" + AppSettings.getUid() + "的圈子")) {
                    TalkUiManager.getInstance().postDelayed(
                            new BaseTask() {
                                @Override
                                public void execute() {
                                    guideSettingView.show(true);
                                }
                            }, 1000
                    );
                }
            }
        }

    }

    /**
     * Despite its name, this only toggles the title bar's color picker button. It is visible to a
     * verified host, member, auditor or tag subscriber, and always to a special user, whose check
     * runs last and overrides a GONE.
     */
    private void updateJoinButtonVisibility() {
        if (groupModel.verified && (groupModel.isHostOrMemberByMe() || groupModel.hasAuditor(AppSettings.getUid())
            || FansGroupManager.getInstance().isTagSubscribed(groupModel.groupId))) {
            titleBar.colorPickerButton.setVisibility(VISIBLE);
        } else {
            titleBar.colorPickerButton.setVisibility(GONE);
        }
        if(FansGroupManager.getInstance().isSpecialUser()){
            titleBar.colorPickerButton.setVisibility(VISIBLE);
        }
    }

    /**
     * Hides the heart icon for a non-host viewing a group with no items, and hides the sign-in
     * view for hosts and members. It never shows either again, so it only narrows what the header
     * shows.
     */
    public void refreshAttendanceInfo() {
        if (!groupModel.isHostedByMe() && groupModel.items.length() == 0) {
            headerContainer.getHeaderView().getAttendanceInfoView().hideHeartIcon();
        }
        if (groupModel.isHostOrMemberByMe()) {
            headerContainer.getHeaderView().getAttendanceInfoView().hideSignInView();
        }
    }


    /**
     * Bottom dialog telling the user the group needs tags before ranking. Its action closes the
     * current feature view and opens the topic page with the current rankList. Cancel has no
     * action of its own.
     */
    public void showTagRequiredDialog() {
        ConfirmDialog bottomView = new ConfirmDialog(getContext());
        bottomView.setCancelVisible(true);
        bottomView.setCancelText("取消");
        bottomView.setOkText("去打标签");
        bottomView.setCancelClickListener(new ErrorCallback() {
            @Override
            public void onError(Exception e) {

            }
        });
        bottomView.getActionButton().setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TalkUiManager.getInstance().hideFeature();
                    FansTopicView page = new FansTopicView(getContext(),
                        FansGroupHomeView.this.groupModel, FansGroupHomeView.this.rankList);
                    TalkUiManager.getInstance().showPopup(page, new ActionCallbacks.ActionCallback() {
                        @Override
                        public void onViewRemoved() {
                            super.onViewRemoved();
                        }
                    });
                }
            }
        );
        TextView view = new TextView(getContext());
        view.setText("需要给自己的圈子打上标签才能打榜哦～");
        view.setTextSize(16);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, UiUtils.dpToPx(16), 0, UiUtils.dpToPx(16));
        view.setTextColor(getResources().getColor(R.color.common_text));
        bottomView.setContentView(view);
        TalkUiManager.getInstance().showSlidePanel(bottomView, (SlidePanel.Callback) null);
    }

    /**
     * Previews a background color: the group model is told through onCountChanged, and the title
     * bar is repainted. The theme model itself is not changed here.
     */
    public void setGroupBgColor(int bgColor) {
        groupModel.onCountChanged(bgColor);
        titleBar.setBgColor(bgColor);
    }

    /**
     * Previews a highlight color through the model's onStateChanged; like setGroupBgColor it
     * leaves the theme model untouched.
     */
    public void setGroupHighlightColor(int highlightColor) {
        groupModel.onStateChanged(highlightColor);
    }

    /**
     * Slides the theme editor, its shadow strip and the save button up from 300dp below their
     * laid-out spot over 300ms. The mask behind them appears at once and, when tapped, resets the
     * editor's theme. The animating flag is cleared by a delayed task of the same 300ms rather
     * than an animation listener.
     */
    public void showEditPanel() {
        if (animating) {
            return;
        }
        animating = true;
        // lazy init
        if (themeEditor == null) {
            maskView = new View(getContext());
            maskView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    themeEditor.resetTheme();
                }
            });
            addView(maskView);

            themeEditor = new ColorPickerPanel(getContext());
            themeEditor.setVisibility(GONE);
            themeEditor.setThemeModel(groupModel.themeModel);
            // Editor changes are previews only; the theme model is written when Save is pressed or
            // when saving is chosen from the back-press sheet.
            themeEditor.setBgColorChangedListener(new ResultCallback<Integer>() {
                @Override
                public void onResult(Integer newBgColor) {
                    setGroupBgColor(newBgColor);
                }
            });
            themeEditor.setHighlightColorChangedListener(new ResultCallback<Integer>() {
                @Override
                public void onResult(Integer newHighlightColor) {
                    setGroupHighlightColor(newHighlightColor);
                }
            });
            addView(themeEditor);

            shadowView = new View(getContext());
            shadowView.setVisibility(GONE);
            GradientDrawable shadowDrawable = new GradientDrawable();
            shadowDrawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
            // Top-to-bottom fade from fully transparent to about 10% black, drawn as a 12dp strip
            // just above the editor (see onLayout).
            shadowDrawable.setColors(new int[]{0x00000000, 0x1a000000});
            shadowView.setBackground(shadowDrawable);
            addView(shadowView);

            saveButton = new IconTextView(getContext());
            saveButton.setIcons(R.drawable.fansgroup_edit_btn_bg);
            saveButton.setText("保存");
            saveButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    // Saves before hiding; if hideEditPanel returns early because an animation is
                    // still running, the colors are saved but the panel stays open.
                    saveEditedThemeColors();
                    hideEditPanel();
                }
            });
            saveButton.setBgColorFilter(groupModel.themeModel.getHighlightColor());
            saveButton.setVisibility(GONE);
            addView(saveButton);
        }

        // animate in
        maskView.setVisibility(VISIBLE);
        // The views become VISIBLE before the animation starts, and the animation begins at their
        // offset position, so they appear below the screen and slide into place.
        themeEditor.setVisibility(VISIBLE);
        shadowView.setVisibility(VISIBLE);
        saveButton.setVisibility(VISIBLE);

        // 压入动画
        TranslateAnimation translateAnim = new TranslateAnimation(0, 0, UiUtils.dpToPx(300), 0);
        translateAnim.setDuration(300);
        themeEditor.startAnimation(translateAnim);
        shadowView.startAnimation(translateAnim);
        saveButton.startAnimation(translateAnim);

        TalkUiManager.getInstance().postDelayed(new BaseTask() {
            @Override
            public void execute() {
                animating = false;
            }
        }, 300);
    }

    public GroupHeaderView getTitleBar() {
        return this.titleBar;
    }

    /**
     * Reverse of showEditPanel. It slides 320dp down and only hides the four views in
     * onAnimationEnd, so they stay drawn while moving. The animating flag is cleared there too.
     */
    public void hideEditPanel() {
        if (animating) {
            return;
        }
        animating = true;

        // 压出动画
        final TranslateAnimation translateAnim = new TranslateAnimation(0, 0, 0, UiUtils.dpToPx(320));
        translateAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                maskView.setVisibility(GONE);
                themeEditor.setVisibility(GONE);
                // Resets the editor's open color palette so the next showEditPanel starts without
                // it.
                themeEditor.hidePicker(); // 隐藏调色板状态
                shadowView.setVisibility(GONE);
                saveButton.setVisibility(GONE);
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        translateAnim.setDuration(300);
        themeEditor.startAnimation(translateAnim);
        shadowView.startAnimation(translateAnim);
        saveButton.startAnimation(translateAnim);
    }

    /**
     * Passes the paging state on to the pager and returns this view so calls can be chained after
     * construction.
     */
    public FansGroupHomeView applyConfig(final PagingState config) {
        this.config = config;

        this.headerContainer.setCurrentIndex(config.pageIndex);
        this.headerContainer.setConfig(config);
        return this;
    }

    /**
     * Index 0 means no expert to fetch, so an empty model is used right away. Otherwise the model
     * is filled when the asynchronous fetch returns a non-null object.
     */
    private void getTalkModel() {
        if (groupModel.index == 0) {
            talkModel = new WaTalkModel();
            return;
        }
        TalkManager.getInstance().fetchExpert(groupModel.index, new ResultCallback(){

            @Override
            public void onResult(Object obj) {
                if (obj == null) {
                    return;
                }
                talkModel = (WaTalkModel) obj;
            }
        });
    }

    /**
     * The "main" tag makes the title bar fade in at two thirds of the scroll offset, for example
     * an offset of 90 gives a transition of 60. The header name alpha always uses the full offset.
     */
    private void onTitleScroll(float offset) {
        if ("main".equals(getTag())) {
            this.titleBar.setTransition(offset / 3.0f * 2.0f);
        } else {
            this.titleBar.setTransition(offset);
        }
        this.headerContainer.getHeaderView().setNameAlpha(offset);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The quick-join mark for this group is consumed on attach; the guide opens only if one
        // was present and the user hosts the group.
        if (FansGroupManager.getInstance().removeQuickJoin(groupModel.groupId)) {
            if (groupModel.isHostedByMe()) {
                guideSettingView.show(true);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clears the group model's listeners when this view leaves the window; the observer added
        // in the constructor is a separate registration.
        super.onDetachedFromWindow();
        if (this.groupModel != null) {
            this.groupModel.clearListeners();
        }
    }

    /**
     * Only the total bean count is used, to show the balance in the gift sheet; level statuses and
     * score are ignored.
     */
    private void loadChatBeans() {
        PointsCenterApi.getInstance().fetchBeanStatus(new PointsCenterApi.BeanStatusCallback() {

            @Override
            public void onLevelStatuses(ArrayList<ChatBeanModel> statuses) {

            }

            @Override
            public void onTotalBean(int totalBean) {
                giveGiftView.setChatBean(totalBean);
            }

            @Override
            public void onTotalScore(int totalScore) {

            }
        });
    }

    /**
     * Opens the gift sheet by animating giftPanelHeight from 0 to the full 205dp over 500ms. Each
     * frame calls requestLayout, and onLayout places the sheet's top at the view height minus that
     * value.
     */
    public void showGiftPanel(){

        dimView.setVisibility(VISIBLE);
        giveGiftView.setVisibility(VISIBLE);

        ValueAnimator anim = ValueAnimator.ofInt(0, giftPanelMaxHeight);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                giftPanelHeight = (Integer) animation.getAnimatedValue();
                requestLayout();
            }
        });
        anim.setDuration(500);
        anim.start();

        invalidate();
    }
    /**
     * Animates rankPanelHeight up to the rank sheet's measured height, so the sheet rises by
     * exactly its own height and its bottom lands on the bottom edge.
     */
    public void showRankPanel(){
        dimView.setVisibility(VISIBLE);
        rankDetailView.setVisibility(VISIBLE);
        ValueAnimator anim = ValueAnimator.ofInt(0, rankDetailView.getMeasuredHeight());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rankPanelHeight = (Integer) animation.getAnimatedValue();
                requestLayout();
            }
        });
        anim.setDuration(500);
        anim.start();
    }
    /**
     * Clears the gift choice and hides the dim layer at once, then slides the sheet down from full
     * height to 0 over 500ms; the sheet stays VISIBLE but is placed below the bottom edge.
     */
    public void hideGiftPanel(){
        giveGiftView.resetSelection();
        dimView.setVisibility(GONE);
        ValueAnimator anim = ValueAnimator.ofInt(giftPanelMaxHeight, 0);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                giftPanelHeight = (Integer) animation.getAnimatedValue();
                requestLayout();
            }
        });
        anim.setDuration(500);
        anim.start();
    }

    /**
     * With dim true the sheet slides down over 500ms. With false it is hidden instantly, the case
     * used when switching to the gift sheet, where rankPanelHeight keeps its last value. The dim
     * layer is hidden in both cases.
     */
    public void hideRankPanel(boolean dim) {
        if(dim){
            ValueAnimator anim = ValueAnimator.ofInt(rankDetailView.getMeasuredHeight(), 0);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    rankPanelHeight = (Integer) animation.getAnimatedValue();
                    requestLayout();
                }
            });
            anim.setDuration(500);
            anim.start();
        }else {
            rankDetailView.setVisibility(GONE);
        }
        dimView.setVisibility(GONE);
    }

    /**
     * Reads one rank entry: "rank" at the top level and the group fields under "group". Every key
     * except "joined" is required, so a missing one throws JSONException, while "joined" defaults
     * to false.
     */
    private RankItemModel parseRankItem(JSONObject jsonItem) throws JSONException {
        RankItemModel group = new RankItemModel();
        group.rank = jsonItem.getInt("rank");
        JSONObject jsonEntity = jsonItem.getJSONObject("group");
        group.groupId = jsonEntity.getString("group");
        group.avatar = jsonEntity.getString("avatar");
        group.name = jsonEntity.getString("name");
        group.description = jsonEntity.getString("desc");
        group.fansCount = jsonEntity.getInt("fans_count");
        group.score = jsonEntity.getInt("score");
        group.size = jsonEntity.getInt("size");
        group.joined = jsonEntity.optBoolean("joined", false);

        return group;
    }

    /**
     * Posts the chosen gift for this group and topic. The reply counts as success only when both
     * the outer err_no and result.error.err_code are 0. Then the rank, new bean total and heat are
     * applied to the gift sheet.
     */
    public void sendGift(final RankEntry gift, int topic){
        try {
            JSONObject request = new JSONObject();
            request.put("uid", UserManager.getInstance().getUserId());
            request.put("gift_name", gift.name);
            request.put("group", this.groupModel.groupId);
            request.put("topic_id", topic);

            ApiClient.postNoRetry("https://chatbot.api.site.example/group/score/give/gift", request.toString(), new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception e, String result) {
                    // A failed request leaves result null or unparsable, so it lands in the catch
                    // below and shows the generic network toast, the same as a nonzero outer
                    // err_no.
                    try {
                        JSONObject json = new JSONObject(result);
                        int errno = json.getInt("err_no");
                        if (errno == 0) {
                            JSONObject jsonResult = json.getJSONObject("result");
                            JSONObject jsonErr = jsonResult.getJSONObject("error");
                            errno = jsonErr.getInt("err_code");
                            if (errno == 0) {
                                RankItemModel rank = parseRankItem(jsonResult);
                                giveGiftView.addHeat(gift);
                                giveGiftView.setChatBean(jsonResult.getInt("total_bean"));
                                giveGiftView.setRank(rank.rank, rank.getHeat());
                            } else{
                                // A nonzero inner code means the server rejected the gift, so its
                                // own message is shown instead of the generic one.
                                String errorMsg = jsonErr.getString("err_msg");
                                TalkUiManager.getInstance().showRedToast(errorMsg);
                            }
                        } else {
                            TalkUiManager.getInstance().showRedToast("网络错误");
                        }
                    } catch (Exception jse) {
                        TalkUiManager.getInstance().showRedToast("网络错误");
                    }

                }
            });
        } catch (Exception je){

        }
    }
    /**
     * Fetches the topic's status for this group. On success it loads rank, heat and topic into the
     * gift sheet, drops the rank sheet without animation and slides the gift sheet up. A null
     * reply shows the network toast, and a parse error leaves both sheets as they are.
     */
    public void showRankTopic(final RankModel topic){
        FansGroupManager.getInstance().fetchTopicStatus(topic.topicId, groupModel.groupId, new ResultCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject object) {
                if(object != null){
                    try {
                        RankItemModel rank = parseRankItem(object);
                        giveGiftView.setRank(rank.rank, rank.getHeat());
                        giveGiftView.setTopic(topic);
                        hideRankPanel(false);
                        showGiftPanel();
                    } catch (JSONException je){
                        je.printStackTrace();
                    }
                } else {
                    TalkUiManager.getInstance().showRedToast("网络错误");
                }
            }
        });
    }

    /**
     * Join from the attendance view. A logged-out user is sent to login first. A non-member joins
     * through the manager, which reports an error string, or null on success. Success marks the
     * group verified, adds one to its size and refreshes the header. An existing member is left as
     * is.
     */
    public void joinGroup() {
        if (!UserManager.getInstance().isLoggedIn()) {
            TalkUiManager.getInstance().onFansGroupEvent(groupModel);
            UserManager.getInstance().showLoginPage(
                    new ErrorCallback() {
                        @Override
                        public void onError(Exception error) {
                            TalkUiManager.getInstance().onHidden();
                        }
                    }
            );
            return;
        }
        if (!groupModel.verified) {
            StatisticsCenter.getInstance().onEvent(getContext(), "fanquan_timeline_join");
            FansGroupManager.getInstance().openGroupWithCallback(getContext(), this.groupModel,
                    null,
                    new ResultCallback<String>() {
                        @Override
                        public void onResult(String error) {
                            if (error != null) {
                                TalkUiManager.getInstance().showResultToast(error);
                                return;
                            }
                            groupModel.verified = true;
                            groupModel.size++;
                            groupModel.notifyChanged();
                            headerContainer.markJoined();
                            TalkUiManager.getInstance().showDarkToast("加入成功~");
                            headerContainer.getHeaderView().updateGroup(groupModel);
                            headerContainer.getHeaderView().getAttendanceInfoView().loadSignInData(groupModel);
                        }
                    }
            );
        }
    }

    /**
     * Height in pixels the gift sheet currently shows above the bottom edge; it runs from 0 to
     * giftPanelMaxHeight during animations.
     */
    private int giftPanelHeight = 0;
    /**
     * Height in pixels the rank sheet currently shows above the bottom edge; 0 means it is fully
     * below the screen.
     */
    private int rankPanelHeight = 0;
    private WaGiveGiftView giveGiftView = null;
    private WaFansGroupGuideSettingView guideSettingView;
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        // Each measure pass hides the first media grid and album entry found under this view, and
        // resets the grid.
        View picGrid = DanmuUtils.findFirstView(this, FansGroupMediaGrid.class);
        if (picGrid instanceof FansGroupMediaGrid) {
            picGrid.setVisibility(GONE);
            ((FansGroupMediaGrid) picGrid).reset();
        }
        View albumView = DanmuUtils.findFirstView(this, FansGroupCardsView.AlbumEntryView.class);
        if (albumView instanceof FansGroupCardsView.AlbumEntryView) {
            albumView.setVisibility(GONE);
        }

        UiUtils.measureExact(titleBar, width,0);
        UiUtils.measureExact(guideSettingView, width, height);
        UiUtils.measureExact(headerContainer, width, height);
        // For example a 2000px view with rankPanelHeight 600 gives a 1400px dim layer, which
        // leaves the rank sheet's area uncovered.
        UiUtils.measureExact(dimView, width, height - rankPanelHeight);
        if(giveGiftView != null){
            UiUtils.measureExact(giveGiftView,width,  giftPanelMaxHeight);
        }
        UiUtils.measureExact(rankDetailView, width, 0);
        if (themeEditor != null) {
            UiUtils.measureExact(maskView, width, height);
            themeEditor.measure(widthMeasureSpec, 0);
            UiUtils.measureExact(shadowView, width, UiUtils.dpToPx(12));
            saveButton.measure(0, 0);
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(titleBar, 0, 0);
        UiUtils.layoutAt(headerContainer, 0, 0);
        if(dimView.getVisibility() == VISIBLE)
            UiUtils.layoutAt(dimView, 0, 0);
        int realHeight = getMeasuredHeight();
        UiUtils.layoutAt(rankDetailView, 0, realHeight - rankPanelHeight);
        UiUtils.layoutAt(giveGiftView, 0, getMeasuredHeight() - giftPanelHeight);
        UiUtils.layoutAt(guideSettingView, 0, 0);
        if (themeEditor != null) {
            UiUtils.layoutAt(maskView, 0, 0);
            // The editor is bottom-aligned at its measured height; the shadow and save button are
            // then placed from its top, so the editor must be laid out first.
            UiUtils.layoutAt(themeEditor, 0, getMeasuredHeight() - themeEditor.getMeasuredHeight());
            UiUtils.layoutAt(shadowView, 0, themeEditor.getTop() - shadowView.getMeasuredHeight());
            // The save button is 16dp from the right edge and straddles the editor's top edge. For
            // example, an editor top of 1400 and a button 80px tall give a button top of 1360.
            UiUtils.layoutAt(saveButton, getMeasuredWidth() - saveButton.getMeasuredWidth() - UiUtils.dpToPx(16),
                    themeEditor.getTop() - saveButton.getMeasuredHeight() / 2);
        }
    }

    /**
     * Returns false when the press was used for the theme editor and true when the caller should
     * handle it. A dismissable editor just slides away. Otherwise a sheet offers save or discard,
     * and either choice closes the editor and the top popup.
     */
    public boolean handleBackPressed() {
        if (themeEditor != null && themeEditor.getVisibility() == VISIBLE) {
            if (themeEditor.isDismissable()) {
                hideEditPanel();
            } else {
                List<String> items = new ArrayList<>();
                items.add("保存");
                items.add("丢弃");
                new SheetDialog.SheetBuilder()
                        .setTitle("要保存更改吗？")
                        .setItems(items)
                        .setCancelable(true)
                        .setItemListener(new SheetDialog.ItemClickListener() {
                            @Override
                            public void onItemClick(String item, int position, int extra) {
                                if (position == 0) {
                                    saveEditedThemeColors();
                                } else {
                                    // Discard restores the preview from the theme model, which
                                    // still holds the last saved colors because editor changes
                                    // never wrote to it.
                                    setGroupBgColor(groupModel.themeModel.getBgColor());
                                    setGroupHighlightColor(groupModel.themeModel.getHighlightColor());
                                }
                                groupModel.notifyStateListeners();
                                hideEditPanel();

                                TalkUiManager.getInstance().hideTopPopup();
                            }
                        })
                        .build(getContext())
                        .show();
            }
            return false;
        }
        return true;
    }

    /**
     * Sends the theme model's current colors to the server; used by the guide view, which has
     * already written them to the model.
     */
    private void saveThemeColors() {
        FansGroupManager.getInstance().updateStyle(groupModel.groupId, groupModel.themeModel.getBgColor(),
                groupModel.themeModel.getHighlightColor(), new ResultCallback() {
            @Override
            public void onResult(Object obj) {
                TalkUiManager.getInstance().showDarkToast("保存成功");
            }
        });
    }

    /**
     * Copies the editor's current colors into the theme model, then sends them to the server. It
     * does nothing if the editor was never opened.
     */
    private void saveEditedThemeColors() {
        if (themeEditor == null) {
            return;
        }
        int bgColor = themeEditor.getCurrentBgColor();
        int highlightColor = themeEditor.getCurrentHighlightColor();
        groupModel.themeModel.setBgColor(bgColor);
        groupModel.themeModel.setHighlightColor(highlightColor);
        FansGroupManager.getInstance().updateStyle(groupModel.groupId, bgColor, highlightColor, new ResultCallback() {
            @Override
            public void onResult(Object obj) {
                TalkUiManager.getInstance().showDarkToast("保存成功");
            }
        });
    }

    @Override
    public void update(Observable observable, Object o) {
        if (observable instanceof FansGroup) {
            titleBar.setGroupInfo((FansGroup) observable);
        }
    }

    /**
     * Join from the title bar. Same flow as joinGroup except that success does not add one to the
     * group's size.
     */
    private void requestJoinGroup() {
        if (!UserManager.getInstance().isLoggedIn()) {
            TalkUiManager.getInstance().onFansGroupEvent(groupModel);
            UserManager.getInstance().showLoginPage(
                    new ErrorCallback() {
                        @Override
                        public void onError(Exception error) {
                            TalkUiManager.getInstance().onHidden();
                        }
                    }
            );
            return;
        }
        if (!groupModel.verified) {
            StatisticsCenter.getInstance().onEvent(getContext(), "fanquan_timeline_join");
            FansGroupManager.getInstance().openGroupWithCallback(getContext(), this.groupModel,
                    null,
                    new ResultCallback<String>() {
                        @Override
                        public void onResult(String error) {
                            if (error != null) {
                                TalkUiManager.getInstance().showResultToast(error);
                                return;
                            }
                            groupModel.verified = true;
                            groupModel.notifyChanged();
                            headerContainer.markJoined();
                            TalkUiManager.getInstance().showDarkToast("加入成功~");
                            headerContainer.getHeaderView().updateGroup(groupModel);
                            headerContainer.getHeaderView().getAttendanceInfoView().loadSignInData(groupModel);
                        }
                    }
            );
        }
    }
}
