/*
 * One white 76dp row for a FansGroup: a bordered AvatarView, the group name and a member count.
 * onModelChanged stores the model in mModel, sets the texts and border colours, and loads the
 * avatar. A tap opens the group through FansGroupManager using whichever model was bound last.
 * release clears the avatar image when the item is let go.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup.fansgrouplist;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.home.user.fansgroup.AvatarView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import unnamed.ImageLoadHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaFansGroupItemView extends WaBaseRecycleItem<FansGroup> {


    private int mItemHeight       = UiUtils.dpToPx(76);
    private int mAvatarSize       = UiUtils.dpToPx(44);
    private int mOffSetX          = UiUtils.dpToPx(12);
    private int mOffSetY          = UiUtils.dpToPx(16);
    private int mIconDistance     = UiUtils.dpToPx(8);
    /**
     * The name is measured AT_MOST this width, so longer names are ellipsized at the end.
     */
    private int mNickNameMaxWidth = UiUtils.dpToPx(180);
    private int mAISize           = UiUtils.dpToPx(16);

    private AvatarView mAvatarView;

    private TextView mGroupNameView;
    private TextView mFansCountView;

    public WaFansGroupItemView(@NonNull final Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);

        mAvatarView = new AvatarView(context);
        addView(mAvatarView);

        mGroupNameView = new TextView(context);
        mGroupNameView.setTextSize(16);
        mGroupNameView.setTextColor(-12434878);
        mGroupNameView.setSingleLine();
        mGroupNameView.setEllipsize(TextUtils.TruncateAt.END);
        addView(mGroupNameView);


        mFansCountView = new TextView(context);
        mFansCountView.setTextSize(12);
        mFansCountView.setSingleLine();
        mFansCountView.setTextColor(-5855578);
        addView(mFansCountView);

        setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                // Adds an isFastClick check on top of DebouncedClickListener's own click
                // filtering.
                if (ClickGuard.isFastClick()) {
                    return;
                }

                // Reads mModel at tap time, so a recycled row opens the group currently bound to
                // it.
                FansGroupManager.getInstance().openGroupByIdDefault(context, mModel.groupId);

            }
        });
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        int widthSpecSize  = MeasureSpec.getSize(widthMeasureSpec);
        // Height is fixed at 76dp whatever the spec.
        int heightSpecSize = mItemHeight;

        UiUtils.measureExact(mAvatarView, mAvatarSize, mAvatarSize);

        mGroupNameView.measure(MeasureSpec.makeMeasureSpec(mNickNameMaxWidth, MeasureSpec.AT_MOST), 0);

        // Measured with UNSPECIFIED specs, so the count takes its full text width.
        mFansCountView.measure(0, 0);

        setMeasuredDimension(widthSpecSize, heightSpecSize);
    }

    @Override
    protected void onLayout(final boolean b, final int i, final int i1, final int i2, final int i3) {
        int startX = mOffSetX;
        int startY;

        startY = mOffSetY;
        // The avatar sits at (12dp, 16dp). Since 16+44+16 = 76, it is centred vertically.
        UiUtils.layoutAt(mAvatarView, startX, startY);

        // The name starts at 12+44+16 = 72dp from the left.
        startX += mAvatarSize + mOffSetY;
        startY = mOffSetY;
        UiUtils.layoutAt(mGroupNameView, startX, startY);

        // The count's bottom sits 16dp above the row bottom, left-aligned with the name.
        startY = getMeasuredHeight() - mOffSetY - mFansCountView.getMeasuredHeight();
        UiUtils.layoutAt(mFansCountView, mGroupNameView.getLeft(), startY);
    }


    @Override
    protected void onModelChanged(final FansGroup model) {
        mModel = model;

        mGroupNameView.setText(model.name);
        mGroupNameView.requestLayout();

        mFansCountView.setText("成员 " + model.size);

        // setAvatar loads the avatar with the default placeholder first. A network image, if one
        // is loaded, then replaces that request in the same view.
        mAvatarView.setBorderColor(model.themeModel.getBgColor(), model.themeModel.getHighlightColor());
        mAvatarView.setAvatar(model, mAvatarSize);
        updateAvatar(model.avatar);
    }

    @Override
    public void release() {
        super.release();
        // Clears the avatar image when the item is released.
        ImageLoadHelper.clearImage(mAvatarView);
    }

    private void updateAvatar(String url) {

        // An empty or null url skips the network load, leaving what setAvatar showed.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (ClickGuard.isNetworkUnavailable(getContext())) {
            return;
        }
        RequestOptions requestOptions = new RequestOptions()
                .placeholder(R.drawable.expert_room_default_avatar)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transform(new CircleCropTransformation(WaApplication.appContext, mAvatarSize));
        Glide.with(getContext()).load(url).apply(requestOptions).into(mAvatarView);
    }
}
