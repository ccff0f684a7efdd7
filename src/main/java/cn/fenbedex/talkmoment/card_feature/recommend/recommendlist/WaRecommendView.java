/*
 * Shows a pull-to-refresh feed of recommended cards inside a view-pager page, filled through a
 * TopicRecommendProvider that setModel registers with RecommendManager. Results come back via
 * onAnswerBack or onErr, which post their list, footer and empty-state updates through
 * TalkUiManager. Card actions raised by list items arrive at the ListBridge built in the
 * constructor, which calls the favorite, report, delete, share and group APIs and removes cards
 * from the adapter. Paging is driven by boolCanRequestNextPage, run on scroll-state changes,
 * auto-scroll ticks and removals; it asks for more whenever the footer is the last visible view.
 * When the model has no category, the last raw response is cached and replayed on the next start.
 */
package cn.fenbedex.talkmoment.card_feature.recommend.recommendlist;

import unnamed.StringUtils;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.PrioritizedTask;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.flow.TopicFlowCallbacks;
import cn.fenbedex.talkmoment.card_feature.flow.TopicFlowStateView;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCallback;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendManager;
import cn.fenbedex.talkmoment.card_feature.recommend.TopicRecommendProvider;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationDetailView;
import cn.fenbedex.talkmoment.chat.data.ChatItemModel;
import cn.fenbedex.talkmoment.chat.data.ChatItemModel2;
import cn.fenbedex.talkmoment.chat.list.LikeFavoriteApi;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.viewpager.WaBaseViewPagerItem;
import cn.fenbedex.talkmoment.group.WaGroupStreamCombinationCard;
import cn.fenbedex.talkmoment.group.WaGroupStreamListView;
import cn.fenbedex.talkmoment.group.ListBridge;
import cn.fenbedex.talkmoment.group.GroupCardData;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.profile.ProfileApi;

