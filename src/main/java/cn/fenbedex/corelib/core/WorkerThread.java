package cn.fenbedex.corelib.core;

import java.util.concurrent.BlockingQueue;

public class WorkerThread extends Thread {

    private boolean stopped;
    BlockingQueue<PrioritizedTask> queue;
    private int priority;

    public WorkerThread(BlockingQueue<PrioritizedTask> queue, int priority) {
        this.queue = queue;
        this.priority = priority;
    }

    public void shutdown() {
        stopped = true;
        interrupt();
    }

    @Override
    public void run() {
        // Called inside run so it applies to this worker thread, not to its creator.
        android.os.Process.setThreadPriority(priority);

        while (true) {
            PrioritizedTask task = null;

            try {
                task = queue.take();
            } catch (InterruptedException e) {
                // An interrupt ends the loop only when stopped is set. Otherwise it goes back to
                // waiting.
                if (stopped) {
                    return;
                }
                continue;
            }

            // Runs on this thread, so a slow task holds up the rest of the queue.
            try {
                task.run();
            } catch (RuntimeException e) {
                // A failing task must not end the worker; carry on with the next one.
            }
        }
    }
}
