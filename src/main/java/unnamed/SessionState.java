/*
 * Holds loading and enabled flags and a JSON item array; it starts not loading, enabled and empty.
 */
package unnamed;

import org.json.JSONArray;

public class SessionState {
    private boolean loading = false;
    private boolean enabled = true;
    private JSONArray items = new JSONArray();
}
