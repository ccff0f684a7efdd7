/*
 * Image span that centres its drawable on the middle of the text instead of sitting it on the
 * baseline. getSize widens the line's font metrics to the drawable's height around that centre,
 * and draw translates the canvas to the same centre.
 */
package cn.fenbedex.talkmoment.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;
import android.util.Log;

/**
 * 使图片居中
 */
public class CenteredImageSpan extends ImageSpan
{
    public CenteredImageSpan(Context context, int resourceId)
    {
        super(context, resourceId);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
    {
        Drawable drawable = getDrawable();
        Rect rect = drawable.getBounds();
        if (fm != null)
        {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            int fontHeight = fmPaint.descent - fmPaint.ascent;
            int drHeight = rect.bottom - rect.top;
            // ascent is negative. For example, ascent -40 and descent 10 give a fontHeight of 50
            // and a centerY of -15; a 30px drawable then makes ascent -30 and bottom 0.
            int centerY = fmPaint.ascent + fontHeight / 2;

            fm.ascent = centerY - drHeight / 2;
            fm.top = fm.ascent;
            fm.bottom = centerY + drHeight / 2;
            fm.descent = fm.bottom;
        }
        // The span's advance is the drawable's right bound.
        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint)
    {
        String str = text.subSequence(start, end).toString();
        Log.v("文字", str);
        Drawable b = getDrawable();
        canvas.save();
        int transY = 0;
        Rect rect = b.getBounds();
        Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
        int fontHeight = fmPaint.descent - fmPaint.ascent;
        // 图片与文字垂直居中排列
        transY = y + ((fmPaint.descent - (fontHeight / 2)) - ((rect.bottom - rect.top) / 2));
        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }
}
