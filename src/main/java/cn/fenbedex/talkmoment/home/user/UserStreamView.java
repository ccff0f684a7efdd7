/*
 * Abstract feed view that pages card data from a SessionFeed, which subclasses supply, into a
 * WaGroupStreamListView. The list sits inside a StateLayout that shows loading, error and empty
 * states, and can be wrapped in a pull-to-refresh container. loadData restarts the feed and
 * attaches one listener. Each page reaches setListViewData, which converts it to group items and
 * appends them on the UI thread; checkLoadMore then asks the feed for the next page once the
 * footer row is visible. Actions raised by list items come through the ListBridge's dispatchEvent
 * as integer codes, and their branches call group, favorite or report APIs, open popups, or remove
 * a card from the adapter. In group mode a CommentInputView lies over the list: currentComment
 * holds the reply target, onSizeChanged reveals the input when the ThresholdChecker fires, and
 * sendComment shows the reply locally before posting it.
 */
package cn.fenbedex.talkmoment.home.user;

import unnamed.StringUtils;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.flow.TopicFlowCallbacks;
import cn.fenbedex.talkmoment.card_feature.flow.TopicFlowStateView;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationDetailView;
import cn.fenbedex.talkmoment.chat.ChatPayload;
import cn.fenbedex.talkmoment.chat.MessageUtils;
import cn.fenbedex.talkmoment.chat.data.ChatItemModel2;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;
import cn.fenbedex.talkmoment.chat.list.LikeFavoriteApi;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.media.MediaControl;
import cn.fenbedex.talkmoment.framework.media.MediaPlayerListener;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaPullRecycleView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.group.GroupCardData;
import cn.fenbedex.talkmoment.group.ListBridge;
import cn.fenbedex.talkmoment.group.WaGroupStreamBasicCard;
import cn.fenbedex.talkmoment.group.WaGroupStreamCombinationCard;
import cn.fenbedex.talkmoment.group.WaGroupStreamListView;
import cn.fenbedex.talkmoment.home.user.fansgroup.CommentInputView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.profile.ProfileApi;
import cn.fenbedex.talkmoment.home.user.ugc.WaEditUGCView;
import cn.fenbedex.talkmoment.lab.chat.WaLabChatModel;
import cn.fenbedex.talkmoment.widget.ListPopup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ConfirmDialog;
import unnamed.ClickGuard;
import unnamed.GroupSettings;
import unnamed.ListContracts;
import cn.fenbedex.corelib.core.Logger2;
import unnamed.PreferenceStore;
import unnamed.ReplyComment;
import unnamed.StateConfig;
import unnamed.StateLayout;
import unnamed.StatisticsCenter;
import unnamed.ThresholdChecker;
import unnamed.UiUtils;
import unnamed.UserManager;

import zmcn.fenbedex.zm.R;

/**
 * Subclasses supply the feed, the empty-state look, the pull setting and how a changed card is
 * redrawn. The constructor calls createDataSource and, through initViews, isPullEnabled and
 * configureEmptyView, so these overrides run before any subclass field initializers have run.
 */
public abstract class UserStreamView extends FrameLayout {
    /**
     * Consulted only when pinning a card that is not yet pinned: if false, a toast is shown and no
     * request is sent. Unpinning ignores it.
     */
    public boolean canPin = true;
    /**
     * Called with null by event 18 just before that item is removed from the adapter.
     */
    public ResultCallback numberChangedListener;
    public WaGroupStreamListView listView;
    /**
     * When false, each successful page marks the feed exhausted, and the footer row is never
     * attached. No further pages are then requested by scrolling.
     */
    protected boolean autoRefresh = true;
    /**
     * Replaced by reset. loadData clears its listeners and resets it before each load, so only the
     * newest listener receives pages.
     */
    protected SessionFeed dataSource;
    /**
     * Forwards a count timestamp to DataChangeListener.onTimeChanged when a listener is set.
     */
    protected SessionFeed.CountCallback tickListener = new SessionFeed.CountCallback() {
        @Override
        public void onCount(long timestamp) {
            if (dataChangeListener != null) {
                dataChangeListener.onTimeChanged(timestamp);
            }
        }
    };
    /**
     * Taken from listView during initViews. Several event handlers read it again from listView
     * before using it.
     */
    protected WaRecycleAdapter adapter;
    /**
     * Attached as the last row of the list. checkLoadMore treats this row coming into view as the
     * signal for the next page, and its text shows the end, login-limit or join state.
     */
    protected TopicFlowStateView footerView;
    /**
     * The only child besides the input view. It holds the list, or the pull container around it,
     * and switches between loading, error, empty and content.
     */
    protected StateLayout statusView;
    protected ListBridge listBridge;
    /**
     * Kept so reset can build a fresh feed from the same constructor arguments.
     */
    private Object[] args;
    private ThresholdChecker keyboardHelper;
    /**
     * Created only when isGroupMode is true. The measure, layout and size-change handlers skip it
     * while it is null.
     */
    private CommentInputView inputView;
    private WaPullRecycleView pullRefreshView;
    private ResultCallback scoreChangeListener;
    private ResultCallback topChangeListener;
    private ResultCallback<Boolean> dataEmptyListener;
    private FansGroup groupModel;
    private DataChangeListener dataChangeListener;
    private ItemClickListener itemClickListener;
    /**
     * Boolean preference under a fixed key, defaulting to false. While false, every idle scroll
     * looks for a card that qualifies for the random-post tip.
     */
    private PreferenceStore anonymityJudgedStore;

    /**
     * The feed must exist before initViews runs, because initViews calls loadData at once when
     * pull-to-refresh is off.
     */
    public UserStreamView(Context context, Object... args) {
        super(context);
        this.args = args;

        anonymityJudgedStore = new PreferenceStore(context, "sp_anonymity_judged", 3, false);

        dataSource = createDataSource(args);

        initViews(context);
    }

