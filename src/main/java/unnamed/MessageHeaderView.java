/*
 * White header bar with a section title, a search icon on the left, an action icon on the right
 * and a thin divider at the bottom. Both icons stay GONE until setMoreIcon is called. The height
 * is the status bar height plus 12dp of padding above and below a 24dp icon row. The right icon
 * runs a BaseTask supplied through setMoreRunnable, and the search icon opens a new user search
 * view each time it is tapped.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.chat.search.UserSearchView;

import zmcn.fenbedex.zm.R;

public class MessageHeaderView extends FrameLayout {

    private SectionHeaderView header;
    private ImageView moreIcon;
    private ImageView searchIcon;
    private View divider;

    /**
     * Pixel sizes are worked out once in the constructor, from dp values and the status bar
     * height.
     */
    private int iconSize;
    private int topMargin;
    private int innerPadding;
    private int sidePadding;

    /**
     * Can be null; a click on the right icon does nothing until a task is set.
     */
    private BaseTask moreAction;

    public MessageHeaderView(@NonNull Context context) {
        super(context);

        setBackgroundColor(Color.WHITE);

        iconSize = UiUtils.dpToPx(24);
        topMargin = UiUtils.getStatusBarHeight();
        innerPadding = UiUtils.dpToPx(12);
        sidePadding = UiUtils.dpToPx(16);

        header = new SectionHeaderView(context, "消息");
        addView(header);

        moreIcon = new ImageView(context);
        moreIcon.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if(moreAction != null) {
                    moreAction.execute();
                }
            }
        });
        moreIcon.setVisibility(GONE);
        addView(moreIcon);

        searchIcon = new ImageView(getContext());
        searchIcon.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {

                // A new search view is built on every tap and handed to the UI manager to show.
                UserSearchView searchView = new UserSearchView(context, false);
                TalkUiManager.getInstance().showView(searchView);
            }
        });
        searchIcon.setImageResource(R.drawable.recommend_search);
        searchIcon.setVisibility(GONE);
        addView(searchIcon);

        divider = new View(context);
        divider.setBackgroundColor(0xffe5e5e5);
        addView(divider);
    }

    public void setMoreRunnable(BaseTask runnable) {
        moreAction = runnable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);

        int wspec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        // A height spec of 0 is UNSPECIFIED, so the section header picks its own height, which
        // follows the same formula as this view.
        header.measure(wspec, 0);
        UiUtils.measureExact(moreIcon, iconSize, iconSize);
        UiUtils.measureExact(searchIcon, iconSize, iconSize);

        // Example at 3x density with a 72px status bar: 72 + 36 * 2 + 72 = 216px.
        int height = topMargin;
        height += innerPadding * 2 + iconSize;

        // The divider is half a dp tall and spans the full width.
        UiUtils.measureExact(divider, width, UiUtils.dpToPxFloat(0.5f));

        setMeasuredDimension(width , height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        int y = topMargin;

        int height = innerPadding * 2 + moreIcon.getMeasuredHeight();

        UiUtils.layoutAt(header, 0, 0);

        // Example: width 1080 at 3x density gives 1080 - 48 - 72 = 960 for the icon's left edge.
        int x = getMeasuredWidth() - sidePadding - iconSize;
        y = topMargin + innerPadding;
        UiUtils.layoutAt(moreIcon, x, y);

        x = sidePadding;
        // The search icon sits 2dp lower than the right icon.
        y = topMargin + innerPadding + UiUtils.dpToPxRounded(2);
        UiUtils.layoutAt(searchIcon, x, y);

        x = 0;
        // The divider is placed against the bottom edge of the measured height.
        y = getMeasuredHeight() - divider.getMeasuredHeight();
        UiUtils.layoutAt(divider, x, y);
    }

    /**
     * One call shows both icons; there is no way here to show only one of them.
     */
    public void setMoreIcon(int iconRes) {
        moreIcon.setImageResource(iconRes);
        moreIcon.setVisibility(VISIBLE);
        searchIcon.setVisibility(VISIBLE);
    }
}
