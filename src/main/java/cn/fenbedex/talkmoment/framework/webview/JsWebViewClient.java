/*
 * Decides how link loads are handled in web views and, after each page finishes, has a cached
 * format script loaded into it.
 */
package cn.fenbedex.talkmoment.framework.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import unnamed.ScriptCache;

class JsWebViewClient extends WebViewClient {
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // javascript: URLs are reported as handled, so they do not navigate the page.
        if (url.startsWith("javascript:")) {
            return true;
        }
        // ExternalUrlHandler gets the first chance; any URL it does not take is loaded in this
        // same view.
        if (ExternalUrlHandler.handleUrl(view.getContext(), view, url)) {
            return true;
        }
        view.loadUrl(url);
        return false;
    }

    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The script arrives through ScriptCache, and JsEvalCallback posts it into this view.
        ScriptCache.getInstance().loadFormatScript(new JsEvalCallback(this, view));
    }
}
