/*
 * On any message, posts its stored task back onto its own queue so it runs on this handler's
 * thread; with a null task the message is ignored.
 */
package cn.fenbedex.talkmoment.framework.media;

import android.os.Handler;
import android.os.Message;

import cn.fenbedex.corelib.core.BaseTask;

public class PostHandler extends Handler {
    BaseTask task;
    public PostHandler(BaseTask task) {
        this.task = task;
    }

    @Override
    public void handleMessage(Message msg) {
        if (task != null) {
            post(task);
        }
    }
}
