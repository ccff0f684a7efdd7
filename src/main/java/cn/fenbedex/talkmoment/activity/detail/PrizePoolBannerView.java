/*
 * Shows a prize pool banner. A title sits at the top left and a subtitle is centered near the
 * bottom. A badge in the middle holds a "first prize" label above a row made of the number, an "X"
 * and a bean icon. setNum only changes the number text, and the banner's height is derived from
 * its width. onLayout places the badge first, then the label, then the row, because each position
 * depends on the one before it.
 */
package cn.fenbedex.talkmoment.activity.detail;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class PrizePoolBannerView extends FrameLayout {
    private TextView titleView;
    private TextView subtitleView;
    private View badgeView;
    private TextView firstPrizeView;
    private ImageView beanIcon;
    private TextView timesView;
    private TextView numberView;

    private int horizontalPadding;
    private int verticalPadding;

    public PrizePoolBannerView(@NonNull Context context) {
        super(context);

        setBackgroundResource(R.drawable.excitataion_banner_bg);

        horizontalPadding = UiUtils.dpToPx(10);
        verticalPadding = UiUtils.dpToPx(12);

        titleView = new TextView(context);
        titleView.setTextSize(14);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setText("当前奖金池");
        addView(titleView);

        subtitleView = new TextView(context);
        subtitleView.setTextColor(0xFFFFFFFF);
        subtitleView.setTextSize(12);
        subtitleView.setText("每多一个人参加，奖金池增加20聊豆");
        addView(subtitleView);

        badgeView = new View(context);
        badgeView.setBackgroundResource(R.drawable.excitation_banner_num_bg);
        addView(badgeView);

        firstPrizeView = new TextView(context);
        firstPrizeView.setTextColor(0xFFFFFFFF);
        firstPrizeView.setTextSize(12);
        firstPrizeView.setText("第一名奖励");
        firstPrizeView.setPadding(0, 0, 0, UiUtils.dpToPx(3));
        addView(firstPrizeView);

        beanIcon = new ImageView(context);
        beanIcon.setImageResource(R.drawable.activity_excitation_bean);
        addView(beanIcon);

        timesView = new TextView(context);
        timesView.setIncludeFontPadding(false);
        timesView.setTextSize(11);
        timesView.setTextColor(0xFFFFFFFF);
        timesView.setText("X");
        timesView.setPadding(UiUtils.dpToPx(5), 0, UiUtils.dpToPx(5), 0);
        addView(timesView);

        numberView = new TextView(context);
        numberView.setTextSize(18);
        numberView.setTextColor(0xFFFFFFFF);
        numberView.setIncludeFontPadding(false);
        addView(numberView);
    }

    public void setNum(int num) {
        // Shows the plain decimal form, such as "120" for 120.
        numberView.setText("" + num);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Keeps a 328:124 aspect ratio; example: a width of 984 gives a height of 372.
        int height = width * 124 / 328;

        // A spec of 0 is unspecified, so each text view takes its natural size for its text.
        titleView.measure(0, 0);

        subtitleView.measure(0, 0);
        firstPrizeView.measure(0, 0);

        UiUtils.measureExact(beanIcon, UiUtils.dpToPx(20), UiUtils.dpToPx(22));
        timesView.measure(0, 0);
        numberView.measure(0, 0);

        int numW = beanIcon.getMeasuredWidth() + timesView.getMeasuredWidth() + numberView.getMeasuredWidth();
        // The badge is as wide as the wider of the label and the icon row. Example: a 70px label
        // with a row of 60+40+80=180px gives 180.
        numW = Math.max(firstPrizeView.getMeasuredWidth(),  numW);
        // Adds 10dp on each side. The height stacks the label, the 22dp bean and 6dp above and
        // below.
        UiUtils.measureExact(badgeView, horizontalPadding * 2 + numW, firstPrizeView.getMeasuredHeight() + beanIcon.getMeasuredHeight() + UiUtils.dpToPx(6) * 2);

        setMeasuredDimension(width, height);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom){
        // The title is inset 12dp from both the top and the left edge.
        UiUtils.layoutAt(titleView, verticalPadding, verticalPadding);
        UiUtils.alignHorizontally(subtitleView, this, getMeasuredHeight() - verticalPadding - subtitleView.getMeasuredHeight());

        UiUtils.centerIn(badgeView, this);

        // The label starts 6dp below the badge's top, matching the 6dp margin added to the badge
        // height.
        UiUtils.alignHorizontally(firstPrizeView, badgeView, badgeView.getTop() + UiUtils.dpToPx(6));

        // Splits the badge width left over after the row. Example: a badge of 300 with a row of
        // 180 gives 60 on each side.
        int xPading = (badgeView.getMeasuredWidth() - beanIcon.getMeasuredWidth() - timesView.getMeasuredWidth() - numberView.getMeasuredWidth()) / 2;
        // The row reads number, X, bean. The bean sits xPading in from the badge's right edge, and
        // the number starts xPading in from the left edge.
        UiUtils.layoutAt(beanIcon, badgeView.getRight() - xPading - beanIcon.getMeasuredWidth(), firstPrizeView.getBottom());

        // With the numbers above and the badge at 0, the number runs from 60 to 140, the X from
        // 140 to 180 and the bean from 180 to 240, which ends 60 from the right edge.
        UiUtils.alignVertically(numberView, beanIcon, badgeView.getLeft() + xPading);
        UiUtils.alignVertically(timesView, beanIcon, numberView.getRight());
    }
}
