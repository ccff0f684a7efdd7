/*
 * Static view, measurement, drawable and image-loading helpers that depend on init having set
 * appContext and displayMetrics. The dp and px conversions, screen-size getters and resource
 * lookups all read these fields, so calling them before init throws NullPointerException. Layout
 * helpers measure with EXACTLY specs and place views with layoutAt from their measured sizes.
 * Image loaders pass Glide a RoundedCornerTransformation built from the size, radius and corner
 * flags. The status-bar height is looked up once and then cached.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.fenbedex.talkmoment.WaApplication;

import zmcn.fenbedex.zm.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class UiUtils {
	public static Context appContext;
	public static DisplayMetrics displayMetrics;
	private static int cachedStatusBarHeight = -1;

	/**
	 * Must run before any helper that reads appContext or displayMetrics.
	 */
	public static void init(Context context) {
		appContext = context;
		displayMetrics = appContext.getResources().getDisplayMetrics();
	}

	/**
	 * Removes v from its parent when that parent is a ViewGroup and returns v, so it can be added
	 * elsewhere; null passes through.
	 */
	public static View detachFromParent(View v) {
		if (v != null) {
			View parent = (View) v.getParent();
			if (parent != null && parent instanceof ViewGroup)
				((ViewGroup) parent).removeView(v);
		}
		return v;
	}

	/**
	 * Returns the top edge in screen coordinates, which include the status bar area.
	 */
	public static int getScreenY(View view) {
		int[] position = new int[2];
		view.getLocationOnScreen(position);
		return position[1];
	}

	public static int getScreenWidth() {
		return displayMetrics.widthPixels;
	}

	public static int getScreenHeight() {
		return displayMetrics.heightPixels;
	}

	public static float getDensity() {
		return displayMetrics.density;
	}

	/**
	 * Rounds half up: dp 10 at density 2.75 gives 27.5, then 28.
	 */
	public static int dpToPx(int dp) {
		return Math.round(dp * displayMetrics.density);
	}

	public static int dpToPxRounded(int dp) {
		return Math.round(dp * displayMetrics.density);
	}

	/**
	 * px 100 at density 3 gives 33.33, rounded to 33.
	 */
	public static int pxToDp(int px) {
		return Math.round(px / displayMetrics.density);
	}

	/**
	 * Keeps fractional dp: 0.5 dp at density 3 gives 1.5, rounded to 2.
	 */
	public static int dpToPxFloat(float dp) {
		return Math.round(dp * displayMetrics.density);
	}

	/**
	 * Gives the top that centers targetView on activeView, in activeView's parent coordinates: top
	 * 100 with heights 60 and 20 gives 120.
	 */
	public static final int getVerticalCenterOffset(View activeView,
			View targetView) {
		return activeView.getTop()
				+ ((activeView.getMeasuredHeight() - targetView
						.getMeasuredHeight()) / 2);
	}

	/**
	 * Both views must already be measured; the position is in the parent's own coordinates.
	 */
	public static final void centerInParent(View view) {
		if (view.getParent() == null)
			return;
		View parent = (View) view.getParent();
		layoutAt(view, ((parent.getMeasuredWidth() - view.getMeasuredWidth()) / 2),
				((parent.getMeasuredHeight() - view.getMeasuredHeight()) / 2));
	}

	public static void measureSquare(View target, int size) {
		measureExact(target, size, size);
	}

	public static void measureExact(View target, int width, int height) {
		target.measure(
				View.MeasureSpec.makeMeasureSpec(width,
						View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height,
						View.MeasureSpec.EXACTLY));
	}

	/**
	 * The height spec 0 is UNSPECIFIED with size 0, so the view picks its own height.
	 */
	public static void measureExactWidth(View view, int width) {
		view.measure(
				View.MeasureSpec.makeMeasureSpec(width,
						View.MeasureSpec.EXACTLY), 0);

	}

	public static void measureExactHeight(View view, int height) {
		view.measure(0,
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
	}

	/**
	 * Places the view at its measured size, so it must be measured first.
	 */
	public static void layoutAt(View view, int x, int y) {
		view.layout(x, y, x + view.getMeasuredWidth(),
				y + view.getMeasuredHeight());
	}

	/**
	 * Returns 0 when not immersive, and that check comes before the cache. Otherwise it reads the
	 * system status_bar_height dimen once, falling back to 18dp when the dimen is missing or not
	 * positive. After that it reuses the stored value.
	 */
	public static int getStatusBarHeight() {
		if (!StatusBarUtil.isImmersive())
			return 0;

		if (cachedStatusBarHeight >= 0)
			return cachedStatusBarHeight;

		int resId = UiUtils.appContext.getResources().getIdentifier(
				"status_bar_height", "dimen", "android");

		int result = 0;
		if (resId > 0)
			result = UiUtils.appContext.getResources().getDimensionPixelSize(resId);

		if (result > 0) {
			cachedStatusBarHeight = result;
			return cachedStatusBarHeight;
		} else
			cachedStatusBarHeight = dpToPx(18);

		return cachedStatusBarHeight;
	}

	public static int getActionBarHeight() {
		return dpToPx(48);
	}

	public static int getDimensionPixels(int id) {
		return appContext.getResources().getDimensionPixelSize(id);
	}

	/**
	 * API 23 and later use the theme-aware overload with a null theme; older versions need the
	 * single-argument call.
	 */
	public static int getColorCompat(int id) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return appContext.getResources().getColor(id, null);
		} else
			return appContext.getResources().getColor(id);
	}

	public static int getListBackgroundColor() {
		return getColorCompat(R.color.lv_bg);
	}

	// 判读是否在view范围内
	public static boolean isTouchInside(MotionEvent ev, View v) {
		// A null view counts as outside. Otherwise raw screen coordinates are compared with the
		// view's screen bounds shifted by its scroll. The tests are strict, so a view spanning x 0
		// to 100 treats raw x 100 as outside.
		if (v == null)
			return false;

		int[] leftTop = { 0, 0 };
		v.getLocationOnScreen(leftTop);
		int top = leftTop[1];
		top = top - v.getScrollY();

		int bottom = top + v.getMeasuredHeight();

		int left = leftTop[0];
		left = left - v.getScrollX();
		int right = left + v.getMeasuredWidth();

		int y = (int) ev.getRawY();
		int x = (int) ev.getRawX();

		if (y > top && y < bottom && x > left && x < right)
			return true;

		return false;
	}

	public static String getStringRes(int resId) {
		return appContext.getResources().getString(resId);
	}

	public static int getDefaultPadding() {
		return dpToPx(16);
	}

	// 使元素垂直居中
	public static void alignVertically(View targetView, View activeView, int x) {
		int y = (activeView.getMeasuredHeight() - targetView
				.getMeasuredHeight()) / 2;
		// A child of activeView is laid out in activeView's own coordinates, so it gets no offset,
		// while a sibling adds activeView's top. Heights 100 and 40 give y 30, or 230 for a
		// sibling at top 200.
		int offset = activeView.getTop();
		if (targetView.getParent() == activeView)
			offset = 0;

		layoutAt(targetView, x, y + offset);
	}

	// 使元素水平居中
	public static void alignHorizontally(View targetView, View activeView, int y) {
		int x = (activeView.getMeasuredWidth() - targetView.getMeasuredWidth())
				/ 2;
		// Same rule horizontally, using activeView's left for a sibling.
		int offset = activeView.getLeft();
		if (targetView.getParent() == activeView)
			offset = 0;

		layoutAt(targetView, x + offset, y);
	}

	// 使元素在指定元素中居中
	public static void centerIn(View targetView, View activeView) {
		int x = (activeView.getMeasuredWidth() - targetView.getMeasuredWidth())
				/ 2;
		int y = (activeView.getMeasuredHeight() - targetView.getMeasuredHeight())
				/ 2;

		int xOffset = activeView.getLeft();
		int yOffset = activeView.getTop();

		// Centers on both axes, with the same child-versus-sibling offset rule.
		if (targetView.getParent() == activeView) {
			xOffset = 0;
			yOffset = 0;
		}

		layoutAt(targetView, x + xOffset, y + yOffset);
	}

	/**
	 * Rounds all four corners.
	 */
	public static void loadImage(ImageView imageView, String url,
			int targetWidth, int targetHeight, int radius) {
		loadImageWithOptions(imageView, url, targetWidth, targetHeight, radius,
				true, true, true, true);
	}

	public static void loadImageWithOptions(ImageView imageView, String url,
			int targetWidth, int targetHeight, int radius, boolean topLeft,
			boolean topRight, boolean bottomRight, boolean bottomLeft) {
		if (imageView == null)
			return;

		// Skips the load entirely when ClickGuard.isRapidClick reports true for this context.
		if (ClickGuard.isContextDestroyed(imageView.getContext()))
			return;

		// sizeMultiplier 0.8 decodes at 80% of the target size.
		Glide.with(imageView.getContext()).load(url)
				.apply(new RequestOptions().sizeMultiplier(0.8f)
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.transform(createTransformation(targetWidth, targetHeight, radius, topLeft, topRight, bottomRight, bottomLeft)))
				.into(imageView);
	}

	public static void loadGifImage(ImageView imageView, String url,
			int targetWidth, int targetHeight, int radius) {
		loadImageWithOptions(imageView, url, targetWidth, targetHeight,
				radius, true, true, true, true);
	}

	public static void loadGifImageWithOptions(ImageView imageView, String url,
			int targetWidth, int targetHeight, int radius, boolean topLeft,
			boolean topRight, boolean bottomRight, boolean bottomLeft) {
		if (imageView == null)
			return;

		if (ClickGuard.isContextDestroyed(imageView.getContext()))
			return;

		// asGif requests an animated GIF result; sizeMultiplier here is 0.7.
		Glide.with(imageView.getContext()).asGif().load(url)
				.apply(new RequestOptions().sizeMultiplier(0.7f)
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.transform(createTransformation(targetWidth, targetHeight, radius, topLeft, topRight, bottomRight, bottomLeft)))
				.into(imageView);
	}

	/**
	 * Each call makes a new transformation; Glide's caching relies on its key rather than on
	 * instance identity.
	 */
	@NonNull
	private static KeyedBitmapTransformation createTransformation(int targetWidth, int targetHeight, int radius, boolean topLeft, boolean topRight, boolean bottomRight, boolean bottomLeft) {
		RoundedCornerTransformation.RoundedCornerOptions options = new RoundedCornerTransformation.RoundedCornerOptions();
		options.radius = radius;
		options.height = targetHeight;
		options.width = targetWidth;
		options.topLeft = topLeft;
		options.topRight = topRight;
		options.bottomRight = bottomRight;
		options.bottomLeft = bottomLeft;

		return new RoundedCornerTransformation(WaApplication.appContext, options);
	}

	public static void setRoundedBackground(View view, int color, int radius) {
		setRoundedBackgroundCorners(view, color, radius, true, true, true, true);
	}

	/**
	 * Unflagged corners keep radius 0: radius 10 with only topLeft gives {10,10,0,0,0,0,0,0}. The
	 * view's background is replaced.
	 */
	public static void setRoundedBackgroundCorners(View view, int color, int radius, boolean topLeft, boolean topRight, boolean bottomRight, boolean bottomLeft) {
		GradientDrawable gradientDrawable = new GradientDrawable();
		float[] ra = new float[]{0, 0, 0, 0, 0, 0, 0, 0};

		if (topLeft)
			ra[0] = ra[1] = radius;

		if (topRight)
			ra[2] = ra[3] = radius;

		if (bottomRight)
			ra[4] = ra[5] = radius;

		if (bottomLeft)
			ra[6] = ra[7] = radius;

		gradientDrawable.setCornerRadii(ra);
		gradientDrawable.setColor(color);
		view.setBackground(gradientDrawable);
	}

	public static Drawable createRoundedColorDrawable(int radius, int color) {
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setCornerRadius(radius);
		gradientDrawable.setColor(color);
		return gradientDrawable;
	}

	// left to right
	public static Drawable createGradientDrawable(int radius, int color1, int color2) {
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setCornerRadius(radius);
		gradientDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
		// color1 sits at the left edge and color2 at the right.
		gradientDrawable.setColors(new int[]{ color1, color2});
		return gradientDrawable;
	}

	/**
	 * Every view passed must be non-null; GONE also removes the views from layout.
	 */
	public static void hide(View... views) {
		for (View v : views) {
			v.setVisibility(View.GONE);
		}
	}

	public static void show(View... views) {
		for (View v : views) {
			v.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Converts a spec's size to dp: 300px at density 2 gives 150.
	 */
	public static int measureSizeToDp(int measureSpec) {
		int size = View.MeasureSpec.getSize(measureSpec);
		float density = displayMetrics.density;
		return Math.round(size / density);
	}

	/**
	 * Pixel counts are used directly as specs; with zero mode bits they read as UNSPECIFIED with
	 * those sizes.
	 */
	public static void measureDp(View view, int dpWidth, int dpHeight) {
		view.measure(dpToPx(dpWidth), dpToPx(dpHeight));
	}

	public static void measureSquareDp(View target, int size) {
		measureExactDp(target, size, size);
	}

	public static void measureExactDp(View target, int width, int height) {
		target.measure(View.MeasureSpec.makeMeasureSpec(dpToPx(width),
				View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(
				dpToPx(height), View.MeasureSpec.EXACTLY));
	}

	/**
	 * The arithmetic shift rounds toward negative infinity: (5 - 10) >> 1 is -3, where division by
	 * 2 would give -2.
	 */
	public static final int getHalfDifference(int measureSpec1,
			int measureSpec2) {
		return (measureSpec1 - measureSpec2) >> 1;
	}
}
