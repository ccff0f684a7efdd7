/*
 * Builds rounded-rectangle StateListDrawable backgrounds and caches the most recent one for each
 * normal color. buildBackground maps a small type code to a color pair and passes it on with the
 * corner size doubled.
 */
package cn.fenbedex.talkmoment.card_feature.comb;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

public class CombDrawables {

    /**
     * Keyed by normalColor only, and the value pairs the corner size with the drawable. Each color
     * holds one entry, which every build overwrites.
     */
    private static Map<Integer, Pair<Integer, StateListDrawable>> drawableCache = new HashMap<>();

    public static StateListDrawable buildStateDrawable(int cornerSize, int normalColor, int pressColor, int strokeColor, boolean refresh) {
        // A cached drawable is reused only when refresh is false and its stored corner size
        // matches; the Integer is unboxed for the == check.
        Pair<Integer, StateListDrawable> cache = drawableCache.get(normalColor);
        //从缓存取值，但是不包括圆角变化场景
        if (cache != null && cache.first == cornerSize && refresh == false) {
            return cache.second;
        }

        int colors[] = new int[]{normalColor, normalColor};

        // setCornerRadii takes four x/y pairs, one per corner, so all eight entries get the same
        // radius.
        float[] cornerSizes = new float[8];
        for (int i = 0; i < cornerSizes.length; i++) {
            cornerSizes[i] = cornerSize;
        }

        // The pressed layer is filled with normalColor, because this array holds normalColor
        // twice. pressColor appears only as the end of the default layer's gradient.
        int[] pressedColors = colors;

        //先构造背景
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                normalColor,
                pressColor,
        });

        drawable.setShape(GradientDrawable.RECTANGLE);

        // A nonzero strokeColor adds a 1px border, to the default layer only.
        if (strokeColor != 0) {
            drawable.setStroke(1, strokeColor);
        }

        drawable.setCornerRadii(cornerSizes);

        // 按压下的case
        GradientDrawable pressedDrawable = new GradientDrawable();
        pressedDrawable.setShape(GradientDrawable.RECTANGLE);
        pressedDrawable.setCornerRadii(cornerSizes);
        pressedDrawable.setColor(pressedColors[1]);

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{}, drawable);
        states.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);

        drawableCache.put(normalColor, new Pair<>(cornerSize, states));

        return states;

    }

    /**
     * For example, type 2 gives 0xfffdc193 and 0xffda692a. Type 0 gives 0xbd000000 when
     * needSelectState is true and 0x33000000 otherwise. Type 1 and every unknown code share the
     * default pair.
     */
    public static Drawable buildBackground(int bgType, int cornerSize, boolean refresh, boolean needSelectState) {
        int normalColor = 0x00000000;
        int pressColor = 0x00000000;
        switch (bgType) {
            case 0:
                if (needSelectState) {
                    normalColor = 0xbd000000;
                    pressColor = 0xbd000000;
                    break;
                }
                normalColor = 0x33000000;
                pressColor = 0x33000000;
                break;
            case 2:
                normalColor = 0xfffdc193;
                pressColor = 0xffda692a;
                break;
            case 3:
                normalColor = 0xffcbd8df;
                pressColor = 0xff9aadb7;
                break;
            case 4:
                normalColor = 0xffffcf44;
                pressColor = 0xffffa500;
                break;
            case 1:
            default:
                normalColor = 0x33117bfd;
                pressColor = 0x33117bfd;
                break;
        }

        // The corner size is doubled here, so a 14dp argument becomes a 28dp radius. A strokeColor
        // of 0 means no border.
        return buildStateDrawable(cornerSize * 2, normalColor, pressColor,0, refresh);

    }
}
