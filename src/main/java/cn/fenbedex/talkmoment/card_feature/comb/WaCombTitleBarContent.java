/*
 * Lays out a fixed-height bar with a leading square image, a title text, and a horizontal list of
 * title chips to the right of the title. Tapping a chip removes every chip after it from the list
 * adapter and then notifies the OnItemClickListener, so the list works as a trail that can be cut
 * back. onMeasure computes startOffset and onLayout reuses it to place the list, so layout depends
 * on a measure pass having run first.
 */
package cn.fenbedex.talkmoment.card_feature.comb;

import unnamed.StringUtils;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

import java.util.ArrayList;
import java.util.List;

import unnamed.ClickGuard;
import unnamed.ImageOverlayView;
import unnamed.UiUtils;

public class WaCombTitleBarContent extends FrameLayout {

    private ImageOverlayView leadingView;
    private TextView titleView;
    private WaRecycleView<CombTitleModel> listView;
    private WaRecycleAdapter adapter;

    /**
     * The list's left edge. onMeasure writes it and onLayout reads it.
     */
    private int startOffset;
    private int barHeight;
    private int gap;

    private OnItemClickListener itemClickListener;

    public void setItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Compares by identity, so only the exact model instance matches. For example, with A, B, C
     * and D shown, tapping B removes C and D, while tapping D removes nothing. A model that is not
     * in the adapter also removes nothing, and the listener is called in every case.
     */
    private void selectTitle(CombTitleModel titleModel) {
        List<CombTitleModel> removedItems = new ArrayList<>();
        boolean shouldRemove = false;
        // Entries are collected during the loop and removed after it, so the adapter is not
        // changed while it is being iterated.
        for (CombTitleModel currentTitle : (WaRecycleAdapter<CombTitleModel, ?>) adapter) {
            if (shouldRemove) {
                removedItems.add(currentTitle);
            }
            if (currentTitle == titleModel) {
                shouldRemove = true;
            }
        }

        if (!removedItems.isEmpty()) {
            adapter.removeAll(removedItems);
        }

        if (itemClickListener != null) {
            itemClickListener.onItemClick(titleModel);
        }
    }

    /**
     * An inner class, so its click handler can call the enclosing bar's selectTitle.
     */
    class CombTitleItem extends WaBaseRecycleItem<CombTitleModel> {

        private TextView mTextView;

        private int mMinHeight = UiUtils.dpToPx(28);

        public CombTitleItem(@NonNull Context context) {
            super(context);

            mTextView = new TextView(context);
            mTextView.setTextColor(Color.WHITE);
            mTextView.setTextSize(11);
            int paddingV = UiUtils.dpToPx(6);
            int paddingH = UiUtils.dpToPx(10);
            mTextView.setPadding(paddingH, paddingV, paddingH, paddingV);

            addView(mTextView);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The text is measured without limits and the item takes its width. The height is at
            // least 28dp, for example 56px at 2x density when the text is shorter.
            mTextView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

            int itemHeight = Math.max(mMinHeight, mTextView.getMeasuredHeight());

            setMeasuredDimension(mTextView.getMeasuredWidth(), itemHeight);
        }

        public CombTitleModel mCombModel;

        @Override
        public void setModel(CombTitleModel model) {
            super.setModel(model);
        }

        @Override
        protected void onModelChanged(final CombTitleModel model) {
            // A non-empty fallbackText is shown in place of text.
            if (StringUtils.isEmpty(model.fallbackText)) {
                mTextView.setText(model.text);
            } else {
                mTextView.setText(model.fallbackText);
            }
            mTextView.requestLayout();

            // bgColor is used as the background type code. With needSelectState true, type 0 takes
            // the darker black, and refresh true rebuilds the drawable on every bind.
            setBackgroundDrawable(CombDrawables.buildBackground(model.bgColor, UiUtils.dpToPx(14),true, true));

            // A new listener is set on each bind, so a click acts on the model currently bound.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTitle(model);
                }
            });


        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is the spec size in any mode, and the leading view is a barHeight square. For
        // example, barHeight 112, gap 8 and a 100px title give startOffset 112 + 24 + 100 = 236,
        // so the list is measured exactly 236px narrower than the bar.
        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measureHeight = barHeight;

        UiUtils.measureExact(leadingView, barHeight, barHeight);

        titleView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        // The list starts a gap right of the title, which onLayout places at gap + barHeight + gap.
        startOffset = barHeight + gap * 3 + titleView.getMeasuredWidth();

        listView.measure(MeasureSpec.makeMeasureSpec(measureWidth - startOffset, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);

        // The bar is at least barHeight tall and grows to fit a taller list.
        measureHeight = Math.max(barHeight, listView.getMeasuredHeight());

        setMeasuredDimension(measureWidth, measureHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // Every child is centered vertically. Coordinates are relative to this view, so the left
        // and top arguments are not used.
        int leadingLeft =  gap;
        int leadingTop = (getMeasuredHeight() - leadingView.getMeasuredHeight()) /2;
        UiUtils.layoutAt(leadingView, leadingLeft, leadingTop);

        int titleLeft = leadingView.getRight() + gap;
        int titleTop = (getMeasuredHeight() - titleView.getMeasuredHeight()) /2;
        UiUtils.layoutAt(titleView, titleLeft, titleTop);

        int listViewLeft = startOffset;
        int listViewTop = (getMeasuredHeight() - listView.getMeasuredHeight()) /2;

        UiUtils.layoutAt(listView, listViewLeft, listViewTop);
    }

    protected WaCombTitleBarContent(Context context) {
        super(context);
        // barHeight follows the action bar height and gap is 4dp; both are needed by the first
        // measure pass.
        barHeight = UiUtils.getActionBarHeight();
        gap = UiUtils.dpToPx(4);
        leadingView = new ImageOverlayView(context);
        addView(leadingView);
        titleView = new TextView(context);
        addView(titleView);
        // The bar passes itself as owner so list rows can call selectTitle. The adapter is taken
        // from the list, so selectTitle edits the list's own data.
        listView = new CombTitleListView(this, getContext(), getContext());
        adapter = listView.getAdapter();
        addView(listView);
    }
}
