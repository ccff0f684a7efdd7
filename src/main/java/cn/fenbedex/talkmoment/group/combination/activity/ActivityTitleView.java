/*
 * Shows a title overlay for an activity card: a single-line title, ellipsized at the end, above a
 * description, with an optional state tag left of the description and an optional dark gradient
 * behind both. The parent width sets the text widths, and the height is the sum of the two text
 * heights. The description is pulled 4dp up under the title.
 */
package cn.fenbedex.talkmoment.group.combination.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import unnamed.UiUtils;

class ActivityTitleView extends FrameLayout {

    /**
     * An 8dp inset on both the left and right of the text, so it is subtracted twice from the
     * width when measuring.
     */
    private int horizontalPadding = UiUtils.dpToPx(8);
    private TextView titleText, descText;
    private View tagView;

    public ActivityTitleView(@NonNull Context context) {
        super(context);
        titleText = new TextView(context);
        titleText.setTextSize(18);
        titleText.setTextColor(Color.WHITE);
        titleText.setSingleLine();
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setPadding(UiUtils.dpToPx(4), UiUtils.dpToPx(8), UiUtils.dpToPx(3), 0);
        addView(titleText);

        descText = new TextView(context);
        descText.setTextSize(12);
        descText.setTextColor(Color.WHITE);
        descText.setPadding(UiUtils.dpToPx(4), UiUtils.dpToPx(12), UiUtils.dpToPx(4), UiUtils.dpToPx(12));
        addView(descText);

        tagView = new View(context);
        // Hidden until setTagRes is called; nothing in this class hides it again.
        tagView.setVisibility(GONE);
        addView(tagView);

        setShadowEnabled(false);
    }

    public void setShadowEnabled(boolean enabled) {
        if(enabled) {
            GradientDrawable drawable = new GradientDrawable();
            // The gradient runs from fully transparent at the top to about half-opaque black at
            // the bottom, so white text stays readable over a picture.
            drawable.setColors(new int[]{0, 0x7f000000});
            drawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
            setBackground(drawable);
        } else {
            setBackgroundColor(Color.TRANSPARENT);
        }

    }

    public void setTagRes(int resId) {
        tagView.setBackgroundResource(resId);
        tagView.setVisibility(VISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int titleWidth = MeasureSpec.makeMeasureSpec(width - horizontalPadding * 2, MeasureSpec.EXACTLY);
        titleText.measure(titleWidth, 0);

        // When the tag shows, the description loses the tag's width, so it still ends 8dp from the
        // right edge.
        if(tagView.getVisibility() == VISIBLE) {
            tagView.measure(0, 0);
            int descWidth = MeasureSpec.makeMeasureSpec(width - tagView.getMeasuredWidth() - horizontalPadding * 2, MeasureSpec.EXACTLY);
            descText.measure(descWidth, 0);
        } else{
            int descWidth = MeasureSpec.makeMeasureSpec(width - horizontalPadding * 2, MeasureSpec.EXACTLY);
            descText.measure(descWidth, 0);
        }
        // The height ignores the tag and the 4dp overlap applied in onLayout.
        setMeasuredDimension(width, titleText.getMeasuredHeight() + descText.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(titleText, horizontalPadding, UiUtils.dpToPxRounded(4));
        if(tagView.getVisibility() == VISIBLE) {
            // The description starts just after the tag and 4dp above the title's bottom; the tag
            // is then aligned against the description at the left padding.
            UiUtils.layoutAt(descText, horizontalPadding + tagView.getMeasuredWidth(), titleText.getBottom() -UiUtils.dpToPxRounded(4));
            UiUtils.alignVertically(tagView, descText, horizontalPadding);
        } else {
            UiUtils.layoutAt(descText, horizontalPadding, titleText.getBottom() - UiUtils.dpToPxRounded(4));
        }
    }

    public void setTitleAndDesc(String title, String desc) {
        titleText.setText(title);
        descText.setText(desc);
    }
}
