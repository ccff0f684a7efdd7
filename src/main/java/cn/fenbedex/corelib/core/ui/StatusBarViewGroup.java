package cn.fenbedex.corelib.core.ui;

import android.content.Context;
import android.view.ViewGroup;

/**
 * A bar that reaches under the status bar; subclasses keep their height in step with it.
 */
public abstract class StatusBarViewGroup extends ViewGroup {

    public StatusBarViewGroup(Context context) {
        super(context);
    }

    /**
     * Reads the status bar height again and lays the bar out for it.
     */
    public abstract void updateStatusBarHeight();
}
