/*
 * Renders one fixed-size banner card in a recycler list: a rounded cover image, a bottom gradient
 * strip with a single-line title and an optional small icon or group avatar, and a top-right tag
 * naming the banner type. setModel binds the text, tag and icon at once, while the cover image is
 * loaded only in onAttachedToWindow from the current model. For a group banner with no cached
 * FansGroup, it starts an asynchronous fetch and writes the result back onto the model, so a later
 * bind of the same model skips the fetch. Clicking the card routes through TalkUiManager using the
 * model's type and targetId.
 */
package cn.fenbedex.talkmoment.banner;

import unnamed.StringUtils;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.fansgroup.AvatarView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.ClickGuard;
import unnamed.ImageLoadHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import unnamed.RoundedCornerTransformation;
import unnamed.UiUtils;

public class WaBannerItem extends WaBaseRecycleItem<BannerModel> {
    /**
     * Card size is fixed at 300dp by 168dp; onMeasure reports this size whatever the parent
     * offers, and the cover image is measured to it.
     */
    private int mHeight = UiUtils.dpToPx(168);
    private int mWidth = UiUtils.dpToPx(300);

    private ImageView mImageView;
    private View mBgView;
    private TextView mTitleView;
    private ImageView mIconView;
    private AvatarView mFansGroupAvatarView;
    private TextView mSignView;


    /**
     * Edge length of both the small icon and the group avatar, 20dp.
     */
    private int mAvatarSize = UiUtils.dpToPx(20);

    public WaBannerItem(@NonNull Context context) {
        super(context);
        mImageView = new ImageView(context);
        addView(mImageView);

        mBgView = new View(context);
        // Overlay strip behind the title: a top-to-bottom gradient from fully transparent to
        // translucent black. Only its bottom corners are rounded to 8dp, because the radii array
        // pairs top-left, top-right, bottom-right and bottom-left; this matches the cover's
        // rounded bottom edge.
        GradientDrawable gd = new GradientDrawable();
        gd.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        gd.setColors(new int[]{0x00000000, 0x80000000});
        int radius = UiUtils.dpToPxRounded(8);
        gd.setCornerRadii(new float[]{0, 0, 0, 0, radius, radius, radius, radius});
        mBgView.setBackground(gd);
        addView(mBgView);

        mTitleView = new TextView(context);
        mTitleView.setTextSize(16);
        mTitleView.setTextColor(0xffffffff);
        // The 36dp left padding leaves room for the 20dp icon or avatar drawn over the title's
        // left edge; setModel drops it to 16dp when there is no icon.
        mTitleView.setPadding(UiUtils.dpToPx(36), 0, UiUtils.dpToPx(16), 0);
        mTitleView.setSingleLine();
        mTitleView.setEllipsize(TextUtils.TruncateAt.END);
        addView(mTitleView);

        mIconView = new ImageView(context);
        addView(mIconView);

        mFansGroupAvatarView = new AvatarView(context);
        addView(mFansGroupAvatarView);

        mSignView = new TextView(context);
        mSignView.setTextColor(0xffffffff);
        mSignView.setTextSize(11);
        mSignView.setPadding(UiUtils.dpToPx(8), 0, UiUtils.dpToPx(8), 0);
        addView(mSignView);

        // Tag background: translucent black with all four corners rounded to 4dp.
        gd = new GradientDrawable();
        gd.setColor(0x33000000);
        radius = UiUtils.dpToPxRounded(4);
        gd.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        mSignView.setBackground(gd);

        // Reads mModel at click time rather than any earlier value, so it acts on the banner
        // currently bound; repeat clicks that ClickGuard.isFastClick flags are ignored.
        setOnItemClickListener(new WaRecycleView.OnItemClickListener() {
            @Override
            public void onItemClick(Object model, View view) {
                if (ClickGuard.isFastClick())
                    return;
                if (mModel != null)
                    TalkUiManager.getInstance().openByType(getContext(), mModel.type, mModel.targetId);
            }
        });

    }

