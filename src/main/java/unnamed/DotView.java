/*
 * Draws a fixed-size red circular dot by giving a single child view a rounded GradientDrawable
 * background.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;

public class DotView extends FrameLayout {

  private int size = UiUtils.dpToPx(6);
  private final View dot;

  public DotView(@NonNull Context context) {
    super(context);

    dot = new View(context);
    final GradientDrawable back = new GradientDrawable();
    // The radius is half the side, so the square renders as a circle; integer division rounds
    // down, so a 9px side gets a 4px radius.
    back.setCornerRadius(size / 2);
    back.setColor(0xFFFF4E4E);
    dot.setBackground(back);
    addView(dot);
  }

  /**
   * Parent measure specs are ignored: the dot and this view are always size by size.
   */
  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    UiUtils.measureExact(dot, size, size);
    setMeasuredDimension(size, size);
  }
}
