/*
 * Shows a horizontal strip of four square cover thumbnails, taken from a JSON array of image or
 * video entries. setModel parses the first four entries into CoverImageItem tiles and stays hidden
 * unless all four produce a URL. The outer onMeasure and onLayout size every tile to a quarter of
 * the width, minus the gaps, and place the tiles left to right. Each tile keeps its URL and only
 * starts the Glide load when it is attached. recycleChildren clears loaded images before the tiles
 * are replaced.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import unnamed.StringUtils;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ClickGuard;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.ImageLoadHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class CoverImageGrid extends FrameLayout {

    /**
     * Gap between tiles in pixels. onMeasure and onLayout both use it, so the tile size and the
     * tile positions agree.
     */
    int spacing = UiUtils.dpToPx(2);

    public CoverImageGrid(@NonNull Context context) {
        super(context);
        setVisibility(GONE);

    }

    /**
     * On null or empty input the grid is hidden, but any tiles from an earlier call stay attached.
     * Only a later call that succeeds replaces them.
     */
    public void setModel(JSONArray images) {
        if (images == null || images.length() == 0) {
            setVisibility(GONE);
            return;
        }
        ArrayList<CoverImageItem> image_list = new ArrayList<>();

        // Only indexes 0 to 3 are read, so entries after the fourth never make up for a bad
        // earlier one.
        int image_count = Math.min(4, images.length());

        for (int index = 0; index < image_count; index++) {
            CoverImageItem item = new CoverImageItem(getContext());
            // Any failure for an entry drops only that entry and the loop goes on. Failures
            // include a value that is not valid JSON text, or a video entry without a cover_img
            // object or its src.
            try {
                String raw = images.getString(index);
                JSONObject json = new JSONObject(raw);
                // An entry without "src" is treated as a video. Its cover_img thumb is used if
                // non-empty, then its src, and the play icon is shown.
                if (!json.has("src")) { //video type
                    JSONObject cover = json.getJSONObject("cover_img");
                    String src = cover.getString("src");
                    String thumb = cover.optString("thumb");
                    if (!StringUtils.isEmpty(thumb)) {
                        item.setImage(thumb, true);
                        image_list.add(item);
                    } else if (!StringUtils.isEmpty(src)) {
                        item.setImage(src, true);
                        image_list.add(item);
                    }
                } else {
                    String src = json.optString("src");
                    // An image entry with an empty src is skipped even when it has a thumb. When
                    // both are set, the thumb is used.
                    if (StringUtils.isEmpty(src)) {
                        continue;
                    }
                    String thumb = json.optString("thumb");
                    if (StringUtils.isEmpty(thumb)) {
                        item.setImage(src, false);
                    } else {
                        item.setImage(thumb, false);
                    }
                    image_list.add(item);
                }
            } catch (Exception e) {
            }
        }

        // Four usable entries are required. For example, with six entries where index 1 fails,
        // only three tiles are built, because indexes 4 and 5 are never read, so the grid hides.
        if (image_list.size() < 4) {
            setVisibility(GONE);
            return;
        }
        // Clears the old tiles' images before they are detached, so their ImageViews release what
        // Glide loaded.
        recycleChildren();
        removeAllViews();
        setVisibility(VISIBLE);
        Iterator<CoverImageItem> it = image_list.iterator();
        while (it.hasNext()) {
            CoverImageItem item = it.next();
            addView(item);
        }
    }

    /**
     * Clears the image of each CoverImageItem child through ImageLoadHelper. Any other child type
     * is skipped.
     */
    public void recycleChildren() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof CoverImageItem) {
                ((CoverImageItem) child).recycle();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = View.MeasureSpec.getSize(widthMeasureSpec);
        // Four squares and three gaps fill the width. For example, with w = 1000 and spacing = 4,
        // h = (1000 - 12) / 4 = 247.
        int h = (w - 3 * spacing) / 4;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            UiUtils.measureExact(child, h, h);
        }
        // The strip is exactly one tile high, whatever height the parent offered.
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Tiles are placed at x = 0, 251, 502 and 753 for the example above. Each step is the
            // tile width plus the gap.
            UiUtils.layoutAt(child, x, 0);
            x += child.getMeasuredWidth() + spacing;
        }
    }

    /**
     * A square tile that crops its image to fill it. A fixed-size play icon sits in the centre and
     * is shown only for video entries.
     */
    class CoverImageItem extends FrameLayout {

        private ImageView imageView;

        private View playIcon;

        private String imageUrl;

        public CoverImageItem(@NonNull Context context) {
            super(context);
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(imageView);

            playIcon = new View(context);
            playIcon.setBackgroundResource(R.drawable.media_play);
            addView(playIcon);
        }


        /**
         * Only stores the URL and sets the icon's visibility. The load happens in
         * onAttachedToWindow, so this must be called before the tile is added.
         */
        public void setImage(String imageUrl, boolean isVideo) {
            this.imageUrl = imageUrl;
            if(isVideo){
                playIcon.setVisibility(VISIBLE);
            }else{
                playIcon.setVisibility(GONE);
            }
        }

        public void recycle() {
            ImageLoadHelper.clearImage(imageView);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Runs on every attach, so a tile that is detached and attached again asks Glide
            // again. The full disk cache strategy and the placeholder apply each time.
            Glide.with(getContext())
                    .load(imageUrl)
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.expert_room_default_image))
                    .into(imageView);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = View.MeasureSpec.getSize(widthMeasureSpec);
            int h = View.MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(w, h);
            // The image fills the whole tile. The play icon is always 40dp square, whatever the
            // tile size.
            UiUtils.measureExact(imageView,w,h);
            UiUtils.measureExact(playIcon,UiUtils.dpToPx(40),UiUtils.dpToPx(40));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            UiUtils.layoutAt(imageView,0,0);
            // Centres the icon. If the tile is smaller than 40dp, the offsets go negative and the
            // icon overflows on both sides.
            UiUtils.layoutAt(playIcon,
                    (getMeasuredWidth() - playIcon.getMeasuredWidth())/2,
                    (getMeasuredHeight() - playIcon.getMeasuredHeight())/2);
        }
    }

}
