/*
 * ImageSizeCalculator variant for tall content: the width is fixed to the screen width and the
 * height is capped at four screen widths. Very tall images get a cropped box along with their full
 * scaled height, very wide ones a 2:1 box, and all others keep their aspect ratio at screen width.
 */
package unnamed;

import android.content.Context;

public class TallImageSizeCalculator extends ImageSizeCalculator {
    public TallImageSizeCalculator(Context context) {
        super(context);
        // Overrides the base limits after the super constructor has set them; the minimum values
        // and maxPixels are inherited.
        maxWidth = UiUtils.getScreenWidth();
        maxHeight = maxWidth * 4;   // 特长, 限高 400%
    }

    @Override
    public TargetSize calculate(int width, int height) {
        if (height == 0 || width == 0) {
            return new TargetSize(maxWidth, maxHeight, 1);
        }
        float ratio = width * 1.f / height;
        // For example, on a 1080 px screen a 500 × 3000 image has ratio 0.167, so the box is 1080
        // × 4320 and fullHeight is round(1080 × 3000 / 500) = 6480.
        if (ratio < 1/4f) {
            // 特长
            float scale = maxWidth * 1.f / width;
            TargetSize target = new TargetSize(maxWidth, maxHeight, scale);
            target.isCropped = true;
            // fullHeight keeps the uncropped height at screen width; it is computed from maxWidth
            // and is not passed through TargetSize's area scaling.
            target.fullHeight = Math.round(maxWidth * height * 1.f / width);
            return target;
        } else if (ratio > 2.5) { // 特宽
            float scale = minHeight * 1.f / height;
            return new TargetSize(maxWidth, maxWidth / 2, scale);
        } else {
            // 固定宽度等比缩放
            int targetHeight = Math.round(maxWidth * height * 1.f / width);
            // For example, a 1080 px screen and an 800 × 600 image give height round(1080 × 600 /
            // 800) = 810, stored with scale 1.
            return new TargetSize(maxWidth, targetHeight, 1);
        }
    }
}