    /**
     * Builds the view tree: the bridge, then the list and its footer, then the status layout
     * around the list or pull container, then the optional input view. Load and scroll callbacks
     * are wired along the way.
     */
    private void initViews(Context context) {
        setClipChildren(false);
        keyboardHelper = new ThresholdChecker(context);
        setEnabled(false);
        // The bridge must exist before the list view, which receives it in its constructor.
        initListBridge();
        listView = new WaGroupStreamListView(context, listBridge);
        footerView = new TopicFlowStateView(context);
        // Tapping the footer requests the next page unless a subclass reports itself busy.
        footerView.setActionInterface(new TopicFlowCallbacks.ActionCallback() {
            @Override
            public void onAction() {
                if (isBusy()) {
                    return;
                }

                if (dataSource != null) {
                    dataSource.load();
                }
            }
        });

        // Work happens only when scrolling comes to rest: the paging check, starting media in the
        // first view that qualifies, and the one-time random-post tip.
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    checkLoadMore();

                    playVisibleMedia();

                    if (!anonymityJudgedStore.getBoolean()) {
                        showRandomPostTip();
                    }
                }
            }
        });

        adapter = listView.getAdapter();

        // The default empty state uses the list_empty icon and no message. configureEmptyView may
        // change both before the config is applied.
        final StateConfig stateConfig = new StateConfig();
        stateConfig.iconRes = R.drawable.list_empty;
        stateConfig.message = "";
        configureEmptyView(stateConfig);

        statusView = new StateLayout(context);

        // Retry from the error state shows loading again and restarts from the first page.
        statusView.setOnRetryListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                statusView.showLoading();

                loadData();
            }
        });

        // With pull-to-refresh, the first load is left to refresh() or a pull gesture. Without it,
        // loading starts as soon as the view is built.
        if (isPullEnabled()) {
            pullRefreshView = new WaPullRecycleView(context, listView);

            // A pull gesture reloads from the start. The old rows stay visible until the new page
            // arrives; setListViewData clears them then, while the spinner is still showing.
            pullRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadData();
                }
            });

            statusView.setContent(pullRefreshView);
        } else {
            statusView.setContent(listView);
        }

        statusView.setConfig(stateConfig);

        addView(statusView);

        if (!isPullEnabled()) {
            loadData();
        }

        // Added after statusView so the input view is drawn above the list. The three send paths
        // pass type 0 for typed text, 1 for inserted content and 2 for a picked image.
        if (isGroupMode()) {
            inputView = new CommentInputView(getContext());
            inputView.setSendListener(new CommentInputView.SendListener() {
                @Override
                public boolean onSend(String message) {
                    return sendComment(message, 0);
                }

                @Override
                public boolean onContentInserted(String message) {
                    return sendComment(message, 1);
                }

                @Override
                public boolean onImagePicked(String message) {
                    return sendComment(message, 2);
                }
            });
            addView(inputView);
        }
    }

    /**
     * Returns false and does nothing when no reply target has been chosen. Otherwise it builds a
     * ReplyComment authored by the current user and appends it to the target card's labels. It
     * also raises the card's read time and redraws the card before the server call, so the reply
     * appears at once.
     */
    private boolean sendComment(String message, int type) {
        if (currentComment != null) {
            RecommendCard card = currentComment.recommend;

            ReplyComment mComment = new ReplyComment();

            ChatPayload payload = new ChatPayload();

            mComment.author = UserManager.getInstance().buildUserInfoModel();
            // Type 0 sends the text as given. Type 1 wraps it as image JSON with a fixed summary.
            // Any other type is parsed into several payloads.
            if (type == 0) {
                payload.text = message;
                payload.type = "text";
                payload.summary = message;
                mComment.message = payload;
            } else if (type == 1) {
                payload.type = "image";
                payload.text = MessageUtils.toImageJson(message);
                payload.summary = "[图片]";
                mComment.message = payload;
            } else {
                // On this path the message stays unset and each parsed payload becomes a separate
                // entry in replies.
                List<ChatPayload> list = MessageUtils.parseMessages(message, true);
                for (ChatPayload item: list) {
                    mComment.replies.add(new ChatListModel(new WaLabChatModel(item)));
                }
            }

            // The new reply keeps the same addressee as the comment that was tapped.
            mComment.replyTo = currentComment.replyTo;

            card.labels.add(mComment);

            // Raised by one for each local reply; for example, a read time of 4 becomes 5.
            card.detail.setReadTime(card.detail.getReadTime() + 1);

            refreshItem();

            // Type 2 posts the raw input string. Types 0 and 1 post payload.text, which for type 1
            // is the JSON wrapper rather than the input.
            if (type == 2) {
                postComment(message, currentComment, mComment);
            } else {
                postComment(payload.text, currentComment, mComment);
            }

            return true;
        }

        return false;
    }

    /**
     * Called once from the constructor and again on every reset, each time with the constructor
     * arguments.
     */
    protected abstract SessionFeed createDataSource(Object... args);

    protected abstract void configureEmptyView(StateConfig config);

    /**
     * Called after a pin, essence or favorite change has been applied to the card model, to redraw
     * that card.
     */
    protected abstract void updateItem(RecommendCard card);

    /**
     * Read twice inside initViews, once to pick the container and once to decide on an immediate
     * load, so it has to return the same value both times.
     */
    protected abstract boolean isPullEnabled();

    /**
     * Defaults to true, which builds the input view and uses the inline reply path for event 15.
     * When false, a comment tap opens the group notification detail instead.
     */
    protected boolean isGroupMode() {
        return true;
    }

    /**
     * While true, footer taps and footer-triggered paging make no request.
     */
    protected boolean isBusy() {
        return false;
    }

    /**
     * Detaches the old feed's listeners before replacing it. It then clears the rows, shows
     * loading, and tells dataEmptyListener the list is not empty. Last, it builds a new feed from
     * the stored args and loads the first page.
     */
    protected void reset() {
        if (dataSource != null) {
            dataSource.clearListeners();
        }

        if (adapter != null) {
            listView.release();
            adapter.clear();
        }

        footerView.showCurrentState();

        if (statusView != null) {
            statusView.showLoading();
        }

        if (dataEmptyListener != null) {
            dataEmptyListener.onResult(false);
        }

        dataSource = createDataSource(args);

        loadData();
    }

    /**
     * Removes only the first row whose card id matches. It then checks paging again, since the
     * footer may now be in view, and updates the empty state and dataEmptyListener. When nothing
     * is left, the footer text is cleared.
     */
    protected void removeItem(RecommendCard card) {
        for (int i = 0; i < adapter.size(); i++) {
            GroupCardData item = (GroupCardData)adapter.get(i);
            if (item.recommendData.cardId == card.cardId) {
                adapter.remove(i);

                checkLoadMore();

                statusView.setEmptyVisible(adapter.size() == 0);

                if (dataEmptyListener != null) {
                    dataEmptyListener.onResult(adapter.isEmpty());
                }

                if (adapter.isEmpty()) {
                    footerView.clearText();
                }

                break;
            }
        }
    }

    /**
     * Protected so subclasses can install their own bridge. The default routes each item event
     * code to one branch. The type of data depends on the code: a Long card id for 17, 19 and 21;
     * a RecommendCard for 1, 22, 23, 24, 27 and 28; a ReplyComment for 15; a ChatItemModel2 for
     * 25; an adapter item for 18.
     */
    protected void initListBridge() {
        listBridge = new ListBridge() {
            @Override
            public void dispatchEvent(int eventType, final Object data) {
                if (eventType == 0) {
                    // Event 0 records a statistics event with the data as text, then notifies
                    // itemClickListener.
                    StatisticsCenter.getInstance().onEventWithAttribute(getContext(), "search_theme", ""+data);
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick();
                    }
                } else if (eventType == 17) {
                    // Event 17 needs a dialog. If the UI manager cannot create one, the delete is
                    // dropped with no message.
                    ConfirmDialog dialogView = TalkUiManager.getInstance().createActionPopup();
                    if (dialogView == null) {
                        return;
                    }
                    dialogView.setContentText("确定要删除吗").setOkClickListener(new ErrorCallback() {
                        @Override
                        public void onError(Exception exception) {
                            // Runs only after the user confirms. The row is removed in the server
                            // callback, matched by card id against the adapter read again from the
                            // list.
                            final Long cardId = (Long)data;
                            FansGroupManager.getInstance().deleteLego(cardId, new ResultCallback() {
                                @Override
                                public void onResult(Object result) {
                                    adapter = listView.getAdapter();
                                    for (int i = 0; i < adapter.size(); i++) {
                                        GroupCardData item = (GroupCardData)adapter.get(i);

                                        if (item.recommendData.cardId == cardId) {
                                            adapter.remove(i);

                                            checkLoadMore();

                                            break;
                                        }
                                    }
                                }
                            });
                        }
                    }).show();
                } else if (eventType == 19) {
                    // Event 19 removes the matching row locally, with no server call and no
                    // empty-state update.
                    final Long cardId = (Long)data;

                    for (int i = 0; i < adapter.size(); i++) {
                        GroupCardData item = (GroupCardData)adapter.get(i);

                        if (item.recommendData.cardId == cardId) {
                            adapter.remove(i);

                            break;
                        }
                    }
                } else if (eventType == 21) {
                    final Long cardId = (Long)data;

                    // Event 21 sends a report for the card id and shows a toast when the call
                    // completes.
                    LikeFavoriteApi.getInstance().reportLego(cardId, new LikeFavoriteApi.ReportCallback() {
                        @Override
                        public void onComplete() {
                            TalkUiManager.getInstance().showDarkToast("举报成功");
                        }
                    });
                } else if (eventType == 22) {
                    final RecommendCard card = (RecommendCard)data;
                    final Long cardId = card.cardId;
                    // A positive toppedAt means the card is pinned. For example, toppedAt 0 gives
                    // pinFlag 0, a pin request that canPin must allow; any positive value gives
                    // pinFlag 1, an unpin that is always sent. setLegoTop receives whether the
                    // card is pinned now.
                    final int pinFlag = card.detail.getRoleInfo().getToppedAt() > 0 ? 1 : 0;
                    if (pinFlag == 1) {

                    } else {
                        if (!canPin) {
                            TalkUiManager.getInstance().showResultToast("置顶位已满");
                            return;
                        }
                    }
                    FansGroupManager.getInstance().setLegoTop(pinFlag != 0, cardId, listBridge.listGroup.groupId, new ResultCallback() {
                        @Override
                        public void onResult(Object result) {
                            // A null result means the request failed, and the card is left
                            // unchanged.
                            if (result == null) {
                                return;
                            }

                            final String msg;
                            if (pinFlag != 0) {
                                card.detail.getRoleInfo().setToppedAt(0L);
                                msg = "取消置顶成功";
                            } else {
                                // Pinning records the local clock as toppedAt. Unpinning resets it
                                // to 0, which the next toggle reads as not pinned.
                                card.detail.getRoleInfo().setToppedAt(System.currentTimeMillis());
                                msg = "置顶成功";
                            }

                            card.detail.notifyChanged();

                            updateItem(card);

                            TalkUiManager.getInstance().showResultToast(msg);

                            // topChangeListener hears only about successful changes, and always
                            // gets true, whether the card was pinned or unpinned.
                            if (topChangeListener != null) {
                                topChangeListener.onResult(true);
                            }
                        }
                    });
                } else if (eventType == 23) {
                    final RecommendCard card = (RecommendCard)data;
                    final Long cardId = card.cardId;
                    // Event 23 toggles essence in the same way, using selectedAt, with no slot
                    // limit. The model changes only after a non-null result.
                    final int selectFlag = card.detail.getRoleInfo().getSelectedAt() > 0 ? 1 : 0;
                    FansGroupManager.getInstance().setLegoSelect(selectFlag != 0, cardId, listBridge.listGroup.groupId, new ResultCallback() {
                        @Override
                        public void onResult(Object result) {
                            if (result == null) {
                                return;
                            }

                            String msg;
                            if (selectFlag == 0) {
                                card.detail.getRoleInfo().setSelectedAt(System.currentTimeMillis());
                                card.detail.notifyChanged();
                                msg = "设置精华成功";
                            } else {
                                card.detail.getRoleInfo().setSelectedAt(0L);
                                msg = "取消精华成功";
                                card.detail.notifyChanged();
                            }

                            updateItem(card);

                            TalkUiManager.getInstance().showResultToast(msg);
                        }
                    });
                } else if (eventType == 24) {
                    final RecommendCard card = (RecommendCard)data;
                    final Long cardId = card.cardId;
                    // Event 24 uses the card's muted flag as its favorite state. The flag is
                    // flipped locally only after the server returns a non-null result.
                    final boolean favorited = card.detail.isMuted();
                    LikeFavoriteApi.getInstance().toggleFavorite(cardId, favorited, new ResultCallback() {
                        @Override
                        public void onResult(Object result) {
                            if (result == null) {
                                return;
                            }

                            String msg;
                            if (favorited) {
                                card.detail.setMuted(false);
                                msg = "取消收藏成功";
                            } else {
                                card.detail.setMuted(true);
                                msg = "收藏成功";
                            }

                            updateItem(card);

                            TalkUiManager.getInstance().showResultToast(msg);
                        }
                    });
                } else if (eventType == 1) {
                    RecommendCard card = (RecommendCard)data;
                    FansGroupManager.getInstance().shareCard(card);
                } else if (eventType == 18) {
                    // Event 18 is deferred through post so the removal runs after the current
                    // dispatch. It removes the item object itself rather than matching ids, then
                    // either shows the empty state or checks paging.
                    TalkUiManager.getInstance().post(new BaseTask(data) {
                        @Override
                        public void execute() {
                            if (numberChangedListener != null) {
                                numberChangedListener.onResult(null);
                            }
                            adapter = listView.getAdapter();
                            adapter.remove(data);

                            if (adapter.size() == 0) {
                                statusView.setEmptyVisible(adapter.isEmpty());
                                footerView.clearText();

                                if (dataEmptyListener != null) {
                                    dataEmptyListener.onResult(adapter.isEmpty());
                                }
                            } else {
                                checkLoadMore();
                            }
                        }
                    });
                } else if (eventType == 15) {
                    // Event 15 requires login first; a false result from ensureLoggedIn ends
                    // handling.
                    if (!UserManager.getInstance().ensureLoggedIn()) {
                        return;
                    }
                    // 评论
                    if (!isGroupMode()) {
                        // Outside group mode, a comment tap never opens the inline input. A public
                        // group opens the detail at once. Otherwise membership is checked using
                        // the card detail's subtitle and the current uid: a null answer shows a
                        // network error, and false asks the user to join.
                        if (data instanceof ReplyComment) {
                            currentComment = (ReplyComment)data;

                            if (FansGroupManager.isPublicGroup(listBridge.listGroup, currentComment.recommend, null)) {
                                openGroupNotificationDetail();

                                return;
                            } else {

                                FansGroupManager.checkMemberStatus(currentComment.recommend.detail.getSubtitle(), (long) AppSettings.getUid(), new ResultCallback<Boolean>() {
                                    @Override
                                    public void onResult(Boolean isMember) {
                                        String err = null;
                                        if (isMember == null) {
                                            err = "网络错误，请稍后重试";
                                        } else {
                                            if (!isMember) {
                                                err = "请先加入该圈子";
                                            } else {
                                                openGroupNotificationDetail();
                                            }
                                        }

                                        if (err != null) {
                                            TalkUiManager.getInstance().showResultToast(err);
                                        }
                                    }
                                });

                                // Click statistics are sent only on the non-public path, before
                                // the membership answer comes back.
                                StatisticsCenter.getInstance().reportLegoClick(currentComment.recommend, AppSettings.getUid(), currentComment.recommend.cardId);
                                StatisticsCenter.getInstance().reportLegoClickEnd(currentComment.recommend);
                            }

                            return;
                        }
                    }

                    // The inline reply path needs the group set through setGroupModel; without it
                    // the tap is ignored.
                    if (listBridge.listGroup == null) {
                        return;
                    }

                    if (data instanceof ReplyComment) {
                        // Set before the checks below, so when the keyboard later opens
                        // onSizeChanged knows a reply was requested.
                        inputPending = true;
                        currentComment = (ReplyComment)data;
                        WaUserInfoModel replyTo = currentComment.replyTo;
                        if (replyTo != null) {
                            if (!UserManager.getInstance().isLoggedIn()) {
                                UserManager.getInstance().showLogin();
                                return;
                            }

                            if (!UserManager.getInstance().isLoggedInWithProfile()) {
                                UserManager.getInstance().checkLogin();

                                return;
                            }
                            // Tapping a reply addressed to the current user opens a copy/delete
                            // menu instead of replying. Delete removes the reply from the card and
                            // on the server, then redraws the card.
                            if (replyTo.getUserId() == AppSettings.getUid()) {
                                ListPopup listPopup = new ListPopup(getContext());
                                listPopup.setList(new String[]{"复制","删除"});
                                listPopup.setSelectListener(new ListPopup.OnItemSelectListener() {
                                    @Override
                                    public void onItemSelected(int position, String data) {
                                        switch (position) {
                                            case 0:
                                                ClickGuard.copyToClipboard(getContext(), "回复", currentComment.message.summary);
                                                break;
                                            case 1:
                                                currentComment.recommend.labels.remove(currentComment);
                                                FansGroupManager.deleteCommentFromMsg(currentComment);
                                                refreshItem();
                                                break;
                                        }
                                    }
                                });
                                listPopup.show();

                                return;
                            }
                            inputView.setHint("回复" + replyTo.getNickName() + ":");
                        } else {
                            inputView.setHint("评论一下吧:");
                        }

                        // A group that is not public and not verified sends the user to join it
                        // instead of opening the input.
                        if (!FansGroupManager.isPublicGroup(listBridge.listGroup, currentComment.recommend, null) && !listBridge.listGroup.verified) {
                            TalkUiManager.getInstance().showResultToast("请先加入圈子~");
                            FansGroupManager.getInstance().openGroupWithDefaults(getContext(), listBridge.listGroup);
                        } else {
                            // The reply input opens after 500 ms and is keyed by the identity hash
                            // of the target comment.
                            TalkUiManager.getInstance().postDelayed(new BaseTask() {
                                @Override
                                public void execute() {
                                    inputView.startReply(System.identityHashCode(currentComment));
                                }
                            }, 500);
                        }
                    }
                } else if (eventType == 25) {
                    // Event 25 passes the item's getUnreadCount value as the user id, both to the
                    // profile page and, for special users, to the moderation menu.
                    ChatItemModel2 user = (ChatItemModel2) data;

                    if (FansGroupManager.getInstance().isSpecialUser()) {
                        showUserMenu(user);
                    } else {
                        ProfileApi.openFansGroup(getContext(), user.getUnreadCount());
                    }
                } else if (eventType == 27) {
                    final RecommendCard card = (RecommendCard)data;

                    // Event 27 opens the UGC editor popup for the card within the current group.
                    WaEditUGCView ugcView = new WaEditUGCView(getContext(), listBridge.listGroup, card, true);

                    TalkUiManager.getInstance().showPopup(ugcView, ugcView.getUGCViewCallback());
                } else if (eventType == 28) {
                    // Event 28 removes the matching row locally and checks paging again, with no
                    // server call.
                    adapter = listView.getAdapter();

                    long cardId = ((RecommendCard)data).cardId;
                    for (int i = 0; i < adapter.size(); i++) {
                        GroupCardData item = (GroupCardData)adapter.get(i);

                        if (item.recommendData.cardId == cardId) {
                            adapter.remove(i);
                            checkLoadMore();

                            break;
                        }
                    }
                } else if (eventType == 29) {
                    // Event 29 joins the group. On success it marks the group verified locally, so
                    // later comment taps skip the join prompt, and notifies the session for that
                    // group id.
                    FansGroupManager.getInstance().openGroupWithCallback(getContext(), listBridge.listGroup, null, new ResultCallback<String>() {
                        @Override
                        public void onResult(String errMessage) {
                            if (errMessage != null) {
                                TalkUiManager.getInstance().showResultToast(errMessage);
                            } else {
                                TalkUiManager.getInstance().showDarkToast("加入成功~");

                                listBridge.listGroup.verified = true;

                                FansGroupManager.getInstance().sendToSession(listBridge.listGroup.groupId);
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * Depends on currentComment being set; opens the notification detail for that comment's card.
     */
    private void openGroupNotificationDetail() {
        GroupNotificationDetailView detailView = new GroupNotificationDetailView(getContext(), currentComment.recommend);
        TalkUiManager.getInstance().showViewWithListener(detailView, null);
    }

    /**
     * Shows nothing until setGroupModel has been called. The menu appears only after the
     * member-status request comes back with err_no 0.
     */
    private void showUserMenu(final ChatItemModel2 item) {
        if (groupModel == null) {
            return;
        }

        fetchMemberStatus(groupModel.groupId, item.getUnreadCount(), new ArgErrorCallback<JSONObject>() {
            @Override
            public void onError(Exception exception, JSONObject status) {

                ListPopup listPopup = new ListPopup(getContext());
                ArrayList<String> itemList = new ArrayList<>();
                itemList.add(item.getTitle() + "的主页");
                itemList.add("增加信用值");
                itemList.add("减少信用值");

                listPopup.setList(itemList);
                listPopup.setSelectListener(new ListPopup.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(int position, String data) {
                        // Position 0 opens the user's page. The other rows are matched by their
                        // label text, so the switch labels must stay the same as the strings added
                        // above.
                        if (position == 0) {
                            ProfileApi.openFansGroup(getContext(), item.getUnreadCount());
                            return;
                        }

                        switch (data) {
                            case "增加信用值":
                                try {
                                    JSONObject params = new JSONObject();
                                    params.put("uid", item.getUnreadCount());
                                    // The credit-up call posts the uid as JSON without retry,
                                    // while the credit-down call below sends it in a GET query.
                                    // Both count as success only if isSuccessResponse accepts the
                                    // reply.
                                    ApiClient.postNoRetry("https://api.service.example/group/user/excellent/post", params.toString(), new ApiClient.ResultCallback() {
                                        @Override
                                        public void onResult(Exception exception, String content) {
                                            if (!isSuccessResponse(exception, content)) {
                                                TalkUiManager.getInstance().showRedToast("网络错误，请稍后重试~");
                                                return;
                                            }
                                            TalkUiManager.getInstance().showDarkToast("增加成功");
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                break;
                            case "减少信用值":
                                ApiClient.get("https://api.service.example/group/user/excellent/delete?uid=" + item.getUnreadCount(), new ApiClient.ResultCallback() {
                                    @Override
                                    public void onResult(Exception exception, String content) {
                                        if (!isSuccessResponse(exception, content)) {
                                            TalkUiManager.getInstance().showRedToast("网络错误，请稍后重试~");
                                            return;
                                        }
                                        TalkUiManager.getInstance().showDarkToast("减少成功");
                                    }
                                });
                                break;

                            default:
                                break;
                        }

                    }
                });

                listPopup.show();
            }
        });
    }

    /**
     * Builds the status query from the group id and uid. The callback fires only if the response
     * parses and err_no is 0, and it gets a null exception and the result object. Network errors,
     * parse errors and nonzero codes produce no callback.
     */
    private void fetchMemberStatus(String groupId, int uid, final ArgErrorCallback<JSONObject> callback) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("https://api.service.example/group/member/status?")
                .append("group=").
                append(groupId).
                append("&").
                append("uid=").
                append(uid);

        Logger2.log("max: activemember url:" + urlBuilder.toString());
        ApiClient.get(urlBuilder.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception exception, String content) {
                try {
                    JSONObject respJson = new JSONObject(content);
                    int errno = respJson.optInt("err_no");
                    if (errno == 0) {
                        JSONObject resultJson = respJson.optJSONObject("result");
                        long createdAt = resultJson.optLong("created_at");
                        callback.onError(null, resultJson);
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * True only for a non-null body whose integer err_no is 0. A missing field or malformed JSON
     * counts as failure. For example, err_no 0 gives true and err_no 5 gives false.
     */
    private static boolean isSuccessResponse(Exception exception, String content) {
        if (exception != null || content == null) {
            return false;
        }
        try {
            return new JSONObject(content).getInt("err_no") == 0;
        } catch (JSONException e) {
            return false;
        }
    }

    public int getListViewScrollY() {
        return listView.getRecycleViewScrollY();
    }

    /**
     * Flags the reply's group card data as needing an update and binds it to its card view again.
     * Combination cards also refresh their footer view.
     */
    private void refreshItem() {
        currentComment.group.needsUpdate = true;
        currentComment.group.getCard().setModel(currentComment.group);
        WaGroupStreamBasicCard card = currentComment.group.getCard();
        if (card instanceof WaGroupStreamCombinationCard) {
            ((WaGroupStreamCombinationCard) card).getFooterView().refresh();
        }
    }

    public ListBridge getListBridge() {
        return listBridge;
    }

    /**
     * Also becomes the bridge's listGroup, which the comment, pin, essence and join events
     * read.
     */
    public void setGroupModel(FansGroup groupModel) {
        // Also kept here for showUserMenu, which returns early while it is null.
        this.groupModel = groupModel;
        listBridge.listGroup = groupModel;
    }

    public void setNumberChangedListener(ResultCallback listener) {
        this.numberChangedListener = listener;
    }

    /**
     * Does nothing when GroupSettings is disabled. Otherwise it starts only the first visible view
     * that can play and whose top is less than 180 dp above the list top: a view at -100 dp plays,
     * one at -200 dp is passed over. MediaControl is checked before MediaPlayerListener for each
     * view.
     */
    private void playVisibleMedia() {
        if (!GroupSettings.getInstance().isEnabled()) {
            return;
        }

        LinearLayoutManager layoutManager = (LinearLayoutManager)listView.getLayoutManager();
        int firstIdx = layoutManager.findFirstVisibleItemPosition();
        int lastIdx = layoutManager.findLastVisibleItemPosition();

        for (int i = firstIdx; i <= lastIdx; i++) {
            View view = layoutManager.findViewByPosition(i);
            if (view instanceof MediaControl && view.getTop() > -UiUtils.dpToPx(180)) {
                ((MediaControl)view).play();
                break;
            } else if (view instanceof MediaPlayerListener && view.getTop() > -UiUtils.dpToPx(180)) {
                ((MediaPlayerListener)view).play();
                break;
            }
        }
    }

    /**
     * Shows at most one tip per idle scroll. It picks the first visible card whose message is
     * pinned, provided the bridge is hidden and the card's top is less than 180 dp above the list
     * top. Saving the flag stops the scroll listener from calling this again.
     */
    private void showRandomPostTip() {
        LinearLayoutManager layoutManager = (LinearLayoutManager)listView.getLayoutManager();
        int firstIdx = layoutManager.findFirstVisibleItemPosition();
        int lastIdx = layoutManager.findLastVisibleItemPosition();

        for (int i = firstIdx; i <= lastIdx; i++) {
            View view = layoutManager.findViewByPosition(i);

            if (view instanceof WaBaseRecycleItem) {
                GroupCardData data = (GroupCardData)((WaBaseRecycleItem)view).mModel;

                if (data.recommendData.message.pinned && listBridge.isHidden && view.getTop() > -UiUtils.dpToPx(180)) {
                    ConfirmDialog sheet = new ConfirmDialog(getContext());

                    sheet.setOkText("知道了");
                    sheet.setContenViewPaddingTop(UiUtils.dpToPxRounded(32));
                    sheet.setRichContent("随机投稿的帖子", "你收到了一个神秘的帖子，PICK之后才会知道是谁投递的");
                    sheet.setOkClickListener(new ErrorCallback() {
                        @Override
                        public void onError(Exception exception) {
                            TalkUiManager.getInstance().hideFeature();
                        }
                    });

                    TalkUiManager.getInstance().showPopup(sheet, null);

                    anonymityJudgedStore.saveValue(true);

                    break;
                }
            }
        }
    }

    /**
     * A blank message or a missing target skips the request. The reply that sendComment added
     * locally stays on the card either way.
     */
    private void postComment(String message, final ReplyComment toComment, final ReplyComment replyComment) {
        if (StringUtils.isBlank(message)) {
            // 输入不能为空
            return;
        }

        if (toComment == null) {
            // 无评论对象
            return;
        }

        JSONObject param = new JSONObject();
        try {
            // refer_msg_id comes from the target's createdTime, which this method fills with the
            // server message id for replies it has posted.
            param.put("lego_id", toComment.recommend.cardId);
            param.put("uid", UserManager.getInstance().getUserId());
            param.put("refer_msg_id", toComment.createdTime);

            JSONObject json = new JSONObject();
            json.put("data", message);

            param.put("content", json.toString());
        } catch (JSONException e) {
        }

        ApiClient.postNoRetry("https://api.service.example/arena/room/lego/comment/post", param.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception exception, String content) {
                // success is taken from err_no before the result fields are read. If the result
                // object is missing, the exception is caught, but a true success still shows the
                // success toast.
                boolean success = false;
                if (exception == null && content != null) {
                    try {
                        JSONObject json = new JSONObject(content);
                        success = json.getInt("err_no") == 0;

                        JSONObject result = json.optJSONObject("result");

                        JSONObject points = result.optJSONObject("points");
                        JSONObject beans = result.optJSONObject("beans");

                        if (beans != null) {
                            // Coin deltas from the response go to the UI manager only when a beans
                            // object is present.
                            TalkUiManager.getInstance().notifySizeChanged(beans.optInt("total_bean_delta"), beans.optInt("total_bean"));
                        }

                        JSONObject commentJson = result.optJSONObject("comment");
                        if (commentJson != null) {
                            long msgId = commentJson.optLong("msg_id");
                            // Writes the server message id back into the local reply, so a later
                            // reply to it can send that id as refer_msg_id.
                            replyComment.createdTime = msgId;
                        }

                        if (scoreChangeListener != null && points != null) {
                            scoreChangeListener.onResult(points);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (success) {
                    TalkUiManager.getInstance().showDarkToast("评论成功");
                } else {
                    TalkUiManager.getInstance().showRedToast("评论失败，请稍后重试~");
                }
            }
        });
    }

    /**
     * Ignored while a pull refresh is already running; otherwise it shows the spinner and reloads
     * after 300 ms. Without a pull container, the old rows are cleared just before loading. With
     * one, they are cleared when the new page arrives.
     */
    public void refresh() {
        if (pullRefreshView != null) {
            if (pullRefreshView.isRefreshing()) {
                return;
            }

            pullRefreshView.setRefreshing(true);
        }

        TalkUiManager.getInstance().postDelayed(new BaseTask() {
            @Override
            public void execute() {
                if (pullRefreshView == null && adapter != null) {
                    listView.release();
                    adapter.clear();
                }
                loadData();
            }
        }, 300);
    }

    /**
     * Each call restarts from the first page: the feed's old listeners are removed and the feed is
     * reset, then one new listener is attached and a load is requested. A null page means failure.
     * The spinner stops, and the error state shows if no rows are listed; otherwise a toast
     * appears and the existing rows stay.
     */
    private void loadData() {
        if (dataSource != null) {
            dataSource.clearListeners();

            dataSource.reset();
        }

        dataSource.addListener(new ListContracts.DataListener() {
            @Override
            public void onData(ArrayList data) {
                if (data == null) {
                    if (dataChangeListener != null) {
                        dataChangeListener.onDataChanged();
                    }

                    if (pullRefreshView != null && pullRefreshView.isRefreshing()) {
                        pullRefreshView.setRefreshing(false);
                    }

                    if (adapter.isEmpty()) {
                        statusView.showError();
                    } else {
                        TalkUiManager.getInstance().showRedToast("网络错误，请稍后重试~");
                    }

                    return;
                }

                // With autoRefresh off, the first successful page is also the last one.
                if (!autoRefresh) {
                    dataSource.markExhausted(true);
                }

                setListViewData(data);
            }

            @Override
            public void onStateChanged(boolean inProgress, boolean hasMore) {
                // 进度状态改变了

            }

            @Override
            public void onLoadStart() {
                // 开始加载数据
            }
        });
        if (dataSource != null) {
            dataSource.load();
        }
    }

    /**
     * Logged-out users see at most ten items. For example, a 25-item page sets displayCount to 10,
     * switches the footer to its login-limit text, and converts with a count of 10.
     */
    private void setListViewData(ArrayList data) {
        if (data == null) {
            return;
        }

        // An empty page while rows already exist means the end, so the footer shows its end text.
        if (data.size() == 0 && adapter.size() > 0) {
            footerView.showEmptyText();
        }

        final ArrayList list = data;

        int displayCount = data.size();

        if (!UserManager.getInstance().isLoggedIn() && displayCount > 10) {
            displayCount = 10;

            footerView.showLoginLimit();
        }

        final ArrayList items = SessionApi.toGroupItems(data, displayCount);

        // A pull refresh that is finishing replaces the rows instead of appending: they are
        // cleared here, and the list scrolls to the top after the new items are added.
        boolean needReset = false;
        if (pullRefreshView != null && pullRefreshView.isRefreshing()) {
            pullRefreshView.setRefreshing(false);

            listView.release();
            adapter.clear();

            needReset = true;
        }

        if (dataChangeListener != null) {
            // Listeners get the converted items before they reach the adapter.
            dataChangeListener.onListLoaded(items);
        }

        final boolean finalNeedReset = needReset;
        // Adapter changes run in a posted task. The footer is attached only when the adapter is
        // still empty, the page has items and autoRefresh is on, which in practice means with the
        // first non-empty page.
        TalkUiManager.getInstance().post(new BaseTask() {
            @Override
            public void execute() {
                if (adapter.size() == 0 && items.size() > 0 && autoRefresh) {
                    listView.setFooterView(footerView);
                }

                if (dataEmptyListener != null) {
                    // Checked before adding, so the value is true only when the adapter and this
                    // page are both empty.
                    dataEmptyListener.onResult(adapter.isEmpty() && list.isEmpty());
                }

                adapter.addAll(items);

                statusView.setEmptyVisible(adapter.isEmpty());

                if (adapter.isEmpty() && list.isEmpty()) {
                    footerView.clearText();
                }

                // Paging is checked again 200 ms later, so a short page that leaves the footer on
                // screen pulls the next page without a scroll.
                postDelayed(new BaseTask() {
                    @Override
                    public void execute() {
                        checkLoadMore();
                    }
                }, 200);

                if (finalNeedReset) {
                    listView.scrollToPosition(0);
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Releases the list and drops the score and top listeners, which must be set again if the view
     * is attached later.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (listView != null) {
            listView.release();
        }

        scoreChangeListener = null;
        topChangeListener = null;
    }

    /**
     * Skipped while a pull refresh is running. When the last visible row is the footer, the next
     * page loads unless there is no feed, the subclass is busy, or the user is logged out.
     * Otherwise a load is requested only when the adapter holds exactly one item.
     */
    protected void checkLoadMore() {
        if (pullRefreshView != null && pullRefreshView.isRefreshing()) {
            return;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager)listView.getLayoutManager();
        int lastIdx = layoutManager.findLastVisibleItemPosition();
        View lastView = layoutManager.findViewByPosition(lastIdx);

        if (lastView instanceof TopicFlowStateView) {
            if (dataSource == null) {
                return;
            }

            if (isBusy()) {
                return;
            }

            if (!UserManager.getInstance().isLoggedIn()) {
                return;
            }

            dataSource.load();
        } else {
            if (adapter.size() == 1) {
                dataSource.load();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full size given. The input view is measured with the parent's specs and the
        // status layout at exactly full size, so the input covers the list instead of shrinking
        // it.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (inputView != null) {
            inputView.measure(widthMeasureSpec, heightMeasureSpec);
        }

        UiUtils.measureExact(statusView, width, height);

        setMeasuredDimension(width, height);
    }

    /**
     * Set by a comment tap and cleared when the keyboard hides. The input is shown only while it
     * is true.
     */
    private boolean inputPending;
    /**
     * The reply target shared by the event handlers, sendComment, refreshItem and the scroll after
     * the keyboard opens. Later taps replace it.
     */
    private ReplyComment currentComment;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Every size change goes to keyboardHelper, and its triggered state decides whether the
        // input is shown or hidden.
        keyboardHelper.update(w, h, oldw, oldh);
        if (keyboardHelper.isTriggered()) {
            // 显示输入框
            Logger2.log("sam +++ input show input");
            if (inputView != null && inputPending) {
                inputView.setVisibility(VISIBLE);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Scrolls by the comment's state minus the list bottom plus the input
                        // height. For example, state 1500, bottom 1200 and input 150 scroll the
                        // list 450 px.
                        listView.scrollBy(0, currentComment.getState() - listView.getBottom() + inputView.getMeasuredHeight());
                    }
                }, 300);
            }
        } else {
            // 隐藏输入框
            if (inputView != null && !inputView.sending) {
                inputView.setVisibility(GONE);

                inputPending = false;
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The input is pinned to the bottom edge only while visible; the status layout always
        // starts at the top-left.
        if (inputView != null && inputView.getVisibility() == VISIBLE) {
            UiUtils.layoutAt(inputView, 0, getMeasuredHeight() - inputView.getMeasuredHeight());
        }
        UiUtils.layoutAt(statusView, 0, 0);
    }

    public void setHeaderView(View headerView) {
        listView.setHeaderView(headerView);
    }

    public WaRecycleAdapter getAdapter() {
        return adapter;
    }

    public Object getLayoutManager() {
        return listView.getLayoutManager();
    }

    public void setDataChangeListener(DataChangeListener listener) {
        this.dataChangeListener = listener;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Stores the flag in the bridge's isAdmin field. Joined users get the end-of-list text and a
     * fresh paging check; others get a join prompt as the empty text.
     */
    public void setDidJoin(boolean didJoin) {
        if (listBridge != null) {
            listBridge.isAdmin = didJoin;

            if (didJoin) {
                footerView.setEmptyText("~我是有底线的~");

                checkLoadMore();
            } else {
                footerView.setEmptyText("想看更多内容？请先加入圈子~");
            }
        }
    }

    /**
     * This setter and the three after it store into bridge fields with different names: auditor
     * goes to canEdit, moment to canForward, needAudit to canPick, and group to isMember. Each one
     * does nothing while the bridge is null.
     */
    public void setIsAuditor(boolean isAuditor) {
        if (listBridge != null) {
            listBridge.canEdit = isAuditor;
        }
    }

    public void setIsMoment(boolean isMoment) {
        if (listBridge != null) {
            listBridge.canForward = isMoment;
        }
    }

    public void setNeedAudit(boolean needAudit) {
        if (listBridge != null) {
            listBridge.canPick = needAudit;
        }
    }

    public void setIsGroup(boolean isGroup) {
        if (listBridge != null) {
            listBridge.isMember = isGroup;
        }
    }

    /**
     * Receives the points object from a successful comment-post response when that object is
     * present.
     */
    public void setmScoreChangeListaner(ResultCallback callback) {
        this.scoreChangeListener = callback;
    }

    public void setTopChangeListener(ResultCallback listener) {
        this.topChangeListener = listener;
    }

    /**
     * The accent color goes to the pull spinner, and both colors go to the empty-state and footer
     * text.
     */
    public void setThemeColors(int textColor, int accentColor) {
        if (pullRefreshView != null) {
            pullRefreshView.setColorSchemeColors(accentColor);
        }

        statusView.setEmptyTextColor(textColor, accentColor);

        footerView.setTextColor(textColor, accentColor);
    }

    public void resetStatus() {
        statusView.destroy();
    }

    /**
     * Told true when the list and its latest page are both empty, and false on reset. The removal
     * handlers report the adapter's emptiness after removing a row.
     */
    public void setDataEmptyListener(ResultCallback<Boolean> listener) {
        dataEmptyListener = listener;
    }

    /**
     * Notified by event 0 after the statistics event is sent.
     */
    public interface ItemClickListener {
        void onItemClick();
    }

    /**
     * onDataChanged fires only when a load fails, onListLoaded receives each converted page before
     * it is shown, and onTimeChanged is forwarded from tickListener.
     */
    public interface DataChangeListener {
        void onDataChanged();

        void onTimeChanged(long timestamp);

        void onListLoaded(ArrayList items);
    }
}
