/*
 * Top bar holding one back button, as tall as the status bar plus the action bar. When the hosting
 * context is a WaShortVideoActivity, a tap lets that activity handle the back press; otherwise
 * TalkUiManager dismisses its current screen. The bar takes its width from the parent and ignores
 * the parent's height. The button is placed so that it is centered in the part of the bar below
 * the status bar.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;

import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaShortVideoActivity;

import zmcn.fenbedex.zm.R;

public class ShortVideoBackView extends FrameLayout {
    /**
     * These sizes are read once, when the view is constructed, and do not follow later changes to
     * the system bars.
     */
    private int statusBarHeight = UiUtils.getStatusBarHeight();
    private int navBarHeight = UiUtils.getActionBarHeight();
    private int buttonSize = UiUtils.dpToPx(24);
    private int margin = UiUtils.dpToPx(16);

    private ImageOverlayView backButton;

    public ShortVideoBackView(@NonNull Context context) {
        super(context);

        backButton = new ImageOverlayView(context);
        backButton.setImageResource(R.drawable.short_video_back);
        backButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The context passed to the constructor decides the path, so a view built with a
                // non-activity context always takes the TalkUiManager branch.
                if (context instanceof WaShortVideoActivity) {
                    ((WaShortVideoActivity) context).consumeBackPress();
                } else {
                    TalkUiManager.getInstance().dismissCurrent();
                }
            }
        });

        addView(backButton);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The parent's height spec is ignored, so a caller can pass any height spec.
        int height = statusBarHeight + navBarHeight;

        UiUtils.measureExact(backButton, buttonSize, buttonSize);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Centers the button in the space below the status bar. For example, with a 24 px status
        // bar, a 56 px action bar and a 24 px button: (80 + 24 − 24) / 2 = 40. The button's center
        // is then 52, midway between 24 and 80.
        UiUtils.layoutAt(backButton, margin, (getMeasuredHeight() + statusBarHeight - backButton.getMeasuredHeight()) / 2);
    }
}
