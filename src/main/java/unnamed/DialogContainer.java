/*
 * Draws a bottom panel with a white header rounded at the top, a small grey handle and a close
 * button, with the content view below the header's first 48 dp. The panel is maxHeight tall and
 * sits at the bottom of whatever height the parent gives. getGestureArea reports the screen strip
 * above the panel plus that header band. The close button dismisses the panel through
 * TalkUiManager.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import zmcn.fenbedex.zm.R;

import cn.fenbedex.talkmoment.TalkUiManager;

public class DialogContainer extends ViewGroup {

    public View contentView;

    private int topPadding = 0;
    private int maxHeight;
    protected int titleHeight;
    protected View titleBar;
    protected View divider;
    protected ImageView closeButton;

    public DialogContainer(Context context, int maxHeight) {
        super(context);

        this.maxHeight = maxHeight;
        titleHeight = UiUtils.dpToPx(36);

        // painting
        int round = UiUtils.dpToPx(16);
        titleBar = new View(context);
        GradientDrawable topRoundGradient = new GradientDrawable();
        // Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the two top corners get the 16 dp rounding.
        topRoundGradient.setCornerRadii(new float[]{round, round, round, round, 0, 0, 0, 0});
        topRoundGradient.setColor(0xffffffff);
        titleBar.setBackground(topRoundGradient);
        addView(titleBar);

        divider = new View(getContext());
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(0xffe5e5e5);
        gd.setCornerRadius(UiUtils.dpToPx(3));
        divider.setBackground(gd);
        addView(divider);

        int buttonPadding = UiUtils.dpToPx(16);
        closeButton = new ImageView(getContext());
        closeButton.setImageResource(R.drawable.close_dialog);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TalkUiManager.getInstance().dismissHalfPanel();
            }
        });
        closeButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        addView(closeButton);
        // Being clickable, the container takes taps that land on it rather than letting them reach
        // views beneath.
        setClickable(true);
    }

    @SuppressLint("ResourceType")
    public DialogContainer(Context context) {
        // With this constructor the panel leaves 120 dp of screen above it, and topPadding records
        // that gap; the other constructor leaves topPadding at 0.
        this(context, UiUtils.getScreenHeight() - UiUtils.dpToPx(120));
        topPadding = UiUtils.dpToPx(120);
    }

    public int getTopPadding(){
        return topPadding;
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
        addView(this.contentView);
    }

    public RectF getGestureArea() {
        // The height is the screen above the panel plus 48 dp of header; with the default
        // constructor that is 120 dp + 48 dp = 168 dp from the top.
        return new RectF(0, 0, UiUtils.getScreenWidth(), UiUtils.getScreenHeight() - maxHeight + UiUtils.dpToPx(48));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        UiUtils.measureExact(contentView, width, maxHeight - UiUtils.dpToPx(48));
        UiUtils.measureExact(divider, UiUtils.dpToPx(56), UiUtils.dpToPx(6));
        UiUtils.measureSquare(closeButton, UiUtils.dpToPx(48));
        // The white title bar is as tall as the whole panel, so it also serves as the panel's
        // background behind the content.
        UiUtils.measureExact(titleBar, width, maxHeight);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(titleBar, 0, getMeasuredHeight() - titleBar.getMeasuredHeight());
        // The handle is centred horizontally 21 dp below the panel top, and the close button takes
        // the panel's top-right corner.
        UiUtils.layoutAt(divider, (getMeasuredWidth() - divider.getMeasuredWidth()) / 2, titleBar.getTop() + UiUtils.dpToPx(21));
        UiUtils.layoutAt(closeButton, getMeasuredWidth() - closeButton.getMeasuredWidth(), titleBar.getTop());
        UiUtils.layoutAt(contentView, 0, titleBar.getTop() + UiUtils.dpToPx(48));
    }

}
