/*
 * Draws a prize wheel and turns spins and taps into slot numbers. The setters only store values.
 * build() then derives the sector count and the per-sector angle and decodes the images, so it
 * must run after the setters and before drawing or spinning. rotateTo animates the shared rotation
 * field; onDraw applies that field to the whole face, and onTouchEvent subtracts it to find the
 * tapped sector. Spin results reach RotateListener and taps reach PrizeClickListener.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.List;

/**
 * Prize wheel. Sector i (0-based) has its middle at i * 360 / typeNum degrees clockwise from the
 * top, where the pointer is; a tapped slot is 1-based (slot = sector + 1) and slot 0 is the start
 * button in the middle, while a spin's slot counts the other way round (slot 1 is sector 0, slot 2
 * the last sector; LotteryView turns the server's position into it). Type 1 paints the sectors in
 * colors; other types show mainImgRes as the face.
 * huanImgRes, when set, is drawn as the ring over the whole view.
 */
public class WheelView extends View {

    public interface PrizeClickListener {
        void onPrizeClick(int prizeIndex, String text);
    }

    // The start button of LuckyWheelView is 120dp wide on a 340dp wheel.
    private static final float CENTER_RATIO = 120f / 340f;
    /**
     * With a ring image, the face shrinks to 90% of half the smaller side, so the ring drawn over
     * the full view frames it.
     */
    private static final float RING_RATIO = 0.9f;

    private int type = 1;
    private int typeNum;
    /**
     * Full turns added to every spin before it reaches its target.
     */
    private int minTimes = 3;
    private int varTime = 1000;
    private String[] deses;
    private List<Bitmap> icons;
    private Integer[] colors;
    /**
     * 0 means no image; build unboxes these values, so they must not be null.
     */
    private Integer mainImgRes = 0;
    private Integer huanImgRes = 0;
    private float textSize = UiUtils.dpToPx(13);
    private int textColor = 0xFFFFFFFF;

    private Bitmap mainImage;
    private Bitmap ringImage;
    /**
     * Degrees per sector; it stays 360 until build finds at least one sector.
     */
    private float step = 360;
    /**
     * The face's clockwise rotation in degrees; after each spin it is brought back into 0..360.
     */
    private float rotation;
    private ValueAnimator animator;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private RotateListener rotateListener;
    private PrizeClickListener prizeClickListener;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRotateListener(RotateListener rotateListener) {
        this.rotateListener = rotateListener;
    }

    public void setOnClickPrizeRegionListener(PrizeClickListener prizeClickListener) {
        this.prizeClickListener = prizeClickListener;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTypeNum(int typeNum) {
        this.typeNum = typeNum;
    }

    public void setMinTimes(int minTimes) {
        this.minTimes = minTimes;
    }

    /**
     * Milliseconds the spin takes for each full turn.
     */
    public void setVarTime(int varTime) {
        this.varTime = varTime;
    }

    public void setDeses(String[] deses) {
        this.deses = deses;
    }

    public void setIcons(List<Bitmap> icons) {
        this.icons = icons;
    }

    public void setColors(Integer[] colors) {
        this.colors = colors;
    }

    public void setMainImgRes(Integer mainImgRes) {
        this.mainImgRes = mainImgRes;
    }

    public void setHuanImgRes(Integer huanImgRes) {
        this.huanImgRes = huanImgRes;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * Applies the values set so far; without a typeNum the number of descriptions is used.
     */
    public void build() {
        // A positive typeNum set earlier is kept, even when the number of descriptions differs.
        if (typeNum <= 0 && deses != null) {
            typeNum = deses.length;
        }
        // For example, typeNum 8 gives step 45.
        step = typeNum > 0 ? 360f / typeNum : 360;
        // Images are decoded only here, so changed resource ids take effect at the next build.
        mainImage = mainImgRes != 0 ? BitmapFactory.decodeResource(getResources(), mainImgRes) : null;
        ringImage = huanImgRes != 0 ? BitmapFactory.decodeResource(getResources(), huanImgRes) : null;
        invalidate();
    }

    /**
     * Spins at least minTimes turns and stops with slot pos (sector (1 - pos) mod typeNum) under
     * the pointer, then reports pos and its description to the RotateListener.
     */
    public void rotateTo(final int pos) {
        if (typeNum <= 0) {
            return;
        }
        // Cancelling marks the old spin canceled, so it reports no result.
        if (animator != null) {
            animator.cancel();
        }
        // Java's % keeps the sign of the dividend, so the outer "+ typeNum) % typeNum" keeps the
        // sector non-negative. With typeNum 8, pos 1 gives sector 0, pos 2 gives sector 7 and pos
        // 0 gives sector 1.
        final int sector = ((1 - pos) % typeNum + typeNum) % typeNum;
        float start = rotation % 360;
        // Turning the face clockwise by this many degrees brings the sector's middle, at sector *
        // step, to the top. With step 45 and sector 7 the target is 45, because 315 + 45 = 360.
        float target = (360 - sector * step) % 360;
        // The forward distance to the target, in 0..360, plus minTimes full turns. With start 100,
        // target 45 and minTimes 3: 305 + 1080 = 1385.
        float delta = ((target - start) % 360 + 360) % 360 + minTimes * 360;

        animator = ValueAnimator.ofFloat(start, start + delta);
        // Duration grows with distance; 1385 degrees at 1000 ms per turn lasts about 3847 ms.
        animator.setDuration((long) (delta / 360 * varTime));
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rotation = (float) animation.getAnimatedValue();
                invalidate();
                if (rotateListener != null) {
                    rotateListener.onAnimationUpdate(animation);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // Each spin has its own flag, so cancelling one spin does not silence the next.
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // onAnimationEnd also follows a cancel, so a spin stopped midway is normalized
                // too.
                rotation = rotation % 360;
                if (!canceled && rotateListener != null) {
                    // Reports the slot that was asked for, together with the description of the
                    // sector now under the pointer.
                    rotateListener.onResult(pos, getDescription(sector));
                }
            }
        });
        animator.start();
    }

