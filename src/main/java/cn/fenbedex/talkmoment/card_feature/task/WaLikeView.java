/*
 * Shows a paged stream of group cards loaded from the URL prefix passed to the constructor, inside
 * a pull-to-refresh layout wrapped by a loading/error/empty state layout. Two providers feed the
 * stream: an upward "update" fetch and a downward "next" fetch. Both parse their responses through
 * formatData, and WaUpdateAndFetchLayout reports results back through the PagingListener methods.
 * mLastLegoId and mLastCount carry state between responses and the URLs they build. The first
 * attach to a window starts the first update. A top header tip and a floating rounded tip announce
 * new posts and trigger a refresh when tapped.
 */
package cn.fenbedex.talkmoment.card_feature.task;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.utils.TextHelper;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendManager;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationDetailView;
import cn.fenbedex.talkmoment.chat.data.ChatItemModel2;
import cn.fenbedex.talkmoment.chat.list.LikeFavoriteApi;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.viewpager.WaBaseViewPagerItem;
import cn.fenbedex.talkmoment.group.GroupCardData;
import cn.fenbedex.talkmoment.group.ListBridge;
import cn.fenbedex.talkmoment.group.WaGroupStreamCombinationCard;
import cn.fenbedex.talkmoment.group.WaGroupStreamListView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.profile.ProfileApi;
import cn.fenbedex.talkmoment.home.user.profile.data.ListDataSource;
import cn.fenbedex.talkmoment.home.user.profile.data.PagingListener;
import cn.fenbedex.talkmoment.home.user.profile.data.WaUpdateAndFetchLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActionCallbacks;
import unnamed.ApiClient;
import unnamed.GroupSettings;
import unnamed.PagedDataLoader;
import unnamed.PageFetcher;
import unnamed.ReplyComment;
import unnamed.SessionParser;
import unnamed.SortableItem;
import unnamed.StateLayout;
import unnamed.StatisticsCenter;
import unnamed.UiUtils;
import unnamed.UserManager;

import zmcn.fenbedex.zm.R;

public class WaLikeView extends WaBaseViewPagerItem implements PagingListener<RecommendCard> {

    /**
     * Both prefixes end in "uid=", so combineNextUrl and combineUpdateUrl append the user id
     * directly after them.
     */
    public static final String SQUARE_URL      = "https://chatbot.api.example/converse/group/ugc/session/checked/list?version=002&uid=";
    public static final String MY_GROUP_URL    = "https://chatbot.api.example/converse/group/joined/session/list?uid=";

    private String mUrl;

    private UpdateTipView mTopUpdateTipView;
    private WaGroupStreamListView mChatListView;
    private WaUpdateAndFetchLayout<RecommendCard> mUpdateAndFetchLayout;
    private WaRecycleAdapter mRecycleAdapter;
    private StateLayout mLoadingLayout;
    private UpdateTipView mFloatUpdateTipView;

    /**
     * Set the first time initData runs, so that later calls only re-notify the adapter instead of
     * starting another load.
     */
    private boolean mInit = false;
    /**
     * cardId of the first card from the most recent update page. It is sent as last_lego_id on
     * every downward request.
     */
    private long mLastLegoId = 0;
    /**
     * Time the tips were last shown. Scrolling within 5000 ms of it leaves the floating tip up,
     * and it is set back to 0 when the tip starts hiding.
     */
    private long mShowUpdateTipsTime;
    /**
     * last_count from the most recent downward response (0 when the field is absent). onNextPage
     * shows the tips whenever it is positive.
     */
    private int mLastCount = 0;
    /**
     * Reassigned from the list's adapter each time a report completes.
     */
    private WaRecycleAdapter mAdapter;

