/*
 * Shows a titled list of one user's friends: a recycler view inside an empty-state wrapper, with a
 * footer for loading more. setModels takes the first page as a JSON array, points the
 * FriendPageLoader's cursor at its last entry and fills the adapter. Later pages come from the
 * loader when the footer action fires, and they are appended through the same path. A page of
 * fewer than 20 entries ends the list, which the footer shows as its end state.
 */
package cn.fenbedex.talkmoment.home.user.profile.friend;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.flow.TopicFlowCallbacks;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.LoadingFooterView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.DividerDecoration;
import unnamed.ListContracts;
import unnamed.StateConfig;
import unnamed.StateLayout;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class FriendListView extends FrameLayout {

    /**
     * Fetches the pages after the first for userId. It has no cursor until setModels gives it one.
     */
    private FriendPageLoader friendLoader;
    private StateLayout emptyView;
    private WaRecycleView<WaUserInfoModel> recyclerView;
    private final LoadingFooterView footerView;
    private WaRecycleAdapter adapter;
    private TitleBar2 titleBar;

    public FriendListView(@NonNull Context context, int userId) {
        super(context);
        setBackgroundColor(UiUtils.getColorCompat(R.color.lv_bg));

        titleBar = new TitleBar2(context);
        addView(titleBar);

        friendLoader = new FriendPageLoader(userId);
        footerView = new LoadingFooterView(context);
        footerView.setActionInterface(new TopicFlowCallbacks.ActionCallback() {
            @Override
            public void onAction() {
                // The footer action, whether load-more or retry, asks the loader for the next
                // page.
                friendLoader.load();
            }
        });
        StateConfig stateConfig = new StateConfig();
        stateConfig.message = "这里暂时没有人";
        stateConfig.iconRes = R.drawable.empty_friend;

        emptyView = new StateLayout(context);
        emptyView.setConfig(stateConfig);
        // Each row is a WaFriendItem bound to one WaUserInfoModel.
        recyclerView = new WaRecycleView<WaUserInfoModel>(context) {
            @Override
            protected WaBaseRecycleItem<WaUserInfoModel> getItemView(ViewGroup parent, int viewType) {
                return new WaFriendItem(getContext());
            }
        };
        recyclerView.addItemDecoration(new DividerDecoration(context));
        recyclerView.setFooterView(footerView);
        adapter = recyclerView.getAdapter();

        emptyView.setContent(recyclerView);
        addView(emptyView);
        friendLoader.addListener(new ListContracts.DataListener<FriendEntry>() {

            @Override
            public void onLoadStart() {

            }

            @Override
            public void onData(ArrayList<FriendEntry> data) {
                // null covers a failed request and a list that is not public, so the footer offers
                // retry.
                if (data == null) {
                    footerView.showRetry();
                    return;
                }
                appendFriends(data);
                // 20 matches the limit the loader requests, so a shorter page means no more
                // friends.
                if (data.size() < 20) {
                    footerView.showEnd();
                }

            }

            @Override
            public void onStateChanged(boolean isLoading, boolean isExhausted) {

            }
        });
    }

    private void appendFriends(ArrayList<FriendEntry> data) {
        // The models are gathered on the calling thread, and only the adapter change is posted.
        final ArrayList<WaUserInfoModel> models = new ArrayList<>();
        for (int i=0; i<data.size(); i++) {
            models.add(data.get(i).userInfo);
        }
        TalkUiManager.getInstance().post(new BaseTask() {
            @Override
            public void execute() {
                // Checked before adding, so the first batch scrolls the list to the top and later
                // batches keep their position.
                boolean wasEmpty = adapter.isEmpty();

                adapter.addAll(models);
                if (wasEmpty) {
                    recyclerView.scrollToPosition(0);
                }
            }
        });
    }

    public void setTitle(String name) {
        titleBar.setTitle(name);
    }

    public void setModels(JSONArray data) {
        // An empty array shows the empty state and hides the footer, and the loader gets no
        // cursor.
        if (data.length() == 0) {
            footerView.hideState();
            emptyView.setEmptyVisible(true);
            return;
        } else emptyView.setEmptyVisible(false);
        ArrayList<FriendEntry> followEntries = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            try {
                FriendEntry friendEntry = new FriendEntry(data.getJSONObject(i));
                // 防止空指针
                if (friendEntry.userInfo != null) {
                    followEntries.add(friendEntry);
                }
            } catch (JSONException e) {
                // ignore
            }
        }

        // If every entry was dropped, nothing is added and the loader keeps no cursor, yet the
        // empty state stays hidden.
        if (followEntries.isEmpty()) {
            return;
        }
        // The cursor is the last entry's created_at. The loader subtracts 1 before requesting, so
        // 1500 asks from 1499.
        friendLoader.setCursor(followEntries.get(followEntries.size() - 1).getTime());
        // For example, 12 entries mark the loader exhausted and show the footer's end state.
        if (followEntries.size() < 20) {
            friendLoader.markExhausted(true);
            footerView.showEnd();
        }
        appendFriends(followEntries);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The title bar gets the full width and an unspecified height spec (0). The wrapper gets
        // the exact remaining height.
        titleBar.measure(widthMeasureSpec, 0);
        UiUtils.measureExact(emptyView, width, height - titleBar.getMeasuredHeight());

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(titleBar, 0, 0);
        // The list wrapper sits directly below the title bar.
        UiUtils.layoutAt(emptyView, 0, titleBar.getMeasuredHeight());
    }
}
