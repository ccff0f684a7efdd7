/*
 * Draws an HSV color picker made of a horizontal hue bar above a saturation/value box, and keeps
 * the chosen color as three floats: hue, saturation and value. onSizeChanged lays out both
 * rectangles from the view size, margins and padding and clears the cached gradients. onDraw then
 * paints the bar and the box, with trackers placed from the current HSV values. Touch and
 * trackball input turn positions or deltas back into HSV through the inverse coordinate helpers,
 * store the result, notify the listener with the packed color and invalidate. onSizeChanged must
 * run before drawing or touch handling, since both read the laid-out rectangles.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
    private Paint svPaint;
    private Paint ringPaint;
    private Paint huePaint;
    private Paint trackerPaint;
    private Paint borderPaint;
    private Shader valueShader;
    private Shader saturationShader;
    private Shader hueShader;
    private RectF svRect;
    private RectF hueRect;
    /**
     * Together with saturation and value 0 this starts as black; hue 360 puts the hue tracker at
     * the left edge of the bar.
     */
    private float hue = 360.0F;
    private float saturation = 0.0F;
    private float value = 0.0F;
    private int borderColor = -9539986;
    private int margin;
    private int hueBarHeight;
    private int svBoxHeight;
    private int borderWidth;
    private int sliderTrackerColor = -14935012;
    private int thumbRadius;
    private int trackerPadding;
    private int trackerWidth;
    private RectF bounds;
    /**
     * 0 means the saturation/value box is being driven and 1 the hue bar; handleTouch sets it and
     * onTrackballEvent reads it to choose what trackball motion changes.
     */
    private int dragMode = 0;
    private ColorPickerView.OnColorChangedListener listener;
    /**
     * Where the current touch gesture began, or null outside a gesture; handleTouch routes the
     * whole gesture by this point, so a drag that starts on the hue bar keeps changing hue even
     * after the finger leaves the bar.
     */
    private Point touchPoint = null;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickerView(Context context, AttributeSet attrs,
                           int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initialize();
    }

    private void initialize() {
        // Draws in a software layer, so the ComposeShader built in drawSvBox is rendered by the
        // software pipeline.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.borderWidth = 0;
        // Sizes are given in dp and converted to pixels once here; onMeasure and onSizeChanged
        // build the layout from these pixel values.
        this.hueBarHeight = UiUtils.dpToPx(36);
        this.thumbRadius = UiUtils.dpToPx(5);
        this.trackerPadding = UiUtils.dpToPx(1);
        this.margin = UiUtils.dpToPx(8);
        this.svBoxHeight = UiUtils.dpToPx(132);
        this.trackerWidth = UiUtils.dpToPx(8);
        this.initPaints();
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
    }

    private void initPaints() {
        this.svPaint = new Paint();
        this.ringPaint = new Paint();
        this.huePaint = new Paint();
        this.trackerPaint = new Paint();
        this.borderPaint = new Paint();
        this.ringPaint.setStyle(Paint.Style.STROKE);
        // borderWidth is 0 at this point, so the thumb rings get a zero stroke width, which
        // Android draws as a one-pixel hairline.
        this.ringPaint.setStrokeWidth((float) (2 * this.borderWidth));
        this.ringPaint.setAntiAlias(true);
        this.trackerPaint.setColor(this.sliderTrackerColor);
        this.trackerPaint.setStyle(Paint.Style.STROKE);
        this.trackerPaint.setStrokeWidth((float) UiUtils.dpToPx(2));
        this.trackerPaint.setAntiAlias(true);
    }

    /**
     * Index 0 holds hue 360 and index 360 holds hue 0, all at full saturation and value; the
     * gradient spreads them evenly, so the bar's colors agree with xToHue and hueToPoint.
     */
    private int[] createHueColors() {
        int[] colors = new int[361];
        int index = 0;

        // Hues run from 360 down to 0 across the bar
        for (int hue = colors.length - 1; hue >= 0; --hue, ++index) {
            colors[index] = Color.HSVToColor(new float[]{(float) hue, 1.0F, 1.0F});
        }

        return colors;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Stops ancestors such as scrolling containers from intercepting the gesture, so a drag
        // inside the picker is not taken over by a parent scroll.
        this.getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(event);
    }


    /**
     * Trackball events report relative motion: in box mode saturation moves by x/50 and value by
     * −y/50, and in hue mode hue moves by −10·x, each clamped to its range. For example,
     * saturation 0.50 with x = 5 becomes 0.60, and hue 180 with x = 2 becomes 160.
     */
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        boolean handled = false;
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            switch (this.dragMode) {
                case 0:
                    float newSaturation = this.saturation + x / 50.0F;
                    float newValue = this.value - y / 50.0F;
                    if (newSaturation < 0.0F) {
                        newSaturation = 0.0F;
                    } else if (newSaturation > 1.0F) {
                        newSaturation = 1.0F;
                    }

                    if (newValue < 0.0F) {
                        newValue = 0.0F;
                    } else if (newValue > 1.0F) {
                        newValue = 1.0F;
                    }

                    this.saturation = newSaturation;
                    this.value = newValue;
                    handled = true;
                    break;
                case 1:
                    float newHue = this.hue - x * 10.0F;
                    if (newHue < 0.0F) {
                        newHue = 0.0F;
                    } else if (newHue > 360.0F) {
                        newHue = 360.0F;
                    }

                    this.hue = newHue;
                    handled = true;
            }
        }

        // Only a handled move notifies the listener and redraws; any other trackball action goes
        // to the default handling.
        if (handled) {
            if (this.listener != null) {
                this.listener.onColorChanged(Color.HSVToColor(new float[]{this.hue, this.saturation, this.value}));
            }

            this.invalidate();
            return true;
        } else {
            return super.onTrackballEvent(event);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        // Other actions, such as ACTION_CANCEL, leave touchPoint unchanged and count as not
        // handled.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.touchPoint = new Point((int) event.getX(), (int) event.getY());
                handled = this.handleTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                handled = this.handleTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                // Clearing the start point before handleTouch makes it return false, so lifting
                // the finger neither moves a tracker nor notifies the listener, and the event
                // falls through to the default View handling.
                this.touchPoint = null;
                handled = this.handleTouch(event);
        }

        if (handled) {
            if (this.listener != null) {
                this.listener.onColorChanged(Color.HSVToColor(new float[]{this.hue, this.saturation, this.value}));
            }

            this.invalidate();
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    private boolean handleTouch(MotionEvent event) {
        if (this.touchPoint == null) {
            return false;
        } else {
            int startX = this.touchPoint.x;
            int startY = this.touchPoint.y;
            boolean handled = false;
            // The hue bar is tested first. A start point outside both rectangles, for example in a
            // margin, leaves the color unchanged and returns false.
            if (this.hueRect.contains((float) startX, (float) startY)) {
                this.dragMode = 1;
                this.hue = this.xToHue(event.getX());
                handled = true;
            } else if (this.svRect.contains((float) startX, (float) startY)) {
                this.dragMode = 0;
                // The current position, not the start point, sets the values; pointToSv clamps it
                // into the box.
                float[] newsv = this.pointToSv(event.getX(), event.getY());
                this.saturation = newsv[0];
                this.value = newsv[1];
                handled = true;
            }

            return handled;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Width is taken as offered, whatever the spec mode. Height is fixed at three margins plus
        // the bar and box heights: 8+8+8+36+132 = 192 dp.
        this.setMeasuredDimension(width, 3 * this.margin + this.hueBarHeight + this.svBoxHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw,
                                 int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // bounds is the view inset on each side by the margin plus padding; the bar sits at its
        // top and the box one margin below the bar.
        this.bounds = new RectF();
        this.bounds.left = (float) (this.margin + this.getPaddingLeft());
        this.bounds.right = (float) (w - this.margin - this.getPaddingRight());
        this.bounds.top = (float) (this.margin + this.getPaddingTop());
        this.bounds.bottom = (float) (h - this.margin - this.getPaddingBottom());
        this.layoutHueRect();
        this.layoutSvRect();
        // Clearing the cached shaders makes drawHueBar and drawSvBox rebuild them from the new
        // rectangle coordinates on the next draw.
        this.hueShader = null;
        this.valueShader = null;
    }

    private void layoutHueRect() {
        this.hueRect = new RectF(this.bounds.left, this.bounds.top, this.bounds.right, this.bounds.top + (float) this.hueBarHeight);
    }

    private void layoutSvRect() {
        this.svRect = new RectF(this.bounds.left, this.hueRect.bottom + (float) this.margin, this.bounds.right, this.hueRect.bottom + (float) this.margin + (float) this.svBoxHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn while the inset area has no positive width or height, which happens
        // when margins and padding use up the view.
        if (!(this.bounds.width() <= 0.0F) && !(this.bounds.height() <= 0.0F)) {
            this.drawHueBar(canvas);
            this.drawSvBox(canvas);
        }
    }

    private void drawHueBar(Canvas canvas) {
        RectF rect = this.hueRect;
        this.borderPaint.setColor(this.borderColor);
        // borderPaint fills the rectangle grown by borderWidth on each side before the gradient is
        // drawn over it; with borderWidth 0 the gradient covers that fill completely.
        canvas.drawRect(rect.left - (float) this.borderWidth, rect.top - (float) this.borderWidth, rect.right + (float) this.borderWidth, rect.bottom + (float) this.borderWidth, this.borderPaint);
        // Built on the first draw after a size change and then reused, with its endpoints taken
        // from hueRect at that moment.
        if (this.hueShader == null) {
            this.hueShader = new LinearGradient(rect.left, rect.top, rect.right, rect.top, this.createHueColors(), null, Shader.TileMode.CLAMP);
            this.huePaint.setShader(this.hueShader);
        }

        canvas.drawRect(rect, this.huePaint);
        // The tracker is a rounded outline trackerWidth wide, centered on the hue's x position and
        // reaching trackerPadding above and below the bar.
        Point point = this.hueToPoint(this.hue);
        RectF r = new RectF();
        r.left = (float) (point.x - this.trackerWidth / 2);
        r.right = (float) (point.x + this.trackerWidth / 2);
        r.top = rect.top - (float) this.trackerPadding;
        r.bottom = rect.bottom + (float) this.trackerPadding;
        canvas.drawRoundRect(r, 2.0F, 2.0F, this.trackerPaint);
    }

    private void drawSvBox(Canvas canvas) {
        RectF rect = this.svRect;
        this.borderPaint.setColor(this.borderColor);
        canvas.drawRect(rect.left - (float) this.borderWidth, rect.top - (float) this.borderWidth, rect.right + (float) this.borderWidth, rect.bottom + (float) this.borderWidth, this.borderPaint);
        // The vertical white-to-black gradient depends only on the rectangle, so it is kept until
        // the next size change.
        if (this.valueShader == null) {
            this.valueShader = new LinearGradient(rect.left, rect.top, rect.left, rect.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        }

        // The horizontal gradient from white to the pure hue changes with hue, so it is rebuilt on
        // every draw. Multiplying it by the vertical gradient gives white at the top left, the
        // pure hue at the top right and black along the bottom.
        int rgb = Color.HSVToColor(new float[]{this.hue, 1.0F, 1.0F});
        this.saturationShader = new LinearGradient(rect.left, rect.top, rect.right, rect.top, Color.WHITE, rgb, Shader.TileMode.CLAMP);
        Shader mix = new ComposeShader(this.valueShader, this.saturationShader, PorterDuff.Mode.MULTIPLY);
        this.svPaint.setShader(mix);
        canvas.drawRect(rect, this.svPaint);
        // The thumb is two concentric rings centered on the current saturation and value: a black
        // ring 1 dp inside a lighter outer ring.
        Point p = this.svToPoint(this.saturation, this.value);
        this.ringPaint.setColor(Color.BLACK);
        canvas.drawCircle((float) p.x, (float) p.y, (float) (this.thumbRadius - UiUtils.dpToPx(1)), this.ringPaint);
        this.ringPaint.setColor(-2236963);
        canvas.drawCircle((float) p.x, (float) p.y, (float) this.thumbRadius, this.ringPaint);
    }

    /**
     * Inverse of xToHue: hue 360 maps to the left edge and 0 to the right. With a 300-pixel bar,
     * hue 270 gives left + (300 − 225) = left + 75.
     */
    private Point hueToPoint(float hueValue) {
        RectF rect = this.hueRect;
        float width = rect.width();
        Point point = new Point();
        point.x = ((int) (rect.left + (width - hueValue * width / 360.0F)));
        point.y = ((int) rect.top);
        return point;
    }

    /**
     * Saturation grows to the right and value grows upward, so value 1 is the top edge. With a
     * 200×100 box, saturation 0.25 and value 0.75 give (left + 50, top + 25); the int casts
     * truncate.
     */
    private Point svToPoint(float sat, float val) {
        RectF rect = this.svRect;
        float height = rect.height();
        float width = rect.width();
        Point point = new Point();
        point.x = ((int) (rect.left + sat * width));
        point.y = ((int) (rect.top + (1.0F - val) * height));
        return point;
    }

    /**
     * Clamps the point into svRect and divides the offsets by the box size, so both results stay
     * in [0, 1]. A point above and left of the box gives saturation 0 and value 1. With a 200×100
     * box, (left + 50, top + 25) gives 0.25 and 0.75.
     */
    private float[] pointToSv(float x, float y) {
        RectF rect = this.svRect;
        float[] sv = new float[2];
        float width = rect.width();
        float height = rect.height();
        float offsetX;
        if (x < rect.left) {
            offsetX = 0.0F;
        } else if (x > rect.right) {
            offsetX = width;
        } else {
            offsetX = x - rect.left;
        }

        float offsetY;
        if (y < rect.top) {
            offsetY = 0.0F;
        } else if (y > rect.bottom) {
            offsetY = height;
        } else {
            offsetY = y - rect.top;
        }

        sv[0] = (1.0F / width * offsetX);
        sv[1] = (1.0F - 1.0F / height * offsetY);
        return sv;
    }

    /**
     * Clamps x into the bar and scales the offset to degrees counted down from 360. With a
     * 300-pixel bar, x = left + 75 gives 360 − 90 = 270; points left or right of the bar give 360
     * or 0.
     */
    private float xToHue(float x) {
        RectF rect = this.hueRect;
        float width = rect.width();
        float offsetX;
        if (x < rect.left) {
            offsetX = 0.0F;
        } else if (x > rect.right) {
            offsetX = width;
        } else {
            offsetX = x - rect.left;
        }

        return 360.0F - offsetX * 360.0F / width;
    }

    public void setOnColorChangedListener(ColorPickerView.OnColorChangedListener listener) {
        this.listener = listener;
    }

    public void setBorderColor(int color) {
        this.borderColor = color;
        this.invalidate();
    }

    public int getBorderColor() {
        return this.borderColor;
    }

    /**
     * Rebuilds the packed color from the stored HSV; HSVToColor makes it fully opaque.
     */
    public int getColor() {
        return Color.HSVToColor(new float[]{this.hue, this.saturation, this.value});
    }

    /**
     * Updates the picker without calling the listener.
     */
    public void setColor(int color) {
        this.setColorAndNotify(color, false);
    }

    /**
     * The alpha of the argument is dropped by the HSV split, and the listener receives the color
     * rebuilt from HSV rather than the argument itself.
     */
    public void setColorAndNotify(int color, boolean notify) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        this.hue = hsv[0];
        this.saturation = hsv[1];
        this.value = hsv[2];
        if (notify && this.listener != null) {
            this.listener.onColorChanged(Color.HSVToColor(new float[]{this.hue, this.saturation, this.value}));
        }

        this.invalidate();
    }

    /**
     * trackerPaint took its color only once, in initPaints, so it has to be updated here as well
     * as the field.
     */
    public void setSliderTrackerColor(int color) {
        this.sliderTrackerColor = color;
        this.trackerPaint.setColor(this.sliderTrackerColor);
        this.invalidate();
    }

    public int getSliderTrackerColor() {
        return this.sliderTrackerColor;
    }

    /**
     * Receives the packed color after a handled touch or trackball change, or after
     * setColorAndNotify with notify set.
     */
    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }
}
