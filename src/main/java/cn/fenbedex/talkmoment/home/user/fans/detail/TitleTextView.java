/*
 * Shows a single-line title, faux-bold at 16 sp with the end truncated by an ellipsis, and adds 16
 * dp of horizontal padding on both sides.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import unnamed.UiUtils;

public class TitleTextView extends TextView {

    private int padding = UiUtils.dpToPx(16);

    public TitleTextView(Context context) {
        super(context);

        // Bolds by setting the paint's fake-bold flag rather than by changing the typeface.
        getPaint().setFakeBoldText(true);

        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
        setTextSize(16);
        setTextColor(0xFF424242);

        setPadding(padding, 0, padding, 0);
    }
}
