/*
 * Works out the pixel size of an image card from the image's width and height and the width
 * available. Narrow images are scaled by the screen density and capped at a 300 dp height. Wider
 * images fill the available width at their aspect ratio, or keep the height cap and are flagged as
 * cropped when very tall. A last step enlarges results whose sides are both below 20 dp.
 */
package cn.fenbedex.talkmoment.group.combination;

import unnamed.UiUtils;

public class CardSizeCalculator {
    public static class SizeResult {
        public int width;
        public int height;
        public boolean cropped;

        public SizeResult(int w, int h, boolean cropped) {
            width = w;
            height = h;
            this.cropped = cropped;
        }
    }

    public static SizeResult computeSize(int w, int h, int maxWidth) {
        int maxHeight = UiUtils.dpToPxRounded(300);

        if (maxWidth == 0) {
            return new SizeResult(0, 0, false);
        }

        // Images narrower than 200 skip the aspect-ratio path entirely. For example, 100x800 at
        // density 2 becomes 200x1600, and its height is then cut to the cap.
        if (w < 200) {
            w = (int) (w * UiUtils.getDensity());
            h = (int) (h * UiUtils.getDensity());
            h = Math.min(h, maxHeight);
            return new SizeResult(w, h, false);
        }

        // very tall images keep the maximum height and are cropped
        boolean cropped = false;
        if (w * 2.5 < h) {
            cropped = true;
        } else {
            // The height follows the aspect ratio at the full width. For example, 400x300 with
            // maxWidth 800 gives 300*800/400 = 600.
            maxHeight = h * maxWidth / w;
        }

        int minSize = UiUtils.dpToPx(20);
        if (maxWidth < minSize && maxHeight < minSize) {
            // The ratio uses the larger factor, so the shorter side reaches minSize. For example,
            // minSize 40 with 10x20 gives max(4, 2) = 4, so the result is 40x80. A zero height
            // scales by width alone.
            float ratio = maxHeight > 0
                    ? Math.max((float) minSize / maxWidth, (float) minSize / maxHeight)
                    : (float) minSize / maxWidth;
            maxWidth *= ratio;
            maxHeight *= ratio;
        }

        return new SizeResult(maxWidth, maxHeight, cropped);
    }
}
