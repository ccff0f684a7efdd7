/*
 * Draws a thin two-tone line just above each visible row except the skipped positions, with an
 * optional shared indicator bitmap near the right edge. getItemOffsets and onDrawOver apply the
 * same skip rule, so every drawn line lands in the gap that the offsets open above its row.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup.forward;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import unnamed.UiUtils;

public class GroupDividerDecoration extends RecyclerView.ItemDecoration {

	private int dividerHeight;
	private int leftWidth;
	private int iconSize;
	private Paint leftPaint, rightPaint;
	/**
	 * headerIndex starts at 0 and no method here changes it, so both skip checks currently match
	 * only position 0.
	 */
	private int headerIndex = 0;

	public static Bitmap indicatorIcon;

	public GroupDividerDecoration() {
		dividerHeight = UiUtils.dpToPxFloat(0.5f);
		leftWidth = UiUtils.dpToPx(16);
		iconSize = UiUtils.dpToPx(16);
		leftPaint = new Paint();
		leftPaint.setColor(0xffffffff);
		rightPaint = new Paint();
		rightPaint.setColor(0xffe5e5e5);
	}

	@Override
	public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
		//这个方法对所有Item的上层绘制

		int childCount = parent.getChildCount();
		float dividerLeft;
		float dividerTop;
		float dividerBottom;
		int dividerWidth;
		for (int i = 0; i < childCount; i++) {

			//第0个item和headerIndex对应的item不需要divider
			View view = parent.getChildAt(i);
			int position = parent.getChildAdapterPosition(view);
			if (position == 0 || position == headerIndex) {
				continue;
			}

			dividerWidth = parent.getWidth() - parent.getPaddingRight();
			dividerBottom = view.getBottom();
			dividerTop = view.getTop();
			dividerLeft = parent.getPaddingLeft();

			// The line fills the dividerHeight band just above the row's top, which is the gap
			// opened by getItemOffsets. The first leftWidth pixels are white and the rest is grey
			// up to the right padding.
			c.drawRect(dividerLeft, dividerTop - dividerHeight, dividerLeft + leftWidth, dividerTop, leftPaint);
			c.drawRect(dividerLeft + leftWidth, dividerTop - dividerHeight, dividerWidth, dividerTop, rightPaint);

			// Uses continue, so without a usable icon only the icon is skipped and later dividers
			// are still drawn in this pass.
			if (indicatorIcon == null || indicatorIcon.isRecycled()) {
				continue;
			}

			// The icon's top sits iconSize / 2 above the line, so the icon is centred on it
			// vertically. Horizontally it ends leftWidth in from the parent's right edge; with
			// both sizes at 16 dp, its left edge is 32 dp from the right.
			c.drawBitmap(indicatorIcon, parent.getWidth() - iconSize - leftWidth, dividerTop - iconSize / 2, new Paint());
		}
	}

	//设置Divider占用的偏移
	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);
		int position = parent.getChildAdapterPosition(view);
		//第0个item和headerIndex对应的item不需要divider
		if (position == 0 || position == headerIndex) {
			outRect.top = 0;
		} else {
			outRect.top = dividerHeight;
		}
	}

}
