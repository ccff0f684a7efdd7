/*
 * Draws one chat-bean level as a recycler row: an outer item adds a 6dp margin on every side
 * around a 60dp-tall content box. The box shows the level number, a fixed label, the experience
 * threshold and a corner lock icon. onModelChanged pushes the model into the content box, whose
 * applyState picks the background, text color and icon from the model's state.
 */
package cn.fenbedex.talkmoment.card_feature.chatbean;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaSelfChatBeanCell extends WaBaseRecycleItem<ChatBeanModel> {

    class ContentView extends ViewGroup {
        private ImageView lockIcon;
        private TextView levelText;
        private TextView label;
        private TextView expText;

        /**
         * Content height is fixed at 60dp; the lock icon is 32dp square in the top-left corner.
         */
        private int itemHeight = UiUtils.dpToPx(60);
        private int iconSize = UiUtils.dpToPx(32);

        public ContentView(Context context) {
            super(context);

            lockIcon = new ImageView(context);
            addView(lockIcon);

            levelText = new TextView(context);
            levelText.setTextSize(24);
            levelText.getPaint().setFakeBoldText(true);
            addView(levelText);

            label = new TextView(context);
            label.setTextSize(10);
            label.setText("聊豆");
            addView(label);

            expText = new TextView(context);
            expText.setTextSize(12);
            addView(expText);
        }

        /**
         * Writes the level and the threshold prefixed with ≥, then restyles the row for its state.
         */
        public void bind(ChatBeanModel model) {
            levelText.setText(model.getLevel() + "");

            expText.setText("经验值≥" + model.getExpThreshold());
            applyState(model.getState());
        }

        private void applyState(int state) {
            int bgRes = 0;
            int color = 0;
            // Visibility is reset first because state 1 hides the icon and rows are reused.
            lockIcon.setVisibility(VISIBLE);

            // States outside 0 to 2 keep bgRes 0 and color 0, so the background is removed and the
            // texts get a fully transparent color.
            switch (state) {
                case 0: // locked
                    bgRes = R.drawable.border_cccccc_6;
                    color = 0xffcccccc;
                    lockIcon.setImageResource(R.drawable.user_chatbean_lock);
                    break;
                case 2: // unlocked
                    bgRes = R.drawable.user_chatbean_unlock_bg;
                    color = 0xff808080;
                    lockIcon.setImageResource(R.drawable.user_chatbean_unlock);
                    break;
                case 1: // highlighted, no icon
                    bgRes = R.drawable.border_ff7a00_6;
                    color = 0xffff7a00;
                    lockIcon.setVisibility(GONE);
                    break;
            }

            setBackgroundResource(bgRes);
            levelText.setTextColor(color);
            label.setTextColor(color);
            expText.setTextColor(color);
        }

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int width = MeasureSpec.getSize(widthMeasureSpec);

            final int height = itemHeight;

            UiUtils.measureExact(lockIcon, iconSize, iconSize);
            levelText.measure(0, 0);
            label.measure(0, 0);
            expText.measure(0, 0);

            setMeasuredDimension(width, height);
        }

        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            UiUtils.layoutAt(lockIcon, 0, 0);

            // Level number and label are centered as one group with a 3dp gap. For example, a
            // 100px box with a 30px number and a 20px label, with 3dp taken as 3px, gives x = (100
            // - 30 - 20 - 3) / 2 = 23, and the label at 23 + 30 + 3 = 56.
            int x = (getMeasuredWidth() - levelText.getMeasuredWidth() - label.getMeasuredWidth() - UiUtils.dpToPx(3)) / 2;
            int y = UiUtils.dpToPx(3);

            UiUtils.layoutAt(levelText, x, y);

            x += levelText.getMeasuredWidth() + UiUtils.dpToPx(3);
            // The smaller label is dropped 10dp below the number's top.
            y += UiUtils.dpToPx(10);
            UiUtils.layoutAt(label, x, y);

            // Threshold text is centered horizontally on its own, 36dp from the top.
            x = (getMeasuredWidth() - expText.getMeasuredWidth()) / 2;
            y = UiUtils.dpToPx(36);

            UiUtils.layoutAt(expText, x, y);
        }
    }

    private ContentView mContentView;

    public WaSelfChatBeanCell(@NonNull Context context) {
        super(context);

        mContentView = new ContentView(context);
        addView(mContentView);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);

        // Content is measured 12dp narrower than the cell and the cell is 12dp taller than the
        // content, and onLayout places it at (6dp, 6dp), giving an even 6dp margin; for example, a
        // 120dp cell holds a 108dp by 60dp box and is 72dp tall.
        final int margin = UiUtils.dpToPx(12);
        UiUtils.measureExact(mContentView, width - margin, 0);

        setMeasuredDimension(width, margin + mContentView.getMeasuredHeight());
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int x = UiUtils.dpToPx(6);

        final int y = UiUtils.dpToPx(6);
        UiUtils.layoutAt(mContentView, x, y);
    }

    /**
     * Rebinding touches only the content box; the outer cell's size and margin do not depend on
     * the model.
     */
    @Override protected void onModelChanged(ChatBeanModel model) {
        mContentView.bind(model);
    }
}
