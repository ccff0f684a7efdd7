/*
 * Shows a card with a fixed title above a horizontally scrolling list of recommended groups.
 * setModel hands the card data to RecycleGroupsView, which builds the first page from the data's
 * JSON and keeps the data for paging. When the footer asks for more, related groups are requested
 * for the current ChatItemModel; mIsRequestBack allows one request at a time, and answers for a
 * model that is no longer current are dropped. The footer shows loading, retry or end depending on
 * each answer.
 */
package cn.fenbedex.talkmoment.group;

import unnamed.StringUtils;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.fenbedex.talkmoment.card_feature.flow.TopicFlowCallbacks;
import cn.fenbedex.talkmoment.chat.data.ChatItemModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.LoadingFooterView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.SpaceItemDecoration;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.WaShareUserCard;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ClickGuard;
import unnamed.SessionParser;
import unnamed.UiUtils;

/**
 * 推荐群组卡片
 */
public class WaGroupStreamRecommendGroupView extends WaGroupStreamBasicCard {


    private ContentLayout mContentView;
    /**
     * Vertical gap above and below the content; at 0 dp the card is exactly as tall as its
     * content.
     */
    private int mOffSetY = UiUtils.dpToPx(0);
    /**
     * The model whose load-more answer is still wanted; setData and onAction replace it.
     */
    private ChatItemModel mCurrentChatModel;

    public WaGroupStreamRecommendGroupView(Context context) {
        super(context, 1);

        mContentView = new ContentLayout(context);

        addView(mContentView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);

        //确定自己的
        UiUtils.measureExact(mContentView, w, 0);

        // Height is content plus the gap on both sides, matching the layout at mOffSetY.
        this.setMeasuredDimension(w, mContentView.getMeasuredHeight() + mOffSetY * 2);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(mContentView, 0, mOffSetY);
    }

    @Override
    public void setModel(GroupCardData cardData) {
        super.setModel(cardData);
        // Each rebind reloads the list from the new data and resets paging.
        mContentView.groupsView.setData(cardData);
    }

    @Override
    public void release() {
        super.release();
        mContentView.groupsView.release();
    }

    // 始终允许横向滚动
    @Override
    public boolean canScrollHorizontally(int direction) {
        return true;
    }

    class ContentLayout extends ViewGroup {

        private TextView titleView;
        private RecycleGroupsView groupsView;

        public ContentLayout(Context context) {
            super(context);

            titleView = new TextView(context);
            titleView.setText("为你推荐");
            titleView.setTextSize(14);
            titleView.setTextColor(0xff424242);
            addView(titleView);

            groupsView = new RecycleGroupsView(context);
            addView(groupsView);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);

            //确定自己的
            titleView.measure(w, 0);

            // The list has a fixed height, so a 40 px title gives 40 + 300dp + 16dp in total.
            int groupHeight = UiUtils.dpToPx(300);
            UiUtils.measureExact(groupsView, w, groupHeight);

            this.setMeasuredDimension(w, titleView.getMeasuredHeight() + groupsView.getMeasuredHeight() + UiUtils.dpToPx(16));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int pt = UiUtils.dpToPx(16);
            UiUtils.layoutAt(titleView, pt, 0);

