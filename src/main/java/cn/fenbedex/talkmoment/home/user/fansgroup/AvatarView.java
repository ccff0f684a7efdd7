/*
 * Draws a fan-group avatar: Glide loads the image into this ImageView, circle-cropped, and onDraw
 * may add two rings on top of it. The inner ring uses a white paint and the outer ring uses the
 * border color. The ring width comes from the size type given to the constructor. setAvatar loads
 * the image and sets the border color from the group's theme, and setShowBorder turns both rings
 * on or off.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import cn.fenbedex.corelib.core.utils.ColorUtils;
import cn.fenbedex.talkmoment.WaApplication;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

// 粉丝群头像

public class AvatarView extends ImageView {
    /**
     * Ring width in pixels, fixed by the constructor. The white paint is twice this wide.
     */
    private float strokeWidth;
    int borderColor = 0xFF117BFD;
    private Paint borderPaint;
    private Paint outerPaint;
    private boolean showBorder = true;

    /**
     * sizeType 0 gives 1 dp, 1 gives 1.5 dp, 2 gives 2 dp, and any other value falls back to 1.5
     * dp, the same as the one-argument constructor.
     */
    public AvatarView(Context context, int sizeType) {
        super(context);
        switch (sizeType) {
            case 0:
                strokeWidth = UiUtils.dpToPx(1);
                break;
            case 1:
                strokeWidth = UiUtils.dpToPxFloat(1.5f);
                break;
            case 2:
                strokeWidth = UiUtils.dpToPx(2);
                break;
            default:
                strokeWidth = UiUtils.dpToPxFloat(1.5f);
        }

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(strokeWidth);
        borderPaint.setColor(borderColor);

        outerPaint = new Paint();
        outerPaint.setAntiAlias(true);
        outerPaint.setColor(Color.WHITE);
        outerPaint.setStyle(Paint.Style.STROKE);
        // Drawn at double width and under the colored ring, so a white band stays visible between
        // the image and the colored edge.
        outerPaint.setStrokeWidth(2 * strokeWidth);
    }

    public AvatarView(Context context) {
        this(context, 1);
    }

    public void setAvatar(final FansGroup fansGroup, int radius) {
        loadAvatar(fansGroup.avatar, radius);
        setBorderColor(fansGroup.themeModel.getBgColor(), fansGroup.themeModel.getHighlightColor());
    }

    public void loadAvatar(String url, int radius) {
        // Returns before Glide is called when ClickGuard reports the view's context as destroyed.
        if (ClickGuard.isContextDestroyed(getContext())) {
            return;
        }
        // Loads at 80% of the target size, caches on disk, and shows the default group avatar
        // until the image arrives. The circle crop uses the application context and the given
        // radius.
        Glide.with(getContext()).load(url)
                .apply(new RequestOptions().placeholder(R.drawable.fansgroup_default_avatar).sizeMultiplier(0.8f)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .transform(new CircleCropTransformation(WaApplication.appContext, radius)))
                .into(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewParent parent = getParent();
        // Both rings reach 1 px beyond the view's half-height (see onDraw), so the parent stops
        // clipping its children and that pixel can show.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).setClipChildren(false);
        }
    }

    public void setShowBorder(boolean value) {
        showBorder = value;
        postInvalidate();
    }

    public boolean isShowBorder() {
        return showBorder;
    }

    public void setBorderColor(int color, int textColor) {
        outerPaint.setColor(Color.WHITE);
        // A color that ColorUtils.isLightColor reports as light is replaced by a fixed gray before
        // being stored and used for the ring.
        if (ColorUtils.isLightColor(color)) {
            color = 0xFFE5E5E5;
        }
        borderPaint.setColor(color);
        borderColor = color;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showBorder) {
            // Example with a height of 100 px and strokeWidth 4: the white ring has radius 47 and
            // width 8, covering 43 to 51. The colored ring has radius 49 and width 4, covering 47
            // to 51. That leaves white visible from 43 to 47.
            canvas.drawCircle(getMeasuredWidth() / 2.0f, getMeasuredHeight() / 2.0f, getMeasuredHeight() / 2.0f - strokeWidth + 1, outerPaint);
            canvas.drawCircle(getMeasuredWidth() / 2.0f, getMeasuredHeight() / 2.0f, getMeasuredHeight() / 2.0f - strokeWidth / 2.0f + 1, borderPaint);
        }
    }
}
