/*
 * Renders one sub-task row: a small arrow and the task name on the left, and the inherited
 * titleView showing the bean reward. That reward view is orange when the task's status is 1 and
 * gray otherwise. setCurrentHeight lets TaskListView shrink the row frame by frame while
 * collapsing it; -1 keeps the normal measured height.
 */
package cn.fenbedex.talkmoment.card_feature.task;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class TaskItemView extends TitleContainer {

    private View arrowView;
    private TextView titleView2;
    private int currentHeight = -1;

    public TaskItemView(@NonNull Context context) {
        super(context);
        setBackgroundColor(0xffffffff);
        setContent(new ArrowContentView(context));
    }

    @Override
    public void setModel(TaskData model) {
        super.setModel(model);
        // The name shown is model.type, not model.title. The button text becomes, for example,
        // "+20聊豆" for 20 beans.
        setTaskInfo(model.type, model.beans);
        if(model.status == 1){
            titleView.setTextColor(0xffff7a00);
            titleView.setBackgroundResource(R.drawable.bg_task_action_orange);
        }else{
            titleView.setTextColor(0xffa6a6a6);
            titleView.setBackgroundResource(R.drawable.bg_task_action_gray);
        }
    }

    /**
     * 设置任务的名称以及完成任务获得的聊豆数量
     */
    public void setTaskInfo(String taskName, int bean){
        titleView2.setText(taskName);
        titleView2.requestLayout();
        titleView.setText("+" + bean + "聊豆");
        titleView.requestLayout();
    }

    public void setCurrentHeight(int currentHeight) {
        this.currentHeight = currentHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // When an override is set it replaces the measured height after the normal pass, so the
        // row can be squeezed below its content height.
        if(currentHeight!=-1){
            setMeasuredDimension(widthMeasureSpec, currentHeight);
        }

    }

    class ArrowContentView extends FrameLayout {

        private int arrowWidth = UiUtils.dpToPx(5);
        private int arrowHeight = UiUtils.dpToPx(7);
        private int padding = UiUtils.dpToPx(11);

        public ArrowContentView(@NonNull Context context) {
            super(context);
            arrowView = new View(context);
            arrowView.setBackgroundResource(R.drawable.sub_task_arrow);
            addView(arrowView);

            titleView2 = new TextView(context); // 子任务名称
            titleView2.setTextSize(13);
            titleView2.setTextColor(0xff424242);
            addView(titleView2);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            UiUtils.measureExact(arrowView, arrowWidth, arrowHeight);
            // The name gets the width left after the 5 dp arrow and the 11 dp gap; at density 2,
            // 600 px minus 10 and 22 gives 568 px. The row is that text's height plus 11 dp above
            // and below.
            titleView2.measure(MeasureSpec.makeMeasureSpec(width - arrowWidth - padding, MeasureSpec.EXACTLY), 0);
            setMeasuredDimension(width, titleView2.getMeasuredHeight() + padding * 2);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // The arrow sits 15 dp from the top, 4 dp lower than the text's top edge.
            UiUtils.layoutAt(arrowView, 0, padding + UiUtils.dpToPx(4));
            UiUtils.layoutAt(titleView2, arrowView.getRight() + padding, padding);
        }
    }
}
