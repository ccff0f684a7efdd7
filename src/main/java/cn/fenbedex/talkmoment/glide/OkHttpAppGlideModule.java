package cn.fenbedex.talkmoment.glide;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;

import java.io.InputStream;

import unnamed.AppGlideModule;
import unnamed.Glide;
import unnamed.GlideBuilder;
import unnamed.GlideUrl;
import unnamed.Registry;

public class OkHttpAppGlideModule extends AppGlideModule {

	@Override
	public void a(@NonNull Context context, @NonNull GlideBuilder builder) {

	}

	@Override
	public void a(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
		registry.b(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(UnsafeOkHttpFactory.createUnsafeClient()));
	}

}
