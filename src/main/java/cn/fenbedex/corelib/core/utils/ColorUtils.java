/*
 * Derives foreground colours from a background colour according to its perceived brightness.
 * isDarkColor and isNearWhite classify a colour against their own thresholds. The text, secondary,
 * divider and overlay colours each switch between a light and a dark variant at the text
 * threshold. Most of the one-line methods just forward to getTextColor or getSecondaryColor.
 */
package cn.fenbedex.corelib.core.utils;

import android.graphics.Color;

/**
 * 根据背景色推导文字、分割线等配色: light text on dark backgrounds, dark text on light ones.
 */
public class ColorUtils {

    /**
     * Brightness threshold below which a background takes light text.
     */
    private static final int TEXT_THRESHOLD = 160;

    /**
     * A brightness below 100 counts as dark; the band from 100 to 159 is not dark yet still takes
     * light text, because the text switch uses the higher threshold.
     */
    private static final int DARK_THRESHOLD = 100;

    /**
     * Inclusive: a brightness of 230 or more counts as near white.
     */
    private static final int NEAR_WHITE_THRESHOLD = 230;

    /**
     * Perceived brightness, 0 (black) to 255 (white).
     */
    public static int getBrightness(int color) {
        // The weights 299, 587 and 114 per thousand give green the most effect, and alpha is
        // ignored. Example: pure red gives 255 * 299 / 1000 = 76, so it counts as dark and takes
        // white text; white gives 255.
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
    }

    public static boolean isDarkColor(int color) {
        return getBrightness(color) < DARK_THRESHOLD;
    }

    public static boolean isDark(int color) {
        return isDarkColor(color);
    }

    public static boolean isNearWhite(int color) {
        return getBrightness(color) >= NEAR_WHITE_THRESHOLD;
    }

    public static boolean isLightColor(int color) {
        return isNearWhite(color);
    }

    private static boolean takesLightText(int background) {
        return getBrightness(background) < TEXT_THRESHOLD;
    }

    /**
     * Main text colour on the given background.
     */
    public static int getTextColor(int background) {
        // Opaque white below the text threshold, otherwise an opaque near-black; a brightness of
        // exactly 160 gets the dark text.
        return takesLightText(background) ? 0xFFFFFFFF : 0xFF191919;
    }

    /**
     * Each method from here through getColor only forwards to getTextColor.
     */
    public static int getTextColorFor(int background) {
        return getTextColor(background);
    }

    public static int getPrimaryColor(int background) {
        return getTextColor(background);
    }

    public static int primaryTextColor(int background) {
        return getTextColor(background);
    }

    public static int getPrimaryTextColor(int background) {
        return getTextColor(background);
    }

    public static int toTextColor(int background) {
        return getTextColor(background);
    }

    public static int getContrastColor(int background) {
        return getTextColor(background);
    }

    public static int resolveColor(int background) {
        return getTextColor(background);
    }

    public static int getColor(int background) {
        return getTextColor(background);
    }

    /**
     * Secondary text and icon colour on the given background.
     */
    public static int getSecondaryColor(int background) {
        // Uses the same switch as the text colour, choosing a translucent white or an opaque grey.
        return takesLightText(background) ? 0xB3FFFFFF : 0xFF808080;
    }

    public static int secondaryTextColor(int background) {
        return getSecondaryColor(background);
    }

    public static int getSecondaryTextColor(int background) {
        return getSecondaryColor(background);
    }

    public static int getSubTextColor(int background) {
        return getSecondaryColor(background);
    }

    public static int getSubTextColorFor(int background) {
        return getSecondaryColor(background);
    }

    public static int toSecondaryColor(int background) {
        return getSecondaryColor(background);
    }

    public static int getUnselectedColor(int background) {
        return getSecondaryColor(background);
    }

    public static int getFilterColor(int background) {
        return getSecondaryColor(background);
    }

    /**
     * Divider line colour on the given background.
     */
    public static int getDividerColor(int background) {
        // Dividers and the overlay below use the same switch, each choosing a translucent white or
        // a translucent black with equal alpha.
        return takesLightText(background) ? 0x1AFFFFFF : 0x1A000000;
    }

    public static int getDividerColorFor(int background) {
        return getDividerColor(background);
    }

    /**
     * A faint overlay that sets an area off from the given background.
     */
    public static int getBackgroundColor(int background) {
        return takesLightText(background) ? 0x0DFFFFFF : 0x0D000000;
    }
}
