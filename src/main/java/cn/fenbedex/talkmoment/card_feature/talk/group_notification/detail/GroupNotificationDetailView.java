/*
 * Shows one group card in full screen. A themed header shows the group avatar, name and share
 * button, a scrolling stream card sits inside a state layout, and a comment bar sits at the
 * bottom. The card either arrives through a constructor or is fetched by lego id in
 * loadSessionModel, and setModel then wraps it into a GroupCardData and binds the stream card,
 * header and input keywords. Actions from the stream card come back through the ListBridge
 * dispatchEvent switch. Input goes trySend, dispatchSend, then a send method that first adds a
 * local comment to recommendModel.labels and refreshes the card, then calls postComment. The field
 * replyTarget is shared by bindReplyTarget, the send methods and refreshStreamCard.
 */
package cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail;

import unnamed.StringUtils;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.ui.ViewUtil;
import cn.fenbedex.corelib.core.utils.ColorUtils;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.card_feature.talk.WaTalkModel;
import cn.fenbedex.talkmoment.chat.ChatPayload;
import cn.fenbedex.talkmoment.chat.MessageUtils;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;
import cn.fenbedex.talkmoment.chat.list.LikeFavoriteApi;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.danmu.DanmuEditLayout;
import cn.fenbedex.talkmoment.framework.media.AudioPlayer;
import cn.fenbedex.talkmoment.framework.share.ShareManager2;
import cn.fenbedex.talkmoment.group.GroupCardData;
import cn.fenbedex.talkmoment.group.ListBridge;
import cn.fenbedex.talkmoment.group.WaGroupStreamBasicCard;
import cn.fenbedex.talkmoment.group.WaGroupStreamCombinationCard;
import cn.fenbedex.talkmoment.home.user.fansgroup.AvatarView;
import cn.fenbedex.talkmoment.home.user.fansgroup.CommentInputView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.GroupStatus;
import cn.fenbedex.talkmoment.home.user.ugc.WaEditUGCView;
import cn.fenbedex.talkmoment.lab.chat.WaLabChatModel;
import cn.fenbedex.talkmoment.widget.ListPopup;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ConfirmDialog;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.CircleCropTransformation;
import unnamed.ChatbotUrls;
import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import com.bumptech.glide.Glide;
import unnamed.ImageOverlayView;
import unnamed.ReplyComment;
import com.bumptech.glide.request.RequestOptions;
import unnamed.SessionParser;
import unnamed.StateConfig;
import unnamed.StateLayout;
import unnamed.StatisticsCenter;
import unnamed.StatusBarUtil;
import unnamed.ThresholdChecker;
import unnamed.UiUtils;
import unnamed.UserManager;

import zmcn.fenbedex.zm.R;

/**
 * Lays out its children by hand in onMeasure and onLayout: header on top, state layout below it,
 * and the input bar or share tip at the bottom.
 */
public class GroupNotificationDetailView extends FrameLayout {
    /**
     * Title bar that stays plain until bindHeader gets a usable group; then it shows the title,
     * avatar and name, and recolors every part from the group theme.
     */
    class DetailHeaderView extends TitleBar2 {
        private TextView titleText;
        /**
         * Set once by bindHeader; after that, later bindHeader calls return at once, so the first
         * accepted group keeps the header.
         */
        private FansGroup group;
        private AvatarView avatarView;
        private TextView nameText;

