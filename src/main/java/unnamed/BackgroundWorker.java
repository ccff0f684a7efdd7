/*
 * Runs posted work on one dedicated background thread: the constructor starts a HandlerThread and
 * binds a Handler to its looper, and the post methods queue runnables that then run one after
 * another on that thread.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public class BackgroundWorker {

    private HandlerThread thread;
    private Handler handler;

    public BackgroundWorker(String name) {
        // The thread must be started before getLooper() is called below, because the Handler needs
        // the looper that the running thread creates.
        thread = new HandlerThread("wa_" + name);
        thread.start();

        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMills) {
        handler.postDelayed(runnable, delayMills);
    }

    /**
     * Passing null removes every pending runnable and message queued on this handler; a runnable
     * that is already executing is not interrupted.
     */
    public void cancelAll() {
        handler.removeCallbacksAndMessages(null);
    }

}
