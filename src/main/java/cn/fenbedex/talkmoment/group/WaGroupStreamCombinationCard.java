/*
 * Renders one group stream post as a header, a list of chat cards and a footer, with its own
 * gesture handling on top. A tap reaches the children and the click listener only after a 200 ms
 * wait, a second tap inside that wait toggles the like, and a 500 ms press opens the danmu editor.
 * setModel rebuilds the card list, observes the post's ChatItemModel2 so like and favorite changes
 * rebind header and footer, and restarts a task that shows danmus repeatedly. The ListBridge must
 * be set before setModel or a click, since both read it; release removes the observer and stops
 * the danmu scheduling.
 */
package cn.fenbedex.talkmoment.group;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.FlaggedResultCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationDetailView;
import cn.fenbedex.talkmoment.chat.ChatItem;
import cn.fenbedex.talkmoment.chat.data.ChatCardModel;
import cn.fenbedex.talkmoment.chat.data.ChatItemModel2;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;
import cn.fenbedex.talkmoment.chat.list.LikeFavoriteApi;
import cn.fenbedex.talkmoment.danmu.DanmuEditLayout;
import cn.fenbedex.talkmoment.danmu.DanmuMenuManager;
import cn.fenbedex.talkmoment.danmu.DanmuView;
import cn.fenbedex.talkmoment.framework.media.MediaControl;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import unnamed.ActionCallbacks;
import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

/**
 * 群卡片组合
 */
public class WaGroupStreamCombinationCard extends WaGroupStreamBasicCard implements MediaControl, ActionHandler, Observer {

    public CardContentLayout mCardView;
    protected ChatCardModel mNewsModel;

    /**
     * Danmu views added through addDanmuView; clearDanmus detaches each from its parent and
     * empties the list.
     */
    private ArrayList<DanmuView> mDanmuViews = new ArrayList<>();

    /**
     * Observed for like and favorite state; setModel moves the observer to the new post's model
     * and release removes it.
     */
    private ChatItemModel2 mStateModel;
    private RecommendCard mRecommendModel;

    /**
     * Set by setModel when any chat item has type "news"; reset to false at the start of every
     * bind.
     */
    private boolean mIsNewsCard;

