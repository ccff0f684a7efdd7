/*
 * Full-area offline placeholder: an icon, a grey message and a retry button, stacked and centred
 * on the list background colour. All sizes are fixed in dp at construction. onMeasure takes the
 * parent's sizes and measures the children, and onLayout centres the stack vertically and each
 * child horizontally. setOnRetry attaches the button's click listener.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import zmcn.fenbedex.zm.R;

public class NetworkErrorView extends FrameLayout {

    private final ImageView iconView;
    private final TextView messageView;
    private final TextView retryButton;
    private final int gap;
    private final int buttonWidth;
    private final int buttonHeight;
    private final int iconSize;

    public NetworkErrorView(@NonNull Context context) {
        super(context);
        setBackgroundColor(UiUtils.getColorCompat(R.color.lv_bg));
        // Being clickable makes this view consume taps, so they do not reach the content beneath
        // it in StateLayout.
        setClickable(true);

        // This 16dp gap is placed only between the message and the button.
        gap = UiUtils.dpToPx(16);
        buttonWidth = UiUtils.dpToPx(120);
        buttonHeight = UiUtils.dpToPx(40);
        iconSize = UiUtils.dpToPx(120);

        this.iconView = new ImageView(context);
        iconView.setImageResource(R.drawable.offline);
        addView(iconView);

        this.messageView = new TextView(context);
        messageView.setText("网络不给力呀");
        messageView.setTextSize(14);
        messageView.setTextColor(0xffa9a9a9);
        addView(messageView);

        this.retryButton = new TextView(context);
        retryButton.setText("重新加载");
        retryButton.setGravity(Gravity.CENTER);
        retryButton.setBackgroundResource(R.drawable.yellow_btn_bg);
        retryButton.setTextSize(14);
        retryButton.setTextColor(0xff3c424d);
        addView(retryButton);
    }

    public void setOnRetry(OnClickListener listener) {
        retryButton.setOnClickListener(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int sizeW = View.MeasureSpec.getSize(widthMeasureSpec);
        int sizeH = View.MeasureSpec.getSize(heightMeasureSpec);

        // The view adopts the spec sizes in any mode, so it relies on its parent for a real
        // height.
        setMeasuredDimension(sizeW, sizeH);

        UiUtils.measureExact(iconView, iconSize, iconSize);
        // The message is measured unbounded in both directions, so it is not wrapped to the view's
        // width.
        messageView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        UiUtils.measureExact(retryButton, buttonWidth, buttonHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Example at 1px per dp: 120 + 16 + message height + 40 gives the stack height.
        int fullH = iconView.getMeasuredHeight() + gap + messageView.getMeasuredHeight() + retryButton.getMeasuredHeight();

        // Example: height 800 and a stack of 200 give a top of 300.
        int childTop = (getMeasuredHeight() - fullH) / 2;

        UiUtils.layoutAt(iconView, horizontalOffset(iconView), childTop);

        childTop += iconView.getMeasuredHeight();

        UiUtils.layoutAt(messageView, horizontalOffset(messageView), childTop);

        childTop += (gap + messageView.getMeasuredHeight());

        UiUtils.layoutAt(retryButton, horizontalOffset(retryButton), childTop);
    }

    /**
     * The result is negative when the child is wider than this view.
     */
    public int horizontalOffset(View view) {
        return (getMeasuredWidth() - view.getMeasuredWidth()) / 2;
    }
}
