package unnamed;

import android.content.Context;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import cn.fenbedex.talkmoment.widget.ListPopup;
import cn.fenbedex.talkmoment.framework.webview.AppWebView;
import cn.fenbedex.talkmoment.framework.webview.BaseWebView;

/**
 * A page that shows one web address, with a presenter for sharing it and hooks for the web view's
 * prompts, page loads and navigation.
 */
public class WebPageView extends FrameLayout {
    protected final BaseWebView webView;
    protected String url;
    protected SharePresenter presenter;
    protected boolean canGoBack;
    private WebViewCallbackAdapter callBack = new WebViewCallbackAdapter();

    public WebPageView(Context context) {
        super(context);
        webView = new AppWebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return callBack.onJsPrompt(view, url, message, defaultValue, result)
                        || super.onJsPrompt(view, url, message, defaultValue, result);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return callBack.onOverrideUrl(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                callBack.onPageReady();
            }
        });
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Frees the web view when the page is dropped. */
    public void destroyWebView() {
        removeView(webView);
        webView.destroy();
    }

    public void setCallBack(WebViewCallbackAdapter callBack) {
        this.callBack = callBack == null ? new WebViewCallbackAdapter() : callBack;
    }

    public BaseWebView getWebView() {
        return webView;
    }

    public void setPresenter(SharePresenter presenter) {
        this.presenter = presenter;
    }

    public boolean isPresenterReady() {
        return presenter != null && presenter.getData() != null;
    }

    public void loadUrl(String url) {
        this.url = url;
        webView.loadUrl(url);
    }

    public void setCanGoBack(boolean canGoBack) {
        this.canGoBack = canGoBack;
    }

    /** Whether a back press should go back in the page history rather than close the page. */
    public boolean canGoBack() {
        return canGoBack && webView.canGoBack();
    }

    /** The share title: the page's own. */
    protected String getTitle() {
        return webView.getTitle();
    }

    /** The share address: the page's own. */
    protected String getUrl() {
        return url;
    }

    /** The share description; pages have none of their own. */
    protected String getDes() {
        return "";
    }

    /** A menu of the given items; a tap hands the item to the presenter. */
    public void showPopMenu(final int[] items, int[] labels) {
        String[] texts = new String[labels.length];
        for (int i = 0; i < labels.length; i++) {
            texts[i] = getResources().getString(labels[i]);
        }
        ListPopup popup = new ListPopup(getContext());
        popup.setList(texts);
        popup.setSelectListener(new ListPopup.OnItemSelectListener() {
            @Override
            public void onItemSelected(int index, String text) {
                if (presenter != null) {
                    presenter.handleMenuItem(items[index]);
                }
            }
        });
        popup.show();
    }
}
