/*
 * Builds a fixed-size action button from a decoration view, a white label and an optional
 * prize-pool row, with a foreground drawable over all of them. The button takes the parent's size
 * as given and measures its children with no constraint. Layout either centers the label alone or
 * centers the label and prize row together as one block. The inner row shows an amount with a bean
 * image when the amount is positive, and a fallback prompt without the bean otherwise.
 */
package cn.fenbedex.talkmoment.group.combination.activity;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class ActionButton extends FrameLayout {

    private View decorationView;
    private TextView labelView;
    private ExcitationView excitationView;

    public ActionButton(@NonNull Context context) {
        super(context);
        this.decorationView = new View(context);
        addView(decorationView);
        this.labelView = new TextView(context);
        labelView.setTextSize(17);
        labelView.setTextColor(Color.WHITE);
        addView(labelView);

        excitationView = new ExcitationView(context);
        // Starts hidden, so the label is centered alone until setHasExcitation or setExcitationNum
        // shows the row.
        excitationView.setVisibility(GONE);
        addView(excitationView);

        setForeground(getResources().getDrawable(R.drawable.action_btn_foreground));
    }

    public void setDecorationRes(int id) {
        decorationView.setBackgroundResource(id);
    }

    public void setText(String text) {
        labelView.setText(text);
        labelView.requestLayout();
    }

    public void setExcitationTextColor(int color) {
        excitationView.amountText.setTextColor(color);
    }

    public void setHasExcitation(boolean has) {
        if(has) {
            excitationView.setVisibility(VISIBLE);
        } else {
            excitationView.setVisibility(GONE);
        }
    }

    /**
     * Always makes the row visible, even for zero or negative amounts; in that case setAmount
     * shows the fallback prompt and hides the bean.
     */
    public void setExcitationNum(int num) {
        excitationView.setVisibility(VISIBLE);
        excitationView.setAmount(num);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // A spec of 0 is UNSPECIFIED mode, so each child takes its own preferred size; only this
        // view's own size follows the parent's specs, whatever their mode.
        decorationView.measure(0, 0);
        labelView.measure(0, 0);
        excitationView.measure(0, 0);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(decorationView, UiUtils.dpToPx(18), UiUtils.dpToPx(12));

        // A GONE row is skipped here, so only the label is centered.
        if(excitationView.getVisibility() == VISIBLE) {
            int labelExRadius = UiUtils.dpToPx(4);
            // Centers the label, a 4dp gap and the prize row as one block. For example, with a
            // height of 58px, a 24px label, a 4px gap and a 16px row, labelTop = (58-24-4-16)/2 =
            // 7 and the row starts at 7+24+4 = 35.
            int labelTop = (getMeasuredHeight() - labelView.getMeasuredHeight() - labelExRadius - excitationView.getMeasuredHeight()) / 2;
            UiUtils.alignHorizontally(labelView, this, labelTop);
            int excitationTop = labelTop + labelView.getMeasuredHeight() + labelExRadius;
            UiUtils.alignHorizontally(excitationView, this, excitationTop);
        } else {
            UiUtils.centerIn(labelView, this);
        }
    }

    class ExcitationView extends FrameLayout {

        private TextView amountText;
        private View beanView;
        public ExcitationView(@NonNull Context context) {
            super(context);
            amountText = new TextView(context);
            amountText.setTextSize(12);
            amountText.setTextColor(0xFF802E05);
            addView(amountText);

            beanView = new View(context);
            beanView.setBackgroundResource(R.drawable.activity_excitation_bean);
            addView(beanView);
        }

        public void setAmount(int amount) {
            // Only a positive amount shows the multiplier text and the bean. Zero or less shows
            // the prompt and hides the bean, which also removes the bean's width in onMeasure.
            if(amount > 0) {
                this.amountText.setText("奖金池 " + amount + "X");
                beanView.setVisibility(VISIBLE);
            } else {
                this.amountText.setText("去看看奖金池吧");
                beanView.setVisibility(GONE);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            amountText.measure(0, 0);
            beanView.measure(0, 0);
            int width = amountText.getMeasuredWidth();
            // beanView is measured even when GONE, so its height still counts in the max below.
            if(beanView.getVisibility() == VISIBLE) {
                width += beanView.getMeasuredWidth();
            }
            int height = Math.max(amountText.getMeasuredHeight(), beanView.getMeasuredHeight());
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            UiUtils.alignVertically(amountText, this, 0);
            // The bean starts at the text's right edge, so the two sit side by side.
            UiUtils.alignVertically(beanView, this, amountText.getRight());
        }
    }
}