        private ImageOverlayView shareButton;
        public DetailHeaderView(Context context) {
            super(context);
            titleText = new TextView(getContext());
            titleText.setTextSize(12);
            titleText.setTextColor(0xFF808080);
            titleText.setText("");
            addView(titleText);
            avatarView = new AvatarView(getContext());
            avatarView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    openGroupPage();
                }
            });
            addView(avatarView);

            nameText = new TextView(getContext());
            nameText.setTextColor(0xFF424242);
            nameText.setTextSize(16);
            nameText.setSingleLine();
            nameText.setEllipsize(TextUtils.TruncateAt.END);
            nameText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    openGroupPage();
                }
            });
            addView(nameText);
            shareButton = new ImageOverlayView(getContext());
            shareButton.setImageResource(R.drawable.fansgroup_share_black);
            shareButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shares whatever card the outer view holds at click time; loadSessionModel
                    // sets recommendModel before any fetch returns, so it is set by then.
                    FansGroupManager.getInstance().shareCard(recommendModel);
                }
            });
            addView(shareButton);
            // These three stay hidden until bindHeader accepts a group with a non-empty id; the
            // share and back buttons are visible from the start.
            UiUtils.hide(titleText, avatarView, nameText);

            setTitle("");
            // The cast needs the view to be created with an Activity context; -1 as an ARGB int
            // has every bit set, so the status bar starts white.
            StatusBarUtil.setStatusBarColor((Activity) getContext(), -1);
        }

        /**
         * Opens the bound group's page. It drops repeated quick taps and contexts that are already
         * destroyed, and it relies on bindHeader having set group.
         */
        private void openGroupPage() {
            if (ClickGuard.isFastClick()) {
                return;
            }
            if (ClickGuard.isContextDestroyed(getContext())) {
                return;
            }
            FansGroupManager.getInstance().openGroupByIdDefault(getContext(), group.groupId);
        }

        /**
         * Binds the header only once. A null group or a null name is skipped without setting
         * group, so a later call can still bind. An empty groupId sets the title and returns with
         * the views still hidden and group unset.
         */
        public void bindHeader(FansGroup group) {
            if (this.group != null) {
                return;
            }
            if (group == null || group.name == null) {
                return;
            }
            if ("".equals(group.groupId)) {
                setTitle("");

                return;
            } else {
                setTitle("");
            }
            UiUtils.show(titleText, avatarView, nameText);
            this.group = group;
            loadAvatar(group.avatar, avatarView);
            avatarView.setBorderColor(group.themeModel.getBgColor(), group.themeModel.getHighlightColor());
            nameText.setText(group.name);
            // White is the default when no theme is present; every text, icon and divider color
            // below is worked out by ColorUtils from this one background color.
            int bgColor = 0xFFFFFFFF;
            if (group.themeModel != null) {
                bgColor = group.themeModel.getBgColor();
                shareButton.setFilterColor(ColorUtils.getTextColorFor(bgColor));
            }
            setBackgroundColor(bgColor);
            StatusBarUtil.setStatusBarColor((Activity) getContext(), bgColor);
            // The title and status bar strips are made transparent so the header's own background
            // color shows through behind them.
            titleBackground.setBackgroundColor(Color.TRANSPARENT);
            statusBarBackground.setBackgroundColor(Color.TRANSPARENT);
            nameText.setTextColor(ColorUtils.getTextColorFor(bgColor));
            titleText.setTextColor(ColorUtils.getSubTextColorFor(bgColor));
            backButton.setFilterColor(ColorUtils.getTextColorFor(bgColor));
            dividerLine.setBackgroundColor(ColorUtils.getDividerColorFor(bgColor));
        }
        /**
         * Loads the group avatar as a 24dp circle. It returns without loading when the url is null
         * or the network is unavailable. The url is stored as a tag under R.id.image_src before
         * Glide starts, and Glide caches the image on disk.
         */
        private void loadAvatar(String avatar, ImageView avatarImage) {
            if (avatar == null) {
                return;
            }
            // A url ending in the default avatar file name is swapped for an empty string before
            // it goes through ChatbotUrls.
            if (avatar.endsWith("default_avatar.jpeg")) {
                avatar = "";
            }
            if (ClickGuard.isNetworkUnavailable(getContext())) {
                return;
            }
            String avatarUrl;
            avatarUrl = ChatbotUrls.smallImageUrl(avatar);
            avatarImage.setTag(R.id.image_src, avatarUrl);
            Glide.with(getContext()).load(avatarUrl).apply(new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transform(new CircleCropTransformation(WaApplication.appContext, UiUtils.dpToPxRounded(24)))
            ).into(avatarImage);
        }
        /**
         * Children are measured after super, so getMeasuredWidth is final. A spec of 0 is
         * UNSPECIFIED with size 0, letting the title take its natural size.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            titleText.measure(0, 0);
            UiUtils.measureSquare(avatarView, UiUtils.dpToPxRounded(24));
            // The name gets an exact width of the bar width less 180dp for the back button, avatar
            // and share icon; at 1080px and density 3 that is 1080 - 540 = 540px.
            nameText.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth() - UiUtils.dpToPxRounded(180) , MeasureSpec.EXACTLY), 0);
            UiUtils.measureSquare(shareButton, UiUtils.dpToPxRounded(28));
        }

        /**
         * Places title, avatar and name left to right from the start offset, 4dp apart, with share
         * 16dp from the right edge. Each child is centered on the back button as top + (backHeight
         * - childHeight) / 2; a 72px avatar beside a back button at top 60 with height 132 lands
         * at 60 + 30 = 90.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            int l = ViewUtil.getStartOffset(getContext());
            UiUtils.layoutAt(titleText, l, backButton.getTop() + (backButton.getMeasuredHeight() - titleText.getMeasuredHeight()) / 2);
            UiUtils.layoutAt(avatarView, titleText.getRight(), backButton.getTop() + (backButton.getMeasuredHeight() - avatarView.getMeasuredHeight()) / 2);
            UiUtils.layoutAt(nameText, avatarView.getRight() + UiUtils.dpToPxRounded(4), backButton.getTop() + (backButton.getMeasuredHeight() - nameText.getMeasuredHeight()) / 2);
            UiUtils.layoutAt(shareButton, getMeasuredWidth() - shareButton.getMeasuredWidth() - UiUtils.dpToPxRounded(16), backButton.getTop() + (backButton.getMeasuredHeight() - shareButton.getMeasuredHeight()) / 2);
        }

    }
    /**
     * When true, trySend skips the group membership check and the bridge is allowed to forward
     * (canForward).
     */
    private boolean isMoment;
    /**
     * Card id used to fetch the session when no RecommendCard was passed in; the card constructors
     * copy recommendModel.cardId into it.
     */
    private long legoId;
    private CommentInputView inputBar;
    private TextView shareTipView;
    private ErrorCallback commentDoneCallback;
    /**
     * Current reply context. Null means a top-level comment. The send methods replace null with a
     * new target that has no replyTo, so after the first top-level send, later sends take the
     * reply branch with a null replyTo.
     */
    private ReplyComment replyTarget;
    /**
     * Comment handed in from outside through setOutCommendModel; refreshStreamCard also refreshes
     * the card of its group.
     */
    private ReplyComment outerReplyTarget;
    private RecommendCard recommendModel;
    private DetailHeaderView header;
    private StateLayout statusLayout;
    private WaGroupStreamCombinationCard streamCard;
    private GroupCardData streamModel;
    private ListBridge streamBridge;
    /**
     * Receives every size change from onSizeChanged.
     */
    private ThresholdChecker sizeHelper;
    private ScrollView scrollView;
    private FansGroup groupModel;
    private ImageView danmuButton;
    /**
     * Bridge of the previous page. Events 22 and 28 are sent to it, and both are skipped when it
     * is null.
     */
    private ListBridge lastPageBridge;
    private ResultCallback topListener;
    /**
     * Only the legoId constructor can set this to false; initViews reads it to hide the stream
     * card's delete button.
     */
    private boolean showDelete=true;


    /**
     * Builds the view from an id alone. recommendModel stays null, so initViews ends by fetching
     * the session, and showDelete is assigned first because initViews reads it.
     */
    public GroupNotificationDetailView(@NonNull Context context, long legoId,boolean showDelete) {
        super(context);
        this.legoId = legoId;
        this.showDelete=showDelete;
        initViews(context);
    }

    /**
     * recommendModel must be non-null because it is dereferenced here. A null groupModel falls
     * back to the card's owner, all before initViews builds the bridge that copies groupModel.
     */
    public GroupNotificationDetailView(@NonNull Context context, RecommendCard recommendModel, FansGroup groupModel) {
        super(context);
        this.recommendModel = recommendModel;
        this.legoId = this.recommendModel.cardId;
        this.groupModel = groupModel;
        if (this.groupModel == null) {
            this.groupModel = this.recommendModel.owner;
        }
        initViews(context);
    }

    public GroupNotificationDetailView(@NonNull Context context, RecommendCard recommendModel) {
        this(context, recommendModel, (FansGroup) null);
    }

    /**
     * canEdit can only be set after the delegated constructor returns, because streamBridge is
     * created inside initViews.
     */
    public GroupNotificationDetailView(@NonNull Context context, RecommendCard recommendModel, boolean canEdit) {
        this(context, recommendModel, (FansGroup) null);
        streamBridge.canEdit = canEdit;
    }

    /**
     * Swaps the comment bar for a share button. A tap dismisses the current panel and shares the
     * card; if sharing reports an error, the full panel closes and talkModel is forwarded to chat
     * instead.
     */
    public void showShareTip(String shareText, final WaTalkModel talkModel) {
        inputBar.setVisibility(GONE);
        shareTipView.setText("" + shareText);
        shareTipView.setVisibility(VISIBLE);
        shareTipView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                TalkUiManager.getInstance().dismissCurrent();
                ShareManager2.getInstance().shareRecommendCard(recommendModel, new ErrorCallback() {
                    @Override
                    public void onError(Exception e) {
                        TalkUiManager.getInstance().closeFullPanel();
                        ShareManager2.getInstance().forwardToChat(talkModel) ;
                    }
                });
            }
        });
    }

    /**
     * Pushes the group into the bridge and header before the null check, so a null group clears
     * listGroup while the header ignores it. Because bindHeader binds once, only the first
     * non-null group reaches the header.
     */
    public void setGroupModel(FansGroup groupModel) {
        this.groupModel = groupModel;
        streamBridge.listGroup = groupModel;
        header.bindHeader(this.groupModel);
        if (groupModel == null) {
            return;
        }
        setBackgroundColor(this.groupModel.themeModel.getBgColor());
    }

    public void setLastPageListBridge(ListBridge bridge) {
        this.lastPageBridge = bridge;
    }

    /**
     * Also updates the bridge, so moment cards can forward and reply without the membership check
     * in event 15.
     */
    public void setIsMoment(boolean isMoment) {
        this.isMoment = isMoment;
        if (streamBridge != null) {
            streamBridge.canForward = isMoment;
        }
    }

    /**
     * Only stores the listener; no code shown here calls it.
     */
    public void setTopListener(ResultCallback topListener) {
        this.topListener = topListener;
    }

    /**
     * Status bar mode captured in initViews and restored in onDetachedFromWindow.
     */
    int windowMode = -1;
    /**
     * Builds the children in order: header, then state layout wrapping a scroll view with the
     * stream card, then bridge, input bar, share tip and danmu button. The session load runs last
     * because setModel needs streamBridge, inputBar and header to exist.
     */
    private void initViews(Context context) {
        windowMode = StatusBarUtil.DEFAULT_MODE;
        setBackgroundColor(0xFFF1F3F5);
        sizeHelper = new ThresholdChecker(context);
        header = new DetailHeaderView(context);
        addView(header);
        statusLayout = new StateLayout(context);
        scrollView = new ScrollView(context);
        streamCard = new WaGroupStreamCombinationCard(context);
        streamCard.disableBackground();
        if (!showDelete){
            streamCard.hideDelBtn();
        }
        // The stream card stays hidden until setModel has a model to show.
        streamCard.setVisibility(GONE);
        scrollView.addView(streamCard);
        scrollView.setBackgroundColor(0x08000000);
        statusLayout.setContent(scrollView);
        StateConfig config = new StateConfig();
        config.dimBackground = true;
        statusLayout.setConfig(config);
        addView(statusLayout);
        statusLayout.getLoadingView().setBackgroundColor(Color.TRANSPARENT);
        // The retry button runs the whole load again, including the loading state.
        statusLayout.setOnRetryListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                loadSessionModel();
            }
        });
        // Handles actions raised by the stream card, keyed by event type. cardId is read before
        // the switch, so recommendModel must be set whenever an event arrives; it always is after
        // initViews.
        streamBridge = new ListBridge() {
            @Override
            public void dispatchEvent(int eventType, Object data) {
                final Long cardId = recommendModel.cardId;
                switch (eventType) {
                    case 2:
                        TalkUiManager.getInstance().showResultToast("share2");
                        break;
                    case 1: {
                        FansGroupManager.getInstance().shareCard(recommendModel);
                        break;
                    }
                    // Replying needs a login and a complete profile. Moment cards and public
                    // groups bind the reply at once. Otherwise membership is checked
                    // asynchronously, and a null or false result opens the group page instead of
                    // replying.
                    case 15: {
                        if (!AppSettings.isLoggedIn()) {
                            UserManager.getInstance().showLogin();
                            return;
                        }
                        if (!UserManager.getInstance().isLoggedInWithProfile()) {
                            UserManager.getInstance().checkLogin();
                            return;
                        }
                        if (canForward) {
                            bindReplyTarget((ReplyComment) data);
                        } else {
                            if (FansGroupManager.isPublicGroup(listGroup, recommendModel, null)) {
                                bindReplyTarget((ReplyComment) data);
                            } else {
                                FansGroupManager.checkMemberStatus(recommendModel.detail.getSubtitle(), AppSettings.getUid(), new ResultCallback<Boolean>() {
                                    @Override
                                    public void onResult(Boolean result) {
                                        if (result == null) {
                                            FansGroupManager.getInstance().openGroupFromIdWithDefaults(getContext(), recommendModel.detail.getSubtitle());
                                        } else {
                                            if (!result) {
                                                FansGroupManager.getInstance().openGroupFromIdWithDefaults(getContext(), recommendModel.detail.getSubtitle());
                                            } else {
                                                bindReplyTarget((ReplyComment) data);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                        break;
                    }
                    // Passes the event on to the previous page unchanged, if there is one.
                    case 22:
                        if (lastPageBridge == null) {
                            return;
                        }
                        lastPageBridge.dispatchEvent(22, data);
                        break;
                    // Toggles the card's selected state. wasCollected comes from selectedAt > 0
                    // and is sent as the current state. On a non-null result, a card at 0 gets the
                    // current time and a card above 0 gets reset to 0, then the detail is notified
                    // and the matching toast shows.
                    case 23:
                        final GroupStatus status = recommendModel.detail.getRoleInfo();
                        final boolean wasCollected = status.getSelectedAt() > 0;
                        FansGroupManager.getInstance().setLegoSelect(wasCollected, cardId, listGroup.groupId, new ResultCallback() {
                            @Override
                            public void onResult(Object result) {
                                if (result != null) {
                                    String okMsg = "设置精华成功";
                                    if (!wasCollected) {
                                        recommendModel.detail.getRoleInfo().setSelectedAt(System.currentTimeMillis());
                                        recommendModel.detail.notifyChanged();
                                    } else {
                                        recommendModel.detail.getRoleInfo().setSelectedAt(0);
                                        okMsg = "取消精华成功";
                                        recommendModel.detail.notifyChanged();
                                    }
                                    TalkUiManager.getInstance().showResultToast(okMsg);
                                }
                            }
                        });
                        break;
                    // Favorite state is kept in the detail's muted flag and sent as the current
                    // state. On a non-null result the flag flips: true becomes false with a
                    // success toast, while false becomes true with an empty toast message.
                    case 24: {
                        final boolean favorited = recommendModel.detail.isMuted();
                        LikeFavoriteApi.getInstance().toggleFavorite(cardId, favorited, new ResultCallback() {
                            @Override
                            public void onResult(Object o) {
                                if (o == null) {
                                    return;
                                }
                                String okMsg = "";
                                if (favorited) {
                                    recommendModel.detail.setMuted(false);
                                    okMsg = "取消收藏成功";
                                } else {
                                    recommendModel.detail.setMuted(true);
                                }
                                TalkUiManager.getInstance().showResultToast(okMsg);
                            }
                        });
                        break;
                    }
                    // Hides the card's pick control and closes the current panel.
                    case 18:
                        streamCard.hidePickOrDiss();
                        TalkUiManager.getInstance().dismissCurrent();
                        break;
                    // Asks for confirmation before deleting; nothing happens if no dialog could be
                    // created.
                    case 17:
                        ConfirmDialog dialog = TalkUiManager.getInstance().createActionPopup();
                        if (dialog == null) {
                            return;
                        }
                        dialog.setContentText("确定要删除吗")
                                .setOkClickListener(new ErrorCallback() {
                                    @Override
                                    public void onError(Exception e) {
                                        final Long cardId = recommendModel.cardId;
                                        FansGroupManager.getInstance().deleteLego(cardId, new ResultCallback() {
                                            @Override
                                            public void onResult(Object o) {
                                                TalkUiManager.getInstance().dismissCurrent();
                                                if (lastPageBridge == null) {
                                                    return;
                                                }
                                                lastPageBridge.dispatchEvent(28, recommendModel);
                                            }
                                        });
                                    }
                                })
                                .show();
                        break;
                    // Opens the card editor for the current group and card with the editor's own
                    // callback.
                    case 27: {
                        WaEditUGCView editView = new WaEditUGCView(getContext(), listGroup, recommendModel, true);
                        TalkUiManager.getInstance().showViewWithListener(editView, editView.getUGCViewCallback());
                        break;
                    }
                    default:
                        break;
                }
            }
        };
        // listGroup may still be null here for the id-only constructor; setGroupModel replaces it
        // later.
        streamBridge.isOwner = true;
        streamBridge.listGroup = groupModel;
        streamCard.setStreamListBridge(streamBridge);


        inputBar = new CommentInputView(getContext());
        // Each input route maps to a type code for trySend: 0 for text, 1 for inserted content, 2
        // for a picked image.
        inputBar.setSendListener(new CommentInputView.SendListener() {
            @Override
            public boolean onSend(String text) {
                return trySend(text, 0);
            }

            @Override
            public boolean onContentInserted(String image) {
                return trySend(image, 1);
            }

            @Override
            public boolean onImagePicked(String drawing) {
                return trySend(drawing, 2);
            }
        });
        addView(inputBar);


        shareTipView = new TextView(getContext());
        shareTipView.setTextColor(0xFFFFFFFF);
        shareTipView.setTextSize(14);
        shareTipView.setGravity(Gravity.CENTER);
        shareTipView.setPadding(0, UiUtils.dpToPxRounded(4), 0, UiUtils.dpToPxRounded(4));
        // Blue gradient pill; eight radii give each of the four corners a 16dp x and y radius.
        GradientDrawable shareDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
                new int[]{0xFF18A5FF, 0xFF117BFD});
        shareDrawable.setCornerRadii(new float[]{
                UiUtils.dpToPxRounded(16), UiUtils.dpToPxRounded(16), UiUtils.dpToPxRounded(16), UiUtils.dpToPxRounded(16), UiUtils.dpToPxRounded(16), UiUtils.dpToPxRounded(16), UiUtils.dpToPxRounded(16), UiUtils.dpToPxRounded(16)
        });
        shareTipView.setBackground(shareDrawable);
        shareTipView.setVisibility(GONE);
        addView(shareTipView);

        danmuButton = new ImageView(context);
        danmuButton.setImageResource(R.drawable.send_danmu_icon);
        // A tap passes both the debounce and the fast-click check, logs a statistics event, then
        // opens the danmu editor on the stream card.
        danmuButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                if (ClickGuard.isFastClick()){
                    return;
                }
                StatisticsCenter.getInstance().onEvent(getContext(),"fanquan_addtimeline");
                DanmuEditLayout.create(getContext(),streamCard);
            }
        });
        // Starts hidden; onMeasure and onLayout still size and place it.
        danmuButton.setVisibility(GONE);
        addView(danmuButton);

        loadSessionModel();

    }

    /**
     * Gate for every send. Without a login or a complete profile it returns false. Moments and
     * public groups send at once and return true. A missing detail returns false. Otherwise it
     * returns true right away and the async membership result decides: true sends, false opens the
     * group page and puts text back in the bar for type 0, and null shows a red toast.
     */
    private Boolean trySend(String text, int type) {
        if (!AppSettings.isLoggedIn()) {
            UserManager.getInstance().showLogin();
            return false;
        }
        if (!UserManager.getInstance().isLoggedInWithProfile()) {
            UserManager.getInstance().checkLogin();
            return false;
        }
        if (isMoment) {
            dispatchSend(text, type);
            return true;
        } else {
            if (FansGroupManager.isPublicGroup(groupModel, recommendModel, recommendModel.detail)) {
                dispatchSend(text, type);
                return true;
            }
            if (recommendModel.detail == null) {
                return false;
            }
            FansGroupManager.checkMemberStatus(recommendModel.detail.getSubtitle(), AppSettings.getUid(), new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean result) {
                    String message = null;
                    if (result == null) {
                        message = "";
                    } else {
                        if (!result) {
                            FansGroupManager.getInstance().openGroupFromIdWithDefaults(getContext(), recommendModel.detail.getSubtitle());
                            if (type == 0) {
                                inputBar.setText(text);
                            }
                        } else {
                            dispatchSend(text, type);
                        }
                    }
                    if (message != null) {
                        TalkUiManager.getInstance().showRedToast(message);
                    }
                }
            });
            return true;
        }
    }
    /**
     * Maps the type code to a send method; any code other than 0 or 1 goes to sendLabMessage.
     */
    private void dispatchSend(String text, int type) {
        if (type == 0) {
            sendTextMessage(text);
        } else if (type == 1) {
            sendImageMessage(text);
        } else {
            sendLabMessage(text);
        }
    }

    /**
     * Sets the reply context. Picking one of your own comments opens a two-item popup instead of
     * starting a reply: item 0 copies its summary, item 1 removes it from the card's labels,
     * deletes it, and refreshes. Other comments set the hint from the nickname. startReply gets
     * the target's identity hash, which is 0 for null.
     */
    public void bindReplyTarget(ReplyComment model) {
        replyTarget = model;
        WaUserInfoModel replyTo = null;
        if (replyTarget != null) {
            replyTo = replyTarget.replyTo;
        }
        if (replyTo != null) {
            if (replyTo.getUserId() == AppSettings.getUid()) {
                ListPopup listPopup = new ListPopup(getContext());
                listPopup.setList(new String[]{"", ""});
                listPopup.setSelectListener(new ListPopup.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(int pos, String content) {
                        switch (pos) {
                            case 0:
                                ClickGuard.copyToClipboard(getContext(), "", replyTarget.message.summary);
                                break;
                            case 1:
                                replyTarget.recommend.labels.remove(replyTarget);
                                FansGroupManager.deleteCommentFromMsg(replyTarget);
                                refreshStreamCard();
                                break;
                        }
                    }
                });
                listPopup.show();
                // replyTarget still points at your own comment here; the send methods clear such a
                // target before building a reply.
                return;
            }
            inputBar.setHint("" + replyTo.getNickName() + ":");
        } else {
            inputBar.setHint("");
        }
        inputBar.startReply(System.identityHashCode(replyTarget));
    }

    /**
     * Rebuilds an outside comment so that its recommend and group point at this view's
     * streamModel, which makes refreshes hit this card. setModel must have run first, or
     * streamModel is null. A null comment resets to a top-level reply.
     */
    public void setOutCommendModel(ReplyComment comment) {
        outerReplyTarget = comment;
        if (comment == null) {
            bindReplyTarget(null);
            return;
        }
        ReplyComment replyComment = new ReplyComment();
        replyComment.recommend = streamModel.recommendData;
        replyComment.replyTo = comment.replyTo;
        replyComment.createdTime = comment.createdTime;
        replyComment.message = comment.message;
        replyComment.group = streamModel;
        bindReplyTarget(replyComment);

    }


    /**
     * Builds a text comment by the current user. It is added to the labels and the card is
     * refreshed before posting, so it shows before the server answers.
     */
    private void sendTextMessage(String text) {
        ReplyComment comment = new ReplyComment();
        ChatPayload payload = new ChatPayload();
        payload.type = "text";
        payload.text = text;
        payload.summary = text;
        comment.message = payload;
        comment.author = UserManager.getInstance().buildUserInfoModel();
        // A target whose replyTo is the current user came from the own-comment popup, so it is
        // dropped and the text goes out as a top-level comment.
        if (replyTarget != null) {
            if (replyTarget.replyTo != null) {
                if (replyTarget.replyTo.getUserId() == AppSettings.getUid()) {
                    replyTarget = null;
                }
            }
        }
        if (replyTarget != null) {
            comment.replyTo = replyTarget.replyTo;
            recommendModel.labels.add(comment);
            refreshStreamCard();
            postComment(text, replyTarget, comment);
        } else {
            // First top-level send: creates a target tied to this card and adds one to the
            // detail's read time. recommend is set after the refresh because only postComment
            // reads it.
            replyTarget = new ReplyComment();
            recommendModel.labels.add(comment);
            replyTarget.group = streamModel;
            recommendModel.detail.setReadTime(recommendModel.detail.getReadTime() + 1);
            refreshStreamCard();
            replyTarget.recommend = recommendModel;
            postComment(text, replyTarget, comment);
        }
    }

    /**
     * Same flow as sendTextMessage, except the payload text is the image JSON from MessageUtils,
     * the summary is empty, and the JSON is what gets posted.
     */
    private void sendImageMessage(String remote) {
        ReplyComment comment = new ReplyComment();
        ChatPayload payload = new ChatPayload();
        payload.type = "image";
        payload.text = MessageUtils.toImageJson(remote);
        payload.summary = "";
        comment.message = payload;
        comment.author = UserManager.getInstance().buildUserInfoModel();
        if (replyTarget != null) {
            if (replyTarget.replyTo != null) {
                if (replyTarget.replyTo.getUserId() == AppSettings.getUid()) {
                    replyTarget = null;
                }
            }
        }
        if (replyTarget != null) {
            comment.replyTo = replyTarget.replyTo;
            recommendModel.labels.add(comment);
            refreshStreamCard();
            postComment(payload.text, replyTarget, comment);
        } else {
            replyTarget = new ReplyComment();
            recommendModel.labels.add(comment);
            replyTarget.group = streamModel;
            recommendModel.detail.setReadTime(recommendModel.detail.getReadTime() + 1);
            refreshStreamCard();
            replyTarget.recommend = recommendModel;
            postComment(payload.text, replyTarget, comment);
        }
    }
    /**
     * Parses the text into payloads, each wrapped as a ChatListModel in the comment's replies, so
     * the comment has no message payload. The targeting and posting flow matches sendTextMessage.
     */
    private void sendLabMessage(String text) {
        ReplyComment comment = new ReplyComment();
        for (ChatPayload payload : MessageUtils.parseMessages(text, true)) {
            comment.replies.add(new ChatListModel(new WaLabChatModel(payload)));
        }
        comment.author = UserManager.getInstance().buildUserInfoModel();
        if (replyTarget != null) {
            if (replyTarget.replyTo != null) {
                if (replyTarget.replyTo.getUserId() == AppSettings.getUid()) {
                    replyTarget = null;
                }
            }
        }
        if (replyTarget != null) {
            comment.replyTo = replyTarget.replyTo;
            recommendModel.labels.add(comment);
            refreshStreamCard();
            postComment(text, replyTarget, comment);
        } else {
            replyTarget = new ReplyComment();
            recommendModel.labels.add(comment);
            replyTarget.group = streamModel;
            recommendModel.detail.setReadTime(recommendModel.detail.getReadTime() + 1);
            refreshStreamCard();
            replyTarget.recommend = recommendModel;
            postComment(text, replyTarget, comment);
        }
    }

    /**
     * Called with null after each successful post, so onError works as a completion signal here.
     */
    public void setCommentDoneCallback(ErrorCallback callback) {
        commentDoneCallback = callback;
    }

    /**
     * Marks the target's group muted and sets it on its card again; a combination card also
     * refreshes its footer. The outer target's card is given replyTarget.group. Any exception,
     * such as a null replyTarget or group, is swallowed, so the refresh is best effort.
     */
    private void refreshStreamCard() {
        try {
            replyTarget.group.isMuted = true;
            replyTarget.group.getCard().setModel(replyTarget.group);
            if (outerReplyTarget != null) {
                outerReplyTarget.group.isMuted = true;
                outerReplyTarget.group.getCard().setModel(replyTarget.group);
            }
            WaGroupStreamBasicCard card = replyTarget.group.getCard();
            if (card instanceof WaGroupStreamCombinationCard) {
                ((WaGroupStreamCombinationCard) card).getFooterView().refresh();
            }
        } catch (Exception e) {}
    }

    /**
     * Posts a comment to the server. Empty text or a null target sends nothing. The target's
     * createdTime serves as the referenced message id, with 0 sent as -1. The content is a JSON
     * string wrapping the text, so "hi" becomes {"data":"hi"}.
     */
    private void postComment(String text, final ReplyComment replyComment, final ReplyComment operateComment) {
        if (StringUtils.isEmpty(text)) {
            return;
        }
        if (replyComment == null) {
            return;
        }
        ReplyComment commment = replyComment;
        JSONObject body = new JSONObject();
        try {
            body.put("lego_id", commment.recommend.cardId);
            body.put("uid", AppSettings.getUid());
            long referId = commment.createdTime == 0 ? -1 : commment.createdTime;
            body.put("refer_msg_id", referId);
            String textJson = "";
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("data", text);
            textJson = jsonObject.toString();
            body.put("content", textJson);
        } catch (JSONException e) {
        }
        String url = "https://chatbot.api.example/arena/room/lego/comment/post";
        ApiClient.postNoRetry(url, body.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String result) {
                boolean isOk = false;
                if (e == null && result != null) {
                    try {
                        JSONObject object = new JSONObject(result);
                        // isOk is fixed before the rest of the response is read, so a later
                        // parsing exception still counts as success.
                        isOk = object.getInt("err_no") == 0;
                        JSONObject resultObj = object.optJSONObject("result");
                        resultObj.optJSONObject("points");
                        JSONObject beansObj = resultObj.optJSONObject("beans");
                        if (beansObj != null) {
                            TalkUiManager.getInstance().notifySizeChanged(beansObj.optInt("total_bean_delta"), beansObj.optInt("total_bean"));
                        }
                        // The server's msg_id is stored as the local comment's createdTime, so a
                        // reply to this comment later refers to the real id.
                        JSONObject comment = resultObj.optJSONObject("comment");
                        if (comment != null) {
                            long id = comment.optLong("msg_id");
                            operateComment.createdTime = id;
                        }

                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                }
                // Success shows a dark toast and fires the completion callback; any failure,
                // including a network error or a null result, shows a red toast.
                if (isOk) {
                    TalkUiManager.getInstance().showDarkToast("");
                    if (commentDoneCallback != null) {
                        commentDoneCallback.onError(null);
                    }
                } else {
                    TalkUiManager.getInstance().showRedToast("");
                }
            }
        });
    }

    /**
     * Shows loading first. A card passed in is bound at once. Otherwise an empty RecommendCard is
     * installed right away so handlers always find one, and the session for this user and legoId
     * is fetched. SessionParser fills that placeholder, and a network error, bad JSON or a null
     * parse each show the error state.
     */
    private void loadSessionModel() {
        statusLayout.showLoading();
        if (recommendModel != null) {
            setModel(recommendModel);
            statusLayout.setEmptyVisible(false);
        } else {
            recommendModel = new RecommendCard();
            String sessionUrl = "https://chatbot.api.example/converse/user/session/by/lego_id?uid="
                    + AppSettings.getUid() + "&with_all=true&lego_id=" + legoId;
            ApiClient.get(sessionUrl, new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception e, String result) {
                    if (e != null || result == null) {
                        statusLayout.showError();
                        return;
                    }
                    JSONObject data = ClickGuard.parseObject(result);
                    if (data == null) {
                        statusLayout.showError();
                        return;
                    }
                    statusLayout.setEmptyVisible(false);
                    RecommendCard model = SessionParser.fillSession(data, true, recommendModel);
                    if (model == null) {
                        statusLayout.showError();
                    } else {
                        statusLayout.setEmptyVisible(false);
                        setModel(model);
                    }
                }
            });
        }
    }
    /**
     * Wraps the card for the stream card with sort order 0 and shows it; canPick follows the
     * card's flagged value. With no detail it stops before theming the view, binding the header
     * and setting the input keywords, which come from the message text as plain text.
     */
    public void setModel(RecommendCard model) {
        streamBridge.canPick = model.flagged;
        GroupCardData cardData = new GroupCardData();
        cardData.recommendData = model;
        cardData.sortOrder = 0;
        cardData.chatData = model.detail;
        streamModel = cardData;
        streamCard.setModel(streamModel);
        streamCard.setVisibility(VISIBLE);
        if (model.detail == null) {
            return;
        }
        if (model.detail.fansGroup != null) {
            setBackgroundColor(model.detail.fansGroup.themeModel.getBgColor());
        }
        header.bindHeader(model.detail.fansGroup);
        String keywords = MessageUtils.toPlainText(model.message.text);
        inputBar.setKeywords(keywords);
    }


    /**
     * Takes the full size it is given. The input bar is measured first because its height is
     * subtracted from the content area: with h = 2000, a 200px header and a 150px bar, the state
     * layout gets 1650px. The share tip spans the width less default padding on both sides, at
     * 36dp high.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
        if (inputBar != null) {
            inputBar.measure(widthMeasureSpec, heightMeasureSpec);
        }
        if (shareTipView.getVisibility() == VISIBLE) {
            UiUtils.measureExact(shareTipView, getMeasuredWidth() - UiUtils.getDefaultPadding() * 2, UiUtils.dpToPxRounded(36));
        }
        UiUtils.measureExact(header, w, 0);
        if (inputBar == null || inputBar.getVisibility() != VISIBLE) {
            UiUtils.measureExact(statusLayout, w, h - header.getMeasuredHeight());
        } else {
            UiUtils.measureExact(statusLayout, w, h - header.getMeasuredHeight() - inputBar.getMeasuredHeight());
        }
        danmuButton.measure(0, 0);

    }

    /**
     * Header sits at the top and content right below it. A visible share tip sits 6dp above the
     * bottom and hides the input bar. The danmu button sits 16dp from the right and 66dp above the
     * bottom.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(header, 0, 0);
        UiUtils.layoutAt(statusLayout, 0, header.getMeasuredHeight());
        if (shareTipView.getVisibility() == VISIBLE) {
            UiUtils.layoutAt(shareTipView, UiUtils.getDefaultPadding(),
                    getMeasuredHeight() - shareTipView.getMeasuredHeight() - UiUtils.dpToPxRounded(6));
            inputBar.setVisibility(GONE);
        }

        if (inputBar != null && inputBar.getVisibility() == VISIBLE) {
            UiUtils.layoutAt(inputBar, 0, getMeasuredHeight() - inputBar.getMeasuredHeight());
        }
        UiUtils.layoutAt(danmuButton, getMeasuredWidth() - UiUtils.dpToPx(16) - danmuButton.getMeasuredWidth(), getMeasuredHeight() - UiUtils.dpToPx(66) - danmuButton.getMeasuredHeight());
    }

    /**
     * Every touch-down anywhere in the view hides the keyboard, then the event is dispatched as
     * usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            TalkUiManager.getInstance().hideKeyboard();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        sizeHelper.update(w, h, oldw, oldh);
    }

    /**
     * Audio is stopped on both attach and detach, so nothing keeps playing across this screen.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AudioPlayer.getInstance().stop();
    }

    @Override
    protected void onDetachedFromWindow() {
        AudioPlayer.getInstance().stop();
        super.onDetachedFromWindow();
        // Restores the status bar mode saved in initViews after the header's theming changed it.
        StatusBarUtil.setStatusBarColor((Activity)getContext(), windowMode);
    }
    /**
     * Restarts the reply on the current replyTarget (hash 0 when null) without changing the hint.
     */
    public void refreshHintState(){
        inputBar.startReply(System.identityHashCode(replyTarget));
    }


}
