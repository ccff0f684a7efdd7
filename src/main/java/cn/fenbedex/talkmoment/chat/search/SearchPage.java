/*
 * Full-screen search page with a SearchBar on top and a SearchLayout filling the rest. Each text
 * change updates keyword and goes to SearchLayout.onQueryChanged. A non-empty query comes back
 * through onQuery to scheduleSearch, which waits 500 ms after the last change before running
 * pendingSearch. The appear flag picks the content: a fans-group list backed by
 * FansGroupSearchList, or a user stream view. When the keyboard closes, onSizeChanged submits the
 * current query. The public constructor always passes true for appear.
 */
package cn.fenbedex.talkmoment.chat.search;

import unnamed.StringUtils;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.UserStreamView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupListView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupSearchList;

import java.util.ArrayList;

import unnamed.ClickGuard;
import unnamed.StateConfig;
import unnamed.ThresholdChecker;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class SearchPage extends FrameLayout {

    private SearchBar searchBar;
    private SearchLayout resultContainer;

    private BaseTask pendingSearch;

    /**
     * Holds the last non-empty text; submitQuery resets it to empty.
     */
    private String keyword;

    private boolean keyboardVisible = false;
    private ThresholdChecker keyboardWatcher;
    private FansGroupSearchList provider;
    private FansGroup callback;
    private int mode = 0;

    private SearchPage(@NonNull Context context, boolean appear, int mode, FansGroup fansGroupCallback) {
        super(context);

        callback = fansGroupCallback;
        this.mode = mode;

        setBackgroundColor(0xffffffff);
        keyboardWatcher = new ThresholdChecker(context);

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
                // Empty text does not overwrite keyword, so after the field is cleared submitQuery
                // can still fall back to the last real query.
                if (!StringUtils.isEmpty(s.toString())) {
                    keyword = s.toString();
                }
                resultContainer.onQueryChanged(s.toString());
            }
        });

        if (1 == mode || 2 == mode) {
            searchBar.setHint("搜索要建立关系的圈子");
            // Combined with the 800 ms delay inside focusAndShowKeyboard, the keyboard appears
            // about 1.1 s after construction.
            TalkUiManager.getInstance().postDelayed(new BaseTask() {
                @Override
                public void execute() {
                    // 延迟弹出键盘
                    searchBar.focusAndShowKeyboard();
                }
            }, 300);
        }
        addView(searchBar);

        if (appear) {
            final SearchLayout searchLayout = new SearchLayout(context);

            StateConfig stateConfig = new StateConfig();
            stateConfig.iconRes = R.drawable.list_empty;
            stateConfig.message = "未搜索到结果呢";
            stateConfig.showEmptyState = false;

            final FansGroupListView pageView = new FansGroupListView(context, new WaRecycleView.OnItemClickListener() {
                @Override
                public void onItemClick(Object data, View view) {

                }
            }, mode, callback);

            pageView.setBackgroundColor(UiUtils.getListBackgroundColor());
            pageView.initFooter();

            // Runs the fans-group search for the keyword current at run time.
            this.pendingSearch = new BaseTask() {
                @Override
                public void execute() {
                    refreshResults(pageView);
                }
            };

            // The provider starts with an empty keyword; refreshResults later passes the real one.
            provider = new FansGroupSearchList("");
            pageView.setProvider(provider);

            searchLayout.setContentView(pageView);
            searchLayout.setLayoutInterface(new SearchLayout.SearchCallback() {
                @Override
                public void onQuery(String query) {
                    keyword = query;
                    scheduleSearch();
                }

                @Override
                public ArrayList<String> getHistory() {
                    // Always empty, so HistoryView hides itself in setData and an empty query
                    // shows neither history nor results.
                    return new ArrayList<>();
                }

                @Override
                public void onSuggestionSelected(String suggestion) {
                    // Setting the text fires the watcher above, so a chosen suggestion is searched
                    // as if typed.
                    searchBar.setText(suggestion);
                }

                @Override
                public void onClearHistory() {
                }

                @Override
                public void onSubmit(String query) {
                }

            });
            resultContainer = searchLayout;
        } else {
            final SearchLayout searchLayout = new SearchLayout(context);
            final cn.fenbedex.talkmoment.home.user.SearchPage streamView = new cn.fenbedex.talkmoment.home.user.SearchPage(context, null, "");
            streamView.setItemClickListener(new UserStreamView.ItemClickListener() {
                @Override
                public void onItemClick() {

                }
            });

            View headerView = new View(context);
            streamView.setHeaderView(headerView);
            searchLayout.setContentView(streamView);

            // Pushes keyword into the stream view, reading it when the task runs rather than when
            // it was scheduled.
            this.pendingSearch = new BaseTask() {
                @Override
                public void execute() {
                    streamView.setKeyword(keyword);
                }
            };
            searchLayout.setLayoutInterface(new SearchLayout.SearchCallback() {
                @Override
                public void onQuery(String query) {
                    keyword = query;
                    scheduleSearch();
                }

                @Override
                public ArrayList<String> getHistory() {
                    return new ArrayList<>();
                }

                @Override
                public void onSuggestionSelected(String suggestion) {
                    searchBar.setText(suggestion);
                }

                @Override
                public void onClearHistory() {
                }

                @Override
                public void onSubmit(String query) {
                }

            });
            resultContainer = searchLayout;
        }
        addView(resultContainer);
    }

    public SearchPage(@NonNull Context context, int mode, FansGroup fansGroup) {
        this(context, true, mode, fansGroup);
        if (fansGroup == null) {
            this.mode = 0;
        }
    }

    /**
     * Typing at 0, 200 and 400 ms cancels each earlier post, so only one search runs, at 900 ms,
     * with the latest keyword. A null task after detach stops any new post.
     */
    private void scheduleSearch() {
        if (pendingSearch == null) {
            return;
        }
        //延迟500毫秒发起搜索
        removeCallbacks(pendingSearch);
        postDelayed(pendingSearch, 500);
    }

    /**
     * Old rows and the empty state are cleared before provider.search starts the new query.
     */
    private void refreshResults(FansGroupListView pageView) {
        pageView.setSearchKeyword(keyword);
        pageView.hideEmptyView();
        pageView.clearItems();
        provider.search(keyword);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels a search still waiting, then nulls the task so later scheduleSearch calls return
        // early.
        removeCallbacks(pendingSearch);
        pendingSearch = null;
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int contentHeight = MeasureSpec.getSize(heightMeasureSpec);

        // As a whole spec, UNSPECIFIED is 0, meaning no height limit; SearchBar sets its own
        // height anyway.
        searchBar.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
        // The results get what is left, for example 1920 − 240 = 1680 px.
        int resultHeight = contentHeight - searchBar.getMeasuredHeight();
        UiUtils.measureExact(resultContainer, contentWidth, resultHeight);

        setMeasuredDimension(contentWidth, contentHeight);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        keyboardWatcher.update(w, h, oldw, oldh);

        boolean visible = this.keyboardWatcher.isTriggered();

        // Only a change from visible to hidden submits; keyboardVisible starts false, so the first
        // size change cannot submit.
        if (keyboardVisible && !visible) {
            // 键盘由弹出状态变得隐藏，发起搜索。
            submitQuery();
        }
        this.keyboardVisible = visible;
    }

    private void submitQuery() {
        String text = searchBar.getText();
        // Falls back to the last non-empty keyword. If that is also empty, commitQuery returns
        // without doing anything.
        String query = StringUtils.isEmpty(text) ? keyword : text;
        resultContainer.commitQuery(query);
        keyword = "";
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        UiUtils.layoutAt(searchBar, 0, 0);

        int top =  0 + searchBar.getMeasuredHeight();

        UiUtils.layoutAt(resultContainer, 0, top);
    }
}
