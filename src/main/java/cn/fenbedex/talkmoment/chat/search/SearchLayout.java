/*
 * Stacks a HistoryView and a caller-supplied content view in one frame, showing history while the
 * query is empty and the content otherwise. It forwards events to a SearchCallback. From
 * HistoryView, null becomes onClearHistory and any string becomes onSuggestionSelected.
 * setContentView must run before onQueryChanged, because both branches of that method change
 * contentView's visibility.
 */
package cn.fenbedex.talkmoment.chat.search;

import unnamed.StringUtils;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.TalkUiManager;

import java.util.ArrayList;

import unnamed.ClickGuard;

public class SearchLayout extends FrameLayout {
    /**
     * Implemented by the page that owns this layout. getHistory supplies the keywords that
     * HistoryView shows.
     */
    interface SearchCallback {

        void onQuery(String query);

        ArrayList<String> getHistory();

        void onSuggestionSelected(String suggestion);

        void onClearHistory();

        void onSubmit(String query);
    }

    private View contentView;
    private HistoryView historyView;
    private SearchCallback callback;


    public SearchLayout(@NonNull Context context) {
        super(context);
        setBackgroundColor(0xfff1f3f5);

        historyView = new HistoryView(context, new ResultCallback<String>() {
            @Override
            public void onResult(String query) {
                if (callback != null) {
                    if (query == null) {
                        callback.onClearHistory();
                    } else {
                        callback.onSuggestionSelected(query);
                    }
                }
            }
        });
        addView(historyView);
    }

    public void setContentView(View view) {
        contentView = view;
        addView(contentView);
    }

    public void setLayoutInterface(SearchCallback searchCallback) {
        callback = searchCallback;
    }


    public void onQueryChanged(String query) {
        // An empty or missing query switches back to history and reloads it from the callback.
        if (StringUtils.isEmpty(query)) {
            historyView.setVisibility(VISIBLE);
            contentView.setVisibility(GONE);
            if (callback != null) {
                this.historyView.setData(callback.getHistory());
            }
        } else {
            historyView.setVisibility(GONE);
            contentView.setVisibility(VISIBLE);
            if (callback != null) {
                callback.onQuery(query);
            }
        }
    }

    public void commitQuery(String query) {
        // An empty query submits nothing and leaves history as it is.
        if (StringUtils.isEmpty(query)) {
            return;
        }

        if (callback != null) {
            this.callback.onSubmit(query);
            // 延迟刷新历史记录
            TalkUiManager.getInstance().postDelayed(new BaseTask() {
                @Override
                public void execute() {
                    SearchLayout.this.historyView.setData(callback.getHistory());
                }
            }, 200);
        }
    }
}
