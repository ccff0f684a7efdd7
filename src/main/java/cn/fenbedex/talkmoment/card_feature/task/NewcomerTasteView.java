/*
 * Shows new users a list of groups to join, with a title bar stacked above a list whose rows are
 * all WaSelfFansGroupViewItem with setNeedAddBeans(true). The constructor builds both children,
 * caches the list's adapter and starts one uncached request keyed by the current user id. Entries
 * under result.list are parsed by FansGroupManager.parseGroup and each is marked enabled. The
 * whole batch then reaches the adapter through TalkUiManager.post. Measuring and layout are done
 * by hand, giving the list whatever height the title bar leaves.
 */
package cn.fenbedex.talkmoment.card_feature.task;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.talk.DividerDecoration;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.WaSelfFansGroupViewItem;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.StringUtils;
import unnamed.UiUtils;
import unnamed.UserManager;

public class NewcomerTasteView extends FrameLayout {

    private TitleBar2 titleBar;
    private WaRecycleView recyclerView;
    private WaRecycleAdapter adapter;

    public NewcomerTasteView(@NonNull Context context) {
        super(context);
        setBackgroundColor(0xfff1f3f5);
        titleBar = new TitleBar2(getContext());
        titleBar.setTitle("加入感兴趣的圈子");
        addView(titleBar);
        recyclerView = new WaRecycleView(getContext()) {
            @Override
            protected WaBaseRecycleItem getItemView(ViewGroup parent, int viewType) {
                WaSelfFansGroupViewItem item = new WaSelfFansGroupViewItem(getContext());
                item.setNeedAddBeans(true);
                return item;
            }
        };
        recyclerView.addItemDecoration(new DividerDecoration(context));
        addView(recyclerView);
        // The request callback adds into this field, so it must be set before loadTasteGroups
        // starts the request.
        adapter = recyclerView.getAdapter();
        loadTasteGroups();
    }

    private void loadTasteGroups() {
        String url = "https://api.example/group/task/newcommer/taste/group/list?uid=" + UserManager.getInstance().getUserId();
        ApiClient.getUncached(url, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception exception, String result) {
                // A failed or empty response leaves the list empty.
                if (exception != null || StringUtils.isEmpty(result)) {
                    return;
                }
                try {
                    JSONObject json = (new JSONObject(result)).optJSONObject("result");
                    if (json == null) {
                        return;
                    }
                    JSONArray list = json.optJSONArray("list");
                    final List<FansGroup> groups = new ArrayList<FansGroup>();
                    // A missing list array gives zero groups, and the empty check below returns. A
                    // JSONException on any entry jumps to the catch, so none of the groups parsed
                    // before it are shown.
                    for (int i = 0; list != null && i < list.length(); i++) {
                        JSONObject groupJson = list.getJSONObject(i);
                        FansGroup group = FansGroupManager.parseGroup(groupJson);
                        groups.add(group);
                    }
                    if (groups == null || groups.isEmpty()) {
                        return;
                    }
                    for (FansGroup group : groups) {
                        group.enabled = true;
                    }
                    // The adapter is updated inside a task posted through TalkUiManager rather
                    // than directly in the network callback.
                    TalkUiManager.getInstance().post(new BaseTask() {
                        @Override
                        public void execute() {
                            adapter.addAll(groups);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // A height spec of 0 is UNSPECIFIED, so the title bar takes its natural height and the
        // list gets exactly the rest; for example, a 1920 px view with a 144 px bar leaves 1776 px
        // for the list.
        titleBar.measure(widthMeasureSpec, 0);
        UiUtils.measureExact(recyclerView, width, height - titleBar.getMeasuredHeight());
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(titleBar, 0, 0);
        // The list starts at the title bar's bottom edge, matching the height onMeasure left for
        // it.
        UiUtils.layoutAt(recyclerView, 0, titleBar.getBottom());
        UiUtils.getStatusBarHeight();
    }
}
