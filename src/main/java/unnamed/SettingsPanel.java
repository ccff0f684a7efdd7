package unnamed;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Panel of recording settings below the record screen's top bar; a touch outside it dismisses it.
 */
public class SettingsPanel extends FrameLayout {

    public SettingsPanel(Context context) {
        super(context);
    }

    public void dismiss() {
        setVisibility(GONE);
    }
}
