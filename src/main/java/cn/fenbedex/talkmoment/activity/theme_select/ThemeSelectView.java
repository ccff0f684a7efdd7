/*
 * Full-screen picker for a group's theme templates: a search bar with a done button above a
 * selectable list that pages in through ThemeTemplatePager. Attaching starts a load. Typing
 * schedules a debounced refresh that clears the list and restarts the pager with the new keyword,
 * and each page arrives in onData and is appended. Done passes the first selected template to the
 * callback and dismisses the current view; with nothing selected it passes null and the view stays
 * open.
 */
package cn.fenbedex.talkmoment.activity.theme_select;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.flow.TopicFlowCallbacks;
import cn.fenbedex.talkmoment.chat.search.SearchBar;
import cn.fenbedex.talkmoment.framework.yang.recycleview.LoadingFooterView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.select.WaSelectBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.select.WaSelectRecycleView;

import java.util.ArrayList;

import unnamed.DebouncedClickListener;
import unnamed.ListContracts;
import unnamed.UiUtils;

public class ThemeSelectView extends FrameLayout implements ListContracts.DataListener {

    /**
     * The pager reports pages back to this view through the DataListener methods.
     */
    private ThemeTemplatePager loader;
    private WaRecycleAdapter adapter;

    private SearchBar searchField;
    private WaSelectRecycleView<ThemeTemplate> listView;
    private LoadingFooterView footer;
    private TextView doneButton;

    public ThemeSelectView(@NonNull Context context, String groupId, final ResultCallback<ThemeTemplate> callback) {
        super(context);

        setBackgroundColor(0xFFFFFFFF);

        loader = new ThemeTemplatePager(groupId);
        loader.addListener(this);

        footer = new LoadingFooterView(context);
        footer.setActionInterface(new TopicFlowCallbacks.ActionCallback() {
            @Override
            public void onAction() {
                // The footer's action asks the pager for another load, used both for retry and for
                // the next page.
                loader.load();
            }
        });

        searchField = new SearchBar(context);
        searchField.setHint("搜索主题模板");
        searchField.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // refreshTask is set when the view is built; the check skips posting if it is unset.
                if (refreshTask == null) return;
                // Earlier posts are removed, so only the last keystroke within 500 ms runs a
                // refresh; the pager drops responses for keywords that are no longer current.
                removeCallbacks(refreshTask);
                postDelayed(refreshTask, 500);
            }
        });
        addView(searchField);

        doneButton = new TextView(context);
        doneButton.setText("完成");
        doneButton.setTextSize(14);
        doneButton.setTextColor(0xFF117BFD);
        doneButton.setPadding(0, UiUtils.dpToPx(12), UiUtils.getDefaultPadding(), UiUtils.dpToPx(12));
        doneButton.setOnClickListener(new DebouncedClickListener(true) {
            @Override
            public void onSafeClick(View v) {
                ArrayList<ThemeTemplate> list = listView.getSelectModels();
                if (list.isEmpty()) {
                    // With no selection the callback gets null and the picker is not dismissed.
                    callback.onResult(null);
                } else {
                    callback.onResult(list.get(0));
                    TalkUiManager.getInstance().dismissCurrent();
                }
            }
        });
        addView(doneButton);

        listView = new WaSelectRecycleView<ThemeTemplate>(context) {
            @Override
            protected WaSelectBaseRecycleItem<ThemeTemplate> getSelectItemView(ViewGroup parent, int viewType) {
                return new WaActivityThemeSelectItem(getContext());
            }
        };

        adapter = listView.getAdapter();
        listView.setFooterView(footer);

        // Index 0 puts the list first in drawing order, beneath the search bar and the done
        // button.
        addView(listView, 0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A load is started on every attach.
        loader.load();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Drops any pending debounced refresh so it cannot run after the view is detached.
        removeCallbacks(refreshTask);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The done button is measured at its natural size, and the search bar takes the remaining
        // width.
        doneButton.measure(0, 0);

        UiUtils.measureExact(searchField, width - doneButton.getMeasuredWidth(), 0);
        UiUtils.measureExact(listView, width, height - searchField.getMeasuredHeight());

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(searchField, 0, 0);
        // Centres the button in a band as tall as the search bar plus the status bar; for example,
        // a 100px bar, a 60px status bar and a 40px button give y = 60.
        UiUtils.layoutAt(doneButton, searchField.getRight(), (searchField.getMeasuredHeight() + UiUtils.getStatusBarHeight() - doneButton.getMeasuredHeight()) / 2);
        UiUtils.layoutAt(listView, 0, searchField.getMeasuredHeight());
    }

    /**
     * Clears the shown items and the footer state before the keyword changes, so results for the
     * new keyword start from an empty list.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            adapter.clear();
            footer.resetState();
            loader.setKeyword(searchField.getText());
        }
    };

    @Override
    public void onData(ArrayList list) {
        // A null list marks a failed fetch, and the footer offers a retry.
        if (list == null) {
            footer.showRetry();
            return;
        }

        if (list.isEmpty()) {
            // An empty page marks the end of the results; the code still falls through, and adding
            // an empty list changes nothing.
            footer.showEnd();
        }

        // When the adapter was empty before this page, as after a keyword refresh, the list
        // scrolls back to the top.
        boolean scrollToTop = adapter.isEmpty();
        adapter.addAll(list);

        if (scrollToTop) {
            listView.scrollToPosition(0);
        }
    }

    @Override
    public void onStateChanged(boolean hasMore, boolean isLoading) { }

    @Override
    public void onLoadStart() { }
}
