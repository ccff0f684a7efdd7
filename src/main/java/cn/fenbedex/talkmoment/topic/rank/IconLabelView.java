/*
 * Lays out a small square icon, centred vertically, with a left-aligned label after it. The box
 * has a fixed size taken from its own fields, not from the parent's measure specs. setDimensions
 * and setIconLeftPadding change that geometry, which takes effect at the next measure and layout.
 */
package cn.fenbedex.talkmoment.topic.rank;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import unnamed.UiUtils;

/**
 * 图标和标签
 */

public class IconLabelView extends FrameLayout {
  private int iconSize = UiUtils.dpToPx(80);
  private int height = UiUtils.dpToPx(20);

  private ImageView icon;
  private TextView label;

  private int iconPadding = UiUtils.dpToPx(16);
  private int textGap = 0;
  private int iconLeftPadding = 0;

  public IconLabelView(@NonNull Context context, int resourceId, String text) {
    super(context);

    icon = new ImageView(context);
    icon.setBackgroundResource(resourceId);
    addView(icon);

    label = new TextView(context);
    label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    label.setText(text);
    addView(label);
  }

  public void setTextSize(int size) {
    label.setTextSize(size);
  }

  public void setTextColor(int color) {
    label.setTextColor(color);
  }

  public void setText(String text) {
    label.setText(text);
  }

  public TextView getTextView() {
    return label;
  }

  public void setIconLeftPadding(int iconLeftPadding) {
    this.iconLeftPadding = iconLeftPadding;
  }
  /**
   * Each argument of zero or less keeps the current value, so a textGap that has been made
   * positive can't be set back to zero through this method.
   */
  public void setDimensions(int iconSize, int height,
                            int iconPadding, int textGap) {
    if (iconSize > 0) this.iconSize = iconSize;
    if (height > 0) this.height = height;
    if (iconPadding > 0) this.iconPadding = iconPadding;
    if (textGap > 0) this.textGap = textGap;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width, height;
    width = iconSize;
    height = this.height;
    UiUtils.measureExact(icon, iconPadding, iconPadding);
    // The label gets the width left after the icon and gap; with the defaults that is 80 − 0 − 16
    // = 64 dp wide by 20 dp tall.
    UiUtils.measureExact(label, iconSize - textGap - iconPadding, height);
    setMeasuredDimension(width, height);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    left = this.iconLeftPadding;
    // Centres the icon vertically: with the defaults, (20 − 16) / 2 = 2 dp from the top.
    top = (getMeasuredHeight() - iconPadding) / 2;

    UiUtils.layoutAt(icon, left, top);
    left += (iconPadding + textGap);
    top = 0;
    UiUtils.layoutAt(label, left, top);
  }
}
