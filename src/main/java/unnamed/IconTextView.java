/*
 * Shows a text label centered over an icon drawable, with both colored from one background color:
 * setBgColorFilter tints the icon with that color and sets the text to a contrasting color. While
 * a touch is down or moving, dispatchTouchEvent retints the icon with a blend of that color and
 * black, and it restores the plain tint on release or cancel. setIcons has to run before
 * setBgColorFilter or any touch, since both use the icon drawable.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;


public class IconTextView extends FrameLayout{
    private TextView textView;
    private ImageView iconView;

    private Drawable icon;
    private ColorFilter neutralFilter = ColorUtils.createDefaultDarkenFilter();
    private int bgColor;
    private int iconSizeValue;

    public IconTextView(@NonNull Context context) {
        super(context);

        iconView = new ImageView(context);
        this.addView(iconView);

        textView = new TextView(this.getContext());
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(16);

        this.addView(textView);
    }

    public void setText(String str){
        textView.setText(str);
    }

    public void setIcons(int iconNormal){

        // mutate gives this view its own drawable state, so the color filters set later do not
        // affect other users of the same resource.
        this.icon = getResources().getDrawable(iconNormal).mutate();
        iconView.setImageDrawable(this.icon);
    }

    public void setIconSize(int iconSize){
        iconSizeValue = iconSize;
    }

    public void setBgColorFilter(int color){
        bgColor = color;
        icon.setColorFilter(color,PorterDuff.Mode.SRC_ATOP);
        textView.setTextColor(cn.fenbedex.corelib.core.utils.ColorUtils.getContrastColor(color));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()){
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setBgColorFilter(bgColor);
                break;

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // bgColor is blended with black at ratio 0.2 for the pressed look; the text color
                // is not changed while pressed.
                int dp = ColorUtils.blendColors(bgColor, Color.BLACK, 0.2f);
                icon.setColorFilter(dp,PorterDuff.Mode.SRC_ATOP);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        int widthParam = MeasureSpec.getSize(widthMeasureSpec);
        int heightParam = MeasureSpec.getSize(heightMeasureSpec);

        // The first measure offering nonzero width and height fixes the square size to the larger
        // of the two; for example, 48×40 gives 48×48. Later measures keep that size even if the
        // offered size changes.
        if(widthParam != 0 && heightParam != 0 && iconSizeValue == 0){
            iconSizeValue = Math.max(widthParam,heightParam);
        }

        if(iconSizeValue != 0){
            width = iconSizeValue;
            height = iconSizeValue;

            UiUtils.measureExact(iconView,iconSizeValue,iconSizeValue);
            UiUtils.measureExact(textView,iconSizeValue,iconSizeValue);
        }else{
            // Without a size, the icon is measured with zero specs, which are UNSPECIFIED, so it
            // takes its drawable's own size, and the label is sized to match the icon.
            iconView.measure(0,0);

            UiUtils.measureExact(textView,iconView.getMeasuredWidth(),iconView.getMeasuredHeight());

            width = iconView.getMeasuredWidth();
            height = iconView.getMeasuredHeight();
        }

        setMeasuredDimension(width,height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Both children are centered in the measured area; the layout bounds passed in are not
        // used.
        centerView(iconView);
        centerView(textView);
    }

    private void centerView(View view){
        int x = (getMeasuredWidth() - view.getMeasuredWidth()) / 2;
        int y = (getMeasuredHeight() - view.getMeasuredHeight()) / 2;
        UiUtils.layoutAt(view,x,y);
    }
}
