/*
 * Shows one audio clip as a row with a play/pause button, a waveform bar chart and an mm:ss label,
 * all driven by the shared AudioPlayer instance. The button's click handler starts or pauses
 * playback based on the tag that showPlayIcon and showPauseIcon write, so the icon and the tag
 * always change together. While the view is attached to a window it registers playerListener,
 * whose progress, completion and release callbacks update the icon, the label and the position
 * field. The inner Waveform reads position and totalLength from the outer view to place its
 * cursor. setWaveform scales sample offsets by the current totalLength, so its result depends on
 * what setModel or setTotalLength set before it.
 */
package cn.fenbedex.talkmoment.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.talkmoment.framework.media.AudioPlayer;
import cn.fenbedex.talkmoment.framework.media.AudioPlayer.MediaSource;
import cn.fenbedex.talkmoment.framework.media.AudioPlayer.PlayerListener;
import cn.fenbedex.talkmoment.framework.media.MediaControl;

import unnamed.DebouncedClickListener;
import unnamed.StringUtils;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class AudioPlayerView extends LinearLayout implements MediaControl
{

    private ImageView playButton;
    private Waveform waveform;
    private TextView timeLabel;

    private Drawable cursorDrawable;

    /**
     * Clip length in milliseconds. It turns playback times and sample offsets into 0–1 fractions
     * of the waveform width, and it is the value shown in the idle label.
     */
    private long totalLength = 60000; // 预设为1min
    /**
     * Current playback time in milliseconds. Waveform.onDraw places the cursor at position /
     * totalLength of its width.
     */
    private long position = 0;

    private MediaSource model;

    /**
     * Fixed 44dp height of the waveform child; the row's other children are centred vertically
     * against it.
     */
    private final int waveHeight = UiUtils.dpToPxRounded(44);

    private AudioPlayer player;


    public AudioPlayerView(Context context)
    {
        super(context);
        setBackgroundColor(0xFFF7FCFF);
        setPadding(UiUtils.dpToPxRounded(11), 0, UiUtils.dpToPxRounded(11), 0);

        playButton = new ImageView(context);
        playButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LayoutParams params = createLayoutParams(UiUtils.dpToPxRounded(26), UiUtils.dpToPxRounded(26), 0, 0);
        addView(playButton, params);

        waveform = new Waveform(context);
        params = createLayoutParams(0, waveHeight, UiUtils.dpToPxRounded(12), 1);
        addView(waveform, params);

        timeLabel = new TextView(context);
        timeLabel.setTextColor(0xFF424242);
        timeLabel.setTextSize(12);
        timeLabel.setText("00:00");
        params = createLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, UiUtils.dpToPxRounded(12), 0);
        addView(timeLabel, params);

        showPlayIcon();

        cursorDrawable = context.getResources().getDrawable(R.drawable.audio_cursor);

        // The instance is fetched once; the click handler, stop() and the listener's isPlaying
        // check all act on it.
        player = AudioPlayer.getInstance();

        playButton.setOnClickListener(new DebouncedClickListener()
        {
            @Override
            public void onSafeClick(View v)
            {
                // Clicks do nothing until setModel has supplied a source with a non-empty URL.
                if (model == null || StringUtils.isEmpty(model.getUrl()))
                {
                    return;
                }
                // The tag decides the action. On a successful play the icon is switched to pause
                // by the listener's onProgress, not here.
                if ("play".equals(playButton.getTag()))
                {
                    player.play(model, new ErrorCallback()
                    {
                        @Override
                        public void onError(Exception e)
                        {
                            showPauseIcon();
                        }
                    });
                }
                else
                {
                    // Pausing flips the icon right away instead of waiting for a progress
                    // callback.
                    player.pause();
                    showPlayIcon();
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // The listener is registered only while attached, so detached rows get no player
        // callbacks.
        player.addListener(playerListener);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // The listener is removed before super so that no callback arrives during teardown.
        player.removeListener(playerListener);
        super.onDetachedFromWindow();
    }

    public void applyDefaultBackground()
    {
        setBackgroundColor(0xFFF7FCFF);
    }

    public void applyTopRoundedBackground()
    {
        GradientDrawable background = new GradientDrawable();
        background.setStroke(UiUtils.dpToPxRounded(1), 0xFF90C2FF);
        // The eight values are x/y radius pairs for the top-left, top-right, bottom-right and
        // bottom-left corners, so only the top two corners are rounded by 8dp.
        background.setCornerRadii(new float[]{
                UiUtils.dpToPxRounded(8), UiUtils.dpToPxRounded(8),
                UiUtils.dpToPxRounded(8), UiUtils.dpToPxRounded(8),
                0, 0, 0, 0
        });
        background.setColor(0xFFF7FCFF);
        setBackground(background);
    }

    public void applyRoundedBackground()
    {
        GradientDrawable background = new GradientDrawable();
        background.setStroke(UiUtils.dpToPxRounded(1), 0xFF90C2FF);
        background.setCornerRadius(UiUtils.dpToPxRounded(8));
        background.setColor(0xFFF7FCFF);
        setBackground(background);
    }

    /**
     * The image and the tag must stay in step, because the click handler reads the tag, not the
     * image.
     */
    private void showPlayIcon()
    {
        playButton.setImageResource(R.drawable.audio_play);
        playButton.setTag("play");
    }

    private void showPauseIcon()
    {
        playButton.setImageResource(R.drawable.audio_pause);
        playButton.setTag("pause");
    }

    /**
     * super is not called, so only the button, the waveform colour and the label colour change;
     * the row itself keeps its enabled state.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        playButton.setEnabled(enabled);
        waveform.setEnabled(enabled);
        if (enabled)
        {
            timeLabel.setTextColor(0xFF424242);
        }
        else
        {
            timeLabel.setTextColor(0xFFA9A9A9);
        }
    }

    /**
     * Only clickability changes; the enabled look set by setEnabled stays as it is.
     */
    public void setPlayable(boolean playable)
    {
        playButton.setClickable(playable);
    }


    /**
     * Resets the icon and the cursor to the start, then passes the source's getType() value to
     * setTotalLength, which also rewrites the label.
     */
    public void setModel(MediaSource model)
    {
        this.model = model;
        showPlayIcon();
        setPosition(0);
        setTotalLength(this.model.getType());
    }

    /**
     * Whole seconds are shown and milliseconds are dropped, e.g. 83500 ms gives 83 s and "01:23".
     */
    public void setTotalLength(long totalLength)
    {
        this.totalLength = totalLength;
        long totalSeconds = this.totalLength / 1000;
        long min = totalSeconds / 60;
        long sec = totalSeconds % 60;
        timeLabel.setText(String.format("%02d", min) + ":" + String.format("%02d", sec));
    }


    /**
     * Records a live sample at the played fraction, e.g. 15000 of 60000 ms gives 0.25. A sample at
     * an already stored fraction is dropped by Waveform.addSample. The label then shows the
     * elapsed time.
     */
    public void updateProgress(long currentTime, int volume)
    {
        waveform.addSample(currentTime * 1.0 / totalLength, volume);
        long totalSeconds = currentTime / 1000;
        long min = totalSeconds / 60;
        long sec = totalSeconds % 60;
        timeLabel.setText(String.format("%02d", min) + ":" + String.format("%02d", sec));
        setPosition(currentTime);
    }

    /**
     * Each element may be an [offset, volume] array or an object with "offset" and "volume" keys;
     * missing values read as 0 through optInt.
     */
    public void setWaveform(JSONArray waveSamples)
    {
        List<Waveform.Sample> samples = new ArrayList<Waveform.Sample>();
        if (waveSamples != null && waveSamples.length() > 0)
        {
            // If totalLength is not in the range 1–60000, it is rebuilt as the largest sample
            // offset, so the samples span the full width. For example, offsets 0, 40000 and 75000
            // with a totalLength of 90000 give a totalLength of 75000.
            if (totalLength <= 0 || totalLength > 60000)
            {
                totalLength = 0;
                for (int i = 0; i < waveSamples.length(); i++)
                {
                    JSONArray item = waveSamples.optJSONArray(i);
                    int offset = 0;
                    if (item != null)
                    {
                        offset = item.optInt(0);
                    }
                    else
                    {
                        JSONObject obj = waveSamples.optJSONObject(i);
                        offset = obj.optInt("offset");
                    }
                    if (offset > totalLength)
                    {
                        totalLength = offset;
                    }
                }
            }
            for (int i = 0; i < waveSamples.length(); i++)
            {
                JSONArray item = waveSamples.optJSONArray(i);
                int offset;
                int volume;
                if (item != null)
                {
                    offset = item.optInt(0);
                    volume = item.optInt(1);
                }
                else
                {
                    JSONObject obj = waveSamples.optJSONObject(i);
                    offset = obj.optInt("offset");
                    volume = obj.optInt("volume");
                }
                // Sample is an inner class of Waveform, so it needs the waveform instance to be
                // created.
                Waveform.Sample sample = waveform.new Sample();
                // For example, offset 30000 with a totalLength of 60000 gives position 0.5.
                sample.position = offset * 1.0 / totalLength;
                sample.volume = volume;
                samples.add(sample);
            }
        }
        // Always replaces the stored samples; a null or empty array clears the chart.
        waveform.setSamples(samples);
    }

    public void setPosition(long position)
    {
        this.position = position;
        // postInvalidate lets player callbacks call this from any thread.
        postInvalidate();
    }

    /**
     * A weight of 0 leaves the default weight. The waveform uses width 0 with weight 1, so it
     * takes whatever width the button and the label leave.
     */
    public LinearLayout.LayoutParams createLayoutParams(int width, int height, int leftMargin, int weight)
    {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.leftMargin = leftMargin;
        if (weight > 0)
        {
            params.weight = weight;
        }
        return params;
    }

    @Override
    public void play()
    {

    }

    @Override
    public void stop()
    {

        try
        {
            player.pause();
        }
        catch (Exception e)
        {
        }


    }

    private PlayerListener playerListener = new PlayerListener()
    {
        @Override
        public MediaSource getSource()
        {
            // The listener reports the view's current model as its source.
            return model;
        }
        @Override
        public void onPrepared(MediaPlayer mp) {

        }

        @Override
        public void onCompletion(MediaPlayer mp)
        {
            // On completion the icon, the cursor and the label (showing the unchanged total
            // length) return to their idle state.
            showPlayIcon();
            setPosition(0);
            setTotalLength(totalLength);
        }

        @Override
        public void onProgress(MediaPlayer player, int position, int bufferPercentage)
        {
            // position arrives in milliseconds, e.g. 125000 gives 125 s and "02:05".
            long currentTime = position / 1000;
            long min = currentTime / 60;
            long sec = currentTime % 60;
            timeLabel.setText(String.format("%02d", min) + ":" + String.format("%02d", sec));
            // The icon follows the player's real state on every tick, so it corrects itself after
            // pauses made elsewhere. The cursor moves only while playing.
            if (AudioPlayerView.this.player.isPlaying())
            {
                showPauseIcon();
                setPosition(position);
            }
            else
            {
                showPlayIcon();
            }
        }

        @Override
        public void onError(MediaPlayer mp, int what, int extra) {

        }

        @Override
        public void onRelease(MediaPlayer player)
        {
            // A released player resets the view the same way completion does.
            showPlayIcon();
            setPosition(0);
            setTotalLength(totalLength);
        }
    };

    /**
     * Draws a 1dp centre line, one bar for each horizontal bucket that has samples, with its
     * height set by the bucket's average volume, and the playback cursor on top.
     */
    class Waveform extends View
    {
        private int barWidth = UiUtils.dpToPxFloat(0.5f);
        private int barSpacing = UiUtils.dpToPxFloat(0.5f);
        /**
         * Number of buckets; it is recomputed in onMeasure from the measured width.
         */
        private int barCount = 0;
        private List<Sample> samples = new ArrayList<Sample>();
        /**
         * The largest bucket average drawn so far; it starts at 10 and only grows, so bar heights
         * stay relative to the loudest average since the view was created.
         */
        private float maxAmplitude = 10;

        private Paint paint = new Paint();

        public Waveform(Context c)
        {
            super(c);
            paint.setColor(0xFF117BFD);
        }

        public void addSample(double time, int volume)
        {
            Sample sample = new Sample();
            sample.position = time;
            sample.volume = volume;
            // contains uses Sample.equals, which compares only position, so a repeated time is not
            // stored twice.
            if (!samples.contains(sample))
            {
                samples.add(sample);
            }
            postInvalidate();
        }

        public void setSamples(List<Sample> s)
        {
            // Clearing first makes each call a full replacement.
            samples.clear();
            // A null or empty list leaves the waveform cleared.
            if (s != null && s.size() > 0)
            {
                samples.addAll(s);
            }
            postInvalidate();
        }

        @Override
        public void setEnabled(boolean enabled)
        {
            super.setEnabled(enabled);
            if (enabled)
            {
                paint.setColor(0xFF117BFD);
            }
            else
            {
                paint.setColor(0xFFA9A9A9);
            }
            postInvalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // For example, a 300px width with 1px bars and 1px gaps gives 150 buckets.
            barCount = getMeasuredWidth() / (barWidth + barSpacing);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);
            // Baseline, 1dp tall, centred vertically across the whole width.
            canvas.drawRect(0, (float) (getMeasuredHeight() / 2 - UiUtils.dpToPxFloat(0.5f)), getMeasuredWidth(),
                    (float) (getMeasuredHeight() / 2 + UiUtils.dpToPxFloat(0.5f)), paint);

            // Each bucket covers 1/barCount of the 0–1 range. With barCount 0 neither loop runs.
            double barSection = 1.0 / barCount;
            List<Integer> heights = new ArrayList<Integer>();
            for (int i = 0; i < barCount; i++)
            {
                int countedVolume = 0;
                int volume = 0;
                for (Sample sample : samples)
                {
                    // Both bounds are exclusive, so a sample lying exactly on a bucket edge, such
                    // as position 0, counts toward no bar.
                    if (i * barSection < sample.position && sample.position < (i + 1) * barSection)
                    {
                        volume += sample.volume;
                        countedVolume++;
                    }
                }
                if (countedVolume > 0)
                {
                    // The average is rounded up, e.g. volumes 3 and 4 give 4.
                    int amplitude = (int) Math.ceil(volume * 1.0 / countedVolume);
                    if (amplitude > maxAmplitude)
                    {
                        maxAmplitude = amplitude;
                    }
                    heights.add(amplitude);
                }
                else
                {
                    // null marks an empty bucket so that the list stays indexed by bar; the
                    // drawing loop skips these entries.
                    heights.add(null);
                }
            }
            for (int i = 0; i < barCount; i++)
            {
                if (heights.get(i) == null) continue;
                int amplitude = heights.get(i);
                int left = (int) (i * barSection * getMeasuredWidth());
                // Bars scale from a 6dp minimum by amplitude / maxAmplitude of the height minus
                // 15dp. For example, at 44dp height a bar at the maximum amplitude is 29dp + 6dp =
                // 35dp.
                int height = (int) Math.ceil(amplitude / maxAmplitude * (getMeasuredHeight() - UiUtils.dpToPxRounded(15)) + UiUtils.dpToPxRounded(6));
                int top = (getMeasuredHeight() - height) / 2;
                canvas.drawRect(left, top, left + barWidth, top + height, paint);
            }
            int top = (getMeasuredHeight() - cursorDrawable.getIntrinsicHeight()) / 2;
            int bottom = top + cursorDrawable.getIntrinsicHeight();
            // The cursor's left edge is at the played fraction, e.g. 30000 of 60000 ms in a 300px
            // view gives 150px.
            int left = (int) (position * 1.0 / totalLength * getMeasuredWidth());
            int right = left + cursorDrawable.getIntrinsicWidth();
            cursorDrawable.setBounds(left, top, right, bottom);
            cursorDrawable.draw(canvas);
        }

        /**
         * position is a 0–1 fraction of the waveform width; volume is the raw sample value that
         * gets averaged into a bar.
         */
        class Sample
        {
            double position;
            int volume;

            @Override
            public boolean equals(Object o)
            {
                // Equality uses only position, so samples at the same fraction with different
                // volumes count as duplicates.
                return ((Sample) o).position == this.position;
            }
        }
    }

}