import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.ActionCallbacks;
import unnamed.ConfirmDialog;
import unnamed.ClickGuard;
import unnamed.GroupSettings;
import unnamed.PreferenceStore;
import unnamed.ReplyComment;
import unnamed.SessionParser;
import unnamed.StateLayout;
import unnamed.StatisticsCenter;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaRecommendView extends WaBaseViewPagerItem<RecommendIndex> implements RecommendCallback {

    public final WaRecommendGroupStreamListView mChatListView;

    /**
     * List view whose combination cards have their background turned off; every other item type is
     * returned as the parent class builds it.
     */
    public class WaRecommendGroupStreamListView extends WaGroupStreamListView {

        public WaRecommendGroupStreamListView(Context context) {
            super(context);
        }

        public WaRecommendGroupStreamListView(Context context, ListBridge bridge){
            super(context, bridge);
        }

        @Override
        protected WaBaseRecycleItem<GroupCardData> getItemView(ViewGroup rootView, int viewType) {
            // The parent creates the item; only WaGroupStreamCombinationCard instances are
            // changed, after creation and before return.
            WaBaseRecycleItem<GroupCardData> view = super.getItemView(rootView, viewType);

            if(view instanceof WaGroupStreamCombinationCard){
                WaGroupStreamCombinationCard itemView = (WaGroupStreamCombinationCard)view;
                itemView.disableBackground();
            }

            return view;
        }
    }

    private final WaRecycleAdapter mRecycleAdapter;

    /**
     * Set by autoScroll and cleared by stopAutoScroll or any touch; each posted scroll step checks
     * it to decide whether to schedule the next step.
     */
    private boolean mInAutoScroll = false;

    /**
     * Wraps the recycler view with loading, error and empty states; the retry button and the
     * result callbacks switch between them.
     */
    private final StateLayout mListView;

    /**
     * Replaced on each setModel, with the old one released first; while it is null, refresh,
     * retry, footer action and paging all do nothing.
     */
    private TopicRecommendProvider mRecommendProvider;

    private SwipeRefreshLayout mRefreshLayout;

    private final TopicFlowStateView mFooterView;

    /**
     * False only when the model index is Integer.MIN_VALUE; in that case responses are cached in
     * mLastSuccessData and preparePreList replays them.
     */
    private boolean mFilterByCategory = true;

    private ImageView mPPAssistantView;

    private PreferenceStore mIsFirstRecommendSp = new PreferenceStore(getContext(),
            "is_first_recommend", 3, true);

    /**
     * Raw text of the last response, empty by default; written by onAnswerBack when not filtering
     * and parsed by preparePreList.
     */
    private PreferenceStore mLastSuccessData = new PreferenceStore(getContext(),
            "recommend_last_success_data", 0, "");

    public WaRecommendView(Context context) {
        super(context);
        // Item views raise card actions here by event number; each branch casts data to the type
        // that action passes, so a wrong type fails at the cast.
        ListBridge bridge = new ListBridge(){
            @Override
            public void dispatchEvent(int eventType, Object data) {
                // Share: hands the card straight to FansGroupManager.
                if (eventType == 1) {
                    RecommendCard card = (RecommendCard)data;
                    FansGroupManager.getInstance().shareCard(card);
                } else if (eventType == 24) {
                    final RecommendCard card = (RecommendCard)data;
                    final long cardId = card.cardId;
                    // isMuted is read as the current favorite state and passed to toggleFavorite,
                    // which flips it.
                    final boolean wasFavorite = card.detail.isMuted();
                    LikeFavoriteApi.getInstance().toggleFavorite(cardId, wasFavorite,
                            new ResultCallback(){
                                @Override
                                public void onResult(Object result) {
                                    // A null result means the toggle failed, so the local flag and
                                    // toast stay unchanged; otherwise the flag is flipped to match
                                    // the server, e.g. true becomes false with the removal toast.
                                    if(result == null) return;
                                    String tips = "收藏成功";
                                    if (wasFavorite) {
                                        card.detail.setMuted(false);
                                        tips = "取消收藏成功";
                                    } else {
                                        card.detail.setMuted(true);
                                    }
                                    TalkUiManager.getInstance().showDarkToast(tips);
                                }
                            });
                } else if (eventType == 21) {
                    // Report: once the report completes, the first card with this id is removed
                    // and paging is checked again, since the list may now be short enough to show
                    // the footer.
                    final long legoId = (Long)data;
                    LikeFavoriteApi.getInstance().reportLego(legoId, new LikeFavoriteApi.ReportCallback() {
                        @Override
                        public void onComplete() {
                            TalkUiManager.getInstance().showDarkToast("举报成功");
                            for (int index = 0; index < mRecycleAdapter.size(); index++) {
                                GroupCardData item = (GroupCardData) mRecycleAdapter.get(index);
                                RecommendCard card = item.recommendData;
                                if (card == null) continue;
                                if (card.cardId == legoId) {
                                    mRecycleAdapter.remove(index);
                                    boolCanRequestNextPage();
                                    return;
                                }
                            }
                        }
                    });
                } else if (eventType == 25) {
                    // Opens the fans group, passing the model's unread count.
                    ChatItemModel2 model = (ChatItemModel2)data;
                    ProfileApi.openFansGroup(getContext(), model.getUnreadCount());
                } else if (eventType == 26) {
                    final String subscriberName = (String)data;
                    // Unlike: only a String result is shown as a toast; other non-null results are
                    // ignored.
                    FansGroupManager.getInstance().unlikeGroup(subscriberName, new ResultCallback(){
                        @Override
                        public void onResult(Object result) {
                            if (result == null) return;
                            if (result instanceof String) {
                                TalkUiManager.getInstance().showResultToast((String)result);
                            }
                        }
                    });
                } else if (eventType == 15) {
                    // Reply: the comment screen opens directly for a public group; otherwise
                    // membership or verification decides between the comment screen and the group
                    // page.
                    final ReplyComment reply = (ReplyComment)data;
                    final RecommendCard card = reply.recommend;
                    if (FansGroupManager.isPublicGroup(listGroup, card, null)){
                        goCommend(card, reply);
                    } else if (listGroup == null){
                        // With no listGroup, membership is checked for the group named by the
                        // card's subtitle and the current uid: null shows a retry toast, false
                        // opens the group page, true opens the comment screen.
                        FansGroupManager.checkMemberStatus(card.detail.getSubtitle(),
                                AppSettings.getUid(), new ResultCallback<Boolean>() {
                            @Override
                            public void onResult(Boolean joined) {
                                if (joined == null) {
                                    TalkUiManager.getInstance().showResultToast("请稍后重试");
                                } else if (!joined) {
                                    FansGroupManager.getInstance().openGroupFromIdWithDefaults(
                                            getContext(), card.detail.getSubtitle());
                                } else {
                                    goCommend(card, reply);
                                }
                            }
                        });
                    } else {
                        // With a listGroup, an unverified group opens its page instead of the
                        // comment screen.
                        if (!listGroup.verified) {
                            FansGroupManager.getInstance().openGroupFromIdWithDefaults(
                                    getContext(), listGroup.groupId);
                        } else {
                            goCommend(card, reply);
                        }
                    }
                } else if (eventType == 17) {
                    // Delete: asks for confirmation first; with no popup available, nothing
                    // happens.
                    ConfirmDialog dialog = TalkUiManager.getInstance().createActionPopup();
                    if (dialog == null) return;
                    // The OK action is given as an ErrorCallback, and its onError runs the delete;
                    // data is the outer handler's parameter, captured here.
                    dialog.setContentText("确定要删除吗").setOkClickListener(new ErrorCallback() {
                        @Override
                        public void onError(Exception e) {
                            final Long legoId = (Long) data;
                            FansGroupManager.getInstance().deleteLego(legoId, new ResultCallback(){
                                @Override
                                public void onResult(Object result) {
                                    // The result is not checked: once the call returns, the first
                                    // card with this id is removed and paging is checked again.
                                    for (int index = 0; index < mRecycleAdapter.size(); index++) {
                                        GroupCardData item = (GroupCardData) mRecycleAdapter.get(index);
                                        RecommendCard card = item.recommendData;
                                        if (card == null) continue;
                                        if (card.cardId == legoId.longValue()) {
                                            mRecycleAdapter.remove(index);
                                            boolCanRequestNextPage();
                                            return;
                                        }
                                    }
                                }
                            });
                        }
                    }).show();
                } else if (eventType == 19) {
                    // Removes the first card with this id locally, with no server call, toast or
                    // paging check.
                    long cardId = (Long)data;
                    for (int index = 0; index < mRecycleAdapter.size(); index++) {
                        GroupCardData item = (GroupCardData) mRecycleAdapter.get(index);
                        RecommendCard card = item.recommendData;
                        if (card == null) continue;
                        if (card.cardId == cardId) {
                            mRecycleAdapter.remove(index);
                            return;
                        }
                    }
                }
            }
        };
        // Both flags are set before the bridge is handed to the list view below.
        bridge.isLoading = true;
        bridge.isPinned = true;
        mFooterView = new TopicFlowStateView(context);
        mFooterView.setCurrentStateText("");
        // The footer's action button reloads through the provider.
        mFooterView.setActionInterface(new TopicFlowCallbacks.ActionCallback() {
            @Override
            public void onAction() {
                if (mRecommendProvider == null) return;
                mRecommendProvider.refresh();
            }
        });

        mChatListView = new WaRecommendGroupStreamListView(context, bridge);
        // With a view cache of zero, items scrolled off screen are not held in RecyclerView's
        // cache and are bound again when they return.
        mChatListView.setItemViewCacheSize(0);
        mChatListView.setFooterView(mFooterView);
        // Blank placeholder header; initPPAssistantView may replace it with the image header later
        // in this constructor.
        mChatListView.setHeaderView(new View(context));
        mChatListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Each scroll-state change checks for a next page; playback starts only on
                // RecyclerView.SCROLL_STATE_IDLE (0), when scrolling has stopped.
                boolCanRequestNextPage();
                if (newState == 0) {
                    playVideo();
                }
            }
        });

        mRecycleAdapter = mChatListView.getAdapter();

        mListView = new StateLayout(context);
        mListView.setContent(mChatListView);
        // Retry reloads without starting the refresh spinner, so onAnswerBack appends the result
        // instead of replacing the list.
        mListView.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRecommendProvider == null) return;
                RecommendManager.getInstance().loadCards(mRecommendProvider.getTopicId(), true);
                mListView.showLoading();
            }
        });
        mListView.hideLoading();

        mRefreshLayout = new SwipeRefreshLayout(context);
        mRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.theme_color));
        mRefreshLayout.setProgressViewOffset(true, 0, UiUtils.dpToPx(80));
        // A pull sets the refreshing state, which tells onAnswerBack to clear the list and replace
        // it with the new result.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mRecommendProvider == null) return;
                StatisticsCenter.getInstance().onEvent(context, "liaodian_fresh");
                RecommendManager.getInstance().loadCards(mRecommendProvider.getTopicId(), true);
            }
        });
        mRefreshLayout.addView(mListView);
        addView(mRefreshLayout);
        initPPAssistantView();
        // Posted to run later, so cached data is replayed only if setModel has turned the category
        // filter off by then.
        preparePreList();
    }

    @Override
    public void setModel(RecommendIndex model) {
        super.setModel(model);
        if (mRecommendProvider != null) {
            mRecommendProvider.release();
        }
        mChatListView.release();
        mRecycleAdapter.clear();
        int index = model.index;
        // Integer.MIN_VALUE marks an unfiltered model; any other index, including 0, keeps
        // filtering on.
        if (index == Integer.MIN_VALUE) {
            mFilterByCategory = false;
        } else {
            mFilterByCategory = true;
        }
        mRecommendProvider = new TopicRecommendProvider(this, index);
        RecommendManager.getInstance().registerProvider(mRecommendProvider);
        refresh();
    }

    @Override
    protected void onModelChanged(RecommendIndex model) {
    }

    @Override
    public void release() {
        super.release();
        mChatListView.release();
    }

    /**
     * Opens the detail view for the card and hands it the reply 300 ms after the view reports
     * itself shown, then records the click and click-end statistics.
     */
    private void goCommend(RecommendCard card, ReplyComment reply) {
        final GroupNotificationDetailView detailView = new GroupNotificationDetailView(getContext(), card);
        TalkUiManager.getInstance().showViewWithListener(detailView, new ActionCallbacks.ActionCallback() {
            @Override
            public void onShown() {
                super.onShown();
                TalkUiManager.getInstance().postDelayed(new BaseTask() {
                    @Override
                    public void execute() {
                        detailView.setOutCommendModel(reply);
                    }
                }, 300);
            }
        });

        StatisticsCenter.getInstance().reportLegoClick(card, AppSettings.getUid(), card.cardId);
        StatisticsCenter.getInstance().reportLegoClickEnd(card);
    }

    /**
     * Turns on the spinner before loading, so the answer replaces the list rather than being
     * appended.
     */
    public void refresh() {
        if (mRecommendProvider == null) return;
        mRefreshLayout.setRefreshing(true);
        RecommendManager.getInstance().loadCards(mRecommendProvider.getTopicId(), true);
    }

    public boolean isEmpty() {
        return mRecycleAdapter.isEmpty();
    }

    public void setAutoRelease(boolean autoRelease) {
        mChatListView.setAutoRelease(autoRelease);
    }

    public void stopAutoScroll() {
        mInAutoScroll = false;
    }

    /**
     * Scrolls 4 px every 25 ms, about 160 px per second. Each step schedules the next while the
     * flag is set, so one more 4 px step can still run after stopAutoScroll.
     */
    public void autoScroll() {
        mInAutoScroll = true;
        TalkUiManager.getInstance().postDelayed(new BaseTask() {
            @Override
            public void execute() {
                mChatListView.scrollBy(0, 4);
                if (mInAutoScroll) {
                    autoScroll();
                    boolCanRequestNextPage();
                }
            }
        }, 25);
    }

    /**
     * Asks RecommendManager for more cards when the last visible view is the footer, which means
     * the end of the list is on screen; an empty list is skipped so the initial load is not
     * duplicated.
     */
    private void boolCanRequestNextPage() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mChatListView.getLayoutManager();
        View endViewOfList = layoutManager.findViewByPosition(layoutManager.findLastVisibleItemPosition());

        if (mRecycleAdapter.size() == 0) return;
        if (endViewOfList instanceof TopicFlowStateView) {
            if (mRecommendProvider == null) return;
            RecommendManager.getInstance().refreshTopic(mRecommendProvider.getTopicId());
        }
    }

    /**
     * Starts playback on the first visible combination card whose top is below -180 dp, then stops
     * looking, so at most one card is started per call; e.g. a top of -100 dp plays, -200 dp is
     * skipped for the next card.
     */
    private void playVideo() {

        if(!GroupSettings.getInstance().isEnabled()) return;

        LinearLayoutManager layoutManager = (LinearLayoutManager) mChatListView.getLayoutManager();
        int startPlayIndex = layoutManager.findFirstVisibleItemPosition();
        int endPlayIndex = layoutManager.findLastVisibleItemPosition();

        for (int index = startPlayIndex; index <= endPlayIndex; index++) {

            View view = layoutManager.findViewByPosition(index);

            if(view instanceof WaGroupStreamCombinationCard){
                WaGroupStreamCombinationCard groupStreamCombinationView = (WaGroupStreamCombinationCard) view;

                if(view.getTop() > -UiUtils.dpToPx(180)) {
                    groupStreamCombinationView.play();
                    break;
                }
            }

        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch that reaches this view ends auto-scroll, after the event has been dispatched
        // normally.
        boolean result = super.dispatchTouchEvent(ev);
        stopAutoScroll();
        return result;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Replays the cached response as if it had just arrived, then posts a refresh so fresh data
     * follows; with filtering on, neither step runs.
     */
    private void preparePreList() {
        TalkUiManager.getInstance().post(new PrioritizedTask() {
            @Override
            public void execute() {
                if (mFilterByCategory) return;
                String data = mLastSuccessData.getString();
                if (!StringUtils.isEmpty(data)) {
                    ArrayList<RecommendCard> dataList = SessionParser.parseSessions(data);
                    // scrollToEnd is true here; the spinner is off, so the cached cards are
                    // appended.
                    onAnswerBack(dataList, true);
                }
                TalkUiManager.getInstance().post(new BaseTask() {
                    @Override
                    public void execute() {
                        refresh();
                    }
                });
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The refresh layout is measured to exactly the given size whatever the spec mode, and
        // this view takes the same size.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        UiUtils.measureExact(mRefreshLayout, widthSize, heightSize);

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The single child fills the view, so it is placed at the origin.
        UiUtils.layoutAt(mRefreshLayout, 0, 0);
    }

    @Override
    public void onAnswerBack(final ArrayList<RecommendCard> dataList, final boolean scrollToEnd) {
        if (mRecommendProvider == null) return;
        // Only unfiltered feeds cache the raw response, and an empty response never overwrites an
        // earlier one.
        if (!mFilterByCategory) {
            String data = mRecommendProvider.getLastResponse();
            if (!StringUtils.isEmpty(data)) {
                mLastSuccessData.saveValue(data);
            }
        }
        // An empty result during refresh clears the list. After that, a list that still has items
        // shows the footer's end text; an empty list shows the empty state.
        if (dataList.size() == 0) {
            TalkUiManager.getInstance().post(new BaseTask() {
                @Override
                public void execute() {
                    if (mRefreshLayout.isRefreshing()) {
                        mRefreshLayout.setRefreshing(false);
                        mRecycleAdapter.clear();
                    }
                    if (mRecycleAdapter.size() > 0) {
                        mFooterView.showEmptyText();
                    } else {
                        mFooterView.clearText();
                        mListView.setEmptyVisible(true);
                    }
                }
            });
            return;
        }
        final ArrayList<GroupCardData> cardDataList = new ArrayList<>();
        for (int index = 0; index < dataList.size(); index++) {
            RecommendCard item = dataList.get(index);
            if (item == null) continue;

            JSONObject cardModel = item.extra;
            if (cardModel != null) {
                String type = cardModel.optString("jump_type");
                String dataStr = cardModel.optString("jump_key");
                // The jump row is added only when ClickGuard.hasEmpty returns false for the type
                // and key pair.
                if (!ClickGuard.hasEmpty(new String[]{type, dataStr})) {
                    GroupCardData cardGroupModel = new GroupCardData();
                    cardGroupModel.sortOrder = 2;
                    cardGroupModel.setJsonData(cardModel.toString());
                    cardDataList.add(cardGroupModel);
                }
            }

            GroupCardData cardData = new GroupCardData();
            cardData.sortOrder = 0;
            cardData.recommendData = item;
            cardData.chatData = item.detail;
            cardData.messageList = item.message.items;
            cardDataList.add(cardData);

            if (item.contextArray != null && item.contextArray.length() > 0) {
                GroupCardData messageData = new GroupCardData();
                messageData.sortOrder = 1;
                messageData.setJsonData(item.contextArray.toString());

                ChatItemModel model = new ChatItemModel();
                model.data = item.contextArray.toString();
                if (item.detail != null) {
                    model.summary = item.detail.getSubtitle();
                }
                // The message row's model is ordered by the card id, with the card's subtitle as
                // summary when detail exists.
                model.order = item.cardId;
                messageData.modelData = model;
                cardDataList.add(messageData);
            }
        }
        TalkUiManager.getInstance().post(new BaseTask() {
            @Override
            public void execute() {
                mListView.setEmptyVisible(false);
                mFooterView.showCurrentState();
                // A refresh replaces the whole list. Otherwise rows are appended, and with
                // scrollToEnd the list jumps to one past the old count; e.g. 5 existing rows
                // scroll to position 6.
                if (mRefreshLayout.isRefreshing()) {
                    mRefreshLayout.setRefreshing(false);
                    mRecycleAdapter.clear();
                    mRecycleAdapter.addAll(cardDataList);
                } else {
                    int previousCount = mRecycleAdapter.size();
                    int newPreviousCount = previousCount + 1;
                    mRecycleAdapter.addAll(cardDataList);
                    if (scrollToEnd) {
                        ((LinearLayoutManager)(mChatListView.getLayoutManager())).
                                scrollToPositionWithOffset(newPreviousCount, 0);
                    }
                }
                // Counts rows, not cards: two plain cards, or one card with context messages, give
                // 2 rows and trigger another page request at once.
                if (cardDataList.size() <= 2) {
                    if (mRecommendProvider != null) {
                        RecommendManager.getInstance().refreshTopic(mRecommendProvider.getTopicId());
                    }
                }
                mFooterView.showLoading();
            }
        });
    }

    @Override
    public void onErr() {
        TalkUiManager.getInstance().post(new BaseTask() {
            @Override
            public void execute() {
                mRefreshLayout.setRefreshing(false);
                if (mChatListView.getAdapter().size() == 0) {
                    mListView.showError();
                }
            }
        });
        TalkUiManager.getInstance().showRedToast("加载失败");
    }

    public void scrollToTop() {
        mChatListView.smoothScrollToPosition(0);
    }

    /**
     * Builds the download image header, which is added to the list only when the channel string
     * resource equals the value checked. Clicking it starts a Wi-Fi-only download into the app's
     * external Downloads folder and registers a receiver for its completion.
     */
    private void initPPAssistantView() {
        mPPAssistantView = new ImageView(getContext());
        mPPAssistantView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mPPAssistantView.setImageResource(R.drawable.pp_download_bg);
        mPPAssistantView.setPadding(0, 0, 0, UiUtils.dpToPxRounded(8));

        if ("ppfirst".equals(getResources().getString(R.string.channel)))
            mChatListView.setHeaderView(mPPAssistantView);

        mPPAssistantView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                DownloadManager manager = (DownloadManager) getContext().getSystemService(
                        Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse("https://resource.example/temp/pp_assistant_381501_pp_57.apk"));
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                request.setDestinationInExternalFilesDir(getContext(), Environment.DIRECTORY_DOWNLOADS, "ppAssistant.apk");
                request.setTitle("ppAssistant.apk");
                request.setDescription("下载完成后请点击打开");
                request.setMimeType("application/vnd.android.package-archive");
                TalkUiManager.getInstance().showResultToast("开始下载PP助手");
                // Each click enqueues its own download and registers its own receiver, matched by
                // this id.
                final long downloadId = manager.enqueue(request);

                // Opens the package installer once this download has finished
                BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(final Context context, Intent intent) {
                        String action = intent.getAction();
                        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                            long downloadId2 = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                            // Completions of other downloads are ignored, and the receiver stays
                            // registered until its own id arrives.
                            if (downloadId2 != downloadId) return;
                            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                            DownloadManager.Query query = new DownloadManager.Query();
                            query.setFilterById(downloadId2);
                            Cursor cursor = downloadManager.query(query);
                            if (cursor.moveToFirst()) {
                                String filePath = null;
                                int fileUri = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                                int fileName = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                                // Above API 23 the path is taken from the local URI column; on
                                // older versions the local filename column is read instead.
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

                                    String uriString = cursor.getString(fileUri);
                                    if (uriString != null) {
                                        filePath = Uri.parse(uriString).getPath();
                                    }
                                } else {
                                    filePath = cursor.getString(fileName);
                                }
                                if (filePath != null) {
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    // NEW_TASK is needed because the activity is started from the
                                    // application context, not from an activity.
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    i.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
                                    context.getApplicationContext().startActivity(i);
                                }
                            }
                            cursor.close();
                            // The cursor is closed and the receiver unregistered only after the
                            // matching download's event has been handled.
                            getContext().unregisterReceiver(this);
                        }
                    }
                };
                getContext().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }
        });
    }

    public void stopPlay() {
        mChatListView.stopPlay();
    }
}
