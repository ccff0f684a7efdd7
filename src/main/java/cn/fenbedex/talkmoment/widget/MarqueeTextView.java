/*
 * Single-line text view that scrolls overflowing text as a marquee. The marquee runs only while
 * the view reports focus, so isFocused returns a field that is always true.
 */
package cn.fenbedex.talkmoment.widget;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

public class MarqueeTextView extends TextView {

    private boolean focused = true;


    public MarqueeTextView(Context context) {
        super(context);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setFocusable(true);
    }

    // always report focus so the marquee keeps scrolling
    @Override
    public boolean isFocused() {
        return focused;
    }
}
