/*
 * Full-size white frame that holds a WebViewContainer with its share button hidden and lays an
 * ActivityBackView over it at the top-left. Measurement treats the given sizes as exact and gives
 * the web view the whole area. The web view is released when this view leaves the window.
 */
package cn.fenbedex.talkmoment.framework.webview;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

import cn.fenbedex.talkmoment.activity.detail.ActivityBackView;

import unnamed.UiUtils;

public class WebContainerView extends FrameLayout {
    private WebViewContainer webView;
    private ActivityBackView detailView;

    public WebContainerView(@NonNull Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        webView = new WebViewContainer(context);
        webView.hideShareButton();
        addView(webView);

        detailView = new ActivityBackView(context) ;
        detailView.setBackgroundColor(Color.TRANSPARENT);
        addView(detailView);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // detailView gets the full width and a height argument of 0, while the web view fills both
        // dimensions.
        UiUtils.measureExact(detailView, width, 0);
        UiUtils.measureExact(webView, width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Both children start at the origin, and detailView was added last, so it draws on top of
        // the web view.
        UiUtils.layoutAt(detailView, 0, 0);
        UiUtils.layoutAt(webView, 0, 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The web view is released on every detach, and nothing here creates a new one if the
        // container is attached again.
        webView.destroyWebView();
    }
}
