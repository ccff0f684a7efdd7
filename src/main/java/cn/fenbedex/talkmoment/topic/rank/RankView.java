/*
 * A full-screen fan-group ranking for one topic. It shows a header image, a title bar, a top-three
 * view, a pull-to-refresh list inside a state layout, and a gift panel that slides up over a touch
 * mask. The constructor builds the children, fetches the bean balance and starts getGroupTopic,
 * which sends the first three groups to top3View and the rest to the adapter. A row callback
 * stores selectedItem and opens the panel; sendGift posts for that row and then reloads, and the
 * reload closes the panel. onMeasure and onLayout place every child by hand, and the animators
 * drive the panel through panelOffset.
 */
package cn.fenbedex.talkmoment.topic.rank;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.chatbean.ChatBeanModel;
import cn.fenbedex.talkmoment.card_feature.chatbean.PointsCenterApi;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaPullRecycleView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.WaFansGroupPage;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import unnamed.StateConfig;
import unnamed.StateLayout;
import unnamed.UiUtils;
import unnamed.UserManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import zmcn.fenbedex.zm.R;

public class RankView extends FrameLayout implements ItemListener {

    /**
     * Query prefix; getGroupTopic appends the topic id and then the uid parameter.
     */
    private final static String GROUP_TOPIC_QUERY_URL = "https://chatbot.api.example/group/topics/get/topic?topic_id=";
    private final static String GIVE_GIFT_URL = "https://chatbot.api.example/group/score/give/gift";
    /**
     * Pixels of the gift panel shown above the bottom edge: 0 means hidden and panelHeight means
     * fully open. The animators write it and onLayout reads it.
     */
    private int panelOffset = 0;
    private int horizontalPadding;
    private int headerHeight;
    private int panelHeight;
    private ImageView backgroundImage;
    private TitleBar2 titleBar;
    private WaTop3GroupView top3View;
    private WaRecycleView recycleView;
    private WaRecycleAdapter recycleAdapter;
    private WaPullRecycleView pullRecycleView;
    private StateLayout stateLayout;
    private WaGiveGiftView giftView;
    private View maskView;
    /**
     * The row whose action opened the panel and the group sendGift targets; hidePanel clears it.
     */
    private WaGroupRankItemView selectedItem;
    /**
     * At first a seed whose topicId drives the query; each successful load replaces the whole
     * object.
     */
    private RankModel rankData;
    /**
     * Null until the first successful load; after one it always holds exactly three entries,
     * placeholders included.
     */
    private ArrayList<RankItemModel> top3Models;

    public RankView(@NonNull Context context, WaFansGroupPage.ClassifyGroup model) {
        this(context, RankView.toRankModel(model));
    }

    /**
     * Only title, type and groupCount are copied; groupCount becomes the topicId that
     * getGroupTopic queries, and title feeds the title bar text.
     */
    private static RankModel toRankModel(WaFansGroupPage.ClassifyGroup model) {
        RankModel result = new RankModel();
        result.text = model.title;
        result.rank = model.type;
        result.topicId = model.groupCount;
        return result;
    }

