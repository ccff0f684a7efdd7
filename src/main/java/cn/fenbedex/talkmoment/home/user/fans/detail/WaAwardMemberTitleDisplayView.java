/*
 * Shows a full-screen list of group members below a title bar. The constructor builds both
 * children, fills the list's adapter with the given members, and makes a tap on a row open that
 * member's fans group through ProfileApi. onMeasure gives the list whatever height the title bar
 * leaves, and onLayout stacks the list directly under the bar. The inner row class draws an
 * avatar, a nickname and an optional rounded title badge whose color comes from
 * WaEditMemberTitleView.getTitleColor.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.utils.TextHelper;
import cn.fenbedex.talkmoment.card_feature.talk.DividerDecoration;
import cn.fenbedex.talkmoment.chat.list.WaSortableUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaFansGroupMemberTitleItemView;
import cn.fenbedex.talkmoment.home.user.profile.ProfileApi;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.List;

import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import unnamed.ImageLoadHelper;
import unnamed.UiUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import zmcn.fenbedex.zm.R;

public class WaAwardMemberTitleDisplayView extends FrameLayout{
    private TitleBar2 titleBar;
    private WaRecycleView<WaSortableUserInfoModel> titleList;
    private WaRecycleAdapter adapter;

    public WaAwardMemberTitleDisplayView(@NonNull Context context, List<WaSortableUserInfoModel> memberList) {
        super(context);
        setBackgroundColor(0xffeff1f4);
        titleBar = new TitleBar2(getContext());
        titleBar.setTitle("专属头衔");
        addView(titleBar);

        // The anonymous subclass supplies the row views, and every row it creates is a
        // WaFansGroupMemberTitleItemView with its arrow hidden.
        titleList = new WaRecycleView<WaSortableUserInfoModel>(getContext()) {
            @Override
            protected WaBaseRecycleItem getItemView(ViewGroup parent, int viewType) {
                WaFansGroupMemberTitleItemView itemView = new WaFansGroupMemberTitleItemView(getContext());
                itemView.setHasArrow(false);
                return itemView;
            }
        };
        addView(titleList);

        titleList.setOnItemClickListener(new WaRecycleView.OnItemClickListener() {
            @Override
            public void onItemClick(Object model, View itemView) {
                // The listener receives a plain Object, so rows whose model is another type, or
                // null, do nothing.
                if( model instanceof WaSortableUserInfoModel) {
                    ProfileApi.openFansGroup(getContext(), ((WaSortableUserInfoModel) model).getUserId());
                }
            }
        });

        titleList.addItemDecoration(new DividerDecoration(context));
        // The adapter belongs to the list itself, so adding the members here is enough for them to
        // be shown.
        adapter = titleList.getAdapter();
        adapter.addAll(memberList);
    }




    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width    = MeasureSpec.getSize(widthMeasureSpec);
        int height   = MeasureSpec.getSize(heightMeasureSpec);
        // A spec of 0 is UNSPECIFIED with size 0, so the bar takes the full width and chooses its
        // own height.
        titleBar.measure(widthMeasureSpec, 0);
        // The list gets exactly the height left over, so together the two children fill this view;
        // for example, a height of 1920 px with a 144 px bar leaves 1776 px for the list.
        titleList.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height - titleBar.getMeasuredHeight(), MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(titleBar, 0, 0);
        // The list's top is read from the bar's bottom edge, so the bar has to be positioned
        // first.
        UiUtils.layoutAt(titleList, 0, titleBar.getBottom());
    }

    /**
     * Builds a solid rounded rectangle: the eight floats are x/y radius pairs for the four
     * corners, and the null inset and inner radii give a filled shape with no hole. For example, 4
     * dp at density 2 gives 8 px on every corner.
     */
    private Drawable createRoundBackground(int radius, int color) {
        radius = UiUtils.dpToPx(radius);
        float[] outerLevel   = new float[]{radius,radius,radius,radius,radius,radius,radius,radius};
        RoundRectShape shape = new RoundRectShape(outerLevel, null, null);
        ShapeDrawable drawable = new ShapeDrawable(shape);
        drawable.getPaint().setColor(color);
        drawable.getPaint().setAntiAlias(true);
        drawable.getPaint().setStyle(Paint.Style.FILL);
        return drawable;
    }

    class FansGroupMemberTitleItemView extends WaBaseRecycleItem<WaSortableUserInfoModel> {
        private ImageView mAvatarView;
        private TextView mNameView;
        /**
         * The pixel sizes are computed once per row instance from dp values and are reused in
         * measure and layout.
         */
        private int mItemHeight   = UiUtils.dpToPx(61);
        private TextView mTitleView;
        private int mAvatarSize   = UiUtils.dpToPx(40);
        private int mNickNameMaxWidth = UiUtils.dpToPx(180);
        private int mTitleMaxWidth    = UiUtils.dpToPx(85);

        public FansGroupMemberTitleItemView(@NonNull Context context) {
            super(context);
            setBackgroundColor(0xffffffff);
            mAvatarView = new ImageView(context);
            addView(mAvatarView);
            mNameView   = new TextView(context);
            mNameView.setTextSize(16f);
            mNameView.setTextColor(0xff424242);
            mNameView.setSingleLine();
            mNameView.setEllipsize(TextUtils.TruncateAt.END);
            mNameView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            addView(mNameView);

            mTitleView  = new TextView(context);
            mTitleView.setTextSize(13f);
            mTitleView.setTextColor(0xffffffff);
            mTitleView.setSingleLine();
            mTitleView.setEllipsize(TextUtils.TruncateAt.END);
            // The badge starts GONE and is only shown once a model with a non-empty title is
            // bound.
            mTitleView.setVisibility(GONE);
            mTitleView.setPadding(UiUtils.dpToPx(4), 0, UiUtils.dpToPx(4), 0);
            addView(mTitleView);
        }

        @Override
        protected void onModelChanged(WaSortableUserInfoModel model) {
            // The name is set before the destroyed-context check, so it still updates when the
            // avatar load and badge update are skipped.
            mNameView.setText(model.getNickName());
            mNameView.requestLayout();

            // Glide refuses to start loads for a destroyed activity, so binding stops here; the
            // badge then keeps whatever state it had from the previous model.
            if (ClickGuard.isContextDestroyed(getContext())) {
                return;
            }

            // The avatar is cropped to a circle of mAvatarSize with radius mAvatarSize / 2, the
            // fetched source data is cached on disk, and a failed load shows the empty-user
            // drawable.
            Glide
                    .with(getContext())
                    .load(model.getAvatar())
                    .apply(new RequestOptions()
                            .error(R.drawable.user_empty_view)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .transform(new CircleCropTransformation(getContext().getApplicationContext(),
                                    mAvatarSize, mAvatarSize / 2)))
                    .into(mAvatarView);

            // A missing title object and an empty title text both hide the badge, so a recycled
            // row never shows the previous member's badge.
            if(model.getTitle() != null && !TextUtils.isEmpty(model.getTitle().mTitle)) {
                mTitleView.setVisibility(VISIBLE);
                mTitleView.setText(model.getTitle().mTitle);
                // The three preset titles get their resource colors and any other title gets the
                // fixed fallback color, so a badge here matches the color of its row on the edit
                // screen.
                mTitleView.setBackground(createRoundBackground(4, WaEditMemberTitleView.getTitleColor(getContext(), model.getTitle().mTitle)));
                mTitleView.requestLayout();
            } else {
                mTitleView.setVisibility(GONE);
            }

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width   = MeasureSpec.getSize(widthMeasureSpec);
            int height  = mItemHeight;
            UiUtils.measureExact(mAvatarView, mAvatarSize, mAvatarSize);
            // The name is capped at 180 dp wide, and its single line is ellipsized beyond that;
            // the height spec 0 lets it pick its own height.
            mNameView.measure(MeasureSpec.makeMeasureSpec(mNickNameMaxWidth, MeasureSpec.AT_MOST), 0);
            if(mTitleView.getVisibility() == VISIBLE) {
                // VISIBLE means onModelChanged saw a non-empty title, so mModel.getTitle() is
                // non-null here. Width is the text at 13 dp plus 8 dp, capped at 85 dp. At density
                // 2 a 100 px title gives 116 px, and a 200 px one is cut to 170 px.
                int titleTextWidth = TextHelper.measureTextWidth(UiUtils.dpToPx(13), mModel.getTitle().mTitle) + UiUtils.dpToPx(8);
                mTitleView.measure(MeasureSpec.makeMeasureSpec(titleTextWidth > mTitleMaxWidth ? mTitleMaxWidth : titleTextWidth, MeasureSpec.AT_MOST), 0);
            }
            // The row height is always 61 dp, whatever height the parent offers.
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int padding = UiUtils.getDefaultPadding();
            // The avatar is centered: (61 - 40) / 2 = 10.5 dp from the top. The badge is laid out
            // before the name because the name's x follows mTitleView.getRight() when it is visible
            // (a hidden badge counts as zero wide).
            UiUtils.layoutAt(mAvatarView, padding, (mItemHeight - mAvatarSize) / 2);
            UiUtils.layoutAt(mTitleView, mAvatarView.getRight() + UiUtils.dpToPxRounded(8),
                    (mItemHeight - mTitleView.getMeasuredHeight()) / 2);
            // With a badge, the name starts 8 dp after the badge; without one, it starts 16 dp
            // after the avatar. For example, with padding p and a badge w wide, the badge starts
            // at p + 48 dp and the name at p + 56 dp + w.
            int nameLeft = mTitleView.getVisibility() == VISIBLE ? mTitleView.getRight() : mAvatarView.getRight() + UiUtils.dpToPxRounded(8);
            UiUtils.layoutAt(mNameView, nameLeft + UiUtils.dpToPxRounded(8),
                    (mItemHeight - mNameView.getMeasuredHeight()) / 2);
        }

        @Override
        public void release() {
            // The avatar is cleared after the base release, so a released row holds no loaded
            // image.
            super.release();
            ImageLoadHelper.clearImage(mAvatarView);
        }

    }


}
