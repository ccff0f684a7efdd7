/*
 * Mutable settings for StateLayout.setConfig: the empty view's icon, text and top padding, whether
 * it shows, and whether the loading background is dimmed.
 */
package unnamed;

import zmcn.fenbedex.zm.R;

public class StateConfig {
    public int iconRes = R.drawable.empty_information;

    public String message = "还木有通知";
    public int paddingTop = 0;

    public boolean showEmptyState = true;
    public boolean dimBackground = false;

    public StateConfig setMessage(String s) {
        this.message = s;
        return this;
    }
}
