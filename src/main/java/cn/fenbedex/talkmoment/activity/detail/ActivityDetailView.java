/*
 * Assembles the activity detail page from three stacked children: a pull-to-refresh list with
 * header, cards and a loading footer; a floating action button near the bottom; and
 * ActivityBackView on top. ActivityFeedController loads pages for the activity id and hands each
 * result to onData, which appends rows, marks the end, offers a retry, or replaces the rows after
 * a pull-to-refresh. Card actions raised by list rows arrive in ListBridge.dispatchEvent as
 * numeric event types. The action button's label and handler depend on the activity's time window
 * and, for "game" activities, on getState. Posting and voting first require a login, a profile
 * and, for an activity whose mIsVisible is false, membership of its group.
 */
package cn.fenbedex.talkmoment.activity.detail;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.VoteWebView;
import cn.fenbedex.talkmoment.activity.WaActivityModel;
import cn.fenbedex.talkmoment.card_feature.flow.TopicFlowCallbacks;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendManager;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationDetailView;
import cn.fenbedex.talkmoment.chat.list.LikeFavoriteApi;
import cn.fenbedex.talkmoment.framework.yang.recycleview.LoadingFooterView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaPullRecycleView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.group.GroupCardData;
import cn.fenbedex.talkmoment.group.ListBridge;
import cn.fenbedex.talkmoment.group.WaGroupStreamListView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.ugc.WaEditUGCView;

import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ConfirmDialog;
import unnamed.DebouncedClickListener;
import unnamed.ListContracts;
import unnamed.ReplyComment;
import unnamed.UiUtils;
import unnamed.UserManager;

import zmcn.fenbedex.zm.R;

public class ActivityDetailView extends FrameLayout implements ListContracts.DataListener {
    /**
     * Placed above the cards as the list header; refreshData asks it to reload its details.
     */
    private ActivityDetailHeader headerView; // 头部组件

    private WaGroupStreamListView streamListView;
    private WaPullRecycleView pullRecycleView;

    /**
     * Pages the activity's cards; this view registers as its listener, so each load ends in
     * onData.
     */
    private ActivityFeedController feedController; // 数据源
    /**
     * Taken from streamListView; the delete handlers in dispatchEvent cast its items to
     * GroupCardData.
     */
    private WaRecycleAdapter adapter;
    private LoadingFooterView footerView; // 底部加载动画组件

    private TextView actionButton;

    private ActivityBackView backView;
    /**
     * Kept so fetchVoteId and the membership checks can read the activity id and group after
     * construction.
     */
    private WaActivityModel activityModel;

    /**
     * Fetches the vote id first. fetchVoteId delivers the id through the callback's onError with a
     * null exception, and that call opens the vote page built from the activity content and the
     * id.
     */
    private void showVoteResult(WaActivityModel activityModel){
        fetchVoteId(new ArgErrorCallback<Integer>() {
            @Override
            public void onError(Exception err, Integer v) {
                VoteWebView voteWebView = new VoteWebView(getContext(), activityModel.mContent, v);
                TalkUiManager.getInstance().showView(voteWebView);
            }
        });
    }

    /**
     * Opens the post editor bound to this activity with no fan group. A result of 0 from the
     * editor triggers a refresh so a new post can appear in the list.
     */
    private void showUGCEditor(WaActivityModel activityModel){
        WaEditUGCView ugcView = new WaEditUGCView(getContext(), (FansGroup)null);
        ugcView.setActivityModel(activityModel);
        ugcView.setCallback(new ResultCallback<Integer>() {
            @Override
            public void onResult(Integer result) {
                // 下拉刷新
                if(result == 0){
                    // The spinner is turned on before reloading so onData sees isRefreshing,
                    // clears the old rows and then stops the spinner.
                    pullRecycleView.setRefreshing(true);
                    refreshData();
                }
            }
        });
        TalkUiManager.getInstance().showView(ugcView);
    }

