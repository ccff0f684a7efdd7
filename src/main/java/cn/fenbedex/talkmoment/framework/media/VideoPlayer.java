package cn.fenbedex.talkmoment.framework.media;

import unnamed.StringUtils;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.talkmoment.TalkUiManager;

import unnamed.BasePlayer;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import unnamed.Environment2;
import unnamed.ImageLoadHelper;
import com.bumptech.glide.Glide;
import cn.fenbedex.corelib.core.Logger2;
import unnamed.PlayerController;
import unnamed.PlayerManager;
import unnamed.PlayerUtils;
import unnamed.UiUtils;
import com.bumptech.glide.request.RequestOptions;

import zmcn.fenbedex.zm.R;

public class VideoPlayer extends BasePlayer implements MediaCallback {

    private boolean fullscreenClickPending = false;
    private float lastDeltaX = 6f;
    private static float lastScreenBrightness = Float.MIN_VALUE;

    private boolean startPending = false;

    private String title = "";
    private boolean autoSilence = true;
    private String coverImageUrl;
    private String mediaUrl;

    private boolean finished;
    private ImageView thumbnailView;
    private ImageView playIcon;
    private String dataSourceUrl;
    private float originalBrightness = Float.MIN_VALUE;

    private PostHandler messageHandler = new PostHandler(new BaseTask() {
        @Override
        public void execute() {
            titleView.setVisibility(View.GONE);
            if (coverImageUrl != null) {
                setCoverImage(coverImageUrl);
            }

            if (!StringUtils.isEmpty(mediaUrl)) {
                Environment2.fullscreenOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;

                postTitleUpdate(mediaUrl, title);

                if (startPending) {
                    play();
                }
            }
        }
    });
    private MediaEventListener eventListener;
    private ImageView blackCover = new ImageView(getContext());

