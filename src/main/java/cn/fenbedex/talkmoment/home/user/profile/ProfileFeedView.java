/*
 * Shows a user's profile card above that user's list of moment cards, with an action bar on top.
 * Attaching to a window fetches the profile, and the result fills both the header and the action
 * bar. The feed loads only for a friend or the current user; for anyone else the list is cleared
 * and the header shows a locked state. Two fetchers on the same list endpoint page in opposite
 * directions and report back through the PagingListener callbacks, which change the list adapter.
 * Card actions raised by the list are handled by a ListBridge built in the constructor.
 */
package cn.fenbedex.talkmoment.home.user.profile;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.FlaggedResultCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendManager;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationDetailView;
import cn.fenbedex.talkmoment.chat.list.LikeFavoriteApi;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.group.GroupCardData;
import cn.fenbedex.talkmoment.group.ListBridge;
import cn.fenbedex.talkmoment.group.WaGroupStreamListView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.profile.data.PagingListener;
import cn.fenbedex.talkmoment.home.user.profile.data.WaUpdateAndFetchLayout;
import cn.fenbedex.talkmoment.home.user.ugc.WaEditUGCView;

import java.util.ArrayList;

import unnamed.ApiClient;
import unnamed.ConfirmDialog;
import unnamed.PageFetcher;
import unnamed.PagedDataLoader;
import unnamed.ReplyComment;
import unnamed.SessionParser;
import unnamed.StatusBarUtil;
import unnamed.UiUtils;
import unnamed.UserManager;

/**
 * 用户 Profile 详情页视图，展示用户信息卡片和其发布的片段 Feed 流。
 *
 * <p>内部使用 {@link UserProfileView} 作为列表头部，配合
 * {@link WaUpdateAndFetchLayout} 实现 Feed 流的加载；
 * 处理好友权限校验逻辑（非好友非自己的用户将显示锁定页）。
 * <p>布局：{@link ProfileActionBar}（顶部操作区） + {@link WaUpdateAndFetchLayout}（下方 Feed）
 */
public class ProfileFeedView extends FrameLayout implements PagingListener<RecommendCard> {

    /** Profile 请求是否已成功加载 */
    private boolean hasLoadedProfile = false;

    /**
     * Reassigned from the list view inside the delete branches right before it is scanned.
     */
    private WaRecycleAdapter streamAdapter;

    /**
     * Guards fetchProfile. It is false while a profile request is running, so a pull-to-refresh or
     * a re-attach cannot start a second request.
     */
    private boolean refreshIdle = true;

    /**
     * Status bar color saved in onAttachedToWindow and restored in onDetachedFromWindow.
     */
    int savedUiFlags = -1;

    private int profileUserId;
    /**
     * The stream list's own adapter, so the paging callbacks change the displayed rows directly.
     */
    private WaRecycleAdapter feedAdapter;
    private WaUpdateAndFetchLayout<RecommendCard> updateLayout;
    private UserProfileView headerView;
    private WaGroupStreamListView streamListView;

    private ProfileActionBar actionBar;

