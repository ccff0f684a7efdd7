/*
 * Full-screen camera screen that records a clip of up to 10 seconds in sections through
 * PLShortVideoRecorder. It shows a segmented progress bar and buttons to record, delete, switch
 * camera, pick a local video and submit. Taps on the record button alternate between beginSection
 * and pauseRecording. Each pause pushes the running recorded time and the bar progress onto two
 * stacks whose tops are the cumulative totals, and the recorder's section callbacks read or pop
 * those stacks to decide which buttons show. Submitting pauses, then concatenates the sections
 * with this view as the save listener. The saved file goes to MediaUploader, whose listener, set
 * in the constructor, forwards results to the caller's ShortVideoCallback.
 */
package unnamed;

import cn.fenbedex.corelib.core.Logger2;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Toast;

import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaShortVideoActivity;
import cn.fenbedex.talkmoment.WaVideoSelectActivity;

import com.qiniu.pili.droid.shortvideo.PLAudioEncodeSetting;
import com.qiniu.pili.droid.shortvideo.PLCameraSetting;
import com.qiniu.pili.droid.shortvideo.PLFaceBeautySetting;
import com.qiniu.pili.droid.shortvideo.PLMicrophoneSetting;
import com.qiniu.pili.droid.shortvideo.PLRecordSetting;
import com.qiniu.pili.droid.shortvideo.PLRecordStateListener;
import com.qiniu.pili.droid.shortvideo.PLShortVideoRecorder;
import com.qiniu.pili.droid.shortvideo.PLVideoEncodeSetting;
import com.qiniu.pili.droid.shortvideo.PLVideoSaveListener;
import com.qiniu.pili.droid.shortvideo.PLWatermarkSetting;

import java.util.Stack;

import zmcn.fenbedex.zm.R;

