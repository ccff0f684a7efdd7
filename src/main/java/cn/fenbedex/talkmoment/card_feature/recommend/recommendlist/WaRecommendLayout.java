/*
 * Stacks a fixed 72 dp header above a view pager that fills the rest of the height. The pager is
 * placed 1 dp above the header's bottom and measured 1 dp taller, so it overlaps the header's last
 * dp and still reaches the bottom edge.
 */
package cn.fenbedex.talkmoment.card_feature.recommend.recommendlist;

import android.widget.FrameLayout;

import cn.fenbedex.talkmoment.framework.yang.viewpager.WaBaseViewPager;

import unnamed.UiUtils;

public class WaRecommendLayout extends FrameLayout {

    private WaBaseViewPager viewPager;
    private RecommendItemView header;
    private WaRecommendView recommendView;

    public WaRecommendView getRecommendView() {
        return recommendView;
    }

    public void setCurrentItem(int item) {
        viewPager.setCurrentItem(item);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        UiUtils.measureExact(header, width, UiUtils.dpToPxRounded(72));
        // The extra dp offsets the upward shift in onLayout; e.g. at 1 dp = 1 px, a height of 800
        // gives a 729 px pager placed at 71 and ending at 800.
        UiUtils.measureExact(viewPager, width, (height - header.getMeasuredHeight()) + UiUtils.dpToPx(1));

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int offset = 0;
        UiUtils.layoutAt(header, 0, offset);
        offset += header.getMeasuredHeight();
        UiUtils.layoutAt(viewPager, 0, offset - UiUtils.dpToPx(1));
    }

    protected WaRecommendLayout() {
        super(null);
    }
}
