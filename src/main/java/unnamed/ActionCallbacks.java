package unnamed;

import android.view.MotionEvent;
import android.view.View;

/**
 * Listeners of the pages and popups that TalkUiManager shows.
 */
public class ActionCallbacks {
    private static final LifecycleListener defaultListener = new ActionCallback();

    /** What the page container tells a shown page's listener. */
    public interface LifecycleListener {
        void onShown();

        void onHidden();

        void onViewRemoved();

        /** True keeps the page from being dismissed. */
        boolean keepAlive();

        /** True when the listener handled the back press itself. */
        boolean onBackPressed();

        /** True consumes the touch. */
        boolean onInterceptTouch(boolean isTouchInContentArea, MotionEvent event, View view);
    }

    /** A listener with no-op hooks; subclasses override the ones they need. */
    public static class ActionCallback implements LifecycleListener {
        @Override
        public void onShown() {
        }

        @Override
        public void onHidden() {
        }

        @Override
        public void onViewRemoved() {
        }

        @Override
        public boolean keepAlive() {
            return !canDismiss();
        }

        public boolean canDismiss() {
            return true;
        }

        @Override
        public boolean onBackPressed() {
            if (!canHandleBack()) {
                return false;
            }
            onBack();
            return true;
        }

        public boolean canHandleBack() {
            return false;
        }

        public void onBack() {
        }

        @Override
        public boolean onInterceptTouch(boolean isTouchInContentArea, MotionEvent event, View view) {
            return false;
        }

        /** Whether the page wants touches passed to onInterceptTouch. */
        public boolean interceptsTouch() {
            return false;
        }

        /** The activity came back to the foreground. */
        public void onResume() {
        }

        /** The activity went to the background. */
        public void onPause() {
        }

        /** The user cancelled the popup. */
        public void onCancel() {
        }

        /** The retry or load-more action of a list footer. */
        public void onAction() {
        }
    }

    /** A shared listener that does nothing. */
    public static LifecycleListener getLifecycleListener() {
        return defaultListener;
    }
}
