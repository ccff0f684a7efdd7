/*
 * Shows up to three media thumbnails for a fan group post in one row, or a placeholder text when
 * the data array is empty. setDatas parses each JSON entry into either a plain image cell or a
 * video cover cell with a play icon, and gives each cell a rounded background based on its
 * position. The cells then load their pictures after a delay through loadThumbnail. The itemCount
 * field is shared between setDatas, the corner shaping and the delayed loads, which read it when
 * they run. reset collapses the grid to a 1px height, and recycleImages clears loaded pictures
 * before children are dropped.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import unnamed.StringUtils;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.corelib.core.utils.ColorUtils;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.group.ListBridge;

import unnamed.ClickGuard;
import unnamed.ImageLoadHelper;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class FansGroupMediaGrid extends ViewGroup {

    /**
     * Space above the cells that is added to the measured height; setDatas sets it to 16dp and
     * reset sets it to 0, which makes onMeasure report a 1px height.
     */
    private int headerHeight;
    private int iconSize;
    private int cornerRadius;
    private int iconMargin;
    private boolean big = true;

    /**
     * Number of cells, used to pick corner shapes and load options; capped at 3, and set to 1 for
     * the empty placeholder.
     */
    private int itemCount = 1;

    private boolean editable;
    private ListBridge group;
    /**
     * Cell height, and the side length when there are three cells; recomputed on each onMeasure.
     */
    private int cellSize = 0;

    public FansGroupMediaGrid(Context context,ListBridge group, boolean editable) {
        super(context);

        this.group = group;
        this.editable = editable;

        headerHeight = UiUtils.dpToPx(40);
        iconSize = UiUtils.dpToPx(20);
        cornerRadius = UiUtils.dpToPx(8);
        iconMargin = UiUtils.dpToPx(2);
    }

    public void setIsBig(boolean big){
        this.big = big;
    }

    public void setDatas(JSONArray datas) {
        // Pictures are cleared while the old children are still attached, because removeAllViews
        // drops the only references this class holds to them.
        recycleImages();
        removeAllViews();

        // Provisional count, so cells built in the loop get corner shapes for the expected total;
        // it is corrected after the loop.
        itemCount = Math.min(datas.length(), 3);
        headerHeight = UiUtils.dpToPx(16);

        for (int i = 0; i < itemCount; ++i) {

            // Any parse failure drops only this entry, and the loop moves on to the next one.
            try {
                // Each entry is read as a string and parsed again, so an entry that does not parse
                // as a JSON object lands in the catch and is skipped.
                String itemData = datas.getString(i);
                JSONObject jsonObject = new JSONObject(itemData);

                // Entries without a top-level src are treated as videos: the cover_img object
                // supplies the picture, with its thumb preferred over src; a missing cover_img
                // throws and the entry is skipped.
                if (!jsonObject.has("src")) {
                    String src = jsonObject.getJSONObject("cover_img").getString("src");
                    String thumb = jsonObject.getJSONObject("cover_img").optString("thumb");


                    if (!StringUtils.isEmpty(thumb)) {
                        addCoverItem(thumb);
                    } else if (!StringUtils.isEmpty(src)) {
                        addCoverItem(src);
                    }
                } else {
                    // Entries with src are images; an empty src skips the entry, and a non-empty
                    // thumb is shown instead of src.
                    String src = jsonObject.optString("src");

                    if (StringUtils.isEmpty(src)) {
                        continue;
                    }
                    String thumb = jsonObject.optString("thumb");

                    if (StringUtils.isEmpty(thumb)) {
                        addFileItem(src);
                    }else{
                        addFileItem(thumb);
                    }
                }

            } catch (Exception e) {
            }
        }

        // Skipped entries leave fewer children than the count, so shapes follow the real count.
        itemCount = getChildCount();
        // Backgrounds are reapplied with the final count; e.g. three entries with a malformed
        // second one leave two cells, so the second cell becomes the right-rounded last cell
        // instead of a flat middle one.
        for (int i = 0; i < itemCount; ++i) {
            applyCornerBackground(getChildAt(i), i, itemCount, getDefaultImageBg());
        }

        // The placeholder appears only for an empty array; a non-empty array whose entries were
        // all skipped leaves the grid with no children.
        if (datas.length() == 0) {
            TextView textView = new TextView(getContext());
            textView.setText("这里还没有任何内容");
            textView.setTextSize(14);
            textView.setTextColor(0xFFA6A6A6);
            textView.setGravity(Gravity.CENTER);
            UiUtils.setRoundedBackground(textView, 0xFFF1F3F5, UiUtils.dpToPx(8));

            addView(textView);

            // Setting the count to 1 keeps itemCount matching the single placeholder child.
            itemCount = 1;
        }
    }

    private void addFileItem(String src) {
        // The new cell's index is the current child count, so positions stay contiguous even when
        // earlier entries were skipped.
        int position = getChildCount();

        Logger2.log("dev: addFileItem position:"+position);

        ImageMediaItem item = new ImageMediaItem(getContext(), src, position);
        // This shape uses the provisional itemCount; setDatas reapplies it after its loop.
        applyCornerBackground(item, position, itemCount,  getDefaultImageBg());

        addView(item);
    }

    private void addCoverItem(String src) {
        int position = getChildCount();
        VideoMediaItem videoMediaItem = new VideoMediaItem(getContext());

        applyCornerBackground(videoMediaItem, position, itemCount, getDefaultImageBg());
        // The load is posted with a 500 ms delay, so it starts only after this cell has been added
        // below.
        videoMediaItem.showCover(src,position);
        addView(videoMediaItem);
    }

    /// 获取默认背景

    private int getDefaultImageBg() {

        // Without a bound group or a titled group the default translucent black is used; a dark
        // theme background switches it to translucent white.
        if (group == null){
            return  0x1A000000;
        }

        FansGroup fansGroup = group.listGroup;

        if (fansGroup == null || fansGroup.title == null) {
            return 0x1A000000;
        }

        int cl = fansGroup.themeModel.getBgColor();
        if (ColorUtils.isDark(cl)) {
            return 0x1AFFFFFF;
        }

        return 0x1A000000;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = headerHeight;

        // The width minus 34dp is split between three cells and capped at 128dp; e.g. a 360dp-wide
        // grid gives (360-34)/3 = 108dp by integer division, which is under the cap.
        cellSize = (width - UiUtils.dpToPx(34)) / 3;
        cellSize = Math.min(cellSize, UiUtils.dpToPx(128));

        // Cell widths are chosen so the row plus its 1dp gaps spans the width minus 32dp: one cell
        // takes that whole width, two cells take (width-33dp)/2 each with one gap, and three cells
        // are cellSize squares with two gaps, narrower when the 128dp cap applies.
        if (getChildCount() == 1) {
            /// 只有一个子view
            UiUtils.measureExact(getChildAt(0), width - UiUtils.dpToPx(32), cellSize);

        } else if (getChildCount() == 2){
            int w = (width - UiUtils.dpToPx(33)) / 2;

            for (int i = 0; i < getChildCount(); ++i) {
                UiUtils.measureExact(getChildAt(i), w, cellSize);
            }
        } else {
            for (int i = 0; i < getChildCount(); ++i) {
                UiUtils.measureSquare(getChildAt(i), cellSize);
            }
        }
        // Height is the top space plus one row of cells; after reset headerHeight is 0, so the
        // grid reports 1px.
        setMeasuredDimension(width, height != 0 ? height + cellSize : 1);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Cells start at the default padding and 16dp down, matching the headerHeight set in
        // setDatas; each following cell sits 1dp after the previous one's measured width.
        int left = UiUtils.getDefaultPadding(), top = UiUtils.dpToPx(16);

        for (int i = 0; i < getChildCount(); ++i) {

            View item = getChildAt(i);
            UiUtils.layoutAt(item, left, top);
            left = left + item.getMeasuredWidth() + UiUtils.dpToPx(1);
        }
    }


    /// 重复使用
    public void recycleImages() {
        // Clears the picture of each child type the grid may hold, including plain ImageViews and
        // overlays.
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            if (child instanceof ImageView) {
                ImageView imageView = (ImageView) child;
                ImageLoadHelper.clearImage(imageView);
            }
            if (child instanceof VideoMediaItem) {
                ImageView imageView = ((VideoMediaItem) child).cover;
                ImageLoadHelper.clearImage(imageView);
            }
            if (child instanceof ImageMediaItem){
                ImageView imageView = ((ImageMediaItem) child).image;
                ImageLoadHelper.clearImage(imageView);
            }

            if (child instanceof MediaItemOverlay) {
                ImageView imageView = ((MediaItemOverlay) child).image;
                ImageLoadHelper.clearImage(imageView);
            }
        }
    }

    public void reset() {
        /// 重置
        removeAllViews();
        // A zero headerHeight makes onMeasure report 1px, so the grid stays collapsed until
        // setDatas runs again.
        headerHeight = 0;
        requestLayout();
    }

    private void applyCornerBackground(View view, int position, int itemCount, int bgColor) {
        // A lone cell is rounded on all corners; in a row, the first cell rounds its left corners,
        // the last its right corners, and middle cells get a flat color. Radii arrays run
        // top-left, top-right, bottom-right, bottom-left, with two values each.
        if (itemCount == 1) {

            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(cornerRadius);
            drawable.setColor(bgColor);
            view.setBackground(drawable);

        } else {

            if (position == 0) {
                GradientDrawable drawable = new GradientDrawable();
                drawable.setCornerRadii(new float[]{cornerRadius,cornerRadius,0,0,0,0,cornerRadius,cornerRadius});
                drawable.setColor(bgColor);
                view.setBackground(drawable);
            } else if (position == itemCount - 1) {
                GradientDrawable drawable = new GradientDrawable();
                drawable.setCornerRadii(new float[]{0,0,cornerRadius,cornerRadius,cornerRadius,cornerRadius,0,0});
                drawable.setColor(bgColor);
                view.setBackground(drawable);
            } else {
                view.setBackgroundColor(bgColor);
            }
        }
    }

    private void loadThumbnail(final ImageView image, final String src, final int position) {
        // Runs 500 ms later on TalkUiManager and reads itemCount and the image's measured size at
        // that moment, so it sees the count already corrected by setDatas.
        TalkUiManager.getInstance().postDelayed(new BaseTask() {
            @Override
            public void execute() {
                ///// 加载图片
                if (itemCount == 1) {
                    // The four flags change by position in the same cases as
                    // applyCornerBackground: all set for a lone cell, complementary sets for the
                    // first and last cells, and none for middle cells.
                    UiUtils.loadImageWithOptions(image, src, image.getMeasuredWidth(), image.getMeasuredHeight(), UiUtils.dpToPx(8), true, true, true, true);
                } else if (position == 0) {
                    UiUtils.loadImageWithOptions(image, src, image.getMeasuredWidth(), image.getMeasuredHeight(), UiUtils.dpToPx(8), true, false, false, true);
                } else if (position == itemCount - 1) {
                    UiUtils.loadImageWithOptions(image, src, image.getMeasuredWidth(), image.getMeasuredHeight(), UiUtils.dpToPx(8), false, true, true, false);
                } else {
                    Logger2.log("dev: load image at center:"+src);
                    UiUtils.loadImageWithOptions(image, src, image.getMeasuredWidth(), image.getMeasuredHeight(), UiUtils.dpToPx(8), false, false, false, false);
                }
            }
        },500);
    }

    /**
     * Video cell: the cover fills the cell, and a 36dp play icon is centered over it because it is
     * added second.
     */
    public class VideoMediaItem extends ViewGroup {

        private ImageView cover;
        private ImageView playIcon;

        public VideoMediaItem(Context context) {
            super(context);
            cover = new ImageView(getContext());
            addView(cover);

            playIcon = new ImageView(getContext());
            playIcon.setImageResource(R.drawable.media_play);
            playIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(playIcon);
        }

        public void showCover(String src, int position) {
            loadThumbnail(cover,src,position);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);
            UiUtils.measureExact(cover, w, h);
            UiUtils.measureSquare(playIcon, UiUtils.dpToPx(36));
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(cover, 0, 0);
            UiUtils.centerInParent(playIcon);
        }
    }

    public class ImageMediaItem extends ViewGroup{

        private final ImageView image;

        /**
         * Starts the delayed picture load as soon as the cell is built, before it is added to the
         * grid.
         */
        public ImageMediaItem(Context context, String src, int position) {
            super(context);
            image = new ImageView(context);
            addView(image);

            loadThumbnail(image, src, position);
        }


        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);

            UiUtils.measureExact(image, w, h);
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(image, 0, 0);
        }
    }

    /**
     * Cell that stacks an image, an overlay and a label at full size, plus an optional corner icon
     * whose size and inset come from the owning grid's iconSize and iconMargin; the icon is
     * measured and placed only while it is visible.
     */
    public class MediaItemOverlay extends ViewGroup {

        private ImageView image;
        private ImageView icon;
        private TextView label;
        private View overlay;
        FansGroupMediaGrid owner;

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);

            UiUtils.measureExact(image, w, h);
            UiUtils.measureExact(overlay, w, h);
            UiUtils.measureExact(label, w, h);
            if (icon.getVisibility() == VISIBLE) {
                UiUtils.measureExact(icon, owner.iconSize, owner.iconSize);
            }
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(image, 0, 0);
            UiUtils.layoutAt(overlay, 0, 0);
            UiUtils.layoutAt(label, 0, 0);
            if (icon.getVisibility() == VISIBLE) {
                UiUtils.layoutAt(icon, owner.iconMargin, owner.iconMargin);
            }
        }

        protected MediaItemOverlay() {
            super(null);
        }
    }
}
