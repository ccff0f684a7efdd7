/*
 * Shows one category of group notifications as a paged list under a title bar, with an empty
 * placeholder. loadData picks a loader by talkModel.mType. Records from the feed loader are sorted
 * newest first, turned into GroupNotificationItem cards by buildCard and appended. The friend
 * loader hands finished cards straight to appendCards. Appending and empty checks run as delayed
 * tasks on TalkUiManager and update the loading footer, and canLoadMore keeps a new load from
 * starting until the previous one has been handled.
 */
package cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail;

import android.content.Context;
import android.view.ViewGroup;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.flow.TopicFlowCallbacks;
import cn.fenbedex.talkmoment.card_feature.talk.FriendNotificationLoader;
import cn.fenbedex.talkmoment.card_feature.talk.NotificationFeedLoader;
import cn.fenbedex.talkmoment.card_feature.talk.WaTalkModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.ListItemSummaryProvider;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaGroupLegoAuditModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaGroupLegoCommentModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaGroupLegoForwardModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaGroupLegoLikerModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaGroupLegoPostModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaGroupMemberAddModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.LoadingFooterView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import unnamed.DividerDecoration;
import unnamed.ListContracts;
import unnamed.NotificationRecord;
import unnamed.PagedDataLoader;
import unnamed.StateConfig;
import unnamed.StateLayout;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class GroupNotificationView extends ViewGroup {

    private TitleBar2 titleBar;
    private StateLayout stateLayout;
    /**
     * Cleared when the footer triggers a load and set again only by the delayed tasks in
     * appendCards and checkEmpty, so footer actions while a load is pending are ignored.
     */
    private boolean canLoadMore = true;
    /**
     * True until the first batch reaches the adapter; only that batch scrolls the list back to the
     * top.
     */
    private boolean firstPage = true;
    private final LoadingFooterView footer;
    private WaRecycleView recyclerView;
    private WaRecycleAdapter adapter;

    private WaTalkModel talkModel;

    private PagedDataLoader loader;
    /**
     * Starts at construction time and is lowered to the oldest record time seen in each sorted
     * batch.
     */
    private long startTime;
    private long groupId;

    /**
     * Builds the tree in order: title bar, then the state layout wrapping the recycler with its
     * footer and divider. The first load starts last, once footer, adapter and stateLayout exist
     * for the callbacks to use.
     */
    public GroupNotificationView(Context context, WaTalkModel model, long groupId) {
        super(context);
        this.talkModel = model;
        startTime = System.currentTimeMillis();
        setBackgroundColor(UiUtils.getColorCompat(R.color.lv_bg));

        this.groupId = groupId;

        titleBar = new TitleBar2(context);
        titleBar.setTitle(model.mName);
        addView(titleBar);

        stateLayout = new StateLayout(context);
        stateLayout.setConfig(new StateConfig().setMessage("空空如也"));

        footer = new LoadingFooterView(context);
        footer.setActionInterface(new TopicFlowCallbacks.ActionCallback() {

            @Override
            public void onAction() {
                // Footer taps during a load are dropped; the flag returns to true once the batch
                // or an empty result has been handled.
                if (!canLoadMore) return;
                canLoadMore = false;

                if (loader != null) loader.load();
            }
        });

        // Every view type gets the same WaGroupNotificationRecycleItemView.
        recyclerView = new WaRecycleView<GroupNotificationItem>(context) {
            @Override
            protected WaBaseRecycleItem<GroupNotificationItem> getItemView(ViewGroup parent, int viewType) {
                return new WaGroupNotificationRecycleItemView(parent.getContext());
            }
        };

        recyclerView.showScrollBar();
        adapter = recyclerView.getAdapter();

        recyclerView.setFooterView(footer);

        recyclerView.addItemDecoration(new DividerDecoration(context));

        stateLayout.setContent(recyclerView);
        addView(stateLayout);

        loadData();
    }

    /**
     * Running total of records or cards received from the loader; the footer caps the list at 100
     * using this or the adapter size, whichever gets there first.
     */
    private int loadedCount = 0;


    /**
     * Caption shown with the end marker once 100 entries are reached, chosen by talkModel.mType (6
     * to 10); any other type gets an empty string.
     */
    private String getLoadMoreString() {
        switch (talkModel.mType) {
            case 6:
                return "只显示最近的新成员";
            case 7:
                return "只显示最近的帖子提醒";
            case 8:
                return "只显示最近100条";
            case 9:
                return "只显示最近100条";
            case 10:
                return "只显示最近100条";
        }
        return "";
    }


    /**
     * Sorts a copy, so the caller's list keeps its order. For times 300, 100, 200 the copy becomes
     * 300, 200, 100, and startTime drops to 100 if it was higher.
     */
    private void showNotifications(ArrayList<NotificationRecord> notifications) {
        ArrayList<NotificationRecord> sort = new ArrayList<>(notifications);
        // Newest first
        Collections.sort(sort, new Comparator<NotificationRecord>() {
            @Override
            public int compare(NotificationRecord o1, NotificationRecord o2) {
                return compareItems(o1, o2);
            }

            public int compareItems(NotificationRecord o1, NotificationRecord o2) {
                long time = Math.min(o1.getTime(), o2.getTime());
                return Long.compare(o2.getTime(), o1.getTime());
            }
        });
        if (sort.size() > 0) {
            stateLayout.setEmptyVisible(false);
            startTime = Math.min(sort.get(sort.size() - 1).getTime(), startTime);
        }


        final ArrayList<GroupNotificationItem> items = toCards(sort);
        // A non-empty batch of fewer than 20 sets hasMore, which makes the footer show its end
        // marker: 12 records give true, while 20 or more, or an empty batch, give false and leave
        // the footer as it was.
        final boolean hasMore = sort.size() > 0 && sort.size() < 20;

        appendCards(items, hasMore);
    }

    /**
     * Adds the cards 500 ms later and updates the footer 200 ms after that. If loadedCount or the
     * adapter has reached 100, the end marker shows with the type's caption; otherwise it shows
     * only when hasMore is true. canLoadMore is set again as soon as the footer task is scheduled,
     * before that task runs.
     */
    private void appendCards(final ArrayList<GroupNotificationItem> items, final boolean hasMore) {
        TalkUiManager.getInstance().postDelayed(new BaseTask() {
            @Override
            public void execute() {
                adapter.addAll(items);
                if (firstPage) {
                    recyclerView.scrollToPosition(0);
                    firstPage = false;
                }

                TalkUiManager.getInstance().postDelayed(new BaseTask() {
                    @Override
                    public void execute() {
                        if (loadedCount >= 100 || adapter.size() >= 100) {
                            footer.showEnd();
                            footer.setStateText(getLoadMoreString());
                        } else {
                            if (hasMore) {
                                footer.showEnd();
                            }
                        }
                    }
                }, 200);
                canLoadMore = true;
            }
        }, 500);
    }

    /**
     * Keeps the input order, so sorted records stay newest first; each card is built with this
     * view's groupId as the second argument.
     */
    private ArrayList<GroupNotificationItem> toCards(ArrayList<NotificationRecord> data) {
        ArrayList<GroupNotificationItem> items = new ArrayList<>();
        for (NotificationRecord model : data) {
            items.add(buildCard(model, this.groupId));
        }
        return items;
    }

    /**
     * Fills the card from whichever model class the record holds, taking the user from the
     * auditor, source user or commenter. Member-add cards get no detailData. Comment cards get
     * commentTarget, comment and isReply instead of actionDesc. A model that matches no branch
     * yields a card with only type, content and time set.
     */
    public GroupNotificationItem buildCard(NotificationRecord model, long lastTime) {
        GroupNotificationItem notification = new GroupNotificationItem();
        notification.type = model.type;
        ListItemSummaryProvider item = model.model;
        if (item instanceof WaGroupLegoAuditModel) {
            WaGroupLegoAuditModel audit = (WaGroupLegoAuditModel) (item);
            notification.userId = audit.mAuditor.mUid;
            notification.userName = audit.mAuditor.mName;
            notification.actionDesc = "PICK了你的这篇内容";
            notification.avatarUrl = audit.mAuditor.mAvatar;
            notification.detailData = audit.mLegoModel.mId;
        } else if (item instanceof WaGroupLegoPostModel) {
            WaGroupLegoPostModel post = (WaGroupLegoPostModel) (item);
            notification.userId = post.mSourceUser.mUid;
            notification.userName = post.mSourceUser.mName;
            notification.actionDesc = "投了篇稿";
            notification.avatarUrl = post.mSourceUser.mAvatar;
            notification.detailData = post.mLegoModel.mId;
        } else if (item instanceof WaGroupLegoForwardModel) {
            WaGroupLegoForwardModel post = (WaGroupLegoForwardModel) (item);
            notification.userId = post.mSourceUser.mUid;
            notification.userName = post.mSourceUser.mName;
            notification.actionDesc = "转发了";
            notification.avatarUrl = post.mSourceUser.mAvatar;
            notification.detailData = post.mLegoModel.mId;
        } else if (item instanceof WaGroupLegoLikerModel) {
            WaGroupLegoLikerModel like = (WaGroupLegoLikerModel) (item);
            notification.userId = like.mAuditor.mUid;
            notification.userName = like.mAuditor.mName;
            notification.actionDesc = "点了个赞";
            notification.avatarUrl = like.mAuditor.mAvatar;
            notification.detailData = like.mLegoModel.mId;
        } else if (item instanceof WaGroupMemberAddModel) {
            WaGroupMemberAddModel add = (WaGroupMemberAddModel) (item);
            notification.userId = add.mSourceUser.mUid;
            notification.userName = add.mSourceUser.mName;
            notification.actionDesc = "加入了你的圈子";
            notification.avatarUrl = add.mSourceUser.mAvatar;
        } else if (item instanceof WaGroupLegoCommentModel) {
            WaGroupLegoCommentModel comment = (WaGroupLegoCommentModel) (item);
            notification.userId = comment.mCommenter.mUid;
            notification.userName = comment.mCommenter.mName;
            notification.avatarUrl = comment.mCommenter.mAvatar;
            notification.commentTarget = "对这条内容评论道:";
            notification.comment = comment.getCommentString();
            notification.detailData = comment.mLegoModel.mId;

            notification.isReply = comment.mIsReply;
        }
        notification.content = item.getListItemSummary();
        notification.time = model.createdAt;
        // -1 leaves unread at its default; otherwise a record created after lastTime is unread, so
        // createdAt 1500 with lastTime 1000 gives true.
        if (lastTime != -1) {
            notification.unread = model.createdAt > lastTime;
        }

        return notification;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);

        // A height spec of 0 is UNSPECIFIED, so the title bar takes its own height.
        titleBar.measure(widthMeasureSpec, 0);

        // The state layout gets exactly the rest: with h 1920 and a 144 px title bar it is
        // measured at w by 1776.
        UiUtils.measureExact(stateLayout, w, h - titleBar.getMeasuredHeight());

        setMeasuredDimension(w, h);
    }

    /**
     * Stacks the title bar and state layout from the top-left corner, ignoring padding, at the
     * sizes set in onMeasure.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int paddingLeft = 0;
        int paddingTop = 0;

        UiUtils.layoutAt(titleBar, paddingLeft, paddingTop);
        paddingTop += titleBar.getMeasuredHeight();
        UiUtils.layoutAt(stateLayout, paddingLeft, paddingTop);
    }

    /**
     * Detaches the old loader's listeners first, so a replaced loader no longer feeds this view.
     * The switch picks the server notification types for the feed loader; type 10 uses
     * FriendNotificationLoader instead, whose results are already cards.
     */
    private void loadData() {
        if (loader != null) loader.clearListeners();
        String[] types = null;
        switch (talkModel.mType) {
            case 6:
                types = new String[]{"group_member_add"};
                break;
            case 7:
                types = new String[]{"group_lego_post", "group_lego_audit", "group_lego_forward"};
                break;
            case 8:
                types = new String[]{"group_lego_like"};
                break;
            case 9:
                types = new String[]{"group_lego_comment", "group_lego_comment_reply"};
                break;
            case 10:
                types = new String[]{"user_friend_apply"};
                break;
            default:
                break;
        }
        if (10 == talkModel.mType) {
            loader = new FriendNotificationLoader();
            loader.addListener(new ListContracts.DataListener<GroupNotificationItem>() {
                @Override
                public void onData(ArrayList<GroupNotificationItem> data) {
                    // A null or empty result goes to checkEmpty, which also re-enables loading.
                    if (data == null || data.isEmpty()) {
                        checkEmpty();
                    } else {
                        loadedCount += data.size();
                        appendCards(data, true);
                        stateLayout.setEmptyVisible(loadedCount == 0);
                        // After the first non-empty batch the friend loader is marked exhausted,
                        // and appendCards always receives true here, so the footer shows its end.
                        loader.markExhausted(true);
                    }
                }

                @Override
                public void onStateChanged(boolean loading, boolean exhausted) {

                }

                @Override
                public void onLoadStart() {
                }
            });
        } else {
            loader = new NotificationFeedLoader(types);
            loader.addListener(new ListContracts.DataListener() {
                @Override
                public void onData(ArrayList data) {

                    if (data == null || data.isEmpty()) {
                        checkEmpty();
                    } else {
                        ArrayList<NotificationRecord> models = new ArrayList<>();
                        for (int i = 0; i < data.size(); i++) {
                            NotificationRecord notification = (NotificationRecord) (data.get(i));
                            // Each record is tagged with this view's type before parseData runs,
                            // then counted and passed on for sorting and display.
                            notification.notificationType = talkModel.mType;
                            notification.parseData();
                            models.add(notification);
                        }
                        loadedCount += models.size();
                        showNotifications(models);
                    }
                }

                @Override
                public void onStateChanged(boolean loading, boolean exhausted) {
                }

                @Override
                public void onLoadStart() {
                }
            });
        }
        if (loader != null) loader.load();
    }

    /**
     * Runs 600 ms later. An empty adapter hides the footer state and shows the empty placeholder,
     * while existing cards only get the end marker. Either way canLoadMore is set so the footer
     * can trigger again.
     */
    private void checkEmpty() {
        TalkUiManager.getInstance().postDelayed(new BaseTask() {
            @Override
            public void execute() {
                if (adapter.size() == 0) {
                    footer.hideState();
                    stateLayout.setEmptyVisible(true);
                } else {
                    footer.showEnd();
                }
                canLoadMore = true;
            }
        }, 600);
    }


}
