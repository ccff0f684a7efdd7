/*
 * WebView base that applies shared settings, turns download requests into a delayed external view
 * of the URL, and records where the last touch went down. The three-argument constructor installs
 * the given clients or plain defaults. The single-argument form also captures the calling thread's
 * Looper, which runOnLooper posts to until destroy clears it. Subclasses may replace the clients
 * afterwards; the settings and the download listener stay in place.
 */
package cn.fenbedex.talkmoment.framework.webview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.talkmoment.TalkUiManager;

public class BaseWebView extends WebView {
	/**
	 * Raw screen coordinates of the most recent ACTION_DOWN. It is null until the first touch, and
	 * after that the same Point is updated in place.
	 */
	private Point downPointer;
	/**
	 * Set only by the single-argument constructor. Views built with the three-argument constructor
	 * keep it null, so runOnLooper does nothing for them.
	 */
	private Looper looper;
	private boolean closed = false;
	/**
	 * Checked at each download start, so turning it off ignores any later download requests.
	 */
	public boolean downloadEnabled = true;

	public BaseWebView(Context context, WebChromeClient chromeClient, WebViewClient webClient) {
		super(context);

		if (chromeClient == null) {
			chromeClient = new WebChromeClient();
		}
		if (webClient == null) {
			webClient = new WebViewClient();
		}

		setWebChromeClient(chromeClient);
		setWebViewClient(webClient);

		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.4.2; zh-cn; Nexus 5/KOT49H;) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.4.2 Mobile Safari/534.30 talkmoment/micromessenger");
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setDomStorageEnabled(true);

		// Mixed-content mode exists only from API 21; earlier versions keep the WebView default.
		if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.LOLLIPOP) {
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(final String url, final String googleUserAgent, final String contentDisposition, final String mimeType, final long contentLength) {

				// The toast is posted first and the external open is delayed by 2000 ms, so the
				// toast appears before another activity takes over.
				if(!downloadEnabled) return ;
				post(new BaseTask() {
					@Override
					public void execute() {

						TalkUiManager.getInstance().showResultToast("启动下载中，请稍后");
					}
				});

				postDelayed(new BaseTask() {
					@Override
					public void execute() {
						// A failure such as no activity able to view the URL is logged and
						// reported with a toast instead of escaping the task.
						try {
							Uri uri = Uri.parse(url);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							getContext().startActivity(intent);
						} catch (Exception e) {
							Logger2.debug("WebView download start failed: " + e);
							TalkUiManager.getInstance().showResultToast("无法打开下载链接");
						}
					}
				}, 2* 1000);
			}
		});
	}

	public BaseWebView(Context context) {
		this(context, null, null);
		looper = Looper.myLooper();
	}
    
    @Override
    public void destroy() {
        // Clearing the looper before destroying makes later runOnLooper calls no-ops.
        looper =  null;
        super.destroy();
    }

	public Looper getLooper() {
		return looper;
	}

	/**
	 * A new Handler is created on each call, and the runnable is dropped silently when no looper
	 * is held.
	 */
	public void runOnLooper(Runnable runnable) {
		if (null == looper) return;
		(new Handler(looper)).post(runnable);
	}

	public Point getDownPointer() {
		return downPointer;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		Logger2.debug("WebView dispatchTouchEvent x" + event.getX() + ";y=" + event.getY());
		// Only the down event is recorded, so during a drag getDownPointer still reports where the
		// gesture began.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (downPointer == null) {
				downPointer = new Point();
			}
			downPointer.set((int) event.getRawX(), (int) event.getRawY());
		}
		return super.dispatchTouchEvent(event);
	}

}
