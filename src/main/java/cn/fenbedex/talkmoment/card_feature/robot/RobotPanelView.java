/*
 * Robot chat panel that stacks a header, cover image, overlay, message list and chat input bar,
 * and sizes and places each child itself. Touches are recorded in dispatchTouchEvent. Each size
 * change is passed to a threshold checker, and its result decides whether the input bar expands
 * and where the list scrolls. onLayout reads the bar's expanded state, so the setExpanded call
 * made in onSizeChanged takes effect on the next layout pass.
 */
package cn.fenbedex.talkmoment.card_feature.robot;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

import unnamed.ThresholdChecker;
import cn.fenbedex.talkmoment.widget.TitleBar2;
import unnamed.UiUtils;

/**
 * 机器人对话面板
 */
public class RobotPanelView extends FrameLayout implements ChatBarListener {

    /**
     * Message being replied to. When the checker triggers with scrollToReply set, the list scrolls
     * to the row after it. It is cleared whenever the checker is not triggered.
     */
    private RobotMessage replyTarget;
    /**
     * 当前消息列表
     */
    private WaRecycleView<RobotMessage> messageList;
    private WaRecycleAdapter messageAdapter;

    private ChatInputBar inputBar;

    private TitleBar2 header;
    private ImageView coverImage;

    private View overlayView;

    private boolean touching;

    /**
     * When true, a triggered size change expands the input bar and scrolls to the reply target
     * instead of to the last row.
     */
    private boolean scrollToReply;

    /**
     * Package-private so RobotRecycleView can hand it to each chat item as it binds.
     */
    RobotListener robotListener;

    private ThresholdChecker keyboardWatcher;

    protected RobotPanelView(){
        super(null);
        messageList = new RobotRecycleView(this, getContext());
        messageAdapter = messageList.getAdapter();
        addView(messageList);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // DOWN and MOVE set the flag, and UP and CANCEL clear it. Other actions leave it
        // unchanged, and every event is still passed to the superclass.
        switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                touching = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // A height spec of 0 is MeasureSpec.UNSPECIFIED with size 0, so the header and the input
        // bar choose their own heights.
        header.measure(widthMeasureSpec, 0);
        inputBar.measure(widthMeasureSpec,0);

        // The overlay gets 70% of the panel height and the cover gets half. For example, a 1000px
        // panel gives 700px and 500px.
        UiUtils.measureExact(overlayView,width,height*7/10);
        UiUtils.measureExact(coverImage,width,height/2);

        // The list fills the height above the collapsed input bar. When the bar expands, the list
        // is moved up rather than measured again.
        UiUtils.measureExact(messageList,width,height-inputBar.getMinHeight());

        setMeasuredDimension(width,height);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        keyboardWatcher.update(w,h,oldw,oldh);

        if(keyboardWatcher.isTriggered()){
            if(scrollToReply){
                inputBar.setExpanded(true);
                if(replyTarget != null){
                    messageList.scrollToPosition(messageAdapter.indexOf(replyTarget)+1);
                }
            }else{
                // Math.max guards the empty list: size 0 gives position 0 instead of -1.
                messageList.scrollToPosition(Math.max(0, messageAdapter.size() - 1));
            }

        }else{
            // Resets all reply state, so the next trigger starts with a collapsed bar and empty
            // input.
            inputBar.setExpanded(false);
            inputBar.setInput("");
            replyTarget = null;
            scrollToReply = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(header,0,0);
        UiUtils.layoutAt(coverImage,0,0);
        UiUtils.layoutAt(overlayView,0,0);

        // The bar sits flush with the bottom at its current height, and the list's bottom edge
        // meets the bar's top. For example, with height 1000, min 100, max 300 and a 900px list,
        // the list top is 0 when collapsed and -200 when expanded.
        if(inputBar.isExpanded()){
            UiUtils.layoutAt(inputBar,0,getMeasuredHeight()-inputBar.getMaxHeight());
            UiUtils.layoutAt(messageList,0,
                    getMeasuredHeight() - inputBar.getMaxHeight() - messageList.getMeasuredHeight());
        }else{
            UiUtils.layoutAt(inputBar,0,getMeasuredHeight()-inputBar.getMinHeight());
            UiUtils.layoutAt(messageList,0,
                    getMeasuredHeight() - inputBar.getMinHeight() - messageList.getMeasuredHeight());
        }
    }

}
