/*
 * Keeps one shared instance holding two separate listener groups, "normal" and "animated", each
 * with value callbacks and progress items. notifyValue sends an integer to the callbacks of both
 * groups. start and stop run each item's onProgress or onComplete, animated group first. start
 * passes every item the current user id from AppSettings.getUid(). Registration ignores
 * duplicates, and only the normal group can be emptied.
 */
package unnamed;

import java.util.ArrayList;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppSettings;

public class CallbackHub
{

    /**
     * Group emptied by clearNormal; the animated group has no clear call here.
     */
    private ListenerList normalHub = new ListenerList();
    private ListenerList animatedHub = new ListenerList();

    private CallbackHub()
    {
    }

    public static CallbackHub getInstance()
    {
        // The JVM initializes the holder class on first access, so INSTANCE is created once and
        // only when first requested.
        return CallbackHub.InstanceHolder.INSTANCE;
    }

    /**
     * Normal callbacks run before animated ones, the reverse of the order in start and stop.
     */
    public void notifyValue(int value)
    {
        this.normalHub.notifyValue(value);
        this.animatedHub.notifyValue(value);
    }

    public void addListener(ResultCallback<Integer> callback, boolean animated)
    {
        if (animated)
        {
            this.animatedHub.addCallback(callback);
        } else
        {
            this.normalHub.addCallback(callback);
        }
    }

    public void addItem(ProgressListener listener, boolean animated)
    {
        if (animated)
        {
            this.animatedHub.addItem(listener);
        } else
        {
            this.normalHub.addItem(listener);
        }
    }

    /**
     * Animated items go first; within a group, items run in registration order.
     */
    public void start()
    {
        this.animatedHub.startItems();
        this.normalHub.startItems();
    }

    /**
     * Drops both the items and the callbacks of the normal group; animated registrations stay.
     */
    public void clearNormal()
    {
        normalHub.clear();
    }

    public void stop()
    {
        this.animatedHub.stopItems();
        this.normalHub.stopItems();
    }

    private final static class InstanceHolder
    {
        private final static CallbackHub INSTANCE = new CallbackHub();
    }

    private class ListenerList
    {
        private ArrayList<ProgressListener> items = new ArrayList<>();
        private ArrayList<ResultCallback<Integer>> callbacks = new ArrayList<>();

        public ListenerList()
        {

        }

        public void notifyValue(int value)
        {
            for (ResultCallback<Integer> callback : this.callbacks)
            {
                callback.onResult(value);
            }
        }

        public void addCallback(ResultCallback<Integer> callback)
        {
            // contains uses equals, so registering an equal callback again is ignored and each one
            // fires once per notifyValue.
            if (this.callbacks.contains(callback))
            {
                return;
            }

            this.callbacks.add(callback);
        }

        public void addItem(ProgressListener listener)
        {
            if (this.items.contains(listener))
            {
                return;
            }

            this.items.add(listener);
        }

        public void startItems()
        {
            for (ProgressListener listener : this.items)
            {
                // addItem accepts a null once, because contains(null) is false the first time;
                // such entries are skipped here.
                if (listener == null)
                {
                    continue;
                }

                // The uid is read again for every item rather than once per start call.
                listener.onProgress(AppSettings.getUid());
            }
        }

        public void stopItems()
        {
            for (ProgressListener listener : this.items)
            {
                if (listener == null)
                {
                    continue;
                }

                listener.onComplete();
            }
        }

        public void clear()
        {
            this.items.clear();
            this.callbacks.clear();
        }
    }
}
