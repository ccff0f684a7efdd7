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
import com.bumptech.glide.load.g;

import unnamed.RequestOptions;
import unnamed.og;
import unnamed.pu;
import unnamed.ta;

/**
 * Request options whose chained calls return this type.
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable {
    @Override
    @CheckResult
    public RequestOptions p() {
        return copy();
    }

    @Override
    @NonNull
    public RequestOptions j() {
        return lock();
    }

    @Override
    @NonNull
    public RequestOptions i() {
        return autoClone();
    }

    @Override
    @NonNull
    @CheckResult
    public RequestOptions o() {
        return dontTransform();
    }

    @Override
    @NonNull
    @CheckResult
    public RequestOptions n() {
        return dontAnimate();
    }

    @Override
    @NonNull
    @CheckResult
    public RequestOptions d(boolean skip) {
        return skipMemoryCache(skip);
    }

    @Override
    @NonNull
    @CheckResult
    public RequestOptions m() {
        return centerInside();
    }

    @Override
    @NonNull
  @CheckResult
    public RequestOptions l() {
        return centerCrop();
    }

    @Override
    @NonNull
    @CheckResult
    public RequestOptions k() {
        return circleCrop();
    }

    @Override
    @NonNull
    @CheckResult
    public RequestOptions d(@DrawableRes int resourceId) {
        return errorResource(resourceId);
    }

    @Override
    @NonNull
    @CheckResult
    public RequestOptions b(@Nullable Drawable drawable) {
        return placeholder(drawable);
    }

    @Override
    @NonNull
    @CheckResult
    public RequestOptions c(@DrawableRes int resourceId) {
        return placeholderResource(resourceId);
    }

    @Override
    @NonNull
    @CheckResult
    public RequestOptions c(boolean flag) {
        return onlyRetrieveFromCache(flag);
    }

    @Override
    @NonNull
    @CheckResult
    public RequestOptions b(int width, int height) {
        return overrideSize(width, height);
    }

    @Override
    @NonNull
    @CheckResult
    public RequestOptions b(@NonNull g format) {
        return encodeFormat(format);
    }

    @Override
    @NonNull
    @CheckResult
    public RequestOptions b(@NonNull og strategy) {
        return diskCacheStrategy(strategy);
    }

    @Override
    @NonNull
    @CheckResult
    public RequestOptions b(@NonNull pu priority) {
        return priority(priority);
    }

    @Override
    @NonNull
    @CheckResult
    public RequestOptions b(@NonNull Option option, @NonNull Object value) {
        return setOption(option, value);
    }

    @Override
    @NonNull
    @CheckResult
    public RequestOptions b(@NonNull Class resourceClass) {
        return resourceClass(resourceClass);
    }

    @Override
    @NonNull
    @CheckResult
    public RequestOptions b(@NonNull ta signature) {
        return signature(signature);
    }

    @Override
    @NonNull
    @CheckResult
    public RequestOptions b(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        return sizeMultiplier(sizeMultiplier);
    }

    @Override
    @NonNull
    @CheckResult
    public RequestOptions b(@NonNull Transformation transformation) {
        return transform(transformation);
    }

    @Override
    @NonNull
    @CheckResult
    public RequestOptions b(@NonNull RequestOptions requestOptions) {
        return apply(requestOptions);
    }

    @Override
    @CheckResult
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions sizeMultiplier(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        return (GlideRequestOptions) super.b(sizeMultiplier);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions skipMemoryCache(boolean skipMemoryCache) {
        return (GlideRequestOptions) super.d(skipMemoryCache);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions priority(@NonNull pu priority) {
        return (GlideRequestOptions) super.b(priority);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions diskCacheStrategy(@NonNull og diskCacheStrategy) {
        return (GlideRequestOptions) super.b(diskCacheStrategy);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions placeholder(@Nullable Drawable drawable) {
        return (GlideRequestOptions) super.b(drawable);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions errorResource(@DrawableRes int resourceId) {
        return (GlideRequestOptions) super.d(resourceId);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions placeholderResource(@DrawableRes int resourceId) {
        return (GlideRequestOptions) super.c(resourceId);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions onlyRetrieveFromCache(boolean onlyRetrieveFromCache) {
        return (GlideRequestOptions) super.c(onlyRetrieveFromCache);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions overrideSize(int width, int height) {
        return (GlideRequestOptions) super.b(width, height);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions encodeFormat(@NonNull g format) {
        return (GlideRequestOptions) super.b(format);
    }

    @CheckResult
    public final GlideRequestOptions copy() {
        return (GlideRequestOptions) super.p();
    }

    @CheckResult
    @NonNull
    public final <T> GlideRequestOptions setOption(@NonNull Option<T> key, @NonNull T value) {
        return (GlideRequestOptions) super.b(key, value);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions resourceClass(@NonNull Class<?> resourceClass) {
        return (GlideRequestOptions) super.b(resourceClass);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions signature(@NonNull ta key) {
        return (GlideRequestOptions) super.b(key);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions dontTransform() {
        return (GlideRequestOptions) super.o();
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions dontAnimate() {
        return (GlideRequestOptions) super.n();
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions centerInside() {
        return (GlideRequestOptions) super.m();
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions centerCrop() {
        return (GlideRequestOptions) super.l();
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions transform(@NonNull Transformation<Bitmap> transformation) {
        return (GlideRequestOptions) super.b(transformation);
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions circleCrop() {
        return (GlideRequestOptions) super.k();
    }

    @CheckResult
    @NonNull
    public final GlideRequestOptions apply(@NonNull RequestOptions requestOptions) {
        return (GlideRequestOptions) super.b(requestOptions);
    }

    @NonNull
    public final GlideRequestOptions lock() {
        return (GlideRequestOptions) super.j();
    }

    @NonNull
    public final GlideRequestOptions autoClone() {
        return (GlideRequestOptions) super.i();
    }

}
