/*
 * Small helpers on packed ARGB ints: blending two colors, replacing alpha, testing darkness,
 * lightly adjusting light colors, and building a color filter that scales RGB.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;

public class ColorUtils {

    /**
     * 计算中间值
     * @param min 最小值
     * @param max 最大值
     * @param value 线性插值
     */
    public static int blendColors(int min, int max, float value) {
        // Each channel moves from min toward max by value: red going from 100 to 200 at 0.25 gives
        // 100 + round(25) = 125. Input alpha is ignored and the result is opaque.
        int red = Color.red(min) + Math.round((Color.red(max) - Color.red(min)) * value);
        int green = Color.green(min) + Math.round((Color.green(max) - Color.green(min)) * value);
        int blue = Color.blue(min) + Math.round((Color.blue(max) - Color.blue(min)) * value);

        return Color.argb(0xFF, red, green, blue);
    }

    /**
     * 获取所带透明度的颜色
     * @param alpha 值为0-1的float值，表示透明度，0表示完全透明
     */
    public static int withAlpha(int color, float alpha) {
        // Rounds alpha × 255 to the nearest step, so 0.5 gives 128 (0x80); the mask keeps eight
        // bits for the top byte, and the color's own alpha is discarded.
        int x = (int)(0xFF * alpha + 0.5f);
        return (0xFF & x) << 24 | Color.red(color) << 16 | Color.green(color) << 8
                | Color.blue(color);
    }

    public static boolean isDarkColor(int color){
        boolean isDarkNav;
        // Dark means a brightness below 100 on corelib's getBrightness scale.
        if (cn.fenbedex.corelib.core.utils.ColorUtils.getBrightness(color) < 100) {
            isDarkNav = true;
        } else {
            isDarkNav = false;
        }
        return isDarkNav;
    }

    public static int adjustColorVisibility(int color) {
        // Dark colors come back unchanged; other colors lose 5% saturation and gain 1% value,
        // capped at 1.
        if(isDarkColor(color)){
            return color;
        }
        float[] hsvColor = new float[3];
        Color.colorToHSV(color, hsvColor);
        hsvColor[1] = hsvColor[1] * 0.95f;
        hsvColor[2] = Math.min(1.0f, hsvColor[2] * 1.01f);
        return Color.HSVToColor(hsvColor);
    }

    public static ColorMatrixColorFilter createDefaultDarkenFilter() {
        return createDarkenFilter(0.6f);
    }

    public static ColorMatrixColorFilter createDarkenFilter(float scale) {
        // A 4×5 color matrix that multiplies R, G and B by scale, keeps alpha and adds no offsets;
        // at the default 0.6, a red of 200 becomes 120.
        float[] array = new float[] {
                scale, 0, 0, 0, 0,
                0, scale, 0, 0, 0,
                0, 0, scale, 0, 0,
                0, 0, 0, 1, 0
        };
        return new ColorMatrixColorFilter(array);
    }
}