            int groupWidth = groupsView.getMeasuredWidth();
            // Centres the list horizontally; it is measured at the full width, so this is 0 unless
            // measureExact changes it.
            int gl = (getMeasuredWidth() - groupWidth) / 2;
            // The list starts 16 dp below the title, the same 16 dp added to the height in
            // onMeasure.
            int gt = UiUtils.dpToPx(16) + titleView.getMeasuredHeight();
            UiUtils.layoutAt(groupsView, gl, gt);
        }
    }

    class RecycleGroupsView extends WaRecycleView<FansGroup> {

        private GroupCardData mCardData;
        private LoadingFooterView mFooterView;
        /**
         * True when no load-more request is pending; cleared before each request and set again by
         * a current answer or by setData.
         */
        private boolean mIsRequestBack;

        public RecycleGroupsView(Context context) {
            super(context);


            // 横向排列
            setOrientation(LinearLayoutManager.HORIZONTAL);

            mFooterView = new LoadingFooterView(context, true);
            mFooterView.setHintText("···");

            mFooterView.setActionInterface(new TopicFlowCallbacks.ActionCallback() {

                @Override
                public void onAction() {
                    // Nothing is loaded when the list is empty or a request is still pending.
                    if (mAdapter.isEmpty()) {
                        return;
                    }

                    if (!mIsRequestBack) {
                        return;
                    }

                    mIsRequestBack = false;
                    mFooterView.showLoading();

                    // Only ChatItemModel data supplies the summary and order needed to load more;
                    // other data leaves the footer loading.
                    Object object = mCardData.modelData;
                    if (object instanceof ChatItemModel) {
                        ChatItemModel model = (ChatItemModel) object;
                        mCurrentChatModel = model;
                        loadMore(model);
                    }
                }
            });
            setFooterView(mFooterView);
            addItemDecoration(new SpaceItemDecoration(UiUtils.dpToPx(8), 3));
        }

        private void loadMore(final ChatItemModel model) {
            // The model's summary and order select which related groups the server returns.
            SessionParser.requestRelatedGroups(model.summary, model.order, new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception e, String s) {

                    // 已更新对话无需处理
                    if (model != mCurrentChatModel) {
                        return;
                    }

                    mIsRequestBack = true;
                    // A failed call or null body shows retry; mIsRequestBack is already true so
                    // the retry can send again.
                    boolean exception = e != null || s == null;
                    if (exception) {
                        mFooterView.showRetry();
                        return;
                    }

                    JSONArray array = ClickGuard.parseArray(s);
                    if (array == null) {
                        mFooterView.showRetry();
                        return;
                    }

                    // A page of fewer than 4 means no more pages: 3 results show end and are still
                    // added, while 4 keep the footer loading.
                    if (array.length() < 4) {
                        mFooterView.showEnd();
                    }

                    ArrayList<FansGroup> items = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        // A bad entry is skipped on its own and the rest of the page is still
                        // parsed.
                        try {
                            JSONObject object = array.getJSONObject(i);
                            FansGroup group = FansGroupManager.parseGroup(object);
                            // The reason text is shown as the group's title.
                            group.title = object.optString("reason");
                            items.add(group);
                        } catch (JSONException e2) {
                            //忽略
                        }
                    }

                    // A page where every entry failed to parse ends paging.
                    if (items.isEmpty()) {
                        mFooterView.showEnd();
                        return;
                    }
                    if (array.length() >= 4) {
                        mFooterView.showLoading();
                    }
                    mAdapter.addAll(items);
                }
            });
        }

        @Override
        protected WaBaseRecycleItem<FansGroup> getItemView(ViewGroup parent, int viewType) {
            return new WaShareUserCard(getContext(), false);
        }

        public void setData(GroupCardData cardData) {
            // A reused card starts from the first item again.
            if (mAdapter.size() > 0) {
                scrollToPosition(0);
            }

            // 加载更多需要使用保留数据
            mCardData = cardData;
            // Keeping the data lets the footer load more from it; a new ChatItemModel makes
            // answers for the old one stale.
            Object object = mCardData.modelData;
            if (object instanceof ChatItemModel) {
                ChatItemModel model = (ChatItemModel) object;
                mCurrentChatModel = model;
            }

            // Clears any pending state so paging restarts for this data.
            mIsRequestBack = true;
            mAdapter.clear();
            mFooterView.resetState();

            ArrayList<FansGroup> items = new ArrayList<>();
            JSONArray json = null;
            // The try wraps the whole loop, so a bad entry stops parsing but the entries read
            // before it are still shown.
            try {
                json = new JSONArray(cardData.getJsonData());
                for (int i = 0; i < json.length(); i++) {
                    JSONObject jsonObject = json.getJSONObject(i);
                    String id = jsonObject.optString("group");

                    // 跳过没有群组id的条目
                    if (StringUtils.isEmpty(id)) {
                        continue;
                    }

                    FansGroup group = FansGroupManager.parseGroup(jsonObject);

                    // The group id, name, avatar, description and reason are taken from the
                    // entry's keys and overwrite whatever parseGroup set.
                    group.groupId = id;
                    group.name = jsonObject.optString("name");
                    group.avatar = jsonObject.optString("avatar");
                    group.description = jsonObject.optString("desc");
                    group.title = jsonObject.optString("reason");

                    items.add(group);
                }
            } catch (JSONException e2) {
                //忽略
            }

            // With no usable entries the list stays empty, and the footer's empty check keeps it
            // from loading more.
            if (items.isEmpty()) {
                return;
            }
            mAdapter.addAll(items);
        }
    }
}
