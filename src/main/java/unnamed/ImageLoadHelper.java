/*
 * Static image helpers built on Glide and OkHttp. They detect an image's type from its header
 * bytes, warm Glide's caches for a url, save a GIF's first frame under the app cache, load urls
 * into ImageViews with rounding or a placeholder, clear views and download files through Glide.
 * Type detection runs synchronously. The loading and caching methods report through callbacks once
 * Glide or OkHttp finish, except on early-return paths, which call back at once.
 */
package unnamed;

import cn.fenbedex.corelib.core.Logger2;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.corelib.core.FlaggedResultCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.utils.TextUtils2;
import cn.fenbedex.corelib.core.utils.WaBitmapUtil;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.home.user.AvatarFrameView;

import com.bumptech.glide.load.ImageHeaderParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import zmcn.fenbedex.zm.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser;
import com.bumptech.glide.gifdecoder.GifHeader;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import com.bumptech.glide.request.target.SimpleTarget;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class ImageLoadHelper {

    /**
     * Reads bytes from the stream without closing or resetting it; an IOException maps to UNKNOWN
     * rather than propagating.
     */
    private static ImageHeaderParser.ImageType detectImageType(InputStream inputStream) {
        try {
            return new DefaultImageHeaderParser().getType(inputStream);
        } catch (IOException e) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
    }

    public static boolean isGifStream(InputStream inputStream) {
        final ImageHeaderParser.ImageType type = detectImageType(inputStream);
        Logger2.log(type.toString());
        return ImageHeaderParser.ImageType.GIF == type;
    }


    /**
     * Success is reported from the target, and failure from the listener. The early return needs
     * both an empty url and a non-null callback, so an empty url with no callback still goes to
     * Glide.
     */
    public static void preloadGifDrawable(Context context, String url, ResultCallback<Boolean> initCallback) {
        if (TextUtils2.isEmpty(url) && initCallback != null) {
            initCallback.onResult(false);
            return;
        }

        // DiskCacheStrategy.ALL keeps both the source data and the decoded result on disk for
        // later loads of the same url.
        final RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
        Glide.with(context)
                .load(url)
                .addListener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        if (initCallback != null) initCallback.onResult(false);
                        // Returning false lets Glide continue its normal handling, including
                        // notifying the target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .apply(options)
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        if (initCallback != null) initCallback.onResult(true);
                    }
                });
    }


    /**
     * Path rules come first. An out-of-directory path or a non-http url gives (url, null), and an
     * existing file gives (url, path), both synchronously. Otherwise the GIF is fetched with a
     * fresh OkHttpClient and decoded until its first frame. That frame is written to path and
     * reported on OkHttp's callback thread. A failed request, or a stream with no decodable frame,
     * never calls back.
     */
    public static void cacheGifFirstFrame(Context context, String url,
                                          final FlaggedResultCallback<String, String> callback) {
        final String path = getFirstFrameCachePath(url);
        // The url is appended verbatim, so '..' segments can climb out: url "/../../x" gives
        // .../gif/first_frame/../../x, which canonicalizes to <cache>/x and is rejected.
        if (!isInFirstFrameCacheDir(path)) {
            callback.onResult(url, null);
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            callback.onResult(url, path);
            return;
        }

        if (!ClickGuard.isHttpUrl(url)) {
            callback.onResult(url, null);
            return;
        }

        final GifDecoderStream stream = new GifDecoderStream(context, new GifDecoderStream.FrameListener() {
            @Override
            public boolean onFrameReady(Bitmap bitmap) {
                // The frame is written before the callback runs, so the reported path already
                // exists.
                AssetReader.writeBytes(WaBitmapUtil.bitmapToBytes(bitmap), path);
                callback.onResult(url, path);
                return true;
            }

            @Override
            public void onHeaderParsed(GifHeader header) {}
        });


        Request request = new Request.Builder().url(url).build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    InputStream inputStream = response.body().byteStream();
                    stream.readStream(inputStream);
                    // Cancelling after readStream returns stops the rest of the transfer once the
                    // first frame is in; the finally block closes the body even if reading throws.
                    call.cancel();
                } finally {
                    response.body().close();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {

            }
        });
    }

    /**
     * No separator follows first_frame: url "a.gif" maps to <cache>/gif/first_framea.gif.
     */
    @NonNull
    private static String getFirstFrameCachePath(String url) {
        return AssetReader.getCacheDir() + "/gif/first_frame" + url;
    }

    /**
     * Appending File.separator to the base stops a sibling such as <cache>/gif2 from passing the
     * prefix test. Canonical paths resolve '..' and symlinks before the comparison. An IOException
     * counts as outside.
     */
    private static boolean isInFirstFrameCacheDir(String path) {
        try {
            String base = new File(AssetReader.getCacheDir() + "/gif").getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Passes the file's extension (with a leading dot) to the callback, or "" when the type is unknown.
     */
    public static void detectImageExtension(String path, ResultCallback<String> pathResultCallback) {
        // A null callback returns before the file is opened.
        if (pathResultCallback == null) {
            return;
        }

        InputStream inputStream = null;
        try {

            File file = new File(path);
            // For a missing or empty file, inputStream stays null and the type is treated as
            // unknown.
            if (file.exists() && file.length() > 0) {
                inputStream = new FileInputStream(path);
            }

            ImageHeaderParser.ImageType imageType = inputStream == null
                    ? ImageHeaderParser.ImageType.UNKNOWN : detectImageType(inputStream);

            if (imageType == ImageHeaderParser.ImageType.UNKNOWN) {
                pathResultCallback.onResult("");
            } else {
                // Uses the lower-cased enum name, so GIF gives ".gif" and JPEG gives ".jpeg".
                pathResultCallback.onResult("."+imageType.toString().toLowerCase());
            }

        } catch (FileNotFoundException e) {
            // On any exception the error is logged and the callback is not called.
            Logger2.error(e);
        } catch (Exception e) {
            Logger2.error(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger2.error(e);
                }
            }
        }
    }

    /**
     * An AvatarFrameView is handed to its own clearImages. Other views go to Glide, which cancels
     * the view's pending request, and any exception it throws is ignored.
     */
    public static void clearImage(View view) {
        if (view == null) {
            return;
        }

        if (view instanceof AvatarFrameView) {
            ((AvatarFrameView) view).clearImages();
            return;
        }


        try {
            Glide.with(view.getContext()).clear(view);
        } catch (Exception e) {
        }
    }


    /**
     * Draws with CircleCropTransformation at the given corner radius; sizeMultiplier 0.7 decodes
     * at 70% of the target size, e.g. 140px for a 200px view.
     */
    public static void loadRoundedImage(ImageView imageView, String imageUrl, int cornerRadius) {

        if (imageView == null) {
            return;
        }
        Context context = imageView.getContext();

        if (ClickGuard.isContextDestroyed(context)) {
            return;
        }

        // Cancels any earlier request on this view before the new one starts.
        ImageLoadHelper.clearImage(imageView);

        RequestOptions requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transform(new CircleCropTransformation(WaApplication.appContext, cornerRadius))
                .sizeMultiplier(0.7f);

        Glide.with(context).load(imageUrl)
                .apply(requestOptions)
                .into(imageView);
    }

    public static void loadImageWithPlaceholder(ImageView imageView, String imageUrl) {

        if (imageView == null) {
            return;
        }

        Context context = imageView.getContext();

        if (ClickGuard.isContextDestroyed(context)) {
            return;
        }

        ImageLoadHelper.clearImage(imageView);

        // The placeholder shows while loading, and centerCrop fills the view, cropping any
        // overflow.
        RequestOptions requestOptions = new RequestOptions().placeholder(R.drawable.multiimage_placeholder)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop();

        Glide.with(context).load(imageUrl)
                .apply(requestOptions)
                .into(imageView);
    }


    /**
     * Downloads through Glide into its disk cache and passes the cached file's absolute path, or
     * null on failure, to callback, which must be non-null. The target is empty because results
     * travel through the listener.
     */
    public static void cacheImageFile(String url, final ResultCallback<String> callback) {
        Glide.with(WaApplication.appContext)
                .download(url)
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                .listener(new RequestListener<File>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                        callback.onResult(null);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(File resource, Object model, Target<File> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        callback.onResult(resource.getAbsolutePath());
                        return false;
                    }
                })
                .into(
                new SimpleTarget<File>() {
                    @Override
                    public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) { }
                }
        );
    }

}
