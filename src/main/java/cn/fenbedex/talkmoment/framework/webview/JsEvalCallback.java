/*
 * Receives script text from ScriptCache and posts a LoadJsRunnable to the view, so the script
 * loads on the view's UI thread.
 */
package cn.fenbedex.talkmoment.framework.webview;

import android.webkit.WebView;

import cn.fenbedex.corelib.core.ResultCallback;

class JsEvalCallback implements ResultCallback<String>
{
    final JsWebViewClient client;
    final WebView view;

    JsEvalCallback(JsWebViewClient client, WebView view)
    {
        this.client = client;
        this.view = view;
    }


    @Override
    public void onResult(String js)
    {
        view.post(new LoadJsRunnable(this, js));
    }
}