    @Override
    public void setModel(BannerModel model) {
        // Calls release right after the base setModel, so images from the previously bound banner
        // are cleared before new ones load. mModel.type must be non-null, because a switch on a
        // null String throws NullPointerException; unknown types get an empty tag.
        super.setModel(model);
        release();

        boolean isGroup = false;
        switch (mModel.type) {
            case "vote":
                mSignView.setText("比赛");
                break;
            case "activity":
                mSignView.setText("活动");
                break;
            case "lego":
                mSignView.setText("帖子");
                break;
            case "group":
                isGroup = true;
                mSignView.setText("圈子");
                break;
            case "url":
                mSignView.setText("网页");
                break;
            default:
                mSignView.setText("");
                break;
        }

        // With no icon URL, both icon views are hidden and the title's left padding narrows to
        // 16dp; otherwise group banners show the avatar view and all other types show the plain
        // icon.
        if (StringUtils.isEmpty(model.iconUrl)) {
            mIconView.setVisibility(GONE);
            mFansGroupAvatarView.setVisibility(GONE);
            mTitleView.setPadding(UiUtils.dpToPx(16), 0, UiUtils.dpToPx(16), 0);
        } else {
            if (isGroup) {
                mIconView.setVisibility(GONE);
                mFansGroupAvatarView.setVisibility(VISIBLE);

                FansGroup group = mModel.fansGroup;
                // With no cached group, the icon URL is shown at once as the avatar while the full
                // group is fetched by targetId.
                if (group == null) {
                    mFansGroupAvatarView.loadAvatar(model.iconUrl, mAvatarSize);

                    FansGroupManager.getInstance().fetchGroupInfo(model.targetId, new ArgErrorCallback<FansGroup>() {
                        @Override
                        public void onError(Exception error, FansGroup fansGroup) {
                            // The group arrives through onError; a null group leaves the avatar
                            // already shown in place.
                            if (fansGroup == null)
                                return;

                            // The item may have been rebound to another banner while the fetch
                            // ran, so the result is applied only if the current model's targetId
                            // still equals the fetched groupId. It is then cached on the model, so
                            // the next bind takes the else branch below and needs no fetch.
                            if (mModel.targetId.equals(fansGroup.groupId)) {
                                mModel.fansGroup = fansGroup;

                                mFansGroupAvatarView.loadAvatar(fansGroup.avatar, mAvatarSize);
                                mFansGroupAvatarView.setBorderColor(fansGroup.themeModel.getBgColor(), fansGroup.themeModel.getHighlightColor());
                            }
                        }
                    });
                } else {
                    mFansGroupAvatarView.loadAvatar(group.avatar, mAvatarSize);
                    mFansGroupAvatarView.setBorderColor(group.themeModel.getBgColor(), group.themeModel.getHighlightColor());
                }
            } else {
                ImageLoadHelper.loadImageWithPlaceholder(mIconView, model.iconUrl);
                mIconView.setVisibility(VISIBLE);
                mFansGroupAvatarView.setVisibility(GONE);
            }

            // Restores the 36dp padding that an earlier icon-less bind may have narrowed, since
            // item views are reused.
            mTitleView.setPadding(UiUtils.dpToPx(36), 0, UiUtils.dpToPx(16), 0);
        }

        mTitleView.setText(mModel.title);
        mTitleView.requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's width sizes the gradient strip and the title, while the card itself and the
        // cover use the fixed 300dp by 168dp.
        final int width = MeasureSpec.getSize(widthMeasureSpec);

        UiUtils.measureExact(mImageView, mWidth, mHeight);
        UiUtils.measureExact(mIconView, mAvatarSize, mAvatarSize);
        UiUtils.measureExact(mFansGroupAvatarView, mAvatarSize, mAvatarSize);

        // A height spec of 0 is UNSPECIFIED, so the single-line title takes its natural height.
        mTitleView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0);

        // Strip height is the title height plus 8dp above and below; for example, a 22dp title
        // gives a 38dp strip.
        UiUtils.measureExact(mBgView, width, mTitleView.getMeasuredHeight() + 2 * UiUtils.dpToPx(8));

        mSignView.measure(0, 0);


        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Cover sits at the origin, the tag is pinned 16dp from the top and right edges, and the
        // strip is flush with the bottom with the title centered inside it.
        UiUtils.layoutAt(mImageView, 0, 0);

        UiUtils.layoutAt(mSignView, getMeasuredWidth() - mSignView.getMeasuredWidth() - UiUtils.dpToPxRounded(16), UiUtils.dpToPxRounded(16));

        UiUtils.layoutAt(mBgView, 0, getMeasuredHeight() - mBgView.getMeasuredHeight());
        UiUtils.alignVertically(mTitleView, mBgView, 0);

        // Only the visible icon view is positioned; the other one is GONE and needs no layout.
        if (mIconView.getVisibility() == VISIBLE)
            UiUtils.alignVertically(mIconView, mBgView, UiUtils.dpToPxRounded(12));

        if (mFansGroupAvatarView.getVisibility() == VISIBLE)
            UiUtils.alignVertically(mFansGroupAvatarView, mBgView, UiUtils.dpToPxRounded(12));
    }

    @Override
    protected void onAttachedToWindow() {
        // The cover is loaded on attach from the current model, center-cropped, rounded to 8dp and
        // cached on disk. sizeMultiplier 0.7 decodes it at 70% of the target size, about 210dp by
        // 118dp worth of pixels for the 300dp by 168dp cover. With no model bound, nothing is
        // loaded.
        super.onAttachedToWindow();
        if (mModel == null)
            return;

        RoundedCornerTransformation.RoundedCornerOptions options = new RoundedCornerTransformation.RoundedCornerOptions();
        options.radius = UiUtils.dpToPx(8);
        Glide.with(getContext()).load(mModel.imageUrl)
                .apply(new RequestOptions()
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .transform(new RoundedCornerTransformation(WaApplication.appContext, options))
                        .sizeMultiplier(0.7f))
                .into(mImageView);
    }

    /**
     * Left empty because all binding happens in the setModel override.
     */
    @Override
    protected void onModelChanged(BannerModel model) {

    }

    @Override
    public void release() {
        // Clears the cover, icon and avatar images after the base cleanup; setModel calls this
        // before every bind.
        super.release();
        ImageLoadHelper.clearImage(mImageView);
        ImageLoadHelper.clearImage(mIconView);
        ImageLoadHelper.clearImage(mFansGroupAvatarView);
    }
}
