package cn.fenbedex.corelib.core.utils;

import android.graphics.Paint;

/**
 * 文本测量与居中绘制的坐标计算.
 */
public class TextHelper {

    public static int measureTextWidth(Paint paint, String text) {
        if (text == null) {
            return 0;
        }
        return (int) Math.ceil(paint.measureText(text));
    }

    public static int measureTextWidth(float textSize, String text) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        return measureTextWidth(paint, text);
    }

    /**
     * x at which drawText centres text horizontally in width.
     */
    public static int getCenteredX(int width, Paint paint, String text) {
        return (int) ((width - paint.measureText(text)) / 2);
    }

    /**
     * Baseline y at which drawText centres a line of paint's text vertically in height.
     */
    public static int getCenteredY(int height, Paint paint) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        return (int) ((height - metrics.bottom - metrics.top) / 2);
    }

    public static int getCenteredBaseline(int height, Paint paint) {
        return getCenteredY(height, paint);
    }

    /**
     * 0 when the password is usable; 1 shorter than 8, 3 has a space, 2 lacks an upper case
     * letter, a lower case letter or a digit.
     */
    public static int checkPasswordStrength(String password) {
        if (password == null || password.length() < 8) {
            return 1;
        }
        if (password.contains(" ")) {
            return 3;
        }
        boolean upper = false;
        boolean lower = false;
        boolean digit = false;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (c >= 'A' && c <= 'Z') {
                upper = true;
            } else if (c >= 'a' && c <= 'z') {
                lower = true;
            } else if (c >= '0' && c <= '9') {
                digit = true;
            }
        }
        if (!upper || !lower || !digit) {
            return 2;
        }
        return 0;
    }
}