    /**
     * Children are added in drawing order, so the mask and gift panel, added last, sit above the
     * header and list.
     */
    public RankView(@NonNull final Context context, RankModel model) {
        super(context);
        rankData = model;
        horizontalPadding = UiUtils.dpToPx(16);
        headerHeight = UiUtils.dpToPx(220);
        panelHeight = UiUtils.dpToPx(164);

        backgroundImage = new ImageView(context);
        backgroundImage.setBackgroundResource(R.drawable.group_rank_head_bg);
        addView(backgroundImage);

        titleBar = new TitleBar2(context);
        titleBar.setTitle(rankData.text + "榜单");
        // Alpha 0 leaves the bar see-through, so the header image shows behind the white title and
        // back arrow.
        titleBar.setBgAlpha(0);
        titleBar.setWhiteBackArrow(true);
        titleBar.setTitleColor(Color.WHITE);
        addView(titleBar);

        top3View = new WaTop3GroupView(context);
        top3View.setItemListener(this);
        addView(top3View);

        // Every row is a WaGroupRankItemView that gets this view as its listener, so row callbacks
        // reach onItemBound.
        recycleView = new WaRecycleView<RankItemModel>(context) {
            @Override
            protected WaBaseRecycleItem<RankItemModel> getItemView(ViewGroup viewGroup, int i) {
                return new WaGroupRankItemView(context, RankView.this);
            }
        };

        recycleAdapter = recycleView.getAdapter();
        recycleView.setHeaderView(new View(context));
        recycleView.setLayoutManager(new LinearLayoutManager(context));

        pullRecycleView = new WaPullRecycleView(context, recycleView);
        // Pull-to-refresh only re-queries; the spinner is stopped in getGroupTopic's callback on
        // both the success and the parse-failure path.
        pullRecycleView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getGroupTopic();
            }
        });

        recycleView.setOnItemClickListener(new WaRecycleView.OnItemClickListener() {
            @Override
            public void onItemClick(Object o, View view) {
                // Only rank rows carry a model to open, so clicks from any other view are ignored.
                if (!(view instanceof WaGroupRankItemView)) {
                    return;
                }
                WaGroupRankItemView group = (WaGroupRankItemView)view;
                RankItemModel model = group.mModel;
                FansGroupManager.getInstance().openGroupByIdDefault(context, model.groupId);
            }
        });

        // Content shown by the state layout's empty state when a load yields no list rows.
        StateConfig config = new StateConfig();
        config.iconRes = R.drawable.empty_group_list;
        config.message = "虚位以待";

        stateLayout = new StateLayout(context);
        stateLayout.setContent(pullRecycleView);
        stateLayout.hideLoading();
        stateLayout.setConfig(config);
        // Retry switches back to the loading state before querying again, so the error view does
        // not stay up during the request.
        stateLayout.setOnRetryListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                stateLayout.showLoading();
                getGroupTopic();
            }
        });
        addView(stateLayout);

        giftView = new WaGiveGiftView(context);
        // The count argument is not used: one request per tap sends only the gift's name, and a
        // null gift is ignored.
        giftView.setOnClickSendButtonListener(new WaGiveGiftView.OnGiftSendListener() {
            @Override
            public void onSendGift(RankEntry gift, int count){
                if (gift != null) {
                    sendGift(gift);
                }
            }
        });
        addView(giftView);

        maskView = new View(context);
        maskView.setBackground(null);
        maskView.setVisibility(GONE);
        // Any touch on the mask closes the panel, and returning true keeps the header and list
        // beneath from getting it.
        maskView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hidePanel();
                return true;
            }
        });
        addView(maskView);
        setBackgroundColor(Color.WHITE);

        // Of the status callbacks, only the total bean balance is used, to show the spendable
        // amount in the gift panel.
        PointsCenterApi.getInstance().fetchBeanStatus(new PointsCenterApi.BeanStatusCallback() {
            @Override
            public void onLevelStatuses(ArrayList<ChatBeanModel> statuses) {

            }

            @Override
            public void onTotalScore(int score) {

            }

            @Override
            public void onTotalBean(int bean) {
                giftView.setChatBean(bean);
            }
        });

        // Initial load, shown with the loading state until the callback replaces it.
        stateLayout.showLoading();
        getGroupTopic();
    }

    /**
     * Both the list rows and top3View report through this callback, so either can select a group
     * and open the gift panel.
     */
    @Override
    public void onItemBound(WaGroupRankItemView item) {
        selectedItem = item;
        showPanel();
    }

    /**
     * The mask is made visible first so the next onLayout places it. The animator then runs 0 to
     * panelHeight over 500 ms, and each frame stores the offset and requests layout, which lifts
     * giftView from the bottom edge.
     */
    public void showPanel() {
        maskView.setVisibility(VISIBLE);
        giftView.setVisibility(VISIBLE);

        ValueAnimator animator = ValueAnimator.ofInt(0, panelHeight);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                panelOffset = (Integer) valueAnimator.getAnimatedValue();
                requestLayout();
            }
        });
        animator.setDuration(500);
        animator.start();
    }

    /**
     * Clears the gift choice, unchecks the row's button and drops selectedItem before sliding the
     * panel back down. The mask goes away at once rather than with the animation.
     */
    public void hidePanel() {
        giftView.resetSelection();
        if (selectedItem != null) {
            selectedItem.getRankTopBtn().setChecked(false);
            selectedItem = null;
        }
        maskView.setVisibility(GONE);

        ValueAnimator animator = ValueAnimator.ofInt(panelHeight, 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                panelOffset = (Integer) valueAnimator.getAnimatedValue();
                requestLayout();
            }
        });
        animator.setDuration(500);
        animator.start();
    }

    /**
     * Loads the topic and rebuilds both views. The Exception argument is never read: a null or
     * non-JSON body throws inside the try and ends in the error state.
     */
    public void getGroupTopic() {
        String url = GROUP_TOPIC_QUERY_URL + rankData.topicId + "&uid=" + AppSettings.getUid();
        ApiClient.get(url, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String _result) {
                try {
                    JSONObject resultObj = new JSONObject(_result);
                    // On a nonzero err_no the error state is shown, but the view updates below
                    // still run with the lists from the last successful load.
                    if (resultObj.getInt("err_no") == 0) {
                        // Fields are read with getInt and getString, so any missing key throws and
                        // the catch shows the error state.
                        rankData = new RankModel();
                        JSONObject resultJson = resultObj.getJSONObject("result");
                        rankData.topicId = resultJson.getInt("topic_id");
                        rankData.text = resultJson.getString("text");
                        rankData.display = resultJson.getString("display");
                        rankData.subroot = resultJson.getString("subroot");
                        rankData.score = resultJson.getInt("score");
                        rankData.size = resultJson.getInt("size");
                        rankData.groups = new ArrayList<>();
                        top3Models = new ArrayList<>();
                        JSONArray groups = resultJson.getJSONArray("groups");

                        // The first three groups go to top3View, so with three or fewer the list
                        // has no rows and the empty state is shown instead. For example, 2 groups
                        // fill two podium slots and one placeholder and leave the list empty.
                        if (groups.length() > 3) {
                            stateLayout.hideAll();
                        } else {
                            stateLayout.setEmptyVisible(true);
                        }

                        // At most 99 entries are parsed: with 150 groups, ranks 1 to 99 are built,
                        // three go to the top and 96 to the list.
                        int length = groups.length() > 99 ? 99 : groups.length();
                        for (int index = 0; index < length; index++) {
                            RankItemModel groupModel = new RankItemModel();
                            JSONObject groupJson = groups.getJSONObject(index);
                            // Rank is 1-based and follows the response order, not any field in the
                            // JSON.
                            groupModel.rank = index + 1;
                            groupModel.groupId = groupJson.getString("group");
                            groupModel.avatar = groupJson.getString("avatar");
                            groupModel.name = groupJson.getString("name");
                            groupModel.description = groupJson.getString("desc");
                            groupModel.fansCount = groupJson.getInt("fans_count");
                            groupModel.score = groupJson.getInt("score");
                            groupModel.size = groupJson.getInt("size");
                            // The joined flag is optional and defaults to false when absent.
                            groupModel.joined = groupJson.optBoolean("joined", false);
                            // Only the first-ranked group is fetched again, so its background can
                            // become the header image.
                            if (index == 0) {
                                String groupId = groupJson.getString("group");
                                FansGroupManager.getInstance().fetchGroupInfo(groupId, new ArgErrorCallback<FansGroup>() {
                                    @Override
                                    public void onError(Exception e, FansGroup result) {
                                        // A null result or an empty background keeps the default
                                        // header drawable.
                                        if (result != null && !"".equals(result.background)) {
                                            backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

                                            if (ClickGuard.isFastClick(getContext())) {
                                                return;
                                            }

                                            // DATA caching keeps the downloaded source on disk, so
                                            // later loads of the same background skip the network.
                                            Glide.with(getContext())
                                                    .load(result.background)
                                                    .apply(new RequestOptions()
                                                    .diskCacheStrategy(DiskCacheStrategy.DATA))
                                                    .into(backgroundImage);
                                        }
                                    }
                                });
                            }
                            // The style arrives as a JSON string inside the object. A missing or
                            // malformed style is caught and ignored, leaving the model's default
                            // colors, and a missing key inside it gives 0.
                            String styleString = groupJson.optString("style");
                            try {
                                JSONObject styleObject = new JSONObject(styleString);
                                int bgColor = styleObject.optInt("bg");
                                int desColor = styleObject.optInt("highlight");
                                groupModel.style.setBgColor(bgColor);
                                groupModel.style.setHighlightColor(desColor);
                            } catch (Exception e2) {

                            }

                            // Indexes 0 to 2 (ranks 1 to 3) go to the podium and all later ones go
                            // to the list.
                            if (index < 3) {
                                top3Models.add(groupModel);
                            } else {
                                rankData.groups.add(groupModel);
                            }
                        }
                        // Pads the podium to three with nameless placeholder models, so top3View
                        // always gets three slots.
                        while (top3Models.size() < 3) {
                            RankItemModel occupyModel = new RankItemModel();
                            occupyModel.name = "虚位以待";
                            top3Models.add(occupyModel);
                        }
                    } else {
                        stateLayout.showError();
                    }

                    top3View.setTop3GroupRankModel(top3Models);
                    recycleAdapter.replaceWith(rankData.groups);

                    // A selection here means the reload followed a gift, so the list scrolls to
                    // position rank minus 3 (rank 5 gives position 2) before the panel closes.
                    if (selectedItem != null) {
                        if (selectedItem.mModel.rank > 3) {
                            recycleView.scrollToPosition(selectedItem.mModel.rank - 3);
                        }
                        hidePanel();
                    }

                    // The spinner is stopped only if a pull started it; an initial or retry load
                    // does not use it.
                    if (pullRecycleView.isRefreshing()) {
                        pullRecycleView.setRefreshing(false);
                    }
                } catch (Exception e1) {
                    // Any parsing failure shows the error state and stops the spinner, while the
                    // views keep their earlier data.
                    stateLayout.showError();
                    if (pullRecycleView.isRefreshing()) {
                        pullRecycleView.setRefreshing(false);
                    }
                }
            }
        });
    }

    /**
     * With no selected row there is no target group, so the panel just closes. The request body
     * carries only uid, gift name and group id.
     */
    public void sendGift(RankEntry entry) {
        if (selectedItem == null) {
            hidePanel();
            return;
        }

        try {
            JSONObject body = new JSONObject();
            body.put("uid", UserManager.getInstance().getUserId());
            body.put("gift_name", entry.name);
            body.put("group", selectedItem.mModel.groupId);

            // The row is captured so the callback updates the row that received the gift even
            // after hidePanel clears selectedItem.
            final WaGroupRankItemView item = selectedItem;
            ApiClient.postNoRetry(GIVE_GIFT_URL, body.toString(), new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception e, String result) {
                    try {
                        JSONObject retData = new JSONObject(result);
                        // Success needs two checks: err_no at the top level, then
                        // result.error.err_code. On full success the row's model takes the
                        // returned group fields and the panel shows the new bean total; an
                        // err_code failure shows the server's err_msg.
                        if (retData.getInt("err_no") == 0) {
                            JSONObject rs = retData.getJSONObject("result");
                            JSONObject error = rs.getJSONObject("error");
                            if (error.getInt("err_code") == 0) {
                                JSONObject group = rs.getJSONObject("group");
                                item.mModel.groupId = group.getString("group");
                                item.mModel.avatar = group.getString("avatar");
                                item.mModel.name = group.getString("name");
                                item.mModel.description = group.getString("desc");
                                item.mModel.fansCount = group.getInt("fans_count");
                                item.mModel.score = group.getInt("score");
                                item.mModel.size = group.getInt("size");
                                giftView.setChatBean(rs.getInt("total_bean"));
                            } else {
                                String errorString = error.getString("err_msg");
                                TalkUiManager.getInstance().showRedToast(errorString);
                            }
                        }
                        // On every parsed reply, success or not, the list is redrawn and the topic
                        // reloaded, and that reload closes the panel because selectedItem is still
                        // set.
                        recycleAdapter.notifyDataSetChanged();
                        getGroupTopic();
                    } catch (Exception e2) {
                        // An unparsable reply shows a generic failure toast but still reloads, so
                        // the ranking and panel state are refreshed anyway.
                        TalkUiManager.getInstance().showRedToast("赠送失败，请稍后重试");
                        getGroupTopic();
                    }
                }
            });
        } catch (Exception e) {

        }

    }

    /**
     * Every child gets an exact size. The list area is the height below the header. The mask is
     * the full height minus panelHeight, which leaves the panel strip uncovered so its buttons
     * still take touches. For example, at 2000px tall with a 660px header, the list area is
     * 1340px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        UiUtils.measureExact(backgroundImage, measuredWidth, headerHeight);
        UiUtils.measureExact(titleBar, measuredWidth, 0);
        UiUtils.measureExact(top3View, measuredWidth, headerHeight);
        UiUtils.measureExact(stateLayout, measuredWidth, measuredHeight - headerHeight);
        UiUtils.measureExact(maskView, measuredWidth, measuredHeight - panelHeight);
        UiUtils.measureExact(giftView, measuredWidth, panelHeight);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Every child except the list area and the gift panel is placed at the top-left corner.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int leftTopX = 0;
        int leftTopY = 0;

        UiUtils.layoutAt(backgroundImage, leftTopX, leftTopY);
        // The mask is placed only while visible; when GONE it is not drawn and takes no touches.
        if (maskView.getVisibility() == VISIBLE) {
            UiUtils.layoutAt(maskView, leftTopX, leftTopY);
        }
        UiUtils.layoutAt(titleBar, leftTopX, leftTopY);

        UiUtils.layoutAt(top3View, leftTopX, leftTopY);

        // The list area starts right below the header, under the top-three view.
        leftTopY += headerHeight;
        UiUtils.layoutAt(stateLayout, leftTopX, leftTopY);

        // the gift panel slides up from the bottom edge by panelOffset
        leftTopY = getMeasuredHeight() - panelOffset;
        UiUtils.layoutAt(giftView, leftTopX, leftTopY);
    }
}
