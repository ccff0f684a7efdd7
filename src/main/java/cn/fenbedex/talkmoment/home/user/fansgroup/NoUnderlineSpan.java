/*
 * Underline span that switches underlining off on the paint instead of on.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.text.TextPaint;
import android.text.style.UnderlineSpan;

class NoUnderlineSpan extends UnderlineSpan {

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
    }
}
