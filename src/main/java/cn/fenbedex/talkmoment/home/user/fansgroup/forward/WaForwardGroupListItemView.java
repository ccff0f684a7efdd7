/*
 * Shows one forwarded-group row: a circle-cropped avatar and the group name on the left, and "by"
 * plus the author's name on the right. Tapping the avatar or group name opens the group by its id;
 * tapping "by" or the author name opens that author's fans group. onModelChanged loads the avatar
 * through Glide and sets both names, and release clears the avatar image. The row height is fixed
 * at the avatar size plus padding, and the two names are cut to equal halves when they do not fit
 * together.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup.forward;

import unnamed.StringUtils;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.home.user.fansgroup.AvatarView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.profile.ProfileApi;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import unnamed.ImageLoadHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaForwardGroupListItemView extends WaBaseRecycleItem<WaForwardGroupModel> {

    private TextView mGroupName, mByView, mAuthorName;
    private ImageView mAvatarView;

    /**
     * Pixel sizes are computed once from dp, and onMeasure and onLayout share them so the width
     * budget matches the positions used.
     */
    private final int mAvatarSize, mPadding, mGap, mPaddingX, mIconToTextPadding;

    public WaForwardGroupListItemView(@NonNull Context context) {
        super(context);

        setBackgroundColor(Color.WHITE);

        mAvatarSize = UiUtils.dpToPx(56);
        mPadding = UiUtils.dpToPx(16);
        mGap = UiUtils.dpToPx(8);
        mPaddingX = UiUtils.dpToPx(12);
        mIconToTextPadding = UiUtils.dpToPx(2);

        mAvatarView = new AvatarView(context);
        mAvatarView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                enterGroup();
            }
        });
        
        addView(mAvatarView);

        mGroupName = new TextView(context);

        mGroupName.setTextSize(18.f);
        mGroupName.setIncludeFontPadding(false);
        mGroupName.setSingleLine();
        mGroupName.setEllipsize(TextUtils.TruncateAt.END);
        mGroupName.setTextColor(UiUtils.getColorCompat(R.color.greyish_brown));
	    mGroupName.setOnClickListener(new DebouncedClickListener() {
		    @Override
		    public void onSafeClick(View v) {
			    enterGroup();
		    }
	    });

        addView(mGroupName);

        mByView = new TextView(context);
        mByView.setText("by");
        mByView.setTextColor(0xff808080);
        mByView.setTextSize(14.f);
        mByView.setIncludeFontPadding(false);
	    mByView.setOnClickListener(new DebouncedClickListener() {
		    @Override
		    public void onSafeClick(View v) {
			    enterUserGroup();
		    }
	    });
        addView(mByView);

        mAuthorName = new TextView(context);

        mAuthorName.setIncludeFontPadding(false);
        mAuthorName.setSingleLine();
        mAuthorName.setEllipsize(TextUtils.TruncateAt.END);
        mAuthorName.setTextColor(0xff6182ac);
        mAuthorName.setTextSize(15.f);
	    mAuthorName.setOnClickListener(new DebouncedClickListener() {
		    @Override
		    public void onSafeClick(View v) {
			    enterUserGroup();
		    }
	    });

        addView(mAuthorName);
    }

	private void enterGroup() {
    	// Reads the model bound by the base class, so a model must be bound before any tap; an
    	// empty group id makes the tap do nothing.
    	String groupID = mModel.mForwardModel.mGroup;
		if (StringUtils.isEmpty(groupID)) {
			return;
		}

		FansGroupManager.getInstance().openGroupByIdDefault(getContext(), groupID);
	}

	private void enterUserGroup() {
    	int uid = mModel.mAuthorModel.mUid;
    	// A uid of 0 is treated as no author, and the tap does nothing.
    	if (uid == 0) {
    		return;
	    }

	    ProfileApi.openFansGroup(getContext(), uid);
	}

    @Override
    protected void onModelChanged(WaForwardGroupModel model) {
        // A new transformation is made on every bind to crop the avatar to a circle at
        // mAvatarSize. DiskCacheStrategy.ALL keeps both the source and the transformed image on
        // disk.
        CircleCropTransformation transformation = new CircleCropTransformation(WaApplication.appContext, mAvatarSize);
        Glide.with(getContext())
                .load(model.mForwardModel.mAvatar)
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .transform(transformation))
                .into(mAvatarView);
        mGroupName.setText(model.mForwardModel.mName);
        mAuthorName.setText(model.mAuthorModel.mName);

        // New names change the natural widths, so both views ask for a fresh measure pass, where
        // onMeasure decides whether they must be squeezed.
        mGroupName.requestLayout();
        mAuthorName.requestLayout();
    }

    @Override
    public void release() {
        super.release();

        ImageLoadHelper.clearImage(mAvatarView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height;

        UiUtils.measureExact(mAvatarView, mAvatarSize, mAvatarSize);

        // A spec of 0 is UNSPECIFIED with size 0, which yields the text's natural width.
        mByView.measure(0, 0);

        height = mAvatarSize + mPadding*2;

        mGroupName.measure(0, 0);
        mAuthorName.measure(0, 0);

        // This is the width left for both names after the avatar, the padding on both sides, the
        // avatar-to-name gap, the gap before "by", "by" itself and 2 dp of spacing. At 3x density
        // on a 1080 px row it is 1080 - 168 - 96 - 36 - 24 - 6 - byWidth, so 710 when "by" is 40
        // px.
        int nameWidth = width - mAvatarSize - mPadding*2 - mPaddingX - mGap - mByView.getMeasuredWidth() - mIconToTextPadding;

        // Only when the natural widths overflow together are both names forced to exactly half,
        // each ellipsized at the end. For example, 500 + 300 > 710 gives 355 each, even though the
        // 300 px author name alone would have fit.
        if (mGroupName.getMeasuredWidth() + mAuthorName.getMeasuredWidth() > nameWidth) {
            mGroupName.measure(MeasureSpec.makeMeasureSpec(nameWidth / 2, MeasureSpec.EXACTLY), 0);
            mAuthorName.measure(MeasureSpec.makeMeasureSpec(nameWidth / 2, MeasureSpec.EXACTLY), 0);
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // y holds the avatar's left offset (mPadding) and is passed as its horizontal position.
        int y = mPadding;
        UiUtils.alignVertically(mAvatarView, this, y);

        int x = y + mAvatarSize + mPaddingX;
        UiUtils.alignVertically(mGroupName, this, x);

        // The author name is right-aligned mPadding from the row's right edge. "by" is then placed
        // mGap to the left of where the author name landed, so the author name has to be laid out
        // first.
        x = getMeasuredWidth() - mPadding - mAuthorName.getMeasuredWidth();
        UiUtils.alignVertically(mAuthorName, this, x);

        x = mAuthorName.getLeft() - mGap - mByView.getMeasuredWidth();
        UiUtils.alignVertically(mByView, this, x);
    }
}
