/*
 * Binds a voice bubble to a chat list item. The item's JSON data is parsed once into a
 * ChatCardModel, cached on the ChatListModel, and shown by the bubble. When that model carries
 * images, the first is loaded into the avatar image unless data saving is on. Of the MediaControl
 * methods, only stop does anything here: it halts the bubble.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.chat.bar.VoiceRecordBar;
import cn.fenbedex.talkmoment.chat.data.ChatCardModel;
import cn.fenbedex.talkmoment.framework.media.MediaControl;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ClickGuard;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * WaAudioCard is to show audio to user.
 */

public class WaAudioCard extends WaChatBasicCard implements MediaControl {
    private VoiceRecordBar.VoiceBubble mCardContent;
    private ChatCardModel mFireworksModel;

    public WaAudioCard(Context context) {
        super(context, "audio");
        mCardContent = new VoiceRecordBar.VoiceBubble(context);
    }

    @Override
    public void setModel(ChatListModel model) {
        super.setModel(model);
        // Rebinding is skipped for the same model unless release has since set mIsStateChanged;
        // clearing the flag here means the next same-model bind is skipped again.
        if (mIsSameModel && !mIsStateChanged) {
            return;
        }

        mIsStateChanged = false;

        try {
            // The parsed model is stored back with setDataModel, so a later bind of this item
            // reuses it instead of parsing model.getData() again.
            if (model.getDataModel() == null) {
                JSONObject json = new JSONObject(model.getData());
                mFireworksModel = new ChatCardModel(json);
                model.setDataModel(mFireworksModel);
            } else {
                mFireworksModel = (ChatCardModel) model.getDataModel();
            }
            mCardContent.setModel(mFireworksModel);
            mCardContent.refreshText();

            if (mFireworksModel.imageInfo.getCount() > 0) {
                // This return only skips the image load, as that is the last step of the bind.
                if (ClickGuard.isDataSaving(getContext())) {
                    return;
                }
                // DiskCacheStrategy.ALL tells Glide to keep both the source and the transformed
                // image on disk.
                Glide.with(getContext()).load(mFireworksModel.imageInfo.getSrc(0, true)).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).into(mAvatar.avatarImage);
            }
        } catch (JSONException e) {
            // Invalid JSON is logged and leaves the bubble showing whatever it held before.
            e.printStackTrace();
        }


    }

    @Override
    public void release() {
        super.release();
        // Marks the card so the next setModel rebinds fully even when the model is the same.
        mIsStateChanged = true;
    }

    @Override
    public ViewGroup getContent() {
        return mCardContent;
    }

    @Override
    public void play() {

    }

    @Override
    public void stop() {
        if (mCardContent != null) {
            mCardContent.stop();
        }
    }
}
