/*
 * Stacks two icon drawables, a normal one and a pressed one, centered in one frame and colored
 * from a single background color. setBgColorFilter tints the normal icon with the color and the
 * pressed icon with its contrast color. During a touch, the normal icon takes a blend of the color
 * with black and the pressed icon takes the darken filter; release or cancel restores the plain
 * tints. setIcons must be called before setBgColorFilter or any touch, since both read the
 * drawables.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;


public class IconToggleView extends FrameLayout{
    private ImageView normalImage;
    private ImageView pressedImage;
    private Drawable iconNormal;
    private Drawable iconPressed;
    private ColorFilter neutralFilter = ColorUtils.createDefaultDarkenFilter();
    private int bgColor;
    private int iconSizeValue;

    public IconToggleView(@NonNull Context context) {
        super(context);

        normalImage = new ImageView(context);
        this.addView(normalImage);

        pressedImage = new ImageView(context);
        this.addView(pressedImage);
    }

    public void setIcons(int iconNormal,int iconPressed){

        // mutate gives each image its own drawable state, so tinting here does not change other
        // users of the same resources.
        this.iconNormal = getResources().getDrawable(iconNormal).mutate();
        this.iconPressed = getResources().getDrawable(iconPressed).mutate();

        normalImage.setImageDrawable(this.iconNormal);
        pressedImage.setImageDrawable(this.iconPressed);
    }

    public void setIconSize(int iconSize){
        iconSizeValue = iconSize;
    }

    public void setBgColorFilter(int color){
        bgColor = color;
        iconNormal.setColorFilter(color,PorterDuff.Mode.SRC_ATOP);
        iconPressed.setColorFilter(cn.fenbedex.corelib.core.utils.ColorUtils.getContrastColor(color),PorterDuff.Mode.SRC_ATOP);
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
                int dp = ColorUtils.blendColors(bgColor, Color.BLACK, 0.2f);
                iconNormal.setColorFilter(dp,PorterDuff.Mode.SRC_ATOP);
                // neutralFilter is built once per view and used only on the pressed icon while a
                // touch is down or moving.
                iconPressed.setColorFilter(neutralFilter);

        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        int widthParam = MeasureSpec.getSize(widthMeasureSpec);
        int heightParam = MeasureSpec.getSize(heightMeasureSpec);

        // The first measure with nonzero width and height fixes a square size equal to the larger
        // of the two; for example, 48×40 gives 48×48, and later measures keep it.
        if(widthParam != 0 && heightParam != 0 && iconSizeValue == 0){
            iconSizeValue = Math.max(widthParam,heightParam);
        }

        if(iconSizeValue != 0){
            width = iconSizeValue;
            height = iconSizeValue;

            UiUtils.measureExact(normalImage,iconSizeValue,iconSizeValue);
            UiUtils.measureExact(pressedImage,iconSizeValue,iconSizeValue);
        }else{
            // Without a size, each image is measured UNSPECIFIED and the frame takes the larger
            // width and the larger height of the two; for example, 24×32 and 30×20 give 30×32.
            normalImage.measure(0,0);
            pressedImage.measure(0,0);

            width = Math.max(normalImage.getMeasuredWidth(),pressedImage.getMeasuredWidth());
            height = Math.max(normalImage.getMeasuredHeight(),pressedImage.getMeasuredHeight());
        }

        setMeasuredDimension(width,height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Both images are centered on top of each other in the measured area; the layout bounds
        // passed in are not used.
        centerView(normalImage);
        centerView(pressedImage);
    }

    private void centerView(View view){
        int x = (getMeasuredWidth() - view.getMeasuredWidth()) / 2;
        int y = (getMeasuredHeight() - view.getMeasuredHeight()) / 2;
        UiUtils.layoutAt(view,x,y);
    }
}
