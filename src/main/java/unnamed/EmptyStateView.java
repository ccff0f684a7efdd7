/*
 * Shows an icon above a centred grey message, with an optional footer below them, as a placeholder
 * when a list has nothing to show. onMeasure sizes the icon to a fixed square and lets the message
 * wrap to the available width. onLayout stacks the icon and message vertically, taking the top
 * edge from the blank padding, the fixed top padding or plain centring, in that order of
 * precedence. setConfig and the padding setters feed that layout.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.utils.ColorUtils;
import zmcn.fenbedex.zm.R;

public class EmptyStateView extends FrameLayout {

    private final ImageView iconView;
    private final TextView messageView;
    private View footerView;

    public EmptyStateView(@NonNull Context context) {
        // The one-argument constructor falls back to a built-in drawable and a default text.
        this(context, R.drawable.empty_notification, "空空如也");
    }

    public EmptyStateView(@NonNull Context context, int iconRes, String message) {
        super(context);
        setClickable(true);
        // The icon is measured as a 120dp square in onMeasure, whatever the drawable's own size.
        imageSize = UiUtils.dpToPx(120);
        this.iconView = new ImageView(context);
        iconView.setImageResource(iconRes);
        addView(iconView);

        this.messageView = new TextView(context);
        messageView.setText(message);
        messageView.setTextSize(14);
        messageView.setTextColor(0xffa9a9a9);
        messageView.setGravity(Gravity.CENTER);
        addView(messageView);
    }

    private final int imageSize;

    /**
     * This is the fixed distance from the top to the icon, and 0 means centre vertically instead.
     * It is only used when blankPadding is 0.
     */
    private int paddingTop = 0;

    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
        // Layout must run again because onLayout reads paddingTop.
        this.requestLayout();
    }

    /**
     * This height is subtracted before centring the icon and message. A nonzero value takes
     * precedence over paddingTop.
     */
    private int blankPadding = 0;

    public void setConfig(StateConfig config) {
        iconView.setImageResource(config.iconRes);
        messageView.setText(config.message);
        setPaddingTop(config.paddingTop);
    }

    public void applyTextColor(int color, int emptyColor) {
        messageView.setTextColor(ColorUtils.getColor(color));
    }

    public void setBlankPadding(int paddingOthers) {
        // No layout is requested here, so the value applies on the next layout pass.
        this.blankPadding = paddingOthers;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int specH = View.MeasureSpec.getSize(heightMeasureSpec);
        UiUtils.measureExact(iconView, imageSize, imageSize);
        // The width is capped at the available width with unbounded height, so long text wraps
        // instead of overflowing.
        messageView.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // When the parent gives a height of 0, the view wraps the icon plus the message, and the
        // footer is not counted in that height.
        if (specH == 0) {
            specH = iconView.getMeasuredHeight() + messageView.getMeasuredHeight();
        }

        if (footerView != null) {

            // The footer is measured at exactly its layout params' width and height, so it must
            // carry layout params holding the sizes wanted here.
            int width = footerView.getLayoutParams().width;
            int height = footerView.getLayoutParams().height;

            UiUtils.measureExact(footerView, width, height);
        }

        setMeasuredDimension(maxWidth, specH);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int totalH = iconView.getMeasuredHeight() + messageView.getMeasuredHeight();

        int childTop = 0;
        if (blankPadding != 0) {
            // Example: height 1000, blankPadding 200, icon plus message 300 gives top =
            // (1000-200-300)/2 = 250, which is 100px above the plain centred top of 350.
            childTop = (getMeasuredHeight() - blankPadding - totalH) / 2;
        } else if (paddingTop == 0) {
            childTop = (getMeasuredHeight() - totalH) / 2;
        } else {
            // A nonzero paddingTop is used directly as the icon's top edge.
            childTop = paddingTop;
        }

        UiUtils.layoutAt(iconView, (getMeasuredWidth() - iconView.getMeasuredWidth()) / 2, childTop);
        childTop += iconView.getMeasuredHeight();

        UiUtils.layoutAt(messageView, (getMeasuredWidth() - messageView.getMeasuredWidth()) / 2, childTop);
        childTop += messageView.getMeasuredHeight();


        if (footerView != null) {
            // The footer sits 16dp below the message and is centred horizontally.
            childTop += UiUtils.dpToPxRounded(16);// 16dp
            UiUtils.layoutAt(footerView, (getMeasuredWidth() - footerView.getMeasuredWidth()) / 2, childTop);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Returning false reports every touch as unhandled and passes none to the children.
        return false;
    }
}
