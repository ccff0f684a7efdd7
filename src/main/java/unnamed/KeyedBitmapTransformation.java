/*
 * Base for Glide bitmap transformations identified by one string from getKey. The disk cache key,
 * equals and hashCode all derive from it, so transformations with equal keys share cached results.
 * A subclass's key must therefore encode every parameter that changes its output.
 */
package unnamed;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public abstract class KeyedBitmapTransformation extends BitmapTransformation {
    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        try {
            messageDigest.update(getKey().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset if UTF-8 is reported as unsupported.
            messageDigest.update(getKey().getBytes());
        }
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof KeyedBitmapTransformation)
            return ((KeyedBitmapTransformation) object).getKey().equals(getKey());
        return false;
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    @NonNull
    public static Bitmap.Config getBitmapConfig(@NonNull Bitmap bitmap) {
        // getConfig can return null for some bitmaps; ARGB_8888 is used then.
        return bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
    }

    @Override
    protected Bitmap transform(BitmapPool bitmapPool, Bitmap bitmap, int i, int i1) {
        return null;
    }

    protected abstract String getKey();
}
