/*
 * Draws one list row for a user. A circular avatar carries a level badge in its lower right
 * corner; the title tag, gender icon and nickname share one line with an activity score at its
 * right end; a one-line description sits underneath. onModelChanged binds the model and decides
 * which optional views are visible. onMeasure then shares the remaining width among them and
 * records the nickname's start x in the ViewMarginHelper, which onLayout reads back, so layout
 * relies on a prior measure. Tapping the row opens the user's fans group page.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.MemberTitleTagView;
import cn.fenbedex.talkmoment.home.user.profile.ProfileApi;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import unnamed.ImageLoadHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import unnamed.UiUtils;
import unnamed.ViewMarginHelper;

import zmcn.fenbedex.zm.R;

public class WaUserWithTitleItemView extends WaBaseRecycleItem<WaUserInfoModel> {
    private int mAvatarSize = UiUtils.dpToPx(44);
    private ImageView mAvatarView;
    private MemberTitleTagView mMemberTitleView;
    private TextView mNickNameView;
    private ImageView mGenderView;
    private ImageView mLevelView;
    private TextView  mActiveScore;
    private int mOffSetX = UiUtils.dpToPx(8);
    private TextView mDescView;
    /**
     * Holds the per-view margins set in the constructor, plus the nickname's left offset written
     * during measure.
     */
    private ViewMarginHelper mPaddingRecord;

    /**
     * groupId is passed only to the title tag view.
     */
    public WaUserWithTitleItemView(@NonNull final Context context, String groupId) {
        super(context);
        setBackgroundColor(Color.WHITE);
        mPaddingRecord = new ViewMarginHelper();

        mAvatarView = new ImageView(context);
        addView(mAvatarView);
        mPaddingRecord.setTopMargin(mAvatarView, UiUtils.dpToPx(16));
        mPaddingRecord.setBottomMargin(mAvatarView, UiUtils.dpToPx(16));
        mPaddingRecord.setLeftMargin(mAvatarView, UiUtils.dpToPx(16));
        mPaddingRecord.setRightMargin(mAvatarView, UiUtils.dpToPx(8));

        mMemberTitleView = new MemberTitleTagView(context, groupId);
        addView(mMemberTitleView);

        mPaddingRecord.setRightMargin(mMemberTitleView, UiUtils.dpToPx(2));

        mNickNameView = new TextView(context);
        mNickNameView.setTextSize(16.0f);
        mNickNameView.setTextColor(0xff424242);
        mNickNameView.setSingleLine();
        mNickNameView.setEllipsize(TextUtils.TruncateAt.END);
        addView(mNickNameView);

        mGenderView = new ImageView(context);
        addView(mGenderView);

        mLevelView = new ImageView(context);
        addView(mLevelView);

        mPaddingRecord.setRightMargin(mGenderView, UiUtils.dpToPx(2));

        mActiveScore = new TextView(context);
        mActiveScore.setTextSize(12.0f);
        mActiveScore.setTextColor(0xffa6a6a6);
        addView(mActiveScore);

        mPaddingRecord.setRightMargin(mActiveScore, UiUtils.dpToPx(16));
        mPaddingRecord.setLeftMargin(mActiveScore, UiUtils.dpToPx(8));

        mDescView = new TextView(context);
        mDescView.setTextSize(11);
        mDescView.setSingleLine();
        mDescView.setEllipsize(TextUtils.TruncateAt.END);
        mDescView.setTextColor(0xffa6a6a6);
        mDescView.setHint("懒的写签名也是一种个性");
        addView(mDescView);

        setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                // A second guard on top of the debounced listener: a click that ClickGuard reports
                // as fast is dropped.
                if(ClickGuard.isFastClick())return;
                ProfileApi.openFansGroup(context, mModel.getUserId());
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        UiUtils.measureExact(mAvatarView, mAvatarSize, mAvatarSize);
        // Row height is fixed by the avatar: 44dp plus its 16dp top and bottom margins, 76dp.
        int height = mAvatarSize + mPaddingRecord.getVerticalMargin(mAvatarView);

        // widthLeft is the nickname's width budget: everything right of the avatar minus each
        // visible item on the same line. E.g. in a 360dp row: 360 − 44 − 24 = 292; minus a 40dp
        // tag with 2dp margin gives 250; minus a 14dp gender icon with 2dp gives 234; minus a 60dp
        // score with 24dp margins leaves 150dp for the name.
        int widthLeft = width - mAvatarSize - mPaddingRecord.getHorizontalMargin(mAvatarView);
        int exitLeft = mPaddingRecord.getOuterWidth(mAvatarView);
        if (mMemberTitleView.getVisibility() == VISIBLE) {
            mMemberTitleView.measure(0, 0);
            int titleWidth = mPaddingRecord.getOuterWidth(mMemberTitleView);
            widthLeft -= titleWidth;
            exitLeft += titleWidth;
        }
        if (mGenderView.getVisibility() == VISIBLE) {
            mGenderView.measure(0, 0);
            int genderViewWidth = mGenderView.getMeasuredWidth() + mPaddingRecord.getHorizontalMargin(mGenderView);
            widthLeft -= genderViewWidth;
            exitLeft += genderViewWidth;
        }

        // The level badge is a fixed 18dp square whatever its bitmap size.
        UiUtils.measureExact(mLevelView, UiUtils.dpToPxRounded(18), UiUtils.dpToPxRounded(18));
        // The score is always measured but only subtracted when shown.
        mActiveScore.measure(0, 0);
        int activeScoreWidth = mActiveScore.getMeasuredWidth()
                + mPaddingRecord.getHorizontalMargin(mActiveScore);
        if (mActiveScore.getVisibility() == VISIBLE) {
            widthLeft -= activeScoreWidth;
        }
        mNickNameView.measure(MeasureSpec.makeMeasureSpec(widthLeft, MeasureSpec.AT_MOST), 0);
        // Stores the name's start x for onLayout; it comes after the tag and gender icon when they
        // are visible.
        mPaddingRecord.setLeftMargin(mNickNameView, exitLeft);

        // The description spans exactly from the avatar column to 16dp short of the right edge,
        // whichever line items are shown.
        int descWidth = width - mAvatarSize
                - mPaddingRecord.getHorizontalMargin(mAvatarView)
                - UiUtils.dpToPx(16);
        mDescView.measure(MeasureSpec.makeMeasureSpec(descWidth, MeasureSpec.EXACTLY), 0);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int avatarLeft = mPaddingRecord.getLeftMargin(mAvatarView);
        UiUtils.alignVertically(mAvatarView, this, avatarLeft);
        int exitLeft = mPaddingRecord.getOuterWidth(mAvatarView);

        // Centers the name, a 2dp gap and the description as one block. E.g. height 228, name 63,
        // gap 6, description 45: padding = (228 − 63 − 6 − 45) / 2 = 57, so the name sits at
        // 57–120 and the description at 126–171.
        int padding = (getMeasuredHeight() - mNickNameView.getMeasuredHeight() - UiUtils.dpToPx(2) - mDescView.getMeasuredHeight()) / 2;
        // The description starts right after the avatar, before exitLeft is advanced, so it sits
        // under the tag column rather than under the name.
        UiUtils.layoutAt(mDescView, exitLeft, getMeasuredHeight() - padding - mDescView.getMeasuredHeight());
        UiUtils.layoutAt(mNickNameView, mPaddingRecord.getLeftMargin(mNickNameView), padding);


        // The tag and gender icon are centered on the name line, in that order, starting from the
        // avatar's outer edge.
        if (mMemberTitleView.getVisibility() == VISIBLE) {
            UiUtils.alignVertically(mMemberTitleView, mNickNameView, exitLeft);
            exitLeft += mMemberTitleView.getMeasuredWidth() + mPaddingRecord.getHorizontalMargin(mMemberTitleView);
        }
        if (mGenderView.getVisibility() == VISIBLE) {
            UiUtils.alignVertically(mGenderView, mNickNameView, exitLeft);
        }
        // The badge is laid inside the avatar's bounds, flush with its right and bottom edges.
        UiUtils.layoutAt(mLevelView,
                mAvatarView.getRight() - mLevelView.getMeasuredWidth(),
                mAvatarView.getBottom() - mLevelView.getMeasuredHeight());

        // The score is right-aligned, 16dp in from the row's right edge.
        if (mActiveScore.getVisibility() == VISIBLE) {
            UiUtils.alignVertically(mActiveScore, mNickNameView,
                    getMeasuredWidth()
                            - mPaddingRecord.getRightMargin(mActiveScore)
                            - mActiveScore.getMeasuredWidth());
        }
    }

    @Override
    protected void onModelChanged(WaUserInfoModel waUserInfoModel) {
        mModel = waUserInfoModel;
        mMemberTitleView.bind(mModel.getTitle(), waUserInfoModel.getUserId());
        // Visibility is reset first because rows are rebound to new models. Gender 0 hides the
        // icon; 1 and 2 pick the male or female drawable.
        mGenderView.setVisibility(VISIBLE);
        switch (mModel.getGender()) {
            case 0:
                mGenderView.setVisibility(GONE);
                break;
            case 1:
                mGenderView.setImageResource(R.drawable.list_sex_men);
                break;
            case 2:
                mGenderView.setImageResource(R.drawable.list_sex_women);
                break;
        }

        int level = mModel.getLevel();
        ApplicationInfo ai = getContext().getApplicationInfo();
        // Looks up a drawable named level plus the number in the app package (e.g. level 5 gives
        // level5) and decodes it to a bitmap.
        int drawableRes = getResources().getIdentifier("level" + level, "drawable", ai.packageName);

        Bitmap bm = BitmapFactory.decodeResource(getResources(), drawableRes);
        mLevelView.setImageBitmap(bm);


        mNickNameView.setText(mModel.getNickName());
        mNickNameView.requestLayout();
        // A member whose title text is 圈主 shows no activity score; others show 活跃度： followed by
        // the score. The visibility set here decides, in the next measure, whether the score's
        // width is taken from the name.
        if(mModel.getTitle().mTitle.equals("圈主")){
            mActiveScore.setVisibility(GONE);
        }else {
            mActiveScore.setVisibility(VISIBLE);
            mActiveScore.setText("活跃度：" + mModel.getActiveScore());
        }
        mActiveScore.requestLayout();


        mDescView.setText(mModel.getDesc());
        mDescView.requestLayout();
        updateAvatar(mModel.getAvatar());
    }

    @Override
    public void release() {
        super.release();
        // Also clears the avatar image through ImageLoadHelper once the base release has run.
        ImageLoadHelper.clearImage(mAvatarView);
    }

    private void updateAvatar(String avatar) {
        // An empty avatar url or a destroyed context returns before loading, leaving the view's
        // current image in place.
        if (TextUtils.isEmpty(avatar)) return;
        if(ClickGuard.isContextDestroyed(getContext()))return;
        // Loads with a placeholder, full disk caching and a circular crop sized to the 44dp
        // avatar.
        Glide.with(getContext()).load(avatar)
                .apply(new RequestOptions()
                        .placeholder(R.drawable.user_empty_view)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .transform(new CircleCropTransformation(WaApplication.appContext, mAvatarSize)))
                .into(mAvatarView);
    }

}
