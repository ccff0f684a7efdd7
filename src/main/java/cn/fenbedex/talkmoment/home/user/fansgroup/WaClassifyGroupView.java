/*
 * Renders one ClassifyGroup from the fans-group page as a titled block of five tiles: one large
 * square beside a two-by-two grid of small squares, with the large square on the left or the right
 * as fixed at construction. setModel wraps each FansGroup in an ItemModel, moves the first video
 * entry to the front so it fills the large tile, and binds up to five tiles. The corner flags set
 * in the constructor decide which tiles VideoItemView loads with rounded corners. onMeasure sizes
 * the tiles from the row width and onLayout places them under the title; the 1dp extra width that
 * ClassifyItemView reports becomes the horizontal gap. Tapping the title posts a task that opens a
 * FansGroupRankView for the group, and tapping a tile opens that fans group.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.utils.DeviceCapability;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.widget.WaHorizonalRecycleView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ChatbotUrls;
import unnamed.ClickGuard;
import unnamed.ImageLoadHelper;
import com.bumptech.glide.Glide;
import unnamed.UiUtils;
import unnamed.UserManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import zmcn.fenbedex.zm.R;

public class WaClassifyGroupView extends WaBaseRecycleItem<WaFansGroupPage.ClassifyGroup> {
    /**
     * Fixed at construction; it picks both the corner flags in the constructor and the branch
     * taken in onLayout.
     */
    private boolean mBigIsLeft;
    /**
     * Holds the five tiles created in the constructor. Index 0 is the large tile, 1 and 2 are the
     * top grid row, and 3 and 4 are the bottom row.
     */
    private ArrayList<ClassifyItemView> mItems = new ArrayList<>();
    private TitleView mTitleView;

    public WaClassifyGroupView(@NonNull Context context, boolean bigIsLeft) {
        super(context);
        mBigIsLeft = bigIsLeft;
        mTitleView = new TitleView(getContext());
        addView(mTitleView);
        for (int i = 0; i < 5; i++) {
            // Every tile is a VideoItemView, so bind and clear reach its overrides even though the
            // list is typed as ClassifyItemView.
            VideoItemView item = new VideoItemView(getContext());
            addView(item);
            mItems.add(item);
        }

        // Only tiles on the outer corners of the block get flags, so together the five tiles show
        // one rounded rectangle. With the big tile on the left it owns both left corners, and
        // small tiles 2 and 4 take top-right and bottom-right; the other branch mirrors this.
        // Tiles with no flag take the unrounded loading path in VideoItemView.bind.
        mItems.get(0).isBig = true;
        if (mBigIsLeft) {
            mItems.get(0).isTopLeft = true;
            mItems.get(0).isBottomLeft = true;
            mItems.get(2).isTopRight = true;
            mItems.get(4).isBottomRight = true;
        } else {
            mItems.get(0).isTopRight = true;
            mItems.get(0).isBottomRight = true;
            mItems.get(1).isTopLeft = true;
            mItems.get(3).isBottomLeft = true;
        }

        {
            // rankBgs is a field initializer, so the array already exists here even though it is
            // declared further down. Each of its four slots gets a solid fill of a different
            // colour with 2dp corners.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(UiUtils.dpToPxRounded(2));
            drawable.setColor(0xFFFF5252);
            rankBgs[0] = drawable;
        }

        {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(UiUtils.dpToPxRounded(2));
            drawable.setColor(0xFFFC935C);
            rankBgs[1] = drawable;
        }

        {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(UiUtils.dpToPxRounded(2));
            drawable.setColor(0xFFECC100);
            rankBgs[2] = drawable;
        }

        {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(UiUtils.dpToPxRounded(2));
            drawable.setColor(0xFF8D9FAE);
            rankBgs[3] = drawable;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is taken as given; the height is the title's height plus one large-tile side.
        // For example, at density 3 and width 1080px: wh = (1080 - 72 - 3) / 2 = 502 and smallWH =
        // (502 - 3) / 2 = 249. Two small sides plus the 1dp gap therefore roughly match one large
        // side.
        int width = MeasureSpec.getSize(widthMeasureSpec);

        int height = 0;
        // A height spec of 0 is unspecified mode, so the title takes its own height.
        mTitleView.measure(widthMeasureSpec, 0);
        height += mTitleView.getMeasuredHeight();

        // The 24dp is a 12dp margin on each side, and the 1dp is the gap between the large tile
        // and the grid.
        int wh = (width - UiUtils.dpToPxRounded(24) - UiUtils.dpToPxRounded(1)) / 2;
        height += wh;

        UiUtils.measureExact(mItems.get(0), wh, wh);

        // Subtracting 1dp leaves room for the gap between the two grid rows.
        int smallWH = (wh - UiUtils.dpToPxRounded(1)) / 2;
        for (int i = 1; i < mItems.size(); ++i) {
            UiUtils.measureExact(mItems.get(i), smallWH, smallWH);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each tile's left edge is the previous tile's right edge. Because ClassifyItemView
        // measures itself 1dp wider than its spec, that extra width forms the horizontal gap. The
        // lower grid row starts 1dp below tile 1, which gives the vertical gap.
        UiUtils.layoutAt(mTitleView, 0, 0);
        if (mBigIsLeft) {
            UiUtils.layoutAt(mItems.get(0), UiUtils.dpToPxRounded(12), mTitleView.getBottom());
            UiUtils.layoutAt(mItems.get(1), mItems.get(0).getRight(), mTitleView.getBottom());
            UiUtils.layoutAt(mItems.get(2), mItems.get(1).getRight(), mTitleView.getBottom());
            UiUtils.layoutAt(mItems.get(3), mItems.get(0).getRight(), mItems.get(1).getBottom() + UiUtils.dpToPxRounded(1));
            UiUtils.layoutAt(mItems.get(4), mItems.get(1).getRight(), mItems.get(1).getBottom() + UiUtils.dpToPxRounded(1));
        } else {
            // The big tile is right-aligned with a 12dp right margin, while the grid starts 12dp
            // from the left.
            UiUtils.layoutAt(mItems.get(0), getMeasuredWidth() - UiUtils.dpToPxRounded(12) - mItems.get(0).getMeasuredWidth(), mTitleView.getBottom());
            UiUtils.layoutAt(mItems.get(1), UiUtils.dpToPxRounded(12), mTitleView.getBottom());
            UiUtils.layoutAt(mItems.get(2), mItems.get(1).getRight(), mTitleView.getBottom());
            UiUtils.layoutAt(mItems.get(3), UiUtils.dpToPxRounded(12), mItems.get(1).getBottom() + UiUtils.dpToPxRounded(1));
            UiUtils.layoutAt(mItems.get(4), mItems.get(1).getRight(), mItems.get(1).getBottom() + UiUtils.dpToPxRounded(1));
        }
    }

    @Override
    public void setModel(WaFansGroupPage.ClassifyGroup classifyGroup) {
        super.setModel(classifyGroup);
        // This final copy lets the anonymous see-more callback capture the group bound by this
        // call.
        final WaFansGroupPage.ClassifyGroup closureModelRef = classifyGroup;
        ArrayList<FansGroup> datas = classifyGroup.groups;
        ArrayList<ClassifyItemView.ItemModel> list = new ArrayList<>();

        for (FansGroup data : datas) {
            ClassifyItemView.ItemModel model = new ClassifyItemView.ItemModel();
            model.data = data;
            list.add(model);
        }

        // 将大图放到第一个
        for (ClassifyItemView.ItemModel model : list) {
            // The break right after the move is required, because continuing a for-each over a
            // list that was just modified throws ConcurrentModificationException. Only the first
            // video entry moves; with no video entry the order stays as received.
            if (model.isVideo()) {
                list.remove(model);
                list.add(0, model);
                break;
            }
        }

        // At most five entries are bound; groups beyond the fifth are not shown.
        for (int i = 0; i < Math.min(list.size(), mItems.size()); ++i) {
            ClassifyItemView.ItemModel data = list.get(i);
            ClassifyItemView item = mItems.get(i);
            item.bind(data);
        }
        // Tiles left without an entry have their model set to null, so their click listener
        // returns early.
        for (int i = list.size(); i < mItems.size(); ++i) {
            mItems.get(i).model = null;
        }

        mTitleView.setTitle(0xFF424242, 14, classifyGroup.title);
        mTitleView.setSeeMoreTxt("");
        // The callback does not open the view directly. It posts a task to TalkUiManager, which
        // builds a FansGroupRankView for the captured group and shows it.
        mTitleView.setOnSeeMore(new ResultCallback<View>() {
            @Override
            public void onResult(View param) {
                TalkUiManager.getInstance().post(new BaseTask() {
                    @Override
                    public void execute() {
                        FansGroupRankView rankView = new FansGroupRankView(WaClassifyGroupView.this.getContext(), closureModelRef);
                        TalkUiManager.getInstance().showView(rankView);
                    }
                });
            }
        });
        // The title must be non-null here and in bindTitle, since equals is called on it. Only the
        // title 成长榜 combined with type 2 sets the user manager's force-refresh flag.
        if (classifyGroup.title.equals("成长榜") && classifyGroup.type == 2) {
            UserManager.getInstance().setForceRefresh(true);
        }

        // bindTitle chooses the icon from the same title string.
        mTitleView.bindTitle(classifyGroup.type, classifyGroup.title);

    }

    @Override
    protected void onModelChanged(WaFansGroupPage.ClassifyGroup model) {
    }

    @Override
    public void release() {
        super.release();
        // Iterates over a copy of mItems. Calling clear on each VideoItemView releases both the
        // avatar and the cover image.
        ArrayList<ClassifyItemView> list = new ArrayList<>(mItems);
        for (ClassifyItemView item : list) {
            item.clear();
        }
    }

    public void play() {
    }

    public void stop() {
    }

    /**
     * Four rounded backgrounds, filled at indices 0 to 3 by the constructor.
     */
    GradientDrawable[] rankBgs = new GradientDrawable[4];

    /**
     * A title row that adds an optional left icon and a small white text badge to the inherited
     * title. When the icon is shown, onLayout shifts the inherited titleText to the right of it.
     */
    public class TitleView extends WaHorizonalRecycleView.TitledItemView {
        private ImageView icon;
        /**
         * Serves as both the minimum badge width and the badge's fixed height.
         */
        private int minWidth = UiUtils.dpToPxRounded(14);
        private int iconSize = UiUtils.dpToPxRounded(20);
        private TextView titleText2 = new TextView(getContext());

        public TitleView(@NonNull Context context) {
            super(context);

            titleText2.setTextSize(12);
            titleText2.setTextColor(0xFFFFFFFF);
            titleText2.setSingleLine();
            titleText2.setGravity(Gravity.CENTER_HORIZONTAL);
            // The negative top padding pulls the text up 2dp inside its 14dp-tall box.
            titleText2.setPadding(0, -UiUtils.dpToPxRounded(2), 0, 0);

            addView(titleText2);

            icon = new ImageView(getContext());
            // The icon starts hidden; bindTitle decides whether it shows.
            icon.setVisibility(GONE);
            addView(icon);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // The badge width is the text's unwrapped desired width, raised to 14dp when shorter.
            // For example, a single narrow digit still yields a 14dp square.
            float titleWidth = Layout.getDesiredWidth(titleText2.getText(), titleText2.getPaint());
            if (titleWidth < minWidth) {
                titleWidth = minWidth;
            }
            UiUtils.measureExact(titleText2, (int) titleWidth, minWidth);

            // The icon is measured only when visible, and onLayout checks the same condition, so a
            // hidden icon is never positioned.
            if (icon.getVisibility() == VISIBLE) {
                UiUtils.measureExact(icon, iconSize, iconSize);
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);

            if (icon.getVisibility() == VISIBLE) {
                // The icon sits 12dp from the left and is vertically centred. The inherited title
                // text keeps the top that super.onLayout gave it and moves to 6dp right of the
                // icon. Without the icon, the text sits at 12dp plus 6dp.
                UiUtils.layoutAt(icon, UiUtils.dpToPxRounded(12), (getMeasuredHeight() - icon.getMeasuredHeight()) / 2);
                UiUtils.layoutAt(titleText, icon.getRight() + UiUtils.dpToPxRounded(6), titleText.getTop());
            } else {
                UiUtils.layoutAt(titleText, UiUtils.dpToPxRounded(12) + UiUtils.dpToPxRounded(6), titleText.getTop());
            }
        }

        /**
         * Two specific titles each show their own icon, and any other title hides the icon. The
         * badge is hidden in every branch. requestLayout is needed because the visibility change
         * alters what onMeasure and onLayout do.
         */
        public void bindTitle(int type, String s) {
            if (s.equals("星圈榜")) {
                titleText2.setVisibility(GONE);
                icon.setVisibility(VISIBLE);
                icon.setImageResource(R.drawable.star_list_icon);
            } else if (s.equals("成长榜")) {
                titleText2.setVisibility(GONE);
                icon.setVisibility(VISIBLE);
                icon.setImageResource(R.drawable.grow_list_icon);
            } else {
                icon.setVisibility(GONE);
                titleText2.setVisibility(GONE);
            }
            icon.requestLayout();
        }
    }

    /**
     * A tile that places a cover image and a bottom gradient mask under the base tile's avatar and
     * label, with a play icon on top.
     */
    static class VideoItemView extends ClassifyItemView {
        private View playIcon;
        private View maskView = new View(getContext());
        private String thumbUrl;
        private ImageView imageView;

        public VideoItemView(@NonNull Context context) {
            super(context);
            // The mask and the image are both inserted at index 0 after the base constructor added
            // the avatar and label. This gives the draw order image, mask, avatar, label, then
            // play icon.
            addView(maskView, 0);
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(imageView, 0);
            playIcon = new View(context);
            playIcon.setBackgroundResource(R.drawable.video_play);
            playIcon.setAlpha(0.9f);
            addView(playIcon);
        }

        @Override
        public void bind(ItemModel data) {
            super.bind(data);
            // The cover URL is empty when no images entry has a usable thumb or src.
            this.thumbUrl = data.getCoverUrl();
            boolean isVideo = data.isVideo();

            boolean rounded = isTopLeft || isTopRight || isBottomLeft || isBottomRight;
            if (rounded) {
                // The target size repeats the parent's onMeasure formula but uses the screen width
                // instead of the measured width, so it matches the tile when the block spans the
                // screen. Large tiles use wh and small tiles use smallWH.
                int wh = (UiUtils.getScreenWidth() - UiUtils.dpToPxRounded(24) - UiUtils.dpToPxRounded(1)) / 2;
                int smallWH = (wh - UiUtils.dpToPxRounded(1)) / 2;
                int lastWH = isBig ? wh : smallWH;
                if (DeviceCapability.isHighEndDevice()) {
                    // The corner flags are passed in top-left, top-right, bottom-right,
                    // bottom-left order with a 6dp radius. The mask gets the same corners so its
                    // gradient does not overhang the rounded image.
                    UiUtils.loadImageWithOptions(imageView, thumbUrl, lastWH, lastWH, UiUtils.dpToPxRounded(6), isTopLeft, isTopRight, isBottomRight, isBottomLeft);
                } else {
                    UiUtils.loadGifImageWithOptions(imageView, thumbUrl, lastWH, lastWH, UiUtils.dpToPxRounded(6), isTopLeft, isTopRight, isBottomRight, isBottomLeft);
                }
                applyCorners(maskView, UiUtils.dpToPxRounded(6), isTopLeft, isTopRight, isBottomRight, isBottomLeft);
            } else {
                // Glide.with throws for a destroyed activity, so loading is skipped. This return
                // also skips the play icon update below.
                if (ClickGuard.isContextDestroyed(getContext())) {
                    return;
                }
                if (DeviceCapability.isHighEndDevice()) {
                    // High-end devices load at 0.8 of the target size; other devices decode a
                    // static bitmap at 0.7. Both cache the source data on disk and show the
                    // default image on error.
                    Glide.with(getContext()).load(thumbUrl).apply(new RequestOptions().sizeMultiplier(0.8f).diskCacheStrategy(DiskCacheStrategy.DATA).error(R.drawable.expert_room_default_image)).into(imageView);
                } else {
                    Glide.with(getContext()).asBitmap().load(thumbUrl).apply(new RequestOptions().sizeMultiplier(0.7f).diskCacheStrategy(DiskCacheStrategy.DATA).error(R.drawable.expert_room_default_image)).into(imageView);
                }

                // A square-cornered mask that goes from transparent at the top to 0x66 black at
                // the bottom, darkening the area behind the label.
                GradientDrawable drawable = new GradientDrawable();
                drawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
                drawable.setColors(new int[]{0x0, 0x66000000});
                maskView.setBackground(drawable);
            }

            if (isVideo) {
                playIcon.setVisibility(VISIBLE);
            } else {
                playIcon.setVisibility(GONE);
            }
        }

        /**
         * setCornerRadii takes eight values, an x and a y radius for each corner in top-left,
         * top-right, bottom-right, bottom-left order, so each flag fills one pair. For example,
         * only topLeft gives {r, r, 0, 0, 0, 0, 0, 0}.
         */
        private void applyCorners(View view, int radius, boolean topLeft, boolean topRight, boolean bottomRight, boolean bottomLeft) {
            GradientDrawable drawable = new GradientDrawable();
            float[] radiusList = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
            if (topLeft) {
                radiusList[0] = radiusList[1] = radius;
            }
            if (topRight) {
                radiusList[2] = radiusList[3] = radius;
            }
            if (bottomRight) {
                radiusList[4] = radiusList[5] = radius;
            }
            if (bottomLeft) {
                radiusList[6] = radiusList[7] = radius;
            }
            drawable.setCornerRadii(radiusList);
            drawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
            drawable.setColors(new int[]{0x0, 0x66000000});
            view.setBackground(drawable);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // super makes the tile 1dp wider than the spec, but the image gets only the spec
            // width. The extra 1dp stays uncovered and forms the gap to the next tile. The mask is
            // a 30dp strip.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            UiUtils.measureExact(playIcon, UiUtils.dpToPx(20), UiUtils.dpToPx(20));
            UiUtils.measureExact(imageView, MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            UiUtils.measureExact(maskView, MeasureSpec.getSize(widthMeasureSpec), UiUtils.dpToPxRounded(30));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            // The play icon sits 4dp in from the top and from the measured right edge, and the
            // mask is anchored to the bottom.
            UiUtils.layoutAt(playIcon, getMeasuredWidth() - playIcon.getMeasuredWidth() - UiUtils.dpToPxRounded(4), UiUtils.dpToPxRounded(4));
            UiUtils.layoutAt(imageView, 0, 0);
            UiUtils.layoutAt(maskView, 0, getMeasuredHeight() - maskView.getMeasuredHeight());
        }

        @Override
        public void clear() {
            super.clear();
            // After super clears the avatar, this also releases the cover image.
            ImageLoadHelper.clearImage(imageView);
        }
    }

    /**
     * The base tile: a 14dp round avatar and a one-line white label in the lower left, with a
     * click that opens the bound fans group. The corner flags are set by the parent and read by
     * VideoItemView.
     */
    static class ClassifyItemView extends ViewGroup {
        public boolean isBig = false;
        public boolean isTopLeft = false;
        public boolean isTopRight = false;
        public boolean isBottomLeft = false;
        public boolean isBottomRight = false;

        /**
         * A null model means the tile is unbound, and the click handler ignores taps on it.
         */
        protected ItemModel model;
        private AvatarView thumbView = new AvatarView(getContext(), 0);
        private TextView labelView;

        public ClassifyItemView(@NonNull Context context) {
            super(context);
            addView(thumbView);
            labelView = new TextView(getContext());
            labelView.setTextSize(10);
            labelView.setTextColor(Color.WHITE);
            labelView.setGravity(Gravity.CENTER_VERTICAL);
            labelView.setSingleLine();
            labelView.setEllipsize(TextUtils.TruncateAt.END);
            addView(labelView);
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The guards run in this order: fast repeated taps, a destroyed context, then
                    // no model.
                    if (ClickGuard.isFastClick()) {
                        return;
                    }
                    if (ClickGuard.isContextDestroyed(getContext())) {
                        return;
                    }
                    if (model == null) {
                        return;
                    }
                    // When images is non-empty, its first element is parsed as a JSON string and
                    // its lego_id is stored against the group id before opening. A parse failure
                    // or a missing lego_id is swallowed, so the group still opens.
                    if (model.data.images != null && model.data.images.length() > 0) {
                        try {
                            String imageJson = model.data.images.getString(0);
                            JSONObject object = new JSONObject(imageJson);
                            String id = object.getString("lego_id");
                            FansGroupManager.getInstance().putExtra(model.data.groupId, id);
                        } catch (JSONException e) {
                        }
                    }
                    FansGroupManager.getInstance().openGroupByIdDefault(getContext(), model.data.groupId);
                }
            });
        }

        public void bind(ItemModel model) {
            this.model = model;
            // Clears the avatar request from the previous binding before loading the new one.
            clear();
            FansGroup fansGroup = model.data;
            if (DeviceCapability.isHighEndDevice()) {
                // The avatar loads at 14dp with a 7dp radius, which makes it a circle; its border
                // colours come from the group's theme.
                UiUtils.loadImage(thumbView, ChatbotUrls.smallImageUrl(fansGroup.avatar), UiUtils.dpToPxRounded(14), UiUtils.dpToPxRounded(14), UiUtils.dpToPxRounded(7));
            } else {
                UiUtils.loadGifImage(thumbView, ChatbotUrls.smallImageUrl(fansGroup.avatar), UiUtils.dpToPxRounded(14), UiUtils.dpToPxRounded(14), UiUtils.dpToPxRounded(7));
            }
            thumbView.setBorderColor(fansGroup.themeModel.getBgColor(), fansGroup.themeModel.getHighlightColor());
            labelView.setText(fansGroup.name);
        }

        public void clear() {
            ImageLoadHelper.clearImage(thumbView);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // Reports 1dp more width than it is given, and the parent's onLayout chains tiles by
            // getRight, so this becomes the gap. The label width leaves 24dp for the avatar and
            // insets.
            setMeasuredDimension(width + UiUtils.dpToPxRounded(1), height);
            UiUtils.measureSquare(thumbView, UiUtils.dpToPxRounded(14));
            UiUtils.measureExact(labelView, width - UiUtils.dpToPxRounded(24), UiUtils.dpToPxRounded(14));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The avatar sits 4dp from the left and bottom; the label is 2dp to its right and
            // top-aligned with it.
            UiUtils.layoutAt(thumbView, UiUtils.dpToPxRounded(4), (getMeasuredHeight() - thumbView.getMeasuredHeight() - UiUtils.dpToPxRounded(4)));
            UiUtils.layoutAt(labelView, thumbView.getRight() + UiUtils.dpToPxRounded(2), thumbView.getTop());
        }

        public static class ItemModel {
            public FansGroup data;

            /**
             * Decided by the first images element that parses as a JSON object: a src key means
             * not a video, and any other object means a video. Elements that fail to parse are
             * skipped, and a null or wholly unparsable array counts as not a video. For example,
             * {"src": ...} gives false and {"cover_img": {...}} gives true.
             */
            public boolean isVideo() {
                JSONArray array = data.images;
                if (array != null) {
                    JSONObject object = null;
                    for (int i = 0; i < array.length(); ++i) {
                        try {
                            String contentJson = array.getString(i);
                            object = new JSONObject(contentJson);
                            if (object.has("src")) {
                                return false;
                            } else {
                                return true;
                            }
                        } catch (Exception e) {
                            continue;
                        }
                    }
                }
                return false;
            }

            /**
             * For each element it tries thumb, then src, then the same two keys inside cover_img.
             * A missing cover_img throws and moves on to the next element, as does a cover_img
             * with neither key. Returns an empty string when nothing matches.
             */
            public String getCoverUrl() {
                JSONArray array = data.images;
                if (array != null) {
                    JSONObject object = null;
                    for (int i = 0; i < array.length(); ++i) {
                        try {
                            String contentJson = array.getString(i);
                            object = new JSONObject(contentJson);
                            if (!object.optString("thumb").isEmpty()) {
                                return object.optString("thumb");
                            } else if (!object.optString("src").isEmpty()) {
                                return object.optString("src");
                            } else {
                                object = object.getJSONObject("cover_img");
                                if (!object.optString("thumb").isEmpty()) {
                                    return object.optString("thumb");
                                } else if (!object.optString("src").isEmpty()) {
                                    return object.optString("src");
                                }
                            }
                        } catch (Exception e) {
                            continue;
                        }
                    }
                }
                return "";
            }
        }
    }
}
