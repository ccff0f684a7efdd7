/*
 * Builds the header row of a task: a main title with an optional bean icon and reward count beside
 * it, a subtitle below, and the inherited titleView used as the action button. The inner
 * TaskContentView creates the text and icon views and stores them in the outer class's fields, so
 * they exist only after the constructor's setContent call. Text goes in through setTitlesAndReward
 * or setTitles. The button is set through setBlueAction or setOrangeAction, both routed through
 * setActionButton.
 */
package cn.fenbedex.talkmoment.card_feature.task;

import unnamed.StringUtils;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class TaskActionItemView extends TitleContainer {

    private TextView titleView3; // 主任务标题
    private TextView subtitleView; // 主任务副标题
    private TextView rewardView; // 完成任务获得的聊豆的数量
    private ImageView beanIcon;  // 聊豆图标

    private final int topPadding = UiUtils.dpToPxRounded(13); // 标题的上边距
    private final int iconSize = UiUtils.dpToPxRounded(16);
    private final int horizontalPadding = UiUtils.dpToPxRounded(16);
    private final int bottomPadding = UiUtils.dpToPxRounded(14); // 副标题底部的padding

    public TaskActionItemView(@NonNull Context context) {
        super(context);
        dividerView.setVisibility(VISIBLE);
        setBackgroundColor(0xffffffff);
        setContent(new TaskContentView(context));
    }

    public void hideAction() {
        dividerView.setVisibility(GONE);
    }

    public void setTitlesAndReward(String top, String bottom, int reward){
        setTitles(top, bottom);
        // A reward of 5 shows "+5" with the icon, while zero or a negative reward hides both.
        // requestLayout follows because visibility decides which children the content view
        // measures and places.
        if(reward>0){
            rewardView.setText("+" + String.valueOf(reward));
            beanIcon.setVisibility(VISIBLE);
            rewardView.setVisibility(VISIBLE);
        }else{
            beanIcon.setVisibility(GONE);
            rewardView.setVisibility(GONE);
        }
        requestLayout();
    }

    public void setTitles(String top, String bottom) {
    	// The orange color is chosen by comparing the untrimmed top text, while the trimmed text
    	// is displayed. Both arguments must be non-null.
    	if(top.equals("加入圈子")) {
    		titleView3.setTextColor(0xFFFF6627);
    	}else {
    		titleView3.setTextColor(0xff424242);
    	}
        titleView3.setText(top.trim());
        subtitleView.setText(bottom.trim());
    }

    public void setActionButton(int backgroundRes, int textColor, String title, View.OnClickListener listener) {
        // With an empty title the button is only hidden and no listener is attached. Otherwise the
        // same listener goes on the button and on the whole row, so tapping anywhere does the same
        // thing.
        if (StringUtils.isEmpty(title)) {
            titleView.setVisibility(GONE);
        } else {
            titleView.setVisibility(VISIBLE);
            titleView.setText(title);
            titleView.setTextColor(textColor);
            titleView.setBackgroundResource(backgroundRes);
            titleView.setOnClickListener(listener);
            setOnClickListener(listener);
        }
    }

    public void setBlueAction(String title, final View.OnClickListener listener) {
        // The blue variant wraps the listener in a DebouncedClickListener and accepts a null
        // listener; the orange one passes its listener through unchanged.
        setActionButton(R.drawable.bg_task_action_blue, 0xff117bfd, title, new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                if (listener == null) {
                    return;
                }
                listener.onClick(view);
            }
        });
    }

    public void setOrangeAction(String title, View.OnClickListener listener) {
        setActionButton(R.drawable.bg_task_action_orange, 0xffff7a00, title, listener);
    }

    class TaskContentView extends FrameLayout {
    	
        public TaskContentView(@NonNull Context context) {
            super(context);
            titleView3 = new TextView(getContext());
            titleView3.setTextSize(16);
            titleView3.setTextColor(0xff424242);
            titleView3.setSingleLine();
            addView(titleView3);

            subtitleView = new TextView(getContext());
            subtitleView.setTextSize(13);
            subtitleView.setTextColor(0xff807f80);
            addView(subtitleView);

            rewardView = new TextView(getContext());
            rewardView.setTextSize(14);
            rewardView.setTextColor(0xffff7a00);
            rewardView.setSingleLine();
            rewardView.setVisibility(GONE);
            addView(rewardView);
            
            beanIcon = new ImageView(getContext());
            beanIcon.setImageResource(R.drawable.task_bean);
            beanIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            beanIcon.setVisibility(GONE);
            addView(beanIcon);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Specs of 0 are UNSPECIFIED, so the title and reward take their natural sizes; only
            // the subtitle is bounded, to exactly the full width.
            titleView3.measure(0, 0);
            subtitleView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0);
            if(rewardView.getVisibility()==VISIBLE){
                rewardView.measure(0, 0);
            }
            if(beanIcon.getVisibility() == VISIBLE){
                UiUtils.measureSquare(beanIcon, UiUtils.dpToPxRounded(16));
            }

            // 计算高度
            int height = titleView3.getMeasuredHeight() + subtitleView.getMeasuredHeight() + UiUtils.dpToPxRounded(3) + UiUtils.dpToPxRounded(14) * 2;
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int height = getMeasuredHeight(); // 测量布局的高度
            UiUtils.layoutAt(titleView3, 0, topPadding);
            UiUtils.layoutAt(subtitleView, 0, height - bottomPadding - subtitleView.getMeasuredHeight());
            // The icon sits 6 dp right of the title and is centered on the title's height. The
            // reward text starts 2 dp right of the icon, so it depends on the icon being laid out;
            // setTitlesAndReward toggles both together.
            if(beanIcon.getVisibility() == VISIBLE){
                UiUtils.layoutAt(beanIcon, titleView3.getRight()+UiUtils.dpToPxRounded(6), titleView3.getTop() + (titleView3.getMeasuredHeight() - beanIcon.getMeasuredHeight())/2);
            }
            if(rewardView.getVisibility()==VISIBLE){
                UiUtils.layoutAt(rewardView, beanIcon.getRight()+UiUtils.dpToPxRounded(2), titleView3.getTop() + (titleView3.getMeasuredHeight() - rewardView.getMeasuredHeight())/2);
            }

        }
    }
}
