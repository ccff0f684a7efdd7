/*
 * One grid cell: a round avatar centered above a name that stays on one line and is cut off with
 * an ellipsis. A tap reports action 1 with the cell's user id. A long press reports action 2 only
 * when the logged-in uid is one of a fixed set of ids; otherwise it returns false and the press is
 * not consumed. The base item passes the model to onModelChanged, and release clears the avatar
 * image.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail.member;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import unnamed.ImageLoadHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import unnamed.UiUtils;

public class WaMemberItemView extends WaBaseRecycleItem<WaMemberData> {

    private ImageView mAvatar;
    private TextView mNameView;

    /**
     * The avatar is a fixed 44dp square; mPadding is the vertical gap between the avatar and the
     * name.
     */
    private int mAvatarSize = UiUtils.dpToPx(44);
    private int mPadding = UiUtils.dpToPx(2);
    private int mSuperFlagWidth = UiUtils.dpToPx(28);
    private int mSuperFlagHeight = UiUtils.dpToPx(18);

    public WaMemberItemView(@NonNull Context context, final WaMemberActionListener listener) {
        super(context);

        mAvatar = new ImageView(context);
        addView(mAvatar);

        mNameView = new TextView(context);
        mNameView.setTextColor(0xFF424242);
        mNameView.setTextSize(12);
        mNameView.setGravity(Gravity.CENTER);
        mNameView.setEllipsize(TextUtils.TruncateAt.END);
        mNameView.setSingleLine();
        addView(mNameView);


        setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // mModel is the model the base item last bound; the tap sends its userId.
                listener.onAction(1, mModel.userId);
            }
        });

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                // 仅这几个账号可以触发删除操作
                if (AppSettings.getUid() == 10636 || AppSettings.getUid() == 10074 || AppSettings.getUid() == 15280) {
                    // Returning true consumes the long press; for any other uid the method returns
                    // false.
                    listener.onAction(2, mModel.userId);
                    return true;
                }

                return false;
            }
        });
    }

    @Override
    protected void onModelChanged(WaMemberData waMemberData) {
        mNameView.setText(waMemberData.nickName);
        mNameView.requestLayout();

        // The name is set before this check so it still updates. The image load is skipped for a
        // destroyed context, because Glide rejects starting a load for a destroyed activity.
        if (ClickGuard.isContextDestroyed(getContext())) {
            return;
        }

        // The circle crop uses the avatar size and half of it as the radius. DiskCacheStrategy.ALL
        // caches both the source and the transformed image.
        Glide.with(getContext())
                .load(waMemberData.avatarUrl)
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .transform(new CircleCropTransformation(getContext().getApplicationContext(), mAvatarSize, mAvatarSize / 2)))
                .into(mAvatar);

    }

    @Override
    public void release() {
        super.release();
        // Clearing the image lets a released cell drop its avatar load and bitmap.
        ImageLoadHelper.clearImage(mAvatar);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The name may take at most the cell width. The height is avatar + 2dp + name height.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        UiUtils.measureExact(mAvatar, mAvatarSize, mAvatarSize);
        mNameView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), 0);
        setMeasuredDimension(width, mAvatarSize + mPadding + mNameView.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Both children are centered horizontally; for example, a 100px-wide cell with a 44px
        // avatar puts the avatar's left edge at 28.
        UiUtils.layoutAt(mAvatar, (getMeasuredWidth() - mAvatarSize) / 2, 0);
        UiUtils.layoutAt(mNameView, (getMeasuredWidth() - mNameView.getMeasuredWidth()) / 2, mAvatar.getBottom() + mPadding);
    }

}
