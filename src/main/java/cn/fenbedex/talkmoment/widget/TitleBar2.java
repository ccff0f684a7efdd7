/*
 * Builds a fixed-height title bar whose height is the status bar height plus an action-bar-height
 * content strip. It holds a back button on the left, a title with an optional subtitle, up to
 * three icon action buttons chained from the right edge, an optional text action, and a divider
 * along the bottom. Setters only change child views or flags, and onMeasure and onLayout compute
 * every position from them, so a flag such as the subtitle or the title gravity takes effect on
 * the next layout pass. Every button sends clicks to onClick, which maps the clicked view to its
 * BaseTask after debounce and lifecycle checks.
 */
package cn.fenbedex.talkmoment.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ui.StatusBarViewGroup;
import cn.fenbedex.corelib.core.ui.ViewUtil;
import cn.fenbedex.talkmoment.TalkUiManager;

import unnamed.ClickGuard;
import unnamed.ImageOverlayView;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class TitleBar2 extends StatusBarViewGroup implements View.OnClickListener {

    protected ImageOverlayView backButton;
    protected ImageOverlayView actionButton;
    protected ImageOverlayView secondActionButton;
    protected ImageOverlayView thirdActionButton;
    private TextView titleView;
    private TextView subTitleView;
    public  View titleBackground;
    public  View statusBarBackground;
    /**
     * Refreshed by updateStatusBarHeight, and it offsets everything below the status-bar strip.
     */
    public int statusBarHeight;
    /**
     * Width and height of the back, first and third action buttons and of the side view. The
     * title's maximum width leaves room for two of them.
     */
    protected int buttonSize;
    private int iconPadding;
    private int contentHeight;
    private int dividerHeight;
    private int  buttonSpacing;
    /**
     * Extra space taken from the title's maximum width, for callers that add views to its right.
     */
    private int titlePaddingRight;
    private BaseTask backAction;
    private BaseTask action;
    private BaseTask secondAction;
    private BaseTask thirdAction;
    /**
     * A narrower width given only to the second action button.
     */
    private int actionButtonWidth;
    /**
     * Only the most recent view passed to setTitleSideView is measured and laid out.
     */
    private View titleSideView;
    private TextView actionTextView;
    /**
     * LEFT places the title after the back button, and any value containing CENTER_HORIZONTAL
     * centres it. Other values put it at x 0.
     */
    private int titleGravity = Gravity.LEFT;
    /**
     * Once set by setSubTitle it stays true, switching the title to the two-line layout.
     */
    private boolean hasSubTitle = false;
    protected View dividerLine;

    public TitleBar2(Context context) {
        super(context);

        initDimens(context);
        initViews(context);
    }

    private void initDimens(Context context) {
        iconPadding = UiUtils.dpToPx(36);
        contentHeight = UiUtils.getActionBarHeight();
        buttonSize = ViewUtil.dpToPx(context, 56);
        actionButtonWidth = UiUtils.dpToPx(48);
        // Zero spacing puts the title directly against the back button's right edge.
        buttonSpacing = ViewUtil.dpToPx(context,0);

        dividerHeight = UiUtils.dpToPxFloat(0.5f);
        // Runs before initViews, so the height is ready for the first measure.
        updateStatusBarHeight();
    }

    /**
     * Children are added back to front. The two backgrounds come first so everything else draws
     * over them, and the divider comes last so it draws over the bottom of the content strip.
     */
    private void initViews(Context context) {

        titleBackground = new View(context);
        titleBackground.setBackgroundColor(Color.WHITE);
        addView(titleBackground);

        statusBarBackground = new View(context);
        statusBarBackground.setBackgroundColor(Color.WHITE);
        addView(statusBarBackground);


        backButton = new ImageOverlayView(context);
        backButton.setImageResource(R.drawable.common_back);
        backButton.setIconSize(24);
        backButton.setOnClickListener(this);
        addView(backButton);


        titleView = new TextView(context);
        titleView.setText("");
        titleView.setTextSize(18);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextColor(0xff424242);
        addView(titleView);

        subTitleView = new TextView(context);
        subTitleView.setText("");
        subTitleView.setTextSize(12);
        subTitleView.setGravity(Gravity.CENTER);
        subTitleView.setSingleLine();
        subTitleView.setEllipsize(TextUtils.TruncateAt.END);
        subTitleView.setTextColor(getResources().getColor(R.color.charcoal_grey));
        addView(subTitleView);

        actionButton = new ImageOverlayView(context);
        actionButton.setOnClickListener(this);
        actionButton.setVisibility(View.GONE);
        addView(actionButton);


        secondActionButton = new ImageOverlayView(context);
        secondActionButton.setOnClickListener(this);
        secondActionButton.setVisibility(View.GONE);

        addView(secondActionButton);

        thirdActionButton = new ImageOverlayView(context);
        thirdActionButton.setOnClickListener(this);
        thirdActionButton.setVisibility(View.GONE);
        addView(thirdActionButton);


        dividerLine = new View(getContext());
        dividerLine.setBackgroundColor(0xffe5e5e5);
        addView(dividerLine);


    }

    public void setLineColor(int color){

        dividerLine.setBackgroundColor(color);
    }

    public void setAllBackViewColor(int color){

        titleBackground.setBackgroundColor(color);
        statusBarBackground.setBackgroundColor(color);
    }
    public void setTitleBackgroudColor(int color) {
        titleBackground.setBackgroundColor(color);
    }

    public void setWhiteBackArrow(boolean white){
        if (white){
            // A white arrow also hides the divider, and switching back to the normal arrow does
            // not show it again.
            setLineHiden(true);
            backButton.setImageResource(R.drawable.back_arrow_white);
        }else{
            backButton.setImageResource(R.drawable.common_back);
        }

    }

    public void setStatusBarBackgroundColor(int color) {

        statusBarBackground.setBackgroundColor(color);
    }

    /**
     * Only the backgrounds and the divider fade, while the title and buttons keep full opacity.
     */
    public void setBgAlpha(float alpha) {
        statusBarBackground.setAlpha(alpha);
        titleBackground.setAlpha(alpha);
        dividerLine.setAlpha(alpha);
    }

    public void setTitle(String title) {

        if (titleView != null) {
            titleView.setText(title);
            postInvalidate();
        }
    }

    public void setSubTitle(String title) {

        // The flag is set whatever the text is, and it stays set.
        hasSubTitle = true;

        if (subTitleView != null) {
            subTitleView.setText(title);
            postInvalidate();
        }
    }

    public void setTitleSideView(View v) {
        titleSideView = v;
        // Each call adds the view as a child again. Earlier views stay attached but are no longer
        // measured or positioned.
        addView(titleSideView);
    }

    public void setTitleColor(int color) {

        titleView.setTextColor(color);
    }

    public TextView getTitle() {
        return titleView;
    }

    public void setActionDrawable(int id) {

        if (actionButton != null) {

            actionButton.setImageResource(id);
            actionButton.setVisibility(View.VISIBLE);
            postInvalidate();
        }
    }

    public int getTitlePaddingRight() {
        return titlePaddingRight;
    }

    public void setTitlePaddingRight(int padding) {

        titlePaddingRight = padding;
    }

    public void setActionTextAndDrawable(Drawable d, String str) {
        // setCompoundDrawables draws nothing without bounds, so the bounds are set to the
        // drawable's minimum size.
        d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
        // Hides the icon action. The text view takes its place at the right edge, and its clicks
        // run the same action task.
        actionButton.setVisibility(View.GONE);
        // The text view is created once and reused, and later calls only update its text and icon.
        if (actionTextView == null) {
            actionTextView = new TextView(getContext());
            actionTextView.setTextSize(14);
            actionTextView.setText(str);
            actionTextView.setTextColor(UiUtils.getColorCompat(R.color.theme_color));
            int padding = UiUtils.getDefaultPadding();
            actionTextView.setPadding(padding, padding, padding, padding);
            actionTextView.setOnClickListener(this);
            actionTextView.setGravity(Gravity.CENTER);
            actionTextView.setCompoundDrawables(d, null, null, null);
            addView(actionTextView);
        } else {

            actionTextView.setText(str);
            actionTextView.setCompoundDrawables(d, null, null, null);
            actionTextView.requestLayout();
        }
    }

    /**
     * Must follow setActionText or setActionTextAndDrawable, since those create the text view.
     */
    public void setActionTextColor(int color) {

        actionTextView.setTextColor(color);
    }

    /**
     * When the text view is reused here, it keeps any icon set by setActionTextAndDrawable.
     */
    public void setActionText(String str) {

        actionButton.setVisibility(View.GONE);
        if (actionTextView == null) {
            actionTextView = new TextView(getContext());
            actionTextView.setTextSize(14);
            actionTextView.setText(str);
            actionTextView.setTextColor(UiUtils.getColorCompat(R.color.theme_color));
            int padding = UiUtils.getDefaultPadding();
            actionTextView.setPadding(padding, padding, padding, padding);
            actionTextView.setOnClickListener(this);
            actionTextView.setGravity(Gravity.CENTER);
            addView(actionTextView);
        } else {

            actionTextView.setText(str);
            actionTextView.requestLayout();
        }
    }

    public void setSecondActionDrawable(int id) {
        if (secondActionButton != null) {
            secondActionButton.setImageResource(id);
            secondActionButton.setVisibility(View.VISIBLE);
            postInvalidate();
        }
    }

    public void setThirdActionDrawable(int id) {
        if (thirdActionButton != null) {
            thirdActionButton.setImageResource(id);
            thirdActionButton.setVisibility(View.VISIBLE);
            postInvalidate();
        }
    }

    public void setActionDrawable(Drawable drawable) {
        if (actionButton != null) {
            actionButton.setImageDrawable(drawable);
            actionButton.setVisibility(View.VISIBLE);

            postInvalidate();
        }
    }
    public void setEnableShadow(boolean value){

        if (value){
            dividerLine.setVisibility(View.VISIBLE);
        }else{
            dividerLine.setVisibility(View.GONE);
        }
    }

    /**
     * Changes only the icon, and a click still runs backAction or the default dismiss.
     */
    public void setBackDrawable(int resourceId) {
        if (backButton != null) {
            backButton.setImageResource(resourceId);

            postInvalidate();
        }
    }

    public void setBackDrawable(Drawable drawable) {
        if (backButton != null) {
            backButton.setImageDrawable(drawable);

            postInvalidate();
        }
    }

    public void setAction(BaseTask action) {

        this.action = action;
    }

    public void setSecondAction(BaseTask action) {

        this.secondAction = action;
    }

    public void setThirdAction(BaseTask action) {

        this.thirdAction = action;
    }

    public void setBackAction(BaseTask action) {

        backAction = action;
    }

    public ImageOverlayView getBackButton(){

        return backButton;
    }

    public ImageOverlayView getActionButton(){

        return actionButton;
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height ignores the parent's height spec and is the status bar plus the content
        // strip.
        int height = contentHeight + statusBarHeight;

        UiUtils.measureExact(statusBarBackground, width, statusBarHeight);

        ViewUtil.measureExact(backButton, buttonSize, buttonSize);

        ViewUtil.measureExact(actionButton, buttonSize, buttonSize);

        // Action buttons are measured whether or not they are visible, so onLayout can chain them
        // by width.
        UiUtils.measureExact(secondActionButton, actionButtonWidth, buttonSize);
        UiUtils.measureExact(thirdActionButton, buttonSize, buttonSize);

        ViewUtil.measureExact(titleBackground, width, contentHeight);
        if (hasSubTitle){
            // The title's width is capped at the bar width minus two button sizes and
            // titlePaddingRight: a width of 1080 with 168px buttons and no padding leaves 744px.
            // With a subtitle the title gets 24dp of height and the subtitle 18dp. Without one the
            // title fills the content strip, so its gravity centres it vertically.
            titleView.measure(MeasureSpec.makeMeasureSpec(width - buttonSize * 2 - titlePaddingRight, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(UiUtils.dpToPx(24), MeasureSpec.EXACTLY));
            subTitleView.measure(MeasureSpec.makeMeasureSpec(width - buttonSize * 2 - titlePaddingRight, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(UiUtils.dpToPx(18), MeasureSpec.EXACTLY));

        }else{
            titleView.measure(MeasureSpec.makeMeasureSpec(width - buttonSize * 2 - titlePaddingRight, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));

        }

        if (titleSideView != null) {
            UiUtils.measureExact(titleSideView, buttonSize, buttonSize);
        }

        if (actionTextView != null) {
            // Unspecified specs give the text action its natural size, including padding.
            actionTextView.measure(0, 0);

        }
        if (dividerLine.getVisibility() !=View.GONE)
        UiUtils.measureExact(dividerLine,width,UiUtils.dpToPx(1));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {


        int top = statusBarHeight;
        UiUtils.layoutAt(statusBarBackground, 0, 0);
        ViewUtil.layoutAt(titleBackground, 0, top);

        // Centres the back button in the content strip below the status bar.
        top += (contentHeight - backButton.getMeasuredHeight()) / 2;
        ViewUtil.layoutAt(backButton, 0, top);


        top = statusBarHeight;
        int titleLeft = 0;
        if (titleGravity == Gravity.LEFT) {

            titleLeft = backButton.getRight() + buttonSpacing;
            if (backButton.getVisibility() == View.GONE) {
                // With spacing 0 this puts the title at x 0 when the back button is hidden.
                titleLeft = buttonSpacing * 2;
            }

        } else if ((titleGravity & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL) {

            // Centres over the whole bar width, not over the space between the buttons.
            titleLeft = (getMeasuredWidth() - titleView.getMeasuredWidth()) / 2;
        }

        if (hasSubTitle){
            // The title sits 7dp below the status bar at its 24dp height, and the subtitle starts
            // right at the title's bottom.
            int subTitleTop  = top + ViewUtil.dpToPx(getContext(),7);
            ViewUtil.layoutAt(titleView, titleLeft, subTitleTop);
            int subTitleBottom = subTitleTop  + titleView.getMeasuredHeight();
            int subTitleLeft = titleLeft;
            if (titleGravity != Gravity.LEFT && (titleGravity & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL) {
                // The subtitle is centred on its own for centred gravity, because its width can
                // differ from the title's.
                subTitleLeft = (getMeasuredWidth() - subTitleView.getMeasuredWidth()) / 2;
            }
            ViewUtil.layoutAt(subTitleView, subTitleLeft, subTitleBottom);
        }else{
            ViewUtil.layoutAt(titleView, titleLeft, top);
        }

        if (titleSideView != null) {
            // The side view starts at the title's right edge, which depends on the title's text
            // width because of the AT_MOST spec.
            UiUtils.layoutAt(titleSideView, titleView.getRight(), statusBarHeight);
        }

        if (actionTextView != null) {
            // The text action sits flush right and centred in the content strip, in the same slot
            // as actionButton.
            UiUtils.layoutAt(actionTextView, getMeasuredWidth() - actionTextView.getMeasuredWidth(), statusBarHeight + (titleBackground.getMeasuredHeight() - actionTextView.getMeasuredHeight()) / 2);

        }

        int actionLeft = getMeasuredWidth() - actionButton.getMeasuredWidth();
        int actionTop = statusBarHeight + (titleBackground.getMeasuredHeight() - actionButton.getMeasuredHeight()) / 2;


        ViewUtil.layoutAt(actionButton, actionLeft, actionTop);


        // The second and third buttons chain leftwards from the first, each using the previous
        // one's left edge. A hidden button still keeps its measured slot, so with actionButton
        // hidden the second button still sits one button width from the right.
        int secondActionLeft = actionButton.getLeft() - secondActionButton.getMeasuredWidth();
        UiUtils.layoutAt(secondActionButton, secondActionLeft, actionTop);

        int thirdActionLeft = secondActionButton.getLeft() - thirdActionButton.getMeasuredWidth();
        UiUtils.layoutAt(thirdActionButton, thirdActionLeft, actionTop);

        if (dividerLine.getVisibility() !=View.GONE)
        UiUtils.layoutAt(dividerLine,0,getMeasuredHeight()-dividerLine.getMeasuredHeight());
    }

    public int getTitleBarHeight() {

        // Zero until the first measure pass.
        return getMeasuredHeight();
    }

    public int getShadowHeight() {

        return 0;
    }

    @Override
    public void onClick(View view) {

        // The debounce and context checks come first, so a fast second tap or a destroyed context
        // runs no task at all.
        if (ClickGuard.isFastClick()) {
            return;
        }

        if (ClickGuard.isContextDestroyed(getContext())) {
            return;
        }

        if (view.equals(backButton)) {

            if (backAction != null) {
                backAction.execute();
            } else {
                // Without a backAction, the back button closes the current screen through
                // TalkUiManager and hides the keyboard.
                TalkUiManager.getInstance().dismissCurrent();
                TalkUiManager.getInstance().hideKeyboard();
            }

        } else if (view.equals(actionButton) || view == actionTextView) {

            if (action != null) {
                action.execute();
            }

        } else if (view.equals(secondActionButton)) {

            if (secondAction != null) {

                secondAction.execute();
            }

        } else if (view.equals(thirdActionButton)) {

            if (thirdAction != null) {
                thirdAction.execute();
            }
        }
    }

    @Override
    public void updateStatusBarHeight() {

        statusBarHeight = UiUtils.getStatusBarHeight();
        // A relayout is needed because the status bar height feeds both the measured height and
        // every top offset.
        requestLayout();
    }

    public void setLineHiden(boolean hiden){
        if (hiden){
            dividerLine.setVisibility(View.GONE);
        }else{
            dividerLine.setVisibility(View.VISIBLE);
        }

    }

    public void setTitleGravity(int gravity) {

        titleGravity = gravity;
        // Layout must run again because titleLeft is computed only in onLayout.
        requestLayout();
        postInvalidate();
    }
}
