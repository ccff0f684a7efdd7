/*
 * Shows a centred notice that a message was withdrawn, in place of the usual card content. The
 * constructor clears the views the base card added and installs its own tip container. setModel
 * picks between the "you withdrew" and "the other party withdrew" text from the base card's
 * avatar, request and gravity state.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.INoProGuard;

import unnamed.UiUtils;

public class WaWithdrewCard extends WaChatBasicCard implements INoProGuard {


    protected TextView mTip;
    private TipContainer mContentView;

    public WaWithdrewCard(Context context) {
        super(context, "withdrew");
        // Clears the base card's child views; getContent returns null because this card draws only
        // the tip.
        removeAllViews();
        mContentView = new TipContainer(context);
        addView(mContentView);
    }

    /**
     * Full width; height is the container's unspecified-height measurement plus 8 dp, matching the
     * 8 dp top offset used in onLayout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        int contentHeight = 0;

        if (mContentView != null){
            TipContainer containerView = mContentView;
            containerView.measure(widthMeasureSpec, 0);
            contentHeight += containerView.getMeasuredHeight() + UiUtils.dpToPxRounded(8);
        }

        setMeasuredDimension(width, contentHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (mContentView != null){
            UiUtils.layoutAt(mContentView, (getMeasuredWidth() - mContentView.getMeasuredWidth()) / 2, UiUtils.dpToPxRounded(8));
        }
    }

    @Override
    public void setModel(final ChatListModel item) {
        super.setModel(item);
        if (hasAvatar()){
            // The own-message text is used only when an avatar is present and the item is a
            // request or right-aligned; every other case shows the other party's text.
            if (isRequest() || (mStateModel != null && mStateModel.isGravityRight())){
                mTip.setText("你撤回了一条消息");
            } else {
                mTip.setText("对方撤回了一条消息");
            }
        } else {
            mTip.setText("对方撤回了一条消息");
        }
    }

    @Override
    public ViewGroup getContent() {
        return null;
    }

    class TipContainer extends FrameLayout {

        public TipContainer(Context context) {
            super(context);
            mTip = new TextView(context);
            mTip.setTextSize(12);
            mTip.setTextColor(0xffffffff);
            mTip.setEllipsize(TextUtils.TruncateAt.END);
            mTip.setPadding(UiUtils.dpToPxRounded(8), UiUtils.dpToPxRounded(4),
                    UiUtils.dpToPxRounded(8), UiUtils.dpToPxRounded(4));
            GradientDrawable bgGradientDrawable = new GradientDrawable();
            bgGradientDrawable.setColor(0x88000000);
            bgGradientDrawable.setCornerRadius(UiUtils.dpToPxRounded(24));
            mTip.setBackground(bgGradientDrawable);

            addView(mTip);
        }

        /**
         * Measures the tip with unspecified specs, so it takes its natural text size plus 8 dp and
         * 4 dp padding, and centres it within the full width.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            mTip.measure(0, 0);
            setMeasuredDimension(width, mTip.getMeasuredHeight());
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            UiUtils.centerIn(mTip, this);
        }
    }

}
