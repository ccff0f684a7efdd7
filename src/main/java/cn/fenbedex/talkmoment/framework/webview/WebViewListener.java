/*
 * Callbacks that RabbitWebView forwards from its clients. A true return from onJsPrompt or
 * onOverrideUrl consumes the event, and true from onProgressChanged triggers script injection.
 */
package cn.fenbedex.talkmoment.framework.webview;

import android.webkit.JsPromptResult;
import android.webkit.WebView;

public interface WebViewListener {

    public void onPageFinished(WebView view, String url);
    public void onCanGoBack(boolean canGoBack);
    public boolean onProgressChanged(int progress);
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result);
    public boolean onOverrideUrl(String url);

}
