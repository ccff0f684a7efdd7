/*
 * Shows one uploaded chat image with a number badge and an upload-progress overlay. setModel turns
 * the model data into a ChatImageListModel and picks its native source before its remote source.
 * It builds a Glide request into the image view owned by the inner ImageContentView. When the
 * drawable arrives, its size is stored in mSingleBitmapWidth/Height, which
 * ImageContentView.onMeasure reads, and a new layout pass is posted. onUploadProgress drives the
 * ProgressTextView overlay. A tap either forwards a retry action or opens the image through
 * ShareManager, reloading once its callback fires.
 */
package cn.fenbedex.talkmoment.chat.list;

import unnamed.StringUtils;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.INoProGuard;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.chat.data.ChatImageListModel;
import cn.fenbedex.talkmoment.lab.chat.WaLabChatModel;

import com.bumptech.glide.load.DataSource;

import org.json.JSONException;
import org.json.JSONObject;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.CircleBorderTransformation;
import unnamed.ClickGuard;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import unnamed.ImageSizeCalculator;
import cn.fenbedex.corelib.core.Logger2;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import unnamed.ShareManager;
import com.bumptech.glide.request.target.Target;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaUploadImagesCard extends WaChatBasicCard implements INoProGuard {

    /**
     * Built in setModel and reused by loadUrl; it stays null until a model with a non-empty URL is
     * bound, so loadUrl does nothing before then.
     */
    private RequestBuilder builder;
    private ChatImageListModel mFireworksImgModel;
    private String mUrl = "";
    private ImageView mImageView;
    private TextView mNum;
    private ProgressTextView mProgressTextView;
    protected boolean mIsRequest = false;


    private static final int MAX_BITMAP_WIDTH = 240;
    private static final int MAX_BITMAP_HEIGHT = 140;
    private static final int MIN_BITMAP_WIDTH = 60;
    private static final int MIN_BITMAP_HEIGHT = 60;

    /**
     * Initial size, in dp, of the single image before any drawable has loaded.
     */
    private static final int SINGLE_BITMAP_WIDTH = 240;
    private static final int SINGLE_BITMAP_HEIGHT = 140;
    private int mMaxBitmapWidth = UiUtils.dpToPx(MAX_BITMAP_WIDTH);
    private int mMinBitmapWidth = UiUtils.dpToPx(MIN_BITMAP_WIDTH);
    private int mMaxBitmapHeight = UiUtils.dpToPx(MAX_BITMAP_HEIGHT);
    private int mMinBitmapHeight = UiUtils.dpToPx(MIN_BITMAP_HEIGHT);

    /**
     * The size that both the image view and the progress overlay are measured to exactly; it is
     * overwritten by resetWidthAndHeight once a drawable is ready.
     */
    private int mSingleBitmapWidth = UiUtils.dpToPx(SINGLE_BITMAP_WIDTH);
    private int mSingleBitmapHeight = UiUtils.dpToPx(SINGLE_BITMAP_HEIGHT);
    private int mMinArea = UiUtils.dpToPx(100) * UiUtils.dpToPx(100);

    private int mNumPadding;
    private int mBorder;
    private int mRoundSize;

    private ImageSizeCalculator mBitmapCalculator;

    protected ImageContentView mContentView;

    public WaUploadImagesCard(Context context) {
        super(context, "request_upload_image");

        mBitmapCalculator = new ImageSizeCalculator(context);
        // Constructing the content view also creates mImageView, mNum and mProgressTextView, so
        // setModel and setProgress depend on this line having run first.
        mContentView = new ImageContentView(context);
        mNumPadding = UiUtils.dpToPx(4);
        mLeftPadding = 0;
        mBorder = UiUtils.dpToPx(10);
        mRoundSize = UiUtils.dpToPx(4);

    }

    @Override
    public ViewGroup getContent() {
        return mContentView;
    }

    @Override
    public void unsetModel() {
        super.unsetModel();
    }

    @Override
    public void setModel(ChatListModel model) {
        super.setModel(model);
        // Rebinding the same model returns here, which keeps the current image and request without
        // loading again.
        if (mIsSameModel) {
            return;
        }
        mFireworksImgModel = new ChatImageListModel(model.getData());
        // URL priority: a non-empty native source wins, then a non-empty remote source; with
        // neither, the method stops before any request is built.
        String url = "";
        if (!"".equals(mFireworksImgModel.getFirstNativeSrc())) {
            url = mFireworksImgModel.getFirstNativeSrc();
        } else if (!"".equals(mFireworksImgModel.getFirstSrc())) {
            url = mFireworksImgModel.getFirstSrc();
        }

        if (StringUtils.isEmpty(url)) {
            return;
        }

        mUrl = url;
        // Caches all disk data, shows a placeholder while loading and applies
        // CircleBorderTransformation, which is given the same size calculator used for sizing the
        // view.
        RequestOptions requestOptions = new RequestOptions().placeholder(R.drawable.default_placeholder).diskCacheStrategy(DiskCacheStrategy.ALL).transform(new CircleBorderTransformation(getContext(), mBitmapCalculator));

        // Glide.with refuses a destroyed activity, so the load is skipped when ClickGuard reports
        // the context as destroyed.
        if (ClickGuard.isContextDestroyed(getContext())) {
            return;
        }


        builder = Glide
                .with(getContext())
                .load(url)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // On the first resource the intrinsic size is passed through the size
                        // calculator; later resources use their intrinsic size as is. Returning
                        // false lets Glide still set the drawable on the target.
                        final int height = resource.getIntrinsicHeight();
                        final int width = resource.getIntrinsicWidth();
                        if (!isFirstResource) {
                            resetWidthAndHeight(width, height);
                        } else {
                            ImageSizeCalculator.TargetSize targetSize = mBitmapCalculator.calculate(width, height);
                            resetWidthAndHeight(targetSize.getWidth(), targetSize.getHeight());
                        }
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }
                });
        // Without extra data the placeholder is swapped for a different drawable; this must happen
        // before apply below to affect the request.
        if (mModel.getExtraData() == null) {
            requestOptions.placeholder(R.drawable.placeholder);
        }
        builder.apply(requestOptions);
        // Loads mUrl through the same builder, so the listener and options above apply to this
        // load.
        loadUrl(mUrl);
    }


    /**
     * Any IllegalStateException from Glide during the load is caught and ignored, and the image
     * view keeps whatever it showed.
     */
    private void loadUrl(String url) {
        try {
            if (builder != null) {
                builder
                        .load(url)
                        .into(mImageView);
            }
        } catch (IllegalStateException e) {

        }
    }

    /**
     * Returns early only when the new size equals both the stored size and this card's own
     * measured size. A zero dimension falls back to the 240x140dp maximum; for example, 0x300
     * becomes 240x140dp. The layout request is posted so that it runs after the current Glide
     * callback returns.
     */
    private void resetWidthAndHeight(int width, int height) {
        if ((height == mSingleBitmapHeight) && (height == getMeasuredHeight()) && (width == mSingleBitmapWidth) && (width == getMeasuredWidth())) {
            return;
        }
        mSingleBitmapHeight = height;
        mSingleBitmapWidth = width;
        if (0 == mSingleBitmapHeight || 0 == mSingleBitmapWidth) {
            mSingleBitmapWidth = mMaxBitmapWidth;
            mSingleBitmapHeight = mMaxBitmapHeight;
        }
        post(new Runnable() {
            @Override
            public void run() {
                mContentView.requestLayout();
            }
        });
    }

    /**
     * Stores a new image size only when it differs from the current one, and then posts a layout
     * request on the whole card rather than on the content view.
     */
    private void resetImageLayout(int width, int height) {
        if ((mSingleBitmapWidth == width) && (mSingleBitmapHeight == height)) {
            return;
        }
        mSingleBitmapWidth = width;
        mSingleBitmapHeight = height;
        WaUploadImagesCard.this.post(new Runnable() {
            @Override
            public void run() {
                WaUploadImagesCard.this.requestLayout();
            }
        });
    }

    /**
     * Values 0–99 show a percentage without the retry icon, so 42 shows "42%". A value of -1 shows
     * the retry text with the icon. Anything else, including 100, hides the overlay.
     */
    private void setProgress(int progress) {
        Logger2.log("yyy", "setProgress: " + progress);
        if (progress >= 0 && progress < 100) {
            mProgressTextView.setVisibility(View.VISIBLE);
            mProgressTextView.showMessage(progress + "%", false);
        } else if (progress == -1) {
            // -1 marks a failed upload
            mProgressTextView.setVisibility(View.VISIBLE);
            mProgressTextView.showMessage("重新上传", true);
        } else {
            mProgressTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onUploadProgress(int progress) {
        setProgress(progress);
    }

    /**
     * Overlay that centers a label, optionally preceded by a retry icon, over the image.
     */
    class ProgressTextView extends ViewGroup {

        private TextView label;
        private ImageView icon;
        private int iconSize = UiUtils.dpToPx(16);
        private boolean showRetry;

        public ProgressTextView(Context context) {
            super(context);
            label = new TextView(context);
            label.setText("点击重新上传");
            label.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            label.setTextColor(UiUtils.getColorCompat(R.color.c_text_white));
            addView(label);

            icon = new ImageView(context);
            icon.setImageResource(R.drawable.retry);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(icon);
        }

        public void showMessage(String msg, boolean isShowRetry) {
            label.setText(msg);
            if (isShowRetry) {
                this.icon.setVisibility(View.VISIBLE);
            } else {
                this.icon.setVisibility(View.GONE);
            }
            // Remembered so that onLayout can shift the label right of the icon only while the
            // icon is shown.
            showRetry = isShowRetry;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int H = MeasureSpec.getSize(heightMeasureSpec);
            int W = MeasureSpec.getSize(widthMeasureSpec);
            // A spec of 0 is UNSPECIFIED, so the label takes its natural text size.
            label.measure(0, 0);
            UiUtils.measureExact(icon, iconSize, iconSize); // 1:1

            // Takes the size it is given; ImageContentView measures it exactly to the image size.
            setMeasuredDimension(W, H);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int w = getMeasuredWidth();
            int h = getMeasuredHeight();
            // With retry, the icon and label are centered as one group, and the label is offset by
            // the icon width. For example, with w=200, label 80 and icon 16, the icon sits at x=52
            // and the label at x=68.
            if (showRetry) {
                UiUtils.layoutAt(label,
                        (w - label.getMeasuredWidth() - icon.getMeasuredWidth()) / 2 + icon.getMeasuredWidth(),
                        (h - label.getMeasuredHeight()) / 2);
            } else {
                UiUtils.layoutAt(label,
                        (w - label.getMeasuredWidth()) / 2,
                        (h - label.getMeasuredHeight()) / 2);
            }

            // The icon is positioned in both cases, because when it is GONE its position has no
            // visible effect.
            UiUtils.layoutAt(icon,
                    (w - label.getMeasuredWidth() - icon.getMeasuredWidth()) / 2,
                    (h - icon.getMeasuredHeight()) / 2);
        }
    }

    /**
     * Container whose size is the stored image size; it stacks the image, the progress overlay and
     * a bottom-left number badge with its background.
     */
    class ImageContentView extends FrameLayout implements OnLongClickListener {

        public View numBackground;

        public ImageContentView(Context context) {
            super(context);
            // These assignments fill the outer card's fields, which setModel, loadUrl and
            // setProgress use later.
            mImageView = new ImageView(getContext());
            addView(mImageView);

            numBackground = new View(context);
            numBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.num_bg));
            addView(numBackground);

            mNum = new TextView(context);
            mNum.setTextSize(14);
            // Near-white at alpha 0x99, so the number is partly transparent over its background.
            mNum.setTextColor(0x99f9f9f9);
            addView(mNum);
            mProgressTextView = new ProgressTextView(context);
            mProgressTextView.setBackgroundResource(R.drawable.upload_progress_bg);
            addView(mProgressTextView);

            setOnLongClickListener(this);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // No lab model means the tap is ignored. State -1 forwards action 14 with the
                    // model to mListBridge. Otherwise only an image model with non-empty raw JSON
                    // and id 999 is opened.
                    WaLabChatModel model = getLabChatModel(mModel);
                    if (model == null) {
                        return;
                    }
                    if (model.getStateUpdater().getState() == -1) {
                        mListBridge.onAction(14, model);
                    } else {
                        if (null != mFireworksImgModel && !TextUtils.isEmpty(mFireworksImgModel.getRawJson()) && mFireworksImgModel.id == 999) {
                            parseTitle(mModel.getData());
                            mFireworksImgModel.setCallback(new ResultCallback<Integer>() {
                                @Override
                                public void onResult(Integer s) {
                                    // Recomputes the URL with the same priority as setModel and
                                    // reloads it through the existing builder.
                                    String url = "";
                                    if (!"".equals(mFireworksImgModel.getFirstNativeSrc())) {
                                        url = mFireworksImgModel.getFirstNativeSrc();
                                    } else if (!"".equals(mFireworksImgModel.getFirstSrc())) {
                                        url = mFireworksImgModel.getFirstSrc();
                                    }
                                    loadUrl(url);
                                }
                            });
                            ShareManager.getInstance().showImage(mFireworksImgModel);
                        }
                    }
                }
            });
        }

        /**
         * Returns the "title" string, or "" when the key is missing or the data is not valid JSON.
         */
        private String parseTitle(String data) {
            try {
                JSONObject obj = new JSONObject(data);
                if (obj.has("title")) {
                    return obj.getString("title");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "";

        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The press tint is added on ACTION_DOWN and cleared on UP or CANCEL. Passing the
            // event to super keeps normal click and long-click handling.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mImageView.setColorFilter(0x8000000);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mImageView.setColorFilter(0);
                    break;
                default:
                    break;
            }
            return super.onTouchEvent(event);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Parent specs are ignored for this view's own size; it takes exactly the stored image
            // size.
            UiUtils.measureExact(mImageView, mSingleBitmapWidth, mSingleBitmapHeight);
            setMeasuredDimension(mImageView.getMeasuredWidth(), mImageView.getMeasuredHeight());

            // The number may be as wide as the parent allows, and its height spec 0 is
            // UNSPECIFIED.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST);
            mNum.measure(widthMeasureSpec, 0);

            UiUtils.measureExact(mProgressTextView, mSingleBitmapWidth, mSingleBitmapHeight);

            // The badge background is sized to the measured number so that it sits exactly behind
            // the text.
            UiUtils.measureExact(numBackground, mNum.getMeasuredWidth(), mNum.getMeasuredHeight());
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            UiUtils.layoutAt(mImageView, 0, 0);
            UiUtils.layoutAt(mProgressTextView, 0, 0);
            // Number and background share a bottom-left origin, inset by mNumPadding (4dp) from
            // the left and bottom edges.
            UiUtils.layoutAt(mNum, mNumPadding, getMeasuredHeight() - mNumPadding - mNum.getMeasuredHeight());
            UiUtils.layoutAt(numBackground, mNumPadding, getMeasuredHeight() - mNumPadding - mNum.getMeasuredHeight());
        }

        @Override
        public boolean onLongClick(View view) {
            // Consuming the long press stops Android from also firing the click on release.
            return true;
        }
    }
}
