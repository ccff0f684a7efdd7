/*
 * Lays out TopicItem tags as rounded colored chips that wrap left to right into rows, with
 * optional per-row centering. When the list is empty it shows a single placeholder line instead.
 * setModels rebuilds the chip views through refreshTags. onMeasure groups the children into rows
 * and records each row's width in rows and rowWidths. onLayout places children only from those two
 * lists, so it depends on a measure pass after the latest rebuild.
 */
package cn.fenbedex.talkmoment.home.user;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import unnamed.TopicItem;
import unnamed.UiUtils;

public class TagFlowLayout extends FrameLayout {
    List<TopicItem> models;
    /**
     * Both gaps are used directly as pixels, not dp; the defaults are 8px and 12px.
     */
    int gapHorizontal = 8;
    int gapVertical = 12;

    List<List<View>> rows = new ArrayList<>();
    List<Integer> rowWidths = new ArrayList<>();

    /**
     * 1 centers each row within the padded width; any other value left-aligns.
     */
    int align = 0;

    /**
     * The constructor does not add the placeholder; setModels adds it only for an empty list.
     */
    private TextView placeholder;

    public TagFlowLayout(@NonNull Context context) {
        super(context);

        placeholder = new TextView(getContext());
        placeholder.setText("点击设置兴趣");
        placeholder.setTextColor(0xff808080);
        placeholder.setTextSize(15);
        placeholder.setSingleLine();
        placeholder.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        placeholder.setEllipsize(TextUtils.TruncateAt.END);
    }

    public void setModels(List<TopicItem> models) {
        this.models = models;

        refreshTags();

        // refreshTags has already removed every child, including the placeholder. It is hidden
        // here and re-added only when the new list is empty.
        UiUtils.hide(placeholder);

        if (this.models.size() == 0) {
            placeholder.setVisibility(View.VISIBLE);
            addView(placeholder);
        }
    }

    public void refreshTags() {
        // Dropping the row caches together with the views stops onLayout from placing views that
        // are no longer children.
        removeAllViews();
        rowWidths.clear();
        rows.clear();

        if (models == null) {
            return;
        }

        for (TopicItem topic : models) {
            TextView textView = new TextView(getContext());
            textView.setPadding(UiUtils.dpToPxRounded(10),UiUtils.dpToPxRounded(4), UiUtils.dpToPxRounded(10), UiUtils.dpToPxRounded(4));
            textView.setTextSize(11);
            textView.setTextColor(Color.WHITE);

            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(UiUtils.dpToPxRounded(20));
            // Each chip's fill comes from its topic, with a 20dp corner radius.
            bg.setColor(topic.color);

            textView.setBackground(bg);
            textView.setText(topic.title);
            // The tag keeps the TopicItem, so code holding a chip view can get its topic back.
            textView.setTag(topic);

            addView(textView);
        }
    }

    public void setGapHorizonal(int gap) {
        this.gapHorizontal = gap;
    }

    public void setGapVertical(int gap) {
        this.gapVertical = gap;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The placeholder branch applies only to a non-null, empty list, with a fixed 48dp height.
        // Null models fall through to the flow pass with no children.
        if (models != null && models.size() == 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = UiUtils.dpToPxRounded(48);

            UiUtils.measureExact(placeholder, width, height);

            setMeasuredDimension(width, height);
            return;
        }

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);

        width -= getPaddingLeft() + getPaddingRight();
        int rowWidth = 0;
        int rowHeight = 0;

        List<View> row = new ArrayList<>();

        rows.clear();
        rowWidths.clear();

        int totalHeight = 0;
        // wrap children into rows that fit the available width
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);

            v.getLayoutParams();
            // Measuring with 0, 0 (UNSPECIFIED) gives each chip its natural size.
            v.measure(0, 0);

            // A chip that would overflow closes the current row. For example, with width 300, gap
            // 8 and chips 100, 120 and 90, rowWidth goes to 108 and then 236. Since 236 + 90 >
            // 300, that row is stored with width 228 and the third chip starts a new row.
            if (rowWidth + v.getMeasuredWidth() > width) {
                rowWidths.add(rowWidth - gapHorizontal);

                // The closed row adds its height plus one vertical gap to the total.
                totalHeight += gapVertical + rowHeight;
                rows.add(row);
                row = new ArrayList<>();
                rowWidth = 0;
            }

            row.add(v);
            rowWidth = rowWidth + v.getMeasuredWidth() + gapHorizontal;
            rowHeight = Math.max(rowHeight, v.getMeasuredHeight());
        }

        if (row.size() > 0) {
            rowWidths.add(rowWidth - gapHorizontal);

            rows.add(row);
            totalHeight += rowHeight + gapVertical;
        }

        // Taking off the trailing gap leaves n rows as their heights plus (n - 1) gaps. With no
        // children the total would be -gapVertical, so it is clamped to 0.
        totalHeight -= gapVertical;

        if (totalHeight < 0) {
            totalHeight = 0;
        }

        int sh = 0;

        // EXACTLY uses the given height, AT_MOST caps the content height, and UNSPECIFIED uses the
        // content height. getMinimumHeight then sets a floor.
        if (hMode == MeasureSpec.EXACTLY) {
            sh = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            if (hMode == MeasureSpec.AT_MOST) {
                sh = Math.min(totalHeight, MeasureSpec.getSize(heightMeasureSpec));
            } else {
                sh = totalHeight;
            }
        }

        if (sh < getMinimumHeight()) {
            sh = getMinimumHeight();
        }

        // The width is always the full spec size. Padding is added to the height after the mode
        // and minimum-height rules.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), sh + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (models != null && models.size() == 0) {
            UiUtils.layoutAt(placeholder, 0, 0);
            return;
        }

        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int rowTop = getPaddingTop();
        int rowLeft = getPaddingLeft();

        int rh = 0;
        for (int i = 0; i < rows.size(); i++) {
            List<View> row = rows.get(i);

            int x = rowLeft;

            // Centering shifts the row by half the spare width. For example, (300 - 228) / 2 =
            // 36px.
            if (align == 1) {
                x = x + (width - rowWidths.get(i)) / 2;
            }

            for (int j = 0; j < row.size(); j++) {
                View v = row.get(j);

                if (v.getLayoutParams() != null) {
                    LayoutParams lp = new LayoutParams(v.getLayoutParams());

                    UiUtils.layoutAt(v, x + lp.leftMargin, rowTop + lp.topMargin);
                } else {
                    UiUtils.layoutAt(v, x, rowTop);
                }

                rh = Math.max(rh, v.getMeasuredHeight());
                x = x + v.getMeasuredWidth() + gapHorizontal;
            }

            // The next row starts below the tallest chip seen so far plus one vertical gap.
            rowTop += rh + gapVertical;
        }
    }
}
