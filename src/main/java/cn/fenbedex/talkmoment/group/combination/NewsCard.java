/*
 * Renders a chat news message as a card. setRawData parses the payload and fills the title, the
 * optional summary and a shortened host. It also stores the full link, which a click shows in a
 * text dialog. The image load is scheduled 100 ms later, so the image view's measured size can be
 * handed to the rounded-corner transformation. onMeasure stacks image, title, summary and host
 * vertically, onLayout places them in that order with the host anchored near the bottom, and
 * touches fade the background fill between white and light grey.
 */
package cn.fenbedex.talkmoment.group.combination;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.corelib.core.utils.RoundRectUtils;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.chat.ChatPayload;
import cn.fenbedex.talkmoment.chat.MessageUtils;
import cn.fenbedex.talkmoment.chat.data.ChatCardModel;
import cn.fenbedex.talkmoment.chat.data.ChatItemModel;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;

import java.util.ArrayList;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.ClickGuard;
import com.bumptech.glide.Glide;
import unnamed.ImageLoadHelper;
import unnamed.KeyedBitmapTransformation;
import unnamed.StringUtils;
import unnamed.UiUtils;
import unnamed.ArgbEvaluator;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.request.RequestOptions;

import zmcn.fenbedex.zm.R;

public class NewsCard extends ViewGroup {

    /**
     * Fallback images, picked by title length mod 3. For example, a 7-character title gives index
     * 1, the second entry. The same index is used as the error image and as the image shown when
     * there is no usable URL.
     */
    public static int[] cardBgResIds = new int[]{R.drawable.news_card_bg_1,R.drawable.news_card_bg_2,R.drawable.news_card_bg_3};
    private ImageView imageView;
    private TextView titleView;
    private TextView hostView;
    /**
     * Kept as a field because onTouchEvent recolours this same drawable, which is set as the view
     * background.
     */
    private GradientDrawable background;
    /**
     * Null until setRawData runs with at least one payload; the click handler passes it as is to
     * the text dialog.
     */
    private String link;
    private TextView summaryView;