public class ShortVideoRecordView extends FrameLayout implements
        PLRecordStateListener, PLVideoSaveListener, Lifecycle.LifecycleListener {

    /**
     * Cumulative recorded milliseconds at each pause. A new entry is the previous top plus the
     * latest section's elapsed time, so sections of 2000 and 1500 ms leave [2000, 3500].
     */
    private Stack<Long> sectionDurations = new Stack<>();
    /**
     * Parallel stack of cumulative progress-bar positions: each entry is the elapsed time divided
     * by SpeedConfig.speeds[2] plus the previous top. onSectionIncreased and onSectionDecreased
     * read this stack, not the millisecond stack.
     */
    private Stack<Double> sectionProgress = new Stack<>();

    private int buttonSize;
    private int recordButtonSize;
    private int recordRingSize;
    private int sideMargin;

    /**
     * Also published through the static RecorderSession.current. It is prepared in prepareRecorder
     * and destroyed in onDestroy.
     */
    private PLShortVideoRecorder recorder;
    /**
     * Passed to recorder.prepare. Its maximum duration also sizes the progress bar and caps the
     * value computed in onSectionIncreased.
     */
    private final PLRecordSetting recordSetting;

    private SettingsPanel settingsPanel;

    private ShortVideoBackView backView;

    private ImageOverlayView recordButton, localButton, switchButton, deleteButton, submitButton;

    private RecordProgressView progressBar;

    private View pulseView;
    private ValueAnimator pulseAnimator;

    private GLSurfaceView previewView;
    /**
     * Opaque grey cover over the preview until onReady hides it.
     */
    private View maskView;

    /**
     * Wall-clock time of the last successful beginSection; pauseRecording subtracts it to measure
     * the section.
     */
    private long sectionStartTime;
    /**
     * Set only after a successful beginSection and cleared in pauseRecording. This makes repeated
     * pause calls from submit, onPause and onRecordCompleted push at most one stack entry per
     * section.
     */
    private boolean recording;

    public ShortVideoRecordView(@NonNull final Context context, ShortVideoCallback callback) {
        super(context);
        // The uploader is a shared instance holding one listener. It is replaced here and cleared
        // in onDetachedFromWindow, so results reach this view's callback only until detach.
        MediaUploader.getInstance().setListener(new ShortVideoCallback() {
            @Override
            public void onResult(String videoPath, String thumbnailPath, boolean drafted) {
                if (callback != null) {
                    callback.onResult(videoPath, thumbnailPath, drafted);
                }
                // Runs even when callback is null.
                if (context instanceof WaShortVideoActivity) {
                    ((WaShortVideoActivity) context).hasOverlay();
                }
            }
        });

        // A clickable FrameLayout consumes touches that no child handles, so they do not fall
        // through to views behind it.
        setClickable(true);

        buttonSize = UiUtils.dpToPx(36);
        recordButtonSize = UiUtils.dpToPx(80);
        recordRingSize = UiUtils.dpToPx(100);
        sideMargin = UiUtils.dpToPx(46);

        recorder = new PLShortVideoRecorder();
        recorder.setRecordStateListener(this);
        // Static reference so code outside this view can reach the same recorder.
        RecorderSession.current = recorder;

        recordSetting = new PLRecordSetting();
        recordSetting.setMaxRecordDuration(10 * 1000); // 10s
        recordSetting.setRecordSpeedVariable(true);
        recordSetting.setVideoCacheDir(VideoPathConfig.cacheDir);
        recordSetting.setVideoFilepath(VideoPathConfig.filePath);

        previewView = new GLSurfaceView(context);
        // Children draw in the order they are added: the preview at the bottom, then the mask,
        // progress bar, pulse ring, buttons, back bar and, on top, the settings panel.
        addView(previewView);

        maskView = new View(context);
        maskView.setBackgroundColor(0xFF333333);
        addView(maskView);

        progressBar = new RecordProgressView(context);
        addView(progressBar);
        // The first mark at 3000 ms matches the 3-second total that updateControls and
        // onSectionRecording require before showing submit.
        progressBar.setFirstPointTime(3000);
        progressBar.setProceedingSpeed(SpeedConfig.speeds[2]);
        progressBar.init(context, recordSetting.getMaxRecordDuration());

        pulseView = new View(context);
        pulseView.setBackgroundResource(R.drawable.short_video_record_anim_bg);
        addView(pulseView);

        // Scale runs 0.8 → 1.0 → 0.8 every 1600 ms and repeats until end() is called in
        // updateRecordButton(false) or onDetachedFromWindow.
        pulseAnimator = ValueAnimator.ofFloat(0.8f, 1.0f, 0.8f);
        pulseAnimator.setDuration(1600);
        pulseAnimator.setInterpolator(new AccelerateInterpolator());
        pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scale = (float) animation.getAnimatedValue();
                pulseView.setScaleX(scale);
                pulseView.setScaleY(scale);
                // Alpha falls as the ring grows: scale 0.8 gives −3.2 + 4.2 = 1.0, and scale 1.0
                // gives 0.2.
                pulseView.setAlpha(-4 * scale + 4.2f);
            }
        });
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);

        recordButton = new ImageOverlayView(context);
        recordButton.setImageResource(R.drawable.short_video_record);
        recordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRecording();
            }
        });
        addView(recordButton);

        localButton = new ImageOverlayView(context);
        localButton.setImageResource(R.drawable.short_video_local);
        localButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(getContext(), WaVideoSelectActivity.class);
                getContext().startActivity(intent);
            }
        });
        addView(localButton);

        switchButton = new ImageOverlayView(context);
        switchButton.setImageResource(R.drawable.short_video_switch);
        switchButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                recorder.switchCamera();
            }
        });
        addView(switchButton);

        deleteButton = new ImageOverlayView(context);
        deleteButton.setImageResource(R.drawable.short_video_delete);
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteLastSection();
            }
        });
        addView(deleteButton);

        submitButton = new ImageOverlayView(context);
        submitButton.setImageResource(R.drawable.short_video_submit);
        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The running section must be closed and pushed onto the stacks before
                // concatSections joins the sections. This view receives the save callbacks.
                pauseRecording();
                recorder.concatSections(ShortVideoRecordView.this);
            }
        });
        addView(submitButton);

        backView = new ShortVideoBackView(context);
        addView(backView);

        settingsPanel = new SettingsPanel(context);
        addView(settingsPanel);

        // Needs previewView and recordSetting from above. Its updateControls(0, 0) queues the
        // empty-state buttons.
        prepareRecorder(context);
        updateRecordButton(false);

        // The cast requires the context to be an Activity; any other context throws
        // ClassCastException here.
        LifecycleHelper.getInstance().attach((Activity) context, this);
    }

    /**
     * If beginSection returns false, a long toast is shown and recording stays false, so the next
     * tap tries again. The settings panel is hidden before the attempt either way.
     */
    private void toggleRecording() {
        if (recording) {
            pauseRecording();
        } else {
            settingsPanel.setVisibility(View.GONE);
            if (recorder.beginSection()) {
                recording = true;
                sectionStartTime = System.currentTimeMillis();
                progressBar.setCurrentState(RecordProgressView.ProgressState.START);
            } else {
                Toast.makeText(getContext(), "视频已经最长了~", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Must run before any beginSection: prepare binds the camera, microphone, encoders, beauty
     * filter and recordSetting to previewView. The watermark is set only after prepare.
     */
    private void prepareRecorder(@NonNull Context context) {
        PLCameraSetting cameraSetting = new PLCameraSetting();
        cameraSetting.setCameraId(PLCameraSetting.CAMERA_FACING_ID.CAMERA_FACING_BACK);
        cameraSetting.setCameraPreviewSizeRatio(PLCameraSetting.CAMERA_PREVIEW_SIZE_RATIO.RATIO_4_3);
        cameraSetting.setCameraPreviewSizeLevel(PLCameraSetting.CAMERA_PREVIEW_SIZE_LEVEL.PREVIEW_SIZE_LEVEL_480P);

        PLMicrophoneSetting microphoneSetting = new PLMicrophoneSetting();

        PLVideoEncodeSetting videoEncodeSetting = new PLVideoEncodeSetting(context);
        videoEncodeSetting.setEncodingSizeLevel(PLVideoEncodeSetting.VIDEO_ENCODING_SIZE_LEVEL.VIDEO_ENCODING_SIZE_LEVEL_480P_3);
        videoEncodeSetting.setEncodingBitrate(1024000);
        videoEncodeSetting.setEncodingFps(25);
        videoEncodeSetting.setHWCodecEnabled(true);

        PLAudioEncodeSetting audioEncodeSetting = new PLAudioEncodeSetting();
        audioEncodeSetting.setHWCodecEnabled(true);

        PLFaceBeautySetting faceBeautySetting = new PLFaceBeautySetting(0.8f, 0.5f, 0.5f);

        recorder.prepare(previewView, cameraSetting, microphoneSetting,
                videoEncodeSetting, audioEncodeSetting, faceBeautySetting, recordSetting);

        PLWatermarkSetting watermarkSetting = new PLWatermarkSetting();
        watermarkSetting.setResourceId(R.drawable.short_video_watar);
        // (float) 1 / 64 casts before dividing, giving 0.015625 rather than the integer result 0.
        watermarkSetting.setPosition((float) 0.65, (float) 1 / 64);
        watermarkSetting.setAlpha(128);
        recorder.setWatermark(watermarkSetting);

        // Queues the zero-section state: local and switch visible, delete and submit hidden.
        updateControls(0, 0);
    }

    /**
     * Closes the running section and records its totals. For example, with a previous top of 2000
     * ms and 1500 ms elapsed, 3500 is pushed; the bar stack gets 1500 divided by the speed factor
     * plus its own previous top. Does nothing when no section is running.
     */
    private void pauseRecording() {
        if (recording) {
            long elapsedTime = System.currentTimeMillis() - sectionStartTime;
            long recordTime = elapsedTime + (sectionDurations.isEmpty() ? 0 : sectionDurations.peek());
            double barProgress = elapsedTime / SpeedConfig.speeds[2] + (sectionProgress.isEmpty() ? 0 : sectionProgress.peek());

            sectionDurations.push(new Long(recordTime));
            sectionProgress.push(new Double(barProgress));

            // Speed variability is set true in the constructor, so the mark is the speed-scaled
            // bar position, truncated by the long cast.
            if (recordSetting.IsRecordSpeedVariable()) {
                progressBar.addSectionMark((long) barProgress);
            } else {
                progressBar.addSectionMark(recordTime);
            }

            progressBar.setCurrentState(RecordProgressView.ProgressState.PAUSE);
            recorder.endSection();
            recording = false;
        }
    }

    /**
     * Neither the stacks nor the bar marks change here. They are popped in onSectionDecreased when
     * the recorder reports the removal. A false return only shows a failure toast.
     */
    private void deleteLastSection() {
        boolean validSection = recorder.deleteLastSection();
        if (!validSection) {
            TalkUiManager.getInstance().showResultToast("删除失败");
        }
    }

    /**
     * state is a section count: 0 shows local and switch and hides delete, and any other value
     * reverses that. Submit shows once recordTime reaches 3000. For example, after deleting down
     * to one section with a top of 2500, delete shows and submit hides. Posting lets recorder
     * callbacks call this method.
     */
    private void updateControls(final int state, final long recordTime) {
        post(new Runnable() {
            @Override
            public void run() {
                if (state == 0) {
                    localButton.setVisibility(VISIBLE);
                    switchButton.setVisibility(VISIBLE);
                    deleteButton.setVisibility(GONE);
                } else {
                    localButton.setVisibility(GONE);
                    switchButton.setVisibility(GONE);
                    deleteButton.setVisibility(VISIBLE);
                }
                if (recordTime >= 3 * 1000) {
                    submitButton.setVisibility(VISIBLE);
                } else {
                    submitButton.setVisibility(GONE);
                }
            }
        });
    }

    /**
     * Called from onRecordStarted, onRecordStopped and once in the constructor. end() moves the
     * animator to its final value, 0.8, before the ring is hidden.
     */
    public void updateRecordButton(boolean recording) {
        if (recording) {
            post(new Runnable() {
                @Override
                public void run() {
                    recordButton.setImageResource(R.drawable.short_video_record_start);
                    pulseView.setVisibility(VISIBLE);
                    pulseAnimator.start();
                }
            });
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    recordButton.setImageResource(R.drawable.short_video_record);
                    pulseAnimator.end();
                    pulseView.setVisibility(GONE);
                }
            });
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the shared listener stops uploads from calling a callback and context held by a
        // detached view.
        MediaUploader.getInstance().setListener(null);
        pulseAnimator.end();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch outside the visible panel dismisses it and is still dispatched, so the same tap
        // can also press a button.
        if (settingsPanel.getVisibility() == VISIBLE && !UiUtils.isTouchInside(ev, settingsPanel)) {
            settingsPanel.dismiss();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        UiUtils.measureExact(previewView, width, height);
        UiUtils.measureExact(maskView, width, height);
        UiUtils.measureExact(progressBar, width, UiUtils.dpToPx(8));

        UiUtils.measureExact(recordButton, recordButtonSize, recordButtonSize);
        UiUtils.measureExact(pulseView, recordRingSize, recordRingSize);

        UiUtils.measureExact(localButton, buttonSize, buttonSize);
        UiUtils.measureExact(deleteButton, buttonSize, buttonSize);
        UiUtils.measureExact(submitButton, buttonSize, buttonSize);
        UiUtils.measureExact(switchButton, buttonSize, buttonSize);

        // A height spec of 0 is UNSPECIFIED with size 0, letting these children choose their own
        // height; ShortVideoBackView ignores it.
        backView.measure(widthMeasureSpec, 0);
        settingsPanel.measure(widthMeasureSpec, 0);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(backView, 0, 0);

        // backView is laid out first so that its getBottom is current when the panel is placed
        // under it.
        UiUtils.layoutAt(settingsPanel, 0, backView.getBottom());

        UiUtils.layoutAt(previewView, 0, 0);
        UiUtils.layoutAt(maskView, 0, 0);
        UiUtils.layoutAt(progressBar, 0, 0);

        // Centered horizontally, with its bottom 56 dp above the view's bottom.
        UiUtils.layoutAt(recordButton,
                (getMeasuredWidth() - recordButton.getMeasuredWidth()) / 2,
                getMeasuredHeight() - recordButton.getMeasuredHeight() - UiUtils.dpToPx(56));
        UiUtils.alignVertically(pulseView, recordButton, (getMeasuredWidth() - pulseView.getMeasuredWidth()) / 2);

        // Delete and local share the left slot; updateControls shows at most one of them.
        UiUtils.alignVertically(deleteButton, recordButton, sideMargin);

        UiUtils.alignVertically(localButton, recordButton, sideMargin);

        UiUtils.alignVertically(submitButton, recordButton, getMeasuredWidth() - submitButton.getMeasuredWidth() - sideMargin);

        // Switch shares the right slot with submit.
        UiUtils.alignVertically(switchButton, recordButton, getMeasuredWidth() - submitButton.getMeasuredWidth() - sideMargin);
    }

    // record view callbacks:

    @Override
    public void onReady() {
        // The grey cover stays until the recorder reports ready.
        maskView.setVisibility(View.GONE);
    }

    @Override
    public void onError(int code) {
        // Errors are only logged; the UI is left unchanged.
        Logger2.log("alex ++ error " + code);
    }

    @Override
    public void onDurationTooShort() {
        post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), "视频太短了~", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onRecordStarted() {
        updateRecordButton(true);
    }

    @Override
    public void onSectionRecording(long millTseconds, final long timeTotal, int sectionCount) {
        // While a section records, local, switch and delete are hidden, and submit appears once
        // timeTotal reaches 3000 ms. The first and third arguments are unused.
        post(new Runnable() {
            @Override
            public void run() {
                localButton.setVisibility(GONE);
                switchButton.setVisibility(GONE);
                deleteButton.setVisibility(GONE);
                if (timeTotal >= 3 * 1000) {
                    submitButton.setVisibility(VISIBLE);
                } else {
                    submitButton.setVisibility(GONE);
                }
            }
        });
    }

    @Override
    public void onRecordStopped() {
        updateRecordButton(false);
    }

    @Override
    public void onSectionIncreased(long duration, long totalDuration, int sectionCount) {
        // This is the cumulative bar progress, not milliseconds from the recorder. If the divisor
        // were 1, a stored 9500 plus a duration of 800 reaches the 10000 limit, so 10000 is
        // passed.
        double recordTime = sectionProgress.isEmpty() ? 0 : sectionProgress.peek();
        // the stored progress already holds this section; only clamp it once the limit is reached
        long curDuration = (long) (duration / SpeedConfig.speeds[2] + recordTime >= recordSetting.getMaxRecordDuration()
                ? recordSetting.getMaxRecordDuration() : recordTime);
        updateControls(sectionCount, curDuration);
    }

    @Override
    public void onSectionDecreased(long duration, long totalDuration, int sectionCount) {
        // Undoes pauseRecording's bookkeeping by removing the last mark and both stack tops. It
        // then updates the controls from the new progress top, or from 0 when the stack is empty.
        progressBar.removeLastSectionMark();
        if (!sectionProgress.isEmpty()) {
            sectionProgress.pop();
        }
        if (!sectionDurations.isEmpty()) {
            sectionDurations.pop();
        }
        updateControls(sectionCount, (long) (sectionProgress.isEmpty() ? 0 : sectionProgress.peek()));
    }

    @Override
    public void onRecordCompleted() {
        // Posted so the final section is pushed and ended on the UI thread once the limit is hit.
        post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), "录制完成", Toast.LENGTH_LONG).show();
                pauseRecording();
            }
        });
    }

    @Override
    public void onStart() {
        recorder.resume();
    }

    @Override
    public void onPause() {
        // The running section is closed first so that its time is stacked before the recorder
        // pauses.
        pauseRecording();
        recorder.pause();
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {
        // The only place the recorder is released, on the host activity's destroy event.
        recorder.destroy();
    }

    @Override
    public void onSaveVideoSuccess(String filePath) {
        // The concatenated file is passed to MediaUploader. Its listener, set in the constructor,
        // forwards onResult to the caller's callback.
        MediaUploader.getInstance().extractVideoCover(filePath);
    }

    @Override
    public void onSaveVideoFailed(int errorCode) {
        // Posted because the toast must be shown from the view's thread.
        post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), "保存失败，请重试", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onSaveVideoCanceled() {

    }

    @Override
    public void onProgressUpdate(float percentage) {

    }
}
