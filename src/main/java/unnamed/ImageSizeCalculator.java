/*
 * Computes display sizes for images from width and height limits in dp. calculate returns the
 * input size when fitsLimits accepts it, and otherwise picks a case by aspect ratio and builds a
 * TargetSize. TargetSize's constructor then scales any result whose area is below maxPixels up to
 * about that area. Subclasses change the protected limits and may override calculate.
 */
package unnamed;

import android.content.Context;

public class ImageSizeCalculator {

    protected int maxHeight = UiUtils.dpToPx(180);
    protected int maxWidth = UiUtils.dpToPx(280);
    protected int minWidth = UiUtils.dpToPx(120);
    protected int minHeight = UiUtils.dpToPx(120);

    /**
     * Minimum area for a target, as the product of 200 dp and 100 dp converted to pixels.
     */
    protected int maxPixels = UiUtils.dpToPx(200) * UiUtils.dpToPx(100);

    public ImageSizeCalculator(Context context) {
    }

    /**
     * A zero width or height cannot give a ratio, so it falls back to the maximum box.
     */
    public TargetSize calculate(int width, int height) {
        if (height == 0 || width == 0) {
            return new TargetSize(maxWidth, maxHeight, 1);
        }
        if (fitsLimits(width, height)) {
            return new TargetSize(width, height, 1);
        }
        float maxRatio = maxWidth * 1.f / maxHeight;
        float ratio = width * 1.f / height;
        // Ratio below 0.4, as for a 100 × 400 image with ratio 0.25, gives a fixed minWidth ×
        // maxHeight box and a scale taken from the width alone.
        if (ratio < 0.4) { // 特高
            float scale = minWidth * 1.f / width;
            return new TargetSize(minWidth, maxHeight, scale);
        } else if (ratio > 2.5) {   // 特宽
            float scale = minHeight * 1.f / height;
            return new TargetSize(maxWidth, minHeight, scale);
        } else if (ratio > maxRatio) { // 更宽
            // 限定为 maxWidth
            int targetWidth = Math.min(maxWidth, width);
            // An image narrower than minWidth is widened to minWidth, so the scale is above 1 in
            // that case.
            if (width < minWidth) {
                targetWidth = minWidth;
            }
            // Height follows the same scale to keep the aspect ratio; for example, width 560 px
            // clamped to a maxWidth of 280 px gives scale 0.5, so height 200 becomes 100.
            float scale = targetWidth * 1.f / width;
            int targetHeight = Math.round(height * scale);
            return new TargetSize(targetWidth, targetHeight, scale);
        } else { // 更高
            // 限定为 HEIGHT
            int targetHeight = Math.min(maxHeight, height);
            if (height < minHeight) {
                targetHeight = minHeight;
            }
            float scale = targetHeight * 1.f / height;
            int targetWidth = Math.round(width * scale);
            return new TargetSize(targetWidth, targetHeight, scale);
        }
    }

    /**
     * Returns true only when each side is within its min and max and the area is at least
     * maxPixels.
     */
    public boolean fitsLimits(int width, int height) {
        return height >= minHeight && height <= maxHeight &&
                width >= minWidth && width <= maxWidth &&
                width * height >= maxPixels;
    }

    public class TargetSize {
        public int width;
        public int height;
        public int fullHeight;
        private float scale;    // 相对于 原图 的 scale
        public boolean isCropped;

        /**
         * When the area is below maxPixels, both sides are multiplied by sqrt(maxPixels / area);
         * for example, maxPixels 20000 and a 100 × 50 box give r = 2, so the box becomes 200 ×
         * 100. The scale field is stored unchanged.
         */
        TargetSize(int width, int height, float scale) {
            if (height * width < maxPixels) {
                float r = (float) (Math.sqrt(maxPixels * 1.f / width / height));
                width = (int) (width * r);
                height = (int) (height * r);
            }

            this.width = width;
            this.height = height;
            this.scale = scale;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }
    }
}
