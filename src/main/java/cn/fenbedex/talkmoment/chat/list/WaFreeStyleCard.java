/*
 * Hosts a view supplied by the model: setModel swaps in the model's payload as the only child, and
 * measure and layout size the card to that child. The card is as wide as its measure spec allows.
 * Its height is the child's measured height, or zero before any model is set.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.widget.FrameLayout;

import unnamed.UiUtils;

public class WaFreeStyleCard extends WaChatBasicCard{
    private FrameLayout mContent;

    public WaFreeStyleCard(Context context) {
        super(context, "free_style");
    }

    @Override
    public FrameLayout getContent() {
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        int height = 0;
        if (this.mContent != null) {
            this.mContent.measure(widthMeasureSpec, heightMeasureSpec);
            height = this.mContent.getMeasuredHeight();
        }
        this.setMeasuredDimension(width, height);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (this.mContent != null) {
            UiUtils.layoutAt(this.mContent, 0, 0);
        }
    }

    @Override
    public void setModel(ChatListModel model) {
        super.setModel(model);
        this.removeAllViews();
        // The payload must be a FrameLayout, or this cast throws; the previous child was already
        // removed above, so each model replaces the old content.
        this.mContent = (FrameLayout) model.payload;
        this.addView(this.mContent);
    }
}
