package cn.fenbedex.corelib.core.ui;

import android.content.Context;
import android.view.ViewGroup;

/**
 * A ViewGroup whose subclasses measure and lay out their children themselves.
 */
public abstract class BaseViewGroup extends ViewGroup {

    public BaseViewGroup(Context context) {
        super(context);
    }
}