    public WaGroupStreamCombinationCard(Context context) {
        super(context, 0);

        mCardView = new CardContentLayout(context);
        addView(mCardView);
        setBackgroundColor(0x10000000);

        setClipChildren(false);

        // Runs only when the deferred tap reaches this view through the single-click path;
        // destroyed contexts and owner bridges are ignored, and owner cards also get no foreground
        // in setStreamListBridge.
        setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if(ClickGuard.isContextDestroyed(getContext())) return;
                if(mStreamListBridge.isOwner) return;

                showDetailView();
            }
        });
    }


    public void disableBackground() {
        setBackgroundColor(0x0000000);
    }


    private void showDetailView() {


        // Owner priority: the bridge's listGroup, then the post detail's fansGroup, then the
        // recommend data's owner.
        FansGroup owner = null;
        if (mStreamListBridge.listGroup != null) {
            owner = mStreamListBridge.listGroup;
        } else if (mStateModel.fansGroup != null) {
            owner = mStateModel.fansGroup;
        } else {
            owner = mRecommendModel.owner;
        }

        // The detail view is built from the recommend data, given the owner chosen above, and
        // shown with no lifecycle listener.
        GroupNotificationDetailView view = new GroupNotificationDetailView(getContext(), mRecommendModel);
        view.setGroupModel(owner);
        TalkUiManager.getInstance().showViewWithListener(view, (ActionCallbacks.LifecycleListener) null);
    }

    @Override
    public void setStreamListBridge(ListBridge b) {
        super.setStreamListBridge(b);
        mCardView.setBridge(b);

        // Only non-owner cards get the pressed foreground, matching the click listener that
        // ignores taps for owners.
        if(!mStreamListBridge.isOwner) {
            setForeground(getResources().getDrawable(R.drawable.group_stream_foreground));
        }
    }

    @Override
    public void setModel(GroupCardData data) {
        mIsNewsCard = false;

        // Binding a different model clears the old chat cards first; rebinding the same model
        // keeps them until setCards binds the new list.
        if(mModel != null && data != mModel) {
            mCardView.listView.clearCards();
        }

        mRecommendModel = data.recommendData;
        // A post without a message shows a toast and returns before mModel, the observer or the
        // danmu task are touched.
        if (mRecommendModel.message == null) {
            TalkUiManager.getInstance().showResultToast("这个帖子已经消失了");
            return;
        }

        // This override assigns mModel itself and never calls the base setModel, so the base
        // class's needsUpdate handling does not run for this card.
        mModel = data;
        mNewsModel = null;

        data.setCard(this);
        mStreamListBridge.putHandler(data, this);

        // 收藏和点赞状态的改变，需要更新列表
        if (mStateModel != null) {
            mStateModel.deleteObserver(this);
        }
        mStateModel = mRecommendModel.detail;
        // A post with no detail gets an empty ChatItemModel2 stored back on the recommend data, so
        // later changes to it still reach update.
        if(mStateModel == null) {
            mStateModel = new ChatItemModel2();
            mRecommendModel.detail = mStateModel;
        }

        mStateModel.addObserver(this);

        // setup message list
        ArrayList<ChatItem> items = mRecommendModel.message.items;
        // With no items the card list, danmu views and danmu task stay as they were.
        if (items == null) {
            return;
        }

        ArrayList<ChatListModel> models = new ArrayList<>();
        for (ChatItem item : items) {
            ChatListModel model = new ChatListModel(item);
            // If several items are news, mNewsModel ends up holding the last one.
            if ("news".equals(model.getType())) {
                mIsNewsCard = true;
                mNewsModel = (ChatCardModel) item.getDataModel();
                String source = mNewsModel.source;
            }
            models.add(model);
        }

        mCardView.setCards(models);
        clearDanmus();
        // Any pending danmu run is cancelled before a new one is scheduled 250 ms later.
        TalkUiManager.getInstance().cancel((Runnable) layoutDanmuRunnable);
        TalkUiManager.getInstance().postDelayed(layoutDanmuRunnable, 250L);
    }

    private MotionEvent mLastMotion;


    /**
     * Every event is copied into mLastMotion, recycling the previous copy, because the long-press
     * runnable needs the latest event after dispatch has returned and the framework may reuse the
     * original.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mLastMotion != null) {
            mLastMotion.recycle();
        }
        mLastMotion = MotionEvent.obtain(ev);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // DOWN clears the long-press flag, records raw screen coordinates and schedules
                // the long press 500 ms later; the event still goes on to the children.
                hasPerformedLongPress = false;
                downX = ev.getRawX();
                downY = ev.getRawY();
                checkForLongClick();

                break;
            // UP never reaches super directly: after a long press it is swallowed, otherwise a
            // pending single click is turned into a double click, or a copy of the UP is held 200
            // ms by checkForSingleClick.
            case MotionEvent.ACTION_UP:

                if(hasPerformedLongPress) return true;

                removeCallbacks(longClickRunnable);
                // Both flags are false only while a single-click check is pending, since
                // checkForSingleClick clears them and the runnables set them back. A first UP
                // (flags true) schedules the single click; a second UP within 200 ms finds both
                // false, cancels it and posts the double click.
                if(!hasPerformedSingleClick && !hasPerformedDoubleClick) {
                    removeCallbacks(singleClickRunnable);
                    post(doubleClickRunnable);
                } else {
                    mClickEv = MotionEvent.obtain(ev);
                    checkForSingleClick();
                }

                return true;


            case MotionEvent.ACTION_MOVE:

                // Moving more than 10 dp from the down point on either axis cancels the pending
                // long press; a 12 dp drag cancels it, an 8 dp one does not.
                float dx = Math.abs(ev.getRawX() - downX);
                float dy = Math.abs(ev.getRawY() - downY);
                float slop = UiUtils.dpToPxRounded(10);

                if (dx > slop || dy > slop) {
                    removeCallbacks(longClickRunnable);
                }

                // After a long press, moves are consumed and the parent is asked not to intercept,
                // so a scrolling parent cannot take over the gesture.
                if(hasPerformedLongPress) {
                    requestDisallowInterceptTouchEvent(true);
                    return true;
                }

                break;
            case MotionEvent.ACTION_CANCEL:
                // CANCEL only drops the pending long press; an already scheduled single click
                // still runs.
                removeCallbacks(longClickRunnable);
                break;
        }



        return super.dispatchTouchEvent(ev);
    }

    /**
     * Raw screen coordinates of the last DOWN, used for the move slop and to place the danmu
     * editor.
     */
    float downX = 0, downY = 0;
    boolean hasPerformedLongPress = false;

    /**
     * Copy of the last UP, replayed to the children by singleClickRunnable or sent as a CANCEL by
     * doubleClickRunnable.
     */
    MotionEvent mClickEv;

    Runnable longClickRunnable = new Runnable() {
        @Override
        public void run() {

            // Sends the children a CANCEL copy of the latest event so they drop their pressed
            // state, then opens the danmu editor in the parent at the down position; when create
            // returns null nothing is placed.
            hasPerformedLongPress = true;
            MotionEvent ev = MotionEvent.obtain(mLastMotion);
            ev.setAction(MotionEvent.ACTION_CANCEL);
            WaGroupStreamCombinationCard.super.dispatchTouchEvent(ev);

            DanmuEditLayout dm = DanmuEditLayout.create(getContext(), (View) getParent());
            if(dm != null) {
                dm.placeEditItemAt((int) downX, (int) downY);
            }
        }
    };

    private void checkForSingleClick() {
        hasPerformedDoubleClick = false;
        hasPerformedSingleClick = false;
        postDelayed(singleClickRunnable, 200);
    }

    private void checkForLongClick() {
        hasPerformedLongPress = false;
        postDelayed(longClickRunnable, 500);
    }




    /**
     * Starts true so the first UP takes the single-click path; it stays false while a single-click
     * check is pending.
     */
    boolean hasPerformedSingleClick = true;
    Runnable singleClickRunnable = new Runnable() {
        @Override
        public void run() {
            hasPerformedSingleClick = true;

            // Replays the held UP through normal dispatch, which is when the children and this
            // card's click listener see the tap.
            WaGroupStreamCombinationCard.super.dispatchTouchEvent(mClickEv);
        }
    };

    boolean hasPerformedDoubleClick = true;
    Runnable doubleClickRunnable = new Runnable() {
        @Override
        public void run() {
            // The children get a CANCEL so the first tap's held UP never completes a click before
            // the like is toggled.
            hasPerformedDoubleClick = true;


            MotionEvent ev = MotionEvent.obtain(mClickEv);
            ev.setAction(MotionEvent.ACTION_CANCEL);
            WaGroupStreamCombinationCard.super.dispatchTouchEvent(ev);


            // The result and flag are cast to int as like and favorite; like 0 shows the plain
            // icon and any other value the tinted one, 36 dp above screen center, a positive like
            // also triggers the task reward, and setModel(mModel) then rebinds the card.
            LikeFavoriteApi.getInstance().toggleLike(mRecommendModel.cardId, false, new FlaggedResultCallback() {
                @Override
                public void onResult(Object result, Object flag) {
                    mModel.chatData.setSelected(true);

                    Point center = new Point(UiUtils.getScreenWidth() / 2, UiUtils.getScreenHeight() / 2);

                    int like = (int) result;
                    int favorite = (int) flag;

                    if(like == 0) {
                        TalkUiManager.getInstance().showLikeIcon(new ResultCallback() {
                            @Override
                            public void onResult(Object result) {

                            }
                        }, center.x, center.y - UiUtils.dpToPxRounded(36));
                    } else {
                        TalkUiManager.getInstance().showLikeIconTinted(new ResultCallback() {
                            @Override
                            public void onResult(Object result) {

                            }
                        }, center.x, center.y - UiUtils.dpToPxRounded(36));
                    }

                    TalkUiManager.getInstance().notifySizeChanged(like, favorite);
                    if (like > 0) {
                        TalkUiManager.getInstance().showTaskReward((ResultCallback) null, like);
                    }

                    // show like state
                    setModel(mModel);
                }
            });
        }
    };

    /**
     * Uses the default 20000 ms repeat interval.
     */
    public void showDanmus() {
        showDanmus(20000);
    }

    private int showDanmuDuration = 20000;

    /**
     * Shows danmus at once and then every duration milliseconds through layoutDanmuRunnable; the
     * interval stays in effect for runs that setModel restarts until another call changes it.
     */
    public void showDanmus(int duration) {
        clearDanmus();

        showDanmuDuration = duration;
        if (layoutDanmuRunnable != null) {
            TalkUiManager.getInstance().cancel((Runnable) layoutDanmuRunnable);
            TalkUiManager.getInstance().post(layoutDanmuRunnable);
        }
    }

    private void clearDanmus() {
        for (View v : mDanmuViews) {
            UiUtils.detachFromParent(v);
        }

        mDanmuViews.clear();
    }


    /**
     * Stops media in the chat card list only; danmu views and the danmu task keep running.
     */
    @Override
    public void stop() {
        mCardView.stop();
    }

    /**
     * Height is the content layout's measured height plus 12 dp; onLayout puts the content at the
     * top-left, so the 12 dp stays empty below it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        UiUtils.measureExact(mCardView, width, 0);
        setMeasuredDimension(width, mCardView.getMeasuredHeight() + UiUtils.dpToPx(12));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(mCardView, 0, 0);
    }

    public void hideDelBtn() {
        mCardView.headerView.hideMoreButton();
    }

    @Override
    public void play() {
        mCardView.listView.playMedia();
    }

    public void hidePickOrDiss() {
        mCardView.footerView.hideActions();
    }

    public ArrayList<WaBaseRecycleItem> getItems() {
        return mCardView.listView.getItems();
    }

    public GroupCombinationView getFooterView() {
        return mCardView.footerView;
    }

    /**
     * Stacks the header, chat card list and footer vertically at full width; the list is measured
     * with an unspecified height, so its height is whatever its cards need.
     */
    class CardContentLayout extends ViewGroup {

        public CardListView listView;
        public final GroupPostCard headerView;
        private final GroupCombinationView footerView;

        public CardContentLayout(Context context) {
            super(context);

            headerView = new GroupPostCard(context);
            addView(headerView);


            listView = new CardListView<>(context);
            addView(listView);


            footerView = new GroupCombinationView(context, WaGroupStreamCombinationCard.this);
            addView(footerView);
        }


        /**
         * Reads mModel, so setModel must assign it before calling; the list is bound first, then
         * footer and header with the same bridge.
         */
        public void setCards(ArrayList<ChatListModel> list) {
            listView.setRecommendModel(mModel.recommendData);
            listView.bindCards(list, mStreamListBridge);
            footerView.bind(mModel, mStreamListBridge);
            headerView.bind(mModel, mStreamListBridge);
        }

        public void setBridge(ListBridge b) {
            listView.setListBridge(b);
        }

        public void stop() {
            listView.stopMedia();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = 0;

            UiUtils.measureExact(headerView, w, 0);
            h = headerView.getMeasuredHeight() + h;

            listView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
            h = h + listView.getMeasuredHeight();

            UiUtils.measureExact(footerView, w, 0);
            h = h + footerView.getMeasuredHeight();

            setMeasuredDimension(w, h);
        }


        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int x = 0, y = 0;


            UiUtils.layoutAt(headerView, x, y);
            y = y + headerView.getMeasuredHeight();

            UiUtils.layoutAt(listView, x, y);
            y = y + listView.getMeasuredHeight();

            UiUtils.layoutAt(footerView, x, y);
        }

        public void release() {
            if (headerView != null) {
                headerView.clearAvatar();
            }
            if(footerView != null) {
                footerView.release();
            }
            listView.clearCards();
        }
    }


    /**
     * Views added here are removed by clearDanmus on the next setModel or showDanmus.
     */
    public void addDanmuView(DanmuView v) {
        addView(v);
        mDanmuViews.add(v);
    }


    /**
     * Changes for any model other than the bound one are ignored; for the bound one the full
     * setModel runs again.
     */
    public void onStreamModelChanged(GroupCardData model) {
        if (model != mModel) {
            return;
        }

        setModel(model);
    }

    /**
     * Called when the observed ChatItemModel2 changes; only header and footer are rebound, the
     * chat card list is left alone.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (o instanceof ChatItemModel2) {
            GroupCombinationView footer = mCardView.footerView;
            GroupPostCard header = mCardView.headerView;
            if (footer != null) {
                footer.bind(mModel, mStreamListBridge);
            }
            if(header != null) {
                header.bind(mModel, mStreamListBridge);
            }
        }
    }

    /**
     * Unregisters from DanmuMenuManager and cancels the repeating danmu task so it does not keep
     * running for a released card.
     */
    @Override
    public void release() {

        super.release();
        mCardView.release();
        if (mStateModel != null) {
            mStateModel.deleteObserver(this);
        }


        if (layoutDanmuRunnable != null) {
            DanmuMenuManager.getInstance().cancelDanmu(this);
            TalkUiManager.getInstance().cancel((Runnable) layoutDanmuRunnable);
        }
    }



    /**
     * Copies the current post's danmus into a new list, hands them to DanmuMenuManager, then
     * reschedules itself after showDanmuDuration, so it repeats until release cancels it or
     * setModel or showDanmus restart it; with no recommendData it neither shows nor reschedules.
     */
    private BaseTask layoutDanmuRunnable = new BaseTask() {

        @Override
        public void execute() {
            if (mModel.recommendData != null) {
                ArrayList danmuList = new ArrayList<>();
                for (int i = 0; i < mModel.recommendData.danmus.size(); i++) {
                    danmuList.add(mModel.recommendData.danmus.get(i));
                }

                DanmuMenuManager.getInstance().showDanmu(WaGroupStreamCombinationCard.this, danmuList);
                TalkUiManager.getInstance().cancel((Runnable) layoutDanmuRunnable);
                TalkUiManager.getInstance().postDelayed(layoutDanmuRunnable, showDanmuDuration);
            }
        }
    };




}
