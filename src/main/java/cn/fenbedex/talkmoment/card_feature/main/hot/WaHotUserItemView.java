/*
 * Grid cell for one user: a round avatar with a decorative hat image laid over it, and the
 * nickname on a single line below. Binding sets the name and loads the avatar, and tapping the
 * cell opens that user's fans group through ProfileApi. The width comes from the grid cell, and
 * the height is the avatar plus the name line.
 */
package cn.fenbedex.talkmoment.card_feature.main.hot;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.home.user.profile.ProfileApi;

import unnamed.DebouncedClickListener;
import unnamed.ImageLoadHelper;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaHotUserItemView extends WaBaseRecycleItem<WaUserInfoModel> {

    private ImageView mAvatarView;

    private ImageView mAvatarHat;

    private TextView mNameView;

    private int mAvatarSize = UiUtils.dpToPx(52);

    public WaHotUserItemView(@NonNull Context context) {
        super(context);

        mAvatarView = new ImageView(context);
        addView(mAvatarView);

        mAvatarHat = new ImageView(context);
        // The hat is added after the avatar, so it draws on top; both are measured and placed the
        // same way, so it covers the avatar exactly.
        mAvatarHat.setImageResource(R.drawable.hot_avatar_hat);
        addView(mAvatarHat);

        mNameView = new TextView(context);
        mNameView.setTextColor(0xFF838383);
        mNameView.setTextSize(12);
        mNameView.setSingleLine();
        mNameView.setEllipsize(TextUtils.TruncateAt.END);

        int pd = UiUtils.dpToPx(6);
        mNameView.setGravity(Gravity.CENTER);
        mNameView.setPadding(0, pd, 0, pd);
        addView(mNameView);

        setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The model is read when the click happens, so the tap opens the user bound to the
                // cell at that moment.
                ProfileApi.openFansGroup(getContext(), mModel.getUserId());
            }
        });
    }

    @Override
    protected void onModelChanged(WaUserInfoModel model) {
        mNameView.setText(model.getNickName());
        // A corner radius of half the 52dp size rounds the square avatar into a circle.
        ImageLoadHelper.loadRoundedImage(mAvatarView, model.getAvatar(),mAvatarSize/2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        UiUtils.measureSquare(mAvatarView, mAvatarSize);
        UiUtils.measureSquare(mAvatarHat, mAvatarSize);

        // The name is held to the avatar's width, and with single-line mode and end ellipsis a
        // long nickname is cut short instead of widening the cell.
        mNameView.measure(MeasureSpec.makeMeasureSpec(mAvatarSize, MeasureSpec.EXACTLY), 0);

        setMeasuredDimension(width, mAvatarSize + mNameView.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.alignHorizontally(mAvatarView, this, 0);
        UiUtils.alignHorizontally(mAvatarHat, this, 0);

        // The name starts at the avatar's height, so it sits directly below the avatar with no gap
        // beyond its own padding.
        int x = 0 + mAvatarSize;

        UiUtils.alignHorizontally(mNameView, this, x);
    }
}