    public WaLikeView(Context context, String url) {
        super(context);
        mUrl = url;
        setBackgroundColor(Color.WHITE);

        // 列表监听
        ListBridge callback = new ListBridge() {
            @Override
            public void dispatchEvent(int event, Object obj) {

                // lego 分享
                if (event == 1) {
                    RecommendCard recommendMode = (RecommendCard) obj;
                    FansGroupManager.getInstance().shareCard(recommendMode);

                // lego 收藏
                } else if (event == 24) {
                    final RecommendCard recommendMode = (RecommendCard) obj;
                    final Long legoId = recommendMode.cardId;
                    // detail.isMuted() is read as the current favorite state. It is sent to
                    // toggleFavorite and flipped locally on success, so the next tap toggles back.
                    final boolean isFavorited = recommendMode.detail.isMuted();
                    LikeFavoriteApi.getInstance().toggleFavorite(legoId, isFavorited,
                            new ResultCallback() {
                                @Override
                                public void onResult(Object result) {
                                    // A null result leaves the local flag unchanged and shows no
                                    // toast.
                                    if (result == null) {
                                        return;
                                    }

                                    String hint = "收藏成功";
                                    if (isFavorited) {
                                        recommendMode.detail.setMuted(false);
                                        hint = "取消收藏成功";
                                    } else {
                                        recommendMode.detail.setMuted(true);
                                    }
                                    TalkUiManager.getInstance().showResultToast(hint);


                                }
                            }
                    );

                // lego 举报
                } else if (event == 21) {
                    final Long legoId = (Long) obj;
                    LikeFavoriteApi.getInstance().reportLego(legoId, new LikeFavoriteApi.ReportCallback() {
                        @Override
                        public void onComplete() {
                            TalkUiManager.getInstance().showDarkToast("举报成功");

                            // Scans the rows in order and removes only the first one whose card id
                            // matches, then stops. Rows without recommendData are skipped.
                            mAdapter = mChatListView.getAdapter();
                            for (int i = 0; i < mAdapter.size(); i++) {
                                GroupCardData data = (GroupCardData) mAdapter.get(i);
                                RecommendCard recommendCard = data.recommendData;
                                if (recommendCard != null && recommendCard.cardId == legoId) {
                                    mAdapter.remove(i);
                                    return;
                                }
                            }

                        }
                    });

                // 打开粉丝团页面
                } else if (event == 25) {

                    final ChatItemModel2 chatItemModel = (ChatItemModel2) obj;

                    ProfileApi.openFansGroup(getContext(), chatItemModel.getUnreadCount());

                // 取消喜欢群组
                } else if (event == 26) {

                    String groupId = (String) obj;
                    FansGroupManager.getInstance().unlikeGroup(groupId, new ResultCallback() {
                        @Override
                        public void onResult(Object result) {
                            if (result == null) {
                                return;
                            }

                            // Only String results are shown as a toast; any other non-null result
                            // is dropped silently.
                            if (result instanceof String) {
                                String hint = (String) result;
                                TalkUiManager.getInstance().showResultToast(hint);
                            }
                        }
                    });


                // lego 详情页
                } else if (event == 15) {

                    // Chooses between the comment detail page and the group page. If the check
                    // below reports the card as public or joined, the detail opens. Otherwise,
                    // with no listGroup, membership is asked of the server using the subtitle as
                    // group id. With a listGroup that is not hidden, the group page opens. A
                    // hidden listGroup falls through to the detail page.
                    final ReplyComment reply = (ReplyComment) obj;
                    final RecommendCard card = reply.recommend;

                    // 检查加入情况
                    boolean isJoined =  FansGroupManager.isPublicGroup(listGroup, card, null);

                    if (isJoined) {
                        goCommend(card, reply);
                        return;
                    }

                    // 查询是否为群成员
                    if (listGroup == null) {
                        FansGroupManager.checkMemberStatus(card.detail.getSubtitle(), AppSettings.getUid(), new ResultCallback<Boolean>() {
                            @Override
                            public void onResult(Boolean result) {
                                // A null result means the membership query failed, so the user is
                                // asked to retry and neither page opens.
                                if (result == null) {
                                    TalkUiManager.getInstance().showResultToast("请稍后重试");
                                    return;
                                }

                                if (result) {
                                    goCommend(card, reply);
                                } else {
                                    FansGroupManager.getInstance().openGroupFromIdWithDefaults(getContext(), card.detail.getSubtitle());
                                }
                            }
                        });
                        return;
                    }

                    if (!listGroup.hidden) {
                        FansGroupManager.getInstance().openGroupFromIdWithDefaults(getContext(), listGroup.groupId);
                        return;
                    }

                    goCommend(card, reply);
                }
            }
        };
        callback.isPinned = false;
        callback.canShare = true;
        callback.canHeat = true;

        // 列表顶部更新提示
        mTopUpdateTipView = new UpdateTipView(context);
        mTopUpdateTipView.setBackgroundColor(0xFF18BDFF);
        mTopUpdateTipView.setIcon(R.drawable.square_top_update_icon);
        // Initial text only; showUpdateTipView and setTopUpdateText overwrite it.
        mTopUpdateTipView.setText("更新了15条帖子");
        mTopUpdateTipView.setVisibility(GONE);
        mTopUpdateTipView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts a refresh, then clears the tip. Clearing it also removes it as the list
                // header.
                refresh();
                setTopUpdateText("");
            }
        });

        // 帖子列表
        mChatListView = new WaGroupStreamListView(getContext(), callback);
        mChatListView.setBackgroundColor(UiUtils.getColorCompat(R.color.lv_bg));
        mChatListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Gives the floating tip a 5-second grace period after being shown. After that,
                // the first scroll fades it out.
                if (System.currentTimeMillis() - mShowUpdateTipsTime < 5000) {
                    return;
                }
                if (mFloatUpdateTipView.getVisibility() == VISIBLE) {
                    hideFloatUpdateTipView();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                // 滑动停止后检查视频播放
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Autoplay is checked only when scrolling settles, not on every scroll step.
                    playVideo();
                }
            }
        });

        mUpdateAndFetchLayout = new WaUpdateAndFetchLayout<>(context, mChatListView);
        mRecycleAdapter = mChatListView.getAdapter();
        mUpdateAndFetchLayout.setProviderListener(this);
        mUpdateAndFetchLayout.setRefreshListener(new WaUpdateAndFetchLayout.RefreshInterceptor() {
            @Override
            public boolean intercept() {
                // Returns true only on the first call, when initData has just started the first
                // update and shown the loading state. Later calls return false after re-notifying
                // the adapter.
                return initData();
            }
        });

        mLoadingLayout = new StateLayout(getContext());
        mLoadingLayout.setContent(mUpdateAndFetchLayout);
        mLoadingLayout.setOnRetryListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the loading state again before asking the layout to retry the failed load.
                mLoadingLayout.showLoading();
                mUpdateAndFetchLayout.retry();
            }
        });
        addView(mLoadingLayout);

        mFloatUpdateTipView = new UpdateTipView(context);
        // 圆角背景
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(UiUtils.dpToPx(16));
        background.setColor(0xFF18BDFF);
        mFloatUpdateTipView.setBackground(background);

        mFloatUpdateTipView.setIcon(R.drawable.square_float_update_icon);
        mFloatUpdateTipView.setVisibility(GONE);
        mFloatUpdateTipView.setText("更新了15条帖子");
        mFloatUpdateTipView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps during the fade-out are ignored, so a single fade cannot trigger a second
                // refresh.
                if(isInAnimation) {
                    return;
                }
                refresh();
                hideFloatUpdateTipView();
            }
        });
        addView(mFloatUpdateTipView);

        // Must run after mUpdateAndFetchLayout is created, because initProvider installs the
        // providers on it.
        initProvider();
    }

    private void playVideo() {

        final boolean smartPlay = GroupSettings.getInstance().isEnabled();
        // Nothing plays unless the group setting is enabled.
        if (!smartPlay) {
            return;
        }

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mChatListView.getLayoutManager();
        int firstVP = linearLayoutManager.findFirstVisibleItemPosition();
        int lastVP = linearLayoutManager.findLastVisibleItemPosition();

        // Plays the first combination card whose top has scrolled no more than 180 dp above the
        // list. At density 2 that limit is -360 px: a card at top -300 plays, while one at -400 is
        // skipped and the next visible item is checked.
        for (int i = firstVP ; i <= lastVP ; i++) {
            View itemView = linearLayoutManager.findViewByPosition(i);
            // 播放第一个顶部滑出屏幕不超过 180dp 的视频卡片
            if (itemView instanceof WaGroupStreamCombinationCard && itemView.getTop() > - UiUtils.dpToPx(180)) {
                ((WaGroupStreamCombinationCard) itemView).play();
                break;
            }
        }
    }

    public void stopPlay() {
        mChatListView.stopPlay();
    }

    /**
     * 构建群聊 Provider
     */
    private void initProvider() {
        // Both providers copy cardId into sortKey before the base sort runs, so their ordering
        // follows card ids.
        ListDataSource<RecommendCard> updateDataSource = new ListDataSource<RecommendCard>() {
            @Override
            protected void sortList(ArrayList<SortableItem> array) {
                for (SortableItem item : array) {
                    RecommendCard recommendCard = (RecommendCard) item;
                    recommendCard.sortKey = recommendCard.cardId;
                }
                super.sortList(array);
            }
        };

        updateDataSource.setSource(new PageFetcher<RecommendCard>() {
            @Override
            public void fetchPage(long sortKey, final ResultCallback<ArrayList<RecommendCard>> callback) {
                ApiClient.getUncached(combineUpdateUrl(sortKey), new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(Exception ex, String result) {
                        // A network error or an empty response is reported as a null page.
                        // Otherwise the body is parsed as an update page, which records its first
                        // card id.
                        if (ex != null || SessionParser.isEmptyResponse(result)) {
                            callback.onResult(null);
                        } else {
                            formatData(result, callback, true);
                        }
                    }
                });
            }

            @Override
            public boolean tryFetch(long sortKey, ResultCallback<ArrayList<RecommendCard>> callback) {
                return false;
            }

            @Override
            public boolean isAscending() {
                return false;
            }
        });

        PagedDataLoader<RecommendCard> nextDataSource = new PagedDataLoader<RecommendCard>() {
            @Override
            protected void sortList(ArrayList<SortableItem> array) {
                for (SortableItem item : array) {
                    RecommendCard recommendCard = (RecommendCard) item;
                    recommendCard.sortKey = recommendCard.cardId;
                }
                super.sortList(array);
            }
        };

        nextDataSource.setSource(new PageFetcher<RecommendCard>() {
            @Override
            public void fetchPage(long sortKey, final ResultCallback<ArrayList<RecommendCard>> callback) {
                ApiClient.getUncached(combineNextUrl(sortKey), new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(Exception ex, String result) {
                        // A downward page is parsed with isUpdate false, which records last_count
                        // instead of the first card id.
                        if (ex != null || SessionParser.isEmptyResponse(result)) {
                            callback.onResult(null);
                        } else {
                            formatData(result, callback, false);
                        }
                    }
                });
            }

            @Override
            public boolean tryFetch(long sortKey, ResultCallback<ArrayList<RecommendCard>> callback) {
                return false;
            }

            @Override
            public boolean isAscending() {
                return false;
            }
        });
        // The first downward request starts at the largest possible id, so it asks for
        // start_lego_id=9223372036854775807.
        nextDataSource.setCursor(Long.MAX_VALUE);

        mUpdateAndFetchLayout.setProviders(updateDataSource, nextDataSource);
    }

    /**
     *  向下加载
     **/
    public String combineNextUrl(long sortKey) {
        // With user id 42, sortKey 1000 and mLastLegoId 1500, this appends
        // "42&start_lego_id=1000&orient=down&limit=10&last_lego_id=1500" to mUrl.
        return mUrl + UserManager.getInstance().getUserId() + "&start_lego_id=" + sortKey + "&orient=down&limit=10&last_lego_id=" + mLastLegoId;
    }

    /**
     *  向上更新
     **/
    public String combineUpdateUrl(long sortKey) {
        // Unlike the downward URL, this sends no limit and no last_lego_id.
        return mUrl + UserManager.getInstance().getUserId() + "&start_lego_id=" + sortKey + "&orient=up";
    }


    /**
     * 去往评论详情页面
     **/
    private void goCommend(final RecommendCard card, final ReplyComment reply) {
        // Shows the detail view and hands it the reply 300 ms after it reports shown. The two
        // statistics calls below run at once and do not wait for the view.
        final GroupNotificationDetailView groupNotificationDetailView = new GroupNotificationDetailView(getContext(), card);
        TalkUiManager.getInstance().showViewWithListener(groupNotificationDetailView, new ActionCallbacks.ActionCallback(){
            @Override
            public void onShown() {
                super.onShown();
                TalkUiManager.getInstance().postDelayed(new BaseTask() {
                    @Override
                    public void execute() {
                        groupNotificationDetailView.setOutCommendModel(reply);
                    }
                }, 300);
            }
        });
        StatisticsCenter.getInstance().reportLegoClick(card, AppSettings.getUid(), card.cardId);
        StatisticsCenter.getInstance().reportLegoClickEnd(card);

    }

    @Override
    protected void onModelChanged(Object model) {

    }

    private boolean initData() {
        boolean autoRefresh = false;
        // The first call starts the update and shows loading. Every later call, from re-attaching
        // or from the refresh interceptor, only redraws the existing rows.
        if (!mInit) {
            mUpdateAndFetchLayout.update();
            mLoadingLayout.showLoading();
            mInit = true;
            autoRefresh = true;
        } else {
            if (mRecycleAdapter != null) {
                mRecycleAdapter.notifyDataSetChanged();
            }
        }
        return autoRefresh;
    }

    public void refresh() {
        // Shows the refresh indicator before starting the same update a pull would trigger.
        mUpdateAndFetchLayout.setRefreshing(true);
        mUpdateAndFetchLayout.update();
    }

    public void showUpdateTipView(String text) {
        setTopUpdateText(text);
        setFloatUpdateText(text);
        // Starts the 5-second window during which scrolling does not hide the floating tip.
        mShowUpdateTipsTime = System.currentTimeMillis();
    }

    private boolean isInAnimation = false;
    public void hideFloatUpdateTipView() {
        // The grace window is cleared even when a fade is already running.
        mShowUpdateTipsTime = 0;
        if (isInAnimation) {
            return;
        }
        isInAnimation = true;
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        // One-second fade. The view becomes GONE only when the fade ends, and only then can a new
        // hide start.
        alphaAnimation.setDuration(1000);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mFloatUpdateTipView.setVisibility(GONE);
                isInAnimation = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mFloatUpdateTipView.startAnimation(alphaAnimation);
    }

    public void setTopUpdateText(String text) {
        // An empty or null text hides the top tip and detaches it as the list header. Any other
        // text shows it and installs it as the header.
        if (TextUtils.isEmpty(text)) {
            mTopUpdateTipView.setVisibility(GONE);
            mChatListView.removeHeaderView();
        } else {
            mTopUpdateTipView.setVisibility(VISIBLE);
            mChatListView.setHeaderView(mTopUpdateTipView);
        }
        mTopUpdateTipView.setText(text);
    }

    public void setFloatUpdateText(String text) {
        if (TextUtils.isEmpty(text)) {
            mFloatUpdateTipView.setVisibility(GONE);
        } else {
            mFloatUpdateTipView.setVisibility(VISIBLE);
        }
        mFloatUpdateTipView.setText(text);
    }

    @Override
    public void onFirstPage(boolean isEmpty, boolean hasError) {
        // An error shows the error state. Otherwise the empty state follows isEmpty, and a
        // non-empty first page scrolls back to the top.
        if (hasError) {
            mLoadingLayout.showError();
        } else {
            mLoadingLayout.setEmptyVisible(isEmpty);
            if (!isEmpty) {
                mChatListView.scrollToPosition(0);
            }
        }
    }

    @Override
    public void onUpdate(ArrayList<RecommendCard> list, boolean isRefresh) {
        // Any new update clears the top tip, even when it brings no cards.
        setTopUpdateText("");
        if (list.isEmpty()) {
            return;
        }
        if (isRefresh) {
            // On a refresh the old rows are dropped before the new page is inserted at the top.
            mRecycleAdapter.clear();
        }
        // Records the newest card id again, matching what formatData stored for this update page.
        mLastLegoId = list.get(0).cardId;
        mRecycleAdapter.addAll(0, RecommendManager.toGroups(list));
        mChatListView.smoothScrollToPosition(0);
    }

    @Override
    public void onNextPage(ArrayList<RecommendCard> list, boolean hasMore) {
        if (list != null && !list.isEmpty()) {
            mRecycleAdapter.addAll(RecommendManager.toGroups(list));
        }
        // For example, a downward response with last_count 7 shows "更新了7条帖子" in both tips.
        if (mLastCount > 0) {
            showUpdateTipView("更新了" + mLastCount + "条帖子");
        }
    }

    @Override
    public void onNextErr() {

    }

    @Override
    public void onUpdateErr() {

    }

    /**
     * Parses result.sessions into cards and drops entries the parser returns null for. On a
     * JSONException the callback gets null.
     */
    public void formatData(String result, ResultCallback<ArrayList<RecommendCard>> callback, boolean isUpdate) {
        ArrayList<RecommendCard> list = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(result);
            // Cards are read from result.sessions. A missing last_count yields 0 through optInt,
            // so no tip is shown.
            JSONObject groupResult = jsonObject.optJSONObject("result");
            JSONArray jsonArray = groupResult.optJSONArray("sessions");
            JSONObject obj;
            RecommendCard model;
            for (int i = 0 ; i < jsonArray.length() ; i ++) {
                obj = jsonArray.getJSONObject(i);
                model = SessionParser.parseSession(obj);
                if (model != null) {
                    list.add(model);
                }
            }
            // 记录本次更新的第一条帖子 id
            if (isUpdate && list.size() > 0) {
                mLastLegoId = list.get(0).cardId;
            }
            // 记录本次刷新之后新更新的帖子的数目
            if (!isUpdate) {
                mLastCount = groupResult.optInt("last_count");
            }
            callback.onResult(list);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onResult(null);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The first attach triggers the initial load through initData.
        initData();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The floating tip is measured at 135 x 26 dp only while visible. The state layout always
        // fills the whole view.
        if (mFloatUpdateTipView.getVisibility() == VISIBLE) {
            UiUtils.measureExact(mFloatUpdateTipView, UiUtils.dpToPx(135), UiUtils.dpToPx(26));
        }

        UiUtils.measureExact(mLoadingLayout, width, height);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Centers the floating tip horizontally, 12 dp below the top. For example, widths of 1080
        // px and 270 px give left = 405.
        int left = (getMeasuredWidth() - mFloatUpdateTipView.getMeasuredWidth()) / 2;
        UiUtils.layoutAt(mFloatUpdateTipView, left, UiUtils.dpToPx(12));

        UiUtils.layoutAt(mLoadingLayout, 0, 0);
    }

    /**
     * A pill that shows an 18 dp icon followed by a label, with the pair centered as a group.
     */
    class UpdateTipView extends FrameLayout {

        private ImageView icon;
        private TextView label;
        /**
         * Kept so onMeasure can size the label to the exact pixel width of this text.
         */
        private String text;

        public UpdateTipView(@NonNull Context context) {
            super(context);
            icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.CENTER);
            addView(icon);

            label = new TextView(context);
            label.setTextColor(Color.WHITE);
            label.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
            addView(label);
        }

        public void setText(String text) {
            label.setText(text);
            this.text = text;
        }

        public void setIcon(int resId) {
            icon.setImageResource(resId);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = 0;
            // A height size of 0 in the spec falls back to 40 dp.
            if (MeasureSpec.getSize(heightMeasureSpec) > 0) {
                h = MeasureSpec.getSize(heightMeasureSpec);
            } else {
                h = UiUtils.dpToPx(40);
            }

            UiUtils.measureExact(icon, UiUtils.dpToPx(18), UiUtils.dpToPx(18));
            UiUtils.measureExact(label, TextHelper.measureTextWidth(label.getPaint(), text), h);
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The gap between icon and label is 1/60 of the width. For example, at width 1080 the
            // gap is 18; with a 36 px icon and a 300 px label, iconLeft = (1080 - 36 - 300 - 18) /
            // 2 = 363 and labelLeft = 363 + 18 + 36 = 417.
            int space = getMeasuredWidth() / 60;
            int iconLeft = (getMeasuredWidth() - icon.getMeasuredWidth() - label.getMeasuredWidth() - space) / 2;
            int iconTop = (getMeasuredHeight() - icon.getMeasuredHeight()) / 2;
            UiUtils.layoutAt(icon, iconLeft, iconTop);

            int labelLeft = iconLeft + space + icon.getMeasuredWidth();
            int labelTop = (getMeasuredHeight() - label.getMeasuredHeight()) / 2;
            UiUtils.layoutAt(label, labelLeft, labelTop);
        }
    }
}
