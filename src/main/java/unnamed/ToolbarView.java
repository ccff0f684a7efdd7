/*
 * Draws a fixed-height bar with a back button on the left and a title, optionally stacked over a
 * subtitle, to its right. Measuring gives the back button a square as tall as the action bar and
 * the text views the width that remains; layout then picks a single centered title row or a
 * centered two-line block, depending on whether the subtitle has text. Tapping the back button
 * dismisses the current screen through the UI manager.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;

import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.widget.MarqueeTextView;

import zmcn.fenbedex.zm.R;

public class ToolbarView extends FrameLayout implements View.OnClickListener {

    private final int toolbarHeight;
    private final int buttonSize;

    private final ImageOverlayView backButton;
    private final MarqueeTextView titleView;
    private MarqueeTextView subtitleView;
    /**
     * Records the back button's 4dp margin on each side; its outer width, read in both measure and
     * layout, sets where the text starts.
     */
    private ViewMarginHelper margins;

    public ToolbarView(@NonNull Context context) {
        this(context, "");
    }

    public ToolbarView(@NonNull Context context, String title) {
        this(context, title, null);
    }

    public ToolbarView(@NonNull Context context, String title, String subTitle) {
        super(context);

        this.margins = new ViewMarginHelper();
        this.toolbarHeight = UiUtils.getActionBarHeight();
        this.buttonSize = toolbarHeight;

        backButton = new ImageOverlayView(context);
        backButton.setImageResource(R.drawable.common_back);
        backButton.setIconSize(24);
        backButton.setOnClickListener(this);
        addView(backButton);
        margins.setLeftMargin(backButton, UiUtils.dpToPx(4));
        margins.setRightMargin(backButton, UiUtils.dpToPx(4));

        titleView = new MarqueeTextView(context);
        titleView.setText(title);
        titleView.setTextSize(16);
        titleView.setTextColor(0xff424242);
        addView(titleView);

        subtitleView = new MarqueeTextView(context);
        subtitleView.setText(subTitle);
        subtitleView.setTextSize(12);
        subtitleView.setTextColor(getResources().getColor(R.color.charcoal_grey));
        addView(subtitleView);
    }

    public void setTitle(String title) {
        titleView.setText(title);
        // The new text may change the view's measured size, so a new measure and layout pass is
        // requested.
        titleView.requestLayout();
    }

    public View getTitle() {
        return titleView;
    }

    public void setSubTitle(String title) {
        subtitleView.setText(title);
        // Switching between empty and non-empty text also changes which branch onLayout takes, so
        // a fresh layout is needed.
        subtitleView.requestLayout();
    }

    public void setTitleColor(int color) {
        titleView.setTextColor(color);
    }

    public void setArrowColor(boolean changeColor) {
        if (changeColor) {
            backButton.setImageResource(R.drawable.back_arrow_white);
        } else {
            backButton.setImageResource(R.drawable.common_back);
        }
    }


    // ============================================================================================
    // click events
    // ============================================================================================
    @Override
    public void onClick(View view) {
        if (view == backButton) { TalkUiManager.getInstance().dismissCurrent(); }
    }

    // ============================================================================================
    // layout
    // ============================================================================================
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        UiUtils.measureExact(backButton, buttonSize, buttonSize);

        int selfWidth = MeasureSpec.getSize(widthMeasureSpec);

        // The text views get the width left after the back button with its margins and the default
        // padding.
        int titleWidth = selfWidth - margins.getOuterWidth(backButton) - UiUtils.getDefaultPadding();
        titleView.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY), 0);
        // The subtitle is measured only when it has text, matching the check in onLayout.
        if (!StringUtils.isEmpty(subtitleView.getText())) {
            subtitleView.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY), 0);
        }

        // The height is always the action bar height, whatever the height spec says.
        setMeasuredDimension(selfWidth, toolbarHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.alignVertically(backButton, this, margins.getLeftMargin(backButton));
        if (StringUtils.isEmpty(subtitleView.getText())) {
            UiUtils.alignVertically(titleView, this, margins.getOuterWidth(backButton));
        } else {
            // The title, a 2dp gap and the subtitle are centered as one block. For a 56px bar with
            // a 22px title and 16px subtitle, taking 2dp as 2px, top = (56 - 22 - 16 - 2) / 2 = 8,
            // so the title spans 8 to 30 and the subtitle starts at 56 - 16 - 8 = 32, leaving the
            // 2px gap.
            int top = (getMeasuredHeight() - titleView.getMeasuredHeight() - subtitleView.getMeasuredHeight() - UiUtils.dpToPx(2)) / 2;
            int left = margins.getOuterWidth(backButton);
            UiUtils.layoutAt(titleView, left, top);
            top = getMeasuredHeight() - subtitleView.getMeasuredHeight() - top;
            UiUtils.layoutAt(subtitleView, left, top);
        }
    }
}
