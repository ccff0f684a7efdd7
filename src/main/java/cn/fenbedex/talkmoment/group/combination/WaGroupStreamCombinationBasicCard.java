/*
 * Base for stream combination cards: it adds an avatar ImageView and a nickname TextView, converts
 * the shared spacing values from dp to pixels, and keeps the bound model in its own mModel. Its
 * own measure pass sizes the avatar and nickname, while onLayout places nothing. Each concrete
 * card in this package overrides both without calling super and supplies its main view through
 * getContent.
 */
package cn.fenbedex.talkmoment.group.combination;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.chat.list.ChatListModel;

import unnamed.ImageLoadHelper;
import unnamed.UiUtils;

public abstract class WaGroupStreamCombinationBasicCard extends WaBasicCombinationCard {
    protected Context mApplicationContext;
    private ImageView mAvatarView;
    private TextView mNickName;
    protected int mPaddingX;
    protected final int mImageIconPadding;
    protected int mNickNameLeftPadding;
    protected int mGap;
    private int mAvatarSize;
    protected int mMoreImagePadding;
    /**
     * This field hides the inherited mModel, and onModelChanged here sets only this one because it
     * does not call super.
     */
    protected ChatListModel mModel;


    public WaGroupStreamCombinationBasicCard(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        mPaddingX = UiUtils.dpToPx(16);
        mAvatarSize = UiUtils.dpToPx(28);

        mMoreImagePadding = UiUtils.dpToPx(1);
        mNickNameLeftPadding = UiUtils.dpToPx(8);
        mImageIconPadding = UiUtils.dpToPx(8);

        mGap = UiUtils.dpToPx(8);

        mApplicationContext = context.getApplicationContext();
        mAvatarView = new ImageView(context);
        addView(mAvatarView);

        mNickName = new TextView(context);
        mNickName = new TextView(getContext());
        mNickName.setTextSize(12.0F);
        mNickName.setTextColor(-8355712);
        mNickName.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mNickName.setGravity(Gravity.CENTER_VERTICAL);
        addView(mNickName);

    }

    @Override
    protected void onModelChanged(ChatListModel model) {

        mModel = model;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        UiUtils.measureExact(mAvatarView, mAvatarSize, mAvatarSize);
        // The height adds the avatar size to whatever the height spec gave.
        height += mAvatarSize;

        // A width spec of 0 is UNSPECIFIED, so the nickname takes the width of its text while its
        // height is fixed to the avatar size.
        mNickName.measure(0, View.MeasureSpec.makeMeasureSpec(mAvatarSize, View.MeasureSpec.EXACTLY));

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    }


    @Override
    public void release() {
        // Only the avatar image is released here. The file and image cards call this and then
        // clear their own content.
        ImageLoadHelper.clearImage(mAvatarView);
    }

    public abstract View getContent();
}
