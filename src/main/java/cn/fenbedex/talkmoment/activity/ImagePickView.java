/*
 * Image button that opens the media picker on tap, then shows the chosen image inside its own
 * bounds using CircleCropTransformation. MediaUploader calls back through the ImageSelectCallback
 * methods. onResult loads the returned URL with loadImage and forwards it to the
 * OnImageSelectListener. loadImage can run before the view has been measured; in that case it
 * schedules a delayed retry through TalkUiManager.
 */
package cn.fenbedex.talkmoment.activity;

import unnamed.StringUtils;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;

import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import unnamed.ImageSelectCallback;
import unnamed.MediaUploader;
import unnamed.TaggedContext;
import unnamed.UiUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import zmcn.fenbedex.zm.R;

public class ImagePickView extends ImageView implements ImageSelectCallback {

    public interface OnImageSelectListener {
        void onImageSelected(final String url);
    }

    private String url;
    private boolean hasRetried = false;
    private OnImageSelectListener imageSelectListener;

    /**
     * Default picker tag, used only when the context is not a TaggedContext.
     */
    public static String imageSelectTag = "image_select_btn";

    public ImagePickView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_XY);
        setImageResource(R.drawable.activity_image_pick_btn);
        // Debounced so that quick repeated taps do not open the picker more than once.
        setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                String tag = imageSelectTag;
                if (context instanceof TaggedContext) {
                    TaggedContext taggedContext = (TaggedContext) context;
                    tag = taggedContext.getTag();
                }
                MediaUploader.getInstance().pickImage(context, ImagePickView.this, tag);
            }
        });
    }

    /**
     * Holds the last non-empty URL passed to loadImage, even when that load was skipped for lack
     * of a size or a network.
     */
    public String getUrl() {
        return url;
    }

    @Override
    public boolean isCompressEnabled() {
        return false;
    }

    @Override
    public void onSelected(String path) {

    }

    @Override
    public void onResult(String s) {
        // Height 0 makes loadImage use the measured height instead.
        loadImage(s, 0);

        if (imageSelectListener != null) {
            imageSelectListener.onImageSelected(s);
        }
    }

    public void loadImage(final String url, int height) {

        // An empty URL restores the placeholder and leaves the stored url unchanged.
        if (StringUtils.isEmpty(url)) {
            setImageResource(R.drawable.activity_image_pick_btn);
            return;
        }

        this.url = url;

        // An explicit height wins. Otherwise the measured height is used and passed to the crop
        // transformation together with 4 dp.
        if (height == 0) {
            height = getMeasuredHeight();
        }

        if (height == 0) {
            if (hasRetried) {
                return;
            }

            // Not measured yet: retry once after a delay
            TalkUiManager.getInstance().postDelayed(new BaseTask() {
                @Override
                public void execute() {
                    loadImage(url, 0);
                    hasRetried = true;
                }
            }, 2000L);

            return;
        }

        // With no network the load is dropped without a retry, and the current image stays.
        if (!ClickGuard.isNetworkAvailable(getContext())) {
            return;
        }

        RequestOptions options = new RequestOptions().
                diskCacheStrategy(DiskCacheStrategy.DATA).
                dontAnimate().
                transform(new CircleCropTransformation(WaApplication.appContext, height, UiUtils.dpToPx(4)));

        Glide.with(getContext()).
                load(this.url).
                apply(options).
                into(this);
    }

    public void setOnImageSelectListener(OnImageSelectListener listener) {
        imageSelectListener = listener;
    }
}
