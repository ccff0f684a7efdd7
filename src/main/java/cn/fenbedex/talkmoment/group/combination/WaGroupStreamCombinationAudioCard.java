/*
 * Shows a message's voice clip as a VoiceRecordBar.VoiceBubble with its text hidden. setModel
 * parses the model data as JSON into a ChatCardModel and shows the bubble only when it has a
 * non-empty source. As a MediaControl, stop forwards to the bubble and play does nothing.
 */
package cn.fenbedex.talkmoment.group.combination;

import unnamed.StringUtils;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.talkmoment.chat.bar.VoiceRecordBar;
import cn.fenbedex.talkmoment.chat.data.ChatCardModel;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;
import cn.fenbedex.talkmoment.framework.media.MediaControl;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ClickGuard;
import unnamed.UiUtils;

public class WaGroupStreamCombinationAudioCard extends WaGroupStreamCombinationBasicCard implements MediaControl {

    private VoiceRecordBar.VoiceBubble mContentView;
    private ChatCardModel mFireworksModel;

    /**
     * Reset to false on every bind.
     */
    public boolean mDidStartClick;

    public WaGroupStreamCombinationAudioCard(Context context) {
        super(context);

        mContentView = new VoiceRecordBar.VoiceBubble(context);
        mContentView.setTextVisible(false);
        addView(mContentView);

    }




    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;

        // The bubble spans the card width less 34 dp, so 1080 - 102 = 978 px at 3 px per dp.
        // onLayout places it 14 dp from the left.
        UiUtils.measureExact(mContentView, width - UiUtils.dpToPx(34), 0);
        height += mContentView.getMeasuredHeight();
        setMeasuredDimension(width, height + mGap);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(mContentView, UiUtils.dpToPx(14), 0);
    }

    @Override
    public void setModel(ChatListModel mModel) {
        super.setModel(mModel);
        mDidStartClick = false;
        // Hidden first, so a recycled card does not keep showing the previous clip when the new
        // data has no source.
        mContentView.setVisibility(View.INVISIBLE);
        // Assigns this card's mModel field, which the parameter of the same name hides.
        this.mModel = mModel;
        String data = mModel.getData();
        try {
            JSONObject jsonObject = new JSONObject(data);
            mFireworksModel = new ChatCardModel(jsonObject);
            if (mFireworksModel == null) return;

            String type = mFireworksModel.type;
            String source = mFireworksModel.source;
            // The bubble is only updated when the source is non-empty. Otherwise, or on a JSON
            // error, it stays hidden.
            if (StringUtils.isEmpty(source)) return;
            mContentView.setModel(mFireworksModel);
            mContentView.setVisibility(View.VISIBLE);
            Logger2.info("yyy_video", "setModel " + source);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ViewGroup getContent() {
        return mContentView;
    }

    @Override
    public void play() {

    }

    @Override
    public void stop() {
        if (mContentView == null) return;
        mContentView.stop();
    }
}
