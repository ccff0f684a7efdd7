/*
 * Shows past search keywords as a two-column grid below a title row that has a clear label and an
 * icon. Taps go back through the ResultCallback given to the constructor: an entry tap passes its
 * keyword, and a tap on the clear label passes null. The constructor adds title, clear label and
 * icon as children 0 to 2. setData appends one HistoryItem per keyword after them, and onMeasure
 * and onLayout treat every child from index 3 on as a grid cell.
 */
package cn.fenbedex.talkmoment.chat.search;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ResultCallback;

import java.util.ArrayList;
import java.util.Collections;

import unnamed.StatisticsCenter;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class HistoryView extends ViewGroup {
    /**
     * Used as the top and left inset of the title, the right inset of the clear label, and the
     * left inset of each keyword's text.
     */
    private final int margin;
    // 历史搜索上下和下面的间距
    private int verticalSpacing;
    // 每一个历史纪录的间距。
    private int itemSpacing;
    // 清空按钮的左侧间距。
    private final int clearPaddingLeft;
    // 每个历史过记录的高度
    private final int rowHeight;
    // 底部间距。
    private final int bottomPadding;
    // 清空按钮图片的宽、高。
    private int buttonGap;

    /**
     * Tracks exactly the grid cells this view added, so setData can remove them without touching
     * the three fixed children.
     */
    private ArrayList<HistoryItem> historyItems;
    private TextView titleView;
    private TextView clearView;
    private View divider;
    /**
     * Also read by HistoryItem's click handler, which passes it the tapped keyword.
     */
    private ResultCallback listener;


    public HistoryView(Context context, ResultCallback callback) {
        super(context);

        listener = callback;
        historyItems = new ArrayList<>();
        margin = UiUtils.dpToPx(16);
        verticalSpacing = UiUtils.dpToPx(10);
        itemSpacing = UiUtils.dpToPx(7);
        clearPaddingLeft = UiUtils.dpToPx(2);
        rowHeight = UiUtils.dpToPx(38);
        bottomPadding = UiUtils.dpToPx(8);
        buttonGap = UiUtils.dpToPx(16);


        setBackgroundColor(0xffffffff);
        titleView = new TextView(context);
        titleView.setText("历史搜索");
        titleView.setIncludeFontPadding(false);
        titleView.setTextColor(0xff424242);
        titleView.setTextSize(14);
        addView(titleView);



        clearView = new TextView(context);
        clearView.setText("清空");
        clearView.setTextColor(0xff808080);
        clearView.setTextSize(13);
        clearView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsCenter.getInstance().onEvent(getContext(),"search_history_clear");
                // The whole view hides before the callback runs; null is the clear signal, which
                // SearchLayout maps to onClearHistory.
                HistoryView.this.setVisibility(GONE);
                if (callback != null) {
                    callback.onResult(null);
                }
            }
        });
        clearView.setIncludeFontPadding(false);
        clearView.setPadding(clearPaddingLeft, 0, 0, 0);
        addView(clearView);

        divider = new View(context);
        // This child carries the clear-button drawable, not a line. It is measured as a buttonGap
        // square and placed just left of the clear label.
        divider.setBackgroundResource(R.drawable.history_clear_btn);
        addView(divider);


    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = rowHeight;

        // A spec of 0 is UNSPECIFIED mode with size 0, so both text views take their natural text
        // size.
        titleView.measure(0, 0);
        clearView.measure(0, 0);
        UiUtils.measureExact(divider, buttonGap, buttonGap);

        // Only the three fixed children means no history, so the view collapses to zero height.
        if (getChildCount() == 3) {
            setMeasuredDimension(width, 0);
        } else {
            for (int i = 3; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // Each cell is half the width and one rowHeight tall.
                UiUtils.measureExact(child, width / 2, rowHeight);
            }

            // Rounds up for an odd count. Five entries give (5 + 1) / 2 = 3 rows, so the height is
            // the title row plus 3 × rowHeight plus bottomPadding.
            int row = (getChildCount() - 3 + 1) / 2;
            setMeasuredDimension(width, height + row * rowHeight + bottomPadding);
        }

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        UiUtils.layoutAt(titleView, margin, margin);
        int right = getMeasuredWidth() - clearView.getMeasuredWidth() - margin;
        UiUtils.alignVertically(clearView, titleView, right);
        // Reads clearView.getLeft(), so it must run after the clear label is laid out. The icon,
        // buttonGap wide, starts buttonGap left of the label, so its right edge meets the label.
        UiUtils.alignVertically(divider, titleView, clearView.getLeft() - buttonGap);

        for (int i = 3; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The cell index is i − 3; dividing by 2 gives the row and the remainder gives the
            // column. For i = 6, index 3 falls in row 1, column 1, so x = width / 2 and y = 2 ×
            // rowHeight.
            int y = rowHeight + child.getMeasuredHeight() * ((i - 3) / 2);
            int x = child.getMeasuredWidth() * ((i - 3) % 2);
            UiUtils.layoutAt(child, x, y);
        }
    }

    public void setData(ArrayList<String> histories) {
        // An empty list only hides the view; cells from an earlier call stay as children.
        if (histories.isEmpty()) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);

        for (HistoryItem historyItem: historyItems) {
            removeView(historyItem);
        }
        historyItems.clear();

        // The list is copied before being reversed, so the caller's order is untouched and the
        // last entry is shown first.
        ArrayList<String> newHistories = new ArrayList<>(histories);
        Collections.reverse(newHistories);

        for (int i = 0; i < newHistories.size(); i++) {
            String query = newHistories.get(i);
            HistoryItem historyItem = new HistoryItem(getContext());
            historyItem.setKeyword(query);
            historyItems.add(historyItem);
            addView(historyItem);
        }
    }

    /**
     * One grid cell. It is an inner class, so it reads margin, rowHeight and listener from the
     * enclosing view.
     */
    class HistoryItem extends ViewGroup {
        private TextView keywordView;
        private int paddingLeft = UiUtils.dpToPx(4);
        private int rightPadding = UiUtils.dpToPx(10);

        public HistoryItem(Context context) {
            super(context);

            keywordView = new TextView(context);
            keywordView.setGravity(Gravity.CENTER_VERTICAL);
            keywordView.setTextColor(0xff808080);
            keywordView.setTextSize(15);
            keywordView.setSingleLine(true);
            keywordView.setEllipsize(TextUtils.TruncateAt.END);
            addView(keywordView);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String query = keywordView.getText().toString();
                    listener.onResult(query);
                }
            });

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = rowHeight;
            // For example, a 540 px cell with margin 48, paddingLeft 12 and rightPadding 30 gives
            // 450 px of text width. The text itself starts at margin.
            int keywordViewWidth = width - margin - paddingLeft - rightPadding;
            UiUtils.measureExact(keywordView, keywordViewWidth, rowHeight);
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(keywordView, margin, 0);
        }

        public void setKeyword(String keyword) {
            keywordView.setText(keyword);
        }
    }
}
