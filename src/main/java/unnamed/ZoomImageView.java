/*
 * Zooms by scaling the whole view with setScaleX and setScaleY around the tap, leaving the image
 * matrix untouched. The zoomed flag is the state shared by the default listener and
 * setOnDoubleTapListener. Each touch goes to the GestureDetector before ImageView's own handling.
 */
package unnamed;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView that a double tap zooms to fitXYScale around the tapped point and back.
 * setOnDoubleTapListener replaces that behaviour (null turns double taps off).
 */
public class ZoomImageView extends ImageView {
    private final GestureDetector detector;
    private float fitXYScale = 2f;
    private boolean zoomed;

    private final GestureDetector.OnDoubleTapListener zoomListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Every double tap toggles between fitXYScale and 1. With the default 2, the view
            // doubles, then returns to normal size.
            zoomed = !zoomed;
            float scale = zoomed ? fitXYScale : 1f;
            // The tap coordinates are in the view's own frame, so the tapped point stays in place
            // while scaling.
            setPivotX(e.getX());
            setPivotY(e.getY());
            setScaleX(scale);
            setScaleY(scale);
            return true;
        }
    };

    public ZoomImageView(Context context) {
        super(context);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true here makes the detector report the down event as handled, so
                // onTouchEvent claims the gesture and the view receives the following taps.
                return true;
            }
        });
        detector.setOnDoubleTapListener(zoomListener);
    }

    public void setFitXYScale(float scale) {
        this.fitXYScale = scale;
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        detector.setOnDoubleTapListener(listener);
        // Turning double taps off while zoomed resets the scale, so the view is not left enlarged.
        // Installing another listener keeps the current scale.
        if (listener == null && zoomed) {
            zoomed = false;
            setScaleX(1f);
            setScaleY(1f);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = detector.onTouchEvent(event);
        // The detector always sees the event first; super still runs, so clicks and long clicks
        // keep working.
        return super.onTouchEvent(event) || handled;
    }
}
