package cn.fenbedex.corelib.core;

public abstract class BaseTask implements Runnable {
    public Object data;
    private boolean checkContext = true;
    /**
     * Captured at construction. If appContext changes before run, the task is skipped.
     */
    private String contextHash = Integer.toHexString(System.identityHashCode(AppContextHolder.appContext));

    public BaseTask(Object data, boolean checkContext) {
        this.data = data;
        this.checkContext = checkContext;
    }

    public BaseTask() {
        this(null);
    }

    public BaseTask(Object data) {
        this(data, true);
    }

    @Override
    public void run() {
        if (checkContext && !ContextRegistry.isCurrentContext(contextHash)) {
            return;
        }

        // onPrepare runs after execute, not before. It is skipped whenever the context check
        // fails.
        execute();
        onPrepare();
    }

    public void onPrepare() {
    }

    public abstract void execute();
}
