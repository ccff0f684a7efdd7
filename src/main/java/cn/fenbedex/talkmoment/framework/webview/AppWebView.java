/*
 * A BaseWebView built with a JsWebViewClient and no attribute set.
 */
package cn.fenbedex.talkmoment.framework.webview;

import android.content.Context;

public class AppWebView extends BaseWebView {

    public AppWebView(Context c) {
        super(c, null, new JsWebViewClient());
    }

}
