/*
 * A horizontal strip of fans-group entries under an optional title. A 12dp leading header view
 * insets the first item, the list has a fixed height of 70dp, and the title sits above it.
 * setModel hands a ClassifyGroup to onModelChanged, which wraps each FansGroup in a
 * WaClassifyGroupView ItemModel, replaces the adapter's contents and installs a fresh bold title
 * with a see-more label. WaFansGroupCategoryItem is a 120 by 70dp card that shows a KeyValue's key
 * as text over its value loaded as an image, under a translucent rounded mask.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.widget.WaHorizonalRecycleView;

import java.util.ArrayList;

import unnamed.ClickGuard;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public abstract class WaFansGroupCategoryHorizantalRecyclerView<M, T> extends WaHorizonalRecycleView<M, T> {

    public WaFansGroupCategoryHorizantalRecyclerView(@NonNull Context context) {
        super(context);
        int padding = UiUtils.dpToPxRounded(12);

        // A 12dp square header used as the list's leading spacer, so the first item starts 12dp
        // in.
        View headerView = new View(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(padding, padding);
        headerView.setLayoutParams(layoutParams);
        mRecycleView.setHeaderView(headerView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // The title is optional. When present it is measured with an unspecified height, and the
        // list gets the full width and a fixed 70dp, the same height as WaFansGroupCategoryItem.
        if (mTitleView != null) {
            mTitleView.measure(widthMeasureSpec, 0);
        }

        UiUtils.measureExact(mRecycleView, width, UiUtils.dpToPxRounded(70));

        int height = 0;
        height += mTitleView == null ? 0 : mTitleView.getMeasuredHeight();
        height += mRecycleView.getMeasuredHeight();
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mTitleView != null) {
            UiUtils.layoutAt(mTitleView, 0, 0);
        }
        // The list goes directly below the title, or at the top when there is none.
        UiUtils.layoutAt(mRecycleView, 0, mTitleView == null ? 0 : mTitleView.getBottom());
    }

    public void setModel(WaFansGroupPage.ClassifyGroup model) {
        // Unchecked cast: onModelChanged casts the model back to ClassifyGroup, so a
        // non-ClassifyGroup model throws ClassCastException there.
        onModelChanged((T) model);
    }

    @Override
    protected void onModelChanged(T model) {
        WaFansGroupPage.ClassifyGroup classifyGroup = (WaFansGroupPage.ClassifyGroup) model;
        ArrayList<FansGroup> unitModels = classifyGroup.groups;

        ArrayList<WaClassifyGroupView.ClassifyItemView.ItemModel> result = new ArrayList<>();

        for (int i = 0; i < unitModels.size(); i++) {
            FansGroup content = unitModels.get(i);
            WaClassifyGroupView.ClassifyItemView.ItemModel item = new WaClassifyGroupView.ClassifyItemView.ItemModel();
            item.data = content;
            result.add(item);
        }

        // Calling clear before addAll replaces the items on each rebinding instead of appending to
        // them.
        mRecycleView.getAdapter().clear();
        mRecycleView.getAdapter().addAll(result);

        Logger2.log("dev:" + model);

        // A new title view is created and set on every model change.
        final TitledItemView title = new TitledItemView(getContext());
        title.setTitle(0xFF424242, 14, classifyGroup.title);
        title.setSeeMoreTxt("查看更多");
        title.setTitleBold();
        setTitleView(title);
    }

    public static class WaFansGroupCategoryItem extends WaBaseRecycleItem {

        private View mask = new View(getContext());
        private ImageView imageView = new ImageView(getContext());
        private TextView mTextView;

        public WaFansGroupCategoryItem(Context context) {
            super(context);
            addView(imageView);

            GradientDrawable maskDrawable = new GradientDrawable();
            maskDrawable.setColor(0x59000000);
            maskDrawable.setCornerRadius(UiUtils.dpToPxRounded(6));
            mask.setBackground(maskDrawable);

            addView(mask);

            mTextView = new TextView(getContext());
            mTextView.setTextColor(Color.WHITE);
            mTextView.setTextSize(14);

            addView(mTextView);
        }

        @Override
        protected void onModelChanged(Object model) {
            // The model must be a KeyValue: the key becomes the label and the value is loaded as
            // the image URL.
            WaFansGroupPage.KeyValue element = (WaFansGroupPage.KeyValue) model;

            mTextView.setText(element.key);
            // Glide is skipped on a destroyed context; the label is still set.
            if (ClickGuard.isContextDestroyed(getContext())) {
                return;
            } else {
                Glide.with(getContext()).load(element.value).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).error(R.drawable.expert_room_default_image)).into(imageView);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The card is 120 by 70dp; the extra 8dp of measured width is empty space before the
            // next card.
            int wSize = UiUtils.dpToPxRounded(120);
            int hSize = UiUtils.dpToPxRounded(70);

            UiUtils.measureExact(imageView, wSize, hSize);
            UiUtils.measureExact(mask, wSize, hSize);
            UiUtils.measureExact(mTextView, wSize, UiUtils.dpToPxRounded(20));

            setMeasuredDimension(wSize + UiUtils.dpToPxRounded(8), hSize);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(imageView, 0, 0);
            // The mask covers the whole image, and the text sits 6dp in from the top-left corner.
            UiUtils.layoutAt(mask, 0, 0);
            UiUtils.layoutAt(mTextView, UiUtils.dpToPxRounded(6), UiUtils.dpToPxRounded(6));
        }
    }
}