    private String getDescription(int sector) {
        // Null when there are fewer descriptions than sectors.
        return deses != null && sector < deses.length ? deses[sector] : null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming the down event makes the view receive the matching up event.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        // Moves, cancels and taps with no listener get the default View handling.
        if (event.getAction() != MotionEvent.ACTION_UP || prizeClickListener == null) {
            return super.onTouchEvent(event);
        }
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        double distance = Math.sqrt(dx * dx + dy * dy);
        // Taps outside the circle inscribed in the view are not consumed.
        if (distance > radius) {
            return false;
        }
        // The start button covers about 35% of the radius. Taps there, or on a wheel with no
        // sectors, report slot 0.
        if (distance <= radius * CENTER_RATIO || typeNum <= 0) {
            prizeClickListener.onPrizeClick(0, null);
            return true;
        }
        // Clockwise angle from the top, on the wheel as it now stands.
        double angle = Math.toDegrees(Math.atan2(dy, dx)) + 90 - rotation;
        // atan2 measures from the +x axis with y pointing down, so adding 90 puts zero at the top.
        // Subtracting rotation undoes the face's turn, and the double % brings the angle into
        // 0..360.
        angle = (angle % 360 + 360) % 360;
        // Adding half a step rounds to the nearest sector middle, and % typeNum folds angles near
        // 360 back to sector 0. With step 45, angle 350 gives (350 + 22.5) / 45 = 8, and 8 % 8 =
        // 0.
        int sector = (int) ((angle + step / 2) / step) % typeNum;
        prizeClickListener.onPrizeClick(sector + 1, getDescription(sector));
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) * (ringImage != null ? RING_RATIO : 1);

        canvas.save();
        // Sectors, icons and texts turn together; the ring is drawn after the restore, so it does
        // not turn.
        canvas.rotate(rotation, cx, cy);
        rect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Colours repeat when there are fewer colours than sectors, and a null colour paints
        // transparent.
        if (type == 1 && colors != null && colors.length > 0) {
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < typeNum; i++) {
                Integer color = colors[i % colors.length];
                paint.setColor(color != null ? color : 0);
                // drawArc counts clockwise from three o'clock, so -90 is the top. Starting half a
                // step earlier centres sector i on i * step; with step 45, sector 0 spans -112.5
                // to -67.5.
                canvas.drawArc(rect, -90 - step / 2 + i * step, step, true, paint);
            }
        } else if (mainImage != null) {
            canvas.drawBitmap(mainImage, null, rect, paint);
        }

        if (icons != null) {
            // Each icon is fitted to a square of 30% of the radius, centred at 55% of the radius
            // along its sector's middle.
            float iconSize = radius * 0.3f;
            for (int i = 0; i < icons.size() && i < typeNum; i++) {
                Bitmap icon = icons.get(i);
                // The icons come turned by their sector's angle (LuckyWheelView.rotateBitmaps).
                double theta = Math.toRadians(i * step);
                float x = cx + (float) (radius * 0.55f * Math.sin(theta));
                float y = cy - (float) (radius * 0.55f * Math.cos(theta));
                float scale = iconSize / Math.max(icon.getWidth(), icon.getHeight());
                float w = icon.getWidth() * scale / 2;
                float h = icon.getHeight() * scale / 2;
                canvas.drawBitmap(icon, null, new RectF(x - w, y - h, x + w, y + h), paint);
            }
        }

        if (deses != null) {
            paint.setColor(textColor);
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.CENTER);
            // Only the first typeNum descriptions are drawn, and null entries are skipped.
            for (int i = 0; i < deses.length && i < typeNum; i++) {
                if (deses[i] == null) {
                    continue;
                }
                canvas.save();
                canvas.rotate(i * step, cx, cy);
                // The canvas is turned by the sector's angle, so text drawn straight up near the
                // rim, at 78% of the radius, lands on the sector's middle.
                canvas.drawText(deses[i], cx, cy - radius * 0.78f, paint);
                canvas.restore();
            }
        }
        canvas.restore();

        if (ringImage != null) {
            // Stretched over the view's full bounds, outside the rotation.
            canvas.drawBitmap(ringImage, null, new Rect(0, 0, getWidth(), getHeight()), paint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A spin cancelled on detach reports no result.
        if (animator != null) {
            animator.cancel();
        }
    }
}
