/*
 * Shows a profile's fans-group entry: a title with a right arrow, and beneath them a media grid of
 * the group's top posts once any arrive. bindFansGroup sets the title by comparing the uid with
 * the signed-in user's. It also starts two fetches, whose callbacks fill the grid and recolour the
 * view from the group theme, and makes the whole view open the group on tap. The grid starts GONE,
 * and measuring and layout include it only while it is VISIBLE.
 */
package cn.fenbedex.talkmoment.home.user.profile;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.corelib.core.utils.ColorUtils;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.group.ListBridge;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupMediaGrid;

import org.json.JSONArray;

import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class FansGroupEntryView extends FrameLayout {

    private TextView titleView;
    private ImageView arrowView;
    private FansGroupMediaGrid groupView;

    public FansGroupEntryView(@NonNull Context context) {
        super(context);
        titleView = new TextView(context);
        titleView.setTextColor(0xff424242);
        titleView.setTextSize(16);
        addView(titleView);
        arrowView = new ImageView(getContext());
        arrowView.setImageResource(R.drawable.arrow_right_tint_gray);
        addView(arrowView);
        groupView = new FansGroupMediaGrid(context, new ListBridge() {
            // Grid events are ignored here.
            @Override
            public void dispatchEvent(int i, Object o) {

            }
        }, false);
        groupView.setVisibility(GONE);
        addView(groupView);
    }

    public void bindFansGroup(final String groupId, int uid) {
        this.titleView.setText(uid == AppSettings.getUid() ? "我的圈子" : "TA的圈子");
        FansGroupManager.getInstance().fetchTopPosts(groupId, new ArgErrorCallback<JSONArray>() {
            @Override
            public void onError(Exception e, JSONArray mediaListModels) {
                // Both callbacks are named onError but receive the result; only the data argument
                // is checked, and the exception is ignored. With no posts the grid is reset;
                // otherwise it is shown and filled.
                if (mediaListModels == null || mediaListModels.length() == 0) {
                    groupView.reset();
                } else {
                    groupView.setVisibility(VISIBLE);
                    groupView.setDatas(mediaListModels);
                }
            }
        });
        FansGroupManager.getInstance().fetchGroupInfo(groupId, new ArgErrorCallback<FansGroup>() {
            @Override
            public void onError(Exception e, FansGroup fansGroup) {
                if (fansGroup == null) {
                    return;
                }
                // The title colour and arrow tint are both derived from the theme background, so
                // they change with it.
                int backgroundColor = fansGroup.themeModel.getBgColor();
                setBackgroundColor(backgroundColor);
                titleView.setTextColor(ColorUtils.getTextColor(backgroundColor));
                arrowView.setColorFilter(ColorUtils.getFilterColor(backgroundColor));
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FansGroupManager.getInstance().openGroupByIdDefault(getContext(), groupId);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int expectWidth = MeasureSpec.getSize(widthMeasureSpec);
        titleView.measure(0, 0);
        arrowView.measure(0, 0);
        // Height is a 14dp top margin plus the title, plus the grid when visible, plus a 16dp
        // bottom margin. Width takes the parent's size whatever its mode.
        int expectHeight = UiUtils.dpToPxRounded(14) + titleView.getMeasuredHeight();
        if (groupView.getVisibility() == VISIBLE) {
            groupView.measure(widthMeasureSpec, 0);
            expectHeight += groupView.getMeasuredHeight();
        }
        expectHeight += UiUtils.dpToPxRounded(16);
        setMeasuredDimension(expectWidth, expectHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(titleView, UiUtils.dpToPxRounded(16), UiUtils.dpToPxRounded(14));
        // The arrow is right-aligned with a 16dp margin at the title's top; the grid is centred
        // horizontally just below the title.
        UiUtils.layoutAt(arrowView, getMeasuredWidth() - UiUtils.dpToPxRounded(16) - arrowView.getMeasuredWidth(), UiUtils.dpToPxRounded(14));
        if (groupView.getVisibility() == VISIBLE) {
            UiUtils.layoutAt(groupView, ((getMeasuredWidth() - groupView.getMeasuredWidth()) / 2), titleView.getBottom());
        }
    }
}
