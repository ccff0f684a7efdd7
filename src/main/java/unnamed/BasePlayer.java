/*
 * Renders a video player inside a FrameLayout and keeps its controls in step with a small playback
 * state machine. The media engine's callbacks drive that state machine. startPlayer takes the
 * engine from any other player, attaches the texture and prepares the source. onPrepared,
 * onCompletion and onError then move the state along and start or tear down the repeating work
 * posted on PlayerController's main handler. Every state change ends in updateControls, which maps
 * state and controlsShown onto the visibility of each panel. Two runnables share that handler: one
 * hides the controls after a delay, and the other refreshes progress until playback stops.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.fenbedex.corelib.core.Logger2;

import zmcn.fenbedex.zm.R;

/**
 * Video player view with its controls. One player at a time owns the media engine
 * (PlayerManager); it opens its source with startPlayer, and the engine reports back through
 * onPrepared, onCompletion, onError and the other callbacks. Fullscreen moves the view itself into
 * the activity's content view and back.
 */
public class BasePlayer extends FrameLayout implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Values held in state. updateControls picks a panel layout for each one, and any value it
     * doesn't list, STATE_NORMAL included, falls to its default branch.
     */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSE = 5;
    public static final int STATE_COMPLETE = 6;
    public static final int STATE_ERROR = 7;

    /**
     * Values for screenMode. updateControls and the click handler treat anything other than
     * SCREEN_FULLSCREEN as windowed.
     */
    public static final int SCREEN_WINDOW = 1;
    public static final int SCREEN_FULLSCREEN = 2;

    /**
     * Milliseconds, as Handler.postDelayed takes them: the controls hide 2500 ms after
     * startHideTimer, and progress refreshes every 300 ms.
     */
    private static final long HIDE_DELAY = 2500;
    private static final long PROGRESS_INTERVAL = 300;

    /**
     * Set only by prepareMedia, pausePlayback, stopPlayback, onPrepared, onCompletion and onError,
     * and each of these calls updateControls afterwards so the panels match.
     */
    public int state = STATE_NORMAL;
    // 0 until a source is set up.
    public int screenMode;
    // The sources (see MediaEngine.dataSourceArgs) and the index of the chosen url among them.
    public Object[] sourceUri;
    public int sourcePath;

    public SeekBar seekBar;
    public TextView titleView;
    public ImageView coverView;
    public ViewGroup bottomLayout;
    public ViewGroup topControls;
    public ProgressBar loadingView;
    public View errorView;
    public View replayView;
    public ImageView fullscreenButton;
    // The box in the middle that shows a gesture's seek, volume or brightness.
    public View touchOverlay;
    public View mobileTipView;
    public ProgressBar bottomProgress;
    public ProgressBar seekProgress;
    public ProgressBar bufferProgress;
    public ProgressBar volumeProgress;

    /**
     * While true, updateProgress leaves the seek bar thumb and current time alone, and lifting a
     * finger from the surface doesn't toggle the controls.
     */
    public boolean seeking;
    public boolean touching;
    public boolean volumeAdjusting;
    public boolean brightnessAdjusting;
    public boolean mobileAllowed;
    public long seekStartPosition;
    public long seekTargetPosition;
    // A swipe across this many pixels seeks through the whole duration.
    public int seekScale;
    public float touchStartX;
    public float touchStartY;

    private FrameLayout surfaceContainer;
    private ImageView startButton;
    private ImageView backButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView overlayText;

    private Object title;
    /**
     * Read only by the preparing and playing layouts. Stop, pause, completion, error and
     * notifyFullscreenChanged all set it back to true.
     */
    private boolean controlsShown = true;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch, so the progress refresh doesn't
     * pull the thumb away from the user's finger.
     */
    private boolean trackingSeekBar;
    /**
     * Position to seek to once the engine is prepared. It is set by pausePlayback and by a seek
     * bar drag while paused, applied and zeroed by onPrepared, and cleared by stopPlayback and
     * onCompletion; onError leaves it as is.
     */
    private long resumePosition;

    /**
     * enterFullscreenView fills these, and exitFullscreen puts the view back with them and then
     * clears windowParent. While windowParent is set, onPlayerStateChanged forces screenMode to
     * SCREEN_FULLSCREEN.
     */
    private ViewGroup windowParent;
    private int windowIndex;
    private ViewGroup.LayoutParams windowParams;
    private int windowOrientation;

    /**
     * Hides the controls only if the player is still playing when this fires, so a player paused,
     * stopped or failed in the meantime keeps them up.
     */
    private final Runnable hideControls = new Runnable() {
        @Override
        public void run() {
            if (state == STATE_PLAYING) {
                controlsShown = false;
                updateControls();
            }
        }
    };

    /**
     * Reposts itself every PROGRESS_INTERVAL while playing or paused, so the chain ends by itself
     * on the first run after state leaves those two. Stop, completion and error also remove it at
     * once.
     */
    private final Runnable progressUpdate = new Runnable() {
        @Override
        public void run() {
            if (state == STATE_PLAYING || state == STATE_PAUSE) {
                updateProgress();
                PlayerController.getInstance().mainHandler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public BasePlayer(Context context) {
        super(context);
        // The screen width is only a starting value; onSizeChanged replaces it with the view's own
        // width once laid out.
        seekScale = getResources().getDisplayMetrics().widthPixels;
        initLayout(context);
        // state is still STATE_NORMAL here, so the default layout shows only the start button and
        // the cover.
        updateControls();
    }

    /**
     * Builds the surface, cover and controls.
     */
    public void initLayout(Context context) {
        // 40dp is the height of both bars and the side of the back and fullscreen buttons.
        int barHeight = UiUtils.dpToPx(40);
        setBackgroundColor(Color.BLACK);

        // Children are added bottom to top, since FrameLayout draws later children over earlier
        // ones: surface, cover, bars, start button, spinner, error and replay text, and the
        // gesture box last.
        surfaceContainer = new FrameLayout(context);
        surfaceContainer.setId(R.id.surface_container);
        // Only the surface gets this listener; onTouch ignores any other view.
        surfaceContainer.setOnTouchListener(this);
        addView(surfaceContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        coverView = new ImageView(context);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(coverView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout top = new LinearLayout(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setBackgroundColor(0x66000000);
        topControls = top;
        backButton = new ImageView(context);
        backButton.setId(R.id.back);
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        backButton.setImageResource(R.drawable.back_arrow_white);
        backButton.setOnClickListener(this);
        top.addView(backButton, new LinearLayout.LayoutParams(barHeight, barHeight));
        titleView = newText(context, 16);
        top.addView(titleView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView mobileTip = newText(context, 12);
        mobileTip.setText("正在使用移动网络");
        mobileTipView = mobileTip;
        top.addView(mobileTipView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(topControls, new LayoutParams(LayoutParams.MATCH_PARENT, barHeight, Gravity.TOP));

        // The bar spans the player's width plus its LayoutParams width (initLayout overrides may
        // widen it).
        LinearLayout bottom = new LinearLayout(context);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setBackgroundColor(0x66000000);
        bottom.setPadding(UiUtils.dpToPx(12), 0, 0, 0);
        bottomLayout = bottom;
        currentTimeView = newText(context, 12);
        bottom.addView(currentTimeView);
        seekBar = new SeekBar(context);
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(this);
        bottom.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        totalTimeView = newText(context, 12);
        bottom.addView(totalTimeView);
        fullscreenButton = new ImageView(context);
        fullscreenButton.setId(R.id.fullscreen);
        fullscreenButton.setScaleType(ImageView.ScaleType.CENTER);
        fullscreenButton.setOnClickListener(this);
        bottom.addView(fullscreenButton, new LinearLayout.LayoutParams(barHeight, barHeight));
        // The width 0 is read by onMeasure, which adds max(0, width) to the player's width; a
        // 1080-pixel player therefore gives a 1080-pixel bar.
        addView(bottomLayout, new LayoutParams(0, barHeight, Gravity.BOTTOM));

        bottomProgress = newBar(context);
        // updateControls shows this thin bar only while playing with the controls hidden.
        addView(bottomProgress, new LayoutParams(LayoutParams.MATCH_PARENT, UiUtils.dpToPx(2), Gravity.BOTTOM));

        startButton = new ImageView(context);
        startButton.setId(R.id.start);
        startButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        startButton.setOnClickListener(this);
        addView(startButton, new LayoutParams(UiUtils.dpToPx(56), UiUtils.dpToPx(56), Gravity.CENTER));

        loadingView = new ProgressBar(context);
        addView(loadingView, new LayoutParams(UiUtils.dpToPx(40), UiUtils.dpToPx(40), Gravity.CENTER));
        bufferProgress = newBar(context);
        LayoutParams bufferParams = new LayoutParams(UiUtils.dpToPx(80), UiUtils.dpToPx(2), Gravity.CENTER);
        // The top margin pushes the centered bar below the 40dp spinner. setPanelVisibility shows
        // and hides it together with the spinner.
        bufferParams.topMargin = UiUtils.dpToPx(36);
        addView(bufferProgress, bufferParams);

        TextView error = newText(context, 14);
        error.setText("播放失败，点击重试");
        error.setOnClickListener(this);
        errorView = error;
        addView(errorView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        TextView replay = newText(context, 14);
        replay.setGravity(Gravity.CENTER);
        replay.setText("重新播放");
        replay.setOnClickListener(this);
        replayView = replay;
        LayoutParams replayParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // 56dp matches the start button's size, so the replay text sits just under it.
        replayParams.topMargin = UiUtils.dpToPx(56);
        addView(replayView, replayParams);

        LinearLayout overlay = new LinearLayout(context);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setGravity(Gravity.CENTER);
        overlay.setBackgroundColor(0xCC000000);
        int padding = UiUtils.dpToPx(12);
        overlay.setPadding(padding, padding, padding, padding);
        touchOverlay = overlay;
        overlayText = newText(context, 14);
        overlay.addView(overlayText);
        seekProgress = newBar(context);
        volumeProgress = newBar(context);
        // Both bars share one box; onSeekUpdate and onVolumeUpdate each show one and hide the
        // other.
        for (ProgressBar bar : new ProgressBar[]{seekProgress, volumeProgress}) {
            LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(UiUtils.dpToPx(140), UiUtils.dpToPx(3));
            barParams.topMargin = UiUtils.dpToPx(8);
            overlay.addView(bar, barParams);
        }
        addView(touchOverlay, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Stays hidden until a gesture update shows it; resetTouch hides it again.
        touchOverlay.setVisibility(GONE);
    }

    /**
     * White text at the given size, in the sp unit that TextView.setTextSize assumes.
     */
    private static TextView newText(Context context, int sizeSp) {
        TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setTextSize(sizeSp);
        return text;
    }

    /**
     * Horizontal bars on a 0 to 100 scale, matching the percentages this class computes.
     */
    private static ProgressBar newBar(Context context) {
        ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        return bar;
    }

    /**
     * Sets up the source url for the given screen mode, with a title.
     */
    public void sendEvent(String url, int screen, String title) {
        // Wraps the single url as sources[0] and always passes a title as args[0], so the title
        // text is replaced; a null title becomes empty.
        onPlayerStateChanged(new Object[]{url}, 0, screen, title);
    }

    /**
     * Applies sources, the chosen url's index, the screen mode and (args[0]) the title. A new
     * source stops the playback of the one before and returns the player to its normal state.
     */
    public void onPlayerStateChanged(Object[] sources, int index, int screen, Object... args) {
        // Counts as the same source only if a source was already set, the index matches and both
        // resolved paths match as strings. String.valueOf lets two null paths compare equal, and a
        // different index counts as new even when it resolves to the same path.
        boolean sameSource = sourceUri != null && sourcePath == index
                && String.valueOf(PlayerUtils.resolvePath(sourceUri, sourcePath)).equals(String.valueOf(PlayerUtils.resolvePath(sources, index)));
        if (!sameSource) {
            // stopPlayback releases the engine only if this player holds it, but it always resets
            // state and progress.
            stopPlayback();
        }
        sourceUri = sources;
        sourcePath = index;
        // A player moved into fullscreen stays there until exitFullscreen.
        screenMode = windowParent != null ? SCREEN_FULLSCREEN : screen;
        // With no args, the title and its text stay as they were.
        if (args.length > 0) {
            title = args[0];
            titleView.setText(title == null ? "" : title.toString());
        }
        // Volume is re-applied on the playing source, since subclasses choose it by screen mode
        // and this call may just have changed screenMode.
        if (sameSource && PlayerManager.getCurrentPlayer() == this) {
            updateAudioMute();
        }
        updateControls();
    }

    /**
     * Reports a user action on the player: 0 start, 3 pause, 4 resume, 7 enter fullscreen,
     * 8 leave fullscreen, 12 seek by touch.
     */
    public void reportAction(int action) {
        // Only logs the action code and current state under the dev_video_tag tag.
        Logger2.log("dev_video_tag", "player action " + action + " state " + state + " " + this);
    }

    /**
     * Takes the engine from the current player, if another one has it, and opens this player's
     * source.
     */
    public void startPlayer() {
        BasePlayer current = PlayerManager.getCurrentPlayer();
        if (current != null && current != this) {
            // releasePlayer on the other player first brings it out of fullscreen, then stops the
            // engine and detaches the texture, so the engine is free before this player takes it.
            current.releasePlayer();
        }
        // This player is registered before preparing, so the getCurrentPlayer checks in
        // stopPlayback, onCompletion and onError find it.
        PlayerManager.setCurrentPlayer(this);
        PlayerController.getInstance().attachTexture(surfaceContainer);
        prepareMedia();
    }

    /**
     * Opens the source in the engine; playback starts when it is prepared, at the position it
     * was paused at.
     */
    public void prepareMedia() {
        // Set before calling prepare so the spinner layout is up while the engine opens the
        // source; onPrepared then moves to STATE_PLAYING.
        state = STATE_PREPARING;
        updateControls();
        PlayerController.getInstance().prepare(PlayerUtils.resolvePath(sourceUri, sourcePath), sourceUri);
    }

    /**
     * Shows the loading state while the source is still being looked up.
     */
    public void loadMedia() {
        // The argument order is top, bottom, start, loading, cover, progress, error, so only the
        // spinner, its buffer bar and the cover show; state is left unchanged.
        setPanelVisibility(INVISIBLE, INVISIBLE, INVISIBLE, VISIBLE, VISIBLE, INVISIBLE, INVISIBLE);
    }

    void pausePlayback() {
        // Read before pausing, while state is still STATE_PLAYING, because
        // getCurrentPositionWhenPlaying returns 0 in other states. onPrepared seeks back to this
        // position after a later prepare.
        resumePosition = getCurrentPositionWhenPlaying();
        PlayerController.getInstance().mediaEngine.pause();
        state = STATE_PAUSE;
        reportAction(3);
        controlsShown = true;
        // The pending hide is cancelled, and the pause layout ignores controlsShown anyway, so
        // paused controls stay up.
        cancelHideTimer();
        updateControls();
    }

    /**
     * Ends this player's playback, if it has the engine, and returns it to its normal state.
     */
    public void stopPlayback() {
        if (PlayerManager.getCurrentPlayer() == this) {
            // The progress chain is removed first so no further refresh is queued for the engine
            // being stopped.
            PlayerController.getInstance().mainHandler.removeCallbacks(progressUpdate);
            PlayerController.stopAll();
            PlayerController.getInstance().detachTexture();
            PlayerManager.setCurrentPlayer(null);
        }
        // The rest runs for any player, so a player that never held the engine is still reset to
        // its normal layout.
        cancelHideTimer();
        state = STATE_NORMAL;
        resumePosition = 0;
        controlsShown = true;
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        bottomProgress.setProgress(0);
        currentTimeView.setText(PlayerUtils.formatTime(0));
        totalTimeView.setText(PlayerUtils.formatTime(0));
        updateControls();
    }

    public void releasePlayer() {
        // Leaving fullscreen first puts the view back in its own parent before the engine is
        // stopped.
        if (screenMode == SCREEN_FULLSCREEN) {
            exitFullscreen();
        }
        stopPlayback();
    }

    /**
     * The back button: leaves fullscreen.
     */
    public void exitPlayer() {
        if (screenMode == SCREEN_FULLSCREEN) {
            exitFullscreen();
        }
    }

    /**
     * Asks the activity for Environment2.fullscreenOrientation as orientation and, unless already there,
     * moves the player into the activity's content view in fullscreen.
     */
    public void enterFullscreenView() {
        Activity activity = PlayerUtils.getActivity(getContext());
        if (activity == null) {
            return;
        }
        // If already fullscreen, only the orientation is requested again.
        if (screenMode != SCREEN_FULLSCREEN) {
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            windowParent = (ViewGroup) getParent();
            // Without a parent or a content view, nothing is moved and no orientation is
            // requested.
            if (windowParent == null || content == null) {
                return;
            }
            // Everything exitFullscreen needs is saved before removal: the orientation, the child
            // index, which keeps the view's place among its siblings, and the layout params.
            windowOrientation = activity.getRequestedOrientation();
            windowIndex = windowParent.indexOfChild(this);
            windowParams = getLayoutParams();
            windowParent.removeView(this);
            content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // windowParent is set now, so this call keeps screenMode at SCREEN_FULLSCREEN. The
            // source is unchanged, so playback goes on without a stop.
            onPlayerStateChanged(sourceUri, sourcePath, SCREEN_FULLSCREEN, title);
        }
        PlayerUtils.setOrientation(activity, Environment2.fullscreenOrientation);
    }

    public void exitFullscreen() {
        // Does nothing unless enterFullscreenView moved the view.
        if (screenMode != SCREEN_FULLSCREEN || windowParent == null) {
            return;
        }
        reportAction(8);
        Activity activity = PlayerUtils.getActivity(getContext());
        // The view must leave the content view first, since a view can have only one parent.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        // The index is capped at the child count, because ViewGroup.addView throws for an index
        // past the end. For example, a saved index 3 with only 2 children left inserts at 2, which
        // is last.
        windowParent.addView(this, Math.min(windowIndex, windowParent.getChildCount()), windowParams);
        // Cleared before onPlayerStateChanged, which would otherwise keep screenMode at
        // SCREEN_FULLSCREEN.
        windowParent = null;
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.setRequestedOrientation(windowOrientation);
        }
        onPlayerStateChanged(sourceUri, sourcePath, SCREEN_WINDOW, title);
    }

    /**
     * Refreshes the controls after the screen mode changed.
     */
    public void notifyFullscreenChanged() {
        // Starts the hide timer whatever the state; hideControls does nothing unless the player is
        // playing when it fires.
        controlsShown = true;
        updateControls();
        startHideTimer();
    }

    /**
     * Asks before playing over mobile data; yes allows it for this player and starts.
     */
    public void showMobileDialog() {
        new AlertDialog.Builder(getContext())
                .setMessage("当前为移动网络，是否继续播放？")
                .setPositiveButton("继续播放", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag only affects the mobile tip in updateControls. The cancel
                        // button has no listener, so it just closes the dialog.
                        mobileAllowed = true;
                        startPlayer();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void startHideTimer() {
        // Cancelling first leaves a single pending hide, so each call restarts the full 2500 ms.
        cancelHideTimer();
        PlayerController.getInstance().mainHandler.postDelayed(hideControls, HIDE_DELAY);
    }

    public void cancelHideTimer() {
        PlayerController.getInstance().mainHandler.removeCallbacks(hideControls);
    }

    /**
     * Hides the gesture box at the end of a touch.
     */
    public void resetTouch() {
        touchOverlay.setVisibility(GONE);
    }

    /**
     * Lets the controls hide again after a touch.
     */
    public void restoreTouchState() {
        // Only a playing player restarts the timer; in other states the controls stay up.
        if (state == STATE_PLAYING) {
            startHideTimer();
        }
    }

    public long getCurrentPositionWhenPlaying() {
        // Returns 0 outside playing and paused, when no media is open, or when the engine throws
        // IllegalStateException, so callers never see the exception.
        if ((state == STATE_PLAYING || state == STATE_PAUSE) && PlayerController.getInstance().isMediaOpen()) {
            try {
                return PlayerController.getInstance().mediaEngine.getCurrentPosition();
            } catch (IllegalStateException e) {
                return 0;
            }
        }
        return 0;
    }

    public long getDuration() {
        // Uses the same guards as the position. A 0 result is guarded against as a divisor in
        // updateProgress and onSeekUpdate.
        if ((state == STATE_PLAYING || state == STATE_PAUSE) && PlayerController.getInstance().isMediaOpen()) {
            try {
                return PlayerController.getInstance().mediaEngine.getDuration();
            } catch (IllegalStateException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Visibility of the top bar, bottom bar, start button, loading spinner, cover, thin bottom
     * progress and error text.
     */
    public void setPanelVisibility(int top, int bottom, int start, int loading, int cover, int progress, int error) {
        topControls.setVisibility(top);
        bottomLayout.setVisibility(bottom);
        startButton.setVisibility(start);
        loadingView.setVisibility(loading);
        // The buffer bar shares the spinner's visibility.
        bufferProgress.setVisibility(loading);
        coverView.setVisibility(cover);
        bottomProgress.setVisibility(progress);
        errorView.setVisibility(error);
    }

    private void updateControls() {
        // shown and hidden are opposites. While playing, the bars and start button follow
        // controlsShown, and the thin bottom progress appears exactly when they hide.
        int shown = controlsShown ? VISIBLE : INVISIBLE;
        int hidden = controlsShown ? INVISIBLE : VISIBLE;
        switch (state) {
            case STATE_PREPARING:
                setPanelVisibility(shown, INVISIBLE, INVISIBLE, VISIBLE, VISIBLE, INVISIBLE, INVISIBLE);
                break;
            case STATE_PLAYING:
                setPanelVisibility(shown, shown, shown, INVISIBLE, INVISIBLE, hidden, INVISIBLE);
                break;
            case STATE_PAUSE:
                // Pause keeps every control visible whatever controlsShown says.
                setPanelVisibility(VISIBLE, VISIBLE, VISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE);
                break;
            case STATE_COMPLETE:
                // Completion shows the cover and the start button, and replayView is made visible
                // just below.
                setPanelVisibility(VISIBLE, INVISIBLE, VISIBLE, INVISIBLE, VISIBLE, INVISIBLE, INVISIBLE);
                break;
            case STATE_ERROR:
                setPanelVisibility(VISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, VISIBLE);
                break;
            default:
                setPanelVisibility(INVISIBLE, INVISIBLE, VISIBLE, INVISIBLE, VISIBLE, INVISIBLE, INVISIBLE);
                break;
        }
        // GONE rather than INVISIBLE, so outside completion the replay text takes no layout space.
        replayView.setVisibility(state == STATE_COMPLETE ? VISIBLE : GONE);
        startButton.setImageResource(state == STATE_PLAYING ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        boolean fullscreen = screenMode == SCREEN_FULLSCREEN;
        backButton.setVisibility(fullscreen ? VISIBLE : GONE);
        fullscreenButton.setImageResource(fullscreen ? R.drawable.reverse_screen_to_landscape : android.R.drawable.ic_menu_zoom);
        // Shown only while playing, after mobile playback was allowed in the dialog, and while
        // isNetworkAvailable returns false.
        mobileTipView.setVisibility(mobileAllowed && state == STATE_PLAYING
                && !PlayerUtils.isNetworkAvailable(getContext()) ? VISIBLE : GONE);
    }

    private void updateProgress() {
        long position = getCurrentPositionWhenPlaying();
        long duration = getDuration();
        // Progress is a percent of duration, with 1 as the divisor when duration is 0 to avoid
        // dividing by zero. For example, position 30000 of duration 120000 gives 30000 * 100 /
        // 120000 = 25.
        int progress = (int) (position * 100 / (duration == 0 ? 1 : duration));
        // While the user drags the seek bar or a gesture seek runs, the thumb and current time are
        // left to them; the thin bar and the total time still update.
        if (!trackingSeekBar && !seeking) {
            seekBar.setProgress(progress);
            currentTimeView.setText(PlayerUtils.formatTime(position));
        }
        bottomProgress.setProgress(progress);
        totalTimeView.setText(PlayerUtils.formatTime(duration));
    }

    // media engine callbacks

    public void onPrepared() {
        state = STATE_PLAYING;
        // A position saved by a pause or by a paused drag is applied once and then zeroed, so a
        // later prepare starts from the beginning.
        if (resumePosition > 0) {
            PlayerController.seekTo(resumePosition);
            resumePosition = 0;
        }
        updateAudioMute();
        // The chain is removed before posting so only one progress chain runs, even if onPrepared
        // arrives twice.
        PlayerController.getInstance().mainHandler.removeCallbacks(progressUpdate);
        PlayerController.getInstance().mainHandler.post(progressUpdate);
        updateControls();
        startHideTimer();
    }

    public void onCompletion() {
        PlayerController.getInstance().mainHandler.removeCallbacks(progressUpdate);
        cancelHideTimer();
        // The progress chain is already removed and won't show the end, so the bar is set to 100
        // and the current time is copied from the total.
        seekBar.setProgress(100);
        currentTimeView.setText(totalTimeView.getText());
        // Releases the engine as stopPlayback does, but keeps the completion layout instead of
        // resetting to normal. The current player is cleared only if it is this one.
        PlayerController.stopAll();
        PlayerController.getInstance().detachTexture();
        if (PlayerManager.getCurrentPlayer() == this) {
            PlayerManager.setCurrentPlayer(null);
        }
        state = STATE_COMPLETE;
        resumePosition = 0;
        controlsShown = true;
        updateControls();
        showThumbnail();
    }

    /**
     * Shows the cover in place of the finished video.
     */
    public void showThumbnail() {
        coverView.setVisibility(VISIBLE);
    }

    public void setBufferProgress(int percent) {
        // percent is expected from 0 to 100, the scale of both bars. The center buffer bar is
        // updated only while the spinner shows.
        seekBar.setSecondaryProgress(percent);
        bottomProgress.setSecondaryProgress(percent);
        if (loadingView.getVisibility() == VISIBLE) {
            onBufferingProgress(percent);
        }
    }

    /**
     * Shows how far the media has buffered while the player waits for it.
     */
    public void onBufferingProgress(int percent) {
        bufferProgress.setProgress(percent);
    }

    public void onSeekComplete() {
        // Refreshes at once rather than waiting up to 300 ms for the next tick.
        updateProgress();
    }

    public void onError(int what, int extra) {
        Logger2.log("dev_video_tag", "player error " + what + " " + extra);
        PlayerController.getInstance().mainHandler.removeCallbacks(progressUpdate);
        cancelHideTimer();
        // The teardown matches onCompletion, followed by the error layout. There, a click on
        // errorView starts again through startPlayer, and a resumePosition that was kept is then
        // applied in onPrepared.
        PlayerController.stopAll();
        PlayerController.getInstance().detachTexture();
        if (PlayerManager.getCurrentPlayer() == this) {
            PlayerManager.setCurrentPlayer(null);
        }
        state = STATE_ERROR;
        controlsShown = true;
        updateControls();
    }

    public void onInfo(int what, int extra) {
        // Buffering start shows only the spinner, which lets setBufferProgress update the center
        // bar; buffering end hides both.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            loadingView.setVisibility(VISIBLE);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            loadingView.setVisibility(INVISIBLE);
            bufferProgress.setVisibility(INVISIBLE);
        }
    }

    public void onVideoSizeChanged() {
        // The engine's texture is fitted to the surface container's current size.
        PlayerController.getInstance().fitTexture(surfaceContainer.getWidth(), surfaceContainer.getHeight());
    }

    /**
     * Sets the engine's volume; subclasses choose it by screen mode.
     */
    public void updateAudioMute() {
        if (PlayerController.getInstance().isMediaOpen()) {
            // Full volume on both channels, applied only while media is open.
            PlayerController.getInstance().mediaEngine.setVolume(1.0f, 1.0f);
        }
    }

    /**
     * Shows the gesture box with the seek target.
     */
    public void onSeekUpdate(float deltaX, String seekTime, long seekTimePosition, String totalTime, long totalTimeDuration) {
        overlayText.setText(seekTime + " / " + totalTime);
        // For example, 45000 of 90000 gives 50. A total of zero or less shows 0 rather than
        // dividing by zero.
        seekProgress.setProgress(totalTimeDuration <= 0 ? 0 : (int) (seekTimePosition * 100 / totalTimeDuration));
        seekProgress.setVisibility(VISIBLE);
        volumeProgress.setVisibility(GONE);
        touchOverlay.setVisibility(VISIBLE);
    }

    /**
     * Changes the music volume by a vertical swipe of currDeltaY pixels (a swipe across the
     * player's height spans maxVolume) and shows it in the gesture box.
     */
    public void onVolumeUpdate(float currDeltaY, int maxVolume) {
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Kept at least 1 so an unmeasured view doesn't divide by zero.
        int height = Math.max(getHeight(), 1);
        // A positive delta, a swipe down, lowers the volume. For example, volume 8, max 15, height
        // 300 and delta 100 give 100 * 15 / 300 = 5, so the volume becomes 3.
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) - (int) (currDeltaY * maxVolume / height);
        // The volume is clamped to 0 through maxVolume before it is applied.
        volume = Math.max(0, Math.min(maxVolume, volume));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        // 3 of 15 shows 20%. Keeping the max at least 1 stops a zero max from dividing by zero.
        overlayText.setText(volume * 100 / Math.max(maxVolume, 1) + "%");
        volumeProgress.setProgress(volume * 100 / Math.max(maxVolume, 1));
        volumeProgress.setVisibility(VISIBLE);
        seekProgress.setVisibility(GONE);
        touchOverlay.setVisibility(VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // While playing, the start button pauses; after completion, it starts again. In other
        // states it does nothing.
        if (v == startButton) {
            if (state == STATE_PLAYING) {
                pausePlayback();
            } else if (state == STATE_COMPLETE) {
                startPlayer();
            }
        } else if (v == fullscreenButton) {
            if (screenMode == SCREEN_FULLSCREEN) {
                exitFullscreen();
            } else {
                reportAction(7);
                enterFullscreenView();
            }
        } else if (v == errorView || v == replayView) {
            // Error and replay both go through startPlayer. After completion resumePosition is 0,
            // so replay starts from the beginning.
            startPlayer();
        }
    }

    /**
     * A tap on the video shows or hides the controls.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v != surfaceContainer) {
            // Touches on other views are not consumed here.
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Holds the controls up for the whole touch.
            cancelHideTimer();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // The lift that ends a gesture seek doesn't toggle the controls.
            if (!seeking) {
                controlsShown = !controlsShown;
                updateControls();
            }
            restoreTouchState();
        }
        // Returning true on ACTION_DOWN is what makes the view receive the matching ACTION_UP.
        return true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // For example, progress 25 of duration 120000 shows 30000. Outside playing and paused,
            // getDuration gives 0, so the time shows 0.
            currentTimeView.setText(PlayerUtils.formatTime(progress * getDuration() / 100));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        trackingSeekBar = true;
        cancelHideTimer();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        trackingSeekBar = false;
        // A drag outside playing or paused moves the thumb but seeks nothing.
        if (state == STATE_PLAYING || state == STATE_PAUSE) {
            // For example, progress 40 of duration 200000 targets 80000. While paused, the target
            // is also saved so a later prepare resumes there.
            long target = seekBar.getProgress() * getDuration() / 100;
            if (state == STATE_PAUSE) {
                resumePosition = target;
            }
            PlayerController.seekTo(target);
        }
        restoreTouchState();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // After the normal pass, the player's measured width plus max(0, LayoutParams width) and
        // the bar's height go to UiUtils.measureExact.
        UiUtils.measureExact(bottomLayout, getMeasuredWidth() + Math.max(0, bottomLayout.getLayoutParams().width),
                bottomLayout.getLayoutParams().height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero width is skipped, so seekScale keeps its last non-zero value.
        if (w > 0) {
            seekScale = w;
        }
        // Posted so it runs after this layout pass, once surfaceContainer has its new size.
        post(new Runnable() {
            @Override
            public void run() {
                onVideoSizeChanged();
            }
        });
    }
}
