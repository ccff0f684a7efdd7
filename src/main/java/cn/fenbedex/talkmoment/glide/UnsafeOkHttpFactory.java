/*
 * Builds the OkHttp client used for image downloads, with its own TLS trust decision. Server
 * chains seen during the handshake are passed to ApiClient.checkServerCertificate; an exception
 * thrown there rejects the connection, and a normal return accepts it. Host names are still
 * checked by the platform's default verifier. Any failure during setup is rethrown unchecked, so
 * the caller sees it as a RuntimeException.
 */
package cn.fenbedex.talkmoment.glide;

import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import unnamed.ApiClient;

public class UnsafeOkHttpFactory {
	/**
	 * Builds a new client and TLS context on each call.
	 */
	public static OkHttpClient createUnsafeClient() {
		try {
			// Server chains are handed to the shared certificate check
			final TrustManager[] trustManagers = new TrustManager[] {
					new X509TrustManager() {
						@Override
						public void checkClientTrusted(X509Certificate[] chain,
													   String authType) throws CertificateException {
						}

						@Override
						public void checkServerTrusted(X509Certificate[] chain,
													   String authType) throws CertificateException {
							ApiClient.checkServerCertificate(chain, authType);
						}
						@Override
						public X509Certificate[] getAcceptedIssuers() {
							return new X509Certificate[]{};
						}
					}
			};

			// The trust managers passed to init take the place of the platform defaults for
			// sockets made by this context.
			final SSLContext sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, trustManagers, new SecureRandom());

			final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

			OkHttpClient.Builder builder = new OkHttpClient.Builder();
			// OkHttp takes the trust manager together with the factory; it must be the same one
			// the context was initialised with.
			builder.sslSocketFactory(sslSocketFactory, (X509TrustManager)trustManagers[0]);
			builder.hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());

			// A connection attempt may take up to 20 seconds and each read up to 120 seconds
			// before it fails.
			builder.connectTimeout(20, TimeUnit.SECONDS);
			builder.readTimeout(120, TimeUnit.SECONDS);

			return builder.build();
		} catch (Exception e) {
			// Checked exceptions such as an unknown protocol name or a failed init are wrapped,
			// since the method declares none.
			throw new RuntimeException(e);
		}
	}
}
