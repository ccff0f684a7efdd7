/*
 * WebView that connects the page to the native JsBridge. Page messages reach the bridge through JS
 * prompts in JsChromeClient and through URL loads in RabbitWebViewClient; anything the bridge does
 * not claim goes to the optional WebViewListener. Once load progress passes 80, the chrome client
 * injects js/hole.js and then js/rabbit.js once per page and calls the OnReadyListener. The
 * InjectState flags reset when progress drops back below 80 for the next load.
 */
package cn.fenbedex.talkmoment.framework.webview;

import android.app.Activity;
import android.content.Context;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.fenbedex.corelib.core.Logger2;

public class RabbitWebView extends BaseWebView {
    /**
     * Created by the field initialiser, so it exists before registerHandlers uses it in the
     * constructor.
     */
    public JsBridge jsBridge = new JsBridge();
    JsChromeClient chromeClient;
    public WebViewListener webClientListener;

    public interface OnReadyListener {
        public void onReady();
    }

    public RabbitWebView(Activity activity, JsBridgeHandler handler, OnReadyListener readyListener) {
        // The super constructor installs default clients and captures the looper; both clients are
        // replaced right after.
        super(activity);
        chromeClient = new JsChromeClient(this, jsBridge, readyListener);
        setWebChromeClient(chromeClient);
        setWebViewClient(new RabbitWebViewClient());
        if (null == handler) handler = new JsBridgeHandler();
        handler.registerHandlers(activity, this);
    }

    /**
     * Needed for any listener callbacks. The chrome client keeps its own reference, and this keeps
     * the two in step.
     */
    public void setWebClientListener(WebViewListener webClientListener) {
        this.webClientListener = webClientListener;
        this.chromeClient.setListener(webClientListener);
    }

    public static class JsChromeClient extends WebChromeClient {
        protected WebViewListener listener;
        /**
         * Never changed in this class, so the bridge and injection paths stay active.
         */
        private boolean jsPromptEnabled = true;
        InjectState injectState;
        private OnReadyListener readyListener;
        protected JsBridge bridge;

        public JsChromeClient(BaseWebView webView, JsBridge bridge, OnReadyListener readyListener) {
            this.bridge = bridge;
            this.readyListener = readyListener;
            injectState = new InjectState().reset();
        }

        public void setListener(WebViewListener listener) {
            this.listener = listener;
        }

        public void resetProgress() {
            injectState.reset();
        }

        @Override
        public final boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            // The bridge gets first refusal. A claimed prompt is confirmed with an empty string,
            // so the page's prompt call returns at once.
            if (jsPromptEnabled && bridge != null && bridge.handleRabbitholeUrl(message)) {
                result.confirm("");
                return true;
            }
            if (listener != null && listener.onJsPrompt(view, url, message, defaultValue, result)) {
                return true;
            }
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            if (jsPromptEnabled) {
                if (listener != null && listener.onProgressChanged(progress)) {
                    // A true return from the listener injects immediately without calling
                    // readyListener. scriptsLoaded is not set here, so the branch below still runs
                    // later; it skips the files already injected but still fires readyListener.
                    InjectHelper.injectScripts(view.getContext(), (BaseWebView) view, injectState, null);
                }
                // Example: a load reports 30, 70 and then 100, and at 100 both scripts are
                // injected and ready fires. A new load that reports 10 then resets the flags. A
                // progress of exactly 80 does neither.
                if (injectState.scriptsLoaded && progress < 80) {
                    resetProgress();
                } else if (progress > 80 && !injectState.scriptsLoaded) {
                    InjectHelper.injectScripts(view.getContext(), (BaseWebView) view, injectState, readyListener);
                    injectState.scriptsLoaded = true;
                }
            }
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            Logger2.log("CW", "Requesting Location");
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Logger2.log("rowan", consoleMessage.message());
            return super.onConsoleMessage(consoleMessage);
        }
    }

    public class RabbitWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // URL-based bridge calls are consumed first. With no listener, returning false lets
            // the WebView load the URL itself.
            if (jsBridge.handleUrl(url)) {
                return true;
            }
            if (webClientListener == null) {
                return false;
            }
            return webClientListener.onOverrideUrl(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (webClientListener != null) {
                webClientListener.onPageFinished(view, url);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }
    }

    /**
     * Per-page injection flags shared by the chrome client and InjectHelper. reset returns this so
     * it can be chained at construction.
     */
    private static class InjectState {
        boolean scriptsLoaded;
        boolean holeInjected;
        boolean rabbitInjected;

        InjectState reset() {
            scriptsLoaded = false;
            holeInjected = false;
            rabbitInjected = false;
            return this;
        }
    }

    private static class InjectHelper {

        /**
         * hole.js always goes before rabbit.js, and each file is skipped when its flag is already
         * set. l.onReady still runs on every call that passes a listener.
         */
        static void injectScripts(Context context, BaseWebView webView, InjectState state, OnReadyListener l) {
            injectHole(context, webView, state);
            injectRabbit(context, webView, state);
            if (null != l) l.onReady();
        }

        private static boolean injectRabbit(Context context, BaseWebView webView, InjectState state) {
            if (state == null) {
                return false;
            }
            if (!state.rabbitInjected) {
                JsInvoker.injectJsFile(context, webView, "js/rabbit.js", true);
                state.rabbitInjected = true;
                Logger2.log("CW", "inject rabbit");
                return true;
            }
            return false;
        }

        private static boolean injectHole(Context context, BaseWebView webView, InjectState state) {
            if (state == null) {
                return false;
            }
            if (!state.holeInjected) {
                JsInvoker.injectJsFile(context, webView, "js/hole.js", true);
                state.holeInjected = true;
                Logger2.log("CW", "inject hole");
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean canGoBack() {
        // Reports the current back state to the listener on every query, then returns that state
        // unchanged.
        if (webClientListener != null) {
            webClientListener.onCanGoBack(super.canGoBack());
        }
        return super.canGoBack();
    }
}
