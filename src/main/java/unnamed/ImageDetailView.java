/*
 * Full-screen overlay that shows a pager of chat images under a see-through title bar, with a
 * download button and a share button on top. bind stores the model, moves the pager to the chosen
 * position, hides the share button when the model has no recommend card, and shows the view in a
 * centre popup whose hiding ends the statistics session. A download goes through a permission
 * request, then promptFileName, then saveImage, which loads the current URL through Glide, copies
 * the cached file under a free name into the save directory and asks the media scanner to index
 * it. dispatchTouchEvent follows each gesture after the children have handled it, and closes the
 * panel on a single short tap outside the button corners.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;

import java.io.File;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.ui.OverlayFrame;
import cn.fenbedex.corelib.core.ui.ViewUtil;
import cn.fenbedex.talkmoment.PermissionManager;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.chat.data.ChatImageListModel;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.widget.TitleBar2;
import zmcn.fenbedex.zm.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.load.engine.GlideException;

/**
 * Draws no content itself: the pager, title bar and two buttons are measured and placed by hand in
 * onMeasure and onLayout.
 */
public class ImageDetailView extends OverlayFrame {

    private PhotoGalleryPager detailView;

    /**
     * Raw screen coordinates of the last ACTION_DOWN, used both for the drag threshold and for the
     * corner tests on ACTION_UP.
     */
    private int touchDownX = 0;
    private int touchDownY = 0;

    /**
     * Both flags are reset on every ACTION_DOWN, so they only describe the current gesture.
     */
    private boolean dragged = false;
    private boolean longPressed = false;

    /**
     * Taps counted within a 200 ms window; a single tap closes the panel, while a second tap
     * inside the window stops that close.
     */
    private int tapCount = 0;

