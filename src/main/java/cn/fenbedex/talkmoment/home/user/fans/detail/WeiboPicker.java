/*
 * Shows a title bar over a WebView that opens a weibo user search or a given URL. After each page
 * finishes loading, the picker runs the bound-source data and the bundled picker script in the
 * page. The page reports a choice through the JavaScript interface, and onJsEvent checks it
 * against waData to pick which callback to answer. The WebView is destroyed when the view leaves
 * the window.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.net.URLEncoder;

import org.json.JSONObject;

import unnamed.AssetReader;
import unnamed.UiUtils;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.talkmoment.framework.webview.BaseWebView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.widget.TitleBar2;

/**
 * Picks a weibo user as a content source of a group. Like WeixinBindView, the page gets waData (the
 * sources already bound) and a picker script injected; the script calls onJsEvent("bind", raw),
 * which answers newBindCallback, or alreadyBoundCallback when the user is bound already.
 */
public class WeiboPicker extends FrameLayout {

    private TitleBar2 titleBar;
    private BaseWebView webView;

    private JSONObject waData;
    private ArgErrorCallback<String> newBindCallback;
    private ArgErrorCallback<String> alreadyBoundCallback;

    public WeiboPicker(@NonNull Context context, FansGroup groupModel, JSONObject waData,
            ArgErrorCallback<String> newBindCallback, ArgErrorCallback<String> alreadyBoundCallback) {
        // The search query is the group's name after FansTagUtils.stripCircleSuffix. The
        // one-argument URLEncoder.encode uses the platform's default charset.
        this(context, "https://m.weibo.cn/search?containerid=100103type=1&q="
                + URLEncoder.encode(FansTagUtils.stripCircleSuffix(groupModel)),
                waData, newBindCallback, alreadyBoundCallback);
    }

    @SuppressLint("JavascriptInterface")
    public WeiboPicker(@NonNull Context context, String url, JSONObject waData,
            ArgErrorCallback<String> newBindCallback, ArgErrorCallback<String> alreadyBoundCallback) {
        super(context);
        this.waData = waData;
        this.newBindCallback = newBindCallback;
        this.alreadyBoundCallback = alreadyBoundCallback;
        setBackgroundColor(Color.WHITE);

        titleBar = new TitleBar2(context);
        titleBar.setTitle("绑定微博");
        addView(titleBar);

        // onPageFinished runs for every page that finishes loading, so both scripts are run again
        // after each navigation inside the WebView.
        webView = new BaseWebView(context, null, new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);
                final String script = AssetReader.readAsset(view.getContext(), "selectweibo.js");
                // Both loadUrl calls run in one posted Runnable, so the waData definition is
                // always run just before the picker script.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.loadUrl("javascript:" + getWaDataScript());
                        view.loadUrl("javascript:" + script);
                    }
                });
            }
        });
        // The page reaches this object as wa_interface; only methods marked @JavascriptInterface,
        // here onJsEvent, can be called from JavaScript.
        webView.addJavascriptInterface(this, "wa_interface");
        addView(webView);
        webView.loadUrl(url);
    }

    protected String getWaDataScript() {
        return "var waData = " + waData.toString() + ";";
    }

    protected int indexOfInData(String param) {
        return FansTagUtils.indexOfWeibo(waData, param);
    }

    /**
     * The WebView calls this on its own background thread, not the main thread, so both callbacks
     * are invoked off the main thread.
     */
    @JavascriptInterface
    public void onJsEvent(String action, String param) {
        if (!action.equals("bind")) {
            return;
        }
        // Both outcomes are reported through onError with a null first argument and the raw param
        // second; a missing callback makes that outcome do nothing.
        if (indexOfInData(param) >= 0) {
            if (alreadyBoundCallback != null) {
                alreadyBoundCallback.onError(null, param);
            }
        } else if (newBindCallback != null) {
            newBindCallback.onError(null, param);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
        // A spec of 0 is UNSPECIFIED with size 0, so the title bar picks its own height; the
        // WebView gets the rest of the height.
        titleBar.measure(widthMeasureSpec, 0);
        UiUtils.measureExact(webView, w, h - titleBar.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(titleBar, 0, 0);
        UiUtils.layoutAt(webView, 0, titleBar.getMeasuredHeight());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The WebView is destroyed here, so the picker is not meant to be attached to a window
        // again after this.
        webView.destroy();
    }
}
