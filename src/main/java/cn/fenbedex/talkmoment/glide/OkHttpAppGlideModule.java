/*
 * Registers a network loader with the library: URL models are fetched as input streams by an
 * OkHttp client from UnsafeOkHttpFactory, which takes the place of the default loader.
 * applyOptions leaves the builder's defaults unchanged.
 */
package cn.fenbedex.talkmoment.glide;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;

import java.io.InputStream;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

public class OkHttpAppGlideModule extends AppGlideModule {

	@Override
	public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {

	}

	@Override
	public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
		// replace drops the loaders already registered for this model and data pair, so URL
		// fetches go only through this client.
		registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(UnsafeOkHttpFactory.createUnsafeClient()));
	}

}
