/*
 * Robolectric tests of WorkerThread and PrioritizedTask. One test has a WorkerThread drain a
 * PriorityBlockingQueue. The other checks the app context each task was built under. Every task
 * appends its priority to ran, and the After step shuts the engine down and clears
 * AppContextHolder.appContext, so no state carries into the next test.
 */
package cn.fenbedex.corelib.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import cn.fenbedex.talkmoment.TestSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The background task machinery: priority order on a worker, the context guard, engine start/stop. */
@RunWith(RobolectricTestRunner.class)
public class TaskEngineRulesTest {

    /**
     * Synchronized because the worker thread appends while the test thread reads.
     */
    private final List<Integer> ran = Collections.synchronizedList(new ArrayList<>());

    private PrioritizedTask task(int priority) {
        return new PrioritizedTask(priority) {
            @Override
            public void execute() {
                ran.add(priority);
            }
        };
    }

    @After
    public void stop() {
        TaskEngine.shutdown();
        AppContextHolder.appContext = null;
    }

    @Test
    public void aWorkerTakesTheSmallestPriorityFirstAndStopsOnShutdown() throws Exception {
        PriorityBlockingQueue<PrioritizedTask> queue = new PriorityBlockingQueue<>();
        // All three are queued before the worker starts, so the run order depends only on
        // priority.
        queue.add(task(5));
        queue.add(task(1));
        queue.add(task(3));
        WorkerThread worker = new WorkerThread(queue, android.os.Process.THREAD_PRIORITY_BACKGROUND);
        worker.start();
        assertTrue(TestSupport.waitUntil(() -> ran.size() == 3, 5000));
        assertEquals(List.of(1, 3, 5), ran);
        // The test expects the worker to survive an interrupt alone and to end only after
        // shutdown.
        worker.interrupt();
        worker.join(200);
        assertTrue("a bare interrupt does not end the worker", worker.isAlive());
        worker.shutdown();
        worker.join(5000);
        assertFalse(worker.isAlive());
    }

    @Test
    public void aTaskBuiltUnderAnotherContextIsSkipped() {
        Context first = new ContextWrapper(RuntimeEnvironment.getApplication());
        AppContextHolder.appContext = first;
        // Built while first is current; unguarded passes false, so it does not check the context.
        PrioritizedTask guarded = task(1);
        PrioritizedTask unguarded = new PrioritizedTask(2, false) {
            @Override
            public void execute() {
                ran.add(2);
            }
        };
        PrioritizedTask current = task(3);
        // The context changes before any run, so guarded is skipped and unguarded runs.
        AppContextHolder.appContext = new ContextWrapper(RuntimeEnvironment.getApplication());
        guarded.run();
        unguarded.run();
        // current was built under first, so restoring first lets it run.
        AppContextHolder.appContext = first;
        current.run();
        assertEquals(List.of(2, 3), ran);
    }
}
