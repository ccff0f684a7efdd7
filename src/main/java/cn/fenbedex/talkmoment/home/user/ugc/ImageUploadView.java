/*
 * A tile that shows one picked image, uploads it, and then shows the uploaded result. setData
 * either loads an already uploaded URL through Glide or decodes a local preview, and showPreview
 * always ends by calling startUpload. startUpload checks the file for GIF: GIFs are sent
 * unchanged, and everything else goes through Compressor into the data directory first.
 * uploadImage then enqueues the file on MediaUploader, drives the progress of RetryProgressView,
 * and on a non-empty URL stores it, removes the overlay and fires the upload-finish listener. A
 * compression or upload failure posts a toast and a retry button whose retry runs startUpload
 * again.
 */
package cn.fenbedex.talkmoment.home.user.ugc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lzy.imagepicker.bean.ImageItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.StoragePaths;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.CompressCallback;
import unnamed.ClickGuard;
import unnamed.Compressor;
import unnamed.ImageLoadHelper;
import com.bumptech.glide.Glide;
import unnamed.MediaUploader;
import com.bumptech.glide.request.RequestOptions;
import unnamed.StringUtils;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

/**
 * This view shows an image upload result, which can be a local preview, a uploading progress,
 * or a image uploaded status. It also has a deleted button.
 */

class ImageUploadView extends FrameLayout {
    /**
     * Fired with null when the delete button is tapped.
     */
    private ErrorCallback deleteListener;

    /**
     * Fired with null after a successful upload, once data.url is already set.
     */
    private ErrorCallback uploadFinishListener;
    private ImageView imageView;
    private RetryProgressView progressView;

    private ImageView deleteBtn;
    private int padding = UiUtils.dpToPx(6);

    /**
     * Starts empty; setData replaces it with the caller's object, which this view then writes the
     * URL into.
     */
    private UploadData data = new UploadData();

    // 标记当前是否正在执行上传操作
    private boolean uploading = false;

