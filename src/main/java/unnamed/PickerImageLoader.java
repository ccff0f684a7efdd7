/*
 * Adapts Glide to the picker's ImageLoader interface, loading images and thumbnails into
 * ImageViews from either a remote address or a local file path. Both load methods share the same
 * request options and the same rule for choosing a source, and neither uses the width and height
 * arguments.
 */
package unnamed;

import android.app.Activity;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import zmcn.fenbedex.zm.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lzy.imagepicker.loader.ImageLoader;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.util.Util;

public class PickerImageLoader implements ImageLoader {

    @Override
    public void loadImage(Activity activity, String path, ImageView imageView, int width, int height) {
        // Shows default_image while loading and default_placeholder if the load fails.
        // DiskCacheStrategy.DATA keeps the fetched source data on disk, not the resized result.
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.default_image)
                .error(R.drawable.default_placeholder)
                .diskCacheStrategy(DiskCacheStrategy.DATA);

        // Any path starting with http, including https, is loaded as a URL string. Everything else
        // is wrapped in a file Uri, so a null path throws here.
        if (path.startsWith("http")) {
            Glide.with(activity)
                    .load(path)
                    .apply(options)
                    .into(new DrawableImageViewTarget(imageView));
        } else {
            Glide.with(activity)
                    .load(Uri.fromFile(new File(path)))
                    .apply(options)
                    .into(new DrawableImageViewTarget(imageView));
        }
    }

    @Override
    public void loadThumbnail(Activity activity, String path, ImageView imageView, int width, int height) {
        // Uses the same options and source rule as loadImage, so thumbnails are not requested at a
        // smaller size.
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.default_image)
                .error(R.drawable.default_placeholder)
                .diskCacheStrategy(DiskCacheStrategy.DATA);

        if (path.startsWith("http")) {
            Glide.with(activity)
                    .load(path)
                    .apply(options)
                    .into(new DrawableImageViewTarget(imageView));
        } else {
            Glide.with(activity)
                    .load(Uri.fromFile(new File(path)))
                    .apply(options)
                    .into(new DrawableImageViewTarget(imageView));
        }
    }

    @Override
    public void resumeRequests(Activity activity) {
        // Requests are resumed only from the main thread and only while the activity is not
        // finishing; otherwise the call does nothing.
        if (Util.isOnMainThread() && !activity.isFinishing()) {
            Glide.with(activity).resumeRequests();
        }
    }

    @Override
    public boolean isImageFile(String path) {
        try {
            // Returns whatever ImageLoadHelper.isGifStream reports for the file's stream, and
            // false when the path cannot be opened.
            return ImageLoadHelper.isGifStream(new FileInputStream(path));
        } catch (FileNotFoundException e) {
            return false;
        }
    }
}
