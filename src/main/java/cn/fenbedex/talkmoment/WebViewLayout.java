/*
 * A white frame whose only child is a WebViewContainer; the container hides its share button and
 * starts loading the given path in the constructor.
 */
package cn.fenbedex.talkmoment;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

import cn.fenbedex.talkmoment.framework.webview.WebViewContainer;

public class WebViewLayout extends FrameLayout{

    private WebViewContainer webView;

    public WebViewLayout(@NonNull Context context, String path) {
        super(context);

        setBackgroundColor(Color.WHITE);

        webView = new WebViewContainer(getContext());
        webView.hideShareButton();
        webView.loadUrl(path);
        addView(webView);

    }
}
