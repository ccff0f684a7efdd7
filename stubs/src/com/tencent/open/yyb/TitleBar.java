// Stand-in for the QQ Open SDK (QQ sign-in and share), which no registry serves: its title bar view,
// which the app names only as a field type.
package com.tencent.open.yyb;

import android.content.Context;
import android.widget.RelativeLayout;

public class TitleBar extends RelativeLayout {
    public TitleBar(Context context) {
        super(context);
    }
}
