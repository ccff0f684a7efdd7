/*
 * Two-option selector row for choosing between a theme option and a game option, with a hint line
 * under them. A click on either TypeOptionView goes through onClick into setSelectIndex, which
 * updates the selected look of both options and then reports the new index to the SelectListener,
 * if one is set. The selection is held only in selectIndex, and the options just mirror it. The
 * row has the fixed height rowHeight and centres the two fixed-size options side by side.
 */
package cn.fenbedex.talkmoment.activity;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class ActivityTypeSwitchView extends FrameLayout implements View.OnClickListener {

    private TypeOptionView themeOption;
    private TypeOptionView gameOption;
    private TextView hintView;
    private SelectListener selectListener;
    /**
     * Starts at -1 so that the constructor's setSelectIndex(0) passes the equality check and both
     * options get their first backgrounds.
     */
    private int selectIndex = -1;
    private int rowHeight = UiUtils.dpToPx(108);
    private int gap = UiUtils.dpToPx(28);

    interface SelectListener {
        public void onSelectChanged(int index);
    }

    public ActivityTypeSwitchView(@NonNull Context context) {
        super(context);

        themeOption = new TypeOptionView(context, "线上活动");
        themeOption.setOnClickListener(this);
        addView(themeOption);

        gameOption = new TypeOptionView(context, "比赛");
        // Must run before the first setOptionSelected call, because updateBackground reads
        // gameMode to pick the game drawables. Here that first call comes from setSelectIndex(0)
        // below.
        gameOption.enableGameMode();
        gameOption.setOnClickListener(this);
        addView(gameOption);

        hintView = new TextView(context);
        hintView.setTextSize(12);
        hintView.setTextColor(0xFFB3B3B3);
        hintView.setText("发起线上活动，征集大家的创意；发起比赛还可以投票哦～");
        addView(hintView);

        // No listener is set yet, so this first selection fires no callback.
        setSelectIndex(0);
    }

    /**
     * Passing the current index again does nothing and does not call the listener. Index 0 selects
     * the theme option. Any other value, not just 1, selects the game option, and selectIndex
     * keeps the value as given.
     */
    public void setSelectIndex(int index) {
        if (selectIndex == index) {
            return;
        }
        selectIndex = index;

        if (selectIndex == 0) {
            themeOption.setOptionSelected(true);
            gameOption.setOptionSelected(false);
        } else {
            themeOption.setOptionSelected(false);
            gameOption.setOptionSelected(true);
        }

        if (selectListener != null) {
            selectListener.onSelectChanged(selectIndex);
        }
    }

    public void setSelectChangedListener(SelectListener listener) {
        selectListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);

        // A zero spec is UNSPECIFIED, so each child takes its natural size.
        themeOption.measure(0, 0);
        gameOption.measure(0, 0);
        hintView.measure(0, 0);
        setMeasuredDimension(maxWidth, rowHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // Centres the pair with gap between them. At 3x density, a 1080 px row with two 450 px
        // options and an 84 px gap gives x = (1080 - 450 - 450 - 84) / 2 = 48. The game option
        // then starts at 48 + 450 + 84 = 582.
        int x = (getMeasuredWidth() - themeOption.getMeasuredWidth() - gameOption.getMeasuredWidth() - gap) / 2;
        UiUtils.layoutAt(themeOption, x, UiUtils.getDefaultPadding());

        x += themeOption.getMeasuredWidth() + gap;
        UiUtils.layoutAt(gameOption, x, UiUtils.getDefaultPadding());

        // Must come after the option layout above, because it reads the theme option's getLeft and
        // getBottom to place the hint 8 dp below it.
        UiUtils.layoutAt(hintView, themeOption.getLeft(), themeOption.getBottom() + UiUtils.dpToPx(8));
    }

    @Override
    public void onClick(View v) {
        if (v == themeOption) {
            setSelectIndex(0);
        } else if (v == gameOption) {
            setSelectIndex(1);
        }
    }

    class TypeOptionView extends FrameLayout {

        private TextView labelView;
        private View iconView;
        private boolean selected;
        private int optionWidth = UiUtils.dpToPx(150);
        private int optionHeight = UiUtils.dpToPx(56);
        private int iconSize = UiUtils.dpToPx(32);
        private boolean gameMode;

        public TypeOptionView(@NonNull Context context, String label) {
            super(context);

            labelView = new TextView(context);
            labelView.setText(label);
            labelView.setTextSize(16);
            addView(labelView);

            iconView  = new View(context);
            addView(iconView);
        }

        public void setOptionSelected(boolean select) {
            selected = select;
            updateBackground(select);
            requestLayout();
        }

        public void enableGameMode() {
            gameMode = true;
        }

        private void updateBackground(boolean select) {
            if (gameMode) {
                if (select) {
                    iconView.setBackgroundResource(R.drawable.activity_game_select_icon);
                    setBackgroundResource(R.drawable.radius_fcd0dd_ff4978_4);
                } else {
                    iconView.setBackgroundResource(R.drawable.activity_game_unselect_icon);
                    setBackgroundResource(R.drawable.radius_ffffff_4);
                }
            } else {
                if (select) {
                    iconView.setBackgroundResource(R.drawable.activity_theme_select_icon);
                    setBackgroundResource(R.drawable.radius_fce6d4_ff9b3f_4);
                } else {
                    iconView.setBackgroundResource(R.drawable.activity_theme_unselect_icon);
                    setBackgroundResource(R.drawable.radius_ffffff_4);
                }
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            labelView.measure(0, 0);
            UiUtils.measureExact(iconView, iconSize, iconSize);
            setMeasuredDimension(optionWidth, optionHeight);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Centres icon, the 5 dp gap and the label as one group. A 450 px tile with a 96 px
            // icon, a 15 px gap and a 144 px label gives x = (450 - 96 - 15 - 144) / 2 = 97, so
            // the label starts at 97 + 96 + 15 = 208.
            int x = (getMeasuredWidth() - iconSize - UiUtils.dpToPx(5) - labelView.getMeasuredWidth()) / 2;
            UiUtils.alignVertically(iconView, this, x);
            x += iconSize + UiUtils.dpToPx(5);
            UiUtils.alignVertically(labelView, this, x);
        }
    }

    public int getSelectIndex() {
        return selectIndex;
    }
}