    public ProfileFeedView(@NonNull Context context, int userId) {
        super(context);

        profileUserId = userId;

        setBackgroundColor(0xffffffff);

        headerView = new UserProfileView(context, userId);

        ListBridge listBridge = new ListBridge() {
            @Override
            public void dispatchEvent(int type, Object data) {
                // Type 17 asks for confirmation first. The server delete starts only from the
                // dialog's OK callback, and the row is removed only when that delete reports back.
                if (type == 17) {// 确认后删除片段
                    final ConfirmDialog confirmDialog = TalkUiManager.getInstance().createActionPopup();
                    // When no popup can be created, the delete is skipped without any message.
                    if (confirmDialog == null) return;

                    confirmDialog.setContentText("确定要删除吗").setOkClickListener(new ErrorCallback() {
                        @Override
                        public void onError(Exception e) {
                            final Long lego = (Long) data;

                            FansGroupManager.getInstance().deleteLego(lego, new ResultCallback() {
                                @Override
                                public void onResult(Object o) {
                                    //刷新一下列表
                                    streamAdapter = streamListView.getAdapter();
                                    // Linear scan by card id that removes the first match and
                                    // stops. If several rows share an id, the later ones stay.
                                    for (int i = 0; i < streamAdapter.size(); i++) {
                                        if (((GroupCardData)streamAdapter.get(i)).recommendData.cardId == lego) {
                                            streamAdapter.remove(i);
                                            break;
                                        }
                                    }
                                }
                            });
                        }
                    }).show();

                } else if (type == 19) {// 片段已删除
                    // Type 19 only removes the matching row locally, with no server call.
                    long cardId = (long) data;
                    streamAdapter = streamListView.getAdapter();
                    //刷新一下列表
                    for (int i = 0; i < streamAdapter.size(); i++) {
                        if (((GroupCardData)streamAdapter.get(i)).recommendData.cardId == cardId) {
                            streamAdapter.remove(i);
                            break;
                        }
                    }
                } else if (type == 21) {// 举报片段
                    Long legoId = (Long) data;
                    // Only onComplete is handled here, and it shows a success toast.
                    LikeFavoriteApi.getInstance().reportLego(legoId, new LikeFavoriteApi.ReportCallback() {
                        @Override
                        public void onComplete() {
                            TalkUiManager.getInstance().showDarkToast("举报成功");
                        }
                    });
                } else if (type == 24) {// 收藏 / 取消收藏
                    final RecommendCard card = (RecommendCard) data;

                    final Long cardId = card.cardId;
                    // The detail's muted flag holds the favorite state, and its current value
                    // tells toggleFavorite which way to switch.
                    final boolean isFavorite = card.detail.isMuted();

                    LikeFavoriteApi.getInstance().toggleFavorite(cardId, isFavorite, new ResultCallback() {
                        @Override
                        public void onResult(Object o) {
                            // A null result leaves the flag unchanged and shows no toast.
                            if (o == null) return;

                            String str = "收藏成功";

                            // The local flag follows the switch: true becomes false with the
                            // unfavorite toast, and false becomes true with the favorite toast.
                            if(isFavorite) {//之前已经收藏了，此时，就是取消收藏
                                card.detail.setMuted(false);
                                str = "取消收藏成功";
                            }else{
                                card.detail.setMuted(true);
                            }
                            TalkUiManager.getInstance().showDarkToast(str);
                        }
                    });
                } else if (type == 1) {
                    final RecommendCard lego = (RecommendCard) data;
                    // Type 1 hands the whole card to the fans-group manager for sharing.
                    FansGroupManager.getInstance().shareCard(lego);
                }else if (type == 15) {//评论某个片段
                    // Commenting needs both a login and a completed profile. Each missing step
                    // opens its own prompt and stops here.
                    if (!UserManager.getInstance().isLoggedIn()) {
                        UserManager.getInstance().showLogin();
                        return;
                    }
                    if (!UserManager.getInstance().isLoggedInWithProfile()) {
                        UserManager.getInstance().checkLogin();
                        return;
                    }

                    // For this type the event data is a ReplyComment. Its card is opened in a
                    // detail view marked as a moment.
                    RecommendCard lego = ((ReplyComment) data).recommend;
                    GroupNotificationDetailView vc = new GroupNotificationDetailView(getContext(), lego);
                    vc.setIsMoment(true);
                    TalkUiManager.getInstance().showViewWithListener(vc, null);
                } else if (type == 27) {// 编辑某条片段
                    RecommendCard lego = (RecommendCard) data;

                    WaEditUGCView vc = new WaEditUGCView(getContext(), listGroup, lego, true);
                    // The edit view is shown with its own UGC callback as the listener.
                    TalkUiManager.getInstance().showViewWithListener(vc, vc.getUGCViewCallback());
                }
            }
        };

        listBridge.canForward = true;
        streamListView = new WaGroupStreamListView(context, listBridge);

        feedAdapter = streamListView.getAdapter();
        // The profile card becomes the list header, so it scrolls together with the cards.
        streamListView.setHeaderView(headerView);

        updateLayout = new WaUpdateAndFetchLayout<>(context, streamListView);

        addView(updateLayout);

        feedAdapter = streamListView.getAdapter();

        // Added after the refresh layout. onLayout puts it at the top and the feed below it.
        actionBar = new ProfileActionBar(context);
        addView(actionBar);

        // Only the current user's own page gets a title.
        if (profileUserId == AppSettings.getUid()) {
            actionBar.setTitle("个人主页");
        }

        updateLayout.setProviderListener(this);
        // Pull-to-refresh calls fetchProfile and returns true. The feed then reloads only through
        // fetchProfile's friend-or-self check.
        updateLayout.setRefreshListener(new WaUpdateAndFetchLayout.RefreshInterceptor() {
            @Override
            public boolean intercept() {
                fetchProfile();
                return true;
            }
        });

        setupProviders();
    }

