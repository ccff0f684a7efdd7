/*
 * Shows an overlay that records a voice message with live speech-to-text and then uploads the
 * audio, handing the finished ChatCardModel to a callback. show adds the overlay to a root
 * ViewGroup, and dismiss or the panel's own buttons remove it. RecordPanel runs the whole flow:
 * the record button starts SpeechManager listening, and the RecognizerListener callbacks collect
 * volume samples, drive the waveform, show a countdown after 50 seconds and stop at 60. The done
 * button first stops the recording, then uploads it. Upload completion fills in the model, fires
 * the callback and removes the overlay. RecordPanel's model, audioPath, volumeSamples, startTime
 * and its stopped and uploading flags are shared across these listeners and delayed runnables.
 */
package cn.fenbedex.talkmoment.chat.bar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.chat.data.ChatCardModel;
import cn.fenbedex.talkmoment.framework.media.AudioPlayer;
import cn.fenbedex.talkmoment.framework.media.MediaControl;
import cn.fenbedex.talkmoment.widget.AudioPlayerView;

import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ClickGuard;
import unnamed.MediaUploader;
import unnamed.SpeechManager;
import unnamed.StringUtils;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class VoiceRecordBar extends ViewGroup{

    /**
     * Extra pixels that lift the record panel above the bar's bottom edge, added to a fixed 16dp
     * margin.
     */
    private int bottomOffset;

    /**
     * Sizes the new bar to the root's current width and height and places it at the root's
     * top-left corner. If the root has not been laid out yet, those sizes are 0.
     */
    public static void show( ResultCallback<ChatCardModel> callback, boolean showText, ViewGroup root, int bottomOffset) {
        final VoiceRecordBar panel = new VoiceRecordBar(root.getContext(), callback, showText, bottomOffset);
        root.addView(panel);
        UiUtils.measureExact(panel, root.getWidth(), root.getHeight());
        UiUtils.layoutAt(panel, 0, 0);
        root.invalidate();
    }

    /**
     * Removes only the first VoiceRecordBar found among the root's direct children. If show ran
     * twice, one bar stays. With no match it does nothing.
     */
    public static void dismiss(ViewGroup root) {
        VoiceRecordBar existingAuditView = null;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof VoiceRecordBar) {
                existingAuditView = (VoiceRecordBar) child;
                break;
            }
        }
        if (existingAuditView != null) {
            root.removeView(existingAuditView);
        }
    }

    /**
     * Receives the recorded model once, after the upload returns a non-null URL.
     */
    private ResultCallback<ChatCardModel> callback;
    public RecordPanel recordPanel;
    /**
     * Stays hidden until a recording passes 50 seconds.
     */
    private CountdownView countdown;

    /**
     * Being clickable makes the overlay consume touches on its empty area, so they don't reach
     * views under it in the root.
     */
    public VoiceRecordBar(Context context, ResultCallback<ChatCardModel> callback, boolean showText, int bottomOffset) {
        super(context);
        setClickable(true);
        this.bottomOffset = bottomOffset;
        this.callback = callback;

        countdown = new CountdownView(context);
        countdown.setVisibility(GONE);
        addView(countdown);

        recordPanel = new RecordPanel(context);
        recordPanel.setTextVisible(showText);
        addView(recordPanel);
    }

    /**
     * The bar takes the full size of its specs whatever their mode. The countdown sizes itself,
     * and the record panel gets a fixed 328dp width and an unconstrained height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        countdown.measure( MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        recordPanel.measure( MeasureSpec.makeMeasureSpec(UiUtils.dpToPxRounded(328), MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The panel is centred horizontally, with its bottom 16dp plus bottomOffset above the
        // bar's bottom. At 3 px per dp, with a bar height of 1000, a panel height of 300 and an
        // offset of 0, the panel top is 1000-300-48 = 652. The countdown (264 px) then goes at
        // 652-264-150 = 238, 50dp above the panel.
        UiUtils.layoutAt(recordPanel, (getMeasuredWidth() - recordPanel.getMeasuredWidth()) / 2, getMeasuredHeight() - recordPanel.getMeasuredHeight() - UiUtils.dpToPxRounded(16) - bottomOffset);
        UiUtils.layoutAt(countdown, (getMeasuredWidth() - countdown.getMeasuredWidth()) / 2, recordPanel.getTop() - countdown.getMeasuredHeight() - UiUtils.dpToPxRounded(50));
    }

    /**
     * Bubble with a waveform on top and an optional text block below; stop() is forwarded to the
     * waveform. Being static, it can be created without an enclosing bar.
     */
    public static class VoiceBubble extends ViewGroup implements MediaControl {
        private final int shadowRadius = UiUtils.dpToPxRounded(8);
        protected ChatCardModel model;
        protected TextView textView;
        protected String audioPath;
        protected AudioPlayerView waveform;
        Paint shadowPaint;

        public VoiceBubble(Context context) {
            super(context);
            setBackgroundResource(R.drawable.border_90c2ff_8);
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            shadowPaint = new Paint();
            shadowPaint.setColor(0xFFFFFFFF);
            shadowPaint.setShadowLayer(shadowRadius, 0, shadowRadius, 0xC0F2FF);

            // Inside the superclass constructor, instanceof already sees the runtime class, so
            // RecordPanel gets an EditText. It starts disabled and is enabled once recording ends,
            // so the user can correct the recognised text. RecordPanel's own field initialisers
            // have not run yet at this point.
            if (this instanceof RecordPanel) {
                textView = new EditText(context);
                textView.setEnabled(false);
            } else {
                textView = new TextView(context);
            }
            textView.setTextSize(14);
            textView.setTextColor(0xFF424242);
            textView.setBackground(null);
            addView(textView);

            waveform = new AudioPlayerView(context);
            waveform.setEnabled(false);
            waveform.applyTopRoundedBackground();
            addView(waveform);
        }


        /**
         * RecordPanel always keeps the default waveform background. Other bubbles round only the
         * top corners when text sits below, and all corners when the waveform stands alone.
         */
        public void setTextVisible(boolean textVisible) {
            textView.setVisibility(textVisible ? VISIBLE : GONE);
            if (this instanceof RecordPanel) {
                waveform.applyDefaultBackground();
            } else {
                if (textVisible) {
                    waveform.applyTopRoundedBackground();
                } else {
                    waveform.applyRoundedBackground();
                }
            }
        }

        /**
         * A non-null model enables the waveform and passes the parsed script as waveform data.
         * That data is the JSON array of [elapsed ms, volume] pairs built by RecordPanel.
         * Malformed JSON is only printed, and setWaveform is skipped. A null model clears the
         * waveform's model, sets its length to 0 and disables it.
         */
        public void setModel(ChatCardModel model) {
            this.model = model;
            if (model != null) {
                waveform.setEnabled(true);
                waveform.setModel(model);
                if (!StringUtils.isEmpty(this.model.script)) {
                    try {
                        JSONArray script = new JSONArray(this.model.script);
                        waveform.setWaveform(script);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    waveform.setWaveform(null);
                }
            } else {
                waveform.setModel(null);
                waveform.setTotalLength(0);
                waveform.setEnabled(false);
            }
        }

        /**
         * Does nothing without a model. An empty desc shows a fixed prompt saying the user does
         * not seem to have spoken.
         */
        public void refreshText() {
            if (model == null) {
                return;
            }
            if (!StringUtils.isEmpty(model.desc)) {
                textView.setText(model.desc);
            } else {
                textView.setText("您好像没有说话哦");
            }
        }

        /**
         * Width comes from the spec size in every mode. Height is the waveform height, plus 9dp
         * gap, text and a 12dp bottom margin when the text is visible. At 2 px per dp and a 600 px
         * width, the text is measured at 600-48 = 552 px, leaving 12dp on each side.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int maxWidth = MeasureSpec.getSize(widthMeasureSpec);

            int h = 0;
            waveform.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
            h += waveform.getMeasuredHeight();
            if (textView.getVisibility() == VISIBLE) {
                textView.measure(MeasureSpec.makeMeasureSpec(maxWidth - UiUtils.dpToPxRounded(12) * 2, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
                h += UiUtils.dpToPxRounded(9) + textView.getMeasuredHeight();
                h += UiUtils.dpToPxRounded(12);
            }
            setMeasuredDimension(maxWidth,h);
        }

        /**
         * Mirrors onMeasure: waveform at the origin, then the text 9dp below it and inset 12dp.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int x, y;
            x = 0;
            y = 0;

            UiUtils.layoutAt(waveform, x, y);
            y += waveform.getMeasuredHeight();

            if (textView.getVisibility() == VISIBLE) {
                y += UiUtils.dpToPxRounded(9);
                UiUtils.layoutAt(textView, UiUtils.dpToPxRounded(12), y);
            }
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
        }

        @Override
        public void play() {

        }

        /**
         * Only the waveform's playback is stopped. The null check covers a stop before the
         * constructor has built it.
         */
        @Override
        public void stop() {
            if (waveform != null) {
                waveform.stop();
            }
        }
    }

    /**
     * Non-static inner class, so it exists only inside a VoiceRecordBar. It uses the outer
     * callback and countdown, and removes the outer bar from its parent when the flow ends.
     */
    public class RecordPanel extends VoiceBubble {

        private ActionButton recordButton;
        private ActionButton cancelButton;
        private ActionButton doneButton;
        /**
         * Each entry is [elapsed ms since startTime, volume]. The array is serialised into
         * model.script so a bubble can redraw the waveform later.
         */
        private JSONArray volumeSamples = new JSONArray();
        /**
         * Set once listening has been stopped, so later volume callbacks no longer show the
         * countdown.
         */
        boolean stopped = false;
        /**
         * Blocks a second upload while one is in flight. Cleared when the upload completes,
         * whatever the result.
         */
        boolean uploading = false;
        /**
         * Set in onBeginOfSpeech; every elapsed time and the final recording length are measured
         * from it.
         */
        long startTime = 0;

        public RecordPanel(Context context) {
            super(context);

            // Pre-filled so the delivered card is an audio card. url, source, desc, createdAt and
            // script are filled in later.
            model = new ChatCardModel();
            model.category = "category_audio_voice";
            model.type = "audio";

            waveform.applyDefaultBackground();

            recordButton = new ActionButton(context);
            // Listening starts and the done button appears right away, so the user can finish
            // without pressing stop first.
            recordButton.setAction(R.drawable.audio_record, "录音", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startRecording();
                    doneButton.setVisibility(VISIBLE);
                }
            });
            addView(recordButton);

            cancelButton = new ActionButton(context);
            // Stops listening and removes the whole bar. The removal triggers
            // onDetachedFromWindow, which stops listening again.
            cancelButton.setAction(R.drawable.audio_cancel, "取消", new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    SpeechManager.getInstance().stopListening();
                    ViewGroup root = (ViewGroup) VoiceRecordBar.this.getParent();
                    if (root != null) {
                        root.removeView(VoiceRecordBar.this);
                    }
                }
            });
            addView(cancelButton);

            doneButton = new ActionButton(context);
            // Works in two phases. While the record button is still visible, a press stops
            // recording and schedules finishRecording's length check, which uploads if the clip is
            // long enough. Once the record button is gone, every press uploads directly.
            // ClickGuard drops rapid repeat presses.
            doneButton.setAction(R.drawable.audio_record_complete, "完成", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ClickGuard.isFastClick()) {
                        return;
                    }
                    if (recordButton.getVisibility() == VISIBLE) {
                        finishRecording();
                        recordButton.setVisibility(GONE);
                        textView.setEnabled(true);
                        // createdAt holds the recording length in ms here, not a time of day.
                        // finishRecording's check runs 200ms later, so it reads this value even
                        // though it was assigned after the call.
                        model.createdAt = (int) (System.currentTimeMillis() - startTime);
                        model.script = volumeSamples.toString();
                        countdown.setVisibility(GONE);
                        waveform.setPlayable(true);
                    } else {
                        uploadRecording();
                    }
                }
            });
            addView(doneButton);
            doneButton.setVisibility(GONE);
        }

        /**
         * Clears the text and the stopped flag, then starts listening. The returned path becomes
         * audioPath, which the waveform source and the upload both read.
         */
        private void startRecording() {
            stopped = false;
            textView.setText("");
            audioPath = SpeechManager.getInstance().startListening(new RecognizerListener() {
                @Override
                public void onVolumeChanged(int i, byte[] bytes) {
                    long duration = System.currentTimeMillis() - startTime;
                    JSONArray volume = new JSONArray();
                    volume.put(duration);
                    volume.put(i);
                    volumeSamples.put(volume);

                    waveform.updateProgress(duration, i);

                    // From 50 to 60 seconds the countdown shows the whole seconds left, rounded
                    // up. At 52300 ms: (60000-52300)/1000 = 7.7, shown as 8. At 59001 ms it shows
                    // 1.
                    if (duration >= 50 * 1000) { //显示倒计时
                        if (!stopped) {
                            countdown.setVisibility(VISIBLE);
                            countdown.setLeftSecond((int) Math.ceil((60 * 1000 - duration) * 1.0 / 1000.0));
                        }
                    } else { //不显示倒计时
                        countdown.setVisibility(GONE);
                    }
                    // At 60 seconds recording stops on its own and the panel switches to playback.
                    // Because createdAt is then at least 60000, the short-recording check in
                    // discardIfShort never removes the bar on this path.
                    if (duration >= 60 * 1000) { //超过60,自动转为播放
                        discardIfShort();
                        recordButton.setVisibility(GONE);
                        doneButton.setVisibility(VISIBLE);
                        textView.setEnabled(true);
                        model.createdAt = (int) (System.currentTimeMillis() - startTime);
                        model.script = volumeSamples.toString();
                        countdown.setVisibility(GONE);
                        waveform.setPlayable(true);
                    }
                }

                @Override
                public void onBeginOfSpeech() {
                    waveform.setEnabled(true);
                    waveform.setPlayable(false);
                    // Points the waveform at the recorded file via audioPath. getType returns 60 *
                    // 1000, the same value as the recording cap.
                    waveform.setModel(new AudioPlayer.MediaSource() {
                        @Override
                        public String getUrl() {
                            return audioPath;
                        }

                        @Override
                        public int getType() {
                            return 60 * 1000;
                        }
                    });
                    // Resetting the clock here means elapsed times count from the start of speech,
                    // not from the record press.
                    startTime = System.currentTimeMillis();
                    // The record button becomes a stop button. Pressing it stops listening, checks
                    // the length, records length and samples, and enables text editing and
                    // playback. The done button is already visible from the first press.
                    recordButton.setAction(R.drawable.audio_record_stop, "停止", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            discardIfShort();
                            recordButton.setVisibility(GONE);
                            textView.setEnabled(true);
                            model.createdAt = (int) (System.currentTimeMillis() - startTime);
                            model.script = volumeSamples.toString();
                            countdown.setVisibility(GONE);
                            waveform.setPlayable(true);
                        }
                    });
                }

                // When the recognizer reports the end of speech, the same finalising steps run,
                // but with no length check and no explicit stop call.
                @Override
                public void onEndOfSpeech() {
                    recordButton.setVisibility(GONE);
                    doneButton.setVisibility(VISIBLE);
                    textView.setEnabled(true);
                    model.createdAt = (int) (System.currentTimeMillis() - startTime);
                    model.script = volumeSamples.toString();
                    countdown.setVisibility(GONE);
                    waveform.setPlayable(true);
                }

                @Override
                public void onResult(RecognizerResult recognizerResult, boolean isLast) {
                    try {
                        JSONObject root = new JSONObject(recognizerResult.getResultString());
                        JSONArray ws = root.getJSONArray("ws");
                        String res = "";
                        for (int i = 0; i < ws.length(); i++) {
                            JSONArray cw = ws.getJSONObject(i).getJSONArray("cw");
                            res += cw.getJSONObject(0).getString("w");
                        }
                        textView.append(res);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(SpeechError speechError) {
                    if (textView.getText().length() == 0) {
                        textView.setText(speechError.getErrorDescription());
                    }
                }

                @Override
                public void onEvent(int i, int i1, int i2, Bundle bundle) {

                }
            });
        }

        /**
         * The 50ms delay lets each caller assign createdAt right after this call returns. If the
         * length is then under 1000 ms, the bar is removed and a too-short toast is shown.
         */
        private void discardIfShort() {
            SpeechManager.getInstance().stopListening();
            stopped = true;
            //延迟检查录音时长是否太短
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (model.createdAt < 1000) {
                        ViewGroup root = (ViewGroup) VoiceRecordBar.this.getParent();
                        if (root != null) {
                            root.removeView(VoiceRecordBar.this);
                        }
                        TalkUiManager.getInstance().showResultToast("录音时长太短");
                    }
                }
            }, 50);
        }

        /**
         * Same length check as discardIfShort but after 200ms, and a long-enough recording is
         * uploaded instead of kept for review.
         */
        private void finishRecording() {
            SpeechManager.getInstance().stopListening();
            stopped = true;
            //延迟检查录音时长, 足够长则上传
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (model.createdAt < 1000) {
                        ViewGroup root = (ViewGroup) VoiceRecordBar.this.getParent();
                        if (root != null) {
                            root.removeView(VoiceRecordBar.this);
                        }
                        TalkUiManager.getInstance().showResultToast("录音时长太短");
                    } else {
                        uploadRecording();
                    }
                }
            }, 200);
        }

        /**
         * Runs only with a non-empty audioPath and no upload in flight. On completion the flag
         * resets and the progress UI is hidden. A null URL leaves the bar open, so the done button
         * can retry. With a URL, the trimmed (possibly user-edited) text becomes desc, the
         * callback fires and the bar is removed.
         */
        public void uploadRecording() {

            if (!StringUtils.isEmpty(this.audioPath) && !uploading) {
                uploading = true;
                TalkUiManager.getInstance().hideFeature();

                MediaUploader.getInstance().uploadAudio(RecordPanel.this.audioPath, new MediaUploader.ResultCallback() {
                    @Override
                    public void onComplete(String url) {
                        uploading = false;
                        TalkUiManager.getInstance().hideProgress();

                        if (url != null) {
                            model.url = url;
                            model.source = url;
                            model.desc = textView.getText().toString().trim();
                            VoiceRecordBar.this.callback.onResult(RecordPanel.this.model);
                            ViewGroup root = (ViewGroup) VoiceRecordBar.this.getParent();
                            if (root != null) {
                                root.removeView(VoiceRecordBar.this);
                            }
                        }
                    }
                });
            }
        }

        /**
         * Run on detach, so every path that removes the bar also stops listening.
         */
        private void stopRecognition() {
            SpeechManager.getInstance().stopListening();
            stopped = true;
        }

        /**
         * Height is 16dp, then the waveform (2dp narrower than the panel), then 8dp gap plus text
         * if visible, then 16dp, the tallest button and 16dp. At 3 px per dp, with waveform 150,
         * text 60 and buttons 120: 48+150+24+60+48+120+48 = 498.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int btn_vpadding = UiUtils.dpToPxRounded(16);
            int hpadding = UiUtils.dpToPxRounded(16);
            int maxWidth = MeasureSpec.getSize(widthMeasureSpec);

            waveform.measure(MeasureSpec.makeMeasureSpec(maxWidth - UiUtils.dpToPxRounded(2), MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);

            int h = btn_vpadding + waveform.getMeasuredHeight();
            if (textView.getVisibility() == VISIBLE) {
                textView.measure(MeasureSpec.makeMeasureSpec(maxWidth - hpadding * 2, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
                h += UiUtils.dpToPxRounded(8) + textView.getMeasuredHeight();
            }

            h += btn_vpadding;
            cancelButton.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            doneButton.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            recordButton.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            int bh = Math.max(Math.max(cancelButton.getMeasuredHeight(), doneButton.getMeasuredHeight()), recordButton.getMeasuredHeight());
            h += bh + UiUtils.dpToPxRounded(16);
            setMeasuredDimension(maxWidth, h);
        }

        /**
         * The waveform is inset 1dp to match its 2dp-narrower measure. In the button row, cancel
         * sits 48dp from the left, record in the centre and done 48dp from the right, each centred
         * vertically in the tallest button's band.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int x,y;
            int vpadding = UiUtils.dpToPxRounded(16);
            x = UiUtils.dpToPxRounded(1);
            y = 0;

            y += vpadding;
            UiUtils.layoutAt(waveform, x, y);
            y += waveform.getMeasuredHeight();

            if (textView.getVisibility() == VISIBLE) {
                y += UiUtils.dpToPxRounded(8);
                UiUtils.layoutAt(textView, UiUtils.dpToPxRounded(16), y);
                y += textView.getMeasuredHeight();
            }

            y += UiUtils.dpToPxRounded(16);
            int bh = Math.max(Math.max(cancelButton.getMeasuredHeight(), doneButton.getMeasuredHeight()), recordButton.getMeasuredHeight());

            UiUtils.layoutAt(cancelButton, UiUtils.dpToPxRounded(48), y + (bh - cancelButton.getMeasuredHeight()) / 2);
            UiUtils.layoutAt(recordButton, (getMeasuredWidth() - recordButton.getMeasuredWidth()) / 2, y + (bh - recordButton.getMeasuredHeight()) / 2);
            UiUtils.layoutAt(doneButton, getMeasuredWidth() - doneButton.getMeasuredWidth() - UiUtils.dpToPxRounded(48), y + (bh - doneButton.getMeasuredHeight()) / 2);
        }

        /**
         * Only the two-argument setAction is used, so the done button keeps its click listener.
         * The superclass constructor never calls this method, so doneButton always exists when it
         * runs.
         */
        @Override
        public void setTextVisible(boolean textVisible) {
            super.setTextVisible(textVisible);
            if (textVisible) {
                doneButton.setAction(R.drawable.voice_send_icon, "发送");
            } else {
                doneButton.setAction(R.drawable.audio_record_complete, "完成");
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            stopRecognition();
            super.onDetachedFromWindow();
        }

        /**
         * Icon above label, both centred horizontally, 6dp apart. The three-argument setAction
         * also replaces the click listener; the two-argument one changes only icon and label.
         */
        public class ActionButton extends LinearLayout {
            private ImageView icon;
            private TextView label;
            public ActionButton(Context context) {
                super(context);
                setOrientation(LinearLayout.VERTICAL);
                icon = new ImageView(context);
                icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                addView(icon, createLayoutParams(0));
                label = new TextView(context);
                label.setTextColor(0xFF424242);
                label.setTextSize(12);
                addView(label, createLayoutParams(UiUtils.dpToPxRounded(6)));
            }

            public void setAction(int icon, String label, View.OnClickListener onClickListener) {
                this.icon.setImageResource(icon);
                this.label.setText(label);
                this.setOnClickListener(onClickListener);
            }

            public void setAction(int icon, String label) {
                this.icon.setImageResource(icon);
                this.label.setText(label);
            }

            private LinearLayout.LayoutParams createLayoutParams(int top) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.topMargin = top;
                params.gravity = Gravity.CENTER_HORIZONTAL;
                return params;
            }
        }
    }

    /**
     * Fixed 88dp square with a translucent dark rounded background. It shows a large seconds
     * number, raised 3dp, over a small countdown label 6dp above the bottom.
     */
    public class CountdownView extends ViewGroup {

        private TextView secondsText;
        private TextView hintText;

        public CountdownView(Context context) {
            super(context);
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(UiUtils.dpToPxRounded(4));
            background.setColor(0x88000000);
            setBackground(background);

            secondsText = new TextView(context);
            secondsText.setTextSize(50);
            secondsText.setTextColor(0xFFFFFFFF);
            secondsText.setGravity(Gravity.CENTER_HORIZONTAL);
            addView(secondsText);

            hintText = new TextView(context);
            hintText.setTextSize(12);
            hintText.setTextColor(0xFFFFFFFF);
            hintText.setText("倒计时");
            addView(hintText);
        }

        public void setLeftSecond(int second) {
            secondsText.setText("" + second);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            secondsText.measure(MeasureSpec.makeMeasureSpec(UiUtils.dpToPxRounded(88), MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
            hintText.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            setMeasuredDimension(UiUtils.dpToPxRounded(88), UiUtils.dpToPxRounded(88));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(secondsText, (getMeasuredWidth() - secondsText.getMeasuredWidth()) / 2, -UiUtils.dpToPxRounded(3));
            UiUtils.layoutAt(hintText, (getMeasuredWidth() - hintText.getMeasuredWidth()) / 2, getMeasuredHeight() - hintText.getMeasuredHeight() - UiUtils.dpToPxRounded(6));
        }
    }
}
