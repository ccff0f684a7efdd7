package cn.fenbedex.corelib.core.ui;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Base of the cards shown in a list; subclasses measure and lay out their content.
 */
public abstract class BaseCardView extends ViewGroup {

    public BaseCardView(Context context) {
        super(context);
    }
}
