/*
 * Shows an avatar with an optional decorative background image, both stacked in one frame. The
 * avatar fills the frame and is loaded through loadAvatar or setImageResource. The background is
 * sized larger than the frame and placed by the helper, so it can reach past the frame's edges;
 * that is why clipping is turned off here and on the parent once attached. loadBackgroundImage
 * loads the background and toggles its visibility, while clearImages cancels loads and blanks both
 * images.
 */
package cn.fenbedex.talkmoment.home.user;

import unnamed.StringUtils;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import unnamed.ClickGuard;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.ImageLoadHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import unnamed.UiUtils;

// 定制头像显示
public class AvatarFrameView extends FrameLayout {
    public ImageView avatarImage;
    public ImageView backgroundImage;

    public AvatarFrameView(@NonNull Context context) {
        super(context);

        // Lets the oversized background draw past this frame's edges.
        setClipChildren(false);

        avatarImage = new ImageView(context);
        addView(avatarImage);

        backgroundImage = new ImageView(context);
        // The background stays hidden until a non-empty URL is loaded.
        backgroundImage.setVisibility(GONE);
        addView(backgroundImage);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The parent is only known once attached, so its clipping is switched off here; otherwise
        // the parent would cut off the background where it extends beyond this frame.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).setClipChildren(false);
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        UiUtils.measureExact(avatarImage, width, height);
        // The background scales from the frame size: a 78 by 78 px frame gives a 100 by 118 px
        // background.
        UiUtils.measureExact(backgroundImage, Math.round(width * 100.00f / 78.00f), Math.round(height * 118.00f / 78.00f));

        setMeasuredDimension(width, height);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.centerIn(avatarImage, this);
        // The offset is minus 30/78 of the frame height, e.g. -30 px for a 78 px high frame.
        UiUtils.alignHorizontally(backgroundImage, this, -Math.round(getMeasuredHeight() * 30.00f / 78.00f));
    }


    public void clearImages() {
        // Cancels pending loads first so a late request cannot repaint the views after they are
        // blanked.
        ImageLoadHelper.clearImage(avatarImage);
        ImageLoadHelper.clearImage(backgroundImage);

        avatarImage.setImageDrawable(null);
        backgroundImage.setImageDrawable(null);
    }

    public void loadBackgroundImage(String url) {
        Context context = getContext();

        if (ClickGuard.isContextDestroyed(context)) {
            return;
        }

        // Drops any earlier request so a slower, stale load cannot overwrite the new one.
        ImageLoadHelper.clearImage(backgroundImage);
        backgroundImage.setImageDrawable(null);

        if (StringUtils.isEmpty(url)) {
            backgroundImage.setVisibility(GONE);
            return;
        }

        backgroundImage.setVisibility(VISIBLE);

        RequestOptions requestOpt = (new RequestOptions())
                .diskCacheStrategy(DiskCacheStrategy.ALL);

        // DiskCacheStrategy.ALL keeps both the original and the transformed image on disk.
        Glide.with(context)
                .load(url)
                .apply(requestOpt)
                .into(backgroundImage);
    }

    public void loadAvatar(String url, int defaultImageResource) {
        ImageLoadHelper.loadRoundedImage(avatarImage, url, defaultImageResource);
    }

    public void setImageResource(int resource) {
        avatarImage.setImageResource(resource);
    }
}
