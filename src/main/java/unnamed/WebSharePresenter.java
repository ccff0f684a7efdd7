/*
 * WebPageView that shows a shared card's page and wires it to the shared SharePresenter. Its web
 * callback sends three JavaScript prompt event types to WebpageEventBridge and cancels the rest,
 * injects the card's script once the page is ready, and decides link handling from the current
 * URL. A long press on an image asks the presenter for the share menu. Title, share URL and
 * description come from the presenter when it has non-empty values and fall back to the base view
 * otherwise. loadUrl treats input that is not a link as inline HTML.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.corelib.core.utils.TextUtils2;
import cn.fenbedex.talkmoment.PromptResultWrapper;
import cn.fenbedex.talkmoment.framework.webview.JsInvoker;

public class WebSharePresenter extends WebPageView {


    private String jsCall;

    public WebSharePresenter(Context context) {
        super(context);

        setCallBack(new WebViewCallbackAdapter()
        {
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                WebpageEventBridge.WebpageEvent event = WebpageEventBridge.WebpageEvent.parse(message);
                // only these event types go to the bridge; the prompt is consumed either way
                if(event.type == 125
                        || event.type == 124
                        || event.type == 27){
                    if(handleJsPrompt(view,message,new PromptResultWrapper(result))){
                        return true;
                    }
                }
                // Cancelling gives the page no value back. Returning true keeps the WebView from
                // showing its own prompt dialog.
                result.cancel();
                return true;
            }

            @Override
            public void onPageReady() {
                // The presenter must be attached with data before the page is ready, since
                // presenter and getData() are used without checks.
                if (!TextUtils2.isEmpty(WebSharePresenter.this.presenter.getData().script)) {
                    JsInvoker.injectJsContent(WebSharePresenter.this.webView, WebSharePresenter.this.presenter.getData().script, false);
                }
            }

            @Override
            public boolean onOverrideUrl(String url) {
                Logger2.info("debug ++++ url override url " + url);

                // When the current URL is set and lacks the listed host string, the result is
                // false for any link. Otherwise a different non-empty link gives true, and the
                // same or an empty link goes to the base handler.
                if (!TextUtils2.isEmpty(WebSharePresenter.this.url) && WebSharePresenter.this.url.indexOf("vendor.example") == -1) {
                    return false;
                } else {
                    if (!TextUtils2.isEmpty(url) && !url.equals(WebSharePresenter.this.url)) {
                        return true;
                    } else {
                        return super.onOverrideUrl(url);
                    }
                }
            }

        });

        // Exposes the bridge to page scripts under the JavaScript name "greentea".
        webView.addJavascriptInterface(WebpageEventBridge.getInstance(), "greentea");

        webView.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                if (v != WebSharePresenter.this.webView) {
                    return false;
                }
                WebView.HitTestResult result = WebSharePresenter.this.webView.getHitTestResult();
                Logger2.debug("setOnLongClickListener result type=" + result.getType() +
                        ";data=" + result.getExtra());

                boolean handled = false;
                if (null != result) {
                    int type = result.getType();
                    // Only image hits open the share menu, using the image URL from getExtra.
                    // Other long presses return false, so default handling continues.
                    if (type == WebView.HitTestResult.IMAGE_TYPE ||
                            type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                        if (null != WebSharePresenter.this.presenter) {
                            WebSharePresenter.this.presenter.showShareMenu(result.getExtra());
                            handled = true;
                        }
                    }
                }
                return handled;
            }
        });
    }

    boolean handleJsPrompt(WebView view, String message, PromptResultWrapper result){
        return WebpageEventBridge.getInstance().handleWebpageEvent(view,message,result);
    }

    @Override
    public void loadUrl(String url) {
        // canGoBack is set to the opposite of isPresenterReady() at each load.
        canGoBack = !isPresenterReady();
        // Real links and the two listed prefixes go through the base loader. Anything else is
        // loaded as inline UTF-8 HTML with no base URL.
        if(TextUtils2.isUrl(url) || shouldInterceptUrl(url)){
            super.loadUrl(url);
        }else {
            this.webView.loadDataWithBaseURL(null, url, "text/html", "UTF-8", null);
        }
    }

    private boolean shouldInterceptUrl(String url) {
        if (TextUtils2.isEmpty(url)) {
            return false;
        }

        if (url.startsWith("http://channel.vendor.example") ||
                url.startsWith("http://news.vendor.example")) {
            return true;
        }

        return false;
    }


    @Override
    protected String getTitle() {
        if(presenter!= null && !TextUtils2.isEmpty(presenter.getSourceTitle())){
            return presenter.getSourceTitle();
        }
        return super.getTitle();
    }

    @Override
    protected String getUrl() {
        if(presenter!= null && !TextUtils2.isEmpty(presenter.getShareUrl())){
            return presenter.getShareUrl();
        }
        return super.getUrl();
    }

    @Override
    protected String getDes() {
        if(presenter!= null && !TextUtils2.isEmpty(presenter.getDescription())){
            return presenter.getDescription();
        }
        return super.getDes();
    }

    @Override
    public void setCanGoBack(boolean canGoBack) {
        this.canGoBack = canGoBack;
    }

    public void setData(String data) {
        // Only stores the call text, so {"a":1} gives setData({"a":1});.
        jsCall = "setData("+data + ");";

        return;
    }

    @Override
    public boolean canGoBack() {
        return this.canGoBack;
    }

    /**
     * Releases the page's web view; the page is not used afterwards.
     */
    public void destroyWebView() {
        webView.destroy();
    }
}
