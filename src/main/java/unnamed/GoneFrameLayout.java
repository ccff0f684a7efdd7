/*
 * FrameLayout that starts GONE, taking no layout space until a caller shows it.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

public class GoneFrameLayout extends FrameLayout {

    public GoneFrameLayout(@NonNull Context context) {
        super(context);
        setVisibility(GONE);
    }
}