    // 页面初始化
    public ActivityDetailView(@NonNull Context context, final WaActivityModel model){
        super(context);

        activityModel = model;

        this.setBackgroundColor(UiUtils.getColorCompat(R.color.lv_bg));

        // 设置列表头部
        headerView = new ActivityDetailHeader(context);
        headerView.bind(model);

        // Routes card actions from the list by event type. Each branch casts extra to the type
        // that event carries: a Long card id for 17, 21 and 19, a RecommendCard for 24, 1 and 27,
        // and a ReplyComment for 15.
        ListBridge listBridge = new ListBridge() {
            @Override
            public void dispatchEvent(int type, final Object extra) {
                if (type == 17) {
                    ConfirmDialog actionPopup = TalkUiManager.getInstance().createActionPopup();
                    if (actionPopup == null) {
                        return;
                    }
                    // Deletion only starts after the user confirms in the popup. If no popup can
                    // be created, the event is dropped without deleting anything.
                    actionPopup.setContentText("确定要删除吗").setOkClickListener(new ErrorCallback() {
                        @Override
                        public void onError(Exception err) {
                            final Long cardId = (Long) extra;

                            FansGroupManager.getInstance().deleteActivityLego(model.mId, cardId, new ResultCallback<String>() {
                                @Override
                                public void onResult(String retStr) {
                                    // A non-null string from the delete call is shown as an error
                                    // message. A null string means success, and only the first
                                    // adapter row whose card id matches is removed.
                                    if (retStr != null) {
                                        TalkUiManager.getInstance().showResultToast(retStr);
                                    } else {
                                        for (int i = 0; i < adapter.size(); ++i) {
                                            GroupCardData data = (GroupCardData) adapter.get(i);
                                            if (data.recommendData.cardId == cardId) {
                                                adapter.remove(i);
                                                break;
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }).show();
                } else if (type == 21) {
                    Long cardId = (Long) extra;
                    LikeFavoriteApi.getInstance().reportLego(cardId, new LikeFavoriteApi.ReportCallback() {
                        @Override
                        public void onComplete() {
                            TalkUiManager.getInstance().showDarkToast("举报成功");
                        }
                    });
                } else if (type == 24) {
                    final RecommendCard card = (RecommendCard)extra;

                    final Long cardId = card.cardId;
                    // The card's muted flag is read as the current favorite state, so the toggle
                    // request sends the state being left.
                    final boolean isFavorite = card.detail.isMuted();
                    LikeFavoriteApi.getInstance().toggleFavorite(cardId, isFavorite, new ResultCallback() {
                        @Override
                        public void onResult(Object err) {
                            // Only a non-null result flips the local flag and shows the toast; a
                            // null result returns without any message.
                            if (err == null) return;

                            String msg = "收藏成功";
                            if (isFavorite) {
                                msg = "取消收藏成功";
                                card.detail.setMuted(false);
                            } else {
                                card.detail.setMuted(true);
                            }
                            TalkUiManager.getInstance().showResultToast(msg);
                        }
                    });
                } else if (type == 1) {
                    RecommendCard cardData = (RecommendCard) extra;
                    FansGroupManager.getInstance().shareCard(cardData);
                } else if (type == 15) {
                    // Commenting needs a login and then a completed profile; either check that
                    // fails sends the user to that step and drops the event.
                    if (!UserManager.getInstance().isLoggedIn()) {
                        UserManager.getInstance().showLogin();
                        return;
                    }
                    if (!UserManager.getInstance().isLoggedInWithProfile()) {
                        UserManager.getInstance().checkLogin();
                        return;
                    }
                    RecommendCard extraCard = ((ReplyComment)extra).recommend;
                    GroupNotificationDetailView groupNotificationDetailView = new GroupNotificationDetailView(getContext(), extraCard);
                    TalkUiManager.getInstance().showViewWithListener(groupNotificationDetailView, null);
                } else if (type == 27) {
                    RecommendCard extraCard = (RecommendCard)extra;
                    WaEditUGCView ugcView = new WaEditUGCView(getContext(), (FansGroup) null, extraCard, true);
                    // Reopens the editor for an existing card; the editor supplies its own
                    // callback for the shown view.
                    TalkUiManager.getInstance().showViewWithListener(ugcView, ugcView.getUGCViewCallback());

                } else if (type == 19) {
                    // Removes the first row for this card id from the list only; no request is
                    // made here.
                    Long extraId = (Long)extra;
                    for (int i = 0; i < adapter.size(); ++i) {
                        GroupCardData d = (GroupCardData)adapter.get(i);
                        if (d.recommendData.cardId == extraId){
                            adapter.remove(i);
                            break;
                        }
                    }
                }
            }
        };
        listBridge.canComment = true;

        // The list view doubles as the RecyclerView that the back view watches for scroll offsets.
        streamListView = new WaGroupStreamListView(context, listBridge);
        adapter = streamListView.getAdapter();
        streamListView.setHeaderView(headerView);
        adapter = streamListView.getAdapter();

        // 设置分页数据加载容器
        pullRecycleView = new WaPullRecycleView(context, streamListView);
        pullRecycleView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });
        addView(pullRecycleView);

        // 设置数据源
        feedController = new ActivityFeedController(model.mId);
        feedController.addListener(this);

        // 设置底部加载动画视图
        footerView = new LoadingFooterView(context);
        // The footer's action asks the controller for another load, which is how a retry after a
        // failed page is carried out.
        footerView.setActionInterface(new TopicFlowCallbacks.ActionCallback() {
            @Override
            public void onAction() {
                feedController.load();
            }
        });
        streamListView.setFooterView(footerView);

        actionButton = new TextView(context);
        actionButton.setText("发帖参加");
        actionButton.setTextColor(0xFFFFFFFF);
        actionButton.setGravity(Gravity.CENTER);
        actionButton.setTextSize(16);

        actionButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                // Same gate as the comment event: no login opens the login screen, and a login
                // without a profile goes to the profile check.
                if (UserManager.getInstance().isLoggedIn() == false) {
                    UserManager.getInstance().showLogin();
                    return;
                }
                if (!UserManager.getInstance().isLoggedInWithProfile()) {
                    UserManager.getInstance().checkLogin();
                    return;
                }

                // Activities with mIsVisible false need group membership before posting, so
                // membership is checked asynchronously first.
                if (model.mIsVisible == false) {
                    FansGroupManager.checkMemberStatus(activityModel.mGroup, AppSettings.getUid(),
                            new ResultCallback<Boolean>() {
                                @Override
                                public void onResult(Boolean data) {
                                    String errMsg = null;
                                    // A null answer means the check failed and only a network
                                    // error toast is shown. False means the user is not a member:
                                    // a toast asks them to join, the group page opens with a join
                                    // prompt, and its callback sends to the group session and then
                                    // opens the editor.
                                    if (data == null) {
                                        errMsg = "网络错误，请稍后重试";
                                    } else if (data == false) {
                                        errMsg = "请先加入该圈子";
                                        FansGroupManager.openGroupFromId(getContext(), activityModel.mGroup, new ErrorCallback() {
                                            @Override
                                            public void onError(Exception err) {
                                                FansGroupManager.getInstance().sendToSession(activityModel.mGroup);
                                                showUGCEditor(model);
                                            }
                                        }, "加入该圈子就可以参加了~");
                                    } else {
                                        // A member goes straight to the editor, and errMsg stays
                                        // null so no toast is shown.
                                        errMsg = null;
                                        showUGCEditor(model);
                                    }

                                    if (errMsg != null) {
                                        TalkUiManager.getInstance().showResultToast(errMsg);
                                    }
                                }
                            }
                    );
                    return;
                }

                showUGCEditor(model);
            }
        });

        // Rounded gradient background with a 21dp radius, which is half the 42dp button height set
        // in onMeasure.
        actionButton.setBackground(UiUtils.createGradientDrawable(UiUtils.dpToPxRounded(21), 0xFFFFDC5A, 0xFFF76B1C));
        addView(actionButton);

        // Hides the button when the activity has not started or has already ended. Example: a
        // start time one hour from now is greater than the current time, so the button is gone.
        if (model.mStartTime > System.currentTimeMillis() || model.mEndTime < System.currentTimeMillis()) {
            actionButton.setVisibility(GONE);
        }

        // 设置返回键
        backView = new ActivityBackView(context);
        backView.setRecycleView(streamListView);
        addView(backView);

        // For "game" activities the state decides the button. State 0 hides it. States 1, 2 and 3
        // make it visible even if the time check above hid it. State 1 repeats the posting flow,
        // state 2 votes with the same login and membership gate, and state 3 shows results without
        // any checks. Any other state leaves the earlier setup as it is.
        if ("game".equals(model.mActivityType) == true) {
            if (model.getState() == 0) {
                actionButton.setVisibility(GONE);
            } else if (model.getState() == 1) {
                actionButton.setVisibility(VISIBLE);

                actionButton.setText("发帖参加");
                actionButton.setBackground(UiUtils.createGradientDrawable(UiUtils.dpToPxRounded(21), 0xFFFFDC5A, 0xFFF76B1C));
                actionButton.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View view) {
                        if (UserManager.getInstance().isLoggedIn() == false) {
                            UserManager.getInstance().showLogin();
                            return;
                        }
                        if (!UserManager.getInstance().isLoggedInWithProfile()) {
                            UserManager.getInstance().checkLogin();
                            return;
                        }

                        if (model.mIsVisible == false) {
                            FansGroupManager.checkMemberStatus(activityModel.mGroup, AppSettings.getUid(),
                                    new ResultCallback<Boolean>() {
                                        @Override
                                        public void onResult(Boolean data) {
                                            String errMsg = null;
                                            if (data == null) {
                                                errMsg = "网络错误，请稍后重试";
                                            } else if (data == false) {
                                                errMsg = "请先加入该圈子";

                                                FansGroupManager.openGroupFromId(getContext(), activityModel.mGroup, new ErrorCallback() {
                                                    @Override
                                                    public void onError(Exception err) {
                                                        FansGroupManager.getInstance().sendToSession(activityModel.mGroup);
                                                        showUGCEditor(model);
                                                    }
                                                }, "加入该圈子就可以参加了~");
                                            } else {
                                                errMsg = null;
                                                showUGCEditor(model);
                                            }

                                            if (errMsg != null) {
                                                TalkUiManager.getInstance().showResultToast(errMsg);
                                            }
                                        }
                                    }
                            );
                            return;
                        }

                        showUGCEditor(model);
                    }
                });
            } else if (model.getState() == 2) {
                actionButton.setVisibility(VISIBLE);
                actionButton.setText("去投票");
                actionButton.setBackground(UiUtils.createGradientDrawable(UiUtils.dpToPxRounded(21), 0xFF18A5FF, 0xFF117BFD));
                actionButton.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View view) {
                        if (UserManager.getInstance().isLoggedIn() == false) {
                            UserManager.getInstance().showLogin();
                            return;
                        }
                        if (!UserManager.getInstance().isLoggedInWithProfile()) {
                            UserManager.getInstance().checkLogin();
                            return;
                        }

                        if (model.mIsVisible == false) {
                            FansGroupManager.checkMemberStatus(activityModel.mGroup, AppSettings.getUid(),
                                    new ResultCallback<Boolean>() {
                                        @Override
                                        public void onResult(Boolean data) {
                                            String errMsg = null;
                                            if (data == null) {
                                                errMsg = "网络错误，请稍后重试";
                                            } else if (data == false) {
                                                errMsg = "请先加入该圈子";

                                                FansGroupManager.openGroupFromId(getContext(), activityModel.mGroup, new ErrorCallback() {
                                                    @Override
                                                    public void onError(Exception err) {
                                                        FansGroupManager.getInstance().sendToSession(activityModel.mGroup);
                                                        showVoteResult(model);
                                                    }
                                                }, "加入该圈子就可以投票了~");
                                            } else {
                                                errMsg = null;
                                                showVoteResult(model);
                                            }

                                            if (errMsg != null) {
                                                TalkUiManager.getInstance().showResultToast(errMsg);
                                            }
                                        }
                                    }
                            );
                            return;
                        }

                        showVoteResult(model);
                    }
                });
            } else if (model.getState() == 3) {
                actionButton.setVisibility(VISIBLE);
                actionButton.setText("查看比赛结果");
                actionButton.setBackground(UiUtils.createGradientDrawable(UiUtils.dpToPxRounded(21), 0xFFB74FCD, 0xFF2F08D2));
                actionButton.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View view) {
                        showVoteResult(model);
                    }
                });
            }
        }


    }

    /**
     * Requests the vote record for this activity id. A nonzero err_no shows a vote-in-preparation
     * toast, and a missing result object returns silently. Otherwise the id is passed as
     * onError(null, id), which is the success path that showVoteResult relies on.
     */
    public void fetchVoteId(final ArgErrorCallback<Integer> callback) {
        ApiClient.get("https://chatbot.api.example/group/activity/vote/get/by/id?id=" + activityModel.mId, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception err, String body) {
                try {
                    // A null or non-JSON body throws here, and the catch shows a network error toast.
                    JSONObject json = new JSONObject(body);
                    // optInt yields 0 when err_no is absent, so a body without the key is treated
                    // as success.
                    int errNo = json.optInt("err_no");
                    if (errNo != 0) {
                        String msg = "投票正在准备中，马上就好~";
                        TalkUiManager.getInstance().showResultToast(msg);
                        return;
                    }
                    JSONObject resultJson = json.optJSONObject("result");
                    if (resultJson == null) {
                        return;
                    }
                    // A result without an id yields 0, and that 0 is still passed to the callback.
                    int voteId = resultJson.optInt("id");
                    callback.onError(null, voteId);
                } catch (Exception e) {
                    TalkUiManager.getInstance().showResultToast("网络错误，请稍后重试");
                }
            }
        });
    }

    /**
     * Resets the controller and footer before loading, so the load starts again from the first
     * page and the footer drops any end or retry state. The header also reloads in the same pass.
     */
    public void refreshData() {
        feedController.reset();
        footerView.resetState();
        headerView.loadDetails();
        feedController.load();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // A height spec of 0 means unspecified; ActivityBackView ignores it and sizes itself from
        // its status bar and button height.
        backView.measure(widthMeasureSpec, 0);

        // The list fills the whole view, so the back view and the action button float over it.
        UiUtils.measureExact(pullRecycleView, width, height);
        UiUtils.measureExact(actionButton, UiUtils.dpToPx(296), UiUtils.dpToPx(42));

        setMeasuredDimension(width, height);
    }

    /**
     * The back view and the list share the top-left origin. The button is centered horizontally
     * and sits 16dp above the bottom. Example: width 1080 with a 888px button gives a left edge of
     * 96.
     */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(backView, 0, 0);
        UiUtils.layoutAt(pullRecycleView, 0, 0);
        UiUtils.layoutAt(actionButton, (getMeasuredWidth() - actionButton.getMeasuredWidth()) / 2, getMeasuredHeight() - actionButton.getMeasuredHeight() - UiUtils.dpToPx(16));
    }

    /**
     * Required by ListContracts.DataListener; this view does nothing on a state change and relies
     * on onData alone.
     */
    public void onStateChanged(boolean hasData, boolean hasMore) {
    }

    /**
     * Also required by the listener interface; a load start needs no UI change here because the
     * footer and refresh spinner are driven elsewhere.
     */
    public void onLoadStart() {
    }

    /**
     * A null list means the load failed, so the footer offers a retry. An empty list means no more
     * pages. Any other list is appended. A load that came from a refresh always ends the refresh,
     * and clears the old rows unless the load failed.
     */
    public void onData(ArrayList data) {
        if (pullRecycleView.isRefreshing()) {
            if (data != null) {
                adapter.clear();
            }
            pullRecycleView.setRefreshing(false);
        }

        if (data == null) {
            footerView.showRetry();
        } else if (data.isEmpty()) {
            footerView.showEnd();
        } else {
            // Wraps the cards as GroupCardData rows, which the delete handlers in dispatchEvent
            // match by recommendData.cardId.
            adapter.addAll(RecommendManager.toGroups(data));
        }
    }
}
