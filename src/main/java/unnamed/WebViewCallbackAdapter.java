package unnamed;

import android.webkit.JsPromptResult;
import android.webkit.WebView;

/**
 * Hooks of a WebPageView's web view; every default leaves the web view's own behaviour.
 */
public class WebViewCallbackAdapter {

    /** True when the prompt was handled here. */
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return false;
    }

    /** The page finished loading. */
    public void onPageReady() {
    }

    /** True keeps the web view from loading url. */
    public boolean onOverrideUrl(String url) {
        return false;
    }
}
