/*
 * Builds a lottery wheel by stacking a WheelView, a start-button image and a pointer mark inside a
 * RelativeLayout of fixed size. Callers fill a Config and pass it to setConfig, which copies only
 * set values to the wheel and then calls its build. Listeners and rotateTo are handed on to the
 * same wheel, which init creates in the constructor. rotateBitmaps prepares icons so that each one
 * faces its own slice.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import zmcn.fenbedex.zm.R;

public class LuckyWheelView extends RelativeLayout
{
    /**
     * Mutable fluent holder; every setter returns the same object, and build returns it unchanged.
     */
    public static final class Config
    {
        /**
         * Zero, or null for arrays and lists, means unset: setConfig skips such fields, so the
         * wheel keeps its own value.
         */
        private int type = 0;
        private int minTimes = 0;
        private int typeNum = 0;
        private int varTime = 0;
        private String deses[];
        private List<Bitmap> icons;
        private Integer colors[];
        private Integer mainImgRes = 0;
        private Integer spareRes = 0;
        private Integer huanImgRes = 0;
        private float textSize = 0;
        private int textColor = 0;

        public final Config setType(int type)
        {
            this.type = type;
            return this;
        }

        public final Config setTypeNum(int typeNum)
        {
            this.typeNum = typeNum;
            return this;
        }

        public final Config setDeses(String[] deses)
        {
            this.deses = deses;
            return this;
        }

        public final Config setIcons(List<Bitmap> icons)
        {
            this.icons = icons;
            return this;
        }

        public final Config setColors(Integer[] colors)
        {
            this.colors = colors;
            return this;
        }

        public final Config setTextSize(float textSize)
        {
            this.textSize = textSize;
            return this;
        }

        public final Config setTextColor(int textColor)
        {
            this.textColor = textColor;
            return this;
        }

        public final Config build()
        {
            return this;
        }
    }

    private int wheelSize;
    private int markSize;
    private int buttonSize;

    private WheelView wheel;
    private ImageView markView;
    private ImageView startButton;
    private Integer startImageRes;

    private RotateListener rotateListener;
    private WheelView.PrizeClickListener prizeClickListener;

    public void setRotateListener(RotateListener rotateListener)
    {
        this.wheel.setRotateListener(rotateListener);
        this.rotateListener = rotateListener;
    }

    public void setOnClickPrizeRegionListener(WheelView.PrizeClickListener prizeClickListener)
    {
        this.wheel.setOnClickPrizeRegionListener(prizeClickListener);
        this.prizeClickListener = prizeClickListener;
    }

    public LuckyWheelView(Context context)
    {
        super(context);
        this.init(context, null);
    }

    /**
     * Sizes are converted from dp: 340 for the wheel, 54 for the mark and 120 for the button. The
     * only constructor passes null attrs, so startImageRes stays null and the default drawable is
     * used.
     */
    private void init(Context context, AttributeSet attrs)
    {
        this.wheelSize = UiUtils.dpToPx(340);
        this.markSize = UiUtils.dpToPx(54);
        this.buttonSize = UiUtils.dpToPx(120);

        if (attrs != null)
        {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.LuckyWheelView);
            try
            {
                // start button image attribute
                this.startImageRes = a.getResourceId(2, 0);
            } finally
            {
                // Recycling in finally returns the TypedArray even when the read throws.
                a.recycle();
            }
        }

        // Added first, so it is drawn beneath the button and mark added after it.
        this.wheel = new WheelView(context, attrs);
        this.addView(this.wheel);

        this.startButton = new ImageView(context);
        if (startImageRes == null || startImageRes == 0)
        {
            this.startButton.setImageResource(R.drawable.start_lottery);
        } else
        {
            this.startButton.setImageResource(startImageRes);
        }
        // The button does not consume taps itself.
        this.startButton.setClickable(false);
        this.addView(this.startButton);

        this.markView = new ImageView(context);
        this.markView.setImageResource(R.drawable.lucky_mark);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(CENTER_HORIZONTAL);
        this.markView.setLayoutParams(layoutParams);
        this.addView(this.markView);
    }

    /**
     * config must be non-null. wheel.build runs even when no field was forwarded.
     */
    public void setConfig(Config config)
    {
        if (config.colors != null)
        {
            this.wheel.setColors(config.colors);
        }

        if (config.deses != null)
        {
            this.wheel.setDeses(config.deses);
        }

        if (config.huanImgRes != 0)
        {
            this.wheel.setHuanImgRes(config.huanImgRes);
        }

        if (config.icons != null)
        {
            this.wheel.setIcons(config.icons);
        }

        if (config.mainImgRes != 0)
        {
            this.wheel.setMainImgRes(config.mainImgRes);
        }

        if (config.minTimes != 0)
        {
            this.wheel.setMinTimes(config.minTimes);
        }

        if (config.textColor != 0)
        {
            this.wheel.setTextColor(config.textColor);
        }

        if (config.textSize != 0)
        {
            this.wheel.setTextSize(config.textSize);
        }

        if (config.type != 0)
        {
            this.wheel.setType(config.type);
        }

        if (config.varTime != 0)
        {
            this.wheel.setVarTime(config.varTime);
        }

        if(config.typeNum != 0){
            this.wheel.setTypeNum(config.typeNum);
        }

        this.wheel.build();
    }

    public void rotateTo(int pos)
    {
        if (this.wheel != null)
        {
            this.wheel.rotateTo(pos);
        }
    }

    /**
     * Parent measure specs are ignored; the view is always a wheelSize square and each child gets
     * an exact size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = wheelSize;
        int height = wheelSize;

        UiUtils.measureExact(this.wheel, width, height);
        UiUtils.measureExact(this.markView, markSize, markSize);
        UiUtils.measureExact(this.startButton, buttonSize, buttonSize);

        this.setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        UiUtils.layoutAt(this.wheel, 0, 0);

        // In dp, (340 - 54) / 2 = 143, which centres the mark horizontally on the top edge.
        int markX = (this.wheelSize - this.markSize) / 2;
        UiUtils.layoutAt(this.markView, markX, 0);

        // (340 - 120) / 2 = 110 on both axes puts the button in the wheel's centre.
        int buttonX = (wheelSize - buttonSize) / 2;
        int buttonY = (wheelSize - buttonSize) / 2;
        UiUtils.layoutAt(this.startButton, buttonX, buttonY);
    }

    /**
     * Rotates bitmap i by i * 360 / n degrees; with 8 icons the angles are 0, 45, …, 315. A null
     * entry is skipped but keeps its index, so later icons still get their own slot's angle and
     * the result is shorter. An empty list gives an infinite step, but the loop does not run and
     * an empty list is returned.
     */
    public static List<Bitmap> rotateBitmaps(List<Bitmap> bitmaps)
    {
        float step = (float) (360.0 / bitmaps.size());
        List<Bitmap> outs = new ArrayList<>();
        for (int i = 0; i < bitmaps.size(); i++)
        {
            Bitmap bitmap = bitmaps.get(i);
            if (bitmap == null)
            {
                continue;
            }

            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(1.0f, 1.0f);
            matrix.postRotate(i * step);

            // Each rotated copy is a new bitmap sized to the rotated bounds; a 100×100 icon at 45°
            // becomes about 141×141.
            Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
            outs.add(resizedBitmap);
        }

        return outs;
    }
}
