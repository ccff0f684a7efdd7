/*
 * Interpolates between two packed ARGB colors for Android property animations by splitting each
 * into alpha, red, green and blue bytes and blending each channel linearly.
 */
package unnamed;

import android.animation.TypeEvaluator;

public class ArgbEvaluator implements TypeEvaluator {
    private static final ArgbEvaluator INSTANCE = new ArgbEvaluator();

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        int startInt = (Integer) startValue;
        int startA = (startInt >> 24) & 0xff;
        int startR = (startInt >> 16) & 0xff;
        int startG = (startInt >> 8) & 0xff;
        int startB = startInt & 0xff;

        int endInt = (Integer) endValue;
        int endA = (endInt >> 24) & 0xff;
        int endR = (endInt >> 16) & 0xff;
        int endG = (endInt >> 8) & 0xff;
        int endB = endInt & 0xff;

        // Each channel becomes start + (int)(fraction * (end - start)) and is then shifted into
        // place, because + binds tighter than << and << binds tighter than |. Example: red from 0
        // to 255 at fraction 0.5 gives 127.
        return startA + (int) (fraction * (endA - startA)) << 24 |
                startR + (int) (fraction * (endR - startR)) << 16 |
                startG + (int) (fraction * (endG - startG)) << 8 |
                startB + (int) (fraction * (endB - startB));
    }
}
