/*
 * Button with a rounded, solid-color background whose pressed state uses a darker shade of the
 * same color, set up from a ButtonStyle. The constructor copies the style, converts the corner
 * radius from dp to pixels, then builds a StateListDrawable from two GradientDrawables and sets
 * white text with no padding.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;

public class StyledButton extends Button {

    public static class ButtonStyle {
        int backgroundColor = 0xff1f314a;
        int cornerRadius = 8;
    }

    ButtonStyle style;

    public StyledButton(Context context) {
        this(context, null);
    }

    public StyledButton(Context context, ButtonStyle buttonStyle) {
        super(context);
        // A null style falls back to the defaults: the default color and an 8 dp radius.
        ButtonStyle source = buttonStyle == null ? new ButtonStyle() : buttonStyle;
        // Converts a copy, so the passed object keeps its radius in dp and can be reused.
        style = new ButtonStyle();
        style.backgroundColor = source.backgroundColor;
        style.cornerRadius = UiUtils.dpToPx(source.cornerRadius);
        // The background is built after the style is converted, since it reads the radius in
        // pixels.
        setBackgroundDrawable(getStateListDrawable());
        setTextColor(0xffffffff);
        setPadding(0, 0, 0, 0);
    }

    protected StateListDrawable getStateListDrawable() {
        int[] colors = {style.backgroundColor, getPressedColor()};
        // GradientDrawable takes eight values, an x and y radius for each of the four corners, so
        // all of them get the same radius.
        float[] radi = new float[8];
        for (int i = 0; i < radi.length; i++) {
            radi[i] = style.cornerRadius;
        }
        GradientDrawable normal = new GradientDrawable();
        normal.setShape(GradientDrawable.RECTANGLE);
        normal.setCornerRadii(radi);
        normal.setColor(colors[0]);
        GradientDrawable pressed = new GradientDrawable();
        pressed.setShape(GradientDrawable.RECTANGLE);
        pressed.setCornerRadii(radi);
        pressed.setColor(colors[1]);
        StateListDrawable stateListDrawable = new StateListDrawable();
        // StateListDrawable picks the first matching state, so the pressed entry must come before
        // the empty set, which matches every state.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        stateListDrawable.addState(new int[0], normal);
        return stateListDrawable;
    }

    /**
     * Halves the HSV value (brightness) and keeps hue and saturation; for example, a value of 0.6
     * becomes 0.3.
     */
    private int getPressedColor() {
        float[] hsvContainer = new float[3];
        Color.colorToHSV(style.backgroundColor, hsvContainer);
        hsvContainer[2] *= 0.5f;
        return Color.HSVToColor(hsvContainer);
    }
}
