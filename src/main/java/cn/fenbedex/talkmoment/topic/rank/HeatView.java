/*
 * Draws a 16 dp icon square at the bottom-left corner with a grey label beside it, and takes
 * whatever size its parent offers. The label sits at the top unless setTextAtBottom has been
 * called, after which it lines up with the icon's row.
 */
package cn.fenbedex.talkmoment.topic.rank;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

/**
 * 火苗和热点
 */

public class HeatView extends FrameLayout {

  private ImageView icon;
  private TextView heatText;
  private boolean textAtBottom;

  private int padding = UiUtils.dpToPx(16);

  public HeatView(@NonNull Context context) {
    super(context);
    textAtBottom = false;
    icon = new ImageView(context);
    icon.setBackgroundResource(R.drawable.hot_topic);
    addView(icon);

    heatText = new TextView(context);
    heatText.setTextSize(10);
    heatText.setTextColor(0xff808080);
    addView(heatText);
  }

  public void setHeatValue(int heat) {
    heatText.setText("热度 " + heat);
  }

  public void setText(String text) {
    heatText.setText(text);
  }

  public void setTextColor(int color) {
    heatText.setTextColor(color);
  }

  public void setHeatIcon(int resId) {
    icon.setBackgroundResource(resId);
  }

  public void setTextAtBottom() {
    // There is no call that sets it back, so once set the label stays on the icon's row for the
    // life of the view.
    textAtBottom = true;
  }

  public void setTextViewSize(int size) {
    heatText.setTextSize(size);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width, height;
    width = MeasureSpec.getSize(widthMeasureSpec);
    height = MeasureSpec.getSize(heightMeasureSpec);

    UiUtils.measureExact(icon, padding, padding);
    UiUtils.measureExact(heatText, width - padding, height);

    setMeasuredDimension(width, height);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    left = 0;
    top = getMeasuredHeight() - padding;
    UiUtils.layoutAt(icon, left, top);
    // The text starts after the icon plus an eighth of the padding: 16 + 2 = 18 dp from the left
    // edge.
    left += padding + padding / 8;
    top = (textAtBottom) ? top : 0;
    UiUtils.layoutAt(heatText, left, top);
  }
}
