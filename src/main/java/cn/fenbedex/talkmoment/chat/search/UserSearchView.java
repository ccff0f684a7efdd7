/*
 * List of users shown under either a fixed title bar or a SearchBar that drives UserSearchLoader.
 * Each text change clears the adapter, resets the footer and calls setKeyword, which reloads from
 * the first page. Pages come back through onData, which appends rows, scrolls to the top on a
 * first page, marks the end on a short page and offers retry on failure. The footer's action loads
 * the next page, and starting a drag hides the keyboard.
 */
package cn.fenbedex.talkmoment.chat.search;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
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

import unnamed.DividerDecoration;
import unnamed.ListContracts;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class UserSearchView extends FrameLayout implements ListContracts.DataListener<WaUserInfoModel> {
    /**
     * Only the view chosen here exists and the other stays null, so setText needs useHeader to be
     * false.
     */
    private boolean useHeader;
    private TitleBar2 headerView;
    private SearchBar searchBar;
    private WaRecycleView<WaUserInfoModel> resultList;
    private WaRecycleAdapter adapter;
    private UserSearchLoader loader;
    private LoadingFooterView footerView;

    public UserSearchView(@NonNull Context context, boolean useHeader) {
        super(context);
        setBackgroundColor(UiUtils.getColorCompat(R.color.lv_bg));
        this.useHeader = useHeader;
        if (useHeader) {
            headerView = new TitleBar2(context);
            headerView.setTitle("热门用户");
            addView(headerView);
        } else {
            searchBar = new SearchBar(context);
            searchBar.addTextWatcher(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The list and footer are reset before the new keyword loads, so new results
                    // are not appended to the old rows.
                    adapter.clear();
                    footerView.resetState();
                    loader.setKeyword(s.toString());
                }
            });
            addView(searchBar);
        }

        // 搜索结果
        resultList = new WaRecycleView<WaUserInfoModel>(context) {
            @Override
            protected WaBaseRecycleItem<WaUserInfoModel> getItemView(ViewGroup parent, int viewType) {
                return new WaUserItemView(getContext());
            }
        };
        resultList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Dragging the list hides the keyboard.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    TalkUiManager.getInstance().hideKeyboard();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        adapter = resultList.getAdapter();
        resultList.addItemDecoration(new DividerDecoration(context));
        addView(resultList);

        loader = new UserSearchLoader();
        loader.addListener(this);
        footerView = new LoadingFooterView(context);
        footerView.setActionInterface(new TopicFlowCallbacks.ActionCallback() {
            @Override
            public void onAction() {
                // The footer's action, used for retry and for more pages, loads from the loader's
                // current position.
                loader.load();
            }
        });
        resultList.setFooterView(footerView);
    }

    public void setText(String text) {
        // Setting the bar's text also runs the watcher above, which calls setKeyword.
        searchBar.setText(text);
        loader.setKeyword(text);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int headerHeight;
        if (useHeader) {
            headerView.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
            headerHeight = headerView.getMeasuredHeight();
        } else {
            searchBar.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
            headerHeight = searchBar.getMeasuredHeight();
        }
        // The list gets the height left under whichever header is in use.
        UiUtils.measureExact(resultList, width, height - headerHeight);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int offset = 0;
        if (useHeader) {
            UiUtils.layoutAt(headerView, 0, 0);
            offset += headerView.getMeasuredHeight();
        } else {
            UiUtils.layoutAt(searchBar, 0, 0);
            offset += searchBar.getMeasuredHeight();
        }

        UiUtils.layoutAt(resultList, 0, offset);
    }

    @Override
    public void onLoadStart() {

    }

    @Override
    public void onData(ArrayList<WaUserInfoModel> waUserList) {
        // Null means the request failed: the footer offers retry and no rows change.
        if (waUserList == null) {
            footerView.showRetry();
            return;
        }
        // Checked before addAll to spot the first page; the scroll is posted so it runs after the
        // adapter has updated.
        boolean empty = adapter.isEmpty();
        adapter.addAll(waUserList);
        if (empty) {
            TalkUiManager.getInstance().post(new BaseTask() {
                @Override
                public void execute() {
                    resultList.scrollToPosition(0);
                }
            });
        }
        // Fewer than 10 marks the last page. A final page of exactly 10 keeps the footer active,
        // and the next load, returning 0, then shows the end.
        if (waUserList.size() < 10) {
            footerView.showEnd();
        }
    }

    @Override
    public void onStateChanged(boolean hasMore, boolean hasError) {

    }
}
