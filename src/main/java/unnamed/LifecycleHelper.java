/*
 * Singleton that connects a LifecycleListener to an Activity's lifecycle through one tagged
 * LifecycleFragment. attach reuses the fragment when one already exists under the tag, and
 * otherwise adds a new one and registers the listener on it.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

public class LifecycleHelper  {

    private LifecycleHelper() {}

    /**
     * The holder class is loaded only on first use, so the instance is created lazily and once.
     */
    public static LifecycleHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void attach(Activity activity, Lifecycle.LifecycleListener listener) {
        // A finishing activity gets no fragment; the listener is told it is destroyed right away.
        if (activity.isFinishing()) {
            listener.onDestroy();
            return;
        }

        FragmentManager fragmentManager = activity.getFragmentManager();
        // All listeners of one activity share the fragment found under this fixed tag.
        Fragment tag = fragmentManager.findFragmentByTag("cn.fenbedex.talkmoment");
        if (tag instanceof LifecycleFragment) {
            LifecycleFragment lifecycleFragment = (LifecycleFragment) tag;
            lifecycleFragment.addListener(listener);
        } else {
            LifecycleFragment lifecycleFragment = new LifecycleFragment();
            lifecycleFragment.addListener(listener);
            // commitAllowingStateLoss lets the fragment be added even after the activity's state
            // was saved, where commit() would throw.
            fragmentManager.beginTransaction()
                    .add(lifecycleFragment, "cn.fenbedex.talkmoment")
                    .commitAllowingStateLoss();
        }
    }

    private static final class SingletonHolder {

        private static final LifecycleHelper INSTANCE = new LifecycleHelper();
    }

}
