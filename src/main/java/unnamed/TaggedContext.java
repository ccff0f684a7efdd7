/*
 * Passes every Context call to the wrapped base unchanged and carries a settable string tag, which
 * is null until set.
 */
package unnamed;

import android.content.Context;
import android.content.ContextWrapper;

public class TaggedContext extends ContextWrapper {
    private String tag;

    public TaggedContext(Context base) {
        super(base);
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
