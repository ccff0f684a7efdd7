/*
 * Three ClickableSpan variants for inline text. Each one sets a fixed text colour and removes the
 * underline in updateDrawState. On click, one forwards to a DebouncedClickListener, and the other
 * two open a fans group through ProfileApi for a stored user id.
 */
package cn.fenbedex.talkmoment.group.combination;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import cn.fenbedex.talkmoment.home.user.profile.ProfileApi;

import unnamed.DebouncedClickListener;

public class ClickableSpans {
    /**
     * Dark grey span that hands its click to whatever listener it holds. The listener field is
     * public, so it can be swapped after construction.
     */
    public static class CallbackSpan extends ClickableSpan {
        public DebouncedClickListener listener;

        public CallbackSpan(DebouncedClickListener l) {
            listener = l;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(0xff424242);
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            // A span built with a null listener is still drawn styled, but clicking it does
            // nothing.
            if(listener != null) {
                listener.onSafeClick(widget);
            }
        }


    }

    public static class ProfileSpan extends ClickableSpan {

        private int userId;

        public ProfileSpan(int uid) {
            this.userId = uid;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(0xffff7a00);
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            ProfileApi.openFansGroup(widget.getContext(), userId);
        }


    }

    /**
     * Same click behaviour as ProfileSpan; only the drawn colour differs.
     */
    public static class HighlightProfileSpan extends ClickableSpan {

        private int userId;

        public HighlightProfileSpan(int uid) {
            this.userId = uid;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(0xff003569);
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            ProfileApi.openFansGroup(widget.getContext(), userId);
        }


    }

}
