package unnamed;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

/**
 * A request callback that keeps its request: a failed request waits in a list until retryAll
 * sends it again (when the network is back), and cancelAll drops the waiting ones.
 * onError receives the reply body of a successful request.
 */
public abstract class RequestTask implements ApiClient.ResultCallback {
    private static final List<RequestTask> failedTasks = new ArrayList<>();

    private Request task;
    private int resultCode = -1;

    public abstract void onError(String response);

    @Override
    public void onResult(Exception exception, String response) {
        if (exception != null || response == null) {
            synchronized (failedTasks) {
                if (task != null && !failedTasks.contains(this)) {
                    failedTasks.add(this);
                }
            }
            return;
        }
        onError(response);
    }

    public void setTask(Request request) {
        this.task = request;
    }

    /** Keeps the request type of the first send, so a retry goes out the same way. */
    public void setResultCode(int code) {
        if (resultCode < 0) {
            resultCode = code;
        }
    }

    public int getResultCode() {
        return resultCode;
    }

    public static void retryAll() {
        List<RequestTask> tasks;
        synchronized (failedTasks) {
            tasks = new ArrayList<>(failedTasks);
            failedTasks.clear();
        }
        for (RequestTask task : tasks) {
            ApiClient.enqueue(task.task, task);
        }
    }

    public static void cancelAll() {
        synchronized (failedTasks) {
            failedTasks.clear();
        }
    }
}
