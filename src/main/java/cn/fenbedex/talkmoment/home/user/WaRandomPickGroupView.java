/*
 * Lists fans groups under a header container, each row showing an avatar and the group name. The
 * frame measures the header first, then gives the recycler the full width and the remaining
 * height, and lays it out at the header's bottom. A private recycler subclass keeps a reference to
 * this view so it can build every row from the view's context.
 */
package cn.fenbedex.talkmoment.home.user;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.fansgroup.AvatarView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;

import unnamed.TitleContainer;
import unnamed.UiUtils;

public class WaRandomPickGroupView extends FrameLayout {
    private TitleContainer header;
    private WaRecycleView<FansGroup> recycleView;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        // A spec of 0 is UNSPECIFIED, so the header chooses its own height, and that height sets
        // the recycler's share.
        header.measure(widthMeasureSpec, 0);
        // For example, 900px total with a 100px header gives the recycler exactly 800px.
        UiUtils.measureExact(recycleView, measuredWidth, measuredHeight - header.getMeasuredHeight());
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int i, int i1, int i2, int i3) {
        UiUtils.layoutAt(header, 0, 0);
        UiUtils.layoutAt(recycleView, 0, header.getBottom());
    }

    /**
     * The constructor is protected, so instances come from this class, its subclasses or its
     * package.
     */
    protected WaRandomPickGroupView(Context context) {
        super(context);
        header = new TitleContainer(context);
        addView(header);
        recycleView = new GroupRecycleView(this, context);
        addView(recycleView);
    }

    public static class ItemView extends WaBaseRecycleItem<FansGroup>{
        private AvatarView mAvatar;
        private TextView mTitle;

        public ItemView(@NonNull Context context) {
            super(context);
            mAvatar = new AvatarView(context);
            addView(mAvatar);

            mTitle = new TextView(context);
            mTitle.setTextColor(0xff424242);
            mTitle.setTextSize(15);
            mTitle.setSingleLine();
            mTitle.setEllipsize(TextUtils.TruncateAt.END);
            addView(mTitle);
        }

        @Override
        protected void onModelChanged(FansGroup group) {
            mAvatar.loadAvatar(group.avatar, UiUtils.dpToPxRounded(36));
            mTitle.setText(group.name);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            // Every row is 46dp tall, leaving 5dp above and below the 36dp avatar.
            int h = UiUtils.dpToPxRounded(46);

            int avatarSize = UiUtils.dpToPxRounded(36);

            UiUtils.measureSquare(mAvatar, avatarSize);
            // The title width is the row width minus the 36dp avatar, 32dp of side padding and an
            // 8dp gap. At 1px per dp, a 360px row gives 360 - 36 - 32 - 8 = 284px, and longer
            // names are ellipsized at the end.
            mTitle.measure(MeasureSpec.makeMeasureSpec(w - mAvatar.getMeasuredWidth() - UiUtils.dpToPxRounded(16 * 2)  - UiUtils.dpToPxRounded(8), MeasureSpec.EXACTLY), 0);

            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean c, int l, int t, int r, int b) {
            // alignVertically gets 16dp for the avatar and the avatar's right edge plus 8dp for
            // the title as their horizontal offsets, so the title follows the avatar.
            UiUtils.alignVertically(mAvatar, this, UiUtils.dpToPxRounded(16));
            UiUtils.alignVertically(mTitle, this, mAvatar.getRight() + UiUtils.dpToPxRounded(8));
        }
    }

    /**
     * getItemView ignores parent and viewType, so every row is an ItemView built from the owner's
     * context.
     */
    private static class GroupRecycleView extends WaRecycleView<FansGroup> {

        final WaRandomPickGroupView owner;

        GroupRecycleView(WaRandomPickGroupView view, Context context){
            super(context);
            owner = view;
        }

        @Override
        protected WaBaseRecycleItem<FansGroup> getItemView(ViewGroup parent, int viewType) {
            return new WaRandomPickGroupView.ItemView(owner.getContext());
        }
    }
}
