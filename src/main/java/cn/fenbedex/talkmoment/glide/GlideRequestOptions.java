/*
 * Subclasses the library's request options so that chained setters return this type;
 * GlideRequestManager relies on this when it wraps default options. Some base methods are
 * overridden to forward to renamed methods: error and placeholder with an int, override, format,
 * set, and decode. Examples of the renamed methods are errorResource and overrideSize, which call
 * the base version through super and cast the result. The other setters are final, call the base
 * version and cast. The casts rely on the base setters returning these same options or a clone,
 * and a clone keeps this class.
 */
package cn.fenbedex.talkmoment.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request options whose chained calls return this type.
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable {
    /**
     * Delegates to copy, so a clone of these options is still this type.
     */
    @Override
    @CheckResult
    public RequestOptions clone() {
        return copy();
    }

    /**
     * Calls to the base name reach errorResource, which calls super.error directly; going through
     * super rather than this keeps the two methods from calling each other without end. The same
     * holds for each renamed pair below.
     */
    @Override
    @NonNull
    @CheckResult
    public RequestOptions error(@DrawableRes int resourceId) {
        return errorResource(resourceId);
    }

    @Override
    @NonNull
    @CheckResult
    public RequestOptions placeholder(@DrawableRes int resourceId) {
        return placeholderResource(resourceId);
    }

    /**
     * Width and height pass unchanged through overrideSize to the base class.
     */
    @Override
    @NonNull
    @CheckResult
    public RequestOptions override(int width, int height) {
        return overrideSize(width, height);
    }

    @Override
    @NonNull
    @CheckResult
    public RequestOptions format(@NonNull DecodeFormat format) {
        return encodeFormat(format);
    }

    /**
     * Takes a raw Option so it matches the base signature; setOption receives the key and value
     * unchecked.
     */
    @Override
    @NonNull
    @CheckResult
    public RequestOptions set(@NonNull Option option, @NonNull Object value) {
        return setOption(option, value);
    }

    @Override
    @NonNull
    @CheckResult
    public RequestOptions decode(@NonNull Class resourceClass) {
        return resourceClass(resourceClass);
    }

    /**
     * The annotation limits the multiplier to the range 0.0 through 1.0, but nothing here checks
     * the value before it reaches the base class.
     */
    @CheckResult
    @NonNull
    public final GlideRequestOptions sizeMultiplier(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        return (GlideRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions skipMemoryCache(boolean skipMemoryCache) {
        return (GlideRequestOptions) super.skipMemoryCache(skipMemoryCache);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions priority(@NonNull Priority priority) {
        return (GlideRequestOptions) super.priority(priority);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions diskCacheStrategy(@NonNull DiskCacheStrategy diskCacheStrategy) {
        return (GlideRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    /**
     * Only the int form of placeholder is redirected; this Drawable form keeps the base name, and
     * a null drawable is passed on as given.
     */
    @CheckResult
    @NonNull
    public final GlideRequestOptions placeholder(@Nullable Drawable drawable) {
        return (GlideRequestOptions) super.placeholder(drawable);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions errorResource(@DrawableRes int resourceId) {
        return (GlideRequestOptions) super.error(resourceId);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions placeholderResource(@DrawableRes int resourceId) {
        return (GlideRequestOptions) super.placeholder(resourceId);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions onlyRetrieveFromCache(boolean onlyRetrieveFromCache) {
        return (GlideRequestOptions) super.onlyRetrieveFromCache(onlyRetrieveFromCache);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions overrideSize(int width, int height) {
        return (GlideRequestOptions) super.override(width, height);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions encodeFormat(@NonNull DecodeFormat format) {
        return (GlideRequestOptions) super.format(format);
    }

    /**
     * Every clone passes through here; the base clone keeps the runtime class, so the cast holds.
     */
    @CheckResult
    public final GlideRequestOptions copy() {
        return (GlideRequestOptions) super.clone();
    }

    @CheckResult
    @NonNull
    public final <T> GlideRequestOptions setOption(@NonNull Option<T> key, @NonNull T value) {
        return (GlideRequestOptions) super.set(key, value);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions resourceClass(@NonNull Class<?> resourceClass) {
        return (GlideRequestOptions) super.decode(resourceClass);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions signature(@NonNull Key key) {
        return (GlideRequestOptions) super.signature(key);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions dontTransform() {
        return (GlideRequestOptions) super.dontTransform();
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions dontAnimate() {
        return (GlideRequestOptions) super.dontAnimate();
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions centerInside() {
        return (GlideRequestOptions) super.centerInside();
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions centerCrop() {
        return (GlideRequestOptions) super.centerCrop();
    }

    /**
     * Only Bitmap transformations are accepted by this overload.
     */
    @CheckResult
    @NonNull
    public final GlideRequestOptions transform(@NonNull Transformation<Bitmap> transformation) {
        return (GlideRequestOptions) super.transform(transformation);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions circleCrop() {
        return (GlideRequestOptions) super.circleCrop();
    }

    /**
     * Merges the given options into these; GlideRequestManager uses it to carry plain options into
     * a new instance of this type.
     */
    @CheckResult
    @NonNull
    public final GlideRequestOptions apply(@NonNull RequestOptions requestOptions) {
        return (GlideRequestOptions) super.apply(requestOptions);
    }

    /**
     * After lock, the base class refuses further changes unless autoClone is set, in which case
     * changes go to a clone; the casts hold in both cases.
     */
    @NonNull
    public final GlideRequestOptions lock() {
        return (GlideRequestOptions) super.lock();
    }

    @NonNull
    public final GlideRequestOptions autoClone() {
        return (GlideRequestOptions) super.autoClone();
    }

}
