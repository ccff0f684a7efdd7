/*
 * Uploads images, byte arrays, files, audio and short videos to Qiniu storage and hands back their
 * public URLs. Each upload first calls fetchUploadToken for a bucket to get a domain and token,
 * then builds a key from a path prefix, a second-resolution time stamp and a random number, and
 * turns the stored key into a URL with buildUrl. Queued uploads go through uploadQueue and
 * processQueue, with results posted through TalkUiManager. Image picking registers a callback
 * under a numeric flag in startPicker; deliverPickedImage later consumes that flag. The cancelled
 * flag is shared by every upload that passes UploadOptions.
 */
package unnamed;

import cn.fenbedex.corelib.core.Logger2;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.corelib.core.FlaggedResultCallback;
import cn.fenbedex.corelib.core.utils.WaBitmapUtil;
import cn.fenbedex.talkmoment.StoragePaths;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.WaPictureSelectActivity;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.qiniu.pili.droid.shortvideo.PLShortVideoUploader;
import com.qiniu.pili.droid.shortvideo.PLUploadProgressListener;
import com.qiniu.pili.droid.shortvideo.PLUploadResultListener;
import com.qiniu.pili.droid.shortvideo.PLUploadSetting;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaUploader {
    /**
     * This listener is used only by extractVideoCover, which does nothing while it is unset.
     */
    private ShortVideoCallback listener;
    /**
     * Entries are taken from the head, in insertion order, by processQueue.
     */
    private ArrayList<UploadTask> uploadQueue = new ArrayList<>();
    /**
     * This is a one-shot listener: it is cleared after a successful uploadImage, after a
     * successful queued upload, and by reset.
     */
    private ResultCallback resultCallback;
    /**
     * The cancellation signals read this field each time they are polled, so a change reaches
     * uploads already running; it stays true until resume() is called.
     */
    private boolean cancelled = false;
    /**
     * One upload manager is shared by every non-video upload in this class.
     */
    UploadManager uploadManager = new UploadManager();
    /**
     * Maps a flag from startPicker to its picker callback; entries are removed by
     * deliverPickedImage or cancelByKey.
     */
    private HashMap<Long, ImageSelectCallback> callbacks = new HashMap<>();
    /**
     * Maps a module name to the flags registered under it; the same flag can appear more than once
     * if a callback is registered again.
     */
    private HashMap<String, ArrayList<Long>> flagsByKey = new HashMap<>();

    public static class SingletonHolder {
        /**
         * The holder class is initialised on first access, so the instance is created lazily,
         * once, on the first getInstance call.
         */
        static final MediaUploader INSTANCE = new MediaUploader();
    }

    private MediaUploader() {
    }

    public static final MediaUploader getInstance() {
        return MediaUploader.SingletonHolder.INSTANCE;
    }

    /**
     * Uploads under the "userbot/icon" prefix without UploadOptions, so cancel() does not affect
     * it. The URL reaches only resultCallback.
     */
    public void uploadImage(final String url) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date();
        String time = format.format(date);
        String path = "userbot/icon";
        // The key is the prefix, "_", the 14-digit yyyyMMddHHmmss time, "_", and a random number,
        // so keys made in the same second differ only by that number.
        final String key = path + "_" + time + "_" + ClickGuard.randomInt(0, 1000000);
        fetchUploadToken("image", new FlaggedResultCallback<String, String>() {
            @Override
            public void onResult(String domain, final String token) {

                // When the token fetch fails, the method ends quietly and resultCallback stays
                // set.
                if (domain == null || token == null) {
                    return;
                }
                uploadManager.put(url, key, token, new UpCompletionHandler() {
                    @Override
                    public void complete(String s, ResponseInfo respInfo, JSONObject jsonData) {
                        if (respInfo.isOK()) {
                            String uploadUrl = buildUrl(domain, s);
                            if (resultCallback != null) {
                                resultCallback.onComplete(uploadUrl);
                            }
                            // Clearing the callback here means only the first success after
                            // setResultCallback is delivered.
                            resultCallback = null;
                        } else {
                            // A failed upload is only logged, so resultCallback waits for a later
                            // success.
                            Logger2.error("yyy", "上传失败");
                        }
                    }
                }, null);
            }
        });
    }

    /**
     * 上传图片，结果通过回调返回
     */
    public void uploadImageWithResult(final String url, final ResultCallback callback) {
        // The handler is empty; it exists only because UploadOptions takes one.
        UpProgressHandler upProgressHandler = new UpProgressHandler() {
            @Override
            public void progress(String key, double percent) {
            }
        };
        UpCancellationSignal upCancellationSignalc = new UpCancellationSignal() {
            @Override
            public boolean isCancelled() {
                return cancelled;
            }
        };
        // The options carry the cancellation signal, which is what makes this upload respond to
        // cancel().
        UploadOptions options = new UploadOptions(null, "mime_type", false, upProgressHandler, upCancellationSignalc);


        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date();
        String time = format.format(date);
        String path = "ugc/img";
        final String key = path + "_" + time + "_" + ClickGuard.randomInt(0, 1000000);
        fetchUploadToken("image", new FlaggedResultCallback<String, String>() {
            @Override
            public void onResult(String domain, final String token) {

                if (domain == null || token == null) {
                    // Failure is reported as a null URL, both here when the token fetch fails and
                    // in the upload-failure branch below.
                    callback.onComplete(null);
                    return;
                }
                uploadManager.put(url, key, token, new UpCompletionHandler() {
                    @Override
                    public void complete(String s, ResponseInfo respInfo, JSONObject jsonData) {
                        if (respInfo.isOK()) {
                            // The URL is built from the key the server returns, not from the local
                            // key.
                            String uploadUrl = buildUrl(domain, s);
                            callback.onComplete(uploadUrl);
                        } else {
                            callback.onComplete(null);
                            Logger2.info("yyy", "上传失败");
                        }
                    }
                }, options);
            }
        });
    }

    /**
     * 上传一个byte数组
     */
    public void uploadBytes(final byte[] data, final ResultCallback callback) {
        // Uses the same "ugc/img" key scheme as uploadImageWithResult but sends the bytes
        // directly, and passes no options, so it cannot be cancelled.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date();
        String time = format.format(date);
        String path = "ugc/img";
        final String key = path + "_" + time + "_" + ClickGuard.randomInt(0, 1000000);

        fetchUploadToken("image", new FlaggedResultCallback<String, String>() {
            @Override
            public void onResult(String domain, String s) {
                if (domain == null || s == null) {
                    callback.onComplete(null);
                    return;
                }
                uploadManager.put(data, key, s, new UpCompletionHandler() {
                    @Override
                    public void complete(String s, ResponseInfo responseInfo, JSONObject jsonObject) {
                        if (responseInfo.isOK()) {
                            String uploadUrl = buildUrl(domain, s);
                            callback.onComplete(uploadUrl);
                        } else {
                            callback.onComplete(null);
                            Logger2.info("yyy", "上传失败");
                        }

                    }
                }, null);
            }
        });
    }


    /**
     * Takes the head of the queue and uploads it. After an upload completes, successfully or not,
     * it schedules itself again so the remaining entries are drained.
     */
    private void processQueue() {
        if (uploadQueue.size() == 0) {
            return;
        }
        // The task is removed before the upload starts, so a failed upload is not retried.
        final UploadTask uploadTask = uploadQueue.remove(0);
        final UploadCallback callback = uploadTask.callback;
        final String url = uploadTask.url;
        // A path starting with "http" is treated as already uploaded: onSuccess fires
        // synchronously, with no onProgress call, and no next pass is scheduled.
        if (url.startsWith("http")) {
            if (callback != null) {
                callback.onSuccess(url);
            }
            return;
        }

        UpProgressHandler upProgressHandler = new UpProgressHandler() {
            @Override
            public void progress(String key, double percent) {
                if (callback != null) {
                    // The percent value is multiplied by 100 for the callback, and finishUrl stays
                    // null until the final call.
                    callback.onProgress(percent * 100, null);
                }
            }
        };
        UpCancellationSignal upCancellationSignal = new UpCancellationSignal() {
            @Override
            public boolean isCancelled() {
                return cancelled;
            }
        };
        UploadOptions options = new UploadOptions(null, "mime_type", false, upProgressHandler, upCancellationSignal);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date();
        String time = format.format(date);
        String path = "upload/img";
        final String key = path + "_" + time + "_" + ClickGuard.randomInt(0, 1000000);
        fetchUploadToken("image", new FlaggedResultCallback<String, String>() {
            @Override
            public void onResult(String domain, final String token) {

                if (domain == null || token == null) {
                    // When the token fetch fails, onFailure is posted and no next pass is
                    // scheduled, so later entries wait for another enqueueUpload.
                    TalkUiManager.getInstance().post(new BaseTask() {
                        @Override
                        public void execute() {
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                    });
                    return;
                }
                uploadManager.put(url, key, token, new UpCompletionHandler() {
                    @Override
                    public void complete(String s, ResponseInfo respInfo, JSONObject jsonData) {
                        if (respInfo.isOK()) {
                            final String uploadUrl = buildUrl(domain, s);
                            Logger2.info("yyy", "complete: " + uploadUrl);
                            // On success, the posted task calls resultCallback first, then
                            // onSuccess, then onProgress(100, url).
                            TalkUiManager.getInstance().post(new BaseTask() {
                                @Override
                                public void execute() {
                                    if (resultCallback != null) {
                                        resultCallback.onComplete(uploadUrl);
                                    }
                                    if (callback != null) {
                                        callback.onSuccess(uploadUrl);
                                    }
                                    if (callback != null) {
                                        callback.onProgress(100.0d, uploadUrl);
                                    }
                                }
                            });
                            resultCallback = null;
                        } else {
                            Logger2.info("yyy", "上传失败");
                            TalkUiManager.getInstance().post(new BaseTask() {
                                @Override
                                public void execute() {
                                    if (callback != null) {
                                        callback.onFailure();
                                    }
                                }
                            });

                        }

                        // The 800 ms delayed pass runs after both success and failure, so one bad
                        // entry does not stall the queue.
                        TalkUiManager.getInstance().postDelayed(new BaseTask() {
                            @Override
                            public void execute() {
                                processQueue();
                            }
                        }, 800);
                    }
                }, options);
            }
        });
    }


    /**
     * processQueue runs on every call, not only when the queue is idle. So if A is enqueued and B
     * is enqueued before A finishes, B starts at once and A's completion pass finds an empty
     * queue.
     */
    public void enqueueUpload(String url, UploadCallback callback) {
        UploadTask uploadTask = new UploadTask();
        uploadTask.url = url;
        uploadTask.callback = callback;
        uploadQueue.add(uploadTask);
        processQueue();
        Logger2.log("gyy: uploadImg2QiNiuProgress");
    }

    public void setListener(ShortVideoCallback listener) {
        this.listener = listener;
    }

    /**
     * The next successful uploadImage or queued upload hands its URL to this callback, once; reset
     * drops it.
     */
    public void setResultCallback(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    public void resume() {
        // Lets cancellable uploads run again after cancel() or reset().
        cancelled = false;
    }

    public void cancel() {
        // Only uploads that pass UploadOptions see this; uploadImage, uploadBytes and video
        // uploads ignore it.
        cancelled = true;
    }

    public void reset() {
        // reset does not resume, so later cancellable uploads are cancelled until resume() is
        // called.
        cancel();
        // Drops the picker callbacks registered under "default_module", so their later deliveries
        // are ignored.
        cancelByKey("default_module");
        resultCallback = null;
    }


    /**
     * 抽取视频的封面
     */
    public void extractVideoCover(String path) {
        if (listener == null) {
            return;
        }
        if (StringUtils.isEmpty(path)) {
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
        retriever.setDataSource(path);
        String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        // The metadata values are strings, compared as floats; if either one is missing, the
        // result is false.
        boolean isPortrait = width != null && height != null && Float.valueOf(height) > Float.valueOf(width);
        Bitmap coverImage = retriever.getFrameAtTime();

        if (coverImage != null) {
            // When a frame was obtained, its own dimensions decide the orientation, overriding the
            // metadata.
            isPortrait = coverImage.getHeight() > coverImage.getWidth();
        }

        // The cover is saved through WaBitmapUtil, and whatever it returns is passed on as
        // coverImageUrl; without a frame this is null.
        String coverImageUrl = coverImage != null ? WaBitmapUtil.saveBitmap(coverImage) : null;
        listener.onResult(path, coverImageUrl, isPortrait);
        } finally {
            // release runs even if setDataSource throws, and errors from release itself are
            // swallowed.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }

    }

    //上传视频文件
    public void uploadVideo(String path, String coverImageUrl, final RecordControlListener videoListener) {
        // 实例化短视频上传配置
        PLUploadSetting setting = new PLUploadSetting();
        // 实例化短视频上传 SDK
        final PLShortVideoUploader videoUploader = new PLShortVideoUploader(WaApplication.appContext, setting);
        // The progress listener is attached before the token fetch, so it is set even if no upload
        // ever starts.
        videoUploader.setUploadProgressListener(new PLUploadProgressListener() {
            @Override
            public void onUploadProgress(String s, double v) {
                // 视频上传占总进度的 0 - 0.8
                videoListener.onProgress(v * 0.8);
            }
        });
        //先去获取七牛token
        fetchUploadToken("video", new FlaggedResultCallback<String, String>() {
            @Override
            public void onResult(String domain, String uptoken) {
                // When the token fetch fails, nothing is reported to videoListener.
                if (domain == null || uptoken == null) {
                    return;
                }
                // The result listener must be set before startUpload so the outcome is not missed.
                videoUploader.setUploadResultListener(new PLUploadResultListener() {
                    @Override
                    public void onUploadVideoSuccess(JSONObject jsonObject) {
                        try {
                            // The video URL uses the "key" field of the upload result; if that
                            // field is missing, the JSONException is swallowed and no callback
                            // follows.
                            final String videoUrl = buildUrl(domain, jsonObject.getString("key"));
                            //上传完成后，再上传封面
                            MediaUploader.getInstance().enqueueUpload(coverImageUrl, new UploadCallback() {
                                @Override
                                public void onFailure() {
                                    // A failed cover upload is passed on to videoListener as
                                    // onStart().
                                    videoListener.onStart();
                                }

                                @Override
                                public void onProgress(double progress, String finishUrl) {
                                    // Cover progress, from 0 to 100, is mapped onto the last fifth
                                    // of the overall progress and rounded up to two decimals.
                                    BigDecimal b = new BigDecimal(progress * 0.2f / 100 + 0.8f);
                                    videoListener.onProgress(b.setScale(2, RoundingMode.CEILING).doubleValue());//0.8 -1.0
                                }

                                @Override
                                public void onSuccess(String url) {
                                    // onFinish requires a non-empty cover URL.
                                    if (!StringUtils.isEmpty(url)) {
                                        //视频、封面上传成功
                                        videoListener.onFinish(videoUrl, url);
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            // donothing
                        }

                    }

                    @Override
                    public void onUploadVideoFailed(int i, String s) {
                        // A failed video upload is passed on as onStart(), the same call used for
                        // a failed cover.
                        videoListener.onStart();
                    }
                });
                // 开始上传视频
                videoUploader.startUpload(path, uptoken);
            }
        });

    }

    /**
     * onProgress uses percent values from 0 to 100; finishUrl is null until a final call with 100
     * and the uploaded URL.
     */
    public static interface UploadCallback {
        void onSuccess(String finishUrl);

        void onFailure();

        void onProgress(double progress, String finishUrl);
    }

    /**
     * Methods that report failure do so with a null URL.
     */
    public static interface ResultCallback {
        /*
      * 上传结果的回调
      * */
        void onComplete(String url);
    }

    /**
     * A queued entry holding a local path or an "http" URL, plus an optional callback.
     */
    class UploadTask {
        public String url;
        public UploadCallback callback;
    }

    /**
     * 上传一个文件
     */
    public void uploadFile(final String filePath, final ResultCallback callback) {
        UpProgressHandler upProgressHandler = new UpProgressHandler() {
            @Override
            public void progress(String key, double percent) {
            }
        };
        UpCancellationSignal upCancellationSignalc = new UpCancellationSignal() {
            @Override
            public boolean isCancelled() {
                return cancelled;
            }
        };
        UploadOptions options = new UploadOptions(null, "mime_type", false, upProgressHandler, upCancellationSignalc);

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date();
        String time = format.format(date);
        String path = "ugc/file";
        String suffix = null;
        // Without a dot, the suffix stays null and the key has no extension.
        if (filePath.lastIndexOf(".") != -1) {
            int index = filePath.lastIndexOf(".");
            suffix = filePath.substring(index);
        }
        String path2 = path + "_" + time + "_" + ClickGuard.randomInt(0, 1000000);
        final String key = suffix != null ? (path2 + suffix) : path2;
        fetchUploadToken("file", new FlaggedResultCallback<String, String>() {
            @Override
            public void onResult(String domain, final String token) {

                if (domain == null || token == null) {
                    callback.onComplete(null);
                    return;
                }
                uploadManager.put(filePath, key, token, new UpCompletionHandler() {
                    @Override
                    public void complete(String s, ResponseInfo respInfo, JSONObject jsonData) {
                        if (respInfo.isOK()) {
                            // The URL uses the local key, which includes the suffix, rather than
                            // the key returned by the server.
                            String uploadUrl = buildUrl(domain, key);
                            callback.onComplete(uploadUrl);
                        } else {
                            callback.onComplete(null);
                            Logger2.info("yyy", "上传失败");
                        }
                    }
                }, options);
            }
        });
    }


    /**
     * 上传一个语音文件
     */
    public void uploadAudio(final String filePath, final ResultCallback callback) {
        UpProgressHandler upProgressHandler = new UpProgressHandler() {
            @Override
            public void progress(String key, double percent) {
            }
        };
        UpCancellationSignal upCancellationSignalc = new UpCancellationSignal() {
            @Override
            public boolean isCancelled() {
                return cancelled;
            }
        };
        UploadOptions options = new UploadOptions(null, "mime_type", false, upProgressHandler, upCancellationSignalc);


        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date();
        String time = format.format(date);
        String path = "ugc/audio";
        final String key = path + "_" + time + "_" + ClickGuard.randomInt(0, 1000000);
        fetchUploadToken("audio", new FlaggedResultCallback<String, String>() {
            @Override
            public void onResult(String domain, final String token) {
                if (domain == null || token == null) {
                    callback.onComplete(null);
                    return;
                }
                uploadManager.put(filePath, key, token, new UpCompletionHandler() {
                    @Override
                    public void complete(String s, ResponseInfo respInfo, JSONObject jsonData) {
                        if (respInfo.isOK()) {
                            String uploadUrl = buildUrl(domain, s);
                            callback.onComplete(uploadUrl);
                        } else {
                            callback.onComplete(null);
                            Logger2.info("yyy", "上传失败");
                        }
                    }
                }, options);
            }
        });
    }


    /**
     * Each caller treats (null, null) as failure. That pair is returned when the body does not
     * parse or lacks "domain" or "uptoken".
     */
    public void fetchUploadToken(String bucket, final FlaggedResultCallback<String, String> callback) {
        String url = "https://api.uploads.example/token/get" + "?bucket_name=" + bucket;
        ApiClient.get(url, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception error, String content) {
                // The error argument is not checked; a failed request is detected only through a
                // body that does not parse.
                JSONObject jsonObject = ClickGuard.parseObject(content);
                if (jsonObject == null) {
                    callback.onResult(null, null);
                    return;
                }
                try {
                    String domain = jsonObject.getString("domain");
                    String uptoken = jsonObject.getString("uptoken");
                    callback.onResult(domain, uptoken);
                } catch (JSONException e) {
                    callback.onResult(null, null);
                }
            }
        });
    }

    /**
     * 生成上传随机key
     */
    public String generateKey() {
        // Combines the current nanoTime value and a random int, joined by "_".
        String key = System.nanoTime() + "_" + ClickGuard.randomInt(0, Integer.MAX_VALUE - 2);
        return key;
    }

    public String buildUrl(String domain, String key) {
        // Joins the domain and key with the https scheme and a slash.
        String url = "https://" + domain + "/" + key;
        return url;
    }

    /**
     * 开启图片选择
     */
    public void pickImage(Context context, ImageSelectCallback callback, String module) {
        // Cropping is on by default.
        this.pickImageWithCrop(context, callback, module, true);
    }

    /**
     * 开启图片选择器
     */
    public void pickImageWithCrop(Context context, ImageSelectCallback callback, String module, boolean crop) {
        // Passing a null identifier makes startPicker derive the flag from the callback's identity
        // hash.
        startPicker(context, callback, null, module, crop);
    }

    public void deliverPickedImage(final long flag, String path) {
        // Removing the callback makes a second delivery for the same flag do nothing.
        final ImageSelectCallback callback = callbacks.remove(flag);
        if (callback == null) {
            return;
        }
        if (path.startsWith("http")) {
            // Remote images outside imagehost.example are cached to a local file and uploaded
            // again; images already on imagehost.example only get onSelected.
            if (!path.contains("imagehost.example")) {
                ImageLoadHelper.cacheImageFile(path, new cn.fenbedex.corelib.core.ResultCallback<String>() {
                    @Override
                    public void onResult(String file) {
                        // If caching fails, onResult(null) is called and onSelected is never
                        // called.
                        if (file == null) {
                            callback.onResult(null);
                            return;
                        }
                        callback.onSelected(file);
                        MediaUploader.getInstance().uploadImageWithResult(file, new ResultCallback() {
                            @Override
                            public void onComplete(String url) {
                                callback.onResult(url);
                            }
                        });
                    }
                });
            } else {
                callback.onSelected(path);
            }
        } else {
            // For local paths, the callback decides whether the image is compressed into the data
            // directory before it is queued for upload.
            if (callback.isCompressEnabled()) {
                Compressor.with(WaApplication.appContext)
                        .load(path)
                        .setTargetDir(StoragePaths.getDataDir())
                        .setCallback(new CompressCallback() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onSuccess(File file, int with, int height) {
                                callback.onSelected(file.getPath());
                                // The compressed file is queued; only success reaches onResult,
                                // and failure or a compression error produces no result.
                                enqueueUpload(file.getPath(), new MediaUploader.UploadCallback() {
                                    @Override
                                    public void onSuccess(String url) {
                                        callback.onResult(url);
                                    }

                                    @Override
                                    public void onFailure() {
                                    }

                                    @Override
                                    public void onProgress(double progress, String finishUrl) {
                                    }


                                });
                            }

                            @Override
                            public void onError(Throwable e) {
                            }
                        }).launch();
            } else {
                callback.onSelected(path);
                // The original path is queued unchanged; as in the compressed branch, only success
                // calls onResult.
                enqueueUpload(path, new MediaUploader.UploadCallback() {
                    @Override
                    public void onSuccess(String url) {
                        callback.onResult(url);
                    }

                    @Override
                    public void onFailure() {
                    }

                    @Override
                    public void onProgress(double progress, String finishUrl) {
                    }

                });
            }
        }
    }


    public void startPicker(Context context, ImageSelectCallback callback, Object identifier, String module, boolean isCrop) {
        // The flag prefers the identifier's identity hash, then the callback's, and falls back to
        // the current time in milliseconds. Registering the same callback twice therefore reuses
        // its flag and replaces the earlier entry.
        long flag = System.currentTimeMillis();
        if (identifier != null) {
            flag = System.identityHashCode(identifier);
        } else if (callback != null) {
            flag = System.identityHashCode(callback);
        }
        //将flag记录到flags
        if (!StringUtils.isEmpty(module)) {
            // The flag is appended to the module's list, which is created on first use.
            ArrayList<Long> list = flagsByKey.get(module);
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(flag);
            flagsByKey.put(module, list);
        }
        //将callback保存到callbacks
        callbacks.put(flag, callback);
        //启动照片选择
        Intent intent = new Intent(context, WaPictureSelectActivity.class);
        // The flag goes into the Intent so the result can be matched to the callback through
        // deliverPickedImage.
        intent.putExtra("type", WaPictureSelectActivity.MODE_CROP_AVATAR);
        intent.putExtra("flag", flag);
        intent.putExtra("crop", isCrop);
        context.startActivity(intent);

    }

    public void cancelByKey(String key) {
        // Removes the module's list and every callback it points to, so later deliveries for those
        // flags are ignored.
        ArrayList<Long> flags = flagsByKey.remove(key);
        if (flags == null) {
            return;
        }
        for (Long flag : flags) {
            callbacks.remove(flag);
        }
    }


}
