/*
 * Draws one friend row: a circular avatar, the nickname and a badge view, placed left to right and
 * each centred vertically on the avatar. onModelChanged loads the avatar with Glide and fills the
 * name and badge. A tap opens the fans group for the row's user id through ProfileApi. All sizes
 * are dp values converted to pixels once in the constructor.
 */
package cn.fenbedex.talkmoment.home.user.profile.friend;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.home.user.UserBadgeView;
import cn.fenbedex.talkmoment.home.user.profile.ProfileApi;

import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import unnamed.UiUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class WaFriendItem extends WaBaseRecycleItem<WaUserInfoModel> {

    /**
     * Pixel sizes from dp: 40 for the avatar, 16 outer padding, 12 vertical padding, 10 between
     * avatar and name, 4 between name and badge.
     */
    private int mAvatarSize;
    private int mPadding;
    private int mPaddingY;
    private int mPaddingX;
    private int mInfoPaddingLeft;

    private ImageView mAvatarView;
    private TextView mNameView;
    private UserBadgeView mUserInfoView;

    public WaFriendItem(@NonNull Context context) {
        super(context);
        setBackgroundColor(0xFFFFFFFF);
        mAvatarSize = UiUtils.dpToPx(40);
        mPadding = UiUtils.dpToPx(16);
        mPaddingY = UiUtils.dpToPx(12);
        mPaddingX = UiUtils.dpToPx(10);
        mInfoPaddingLeft = UiUtils.dpToPx(4);

        mAvatarView = new ImageView(context);
        addView(mAvatarView);

        mNameView = new TextView(context);
        mNameView.setTextSize(16f);
        mNameView.setTextColor(0xff424242);
        addView(mNameView);

        mUserInfoView = new UserBadgeView(context);
        addView(mUserInfoView);

        // The debounced listener reads the bound model at tap time, so a recycled row opens the
        // user it currently shows.
        setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                ProfileApi.openFansGroup(getContext(), mModel.getUserId());
            }
        });

    }

    @Override
    protected void onModelChanged(WaUserInfoModel model) {
        CircleCropTransformation circleCropTransformation = new CircleCropTransformation(WaApplication.appContext, mAvatarSize);
        // When the context is already destroyed, the method returns early, so the name and badge
        // are not updated either.
        if (ClickGuard.isContextDestroyed(getContext())) {
            return;
        }
        // Caches the source data on disk and crops the image to a circle of avatar size.
        Glide.with(getContext()).load(model.getAvatar()).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)
            .transform(circleCropTransformation)).into(mAvatarView);
        mNameView.setText(model.getNickName());
        // Asks for a new layout so the row measures the new name's width again.
        mNameView.requestLayout();
        mUserInfoView.setData(model);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        UiUtils.measureExact(mAvatarView, mAvatarSize, mAvatarSize);
        // The badge is measured with unspecified specs to get its natural width before the name's
        // space is worked out.
        mUserInfoView.measure(0, 0);
        // The name gets what is left after outer padding, avatar, gap, badge, badge gap and outer
        // padding. For example, at 16, 40, 10, 4 and 16 px with a 50 px badge, a 360 px row leaves
        // 224 px.
        int nameMax = width - mPadding - mAvatarSize - mPaddingX - mUserInfoView.getMeasuredWidth() - mInfoPaddingLeft - mPadding;
        mNameView.measure(MeasureSpec.makeMeasureSpec(nameMax, MeasureSpec.AT_MOST), 0);
        // Row height is the avatar plus top and bottom padding: 40dp + 2×12dp = 64dp.
        setMeasuredDimension(width, mAvatarView.getMeasuredHeight() + 2 * mPaddingY);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(mAvatarView, mPadding, mPaddingY);
        UiUtils.alignVertically(mNameView, mAvatarView, mAvatarView.getRight() + mPaddingX);
        // The badge follows the name's actual right edge, so a short name pulls it left.
        UiUtils.alignVertically(mUserInfoView, mAvatarView, mNameView.getRight() + mInfoPaddingLeft);
    }
}
