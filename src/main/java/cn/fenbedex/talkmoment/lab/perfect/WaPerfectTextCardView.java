/*
 * Text card on top of WaPerfectBasicCard that passes its context and data straight to the base
 * constructor and adds a 140-character limit constant.
 */
package cn.fenbedex.talkmoment.lab.perfect;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.fenbedex.corelib.core.INoProGuard;

public class WaPerfectTextCardView extends WaPerfectBasicCard implements INoProGuard {
    public static final int MAX_TEXT_LENGTH = 140;

    private View mTextBg;
    private TextView mText;

    /**
     * Static, so one value is shared by every instance of this card.
     */
    private static int FINGER_COUNT = 0;

    public WaPerfectTextCardView(Context gContext, String gData) {
        super(gContext, gData);
    }
}
