/*
 * Shows a plain back-button toolbar as the only content below the status bar offset, forwarding
 * title and subtitle text to it.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;

public class TitleContainer extends ContentContainer2 {

    private final ToolbarView toolbar;

    public TitleContainer(@NonNull Context context) {
        super(context);
        toolbar = new ToolbarView(context);
        setContent(toolbar);
    }

    public void setTitle(String title) {
        toolbar.setTitle(title);
    }
    public void setSubTitle(String title) {
        toolbar.setSubTitle(title);
    }
}
