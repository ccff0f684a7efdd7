/*
 * Keeps five process-wide boolean task flags in one lazily created instance; each flag starts
 * false and is changed through its own setter.
 */
package cn.fenbedex.talkmoment.card_feature.task;

public class TaskFlags {

    private static TaskFlags instance;

    private boolean tasteGroupJoined;
    private boolean dailySignedIn;
    private boolean shareEnabled;
    private boolean beansPending;
    private boolean taskDialogShown;

    /**
     * Private, so getInstance, with its locked second null check, is the only way to obtain the
     * shared instance.
     */
    private TaskFlags() {

    }

    public static TaskFlags getInstance() {
        if (instance == null) {
            synchronized (TaskFlags.class) {
                if (instance == null) {
                    instance = new TaskFlags();
                }
            }
        }
        return instance;
    }

    public void setTasteGroupJoined(boolean b) {
        tasteGroupJoined = b;
    }

    public void setDailySignedIn(boolean b) {
        dailySignedIn = b;
    }

    public void setShareEnabled(boolean b) {
        shareEnabled = b;
    }

    public void setBeansPending(boolean b) {
        beansPending = b;
    }

    public void setTaskDialogShown(boolean b) {
        taskDialogShown = b;
    }
}