    public NewsCard(Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that ClickGuard reports as too fast are dropped before the dialog opens.
                if (ClickGuard.isFastClick()) {
                    return;
                }
                TalkUiManager.getInstance().showTextDialog(link);
            }
        });
        background = new GradientDrawable();
        background.setCornerRadius(UiUtils.dpToPx(4));
        background.setColor(Color.WHITE);
        background.setStroke(UiUtils.dpToPx(1),0xffe5e5e5);
        setBackground(background);

        imageView = new ImageView(context);
        imageView.setBackgroundColor(0xfff1f3f5);
        imageView.setScaleType( ImageView.ScaleType.CENTER_CROP);
        addView(imageView);

        titleView = new TextView(context);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextSize(18);
        titleView.setIncludeFontPadding(false);
        titleView.setTextColor(Color.BLACK);
        titleView.setLineSpacing(0,1.2f);
        titleView.getPaint().setFakeBoldText(true);
        titleView.setGravity(Gravity.LEFT);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        int pad = UiUtils.dpToPx(8);
        titleView.setPadding(0,pad,0,pad);
        addView(titleView);

        summaryView = new TextView(getContext());
        summaryView.setTextSize(12);
        summaryView.setTextColor(0xff424242);
        summaryView.setMaxLines(2);
        summaryView.setEllipsize(TextUtils.TruncateAt.END);
        summaryView.setText("");
        addView(summaryView);


        hostView = new TextView(getContext());
        hostView.setTextSize(12);
        hostView.setTextColor(0xffc0c0c0);
        // Placeholder only; setRawData overwrites it with the shortened host, which may be empty.
        hostView.setText("WWW");
        hostView.getPaint().setFakeBoldText(true);
        addView(hostView);

    }

    public void setModel(ChatListModel model) {
        String rawData = model.getData();
        setRawData(rawData);
    }

    public void setRawData(String rawData) {
        // Only the first merged payload is shown. An empty list leaves every view, and the link,
        // unchanged.
        ArrayList<ChatPayload> newsModel = MessageUtils.parseAndMergeNews(rawData);
        if(newsModel.size() >= 1) {
            ChatItemModel chatItemModel = new ChatItemModel(newsModel.get(0));
            // The cast requires the item's data model to be a ChatCardModel; any other type throws
            // ClassCastException here, outside the later try block.
            ChatCardModel card = (ChatCardModel) chatItemModel.getDataModel();
            titleView.setText(card.title);
            titleView.requestLayout();
            if (StringUtils.isBlank(card.brief)) {
                summaryView.setVisibility(GONE);
            } else {
                // Strips leading ideographic spaces (U+3000) one by one, because trim() only
                // removes characters at or below U+0020.
                while (card.brief.startsWith("\u3000")) {
                    card.brief = card.brief.substring(1);
                }
                summaryView.setText(card.brief.trim());
                summaryView.setVisibility(VISIBLE);
            }
            // The 100 ms delay gives layout a chance to run, so imageView's measured width and
            // height are non-zero when the transformation captures them.
            TalkUiManager.getInstance().postDelayed(new BaseTask() {
                @Override
                public void execute() {
                    // Any exception in the task, for example from missing image info, is logged
                    // and leaves the image unloaded.
                    try {
                        if (card.imageInfo.getCount() > 0) {
                            String imgUrl = card.imageInfo.getSrc(0);
                            // URLs containing "svg" skip the network load and fall through to the
                            // fallback background below.
                            if (!imgUrl.contains("svg")) {
                                int index = card.title.length()%3;
                                if(ClickGuard.isContextDestroyed(getContext())) {
                                    return;
                                }
                                Glide.with(getContext())
                                        .load(imgUrl)
                                        .apply(new RequestOptions()
                                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                                .transform(new RoundCornerTransformation(getContext(),imageView.getMeasuredWidth(),imageView.getMeasuredHeight(), UiUtils.dpToPx(3)))
                                                .error(cardBgResIds[index])
                                        )
                                        .into(imageView);
                                // Returning here skips the fallback load and the debug log.
                                return;
                            }
                        }
                        // Reached when there is no image or the first image URL contains "svg";
                        // the same title-length index picks the background.
                        int index = card.title.length()%3;
                        // The task may run after the screen is gone, so the context is checked
                        // again before calling Glide.
                        if(ClickGuard.isContextDestroyed(getContext())) {
                            return;
                        }
                        Glide.with(getContext())
                                .load(cardBgResIds[index])
                                .apply(new RequestOptions()
                                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                                        .transform(new RoundCornerTransformation(getContext(),imageView.getMeasuredWidth(),imageView.getMeasuredHeight(), UiUtils.dpToPx(3)))
                                )
                                .into(imageView);

                        Logger2.debug("gyy: chatmodel:" + card.toString());
                    } catch (Exception e) {
                        Logger2.error("gyy: extract image fail:" + e.getLocalizedMessage());
                    }
                }
            },100);
            String host = "";
            String realHost = "";
            String url = card.url;
            if(StringUtils.isEmpty(url)) {
                host = "";
            } else {
                // getHost can return null, for example for a URL with no authority; realHost then
                // stays empty.
                host = Uri.parse(url).getHost();
                // keep only the last two labels of the host
                if (host != null) {
                    // Walks labels from the end and keeps at most two. For host "a.b.c" the loop
                    // yields "c", then "b.c", then stops. A single-label host is shown unchanged.
                    String[] hosts = host.split("[.]");
                    int count = 0;
                    for (int i = hosts.length - 1; i >= 0; i--) {
                        String nextPart = hosts[i];
                        if (count != 0) {
                            nextPart += "." + realHost;
                        }
                        realHost = nextPart;
                        count++;
                        if (count == 2) {
                            break;
                        }
                    }
                }
            }
            hostView.setText(realHost);
            hostView.requestLayout();
            // The full URL is stored, not the shortened host shown in hostView.
            link = card.url;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super still handles pressed state and click dispatch; the animations below are purely
        // visual, and its result is returned unchanged.
        boolean ret = super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // -1 is 0xffffffff, opaque white. With the ARGB evaluator, the fill fades from
                // white to 0xffe5e5e5 over 100 ms.
                ValueAnimator valueAnimator = ValueAnimator.ofInt(-1, 0xffe5e5e5);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int val = (Integer) animation.getAnimatedValue();
                        background.setColor(val);
                    }
                });
                valueAnimator.setDuration(100);
                valueAnimator.setEvaluator(new ArgbEvaluator());
                valueAnimator.start();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Reverse fade back to white on release or cancel; each event starts a new
                // animator without stopping the previous one.
                ValueAnimator valueAnimator = ValueAnimator.ofInt(0xffe5e5e5, -1);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int val = (Integer) animation.getAnimatedValue();
                        background.setColor(val);
                    }
                });
                valueAnimator.setDuration(100);
                valueAnimator.setEvaluator(new ArgbEvaluator());
                valueAnimator.start();
                break;
            }
        }
        return ret;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec size is used as the card width whatever the mode, so the parent must supply a
        // real width.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int maxWidth = width - UiUtils.dpToPx(16);
        // A height spec of 0 is UNSPECIFIED, so the title takes the height of its text (at most
        // two lines plus 8dp top and bottom padding) at the width minus 16dp.
        titleView.measure(MeasureSpec.makeMeasureSpec(maxWidth,MeasureSpec.EXACTLY),0);
        int height = 0;
        int titleHeight = titleView.getMeasuredHeight();
        height += titleHeight;
        int maxTitleHeight = UiUtils.dpToPx(128);
        int minTitleHeight = UiUtils.dpToPx(32);
        int maxHeight = UiUtils.dpToPx(144);
        // Clamps the image height. It is min(title + 128dp, 144dp), then at least title + 32dp. A
        // 50dp title gives 144dp. A 130dp title gives max(144, 162) = 162dp, so very tall titles
        // make the image taller.
        int imgHeight = Math.min(titleView.getMeasuredHeight() + maxTitleHeight,maxHeight);
        imgHeight = Math.max(imgHeight,titleView.getMeasuredHeight() + minTitleHeight);

        // The image is 2dp narrower than the card, so with the 1dp offset in onLayout it sits
        // inside the 1dp stroke.
        UiUtils.measureExact(imageView, width - UiUtils.dpToPx(2), imgHeight);

        // Total height is title + image + 12dp, plus summary + 16dp when visible, plus host +
        // 12dp.
        height += imgHeight;
        height += UiUtils.dpToPx(12);

        if(summaryView.getVisibility() == VISIBLE) {
            summaryView.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.dpToPx(16), MeasureSpec.EXACTLY), 0);
            height += summaryView.getMeasuredHeight();
            height += UiUtils.dpToPx(16);
        }

        hostView.measure(0,0);
        height += hostView.getMeasuredHeight();
        height += UiUtils.dpToPx(12);
        setMeasuredDimension(width,height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Image at 1dp, 1dp; the title's top is set to the image's measured height, and the
        // summary follows the title's laid-out bottom.
        UiUtils.layoutAt(imageView,UiUtils.dpToPx(1), UiUtils.dpToPx(1));
        UiUtils.layoutAt(titleView,UiUtils.dpToPx(8),
                imageView.getMeasuredHeight());
        UiUtils.layoutAt(summaryView,UiUtils.dpToPx(8), titleView.getBottom());
        int l = UiUtils.dpToPx(8);
        // The host is positioned from the card's bottom, its top being card height minus host
        // height minus 16dp, independent of the summary's position.
        int t = getMeasuredHeight() - hostView.getMeasuredHeight() - UiUtils.dpToPx(16);
        UiUtils.layoutAt(hostView, l, t);
    }

    /**
     * Only replaces the title text; the next setRawData overwrites it again.
     */
    public void setText(String text) {
        titleView.setText(text);
    }

    public void clearImage() {
        ImageLoadHelper.clearImage(imageView);
    }

    /**
     * Glide transformation that centre-crops to the width and height given at construction,
     * ignoring outWidth and outHeight, then masks the result so only the top two corners are
     * rounded.
     */
    public static class RoundCornerTransformation extends KeyedBitmapTransformation {
        private int radius, width, height;
        private Paint paint;

        public RoundCornerTransformation(
                Context context, int width, int height, int radius
        ) {
            this.width = width;
            this.height = height;
            this.radius = radius;
        }

        @Override
        public Bitmap transform(
                BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight
        ) {
            Bitmap bitmap = TransformationUtils.centerCrop(pool, toTransform, width, height);
            // The output bitmap comes from the pool and is returned to Glide, which takes
            // ownership of it.
            Bitmap toReuse = pool.get(width, height, getBitmapConfig(toTransform));

            Canvas canvas = new Canvas(toReuse);
            paint = new Paint();
            paint.setAntiAlias(true);

            // round only the top corners
            Path path = RoundRectUtils.createRoundRect(width, height, 0.0f, 0.0f, radius, true, true, false, false);
            // The path is painted first as a mask. SRC_IN then keeps bitmap pixels only where the
            // path was drawn, cutting the corners.
            canvas.drawPath(path, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, 0, 0, paint);

            // The intermediate crop goes back to the pool unless centerCrop returned the input
            // itself, which Glide still owns.
            if (bitmap != toTransform) pool.put(bitmap);
            // Detaches the canvas so it keeps no reference to the returned bitmap.
            canvas.setBitmap(null);
            return toReuse;
        }

        @Override
        public String getKey() {
            // The key is the prefix followed by the radius and height digits; for example, radius
            // 6 and height 288 append "6288". The width is not part of the key.
            return "WaBitmapShapeTransformation" + radius + height;
        }
    }
}
