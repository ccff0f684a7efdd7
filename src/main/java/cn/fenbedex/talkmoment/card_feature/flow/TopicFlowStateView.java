/*
 * Footer-style state label for a topic flow, built from one centered TextView that shows loading,
 * custom-state, empty, login-limit or blank text. Implementing TopicFlowCallbacks brings
 * ActionCallback into scope. A tap on the text calls the registered callback when one is set and
 * the text is clickable. The state-text methods (showCurrentState, setCurrentStateText,
 * showLoading) make the text clickable, while the empty, login-limit and clear methods turn
 * clicking off. The height is fixed according to the text, not measured from the content.
 */
package cn.fenbedex.talkmoment.card_feature.flow;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.utils.ColorUtils;

import unnamed.UiUtils;

public class TopicFlowStateView extends FrameLayout implements TopicFlowCallbacks{

    private TextView textView;

    private ActionCallback actionListener;

    private String emptyText = "~我是有底线的~";

    private String loadingText = "正在加载中...";

    /**
     * Text shown by showCurrentState; it starts as the loading text and is replaced through
     * setCurrentStateText.
     */
    private String currentStateText = loadingText;

    private int height;

    public TopicFlowStateView(@NonNull Context context) {
        super(context);

        textView = new TextView(context);
        textView.setText("正在加载中...");
        textView.setGravity(Gravity.CENTER);
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no callback set, taps are ignored.
                if (null != actionListener) {
                    actionListener.onAction();
                }
            }
        });
        addView(textView);

    }


    public void setTextColor(int r,int t) {
        textView.setTextColor(ColorUtils.getColor(r));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // Only an exact match of this literal gives the tall 180dp height; every other text,
        // including an empty string, gets 48dp.
        if (textView.getText().toString().equals("期待神评出现～")){
            height = UiUtils.dpToPx(180);
        }else
        height = UiUtils.dpToPx(48);

        UiUtils.measureExact(textView, width, height);


        setMeasuredDimension(width, height);
    }

    public void showCurrentState() {
        textView.setText(currentStateText);
        textView.setClickable(true);
    }


    public void showEmptyText() {
        textView.setText(emptyText);
        textView.setClickable(false);
    }

    public void clearText(){
        textView.setText("");
        textView.setClickable(false);
    }

    public void showLoginLimit() {
        textView.setText("未登录最多查看10条，登录可查看更多");
        textView.setClickable(false);
    }

    public void setActionInterface(ActionCallback interfaces) {
        actionListener = interfaces;
    }


    /**
     * Stores the new empty text and shows it at once, but leaves clickability as it was.
     */
    public void setEmptyText(String empty) {
        emptyText = empty;
        textView.setText(empty);
    }

    public void setCurrentStateText(String state) {
        currentStateText = state;
        textView.setText(state);
        textView.setClickable(true);
    }

    /**
     * Goes through setCurrentStateText, so the loading text also becomes the current state text
     * and the view becomes clickable.
     */
    public void showLoading() {
        setCurrentStateText(loadingText);
    }

}
