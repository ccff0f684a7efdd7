/*
 * Builds a clockwise rounded-rectangle Path in which each corner is rounded or square according to
 * its own flag.
 */
package cn.fenbedex.corelib.core.utils;

import android.graphics.Path;
import android.graphics.RectF;

public class RoundRectUtils {

    /**
     * A width x height rectangle at left, top whose chosen corners are rounded by radius.
     */
    public static Path createRoundRect(int width, int height, float left, float top, float radius,
                                       boolean topLeft, boolean topRight, boolean bottomRight, boolean bottomLeft) {
        float tl = topLeft ? radius : 0;
        float tr = topRight ? radius : 0;
        float br = bottomRight ? radius : 0;
        float bl = bottomLeft ? radius : 0;
        Path path = new Path();
        // Eight radii, an x and y pair per corner, clockwise from top-left; a false flag gives 0,
        // a square corner. Example: only topLeft with radius 8 gives 8, 8 followed by six zeros.
        path.addRoundRect(new RectF(left, top, left + width, top + height),
                new float[]{tl, tl, tr, tr, br, br, bl, bl}, Path.Direction.CW);
        return path;
    }
}
