/*
 * Touch listener that classifies a single-finger gesture as a horizontal or vertical drag once it
 * moves past the system touch slop from the down point, and consumes the gesture's events from
 * then on. Events with more than one pointer are always consumed.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import cn.fenbedex.talkmoment.WaApplication;

public class DragDirectionListener implements View.OnTouchListener {

	private boolean horizontalDrag;
	private boolean verticalDrag;
	private float startX;
	private float startY;
	private int touchSlop;

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		if (event.getPointerCount() > 1) {
			return true;
		}
		int action = event.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				horizontalDrag = false;
				verticalDrag = false;
				startX = event.getRawX();
				startY = event.getRawY();
				touchSlop = ViewConfiguration.get(WaApplication.appContext).getScaledTouchSlop();
				break;
			case MotionEvent.ACTION_MOVE:
				int dx = (int) (event.getRawX() - startX);
				int dy = (int) (event.getRawY() - startY);

				if (!horizontalDrag && !verticalDrag) {
					// Squared distance avoids a square root. For example, dx 3 and dy 4 give 25,
					// which is compared with the squared touchSlop.
					int dd = (dx * dx) + (dy * dy);
					if (dd > touchSlop * touchSlop) {
						// Ties go vertical: dx 10 and dy -10 set verticalDrag.
						if (Math.abs(dx) > Math.abs(dy)) {
							horizontalDrag = true;
						} else {
							verticalDrag = true;
						}
					}
				}

				break;
			default:
				break;
		}

		// The flags stay set until the next ACTION_DOWN, so later moves and the up event are
		// consumed too.
		if (horizontalDrag || verticalDrag) {
			return true;
		}

		return false;
	}
}
