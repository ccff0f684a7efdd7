package cn.fenbedex.talkmoment.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;

import java.io.File;

import unnamed.Glide;
import unnamed.Lifecycle;
import unnamed.RequestBuilder;
import unnamed.RequestManager;
import unnamed.RequestManagerTreeNode;
import unnamed.RequestOptions;

public class GlideRequestManager extends RequestManager {

    public GlideRequestManager(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @SuppressWarnings("unchecked")
    @CheckResult
    @NonNull
    public <ResourceType> GlideRequestBuilder<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        return new GlideRequestBuilder<ResourceType>(a, this, resourceClass, b);
    }

    @Override
    protected void a(@NonNull RequestOptions options) {
        if (options instanceof GlideRequestOptions) {
            super.a(options);
        } else {
            // Wrap plain options so that chained calls keep returning the app's options type
            super.a(new GlideRequestOptions().apply(options));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    @CheckResult
    @NonNull
    public RequestBuilder b(@NonNull Class resourceClass) {
        return as(resourceClass);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder f() {
        return asBitmap();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder e() {
        return asDrawable();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder b(@Nullable String object) {
        return load(object);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder b(@Nullable Uri object) {
        return load(object);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder b(@Nullable File object) {
        return load(object);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder b(@DrawableRes @Nullable @RawRes Integer resourceId) {
        return load(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder d(@Nullable Object model) {
        return load(model);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder d() {
        return downloadOnly();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder c(@Nullable Object model) {
        return download(model);
    }

    @NonNull
    @CheckResult
    public GlideRequestBuilder<Bitmap> asBitmap() {
        return (GlideRequestBuilder<Bitmap>) super.f();
    }

    @NonNull
    @CheckResult
    public GlideRequestBuilder<Drawable> asDrawable() {
        return (GlideRequestBuilder<Drawable>) super.e();
    }

    @NonNull
    @CheckResult
    public GlideRequestBuilder<Drawable> load(@Nullable String object) {
        return (GlideRequestBuilder<Drawable>) super.b(object);
    }

    @NonNull
    @CheckResult
    public GlideRequestBuilder<Drawable> load(@Nullable Uri object) {
        return (GlideRequestBuilder<Drawable>) super.b(object);
    }

    @NonNull
    @CheckResult
    public GlideRequestBuilder<Drawable> load(@Nullable File object) {
        return (GlideRequestBuilder<Drawable>) super.b(object);
    }

    @NonNull
    @CheckResult
    public GlideRequestBuilder<Drawable> load(@DrawableRes @Nullable @RawRes Integer resourceId) {
        return (GlideRequestBuilder<Drawable>) super.b(resourceId);
    }

    @NonNull
    @CheckResult
    public GlideRequestBuilder<Drawable> load(@Nullable Object model) {
        return (GlideRequestBuilder<Drawable>) super.d(model);
    }

    @NonNull
    @CheckResult
    public GlideRequestBuilder<File> downloadOnly() {
        return (GlideRequestBuilder<File>) super.d();
    }

    @NonNull
    @CheckResult
    public GlideRequestBuilder<File> download(@Nullable Object model) {
        return (GlideRequestBuilder<File>) super.c(model);
    }
}
