/*
 * Shows a vertical list of fan group classifications under a header that holds the auto-scrolling
 * banner and a bold ranking title. The constructor builds the list and header, resets
 * FansGroupManager's last result MD5 and starts loadGroups. loadGroups fetches the
 * classifications, numbers them from 1 in a posted task and swaps them into the list adapter.
 * setTheme stores the theme color and paints the background and banner. On each measure pass,
 * onMeasure applies colors derived from that theme to every classification title found in the
 * list.
 */
package cn.fenbedex.talkmoment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.utils.ColorUtils;
import cn.fenbedex.talkmoment.danmu.DanmuUtils;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.WaClassifyGroupView;
import cn.fenbedex.talkmoment.home.user.fansgroup.WaFansGroupPage;
import cn.fenbedex.talkmoment.widget.WaHorizonalRecycleView;

import java.util.ArrayList;

import unnamed.UiUtils;

public class FansGroupRankView extends ViewGroup {

    private WaRecycleView<WaFansGroupPage.ClassifyGroup> groupList;
    private LinearLayout headerContainer;
    private AutoScrollBanner bannerView;
    /**
     * Read in onMeasure to derive the title and see-more text colors.
     */
    int themeColor = Color.WHITE;

    public FansGroupRankView(Context context) {
        super(context);

        groupList = new WaRecycleView<WaFansGroupPage.ClassifyGroup>(getContext()) {

            @Override
            protected WaBaseRecycleItem<WaFansGroupPage.ClassifyGroup> getItemView(ViewGroup parent, int type) {
                // Because the view type is position/2, the flag is true for types 0 and 1, meaning
                // list positions 0 to 3, and false from position 4 on.
                return new WaClassifyGroupView(getContext(), type / 2 == 0);
            }

            @Override
            protected int getViewType(int position) {
                // Each pair of positions gets its own view type: positions 0 and 1 give 0, 2 and 3
                // give 1, and 4 and 5 give 2.
                return position / 2;
            }
        };

        groupList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Only classification rows get the 12dp bottom gap; the header container is not a
                // WaClassifyGroupView and gets none.
                if (view instanceof WaClassifyGroupView) {
                    outRect.set(0,0, 0, UiUtils.dpToPxRounded(12));
                }
            }
        });
        addView(groupList);

        headerContainer = new LinearLayout(getContext());
        headerContainer.setOrientation(LinearLayout.VERTICAL);
        groupList.setHeaderView(headerContainer);

        bannerView = new AutoScrollBanner(getContext());
        // The banner is 168dp high with a 16dp bottom margin. The title adds its own 16dp top
        // margin, so 32dp separate the banner from the title.
        LinearLayout.LayoutParams bannerLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiUtils.dpToPx(168));
        bannerLP.bottomMargin = UiUtils.dpToPxRounded(16);
        headerContainer.addView(bannerView, bannerLP);

        WaHorizonalRecycleView.TitledItemView title = new WaHorizonalRecycleView.TitledItemView(getContext());
        title.setTitle(0xFF424242, 18, "圈子排行榜");
        title.setPaddingVertical(UiUtils.dpToPxRounded(4));
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLp.topMargin = UiUtils.dpToPxRounded(16);
        title.setTitleBold();
        headerContainer.addView(title, titleLp);

        FansGroupManager fansGroupManager = FansGroupManager.getInstance();
        fansGroupManager.resetLastResultMd5();
        // The completion callback is empty, so this first load reports nothing back.
        loadGroups(new ErrorCallback() {
            @Override
            public void onError(Exception e) {

            }
        });


    }

    /**
     * Only the background and banner are painted here; the title colors change the next time
     * onMeasure runs.
     */
    public void setTheme(int themeColor, int flowTextCardColor) {
        this.themeColor = themeColor;
        setBackgroundColor(themeColor);
        bannerView.setBackgroundColor(themeColor);
    }

    private void loadGroups(final ErrorCallback callback) {
        FansGroupManager.loadGroupClassifications(new ResultCallback<ArrayList<WaFansGroupPage.ClassifyGroup>>() {
            @Override
            public void onResult(final ArrayList<WaFansGroupPage.ClassifyGroup> groups) {
                // A null result ends the load without posting anything, so the callback is never
                // called.
                if (groups == null) {
                    return;
                }
                // The numbering and the adapter update run inside a task posted through
                // TalkUiManager, not in the fetch callback itself.
                TalkUiManager.getInstance().post(new BaseTask() {
                    @Override
                    public void execute() {
                        // ranks start at 1
                        for (int i = 0; i < groups.size(); i ++) {
                            // Ranks follow list order: the group at index 0 gets type 1, and the
                            // one at index 4 gets type 5.
                            groups.get(i).type = i+1;
                        }
                        groupList.getAdapter().replaceWith(groups);
                        if (callback != null) {
                            callback.onError(null);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The list fills the whole view and lays out the header and rows itself.
        UiUtils.measureExact(groupList, width, height);
        setMeasuredDimension(width, height);

        // tint the section titles to match the theme
        for (View title : DanmuUtils.findAllViews(groupList, WaClassifyGroupView.TitleView.class)) {
            if (title instanceof WaClassifyGroupView.TitleView) {
                int textColor = ColorUtils.getTextColor(themeColor);
                TextView textView = ((WaClassifyGroupView.TitleView) title).getTitle();
                textView.setTextColor(textColor);

                // The see-more text gets a second color from ColorUtils.getSubTextColor. If no
                // TextView is found under the see-more view, that text keeps its color.
                View seeMoreView = DanmuUtils.findFirstView(title, WaHorizonalRecycleView.TitledItemView.SeeMoreView.class);
                View seeMoreTextView = DanmuUtils.findFirstView(seeMoreView, TextView.class);
                if (seeMoreTextView instanceof TextView) {
                    ((TextView) seeMoreTextView).setTextColor(ColorUtils.getSubTextColor(themeColor));
                }
            }
        }

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(groupList, 0, 0);
    }
}
