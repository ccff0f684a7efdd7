/*
 * Shows up to two icons in a row, gender first and then level, both chosen by setData from a user
 * model. Measuring and layout read the views' visibility, so an icon that setData hid takes no
 * room. The height is always one icon size.
 */
package cn.fenbedex.talkmoment.home.user;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;

import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

/**
 * Badges shown after a user's name: a gender icon (hidden for gender 0) and the level icon
 * ("level" + level drawable, hidden when there is none). Its size wraps the visible icons.
 */
public class UserBadgeView extends ViewGroup {
    private ImageView genderView;
    private ImageView levelView;
    private int iconSize = UiUtils.dpToPx(14);
    private int gap = UiUtils.dpToPx(4);

    public UserBadgeView(Context context) {
        super(context);
        genderView = new ImageView(context);
        addView(genderView);
        levelView = new ImageView(context);
        levelView.setScaleType(ImageView.ScaleType.FIT_START);
        addView(levelView);
    }

    public void setData(WaUserInfoModel model) {
        // Gender 1 shows the male icon and 2 the female icon; any other value hides the gender
        // icon.
        switch (model.getGender()) {
            case 1:
                genderView.setVisibility(VISIBLE);
                genderView.setImageResource(R.drawable.gender_male);
                break;
            case 2:
                genderView.setVisibility(VISIBLE);
                genderView.setImageResource(R.drawable.gender_female);
                break;
            default:
                genderView.setVisibility(GONE);
                break;
        }
        // For level 3 the lookup name is "level3". getIdentifier returns 0 when no drawable has
        // that name, and that hides the level icon.
        int resId = getResources().getIdentifier("level" + model.getLevel(), "drawable", getContext().getPackageName());
        if (resId == 0) {
            levelView.setVisibility(GONE);
        } else {
            levelView.setVisibility(VISIBLE);
            levelView.setImageResource(resId);
        }
        // The measured width depends on which icons are visible, so a new layout pass is needed
        // after every bind.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        if (genderView.getVisibility() != GONE) {
            UiUtils.measureExact(genderView, iconSize, iconSize);
            width += iconSize;
        }
        if (levelView.getVisibility() != GONE) {
            UiUtils.measureExact(levelView, iconSize * 2, iconSize);
            // The gap is added only when the gender icon came first. With both icons shown the
            // width is 14 + 4 + 28 = 46 dp in pixels. With only the level icon it is 28 dp, and
            // with neither it is 0.
            width += (width > 0 ? gap : 0) + iconSize * 2;
        }
        setMeasuredDimension(width, iconSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = 0;
        if (genderView.getVisibility() != GONE) {
            UiUtils.layoutAt(genderView, x, 0);
            // This x includes the gap, matching the width that onMeasure added.
            x += iconSize + gap;
        }
        if (levelView.getVisibility() != GONE) {
            UiUtils.layoutAt(levelView, x, 0);
        }
    }
}
