package cn.fenbedex.talkmoment.widget;

import android.content.Context;
import android.widget.TextView;

/**
 * The label of one tab in a row of tabs: one line of text beside its icon.
 */
public class TabTextView extends TextView {

    public TabTextView(Context context) {
        super(context);
        setSingleLine();
    }
}
