/*
 * Popup that lists strings as stacked rows in a rounded, scrollable panel centred inside it.
 * Tapping a row reports its index and text to the select listener, then dismisses the popup. A
 * click on the popup outside the rows dismisses it with no report. setList rebuilds the rows;
 * onMeasure sizes the scroll view from the margins and onLayout centres it.
 */
package cn.fenbedex.talkmoment.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import unnamed.BaseDialog;
import unnamed.DebouncedClickListener;
import unnamed.DrawableUtils;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class ListPopup extends BaseDialog {
    private OnItemSelectListener selectListener;

    public void setSelectListener(OnItemSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    private LinearLayout itemContainer;

    /**
     * Space kept free on the left and right of the panel; verticalMargin does the same above and
     * below (see onMeasure).
     */
    private int sideMargin = UiUtils.dpToPx(32);
    private int verticalMargin = UiUtils.dpToPx(64);

    private final int radius = UiUtils.dpToPx(12);
    private int itemPadding = UiUtils.dpToPx(16);

    private ScrollView scrollView;

    public ListPopup(@NonNull Context context) {
        super(context);

        itemContainer = new LinearLayout(context);
        itemContainer.setOrientation(LinearLayout.VERTICAL);

        scrollView = new ScrollView(context);
        // This background shows through the 1 dp gaps left between rows, where it acts as the
        // divider lines.
        scrollView.setBackgroundDrawable(DrawableUtils.createDrawable(radius, 0xFFF1F3F5));
        scrollView.addView(itemContainer);

        addView(scrollView);

        // Clicks on the popup area outside the rows dismiss it without calling the select
        // listener.
        setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                dismissAndClose();
            }
        });
    }

    /**
     * Copies the list into an array and hands it to the array overload, so both entry points share
     * one path.
     */
    public void setList(ArrayList<String> list) {
        String[] strings = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            strings[i] = list.get(i);
        }

        setList(strings);
    }

    public void setList(String[] list) {
        // A null or empty list returns before removeAllViews, so the rows from the previous call
        // stay.
        if (list == null || list.length == 0) {
            return;
        }

        itemContainer.removeAllViews();


        // A lone row gets all four corners rounded. In longer lists the first row rounds its top,
        // the last row its bottom and the middle rows none, so together they fill the panel's
        // rounded outline.
        if (list.length == 1) {
            ItemView item = new ItemView(getContext(), 0);
            item.setText(list[0]);
            item.setBackgroundDrawable(DrawableUtils.createDefaultDrawable(radius));

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
            );

            itemContainer.addView(item, layoutParams);
        } else {
            for (int i = 0; i < list.length; i++) {
                String s = list[i];

                ItemView item = new ItemView(getContext(), i);
                item.setText(s);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
                );
                if (i == list.length - 1) {
                    item.setBackgroundDrawable(DrawableUtils.createBottomRoundDrawable(radius));
                } else {
                    // Every row except the last leaves a 1 dp gap below it.
                    layoutParams.bottomMargin = UiUtils.dpToPx(1);

                    if (i == 0) {
                        item.setBackgroundDrawable(DrawableUtils.createTopRoundDrawable(radius));
                    } else {
                        item.setBackgroundDrawable(DrawableUtils.createDefaultDrawable(0));
                    }
                }

                itemContainer.addView(item, layoutParams);
            }
        }

    }

    class ItemView extends TextView {

        /**
         * Position in the list passed to setList, reported back on selection.
         */
        private int index;

        public ItemView(Context context, int index) {
            super(context);

            this.index = index;

            setGravity(Gravity.CENTER);

            setTextSize(16);
            setSingleLine();

            setPadding(itemPadding, itemPadding, itemPadding, itemPadding);

            setEllipsize(TextUtils.TruncateAt.END);

            setTextColor(DrawableUtils.createColorStateList(
                    UiUtils.getColorCompat(R.color.greyish_brown),
                    0xFFFFFFFF));

            setOnClickListener(new DebouncedClickListener(true) {
                @Override
                public void onSafeClick(View v) {
                    // The listener is told before the popup dismisses.
                    if (selectListener != null) {
                        selectListener.onItemSelected(index, getText().toString());
                    }

                    dismissAndClose();
                }
            });
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);;
        int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);;

        // Width is exact but height is only capped, so a short list stays short and a long one
        // scrolls. For a 1080 by 1920 px popup with margins of 64 and 128 px, the panel is 952 px
        // wide and at most 1664 px tall.
        scrollView.measure(
                MeasureSpec.makeMeasureSpec(desiredWidth - sideMargin * 2, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(desiredHeight - verticalMargin * 2, MeasureSpec.AT_MOST)
        );

        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Centres the panel both ways inside the popup.
        UiUtils.layoutAt(scrollView,
                (getMeasuredWidth() - scrollView.getMeasuredWidth()) / 2,
                (getMeasuredHeight() - scrollView.getMeasuredHeight()) / 2
                );
    }

    public interface OnItemSelectListener {
        void onItemSelected(int index, String text);
    }

}
