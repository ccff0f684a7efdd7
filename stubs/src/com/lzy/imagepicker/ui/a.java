// Stand-in for the lzy image picker (a modified, partly obfuscated fork), which no registry serves:
// the callback of a bitmap download (ui.b).
package com.lzy.imagepicker.ui;

import android.graphics.Bitmap;

public interface a {
    /** The downloaded bitmap, or null when it could not be had. */
    void a(Bitmap bitmap);
}
