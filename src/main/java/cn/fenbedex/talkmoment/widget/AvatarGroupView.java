/*
 * Shows up to four circular avatar images in a row, each overlapping the one before it, followed
 * by a translucent badge with a member count that starts under the last visible avatar.
 * loadAvatars makes the first N image views visible and starts a Glide load into each of them.
 * onMeasure sizes the row from how many avatars are visible, so that visibility is the state that
 * links loading to layout. onLayout and draw then place the badge and a fixed drawable relative to
 * the end of that row.
 */
package cn.fenbedex.talkmoment.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import unnamed.CircleCropTransformation;
import unnamed.ImageLoadHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class AvatarGroupView extends FrameLayout{

    /**
     * Fixed at four slots, and onLayout positions exactly indexes 0 to 3.
     */
    private ImageView[] avatarViews = new ImageView[4];
    private TextView countView;
    /**
     * Side length in pixels of each square avatar, taken from the constructor's width argument. It
     * is also the unit for the overlap and for the badge's padding.
     */
    private final int avatarSize;
    private Drawable placeholder;

    public AvatarGroupView(@NonNull Context context,int width) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        this.avatarSize = width;
        // added last-to-first so the first avatar is drawn on top; the count badge sits under all but the last
        for (int i = avatarViews.length - 1; i >= 0; i--) {
            ImageView avatarView = new BorderImageView(getContext());
            avatarView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(avatarView);
            avatarView.setVisibility(GONE);
            avatarViews[i] = avatarView;

            if (i == avatarViews.length - 1) {
                countView = new TextView(getContext());
                countView.setTextSize(12);
                countView.setTextColor(0xffffffff);
                // A left padding of avatarSize plus 8dp keeps the text clear of the last avatar,
                // since the badge's left edge sits under that avatar.
                countView.setPadding(avatarSize + UiUtils.dpToPxRounded(8), 0, UiUtils.dpToPxRounded(8), 0);
                countView.setGravity(Gravity.CENTER_VERTICAL);
                GradientDrawable drawable = new GradientDrawable();
                // Radius pairs run top-left, top-right, bottom-right, bottom-left, so only the
                // left corners are rounded and the right edge stays square against the view's
                // edge.
                drawable.setCornerRadii(new float[]{
                    UiUtils.dpToPxRounded(12),
                    UiUtils.dpToPxRounded(12),
                    0f, 0f,
                    0f, 0f,
                    UiUtils.dpToPxRounded(12),
                    UiUtils.dpToPxRounded(12)
                });
                drawable.setColor(0x59000000);
                countView.setBackground(drawable);
                addView(countView);
            }
        }

        // draw() paints this on top of all children, over the slot of the last visible avatar.
        placeholder = getResources().getDrawable(R.drawable.avatar_so_on);
    }

    /**
     * Image view that paints a 1dp white circle outline after its content, framing the circular
     * avatar.
     */
    class BorderImageView extends ImageView {

        private float borderWidth = UiUtils.dpToPx(1);
        private Paint borderPaint = new Paint();
        public BorderImageView(Context context) {
            super(context);
            borderPaint.setAntiAlias(true);
            borderPaint.setColor(Color.WHITE);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(borderWidth);

        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The radius is half the height minus half the stroke width, so the outer edge of the
            // stroke stays inside the view's bounds.
            canvas.drawCircle(getMeasuredWidth() / 2f, getMeasuredHeight() / 2f, (getMeasuredHeight() - borderWidth) / 2f, borderPaint);
        }
    }

    public void setUrls(List<String> urls) {

        loadAvatars(urls, R.drawable.expert_room_default_avatar);
    }

    public void setMembersCount(int count) {

        countView.setText(""+count);
    }

    /**
     * An empty list returns at once and leaves the previous avatars as they were. Otherwise the
     * first min(size, 4) views become visible and load their URL, showing placeholderId while
     * loading, and the rest are hidden. Visible views are therefore always a prefix of the array.
     */
    public void loadAvatars(List<String> urls, int placeholderId) {

        int size = avatarSize;

        if (urls.size() == 0) {
            return;
        }

        for (int i = 0; i < avatarViews.length; i++) {
            if (i < urls.size()) {
                avatarViews[i].setVisibility(VISIBLE);
                Glide.with(getContext())

                    .load(urls.get(i))
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                        .transform(new CircleCropTransformation(getContext(),size))
                        .placeholder(placeholderId))
                    .into(avatarViews[(i)]);
            } else {
                avatarViews[(i)].setVisibility(GONE);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Each extra visible avatar adds about 0.83 of avatarSize, so neighbours overlap by about
        // a sixth. With avatarSize 60 and three avatars visible, width = 60 + 50 * 2 = 160.
        int width = (int)(avatarSize + avatarSize * 0.8333333333333334 * (getVisibleCount() - 1));
        int height = avatarSize;


        for (ImageView avatarView : avatarViews) {
            if (avatarView.getVisibility() == View.VISIBLE) {
                UiUtils.measureExact(avatarView, avatarSize, avatarSize);
            }
        }

        // A width spec of 0 is UNSPECIFIED, so the badge takes its natural width: its text plus
        // both paddings.
        countView.measure(0, MeasureSpec.makeMeasureSpec(avatarSize, MeasureSpec.EXACTLY));

        // The badge takes the place of the last avatar's width. With the 160px row and a 120px
        // badge, the measured width is 160 + 60 = 220, and onLayout puts the badge at 220 - 120 =
        // 100, which is the last visible avatar's left edge.
        setMeasuredDimension(width + (countView.getMeasuredWidth() - avatarSize), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // All four slots get fixed offsets whatever their visibility, and hidden ones are simply
        // not drawn.
        UiUtils.layoutAt(avatarViews[0], 0, 0);

        UiUtils.layoutAt(avatarViews[1], (int)(avatarSize * 0.8333333333333334), 0);

        UiUtils.layoutAt(avatarViews[2], avatarViews[1].getLeft() + (int)(avatarSize * 0.8333333333333334), 0);

        UiUtils.layoutAt(avatarViews[3], avatarViews[2].getLeft() + (int)(avatarSize * 0.8333333333333334), 0);

        UiUtils.layoutAt(countView, getMeasuredWidth() - countView.getMeasuredWidth(), 0);

    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Centres the drawable horizontally within the first avatarSize pixels of the badge, and
        // vertically within the view.
        int left = (countView.getLeft() + (avatarSize - placeholder.getMinimumWidth())/2);
        int top = (getMeasuredHeight() - placeholder.getMinimumHeight()) / 2;
        placeholder.setBounds(left,
            top,
            left + placeholder.getMinimumWidth(),
            top + placeholder.getMinimumHeight());
        placeholder.draw(canvas);
    }

    private int getVisibleCount() {
        int count = 0;
        for (ImageView view : avatarViews) {
            if (view.getVisibility() == VISIBLE) {
                count++;
            }
        }
        return count;
    }

    /**
     * Passes each of the four image views to ImageLoadHelper.clearImage, whether or not it is
     * visible.
     */
    public void recycleAvatars() {

        for (ImageView view : avatarViews) {

            ImageLoadHelper.clearImage(view);
        }
    }
}