    /**
     * Builds two fetchers that request the same user list with a limit of 10 from a given cursor.
     * The update one is ascending and uses orient up. The paging one is descending, uses orient
     * down, and is wrapped in a PagedDataLoader. tryFetch returns false in both.
     */
    private void setupProviders() {
        final RecommendFeedAdapter updateAdapter = new RecommendFeedAdapter();

        updateAdapter.setSource(new PageFetcher<RecommendCard>() {
            @Override
            public void fetchPage(long cursor, final ResultCallback<ArrayList<RecommendCard>> callback) {
                final String url = "https://chatbot.api.example/converse/group/user/moment/session/list?uid=" + profileUserId + "&start_lego_id=" + cursor + "&orient=up&limit=" + 10;
                ApiClient.getUncached(url, new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(Exception e, String content) {
                        // A network error or an empty response is passed to the callback as null,
                        // not as an empty list.
                        if (e != null || SessionParser.isEmptyResponse(content)) {
                            callback.onResult(null);
                            return;
                        }

                        ArrayList<RecommendCard> recommendCards = SessionParser.parseSessions(content);
                        callback.onResult(recommendCards);
                    }
                });

            }

            @Override
            public boolean tryFetch(long cursor, ResultCallback<ArrayList<RecommendCard>> callback) {
                return false;
            }

            @Override
            public boolean isAscending() {
                return true;
            }
        });