    public VideoPlayer(Context context) {
        super(context);

        blackCover.setBackgroundColor(0xffff0000);
        blackCover.setVisibility(View.GONE);
        touchOverlay.setOnClickListener(new DebouncedClickListener(){
            @Override
            public void onSafeClick(View v) {
            }
        });
        addView(blackCover);

        seekBar.setProgressDrawable(getResources()
                .getDrawable(R.drawable.bottom_seek_progress));
        bottomProgress.setProgressDrawable(getResources()
                .getDrawable(R.drawable.bottom_progress));


        thumbnailView = new ImageView(context);
        thumbnailView.setVisibility(View.GONE);
        thumbnailView.setBackgroundColor(Color.BLACK);
        thumbnailView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (StringUtils.isEmpty(dataSourceUrl)) {
                    return;
                }

                TalkUiManager.getInstance().showTextDialog(dataSourceUrl);
            }
        });
        addView(thumbnailView);

        playIcon = new ImageView(context);
        playIcon.setVisibility(View.GONE);
        playIcon.setImageResource(R.drawable.media_play);
        addView(playIcon);

        titleView.setMaxWidth(UiUtils.getScreenWidth() - UiUtils.dpToPx(104));
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);

        this.loadingView.setVisibility(View.GONE);
        this.errorView.setVisibility(View.GONE);
    }

    @Override
    public void initLayout(Context context) {
        super.initLayout(context);

        bottomLayout.setPadding(bottomLayout.getPaddingLeft(), bottomLayout.getPaddingTop(),
                UiUtils.dpToPxRounded(16), bottomLayout.getPaddingBottom());

        bottomLayout.getLayoutParams().width += UiUtils.dpToPxRounded(16);
    }

    public void setAutoSilence(boolean autoSilence) {
        this.autoSilence = autoSilence;
    }

    public void play() {

        titleView.setVisibility(View.VISIBLE);

        if (this.state == STATE_PAUSE) {
            this.reportAction(4);
            PlayerController.stopAll();
            prepareMedia();
        }

        if (this.state == STATE_NORMAL) {
            if (!PlayerUtils.resolvePath(sourceUri, sourcePath).toString().startsWith("file")
                    && !PlayerUtils.resolvePath(sourceUri, sourcePath).toString().startsWith("/")
                    && !PlayerUtils.isNetworkAvailable(getContext())
                    && !mobileAllowed) {
                showMobileDialog();
                return;
            }
            startPlayer();
            this.reportAction(0);
        }
    }

    public void setEventListener(MediaEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void showFinished() {
        finished = true;

        this.blackCover.setVisibility(View.GONE);
        this.fullscreenButton.setVisibility(View.GONE);
        this.topControls.setVisibility(View.GONE);
        this.touchOverlay.setVisibility(View.GONE);
        this.mobileTipView.setVisibility(View.GONE);

        setPanelVisibility(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, 
        		View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
    }

    @Override
    public void onSeekUpdate(float deltaX, String seekTime, long seekTimePosition, String totalTime, long totalTimeDuration) {
        super.onSeekUpdate(deltaX, seekTime, seekTimePosition, totalTime, totalTimeDuration);
        seekProgress.setProgressDrawable(getResources()
                .getDrawable(R.drawable.bottom_progress));
    }

    @Override
    public void onBufferingProgress(int percent) {
        super.onBufferingProgress(percent);
        bufferProgress.setProgressDrawable(getResources()
                .getDrawable(R.drawable.bottom_progress));
    }

    @Override
    public void onVolumeUpdate(float currDeltaY, int mMaxVolume) {
        super.onVolumeUpdate(currDeltaY, mMaxVolume);
        volumeProgress.setProgressDrawable(getResources()
                .getDrawable(R.drawable.bottom_progress));
    }

    @Override
    public void showThumbnail() {
        if (finished) {
            return;
        }

        super.showThumbnail();

        thumbnailView.setVisibility(View.VISIBLE);
        playIcon.setVisibility(View.VISIBLE);

        if (coverImageUrl != null) {
            if (ClickGuard.isNetworkUnavailable(getContext())) {
                return;
            }
            Glide.with(getContext())
                    .load(coverImageUrl)
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                            .sizeMultiplier(0.5f)
                    )
                    .into(thumbnailView);
        }
    }

    @Override
    public void onClick(View v) {
        System.out.println("@@onClick() WaQY");
        int i = v.getId();
        if (i == R.id.fullscreen) {
            if (screenMode == SCREEN_FULLSCREEN) {
                Environment2.fullscreenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                if (getContext().getResources().getDisplayMetrics().widthPixels
                        < getContext().getResources().getDisplayMetrics().heightPixels) {
                    PlayerUtils.setOrientation(getContext(), ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    PlayerUtils.setOrientation(getContext(), ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                Environment2.fullscreenOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
                reportAction(7);
                enterFullscreenView();
                notifyFullscreenChanged();

                BasePlayer player = PlayerManager.getCurrentPlayer();
                if (player instanceof VideoPlayer) {
                    ((VideoPlayer) player).thumbnailView.setVisibility(View.GONE);
                    ((VideoPlayer) player).playIcon.setVisibility(View.GONE);
                }

                return;
            }
            PlayerController.getInstance().mediaEngine.setVolume(1.0f, 1.0f);
        }

        if (i == R.id.start) {
            if (state != STATE_PLAYING) {

                requestPlay();

                if (eventListener != null) {
                    eventListener.onEvent(0, null);
                }

            }
        }

        if (i == R.id.back) {
            exitPlayer();

            PlayerController.getInstance().mediaEngine.setVolume(0.0f, 0.0f);
        }

        if(screenMode == SCREEN_WINDOW && fullscreenClickPending){
            this.reportAction(7);
            this.enterFullscreenView();

            PlayerController.getInstance().mediaEngine.setVolume(1.0f, 1.0f);

            fullscreenClickPending = false;
        }
        super.onClick(v);
    }

    @Override
    public void onPlayerStateChanged(Object[] params, int what, int screen, Object... obj) {
        super.onPlayerStateChanged(params, what, screen, obj);

        if (screenMode == SCREEN_FULLSCREEN) {
            fullscreenButton.setImageResource(R.drawable.reverse_screen_to_landscape);
            enterFullscreenBrightness();
        } else {
            titleView.setText("");
            exitFullscreenBrightness();
        }
    }

    @Override
    public void onCompletion() {
        if (screenMode == SCREEN_FULLSCREEN) {
            exitFullscreen();
        } else {
            super.onCompletion();
        }

        if (eventListener == null) {
            return;
        }

        eventListener.onEvent(1, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        UiUtils.measureExact(blackCover, UiUtils.dpToPx(32), UiUtils.dpToPx(32));

        UiUtils.measureExact(thumbnailView, width, height);
        UiUtils.measureSquare(playIcon, UiUtils.dpToPxRounded(48));

        if (finished) {
            UiUtils.measureExact(replayView, width - UiUtils.dpToPx(16), UiUtils.dpToPx(50));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        UiUtils.layoutAt(blackCover, fullscreenButton.getLeft() / 2, fullscreenButton.getTop());

        UiUtils.layoutAt(thumbnailView, 0, 0);
        UiUtils.centerInParent(playIcon);

        if (finished) {
            UiUtils.layoutAt(replayView, 0, getMeasuredHeight() - seekBar.getMeasuredHeight() - UiUtils.dpToPx(16));
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        System.out.println("@@ onTouch()  WaQY");
        int id = v.getId();
        float x = event.getX();
        float y = event.getY();
        if (id == R.id.surface_container) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Logger2.log("JiaoZiVideoPlayer", "onTouch surfaceContainer actionDown [" + this.hashCode() + "] ");
                    this.touching = true;
                    this.touchStartX = x;
                    this.touchStartY = y;
                    this.volumeAdjusting = false;
                    this.seeking = false;
                    this.brightnessAdjusting = false;

                    return super.onTouch(v, event);
                case MotionEvent.ACTION_MOVE:
                    float deltaX = x - touchStartX;
                    float deltaY = y - touchStartY;
                    float absDeltaX = Math.abs(deltaX);
                    lastDeltaX = absDeltaX;

                    float absDeltaY = Math.abs(deltaY);
                    if (!this.seeking && !this.volumeAdjusting && !this.brightnessAdjusting) {
                        if (absDeltaX > 80.0F || absDeltaY > 80.0F) {
                            this.cancelHideTimer();

                            if (absDeltaX >= 80.0F && this.state != STATE_ERROR) {
                                this.seeking = true;
                                this.seekStartPosition = this.getCurrentPositionWhenPlaying();
                            }
                        }
                    }

                    if (this.seeking) {
                        long totalTimeDuration = this.getDuration();
                        this.seekTargetPosition = (int) (this.seekStartPosition + (totalTimeDuration * deltaX) / this.seekScale);
                        if (this.seekTargetPosition > totalTimeDuration) {
                            this.seekTargetPosition = totalTimeDuration;
                        }
                        String seekTime = PlayerUtils.formatTime(this.seekTargetPosition);
                        String totalTime = PlayerUtils.formatTime(totalTimeDuration);
                        this.onSeekUpdate(deltaX, seekTime, this.seekTargetPosition, totalTime, totalTimeDuration);
                    }

                    return super.onTouch(v, event);
                case MotionEvent.ACTION_UP:
                    break;
                default:
                    return super.onTouch(v, event);
            }

            // Up ends in the release handling below
            this.touching = false;
            this.resetTouch();

            if (this.seeking) {
                reportAction(12);
                PlayerController.seekTo(this.seekTargetPosition);
                long totalTimeDuration = this.getDuration();
                int progress = (int) (this.seekTargetPosition * 100 / (totalTimeDuration == 0 ? 1 : totalTimeDuration));
                this.seekBar.setProgress(progress);
            }

            if(lastDeltaX < 5 && this.screenMode == SCREEN_WINDOW){
                System.out.println("@@FULLSCREEN_CLICK = true deltaX="+lastDeltaX);

                fullscreenClickPending = true;
                lastDeltaX = 6f;
            }

            this.restoreTouchState();
        }
        return super.onTouch(v, event);
    }

    public void postTitleUpdate(String key, String title) {
        sendEvent(key, 1, title);
    }

    public void setTitle(String title) {
        if (StringUtils.isEmpty(title)) {
            return;
        }
        this.title = title;

        postTitleUpdate("", title);
    }

    public void setCoverImage(String image) {

        if (ClickGuard.isNetworkUnavailable(getContext())) {
            return;
        }

        Glide.with(getContext())
                .load(image)
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .sizeMultiplier(0.5f)
                        .dontAnimate()
                )
                .into(coverView);
    }
    
    public void requestPlay() {
        
        if (screenMode == 0) {
            loadMedia();
        }

        startPending = true;

        messageHandler.sendMessage(Message.obtain());
    }
    
    public void setDataSource(String dataSourceUrl) {
        thumbnailView.setVisibility(View.GONE);
        playIcon.setVisibility(View.GONE);
        this.dataSourceUrl = dataSourceUrl;

        mediaUrl = null;
        ImageLoadHelper.clearImage(coverView);
        coverView.setImageDrawable(null);

        postTitleUpdate("", "");
    }

    public void quitFullscreen() {
        try {
            VideoPlayer player = (VideoPlayer) PlayerManager.getCurrentPlayer();
            if (player.isFullscreen()) {
                return;
            }
            releasePlayer();
        } catch (Exception e) {
        }
    }

    @Override
    public void updateAudioMute() {
        super.updateAudioMute();

        if (autoSilence) {
            if (screenMode == SCREEN_FULLSCREEN) {
                PlayerController.getInstance().mediaEngine.setVolume(1.0f, 1.0f);
            } else {
                PlayerController.getInstance().mediaEngine.setVolume(0.0f, 0.0f);
            }
        } else {
            PlayerController.getInstance().mediaEngine.setVolume(1.0f, 1.0f);
        }
    }

    public void reset() {
        this.stopPlayback();
        ImageLoadHelper.clearImage(coverView);
        coverView.setImageDrawable(null);
    }

    public boolean isFullscreen() {
        return screenMode == SCREEN_FULLSCREEN;
    }

    public void muteVolume() {
        PlayerController.getInstance().mediaEngine.setVolume(0.0f, 0.0f);
    }

    private void enterFullscreenBrightness() {

        if (originalBrightness == Float.MIN_VALUE) {
            originalBrightness = PlayerUtils.getWindow(getContext()).getAttributes().screenBrightness;
        }
        if (lastScreenBrightness != Float.MIN_VALUE) {
            setBrightness(lastScreenBrightness);
        }

    }

    private void exitFullscreenBrightness() {

        lastScreenBrightness = PlayerUtils.getWindow(getContext()).getAttributes().screenBrightness;
        if (originalBrightness != Float.MIN_VALUE) {
            setBrightness(originalBrightness);
            originalBrightness = Float.MIN_VALUE;
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        exitFullscreenBrightness();
    }

    @Override
    public void onFound(String dataSource, PendingMedia data) {

        if (dataSourceUrl == null || !dataSourceUrl.equals(dataSource)) {
            return;
        }

        if(coverImageUrl == null ||
                (!coverImageUrl.equals(data.imageUrl) && !StringUtils.isEmpty(data.imageUrl))) {
            coverImageUrl = data.imageUrl;
        }

        if (mediaUrl == null ||
                (!mediaUrl.equals(data.videoUrl) && !StringUtils.isEmpty(data.videoUrl))) {
            mediaUrl = data.videoUrl;
        }

        MediaManager.logVideo("jordan media +++ onfind " + dataSourceUrl + " data : " + data.toString());

        messageHandler.sendMessage(Message.obtain());
    }

    public void setBrightness(float brightness) {
        WindowManager.LayoutParams lp = PlayerUtils.getWindow(getContext()).getAttributes();
        lp.screenBrightness = brightness;
        PlayerUtils.getWindow(getContext()).setAttributes(lp);
    }
}
