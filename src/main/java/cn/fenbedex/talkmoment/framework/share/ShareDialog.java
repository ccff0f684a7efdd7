/*
 * Shows a share sheet built on MessageDialog: a rounded background, a title row painted on a
 * canvas and a scrolling grid that places share items four to a row, with an optional footer view
 * beneath. Items enter through addShareItem, which feeds both shareItems and the grid. onMeasure
 * adds up the title, button row, capped grid height, gaps and footer to get the dialog height, and
 * onLayout stacks title, grid and footer from the top. titleHeight is shared by the dialog and its
 * title view.
 */
package cn.fenbedex.talkmoment.framework.share;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ScrollView;

import cn.fenbedex.corelib.core.ui.BaseViewGroup;
import cn.fenbedex.corelib.core.ui.OverlayFrame;
import cn.fenbedex.corelib.core.ui.ViewUtil;
import cn.fenbedex.corelib.core.utils.TextHelper;

import java.util.ArrayList;
import java.util.List;

import unnamed.UiUtils;
import unnamed.MessageDialog;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class ShareDialog extends MessageDialog {
    private TitleView titleView;
    private ScrollView scrollView;
    private ShareItemGrid itemContainer;
    private View backgroundView;
    private View footerView;

    /**
     * Read by onMeasure, onLayout and TitleView. TitleView sets it to zero when the title is
     * empty, and no code here restores it.
     */
    private int titleHeight = UiUtils.dpToPx(47);
    /**
     * ShareItemGrid reads this list by index for its row count and item positions, so it must stay
     * in step with the grid's children.
     */
    private ArrayList<ShareMenuItem> shareItems = new ArrayList<>();

    public ShareDialog(Context context) {
        this(context, true);

    }
    public ShareDialog(Context context, boolean isViewReuse) {
        super(context);
        initDimensions();
        onViewsCreated();

    }

    /**
     * Children are added in drawing order, so the background sits under the title and grid. This
     * also sets the title text, hides the OK button and caps the dialog width at 319dp through
     * inherited MessageDialog state.
     */
    private void initDimensions() {
        backgroundView = new View(getContext());
        backgroundView.setBackgroundResource(R.drawable.round_bg_with_14dp);
        addView(backgroundView);

        titleView = new TitleView(getContext());
        addView(titleView);

        scrollView = new ScrollView(getContext());
        itemContainer = new ShareItemGrid(getContext());
        scrollView.addView(itemContainer);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.setVerticalScrollBarEnabled(true);
        addView(scrollView);

        setTitle("分享");
        setHasOkButton(false);

        this.hasRoundBackground = true;
        dialogMaxWidth = ViewUtil.dipToPx(getContext(),319);
    }

    public List<ShareMenuItem> getShareItems() {
        return shareItems;
    }

    /**
     * Add items only here: the grid's size and layout come from shareItems, while its children
     * come from addView.
     */
    public void addShareItem(ShareMenuItem shareMenuItem) {
        shareItems.add(shareMenuItem);
        itemContainer.addView(shareMenuItem);
    }

    /**
     * Removes any earlier footer first so that at most one footer is a child. onMeasure adds its
     * height and onLayout places it below the scroll view.
     */
    public void setFooterView(View footerView) {
        if (this.footerView != null) {
            removeView(this.footerView);
        }
        this.footerView = footerView;
        addView(footerView);
    }

    /**
     * Width is always the screen width, whatever the spec. Grid rows come from calcRowCount,
     * capped at 2 in landscape or 3 in portrait, at 60dp each. For example, 9 items make 3 rows,
     * so portrait shows 180dp of grid while landscape shows 120dp and the ScrollView scrolls the
     * rest.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = ViewUtil.getScreenWidth(getContext());
        int gridWidth = width - UiUtils.dpToPx(20);
        int gridHeight = 0;
        int h = titleHeight;

        buttonHeight = ViewUtil.dipToPx(getContext(), 52);
        if(!hasOkButton && !hasCancelButton){
            buttonHeight = 0;
        }else if(!hasOkButton && hasCancelButton){
            ViewUtil.measureView(cancelButton, width - ViewUtil.dipToPx(getContext(),20),buttonHeight);
        }else if(hasOkButton &&!hasCancelButton){
            ViewUtil.measureView(okButton, width,buttonHeight);
        }else{
            buttonWidth = width/2;
            ViewUtil.measureView(okButton,buttonWidth,buttonHeight);
            ViewUtil.measureView(cancelButton,buttonWidth,buttonHeight);
        }
        h += buttonHeight;
        gridHeight += calcRowCount(shareItems.size());
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gridHeight = gridHeight > 2 ? 2 : gridHeight;
            gridHeight *= ViewUtil.dipToPx(getContext(), 60);
        } else {
            gridHeight = gridHeight > 3 ? 3 : gridHeight;
            gridHeight *= ViewUtil.dipToPx(getContext(), 60);
        }
        h += gridHeight;
        h += ViewUtil.dipToPx(getContext(), 18);
        // The ScrollView gets the capped height while the grid inside measures its full row count,
        // which lets the extra rows scroll.
        ViewUtil.measureView(scrollView, gridWidth, gridHeight);

        ViewUtil.measureView(titleView, width, titleHeight);

        // Measure footer view
        if (footerView != null) {
            footerView.measure(widthMeasureSpec, heightMeasureSpec);
            h += footerView.getMeasuredHeight();
        }

        // Measure background
        ViewUtil.measureView(backgroundView, width - UiUtils.dpToPx(20), h - cancelButton.getMeasuredHeight() - UiUtils.dpToPx(10));
        h += ViewUtil.dipToPx(getContext(),10);
        setMeasuredDimension(width, h);

        // Each item gets exactly a quarter of the grid width, matching the four columns. A 0 spec
        // is UNSPECIFIED, so items pick their own height. Measuring them after the scroll view
        // works because the grid's own height uses a fixed 60dp per row, not the items' heights.
        for (ShareMenuItem item : shareItems) {
            item.measure(MeasureSpec.makeMeasureSpec(gridWidth / 4, MeasureSpec.EXACTLY), 0);
        }
    }

    /**
     * Background and title both start at y 0. The scroll view sits below the title, 10dp in from
     * the left. The footer is placed at the scroll view's bottom, which is only current because
     * the scroll view was laid out just before.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        final int marginX = UiUtils.dpToPx(10);
        int y = 0;

        ViewUtil.layoutView(backgroundView, marginX, y);

        ViewUtil.layoutView(titleView, 0, y);
        y += titleHeight;
        ViewUtil.layoutView(scrollView, marginX, y);
        if (footerView != null) {
            UiUtils.layoutAt(footerView, 0, scrollView.getBottom());
        }
    }
    @Override
    public void onViewsCreated() {
        super.onViewsCreated();
    }

    protected void onDraw(Canvas canvas) {
        int dialogHeight = ViewUtil.dipToPx(getContext(), 52);
        int dialogWidth = getMeasuredHeight();
        if(!hasCancelButton && !hasOkButton){
        }
        if(hasOkButton && hasCancelButton){
            int cx = (dialogHeight- ViewUtil.dipToPx(getContext(), 52))/2;
            int cy = getMeasuredWidth()/2;
        }

    }

    // Number of grid rows for the given item count, four items per row
    private int calcRowCount(int itemCount) {
        // For example, 5 items give 5/4 + 1 = 2 rows, 8 items give 2 rows and 0 items give 0 rows.
        return itemCount % 4 == 0 ? itemCount / 4 : itemCount / 4 + 1;
    }

    /**
     * Measures to the outer titleHeight and paints the title text centred on its own canvas
     * instead of holding a text view.
     */
    private class TitleView extends OverlayFrame {
        protected Paint titlePaint;

        public TitleView(Context context) {
            super(context);

            setWillNotDraw(false);
            setClickable(true);

            titlePaint = new Paint();
            titlePaint.setAntiAlias(true);
            titlePaint.setTextSize(getResources().getDimension(R.dimen.textsize_3));
            titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
            titlePaint.setColor(getResources().getColor(R.color.dialog_title_text));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(w, titleHeight);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getMeasuredWidth();
            String text = ShareDialog.this.getTitle();
            if (text != null && !text.equals("")) {
                // Draw title text
                canvas.drawText(text, TextHelper.getCenteredX(getMeasuredWidth(), titlePaint, text),
                        titleOffset + UiUtils.dpToPx(1) + TextHelper.getCenteredY(titleHeight - titleOffset, titlePaint), titlePaint);
            } else if(text.equals("")){
                // An empty title collapses the row to zero height and requests a new layout, so
                // the dialog shrinks by the title height.
                titleHeight = UiUtils.dpToPx(0);
                requestLayout();
            }
        }
    }


    /**
     * Height is rows × 60dp regardless of the items' heights. Layout places item i at column i % 4
     * and row i / 4; for example, index 6 lands in column 2, row 1.
     */
    private class ShareItemGrid extends BaseViewGroup {
        public ShareItemGrid(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int rows = calcRowCount(shareItems.size());
            int h = rows * ViewUtil.dipToPx(getContext(), 60);
            setMeasuredDimension(w, h);

        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < shareItems.size(); i++) {
                ShareMenuItem item = shareItems.get(i);
                int col = i % 4;
                int row = (i - col) / 4;
                int x = col * item.getMeasuredWidth();
                int y = row * item.getMeasuredHeight();
                ViewUtil.layoutView(item, x, y);
            }
        }
    }
}
