/*
 * Shows a white card headed by a title label, a member count and an arrow, above a five-column
 * grid of members. Each grid cell shows an avatar, a nickname and a colored title tag.
 * setMemberWithTitle fills the grid and count through a task posted to TalkUiManager, and wires
 * the count and arrow to open a WaAwardMemberTitleDisplayView over the same list.
 * MemberTitleListView supplies a MemberTitleItemView for each cell, and release passes through to
 * the grid. Measuring and layout put the header row at the top and pin the grid to the bottom.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.chat.list.WaSortableUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.profile.ProfileApi;
import cn.fenbedex.corelib.core.BaseTask;

import com.lzy.imagepicker.view.GridSpacingItemDecoration;

import java.util.ArrayList;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import com.bumptech.glide.Glide;
import unnamed.Releasable;
import com.bumptech.glide.request.RequestOptions;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaMemberTitleView extends FrameLayout implements Releasable {
    private MemberTitleListView mListView;
    private TitleTextView mTitleView;
    private View mArrowView;
    private TextView mCountView;
    /**
     * A 12dp gap that is counted twice in the height: once between header and grid, and once below
     * the grid.
     */
    private int mPadding;

    public WaMemberTitleView(@NonNull Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        mPadding = UiUtils.dpToPx(12);
        mTitleView = new TitleTextView(context);
        mTitleView.setText("专属头衔");
        addView(mTitleView);

        mCountView = new TextView(context);
        mCountView.setTextSize(14.0f);
        mCountView.setTextColor(0xffa6a6a6);
        mCountView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // A placeholder count, shown until setMemberWithTitle replaces it with the real size.
        mCountView.setText("10");
        addView(mCountView);

        mArrowView = new View(context);
        mArrowView.setBackgroundResource(R.drawable.arrow_right_tint_gray);
        addView(mArrowView);

        mListView = new MemberTitleListView(context);
        addView(mListView);
    }

    /**
     * Sets the arrow's click handler. A later setMemberWithTitle call replaces it with one that
     * opens the title display view.
     */
    public void setOnClickTitleListener(View.OnClickListener clickListener) {
        mArrowView.setOnClickListener(clickListener);
    }

    /**
     * The list is kept by reference: the adapter, the count and both click handlers all use the
     * same members instance. Clearing before addAll makes each call a full replacement rather than
     * an append. An empty list leaves an empty grid and a count of 0.
     */
    public void setMemberWithTitle(final ArrayList<WaSortableUserInfoModel> members) {

        TalkUiManager.getInstance().post(new BaseTask() {
            @Override
            public void execute() {
                mListView.getAdapter().clear();
                mListView.getAdapter().addAll(members);
                mCountView.setText("" + members.size());
                mArrowView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WaAwardMemberTitleDisplayView titleDisplayView = new WaAwardMemberTitleDisplayView(getContext(), members);
                        TalkUiManager.getInstance().showView(titleDisplayView);
                    }
                });

                mCountView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WaAwardMemberTitleDisplayView titleDisplayView = new WaAwardMemberTitleDisplayView(getContext(), members);
                        TalkUiManager.getInstance().showView(titleDisplayView);
                    }
                });
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        mTitleView.measure(0, 0);
        UiUtils.measureExact(mCountView, UiUtils.dpToPx(60), UiUtils.dpToPx(20));
        UiUtils.measureSquare(mArrowView, UiUtils.dpToPx(18));
        // The grid gets the exact width and an UNSPECIFIED height (spec 0). It therefore reports
        // the full height of all its rows, and the card grows with the member count.
        mListView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0);
        // Height example at density 3, with a default padding of 48: title 57 + 48 + 2 × 36 + grid
        // 400 = 577 px.
        setMeasuredDimension(width, mTitleView.getMeasuredHeight() + UiUtils.getDefaultPadding()
                        + mPadding * 2
                        + mListView.getMeasuredHeight()

        );
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int padding = UiUtils.getDefaultPadding();
        UiUtils.layoutAt(mTitleView, 0, padding);

        // The arrow's right edge sits one default padding in from the right, centered on the title
        // row; e.g. 1080 − 54 − 48 = 978. The count, 60dp wide with right gravity, ends where the
        // arrow starts: 978 − 180 = 798.
        int arrowLeft = getMeasuredWidth() - mArrowView.getMeasuredWidth() - UiUtils.getDefaultPadding();
        UiUtils.alignVertically(mArrowView, mTitleView, arrowLeft);
        
        int countLeft = arrowLeft - mCountView.getMeasuredWidth();
        UiUtils.alignVertically(mCountView, mTitleView, countLeft);

        // The grid is placed from the bottom: 577 − 400 − 36 = 141 in the example. That leaves 36
        // px (mPadding) between the title's bottom at 48 + 57 = 105 and the grid, and another 36
        // px below the grid.
        int listTop = getMeasuredHeight() - mListView.getMeasuredHeight() - mPadding;
        UiUtils.layoutAt(mListView, 0, listTop);
    }

    @Override
    public void release() {
        mListView.release();
    }

    /**
     * A grid of five equal columns with 4dp spacing between cells.
     */
    class MemberTitleListView extends WaRecycleView<WaSortableUserInfoModel> {
        public MemberTitleListView(@NonNull Context context) {
            super(context);
            GridLayoutManager layoutManager = new GridLayoutManager(context, 5);
            setLayoutManager(layoutManager);
            addItemDecoration(new GridSpacingItemDecoration(5, UiUtils.dpToPx(4), true));
        }

        @Override
        protected WaBaseRecycleItem<WaSortableUserInfoModel> getItemView(ViewGroup parent, int viewType) {
            return new MemberTitleItemView(getContext());
        }
    }

    /**
     * A cell with a centered 44dp avatar, a title tag laid over the avatar's lower edge and a
     * single-line nickname under it. Tapping a cell opens the bound user's fans group page through
     * a debounced listener.
     */
    class MemberTitleItemView extends WaBaseRecycleItem<WaSortableUserInfoModel> {
        private ImageView mAvatar;
        private TextView mNameView;
        private int mAvatarSize = UiUtils.dpToPx(44);
        private int mPadding = UiUtils.dpToPx(4);
        private int mSuperFlagWidth = UiUtils.dpToPx(44);
        /**
         * A fixed tag height; the tag's width is its text width, up to the cell width.
         */
        private int mSuperFlagHeight = UiUtils.dpToPx(14);
        private TextView mUserTitleView;
        public MemberTitleItemView(@NonNull Context context) {
            super(context);
            mAvatar = new ImageView(context);
            addView(mAvatar);

            mNameView = new TextView(context);
            mNameView.setTextColor(0xff424242);
            mNameView.setTextSize(12.0f);
            mNameView.setGravity(Gravity.CENTER);
            mNameView.setEllipsize(TextUtils.TruncateAt.END);
            mNameView.setSingleLine();
            addView(mNameView);
            setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View view) {
                    ProfileApi.openFansGroup(getContext(), mModel.getUserId());
                }
            });
            mUserTitleView = new TextView(getContext());
            mUserTitleView.setTextSize(10.0f);
            mUserTitleView.setTextColor(Color.WHITE);
            mUserTitleView.setGravity(Gravity.CENTER);
            mUserTitleView.setEllipsize(TextUtils.TruncateAt.END);
            mUserTitleView.setSingleLine();
            mUserTitleView.setPadding(UiUtils.dpToPxRounded(3), 0, UiUtils.dpToPxRounded(3), 0);
            addView(mUserTitleView);
        }



        @Override
        protected void onModelChanged(WaSortableUserInfoModel waSortableUserInfoModel) {
            mNameView.setText(waSortableUserInfoModel.getNickName());
            mNameView.requestLayout();
            // Returns early when the context is destroyed. In that case the avatar load and the
            // title tag update are both skipped, though the nickname has already been set.
            if(ClickGuard.isContextDestroyed(getContext()))return;

            Glide.with(getContext())
                    .load(waSortableUserInfoModel.getAvatar())
                    .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .transform(new CircleCropTransformation(getContext().getApplicationContext(), mAvatarSize, mAvatarSize / 2)))
                    .into(mAvatar);

            mUserTitleView.setText(waSortableUserInfoModel.getTitle().mTitle);
            GradientDrawable drawable = new GradientDrawable();
            // The tag's background color comes from the title text via
            // WaEditMemberTitleView.getTitleColor, with 2dp rounded corners.
            drawable.setColor(WaEditMemberTitleView.getTitleColor(getContext(), waSortableUserInfoModel.getTitle().mTitle));
            drawable.setCornerRadius(UiUtils.dpToPxRounded(2));
            mUserTitleView.setBackground(drawable);
            mUserTitleView.requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            UiUtils.measureExact(mAvatar, mAvatarSize, mAvatarSize);
            mNameView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST ), 0);
            mUserTitleView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST ), MeasureSpec.makeMeasureSpec(mSuperFlagHeight, MeasureSpec.EXACTLY));
            // Cell height is avatar 44dp + 4dp + 6dp gap + name height. The tag adds nothing
            // because it overlaps the avatar.
            setMeasuredDimension(width, mNameView.getMeasuredHeight() + mAvatarSize + mPadding + UiUtils.dpToPxRounded(6));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            UiUtils.layoutAt(mAvatar, (getMeasuredWidth() - mAvatarSize) / 2, 0);
            UiUtils.layoutAt(mNameView, (getMeasuredWidth() - mNameView.getMeasuredWidth()) / 2, mAvatar.getBottom() + mPadding + UiUtils.dpToPxRounded(6));
            // The tag's bottom sits mPadding above the name's top. In dp: avatar 0–44, name top 44
            // + 4 + 6 = 54, tag top 54 − 14 − 4 = 36. So the tag covers 36–50 and overlaps the
            // avatar's last 8dp.
            UiUtils.layoutAt(mUserTitleView, (getMeasuredWidth() - mUserTitleView.getMeasuredWidth()) / 2, mNameView.getTop() - mUserTitleView.getMeasuredHeight() - mPadding);
        }
    }
}
