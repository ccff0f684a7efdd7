/*
 * Draws one AtMemberInfo row at a fixed height of 60dp: a round avatar loaded through Glide and
 * the nickname beside it. onModelChanged binds the text and starts the image load, and release
 * clears the avatar through ImageLoadHelper. Layout places the avatar one padding from the left
 * and the name one padding after the avatar, and centres both vertically.
 */
package cn.fenbedex.talkmoment.lab.at.atMemberList;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import unnamed.ImageLoadHelper;
import com.bumptech.glide.Glide;
import unnamed.UiUtils;
import com.bumptech.glide.request.RequestOptions;

import zmcn.fenbedex.zm.R;

public class WaAtMenberListItemView extends WaBaseRecycleItem<AtMemberInfo> {
    private ImageView mAvatar;
    /**
     * Side of the square avatar, also used as the circle-crop size so the image matches its slot.
     */
    private int mBtnSize = UiUtils.dpToPx(36);
    private TextView mName;
    private int mPadding = UiUtils.dpToPx(16);

    public WaAtMenberListItemView(@NonNull Context context) {
        super(context);
        this.mAvatar = new ImageView(context);
        this.mAvatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Placeholder shown until onModelChanged loads an avatar.
        this.mAvatar.setImageResource(R.drawable.user_empty_view);
        addView(this.mAvatar);
        this.mName = new TextView(context);
        this.mName.setTextSize(15.0f);
        this.mName.setTextColor(-12434878);
        addView(this.mName);
    }

    @Override
    protected void onModelChanged(AtMemberInfo item) {
        this.mName.setText(item.nickName);
        // The circle crop uses the same 36dp as the measured avatar slot.
        Glide.with(getContext()).load(item.avatarUrl).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).transform(new CircleCropTransformation(WaApplication.appContext, this.mBtnSize))).into(this.mAvatar);
    }

    @Override
    public void release() {
        ImageLoadHelper.clearImage(this.mAvatar);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = UiUtils.dpToPx(60);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        UiUtils.measureExact(this.mAvatar, this.mBtnSize, this.mBtnSize);
        // A spec of 0 is UNSPECIFIED in both directions, so the name takes its natural single-line
        // size.
        this.mName.measure(0, 0);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = this.mPadding;
        // Vertical centring: at density 3, (180 - 108) / 2 = 36px from the top.
        UiUtils.layoutAt(this.mAvatar, x, (getMeasuredHeight() - this.mAvatar.getMeasuredHeight()) / 2);
        // Name starts at 16 + 36 + 16 = 68dp from the left edge.
        UiUtils.layoutAt(this.mName, x + this.mAvatar.getMeasuredWidth() + this.mPadding, (getMeasuredHeight() - this.mName.getMeasuredHeight()) / 2);
    }
}
