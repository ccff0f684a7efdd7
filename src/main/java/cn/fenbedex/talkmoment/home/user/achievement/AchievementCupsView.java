/*
 * Shows a row of three trophy counters, gold, silver and bronze, each an icon followed by a
 * number. The row height is fixed from dp constants, and the three items share the width equally
 * between the side padding and the gaps. Tapping an item logs a statistics event and shows a toast
 * with a text for that trophy. setNumData fills the counts from a list and setTextColor recolors
 * them, but a counter still at "0" keeps its color when the requested color is 0xFF424242.
 */
package cn.fenbedex.talkmoment.home.user.achievement;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.TalkUiManager;

import java.util.ArrayList;

import unnamed.StatisticsCenter;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class AchievementCupsView extends ViewGroup {

    // 奖杯显示 view

    class CupItemView extends ViewGroup {

        private ImageView cupIcon;
        private TextView countText;

        public CupItemView(Context context,int iconResId) {
            super(context);
            // Writes the enclosing view's iconGap field, which this item's measure and layout then
            // read.
            iconGap=UiUtils.dpToPx(4);
            cupIcon=new ImageView(context);
            cupIcon.setImageResource(iconResId);
            addView(cupIcon);
            countText=new TextView(context);
            countText.setTextColor(0xFFFFFFFF);
            countText.setTextSize(20);
            countText.setText("0");
            countText.setGravity(Gravity.CENTER);
            addView(countText);
        }

        public void setCount(String s){
            countText.setText(s);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width=MeasureSpec.getSize(widthMeasureSpec);
            int height=MeasureSpec.getSize(heightMeasureSpec);
            UiUtils.measureExact(cupIcon,height,height);
            // The text gets the width left after the square icon and the gap, e.g. a 100 px wide,
            // 30 px high item with a 4 px gap leaves 66 px.
            UiUtils.measureExact(countText,width-height-iconGap,height);
            setMeasuredDimension(width,height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(cupIcon,0,0);
            int x=0+cupIcon.getMeasuredWidth()+iconGap;
            UiUtils.layoutAt(countText,x,0);
        }

        public void setCountColor(int color) {
            // A zero count ignores 0xFF424242 and keeps its current color; any other color, or any
            // non-zero count, is applied.
            if (color==0xFF424242&&countText.getText().toString().equals("0")){
                return;
            }
            countText.setTextColor(color);
        }
    }

    private CupItemView goldCup;
    private CupItemView silverCup;
    private CupItemView bronzeCup;
    private int horizontalPadding=UiUtils.dpToPx(16);
    private int cupSpacing=UiUtils.dpToPx(10);
    private int verticalPadding=UiUtils.dpToPx(13);
    private int cupHeight=UiUtils.dpToPx(30);
    private int iconGap;

    public AchievementCupsView(Context context) {
        super(context);
        goldCup=new CupItemView(context,R.drawable.gold_cup);
        goldCup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsCenter.getInstance().onEvent(getContext(),"honor_gold_click");
                TalkUiManager.getInstance().showDarkToast("累计投入时长达100小时");
            }
        });
        addView(goldCup);
        silverCup=new CupItemView(context,R.drawable.silver_cup);
        silverCup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsCenter.getInstance().onEvent(getContext(),"honor_silver_click");
                TalkUiManager.getInstance().showDarkToast("累计投入时长达10小时");
            }
        });
        addView(silverCup);
        bronzeCup=new CupItemView(context,R.drawable.bronze_cup);
        bronzeCup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsCenter.getInstance().onEvent(getContext(),"honor_copper_click");
                TalkUiManager.getInstance().showDarkToast("累计投入时长达1小时");
            }
        });
        addView(bronzeCup);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width=MeasureSpec.getSize(widthMeasureSpec);
        // The height ignores the parent spec: 30 dp of cup plus 13 dp above and below, 56 dp in
        // all.
        int height=cupHeight+verticalPadding*2;
        // Each child gets a third of what remains after both paddings and two gaps. At 1 px per
        // dp, a 360 px width gives (360 - 20 - 32) / 3 = 102 px, with integer division dropping
        // the remainder.
        int w=(width-cupSpacing*2-horizontalPadding*2)/3;
        for (int i=0;i<getChildCount();i++){
            UiUtils.measureExact(getChildAt(i),w,cupHeight);
        }
        setMeasuredDimension(width,height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed left to right in add order, gold, silver, bronze, each step adding
        // the child width and the gap.
        int x=horizontalPadding;
        int y=verticalPadding;
        for (int i=0;i<getChildCount();i++){
            View child=getChildAt(i);
            UiUtils.layoutAt(child,x,y);
            x+=child.getMeasuredWidth()+cupSpacing;
        }
    }

    /**
     * Needs at least three elements: index 0 goes to gold, 1 to silver and 2 to bronze. Each
     * element becomes text through string concatenation, so a null element shows as "null", and a
     * shorter list makes ArrayList.get throw.
     */
    public void setNumData(ArrayList dataList) {
        String str="";
        str+=dataList.get(0);
        goldCup.setCount(str);
        str="";
        str+=dataList.get(1);
        silverCup.setCount(str);
        str="";
        str+=dataList.get(2);
        bronzeCup.setCount(str);
    }

    public void setTextColor(int color) {
        goldCup.setCountColor(color);
        silverCup.setCountColor(color);
        bronzeCup.setCountColor(color);
    }
}