    public ImageUploadView(Context context) {
        super(context);

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        addView(imageView);

        progressView = new RetryProgressView(getContext());
        progressView.setRetryListener(new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                startUpload();
            }
        });
        addView(progressView);

        deleteBtn = new ImageView(context);
        deleteBtn.setImageResource(R.drawable.ugc_delete);
        deleteBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (deleteListener != null) {
                    deleteListener.onError(null);
                }
            }
        });
        deleteBtn.setPadding(padding, padding, padding, padding);
        addView(deleteBtn);
    }

    public View getDeleteBtn() {
        return deleteBtn;
    }

    public UploadData getData() {
        return data;
    }

    public boolean isUploading() {
        return uploading;
    }

    /**
     * First check whether the image needs to be compressed.
     */
    public void startUpload() {
        // A non-empty URL means the image is already uploaded, so a retry after success does
        // nothing more.
        if (StringUtils.isNotEmpty(data.url)) {
            progressView.setVisibility(GONE);
            return;
        }
        // Set before any work, so isUploading reads true during the GIF check and compression. It
        // is cleared only when a URL is stored.
        uploading = true;
        final ImageItem image = data.image;

        // GIF images are uploaded as they are, others are compressed first
        boolean isGif = false;
        // data.image must be set when data.url is empty.
        File file = new File(image.b);
        if (file.exists()) {
            InputStream is = null;
            try {
                is = new FileInputStream(file);
                // If the file is missing or reading it fails, isGif stays false and the file goes
                // to the compressor.
                isGif = ImageLoadHelper.isGifStream(is);

                is.close();
            } catch (FileNotFoundException e) {
                // NOOP
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignore) {
                        // NOOP
                    }
                }
            }
        }

        if (isGif) {
            // The callback repeats the three steps of the compressed path below: store the URL,
            // drop the overlay, clear the flag.
            uploadImage(image.b, image, new ArgErrorCallback<String>() {
                @Override
                public void onError(Exception e, String s) {
                    data.url = s;
                    // removeView detaches the overlay from this layout rather than hiding it.
                    removeView(progressView);
                    uploading = false;
                }
            });
            return;
        }

        // The compressed output goes to StoragePaths.getDataDir(). Its path is what gets uploaded,
        // while image still refers to the picked item.
        Compressor.with(getContext()).load(image.b)
                .setTargetDir(StoragePaths.getDataDir())
                .setCallback(new CompressCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(File file, int width, int height) {
                        uploadImage(file.getPath(), image, new ArgErrorCallback<String>() {
                            @Override
                            public void onError(Exception e, String s) {
                                data.url = s;
                                // The progress overlay is removed once the upload succeeds.
                                removeView(progressView);
                                uploading = false;
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On a compression failure the retry re-runs startUpload, which repeats
                        // the GIF check and compression.
                        showUploadError();
                    }
                }).launch();
    }


    private void uploadImage(final String path,
                             final ImageItem image,
                             final ArgErrorCallback<String> callback) {
        Logger2.log("dev: upload image to qiniu: " + path);

        MediaUploader.getInstance().enqueueUpload(path, new MediaUploader.UploadCallback() {
            @Override
            public void onProgress(double progressValue, String key) {
                // The progress value is narrowed from double to float for RetryProgressView.
                progressView.setProgress((float) progressValue);
            }

            @Override
            public void onSuccess(String url) {
                Logger2.log("dev: upload progress complete:" + url);
                // A null or empty URL is handled the same way as onFailure.
                if (url != null && !url.equals("")) {
                    // The callback runs first, so data.url is set before the finish listener fires
                    // and the listener can read getData().url.
                    callback.onError(null, url);
                    if (uploadFinishListener != null) {
                        uploadFinishListener.onError(null);
                    }
                } else {
                    showUploadError();
                }
            }

            @Override
            public void onFailure() {
                showUploadError();
            }
        });
    }

    private void showUploadError() {
        // The toast, the hiding of the global progress and the retry button are posted as a
        // BaseTask through TalkUiManager.
        TalkUiManager.getInstance().post(new BaseTask() {
            @Override
            public void execute() {
                TalkUiManager.getInstance().showRedToast("上传失败，请重试~");
                TalkUiManager.getInstance().hideProgress();
                progressView.showRetry();
            }
        });
    }

    public void setProgressVisible(boolean visible) {
        if (visible) {
            progressView.setVisibility(VISIBLE);
        } else {
            progressView.setVisibility(GONE);
        }
    }

    public void setDeleteListener(ErrorCallback deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void setUploadFinishListener(ErrorCallback uploadFinishListener) {
        this.uploadFinishListener = uploadFinishListener;
    }

    public void setData(UploadData data) {
        // The URL takes priority. A non-null URL is loaded and the overlay hidden without any
        // upload. Otherwise a set image goes to preview and upload. With neither, nothing is
        // drawn.
        this.data = data;
        if (this.data.url != null) {
            loadImage(this.data.url);
            progressView.setVisibility(GONE);
        } else if (this.data.image != null) {
            showPreview(this.data.image);
        }
    }

    private void showPreview(ImageItem image) {
        data.image = image;

        // If c is over 200,000 or d is at least 1280, the bitmap is decoded at inSampleSize 2,
        // halving each side. For example, 4000x3000 becomes 2000x1500, a quarter of the pixels. If
        // that decode throws an Exception or runs out of memory, it is retried at 4.
        if (image.c > 200 * 1000 || image.d >= 1280) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeFile(image.b, options);
            } catch (Exception | OutOfMemoryError ignore) {
                options.inSampleSize = 4;
                bitmap = BitmapFactory.decodeFile(image.b, options);
            }
            imageView.setImageBitmap(bitmap);
        } else {
            // Small images are decoded at full size.
            Bitmap bitmap = BitmapFactory.decodeFile(image.b);
            imageView.setImageBitmap(bitmap);
        }
        // The upload starts right after the preview is drawn.
        startUpload();
    }

    private void loadImage(String url) {
        // The URL is recorded before the destroyed check, so data keeps it even when nothing is
        // drawn.
        data.url = url;

        // Glide is not called for a destroyed context.
        if (ClickGuard.isContextDestroyed(getContext())) {
            return;
        }

        // DiskCacheStrategy.ALL caches both the fetched image and the transformed one, and
        // centerCrop fills the tile.
        Glide.with(getContext())
                .load(url)
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop())
                .into(imageView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The image and the overlay fill the tile. The 28dp delete button is placed at the
        // top-right corner in onLayout.
        UiUtils.measureExact(imageView, width, height);
        UiUtils.measureExact(progressView, width, height);
        UiUtils.measureSquare(deleteBtn, UiUtils.dpToPx(28));

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(imageView, 0, 0);
        UiUtils.layoutAt(progressView, 0, 0);

        int deleteX = getMeasuredWidth() - deleteBtn.getMeasuredWidth();
        UiUtils.layoutAt(deleteBtn, deleteX, 0);
    }
}
