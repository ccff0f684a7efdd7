package cn.fenbedex.corelib.core.ui;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * 浮层容器: a frame shown over the page; subclasses measure and place their own children.
 */
public class OverlayFrame extends FrameLayout {

    public OverlayFrame(Context context) {
        super(context);
    }
}
