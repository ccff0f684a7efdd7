/*
 * Hands out GlideRequestBuilder instances in place of the library's plain builders, so requests
 * started from a manager are typed for the app from the first call. The base class builds its
 * requests through as, and as is replaced here. That is why the overrides below can cast the base
 * results to GlideRequestBuilder. Default options set on the manager are converted to
 * GlideRequestOptions before they are stored.
 */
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class GlideRequestManager extends RequestManager {

    public GlideRequestManager(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @SuppressWarnings("unchecked")
    @CheckResult
    @NonNull
    public <ResourceType> GlideRequestBuilder<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        // Constructs the subclass directly; every cast in the methods below depends on this.
        return new GlideRequestBuilder<ResourceType>(glide, this, resourceClass, context);
    }

    @Override
    protected void setRequestOptions(@NonNull RequestOptions options) {
        // Options that are already the app type are stored as given.
        if (options instanceof GlideRequestOptions) {
            super.setRequestOptions(options);
        } else {
            // Wrap plain options so that chained calls keep returning the app's options type
            super.setRequestOptions(new GlideRequestOptions().apply(options));
        }
    }

    /**
     * asBitmap and asDrawable fix the decoded type before a model is set, whereas the load
     * overloads below default to Drawable.
     */
    @NonNull
    @CheckResult
    public GlideRequestBuilder<Bitmap> asBitmap() {
        return (GlideRequestBuilder<Bitmap>) super.asBitmap();
    }

    @NonNull
    @CheckResult
    public GlideRequestBuilder<Drawable> asDrawable() {
        return (GlideRequestBuilder<Drawable>) super.asDrawable();
    }

    @NonNull
    @CheckResult
    public GlideRequestBuilder<Drawable> load(@Nullable String object) {
        return (GlideRequestBuilder<Drawable>) super.load(object);
    }

    @NonNull
    @CheckResult
    public GlideRequestBuilder<Drawable> load(@Nullable Uri object) {
        return (GlideRequestBuilder<Drawable>) super.load(object);
    }

    @NonNull
    @CheckResult
    public GlideRequestBuilder<Drawable> load(@Nullable File object) {
        return (GlideRequestBuilder<Drawable>) super.load(object);
    }

    @NonNull
    @CheckResult
    public GlideRequestBuilder<Drawable> load(@DrawableRes @Nullable @RawRes Integer resourceId) {
        return (GlideRequestBuilder<Drawable>) super.load(resourceId);
    }

    @NonNull
    @CheckResult
    public GlideRequestBuilder<Drawable> load(@Nullable Object model) {
        return (GlideRequestBuilder<Drawable>) super.load(model);
    }

    /**
     * downloadOnly leaves the model to a later load call, while download takes it directly; both
     * yield File builders.
     */
    @NonNull
    @CheckResult
    public GlideRequestBuilder<File> downloadOnly() {
        return (GlideRequestBuilder<File>) super.downloadOnly();
    }

    @NonNull
    @CheckResult
    public GlideRequestBuilder<File> download(@Nullable Object model) {
        return (GlideRequestBuilder<File>) super.download(model);
    }
}
