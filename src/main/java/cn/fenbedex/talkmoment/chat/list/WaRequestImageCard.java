/*
 * Shows an outgoing image message by reusing WaImagesCard; the constructor marks the card as a
 * request and sets its type to "request_image". setModel lets the parent bind the images, then
 * loads the user's avatar when that is enabled, in the same way as the text request card. onLayout
 * runs the parent layout first and then moves the content to the right edge of the card.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;

import unnamed.CircleCropTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import unnamed.ImageLoadHelper;
import unnamed.ClickGuard;
import com.bumptech.glide.request.RequestOptions;
import unnamed.UiUtils;
import unnamed.UserManager;

public class WaRequestImageCard extends WaImagesCard {

    private boolean mShowAvatar=false;

    public WaRequestImageCard(Context context) {
        super(context);
        this.mIsRequest = true;
        mType = "request_image";
    }

    @Override
    public void setModel(ChatListModel model) {
        super.setModel(model);
        if (mShowAvatar) {
            mAvatar.setVisibility(VISIBLE);
            loadAvatar();
        }
    }

    private void loadAvatar() {
        String avatar = UserManager.getInstance().getAvatar();
        if (avatar.isEmpty()) {
            // Retry until the current user's avatar is available
            TalkUiManager.getInstance().postDelayed(new BaseTask() {
                @Override
                public void execute() {
                    loadAvatar();
                }
            }, 1000);
            return;
        }
        if (ClickGuard.isContextDestroyed(getContext())) {
            return;
        }

        Glide
                .with(getContext())
                .load(avatar)
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .transform(new CircleCropTransformation(WaApplication.appContext, mAvatarSize))
                )
                .into(mAvatar.avatarImage);
    }

    @Override
    public void release() {
        ImageLoadHelper.clearImage(mAvatar);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int width=this.getMeasuredWidth();
        if (mShowAvatar) {
            // With the avatar, the avatar sits 16dp from the right edge and the content ends 8dp
            // to its left; at density 3, a 1080px card with a 120px avatar puts the avatar's left
            // edge at 1080 - 120 - 48 = 912.
            int mAvatarLeft=width-mAvatar.getMeasuredWidth()-UiUtils.dpToPx(16);
            UiUtils.layoutAt(mAvatar, mAvatarLeft, 0);
            int mContentLeft=mAvatarLeft-(mContentView.getMeasuredWidth() + UiUtils.dpToPx(8));
            UiUtils.layoutAt(mContentView , mContentLeft, 0);
        }else {
            // Without the avatar, the content ends 16dp from the right edge, e.g. 1080 - (600 +
            // 48) = 432 for 600px of content at density 3.
            int mContentLeft=width-(mContentView.getMeasuredWidth() + UiUtils.dpToPx(16));
            UiUtils.layoutAt(mContentView , mContentLeft, 0);
        }
    }
}
