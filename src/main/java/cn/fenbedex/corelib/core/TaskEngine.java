/*
 * Lazily created, process-wide engine that hands tasks from one shared PriorityBlockingQueue to a
 * fixed set of WORKER_COUNT daemon WorkerThreads. Tasks submitted before start wait in the queue
 * until start creates the workers. shutdown drops the workers, the pending tasks and the singleton
 * together.
 */
package cn.fenbedex.corelib.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * 后台任务引擎: PrioritizedTasks are queued by priority and run on a pool of WorkerThreads.
 */
public class TaskEngine {

    private static final int WORKER_COUNT = 2;

    private static TaskEngine instance;

    private final PriorityBlockingQueue<PrioritizedTask> queue = new PriorityBlockingQueue<PrioritizedTask>();
    private final List<WorkerThread> workers = new ArrayList<WorkerThread>();

    public static synchronized TaskEngine getInstance() {
        if (instance == null) {
            instance = new TaskEngine();
        }
        return instance;
    }

    public synchronized void start() {
        // A non-empty list means start has already run, so repeated calls start no extra threads.
        if (!workers.isEmpty()) {
            return;
        }
        for (int i = 0; i < WORKER_COUNT; i++) {
            // Every worker takes from the same queue and runs at Android's background thread
            // priority.
            WorkerThread worker = new WorkerThread(queue, android.os.Process.THREAD_PRIORITY_BACKGROUND);
            worker.setDaemon(true);
            workers.add(worker);
            worker.start();
        }
    }

    public void submit(PrioritizedTask task) {
        queue.add(task);
    }

    /**
     * Stops the workers and drops the queued tasks; the next getInstance makes a new engine.
     */
    public static synchronized void shutdown() {
        if (instance == null) {
            return;
        }
        for (WorkerThread worker : instance.workers) {
            worker.shutdown();
        }
        instance.workers.clear();
        instance.queue.clear();
        // A fresh engine from a later getInstance has no workers, so start must be called on it
        // again before its tasks run.
        instance = null;
    }
}
