/*
 * Draws a fixed-height menu cell, with a centered icon above a title painted directly in onDraw.
 * The dark flag chooses where text styling comes from. Light mode uses resource dimensions and
 * colors, while dark mode uses TextSizeConfig for size and StatusBarUtil for color, and resetState
 * reapplies that color.
 */
package cn.fenbedex.talkmoment.framework.share;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import cn.fenbedex.corelib.core.ui.FocusViewGroup;
import cn.fenbedex.corelib.core.ui.ViewUtil;
import cn.fenbedex.corelib.core.utils.TextHelper;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;

import unnamed.StatusBarUtil;
import unnamed.TextSizeConfig;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class ShareMenuItem extends FocusViewGroup {

    public FansGroup fansGroup;
    private Drawable mIcon;
    private Paint mPaint;
    private String mTitle = "";
    private int mIconSize;
    private boolean mDarkTheme;

    /**
     * initPaint has to run before resetState because resetState writes to mPaint. The resetState
     * call inside initPaint still sees mDarkTheme as false, so the dark text color is applied only
     * by the call after mDarkTheme is set.
     */
    public ShareMenuItem(Context context, boolean darkTheme) {
        super(context);
        UiUtils.setRoundedBackground(this, Color.WHITE, UiUtils.dpToPx(12));
        initPaint(darkTheme);
        mDarkTheme = darkTheme;
        resetState();

    }

    private void initPaint(boolean darkTheme) {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mIconSize = ViewUtil.dpToPx(getContext(), 28);
        if (darkTheme) {
            mPaint.setTextSize(TextSizeConfig.getTextSize());
            resetState();
        } else {
            mPaint.setTextSize(getResources().getDimension(R.dimen.textsize_1));
            mPaint.setColor(getResources().getColor(R.color.dialog_content_text));
        }
    }

    /**
     * Takes dp and converts it to pixels. onDraw reads it on the next draw.
     */
    public void setIconSize(int size) {
        mIconSize = ViewUtil.dpToPx(getContext(), size);
    }

    @Override
    public void resetState() {
        if (mDarkTheme)
            mPaint.setColor(StatusBarUtil.getTextColor());
    }

    public void setTitle(int resId) {
        mTitle = getResources().getString(resId);
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setIcon(int resId) {
        mIcon = getContext().getResources().getDrawable(resId);
    }

    public void setIcon(Drawable drawable) {
        mIcon = drawable;
    }

    /**
     * Width follows the spec size; height is always 60dp.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec),
                h = ViewUtil.dpToPx(getContext(), 60);
        setMeasuredDimension(w, h);
    }

    /**
     * The icon top is 8dp down and the text baseline is 14dp below the icon. With the default 28dp
     * icon, the baseline lands at 50dp of the 60dp cell. In a 100px-wide cell at density 1, the
     * icon spans x 36 to 64.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        int offsetY = ViewUtil.dpToPx(getContext(), 8);

        if (mIcon != null) {
            int iconX = (getMeasuredWidth() - mIconSize) / 2;
            mIcon.setBounds(iconX, offsetY, iconX + mIconSize, offsetY + mIconSize);
            mIcon.draw(canvas);
        }

        int textX = TextHelper.getCenteredX(getMeasuredWidth(), mPaint, mTitle);
        int textY = offsetY + mIconSize + ViewUtil.dpToPx(getContext(), 14);
        canvas.drawText(mTitle, textX, textY, mPaint);
    }
}
