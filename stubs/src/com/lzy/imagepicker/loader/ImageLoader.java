// Stand-in for the lzy image picker (a modified, partly obfuscated fork), which no registry serves:
// how the picker loads images into its views; the app hands one in (unnamed.PickerImageLoader).
package com.lzy.imagepicker.loader;

import android.app.Activity;
import android.widget.ImageView;

public interface ImageLoader {
    void loadImage(Activity activity, String path, ImageView imageView, int width, int height);

    void loadThumbnail(Activity activity, String path, ImageView imageView, int width, int height);

    void resumeRequests(Activity activity);

    boolean isImageFile(String path);
}
