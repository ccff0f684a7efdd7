/*
 * Plain holder pairing a view with its left, top, right and bottom edges.
 */
package cn.fenbedex.talkmoment.danmu;

import android.view.View;

public class DanmuBounds {
    public View view;

    public int left;
    public int top;
    public int right;
    public int bottom;
}
