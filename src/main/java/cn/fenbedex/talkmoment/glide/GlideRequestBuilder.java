/*
 * Narrows the return types of the library's request builder so that chained calls on a request
 * keep this subclass type, and callers can mix app-specific and library calls without casts. Each
 * override calls the base method and casts the result back. The casts rely on the base methods
 * returning this builder or a clone of it, and clone itself is routed through copy. For file
 * downloads, a new builder typed to File is derived from this one, and then the base class's
 * download options are applied to it.
 */
package cn.fenbedex.talkmoment.glide;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;

import java.io.File;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * Replaces the base hook with asFile, so the download request it hands back is this subclass
     * with File as its target type.
     */
    @Override
    @SuppressWarnings("unchecked")
    @CheckResult
    @NonNull
    protected RequestBuilder getDownloadOnlyRequest() {
        return asFile();
    }

    /**
     * Returns copy's result, so a clone made through the base type is still this subclass; the raw
     * return type matches the overridden signature.
     */
    @Override
    @SuppressWarnings("unchecked")
    @CheckResult
    public RequestBuilder clone() {
        return copy();
    }

    @SuppressWarnings("unchecked")
    @CheckResult
    public GlideRequestBuilder<TranscodeType> copy() {
        return (GlideRequestBuilder<TranscodeType>) super.clone();
    }

    /**
     * Builds on another builder's state while switching the target type; asFile uses this to turn
     * the current request into a File request.
     */
    GlideRequestBuilder(
            @NonNull Class<TranscodeType> transcodeClass, @NonNull RequestBuilder<?> other) {
        super(transcodeClass, other);
    }

    /**
     * Starts a new request tied to the given manager and context; GlideRequestManager.as calls
     * this for every typed builder it hands out.
     */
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
        return new GlideRequestBuilder<>(File.class, this).apply(DOWNLOAD_ONLY_OPTIONS);
    }

    @SuppressWarnings("unchecked")
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> apply(@NonNull RequestOptions requestOptions) {
        return (GlideRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }

    /**
     * listener sets the request's listener, while addListener below adds to those already set;
     * both forward to the base methods of the same name and keep this type.
     */
    @SuppressWarnings("unchecked")
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> listener(@Nullable RequestListener<TranscodeType> requestListener) {
        return (GlideRequestBuilder<TranscodeType>) super.listener(requestListener);
    }

    @SuppressWarnings("unchecked")
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> addListener(@Nullable RequestListener<TranscodeType> requestListener) {
        return (GlideRequestBuilder<TranscodeType>) super.addListener(requestListener);
    }

    /**
     * Each load overload casts the base result back, so a model can be set in the middle of a
     * chain without losing this type; a null model is passed on to the base class as given.
     */
    @SuppressWarnings("unchecked")
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> load(@Nullable Object model) {
        return (GlideRequestBuilder<TranscodeType>) super.load(model);
    }

    @SuppressWarnings("unchecked")
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> load(@Nullable String string) {
        return (GlideRequestBuilder<TranscodeType>) super.load(string);
    }

    @SuppressWarnings("unchecked")
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> load(@Nullable Uri uri) {
        return (GlideRequestBuilder<TranscodeType>) super.load(uri);
    }

    @SuppressWarnings("unchecked")
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> load(@Nullable File file) {
        return (GlideRequestBuilder<TranscodeType>) super.load(file);
    }

    /**
     * The Integer may name a drawable or a raw resource, as its two annotations allow.
     */
    @SuppressWarnings("unchecked")
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> load(@DrawableRes @Nullable @RawRes Integer resourceId) {
        return (GlideRequestBuilder<TranscodeType>) super.load(resourceId);
    }

}