        PagedDataLoader<RecommendCard> pageProvider = new PagedDataLoader<>();
        pageProvider.setSource(new PageFetcher<RecommendCard>() {

            @Override
            public boolean tryFetch(long cursor, ResultCallback<ArrayList<RecommendCard>> callback) {
                return false;
            }

            @Override
            public boolean isAscending() {
                return false;
            }

            @Override
            public void fetchPage(long cursor, final ResultCallback<ArrayList<RecommendCard>> callback) {
                final String url = "https://chatbot.api.example/converse/group/user/moment/session/list?uid=" + profileUserId + "&start_lego_id=" + cursor + "&orient=down&limit=" + 10;
                ApiClient.getUncached(url, new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(Exception e, String content) {
                        if (e != null || SessionParser.isEmptyResponse(content)) {
                            callback.onResult(null);
                            return;
                        }

                        ArrayList<RecommendCard> recommendCards = SessionParser.parseSessions(content);
                        callback.onResult(recommendCards);
                    }
                });

            }
        });

        // A start cursor of Long.MAX_VALUE places the first descending page above every possible
        // card id.
        pageProvider.setCursor(Long.MAX_VALUE);

        updateLayout.setProviders(updateAdapter, pageProvider);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Every attach refetches the profile. The idle flag stops this from overlapping a refresh
        // that is already running.
        fetchProfile();
        savedUiFlags = StatusBarUtil.statusBarColor;
        // The status bar is made white while the view is shown. The cast requires the context to
        // be an Activity.
        StatusBarUtil.setStatusBarColor((Activity) getContext(), 0xFFFFFFFF);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        StatusBarUtil.setStatusBarColor((Activity) getContext(), savedUiFlags);
    }

    private void fetchProfile() {
        if (refreshIdle == false) {
            return;
        }

        // The spinner is shown before the request. Every exit path of the callback either hides it
        // or leaves hiding it to updateLayout.update.
        updateLayout.setRefreshing(true);
        refreshIdle = false;

        ProfileApi.fetchProfile(profileUserId, new FlaggedResultCallback<WaProfileRequestModel, String>() {
            @Override
            public void onResult(final WaProfileRequestModel result, String status) {
                // Idle is set back first, so a failed or rejected fetch still allows the next
                // refresh.
                refreshIdle = true;

                if (result == null) {
                    stopRefreshing();
                    return;
                }


                // A non-null status is shown as a red toast, and the model is ignored even though
                // it exists.
                if (status != null) {
                    TalkUiManager.getInstance().showRedToast(status);
                    stopRefreshing();
                    return;
                }

                hasLoadedProfile = true;

                // UI changes are posted as a task instead of being made inside the callback.
                TalkUiManager.getInstance().post(new BaseTask() {
                    @Override
                    public void execute() {
                        headerView.setModel(result);
                        actionBar.setModel(result);
                        // 若为好友或自己，启动 Feed 加载；
                        // 否则清空 Feed 数据并显示锁定状态，只显示 Profile 卡片
                        boolean isSelf = result.mUserModel.getUserId() == AppSettings.getUid();
                        // Same friend-or-self rule as ProfileActionBar.setModel, so the buttons
                        // shown and the access to the feed agree.
                        if (result.mFriendStatus == 1 || isSelf) {
                            updateLayout.update();
                        } else {
                            // Locked: cards from an earlier load are cleared and the spinner is
                            // stopped here, because no update call will end it.
                            feedAdapter.clear();
                            headerView.showLockedState();
                            updateLayout.setRefreshing(false);
                        }
                    }
                });

            }
        });
    }

    private void stopRefreshing() {
        TalkUiManager.getInstance().post(new BaseTask() {
            @Override
            public void execute() {
                updateLayout.setRefreshing(false);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The action bar gets the full width and an unspecified height spec, so it picks its own
        // height. The feed gets exactly the rest, for example 1920 - 144 = 1776px.
        actionBar.measure(widthMeasureSpec, 0);
        UiUtils.measureExact(updateLayout, width, height - actionBar.getMeasuredHeight());
        setMeasuredDimension(width, height);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(actionBar, 0, 0);
        UiUtils.layoutAt(updateLayout, 0, actionBar.getMeasuredHeight());
    }

    @Override
    public void onFirstPage(boolean isEmpty, boolean isErr) {
        // An error leaves the empty-state display unchanged. Otherwise an empty first page shows
        // the header's empty state and a non-empty one hides it.
        if (isErr) {
            return;
        }

        if (isEmpty) {
            headerView.showEmptyState();
        } else {
            headerView.hideEmptyState();
        }
    }

    @Override
    public void onNextPage(ArrayList<RecommendCard> newDatas, boolean isErr) {
        // A null or empty page adds nothing.
        if (newDatas == null || newDatas.isEmpty()) {
            return;
        }

        // Cards are wrapped into group rows and appended at the end.
        feedAdapter.addAll(RecommendManager.toGroups(newDatas));
    }

    @Override
    public void onNextErr() {

    }

    @Override
    public void onUpdate(ArrayList<RecommendCard> newDatas, boolean isErr) {
        // An empty update returns before anything changes, even when isErr is set.
        if (newDatas.isEmpty()) {
            return;
        }

        // With isErr set, existing rows are cleared first, so the list holds only this batch.
        if (isErr) {
            feedAdapter.clear();
        }

        headerView.hideEmptyState();
        // New rows are inserted at index 0, above the existing ones.
        feedAdapter.addAll(0, RecommendManager.toGroups(newDatas));
    }

    @Override
    public void onUpdateErr() {

    }
}
