package unnamed;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The layer of DialogManager that holds the system popups, the last added on top.
 */
public class SysPopupLayout extends FrameLayout {
    public SysPopupLayout(Context context) {
        super(context);
    }
}
