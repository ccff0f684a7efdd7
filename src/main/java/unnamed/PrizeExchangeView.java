/*
 * Shows the collection page for one prize: a title bar, the prize's round icon with its name and
 * owned/required count, a scrolling grid of shard slots and, when enough shards are owned, a hint
 * and an exchange button. The constructor builds everything from the given PrizeItem, then
 * refreshPrizeItem asks the points service for fresh counts and, for the current user, updates the
 * count text and the grid. Exchanging runs as a chain of callbacks: screenshot this view, upload
 * it, post it to the fans group, show a confirm dialog, send the exchange request, and finally
 * open a private talk that carries the uploaded image URL.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.ui.ViewUtil;
import cn.fenbedex.corelib.core.utils.WaBitmapUtil;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.card_feature.chatbean.PointsCenterApi;
import cn.fenbedex.talkmoment.card_feature.talk.TalkManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.location.LocationModel;
import cn.fenbedex.talkmoment.topic.rank.PrizeItem;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import zmcn.fenbedex.zm.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class PrizeExchangeView extends FrameLayout {
    private TitleBar2 titleBar;
    private ImageView prizeImage;
    private TextView countText;
    private TextView infoText;

    private ScrollView scrollView;
    private ShardGridView shardGrid;

    private TextView completeHint;
    private Button exchangeButton;

    /**
     * The current prize. refreshPrizeItem replaces it, and the exchange flow and each
     * PrizeIconView read it.
     */
    private PrizeItem prizeItem;
    /**
     * 内容区域
     */
    private int contentWidth;
    /**
     * cardWidth (288dp) is the width of the completion hint, which is centred in the view.
     */
    private int cardWidth;

    /**
     * 控件大小
     */
    private int slotSize;
    /**
     * slotGap (22dp) is the vertical space added between one row of slots and the next.
     */
    private int slotGap;

    /**
     * 边界内外距
     */
    private int margin;
    /**
     * iconSize (70dp) is both the side of the prize image and the size passed to the circle crop.
     */
    private int iconSize;
    /**
     * slotSpacing (6dp) is how far each row outline reaches above and below its slots.
     */
    private int slotSpacing;

    private int gridTopMargin;

    /**
     * gradientHeight (32dp) is the span of the vertical gradient made by createGradientBackground.
     */
    private int gradientHeight;
    private int bannerHeight;
    /**
     * Set from UiUtils.getDefaultPadding(). It is used as the vertical spacing unit between
     * sections and inside the grid's row height.
     */
    private int statusBarHeight;

    public PrizeExchangeView(@NonNull Context context, PrizeItem item) {
        super(context);
        // prizeItem must be set before the grid is built below, because every PrizeIconView reads
        // its chip icon in its constructor.
        this.prizeItem = item;

        iconSize = UiUtils.dpToPx(70);
        margin = UiUtils.dpToPx(20);

        contentWidth = UiUtils.dpToPx(298);
        cardWidth = UiUtils.dpToPx(288);
        slotSize = UiUtils.dpToPx(52);
        slotGap = UiUtils.dpToPx(22);
        slotSpacing = UiUtils.dpToPx(6);
        gridTopMargin = UiUtils.dpToPx(48);

        bannerHeight = UiUtils.dpToPx(160);
        gradientHeight = UiUtils.dpToPx(32);

        statusBarHeight = UiUtils.getDefaultPadding();


        titleBar = new TitleBar2(context);
        titleBar.setTitle("奖品兑换");
        // A fully transparent title bar with a white arrow and white title lets the dark page
        // background show through.
        titleBar.setBgAlpha(0);
        titleBar.setWhiteBackArrow(true);
        titleBar.setTitleColor(Color.WHITE);
        addView(titleBar);

        infoText = new TextView(context);
        infoText.setText("商品信息");
        infoText.setTextSize(14);
        infoText.setTextColor(Color.WHITE);
        infoText.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(UiUtils.dpToPxRounded(13));
        bg.setStroke(UiUtils.dpToPxRounded(1), 0x80ffffff);
        infoText.setBackground(bg);
        infoText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener uses the constructor's item, so a later refresh does not change the
                // page it opens.
                WebPageView2 pageView = new WebPageView2(getContext());
                pageView.loadUrl(item.detail);
                TalkUiManager.getInstance().showView(pageView);
            }
        });
        // With no detail link, the info button is hidden and takes no space.
        if (TextUtils.isEmpty(item.detail)) {
            infoText.setVisibility(GONE);
        }
        addView(infoText);


        prizeImage = new ImageView(context);
        // The local drawable shows until Glide finishes. A failed load shows the default prize
        // image, and a loaded image is cropped to a circle of iconSize.
        prizeImage.setImageResource(R.drawable.sports_watch);
        CircleCropTransformation circleCropTransformation = new CircleCropTransformation(WaApplication.appContext, iconSize);
        Glide.with(getContext()).load(item.icon)
                .apply(new RequestOptions().error(R.drawable.user_prize_default).diskCacheStrategy(DiskCacheStrategy.DATA)
                        .transform(circleCropTransformation)).into(prizeImage);
        addView(prizeImage);

        countText = new TextView(context);
        // Reads as name(owned/required); for example, owned 3 and required 10 give name(3/10).
        countText.setText(prizeItem.name + "(" + prizeItem.owned + "/" + prizeItem.required + ")");
        countText.setTextSize(14);
        countText.setTextColor(Color.WHITE);
        countText.setGravity(Gravity.CENTER);
        addView(countText);


        scrollView = new ScrollView(context);
        addView(scrollView);
        // The grid sits inside a ScrollView so rows below the visible height can be scrolled to.
        shardGrid = new ShardGridView(context, prizeItem);
        scrollView.addView(shardGrid);


        completeHint = new TextView(context);
        completeHint.setText("恭喜你! 已经集齐碎片");
        completeHint.setTextSize(14);
        completeHint.setTextColor(0xffff7a00);
        completeHint.setGravity(Gravity.CENTER);
        // Uses 8dp corners and a translucent gradient that spans exactly the hint's 32dp height.
        completeHint.setBackground(createGradientBackground(8, 0x5a3e2dc9, 0x5a2c46e0));
        completeHint.setVisibility(GONE);
        addView(completeHint);

        exchangeButton = new Button(context);
        exchangeButton.setText("立即兑换>");
        exchangeButton.setGravity(Gravity.CENTER);
        exchangeButton.setTextSize(16);
        exchangeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click checks the current prizeItem again, since refreshPrizeItem may have
                // replaced the one used at construction.
                if (prizeItem.owned < prizeItem.required) {
                    TalkUiManager.getInstance().showResultToast("暂未集齐" + prizeItem.name + "碎片");
                } else {
                    // Disabled first, so repeated taps cannot start a second upload. It is
                    // re-enabled once the upload fails or the post finishes, whether or not it
                    // succeeds.
                    disableExchangeButton();
                    // Captures this whole view at screen size and encodes it as lossless PNG; PNG
                    // ignores the quality value of 100.
                    Bitmap screenShot = WaBitmapUtil.getViewScreenShot(PrizeExchangeView.this, null, UiUtils.getScreenWidth(), UiUtils.getScreenHeight());
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    screenShot.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    MediaUploader.getInstance().uploadBytes(baos.toByteArray(), new MediaUploader.ResultCallback() {
                        @Override
                        public void onComplete(String src) {
                            // A failed upload gives null: nothing is posted, and the button is
                            // enabled again for another try.
                            if (src == null) {
                                TalkUiManager.getInstance().showRedToast("晒奖品失败");
                                enableExchangeButton();
                                return;
                            }
                            // JSONObject.quote escapes the URL and adds its quotes, so content
                            // stays valid JSON of the form {"src": "..."}.
                            String content = "{\"src\": " + JSONObject.quote(src) + "}";
                            ArrayList<String> tags = new ArrayList<>();
                            tags.add("7cdea53cf357d0cb9a246580818fa804");
                            FansGroupManager.getInstance().postMultiLego(content, tags, 2, -1, 1, new LocationModel(), false, new ArgErrorCallback<JSONObject>() {
                                @Override
                                public void onError(Exception error, JSONObject arg) {
                                    // A null error means the post succeeded, and only then does
                                    // the confirm dialog open. Until showExchangeSuccess runs, the
                                    // button stays disabled.
                                    if (error != null) {
                                        TalkUiManager.getInstance().showRedToast("晒奖品失败");
                                        enableExchangeButton();
                                    } else {
                                        showExchangeSuccess(src);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
        // Hidden by default. The check below shows it, together with the hint, only when owned
        // already meets required. Visibility is set only here, so a later refresh neither shows
        // nor hides it.
        exchangeButton.setVisibility(GONE);
        addView(exchangeButton);
        if (prizeItem.owned < prizeItem.required) {
            disableExchangeButton();
        } else {
            enableExchangeButton();
            completeHint.setVisibility(VISIBLE);
            exchangeButton.setVisibility(VISIBLE);
        }

        setBackgroundColor(0xff170e47);

        // This runs after all views exist, because its callback writes to countText and shardGrid.
        refreshPrizeItem(prizeItem.name);
    }

    private void refreshPrizeItem(String name) {
        PointsCenterApi.getInstance().fetchPrizeByName(name, new ResultCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                // A null result leaves the page as it was built.
                if (result == null) return;
                try {
                    int uid = result.getInt("uid");
                    // Applies only when the answer is for the logged-in user. Every key is read
                    // before any view is touched, so a missing key throws first and a partial
                    // record changes nothing.
                    if (UserManager.getInstance().getUserId() == uid) {
                        PrizeItem newItem = new PrizeItem();
                        newItem.type = result.getString("type");
                        newItem.order = result.getInt("order");
                        newItem.name = result.getString("name");
                        newItem.owned = result.getInt("owned");
                        newItem.required = result.getInt("required");
                        newItem.icon = result.getString("icon");
                        newItem.chipIcon = result.getString("chip_icon");
                        countText.setText(newItem.name + "(" + newItem.owned + "/" + newItem.required + ")");
                        shardGrid.updateShards(newItem);
                        // prizeItem is swapped only after updateShards, which therefore still
                        // checks the old item's chip icon.
                        prizeItem = newItem;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Stops clicks and greys out the button with a flat dark background and faint text.
     */
    private void disableExchangeButton() {
        exchangeButton.setEnabled(false);
        exchangeButton.setBackgroundColor(0xff322b5e);
        exchangeButton.setTextColor(0x18ffffff);
    }

    /**
     * Restores clicks with a blue vertical gradient. With no corner radius and a 48dp button, the
     * lower 16dp keep the end colour, because the shader clamps past gradientHeight.
     */
    private void enableExchangeButton() {
        exchangeButton.setEnabled(true);
        exchangeButton.setTextColor(Color.WHITE);
        exchangeButton.setBackground(createGradientBackground(0, 0xff117bfd, 0xff18a5ff));
    }

    private void showExchangeSuccess(final String imageUrl) {
        // The button is enabled again before the dialog shows, so a later tap would start another
        // upload and post.
        enableExchangeButton();
        ConfirmDialog bottomButtonDialogView = new ConfirmDialog(getContext());
        bottomButtonDialogView.setOkText("好的");
        // Only the dialog's action button continues to the exchange request, carrying the uploaded
        // image URL.
        bottomButtonDialogView.getActionButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exchangePrize(imageUrl);
            }
        });
        TextView textView = new TextView(getContext());
        textView.setText("已帮你晒过奖品啦\n现在帮你转接NPC小姐姐");
        textView.setTextSize(18);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, ViewUtil.dipToPx(getContext(), 16), 0, ViewUtil.dipToPx(getContext(), 16));
        textView.setTextColor(getResources().getColor(R.color.common_text));
        bottomButtonDialogView.setContentView(textView);
        TalkUiManager.getInstance().showPopup(bottomButtonDialogView, null);
    }

    private void exchangePrize(final String imageUrl) {
        try {
            // Requests one unit of the current prize, identified by the user id and the prize's
            // type, order and name.
            JSONObject prize = new JSONObject();
            prize.put("uid", UserManager.getInstance().getUserId());
            prize.put("type", prizeItem.type);
            prize.put("order", prizeItem.order);
            prize.put("name", prizeItem.name);
            prize.put("count", 1);
            PointsCenterApi.getInstance().exchangePrize(prize, new ResultCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject result) {
                    try {
                        // The feature is hidden as soon as any answer arrives, including a null
                        // one or one that carries an error.
                        TalkUiManager.getInstance().hideFeature();
                        if (result != null) {
                            JSONObject error = result.getJSONObject("error");
                            // A non-zero err_code shows the server's message. If the error object
                            // is missing, getJSONObject throws, and the exception is only printed.
                            if (error.getInt("err_code") != 0) {
                                TalkUiManager.getInstance().showRedToast(error.getString("err_msg"));
                            } else {
                                // owned must be present in the result: if getInt throws, the share
                                // step is skipped.
                                result.getInt("owned");
                                sendShareMessage(imageUrl);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendShareMessage(String imageUrl) {
        try {
            JSONObject object = new JSONObject();
            // The config given to TalkManager pairs the talk's user id with the uploaded image
            // URL; the same id is opened just after.
            object.put("uid", 101357);
            object.put("url", imageUrl);
            TalkManager.getInstance().setConfig(object);
            TalkManager.getInstance().openPrivateTalk(getContext(), 101357, "NPC助手", "http://image.avatar-cdn.example/user/avatar/073b436f75ceecf2eb9bbaf559242f97");
            // The current view is dismissed only after the private talk has been opened.
            TalkUiManager.getInstance().dismissCurrent();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Grid of shard slots, five per row and one per required shard. The first owned slots show
     * their chip icon, and each full row is outlined with a rounded rectangle.
     */
    class ShardGridView extends FrameLayout {
        private int requiredCount;
        private int ownedCount;
        private Paint strokePaint;
        private float cornerRadius;
        private int strokeInset;

        public ShardGridView(@NonNull Context context, PrizeItem item) {
            super(context);
            // ViewGroups skip onDraw by default, and the row outlines are drawn there, so drawing
            // must be turned on.
            setWillNotDraw(false);

            ownedCount = item.owned;
            requiredCount = item.required;
            // For example, owned 3 and required 7 give seven slots, with icons visible in the
            // first three.
            for (int i = 0; i < requiredCount; i++) {
                PrizeIconView iconView = new PrizeIconView(context);
                if (i < ownedCount) {
                    iconView.setIconVisibility(VISIBLE);
                }
                addView(iconView);
            }

            strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setColor(0xff322b5e);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(UiUtils.dpToPx(2));

            cornerRadius = UiUtils.dpToPx(12);
            strokeInset = UiUtils.dpToPx(1);
        }

        /**
         * Acts fully only while the current prizeItem has no chip icon. In that case it takes the
         * new counts, capped at the existing slot count because no slots are added, and loads the
         * new chip icon into each owned slot. Otherwise it shows icons again using the counts it
         * already holds. Slots past owned are never hidden here.
         */
        public void updateShards(PrizeItem item) {
            boolean replace = false;
            if (prizeItem.chipIcon == null) {
                // For example, required 12 with 10 existing slots caps the loop at 10.
                requiredCount = Math.min(item.required, getChildCount());
                ownedCount = item.owned;
                replace = true;
            }
            PrizeIconView iconView;
            for (int i = 0; i < requiredCount; i++) {
                iconView = ((PrizeIconView) getChildAt(i));
                if (i < ownedCount) {
                    iconView.setIconVisibility(VISIBLE);
                    if (replace) {
                        iconView.loadIcon(item);
                    }
                }
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int height = 0;
            int width = contentWidth;
            // Each child is fixed at slotSize square. Every fifth child starts a row and adds 66dp
            // plus half the spacing unit, so 12 slots give three rows.
            for (int i = 0; i < getChildCount(); i++) {
                UiUtils.measureExact(getChildAt(i), slotSize, slotSize);
                if (i % 5 == 0) {
                    height += UiUtils.dpToPx(66) + statusBarHeight / 2;
                }
            }
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Splits the width left over after five slots into six equal gaps, one at each side
            // and one between each pair of slots. With 298dp and 52dp slots, each gap is about
            // 6dp.
            int paddingL = (getMeasuredWidth() - slotSize * 5) / 6;
            int paddingT = UiUtils.dpToPx(7);
            int offsetX = paddingL;
            int offsetY = paddingT;
            // The loop counts from 1 so that i % 5 == 0 falls on each row's last slot.
            for (int i = 1; i <= getChildCount(); i++) {
                UiUtils.layoutAt(getChildAt(i - 1), offsetX, offsetY);
                if (i % 5 == 0) {
                    // new line every 5 slot
                    offsetX = paddingL;
                    offsetY += slotSize + slotGap;
                } else {
                    offsetX += slotSize + paddingL;
                }
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Only full rows get an outline: required 12 gives outlines for the first two rows,
            // and the third row's two slots get none. Each outline spans the grid width, inset by
            // 1dp, and reaches slotSpacing above and below its row.
            for (int i = 0; i < requiredCount / 5; i++) {
                float top = getChildAt(i * 5).getTop() - slotSpacing;
                RectF rect = new RectF(strokeInset, top, contentWidth - strokeInset, top + slotSpacing * 2 + slotSize);
                canvas.drawRoundRect(rect, cornerRadius, cornerRadius, strokePaint);
            }
        }
    }

    /**
     * One square slot: a translucent rounded background with the chip icon on top, hidden until
     * setIconVisibility shows it.
     */
    class PrizeIconView extends FrameLayout {
        private ImageView icon;
        private View background;

        public PrizeIconView(@NonNull Context context) {
            super(context);
            background = new View(context);
            background.setBackground(createBackground());
            addView(background);
            icon = new ImageView(context);
            icon.setVisibility(GONE);
            Logger2.logWithTag("zhangsan", "icon:" + prizeItem.chipIcon);
            // Loads the outer prizeItem's chip icon right away, even for slots whose icon stays
            // hidden.
            loadIcon(prizeItem);
            addView(icon);
        }

        public void setIconVisibility(int visibility) {
            icon.setVisibility(visibility);
        }

        public void loadIcon(PrizeItem data) {
            // Glide caches the original downloaded data on disk.
            Glide.with(getContext()).load(data.chipIcon).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)).into(icon);
        }

        private Drawable createBackground() {
            int cornerRadiusPx = UiUtils.dpToPx(5);
            // Eight radii, two per corner, give all four corners the same 5dp rounding.
            RoundRectShape roundRectShape = new RoundRectShape(new float[]{cornerRadiusPx, cornerRadiusPx, cornerRadiusPx, cornerRadiusPx, cornerRadiusPx, cornerRadiusPx, cornerRadiusPx, cornerRadiusPx},
                    null, null);
            ShapeDrawable bgShapeDrawable = new ShapeDrawable(roundRectShape);
            bgShapeDrawable.getPaint().setColor(0x26ffffff);
            bgShapeDrawable.getPaint().setAntiAlias(true);
            bgShapeDrawable.getPaint().setStyle(Paint.Style.FILL);
            return bgShapeDrawable;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = slotSize, h = slotSize;
            UiUtils.measureExact(background, w, h);
            UiUtils.measureExact(icon, w, h);
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            UiUtils.layoutAt(background, 0, 0);
            UiUtils.layoutAt(icon, 0, 0);
        }
    }

    private Drawable createGradientBackground(int cornerDp, int from, int to) {
        int cornerPx = UiUtils.dpToPx(cornerDp);
        RoundRectShape roundRectShape = new RoundRectShape(new float[]{cornerPx, cornerPx, cornerPx, cornerPx, cornerPx, cornerPx, cornerPx, cornerPx},
                null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
        shapeDrawable.getPaint().setAntiAlias(true);
        shapeDrawable.getPaint().setStyle(Paint.Style.FILL);

        // The gradient runs from y 0 to gradientHeight, and CLAMP keeps the end colour below that.
        // A 32dp view therefore shows the whole gradient, and a taller one ends in a solid band.
        Shader shader = new LinearGradient(0, 0, 0, gradientHeight, new int[]{from, to}, null, Shader.TileMode.CLAMP);
        shapeDrawable.getPaint().setShader(shader);
        return shapeDrawable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // The title bar's measured height feeds both the scroll view height below and the
        // positions in onLayout.
        UiUtils.measureExact(titleBar, w, 0);
        UiUtils.measureExact(infoText, UiUtils.dpToPx(88), UiUtils.dpToPx(26));
        UiUtils.measureExact(prizeImage, iconSize, iconSize);
        UiUtils.measureExact(countText, w, margin);
        // Subtracts exactly what onLayout places above the scroll view (title bar, one unit, icon,
        // half a unit, margin, one unit), so the scroll view ends at the bottom edge. For example,
        // h 1920, margin 60, icon 210, title bar 200 and unit 48 give 1330. Change both places
        // together.
        int scrollViewH = h - margin - iconSize - titleBar.getMeasuredHeight() - statusBarHeight * 2 - statusBarHeight / 2;
        UiUtils.measureExact(scrollView, contentWidth, scrollViewH);
        UiUtils.measureExact(completeHint, cardWidth, UiUtils.dpToPx(32));
        UiUtils.measureExact(exchangeButton, w, UiUtils.dpToPx(48));
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(titleBar, 0, 0);
        int infoLeft = getMeasuredWidth() - UiUtils.getDefaultPadding() - infoText.getMeasuredWidth();
        // Centres the info button vertically in the part of the title bar below the status bar.
        int infoTop = UiUtils.getStatusBarHeight() + (titleBar.getMeasuredHeight() - UiUtils.getStatusBarHeight() - infoText.getMeasuredHeight()) / 2;
        UiUtils.layoutAt(infoText, infoLeft, infoTop);
        int iconLeft = (getMeasuredWidth() - iconSize) / 2;
        int iconTop = titleBar.getMeasuredHeight() + statusBarHeight;
        UiUtils.layoutAt(prizeImage, iconLeft, iconTop);
        UiUtils.layoutAt(countText, 0, iconTop + iconSize + statusBarHeight / 2);
        // The scroll view is centred horizontally and starts one margin plus one spacing unit
        // below the count text.
        UiUtils.layoutAt(scrollView, (getMeasuredWidth() - contentWidth) / 2, iconTop + iconSize + statusBarHeight / 2 + margin + statusBarHeight);
        // The button spans the bottom edge, over the scroll view, with the hint centred above it.
        int buttonTop = getMeasuredHeight() - exchangeButton.getMeasuredHeight();
        UiUtils.layoutAt(exchangeButton, 0, buttonTop);
        // The hint's bottom edge sits one spacing unit above the button's top.
        UiUtils.layoutAt(completeHint, (getMeasuredWidth() - cardWidth) / 2, buttonTop - statusBarHeight - completeHint.getMeasuredHeight());
    }
}
