/*
 * Draws one white 60dp settings row with an icon, a title, an optional subtitle, a right-aligned
 * detail text and a hidden arrow. Children are measured to fixed dp sizes and placed at fixed dp
 * offsets, so row content does not adapt to the width it is given. setDescribe changes the
 * subtitle, and the subtitle in turn decides where the title sits at each layout pass.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ui.ViewUtil;
import zmcn.fenbedex.zm.R;

public class SettingItemView2 extends ViewGroup {

  private ImageView icon;
  private TextView title;
  private TextView subtitle;
  private TextView detail;
  private ImageView arrow;

  /**
   * Every text is set once here; afterwards only the subtitle can change, through setDescribe.
   */
  public SettingItemView2(final Context context, int iconRes, final String titleText, final String subtitleText, final String detailText) {
    super(context);

    setBackgroundColor(Color.WHITE);

    icon = new ImageView(getContext());
    icon.setImageResource(iconRes);
    addView(icon);

    // 标题
    title = new TextView(getContext());
    title.setTextColor(0xFF424242);
    title.setTextSize(15);
    title.setText(titleText);
    addView(title);

    // 副标题
    subtitle = new TextView(getContext());
    subtitle.setTextColor(UiUtils.getColorCompat(R.color.c_sub_text));
    subtitle.setTextSize(11);
    subtitle.setText(subtitleText);
    addView(subtitle);

    // 详情
    detail = new TextView(getContext());
    detail.setTextSize(14);
    detail.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
    detail.setTextColor(0xFFA9A9A9);
    detail.setText(detailText);
    addView(detail);

    // 箭头
    arrow = new ImageView(getContext());
    arrow.setImageResource(R.drawable.setting_arrow_right);
    // The arrow starts GONE, yet onMeasure and onLayout still give it a size and a position.
    arrow.setVisibility(GONE);
    addView(arrow);
  }

  public void setDescribe(final String describeText) {
    subtitle.setText(describeText);
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    // 高度固定，各子视图按固定尺寸测量
    int width = View.MeasureSpec.getSize(widthMeasureSpec);
    int height = ViewUtil.dpToPx(getContext(), 60);
    ViewUtil.measureExact(icon, ViewUtil.dpToPx(getContext(), 36), ViewUtil.dpToPx(getContext(), 36));
    //  标题布局
    ViewUtil.measureExact(title, ViewUtil.dpToPx(getContext(), 150), ViewUtil.dpToPx(getContext(), 21));
    ViewUtil.measureExact(subtitle, ViewUtil.dpToPx(getContext(), 150), ViewUtil.dpToPx(getContext(), 16));
    // detail spans the full 60dp height, so its CENTER_VERTICAL gravity centres the text within
    // the row.
    ViewUtil.measureExact(detail, ViewUtil.dpToPx(getContext(), 100), height);
    //  箭头
    ViewUtil.measureExact(arrow, ViewUtil.dpToPx(getContext(), 6), ViewUtil.dpToPx(getContext(), 12));

    setMeasuredDimension(width, height);
  }

  @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {

    // The icon at y 12 with 36dp height leaves 12dp below it in the 60dp row, so it is vertically
    // centred.
    ViewUtil.layoutAt(icon, ViewUtil.dpToPx(getContext(), 16), ViewUtil.dpToPx(getContext(), 12));

    // With a subtitle, the 21dp title sits at 12 and the subtitle at 32. With none, the title
    // drops to 20, close to the middle, since (60 - 21) / 2 is 19.5.
    if (subtitle.length() != 0) {
      ViewUtil.layoutAt(title, ViewUtil.dpToPx(getContext(), 60), ViewUtil.dpToPx(getContext(), 12));
    } else {
      ViewUtil.layoutAt(title, ViewUtil.dpToPx(getContext(), 60), ViewUtil.dpToPx(getContext(), 20));
    }
    ViewUtil.layoutAt(subtitle, ViewUtil.dpToPx(getContext(), 60), ViewUtil.dpToPx(getContext(), 32));

    // Horizontal offsets are fixed dp values independent of the measured width: detail spans 222
    // to 322dp and the arrow starts at 336dp. The arrow at y 24 with height 12 is centred in the
    // 60dp row.
    ViewUtil.layoutAt(detail, ViewUtil.dpToPx(getContext(), 222), ViewUtil.dpToPx(getContext(), 0));
    ViewUtil.layoutAt(arrow, ViewUtil.dpToPx(getContext(), 336), ViewUtil.dpToPx(getContext(), 24));

  }
}
