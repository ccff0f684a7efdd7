/*
 * A clickable, focusable view group that redraws itself whenever its pressed state changes. All
 * three constructors funnel into the three-argument one, which runs initView to turn on drawing
 * and load the "common_focused" color into focusPaint for subclasses to draw with.
 */
package cn.fenbedex.corelib.core.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * 可点击、可聚焦的 ViewGroup，按下状态变化时重绘
 */
public class FocusViewGroup extends ViewGroup {

	protected Paint focusPaint;
	protected int focusColor;

	public FocusViewGroup(Context context) {
		this(context, null);
	}

	public FocusViewGroup(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FocusViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	@Override
	public void setPressed(final boolean pressed) {
		super.setPressed(pressed);
		// Requests a redraw so onDraw can reflect the new pressed state.
		invalidate();
	}

	private void initView() {
		setClickable(true);
		// ViewGroup skips onDraw by default, so without this the invalidate in setPressed would
		// draw nothing.
		setWillNotDraw (false) ;

		setFocusable(true);

		focusColor = getResources().getColor(cn.fenbedex.corelib.core.ResourceIds.getColorId("common_focused"));
		focusPaint = new Paint();
		focusPaint.setColor(focusColor);
	}
	public void resetState(){

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
}