    /**
     * Posted 500 ms after each ACTION_DOWN; once it has run, the ACTION_UP of that gesture no
     * longer counts as a tap.
     */
    private Runnable longPressTask = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
        }
    };

    /**
     * Reposted after every ACTION_UP so the count drops back to zero 200 ms after the last
     * release.
     */
    private Runnable resetTapCountTask = new Runnable() {
        @Override
        public void run() {
            tapCount = 0;
        }
    };

    private TitleBar2 titleBar;
    private ImageOverlayView downloadButton;
    private ImageOverlayView shareButton;

    private ChatImageListModel model;
    private RecommendCard recommendCard;

    /**
     * Margins keep the download button 24 dp from the right edge and 48 dp from the bottom edge.
     */
    private int horizontalMargin = UiUtils.dpToPx(24);
    private int bottomMargin = UiUtils.dpToPx(48);

    private int buttonSize = UiUtils.dpToPx(48);

    private int padding = UiUtils.dpToPx(4);

    public ImageDetailView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        detailView = new PhotoGalleryPager(context);
        addView(detailView);

        downloadButton = new ImageOverlayView(context);
        downloadButton.setImageResource(R.drawable.download_btn);
        downloadButton.setIconSize(32);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file name prompt and the save run only from onGranted.
                PermissionManager.getInstance().requestPermission(3, new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        promptFileName(new ResultCallback<String>() {
                            @Override
                            public void onResult(String fileName) {
                                // The name is sanitized here, so saveImage receives it already
                                // cleaned.
                                saveImage(FileNameUtils.sanitize(fileName));
                            }
                        });
                    }

                    @Override
                    public void onDenied() {

                    }
                }, (Activity) getContext());
            }
        });
        addView(downloadButton);

        titleBar = new TitleBar2(context);
        titleBar.setEnableShadow(false);
        titleBar.setBackAction(new BaseTask() {
            @Override
            public void execute() {
                TalkUiManager.getInstance().closeFullPanel();
            }
        });
        titleBar.setBackDrawable(R.drawable.back_arrow_white);
        titleBar.setTitleBackgroudColor(Color.TRANSPARENT);
        titleBar.setStatusBarBackgroundColor(Color.TRANSPARENT);
        addView(titleBar);

        shareButton = new ImageOverlayView(context);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // recommendCard stays null when the bound model has no recommend entry, and bind
                // hides this button in that case.
                if (recommendCard != null) {
                    FansGroupManager.getInstance().shareCard(recommendCard);
                }
            }
        });
        shareButton.setIconSize(24);
        shareButton.setImageResource(R.drawable.fansgroup_share_white);
        shareButton.setFilterColor(Color.WHITE);
        addView(shareButton);
        setBackgroundResource(R.drawable.featureview_bg_black);
    }

    /**
     * The base name has no extension; the extension is found from the downloaded file later.
     */
    private void saveImage(final String baseName) {
        StatisticsCenter.getInstance().onEvent(getContext(), "theme_image_download");

        String fileName = baseName;
        // An empty name falls back to the current time in milliseconds, so the file still gets a
        // unique base.
        if (StringUtils.isEmpty(fileName)) {
            fileName = System.currentTimeMillis() + "";
        }

        final String filenameBase = fileName;

        String url = detailView.getCurrentUrl();

        // Returns before Glide.with is called with this context, and so before any download
        // starts, when ClickGuard reports the context as destroyed.
        if (ClickGuard.isContextDestroyed(getContext())) {
            return;
        }

        // Caching everything on disk lets the downloadOnly request below reuse the bytes from this
        // first load instead of fetching the URL again.
        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);

        Glide.with(getContext())
                .load(url)
                .apply(options)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Drawable> target, boolean b) {
                        // Returning false lets Glide go on with its normal failure handling after
                        // the toast.
                        TalkUiManager.getInstance().showRedToast("下载失败，请稍后重试");
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                        Glide.with(getContext())
                                .load(url)
                                .downloadOnly(new SimpleTarget<File>() {
                                    @Override
                                    public void onResourceReady(@NonNull final File file, @Nullable Transition<? super File> transition) {
                                        // The detected extension arrives asynchronously and is
                                        // appended right after the base name.
                                        ImageLoadHelper.detectImageExtension(file.getAbsolutePath(), new ResultCallback<String>() {
                                            @Override
                                            public void onResult(String result) {
                                                String filename = filenameBase + result;

                                                String targetPath = getPath() + File.separator + filename;

                                                // Append a counter until the name is free
                                                File targetFile = new File(targetPath);
                                                int count  = 1;
                                                // The counter goes between base and extension: if
                                                // "photo" plus the extension is taken, the loop
                                                // tries "photo1", then "photo2", and stops at the
                                                // first path that does not exist.
                                                while(targetFile.exists()) {
                                                    String filename2 = filenameBase + count + result;
                                                    targetPath = getPath() + File.separator + filename2;
                                                    targetFile = new File(targetPath);
                                                    count += 1;
                                                }

                                                AssetReader.copyFile(file.getAbsolutePath(), targetPath);
                                                targetFile = new File(targetPath);
                                                // The target is checked again after the copy, so the
                                                // toast and the media scan happen only when the file
                                                // really landed.
                                                if (targetFile.exists()) {
                                                    TalkUiManager.getInstance().showDarkToast("已经保存在" + getPath());
                                                    // Broadcasting the file Uri asks the media scanner
                                                    // to index the new image so gallery apps can see it.
                                                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                                    Uri contentUri = Uri.fromFile(targetFile);
                                                    mediaScanIntent.setData(contentUri);
                                                    getContext().sendBroadcast(mediaScanIntent);
                                                }
                                            }
                                        });

                                    }
                                });
                        // The drawable was only needed to fill the disk cache, so its target is
                        // released once the file load has started.
                        final Target<Drawable> loadedTarget = target;
                        // Glide requires clear calls on the main thread, and this callback is not
                        // bound to it, so the clear is posted to the main looper using the
                        // application context.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Glide.with(getContext().getApplicationContext()).clear(loadedTarget);
                            }
                        });
                        return false;
                    }
                })
                .submit();
    }

    private String getPath() {
        return AssetReader.getSaveDir();
    }

    /**
     * The callback runs synchronously before this method returns.
     */
    private void promptFileName(final ResultCallback<String> callback) {
        // The dialog views are built but never shown; the name is passed on directly
        final ConfirmDialog picker = new ConfirmDialog(getContext());
        LinearLayout root = new LinearLayout(getContext());

        root.setOrientation(LinearLayout.VERTICAL);

        TextView titleText = new TextView(getContext());
        titleText.setTextColor(UiUtils.getColorCompat(R.color.c_text_black));
        titleText.setGravity(Gravity.CENTER_HORIZONTAL);
        titleText.setPadding(padding, padding, padding, padding);
        titleText.setText("下载图片");
        root.addView(titleText);

        EditText editText = new EditText(getContext());
        editText.setGravity(Gravity.LEFT);
        editText.setTextSize(20);

        // The text the model holds for the selected page becomes the suggested name.
        int position = detailView.getSelectPosition();
        String textAt = model.getTextAt(position);

        String defaultFileName = "未命名图_" + System.currentTimeMillis();
        // With no text, the name is a fixed prefix plus the current time in milliseconds.
        if (StringUtils.isEmpty(textAt)) {
            callback.onResult(defaultFileName);
        } else {
            callback.onResult(textAt);
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children get the event first and its result is returned unchanged; the bookkeeping below
        // only watches the gesture.
        boolean result = super.dispatchTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                longPressed = false;
                // Clears any long-press task left from an earlier gesture before scheduling a
                // fresh 500 ms one.
                removeCallbacks(longPressTask);
                postDelayed(longPressTask, 500);
                dragged = false;
                touchDownX = (int) ev.getRawX();
                touchDownY = (int) ev.getRawY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int dx = (int)(touchDownX - ev.getRawX());
                int dy = (int)(touchDownY - ev.getRawY());
                // Movement beyond 10 dp on either axis marks a drag; at density 3 that is 30 px
                // from the down point.
                if (Math.abs(dx) > UiUtils.dpToPxRounded(10) || Math.abs(dy) > UiUtils.dpToPxRounded(10)) {
                    dragged = true;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                // Touches in the bottom-right and top-right corners belong to the buttons
                if (touchDownX > getMeasuredWidth() - UiUtils.dpToPxRounded(100) && touchDownY > getMeasuredHeight()
                        - UiUtils.dpToPxRounded(100)) {
                    break;
                }

                // Same for an 80 dp square in the top-right corner, where the share button sits.
                if (touchDownX > getMeasuredWidth() - UiUtils.dpToPxRounded(80)
                        && touchDownY < UiUtils.dpToPxRounded(80)) {
                    break;
                }

                if (!dragged && !longPressed) {
                    tapCount +=1;

                    // The check runs 200 ms later. If a second tap raised the count to 2 in the
                    // meantime, the panel stays open.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (tapCount == 1) {
                                TalkUiManager.getInstance().closeFullPanel();
                                tapCount = 0;
                            }
                        }
                    }, 200);
                }

                // Posted after the tap check with the same delay, so the check for this release
                // runs before the count is reset.
                removeCallbacks(resetTapCountTask);
                postDelayed(resetTapCountTask, 200);

                break;
            }
        }

        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Both buttons are fixed 48 dp squares, the pager goes through ViewUtil, and the title bar
        // is given the full width and height.
        UiUtils.measureExact(downloadButton, buttonSize, buttonSize);
        ViewUtil.measure(detailView, width, height);
        UiUtils.measureExact(titleBar, width, height);
        UiUtils.measureExact(shareButton, buttonSize, buttonSize);

        // The view always takes the full size it is offered and ignores the spec modes.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        ViewUtil.layout(detailView, 0, 0);
        UiUtils.layoutAt(titleBar, 0, 0);
        // A top of 0 means the button has not been placed yet, so it goes to the bottom-right
        // corner: width 1080, a 144 px button and a 72 px margin give left 864. Later passes keep
        // whatever position it already has.
        if (downloadButton.getTop() == 0) {
            UiUtils.layoutAt(downloadButton, getMeasuredWidth() - downloadButton.getMeasuredWidth() - horizontalMargin,
                    getMeasuredHeight() - downloadButton.getMeasuredHeight() - bottomMargin);
        } else {
            UiUtils.layoutAt(downloadButton, downloadButton.getLeft(), downloadButton.getTop());
        }
        // The share button ends 8 dp from the right edge and is centred vertically on the title
        // bar's back button.
        int shareRight = getMeasuredWidth() - shareButton.getMeasuredWidth() - UiUtils.dpToPxRounded(8);
        UiUtils.alignVertically(shareButton, titleBar.getBackButton(), shareRight);
    }

    public void bind(ChatImageListModel model, int selectPosition) {
        this.model = model;

        detailView.setModel(model);
        detailView.setCurrentItem(selectPosition);

        // The share button is only hidden, never shown again here, so rebinding a model with a
        // recommend card after one without leaves it gone.
        if (model.recommend != null) {
            this.recommendCard = model.recommend;
        } else {
            shareButton.setVisibility(View.GONE);
        }

        // Starts a statistics session on this view; onHidden below ends it when the popup hides.
        StatisticsCenter.getInstance().reportLegoClick(this, UserManager.getInstance().getUserId(),
                model.lastUpdate);
        TalkUiManager.getInstance().showCenterPopup(this, new SlidePanel.Callback() {
            @Override
            public void onHidden() {
                StatisticsCenter.getInstance().reportLegoClickEnd(ImageDetailView.this);
            }

            @Override
            public void onDragStart() {

            }

            @Override
            public void onShown() {

            }
        });

    }

    /**
     * Exposes the pager itself, so callers can change the page that getCurrentUrl and
     * getSelectPosition report.
     */
    public PhotoGalleryPager getDetailContentView() {
        return detailView;
    }
}
