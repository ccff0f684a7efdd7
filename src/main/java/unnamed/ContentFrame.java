/*
 * A plain FrameLayout with only the context constructor.
 */
package unnamed;

import android.content.Context;
import android.widget.FrameLayout;

public class ContentFrame extends FrameLayout {
    public ContentFrame(Context context) {
        super(context);
    }
}
