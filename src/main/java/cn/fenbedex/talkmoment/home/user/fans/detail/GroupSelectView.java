/*
 * Shows a white selection panel: a top divider, a centred hint, a centred row of up to five topic
 * tags from a group, a bottom divider and a cancel button. setGroupModel fills the tags and
 * forwards a tapped tag to clickCallback. The cancel button calls cancelCallback with "cancel".
 * Both callbacks are read when the click happens, so they can be set before or after
 * setGroupModel. onMeasure and onLayout stack the parts vertically using the default padding, with
 * the cancel button pinned to the bottom.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.topic.rank.RankModel;

import unnamed.UiUtils;

/**
 选择为粉丝圈中哪个榜单打榜的面板，点击榜单或取消后回调。
 */
public class GroupSelectView extends FrameLayout{
    private FansGroup groupModel;

    private View topDivider;
    private TextView hintText;
    private TopicTagsView memberList;
    private View bottomDivider;
    private TextView cancelButton;

    private ResultCallback<RankModel> clickCallback;
    private ResultCallback<String> cancelCallback;

    public GroupSelectView(@NonNull Context context) {
        super(context);

        //需要消耗这段布局
        setClickable(true);
        setBackgroundColor(Color.WHITE);

        topDivider = new View(context);
        topDivider.setBackgroundColor(0xFFF1F3F5);
        addView(topDivider);

        hintText = new TextView(context);
        hintText.setText("请选择为哪个榜单打榜");
        hintText.setGravity(Gravity.CENTER);
        addView(hintText);

        memberList = new TopicTagsView(context, false);
        memberList.setBackgroundColor(Color.WHITE);
        memberList.setMaxChildCount(5);
        // Centres the tags within the row.
        memberList.setLayoutCenter(true);
        addView(memberList);

        bottomDivider = new View(context);
        bottomDivider.setBackgroundColor(0xFFF1F3F5);
        addView(bottomDivider);

        cancelButton = new TextView(context);
        cancelButton.setTextSize(15);
        cancelButton.setTextColor(0xFF424242);
        cancelButton.setText("取消");
        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no cancel callback set, a tap does nothing.
                if(cancelCallback != null){
                    cancelCallback.onResult("cancel");
                }
            }
        });
        addView(cancelButton);
    }

    public void setGroupModel(FansGroup group){
        groupModel = group;

        final ArrayList<RankModel> topics = FansGroupManager.parseTopicTags(group);

        memberList.setGroupModel(group);
        // Passes false where FansGroupCardView passes the user's auditor status.
        memberList.setTopics(topics, false);

        // The wrapper reads clickCallback when a tag is tapped, so a callback set later still
        // receives the click.
        memberList.setClickCallback(new ResultCallback<RankModel>() {
            @Override
            public void onResult(RankModel response) {
                if(clickCallback != null){
                    clickCallback.onResult(response);
                }
            }
        });
    }

    public void setClickCallback(ResultCallback<RankModel> callback){
        clickCallback = callback;
    }


    public void setCancelBack(ResultCallback<String> callback){
        cancelCallback = callback;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // This first padding becomes the space above the hint text.
        int height = UiUtils.getDefaultPadding();

        UiUtils.measureExact(topDivider, width, UiUtils.dpToPx(1));
        height += topDivider.getMeasuredHeight();

        UiUtils.measureExact(hintText, width, UiUtils.dpToPx(20));
        // A full padding is counted here, but layout uses only half of it; the unused space ends
        // up above the cancel button.
        height += hintText.getMeasuredHeight() + UiUtils.getDefaultPadding();

        UiUtils.measureExact(memberList, width, 0);
        // The tag row is measured at full width with an unspecified height.
        height += memberList.getMeasuredHeight() + UiUtils.getDefaultPadding() / 2;

        // The bottom divider is measured but adds nothing to the height, since it overlaps the
        // cancel button.
        UiUtils.measureExact(bottomDivider, width, UiUtils.dpToPx(1));

        UiUtils.measureExact(cancelButton, width, UiUtils.dpToPx(40));
        height += cancelButton.getMeasuredHeight();

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = 0;
        int y = 0;

        UiUtils.layoutAt(topDivider, x, y);
        // The 1 dp top divider sits inside this first padding rather than pushing the hint down.
        y += UiUtils.getDefaultPadding();
        UiUtils.layoutAt(hintText, x, y);

        y += hintText.getMeasuredHeight() + UiUtils.getDefaultPadding() / 2;
        UiUtils.layoutAt(memberList, x, y);

        // The cancel button is pinned to the bottom edge whatever the tag row's height.
        y = getMeasuredHeight() - cancelButton.getMeasuredHeight();
        UiUtils.layoutAt(cancelButton, x, y);

        // Placed at the same top as the cancel button; it is added before the button, so the
        // button draws over it.
        UiUtils.layoutAt(bottomDivider, x, y);
    }
}
