package cn.fenbedex.corelib.core.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 页面根布局. With a translucent status bar the content is laid out under it, from the top of
 * the screen.
 */
public class RootLayout extends FrameLayout {

    public RootLayout(Context context, boolean translucentStatus) {
        super(context);
        if (translucentStatus) {
            setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }
}
