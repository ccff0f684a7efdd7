/*
 * Runs one script in the view held by its JsEvalCallback, loading it as a javascript: URL once the
 * post is dequeued.
 */
package cn.fenbedex.talkmoment.framework.webview;

import cn.fenbedex.corelib.core.BaseTask;

class LoadJsRunnable extends BaseTask
{
    final JsEvalCallback callback;
    final String script;

    LoadJsRunnable(JsEvalCallback callback, String script)
    {
        this.callback = callback;
        this.script = script;
    }

    @Override
    public void execute()
    {
        callback.view.loadUrl("javascript:" + script);
    }
}
