/*
 * Topic picker with a title, a subtitle, a topic grid and a confirm button stacked top to bottom,
 * plus a skip button near the top-right corner. The grid's selection listener restyles the confirm
 * button. Confirming, which needs a non-empty selection, or skipping stores the grid's topic
 * string in the resource registry and hands the selected list to the caller's callback. The
 * topicSource value "education" hides the title bar, shows the skip button and changes the
 * subtitle. onMeasure gives the grid whatever height the fixed parts leave, and onLayout stacks
 * the pieces to match.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import zmcn.fenbedex.zm.R;

public class TopicSelectView extends FrameLayout {

    private TitleBar2 titleBar;
    private TopicSelectView2 topicGrid;

    private TextView confirmButton;
    private String topicSource;
    private TextView skipButton;
    private TextView titleView;
    private TextView subtitleView;
    private ResultCallback resultCallback;

    private int topMargin;
    private int gapHeight;
    private int bottomMargin;
    private int skipSize;
    private int skipMargin;
    private int maxButtonWidth;
    private int buttonHeight;
    private int sideMargin;


    /**
     * topicSource must not be null, because equals is called on it here and in the listeners.
     */
    public TopicSelectView(@NonNull Context context, final String topicSource, final ResultCallback<ArrayList> resultCallback) {
        super(context);

        this.topicSource = topicSource;
        titleBar = new TitleBar2(context);
        titleBar.setEnableShadow(false);
        titleBar.setTitle("");
        titleBar.setAllBackViewColor(Color.TRANSPARENT);
        addView(titleBar);
        setBackgroundColor(0xFFF2F2F2);
        // A click listener, even an empty one, makes the view clickable, so taps on empty areas
        // are consumed here instead of reaching views underneath.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        this.resultCallback = resultCallback;

        topMargin = UiUtils.dpToPx(64);//标题
        gapHeight = UiUtils.dpToPx(46);//topView和button的空隙
        bottomMargin = UiUtils.dpToPx(30);//bottomView和bottom的间距
        skipSize = UiUtils.dpToPx(52);
        skipMargin = UiUtils.dpToPx(28);

        maxButtonWidth = UiUtils.dpToPx(270);
        buttonHeight = UiUtils.dpToPx(42);//button的高度
        sideMargin = UiUtils.dpToPx(45);

        titleView = new TextView(context);
        titleView.setTextColor(0xFF424242);
        titleView.setTextSize(30);
        titleView.setText("选择话题");
        addView(titleView);

        subtitleView = new TextView(context);
        subtitleView.setText("你提供的数据越多，你的AI就越智能");
        subtitleView.setTextColor(UiUtils.getColorCompat(R.color.c_sub_text));
        subtitleView.setTextSize(14);
        addView(subtitleView);

        skipButton = new TextView(context);
        skipButton.setText("跳过");
        skipButton.setTextColor(UiUtils.getColorCompat(R.color.c_sub_text));
        skipButton.setGravity(Gravity.CENTER);
        skipButton.setBackgroundResource(R.drawable.topic_skip_bg);
        skipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSelection();
            }
        });
        // Hidden unless topicSource is "education". Unlike confirm, skip submits even an empty
        // selection.
        skipButton.setVisibility(View.GONE);
        addView(skipButton);

        topicGrid = new TopicSelectView2(context);
        topicGrid.setSelectChangedListener(new TopicSelectView2.OnSelectChangedListener() {
            @Override
            public boolean onSelectChanged(TopicItem topic, boolean shouldSelect) {
                if (topicSource.equals("education")) {
                }

                // With nothing selected, the button text turns white, and the unselected
                // background returns only for the "education" source. With any selection, the
                // button gets dark text and the selected background.
                if (topicGrid.getSelect().isEmpty()) {
                    if (topicSource.equals("education")) {
                        confirmButton.setBackgroundResource(R.drawable.big_round_unselect_btn_bg);
                    }
                    confirmButton.setTextColor(0xFFffffff);
                } else {
                    confirmButton.setTextColor(0xFF424242);
                    confirmButton.setBackgroundResource(R.drawable.big_round_select_btn_bg);
                }
                return true;
            }
        });
        addView(topicGrid);

        confirmButton = new TextView(context);
        confirmButton.setTextSize(15);
        confirmButton.setTextColor(0xFFffffff);
        confirmButton.setText("大概喜欢这些吧");
        confirmButton.setGravity(Gravity.CENTER);
        confirmButton.setBackgroundResource(R.drawable.big_round_unselect_btn_bg);
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm does nothing until at least one topic is selected.
                if (topicGrid.getSelect().isEmpty()) {
                    return;
                }
                submitSelection();
            }
        });
        addView(confirmButton);

        // The title bar is hidden and skip shown only for this source; other sources keep the
        // defaults set above.
        if (topicSource.equals("education")) {
            titleBar.setVisibility(GONE);
            skipButton.setVisibility(VISIBLE);
            subtitleView.setText("你也可以稍后在「设置」中配置");
        }
    }

    private void submitSelection() {
        // The selection is saved as the grid's topic string before the callback receives the
        // selected list.
        ResourceRegistry.getInstance().getSelectTopics().setValue(topicGrid.getTopicString());
        if (topicSource.equals("education")) {
        } else if (topicSource.equals("setting")) {
        }

        resultCallback.onResult(topicGrid.getSelect());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        titleBar.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);

        // The skip button is measured skipSize wide and skipMargin high.
        UiUtils.measureExact(skipButton, skipSize, skipMargin);

        titleView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        subtitleView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        int contentWidth = width - sideMargin * 2;
        int buttonWidth;
        // Button width is the content width capped at maxButtonWidth: with a width of 720 and a
        // side margin of 90, the button is 540 wide whenever the cap is larger.
        if (contentWidth > maxButtonWidth) {
            buttonWidth = maxButtonWidth;
        } else {
            buttonWidth = contentWidth;
        }

        UiUtils.measureExact(confirmButton, buttonWidth, buttonHeight);

        // The grid gets the height left after the fixed parts, with one gap above it and one
        // below. Height 1920, topMargin 192, title 120, subtitle 60, button 126, bottomMargin 90
        // and gap 138 give 1056. On a short screen the result can be zero or below.
        int gridHeight = height - topMargin - titleView.getMeasuredHeight() - subtitleView.getMeasuredHeight() - buttonHeight - bottomMargin - 2 * gapHeight;

        UiUtils.measureExact(topicGrid, width, gridHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(titleBar, 0, 0);

        int x = getMeasuredWidth() - skipButton.getMeasuredWidth() - UiUtils.dpToPx(16);
        int y = UiUtils.dpToPx(36);
        UiUtils.layoutAt(skipButton, x, y);

        // Title and subtitle are centered horizontally and stacked downward from topMargin.
        x = (getMeasuredWidth() - titleView.getMeasuredWidth()) / 2;
        y = topMargin;
        UiUtils.layoutAt(titleView, x, y);

        x = (getMeasuredWidth() - subtitleView.getMeasuredWidth()) / 2;
        y += titleView.getMeasuredHeight();
        UiUtils.layoutAt(subtitleView, x, y);

        x = 0;
        y += gapHeight + subtitleView.getMeasuredHeight();
        // The grid starts one gap below the subtitle and spans the full width; with the numbers
        // above, its top is 510 and its bottom 1566.
        UiUtils.layoutAt(topicGrid, x, y);

        x = (getMeasuredWidth() - confirmButton.getMeasuredWidth()) / 2;
        // The confirm button is anchored bottomMargin above the bottom edge rather than placed
        // after the grid, which still leaves exactly one gap between them: its top is 1920 − 126 −
        // 90 = 1704, which is 138 below 1566.
        y = getMeasuredHeight() - confirmButton.getMeasuredHeight() - bottomMargin;
        UiUtils.layoutAt(confirmButton, x, y);
    }

}
