package cn.fenbedex.talkmoment.glide;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;

import java.io.File;

import unnamed.Glide;
import unnamed.RequestBuilder;
import unnamed.RequestListener;
import unnamed.RequestManager;
import unnamed.RequestOptions;

public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    @Override
    @SuppressWarnings("unchecked")
    @CheckResult
    @NonNull
    protected RequestBuilder c() {
        return asFile();
    }

    @Override
    @SuppressWarnings("unchecked")
    @CheckResult
    public RequestBuilder d() {
        return copy();
    }

    @Override
    @NonNull
    @SuppressWarnings("unchecked")
    @CheckResult
    public RequestBuilder b(@NonNull RequestOptions requestOptions) {
        return apply(requestOptions);
    }

    @Override
    @NonNull
    @SuppressWarnings("unchecked")
    @CheckResult
    public RequestBuilder c(@Nullable RequestListener requestListener) {
        return addListener(requestListener);
    }

    @Override
    @NonNull
    @SuppressWarnings("unchecked")
    @CheckResult
    public RequestBuilder d(@Nullable RequestListener requestListener) {
        return listener(requestListener);
    }

    @Override
    @NonNull
    @SuppressWarnings("unchecked")
    @CheckResult
    public RequestBuilder b(@Nullable Object model) {
        return load(model);
    }

    @Override
    @NonNull
    @SuppressWarnings("unchecked")
    @CheckResult
    public RequestBuilder b(@Nullable String string) {
        return load(string);
    }

    @Override
    @SuppressWarnings("unchecked")
    @CheckResult
    @NonNull
    public RequestBuilder b(@Nullable Uri uri) {
        return load(uri);
    }

    @Override
    @SuppressWarnings("unchecked")
    @CheckResult
    @NonNull
    public RequestBuilder b(@Nullable File file) {
        return load(file);
    }

    @Override
    @NonNull
    @SuppressWarnings("unchecked")
    @CheckResult
    public RequestBuilder b(@DrawableRes @Nullable @RawRes Integer resourceId) {
        return load(resourceId);
    }

    @Override
    @CheckResult
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    @SuppressWarnings("unchecked")
    @CheckResult
    public GlideRequestBuilder<TranscodeType> copy() {
        return (GlideRequestBuilder<TranscodeType>) super.d();
    }

    GlideRequestBuilder(
            @NonNull Class<TranscodeType> transcodeClass, @NonNull RequestBuilder<?> other) {
        super(transcodeClass, other);
    }

    GlideRequestBuilder(
            @NonNull Glide glide,
            @NonNull RequestManager requestManager,
            @NonNull Class<TranscodeType> transcodeClass,
            @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    // A file request built from this one, with the base class's static options applied
    @CheckResult
    @NonNull
    protected GlideRequestBuilder<File> asFile() {
        return new GlideRequestBuilder<>(File.class, this).apply(a);
    }

    @SuppressWarnings("unchecked")
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> apply(@NonNull RequestOptions requestOptions) {
        return (GlideRequestBuilder<TranscodeType>) super.b(requestOptions);
    }

    @SuppressWarnings("unchecked")
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> listener(@Nullable RequestListener<TranscodeType> requestListener) {
        return (GlideRequestBuilder<TranscodeType>) super.d(requestListener);
    }

    @SuppressWarnings("unchecked")
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> addListener(@Nullable RequestListener<TranscodeType> requestListener) {
        return (GlideRequestBuilder<TranscodeType>) super.c(requestListener);
    }

    @SuppressWarnings("unchecked")
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> load(@Nullable Object model) {
        return (GlideRequestBuilder<TranscodeType>) super.b(model);
    }

    @SuppressWarnings("unchecked")
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> load(@Nullable String string) {
        return (GlideRequestBuilder<TranscodeType>) super.b(string);
    }

    @SuppressWarnings("unchecked")
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> load(@Nullable Uri uri) {
        return (GlideRequestBuilder<TranscodeType>) super.b(uri);
    }

    @SuppressWarnings("unchecked")
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> load(@Nullable File file) {
        return (GlideRequestBuilder<TranscodeType>) super.b(file);
    }

    @SuppressWarnings("unchecked")
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> load(@DrawableRes @Nullable @RawRes Integer resourceId) {
        return (GlideRequestBuilder<TranscodeType>) super.b(resourceId);
    }

}
