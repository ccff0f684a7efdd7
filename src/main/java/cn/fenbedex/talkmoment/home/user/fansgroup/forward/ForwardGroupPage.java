/*
 * Stacks a title bar above a forwarded-group list. The header is measured first, and the list gets
 * the full width and whatever height the header leaves. When the page leaves the window, it
 * recycles the indicator bitmap that GroupDividerDecoration shares statically.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup.forward;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import unnamed.UiUtils;

public class ForwardGroupPage extends FrameLayout {

	private TitleBar2 headerView;
	private WaRecycleView<WaForwardGroupModel> listView;

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// indicatorIcon is static and shared by every GroupDividerDecoration; once it is recycled
		// here, the decoration's isRecycled check stops drawing it.
		Bitmap bitmap = GroupDividerDecoration.indicatorIcon;
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		UiUtils.measureExact(headerView, width, 0);
		// The header must be measured before the list, because the list height is the total minus
		// the header's measured height; for example, 800 px minus a 120 px bar leaves 680 px.
		UiUtils.measureExact(listView, width, height - headerView.getMeasuredHeight());

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		UiUtils.layoutAt(headerView, 0, 0);
		// The list starts exactly where the header's measured height ends, matching the height
		// split made in onMeasure.
		UiUtils.layoutAt(listView, 0, headerView.getMeasuredHeight());
	}

	protected ForwardGroupPage() {
		super(null);
	}
}
