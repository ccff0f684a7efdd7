/*
 * Builds rounded-rectangle backgrounds that swap between a normal fill and a pressed fill, with an
 * optional stroke. The public factories fill in a DrawableOptions and call build, which hands it
 * to createSelector. That method makes two GradientDrawables that share one corner-radius array
 * and registers them in a StateListDrawable. A corner field of -1 means the corner takes the
 * shared radius.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

public class DrawableUtils {

    public static Drawable createDefaultDrawable(int radius) {
        return createDrawable(radius, Color.WHITE);
    }

    /**
     * ColorStateList uses the first state set that matches, and the empty set matches any state,
     * so pressed must come before it; colors pair with the state sets by index.
     */
    public static ColorStateList createColorStateList(int normal, int pressed) {
        int[] colors = new int[]{
                pressed,
                normal
        };
        int[][] states = new int[2][];
        states[0] = new int[]{android.R.attr.state_pressed};
        states[1] = new int[]{};
        return new ColorStateList(states, colors);
    }

    public static Drawable createDrawable(int radius, int normalColor) {
        final DrawableOptions options = new DrawableOptions();
        options.radius = radius;
        options.normalColor = normalColor;
        options.pressedColor = 0xfff1f3f5;
        return options.build();
    }

    /**
     * Only the top corners stay rounded: radius 12 yields radii {12,12,12,12,0,0,0,0}.
     */
    public static Drawable createTopRoundDrawable(int radius) {
        final DrawableOptions options = new DrawableOptions();
        options.radius = radius;
        options.normalColor = Color.WHITE;
        options.pressedColor = 0xfff1f3f5;
        options.bottomLeftRadius = 0;
        options.bottomRightRadius = 0;
        return options.build();
    }

    public static Drawable createBottomRoundDrawable(int radius) {
        final DrawableOptions options = new DrawableOptions();
        options.radius = radius;
        options.normalColor = Color.WHITE;
        options.pressedColor = 0xfff1f3f5;
        options.topLeftRadius = 0;
        options.topRightRadius = 0;
        return options.build();
    }

    /**
     * Returns null for null options; otherwise both shapes get the same radii and differ only in
     * fill and stroke color.
     */
    public static StateListDrawable createSelector(DrawableOptions drawableOptions) {
        if (drawableOptions == null) {
            return null;
        }

        StateListDrawable bg = new StateListDrawable();
        float[] ra = buildCornerRadii(drawableOptions);

        GradientDrawable shapeDrawable = new GradientDrawable();
        shapeDrawable.setShape(GradientDrawable.RECTANGLE);
        shapeDrawable.setCornerRadii(ra);
        shapeDrawable.setColor(drawableOptions.normalColor);
        if (drawableOptions.enableStroke) {
            shapeDrawable.setStroke(drawableOptions.strokeWidth, drawableOptions.normalStrokeColor);
        }

        GradientDrawable shapeDrawablePressed = new GradientDrawable();
        shapeDrawablePressed.setShape(GradientDrawable.RECTANGLE);
        shapeDrawablePressed.setCornerRadii(ra);
        shapeDrawablePressed.setColor(drawableOptions.pressedColor);
        if (drawableOptions.enableStroke) {
            shapeDrawablePressed.setStroke(drawableOptions.strokeWidth, drawableOptions.pressedStrokeColor);
        }

        // Pressed must be added before the catch-all empty state set, since StateListDrawable uses
        // the first entry that matches.
        bg.addState(new int[]{android.R.attr.state_pressed}, shapeDrawablePressed);
        bg.addState(new int[]{}, shapeDrawable);

        return bg;
    }

    /**
     * Fills GradientDrawable's eight-value array, an x/y pair per corner in the order top-left,
     * top-right, bottom-right, bottom-left. With radius 8 and bottomLeftRadius 0 the result is
     * {8,8,8,8,8,8,0,0}.
     */
    private static float[] buildCornerRadii(DrawableOptions drawableOptions) {
        float[] ra = new float[8];
        ra[0] = ra[1] = drawableOptions.topLeftRadius == -1 ? drawableOptions.radius : drawableOptions.topLeftRadius;
        ra[2] = ra[3] = drawableOptions.topRightRadius == -1 ? drawableOptions.radius : drawableOptions.topRightRadius;
        ra[4] = ra[5] = drawableOptions.bottomRightRadius == -1 ? drawableOptions.radius : drawableOptions.bottomRightRadius;
        ra[6] = ra[7] = drawableOptions.bottomLeftRadius == -1 ? drawableOptions.radius : drawableOptions.bottomLeftRadius;
        return ra;
    }

    /**
     * Settings read by createSelector. Corner radii default to -1, which means use radius, and 0
     * gives a square corner. The stroke fields take effect only when enableStroke is true.
     */
    static class DrawableOptions {
        private int normalColor;
        private int pressedColor = 0xfff1f3f5;

        private int strokeWidth = 1;
        private int normalStrokeColor;
        private int pressedStrokeColor;
        private boolean enableStroke;
        private int radius;
        private int topLeftRadius = -1;
        private int topRightRadius = -1;
        private int bottomLeftRadius = -1;
        private int bottomRightRadius = -1;

        public StateListDrawable build() {
            return DrawableUtils.createSelector(this);
        }

        @Override
        public String toString() {
            // The empty string after normalColor makes every following + a string concatenation
            // rather than int addition; the values are joined with no separator.
            return normalColor + "" + pressedColor + strokeWidth + normalStrokeColor + pressedStrokeColor + radius + topLeftRadius + bottomLeftRadius +
                    topRightRadius + bottomRightRadius;
        }
    }
}
