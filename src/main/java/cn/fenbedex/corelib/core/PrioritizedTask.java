package cn.fenbedex.corelib.core;

public abstract class PrioritizedTask extends BaseTask implements Comparable {

    @Override
    public int compareTo(Object another) {
        // Throws ClassCastException for anything that is not a PrioritizedTask.
        return comparePriority((PrioritizedTask) another);
    }

    private int priority;

    public PrioritizedTask() {
        this(0);
    }

    public PrioritizedTask(int priority) {
        this(priority, true);
    }

    public PrioritizedTask(int priority, boolean checkContext) {
        super(null, checkContext);
        this.priority = priority;
    }

    public int comparePriority(PrioritizedTask another) {
        // Ascending order: a smaller priority value sorts first. For example, 1 against 5 gives
        // -4.
        return priority - another.priority;
    }

}
