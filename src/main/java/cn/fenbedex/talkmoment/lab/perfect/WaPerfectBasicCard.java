/*
 * Abstract base for cards that act as both a click listener and an Observer, with empty default
 * click, reset and update hooks and null drag and side views. The constructor loads horizontal and
 * vertical padding in pixels through initResource, and getSize and getColor resolve resource ids
 * through UiUtils.
 */
package cn.fenbedex.talkmoment.lab.perfect;

import android.content.Context;
import android.view.View;

import cn.fenbedex.corelib.core.INoProGuard;

import java.util.Observable;
import java.util.Observer;

import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public abstract class WaPerfectBasicCard implements View.OnClickListener, INoProGuard, Observer{
    protected int mPaddingX, mPaddingY;

    /**
     * Calling initResource here runs any subclass override before that subclass's own field
     * initializers.
     */
    public WaPerfectBasicCard(Context gContext, String gData) {
        initResource();
    }

    protected void initResource() {
        mPaddingX = getSize(R.dimen.lv_item_text_padding_x);
        mPaddingY = getSize(R.dimen.lv_item_text_padding_y);
    }

    public int getSize(int gDimenId) {
        return UiUtils.getDimensionPixels(gDimenId);
    }

    public int getColor(int gColorId) {
        return UiUtils.getColorCompat(gColorId);
    }

    @Override
    public void onClick(View v) {

    }

    public void onItemReset() {

    }

    public View getDragView() {
        return null;
    }

    public View getSideView() {
        return null;
    }

    @Override
    public void update(Observable observable, Object o) {

    }
}
