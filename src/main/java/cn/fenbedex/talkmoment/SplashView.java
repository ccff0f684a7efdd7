/*
 * Shows the launch screen: a full-size, center-cropped image with a channel-specific logo near the
 * bottom. On first construction it also records the channel with ChatbotUrls, stores the
 * first-start flag and initializes StatisticsCenter.
 */
package cn.fenbedex.talkmoment;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import unnamed.ChatbotUrls;
import unnamed.PreferenceStore;
import unnamed.StatisticsCenter;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class SplashView extends FrameLayout {

    private String channel;
    private ImageView background;
    private ImageView logoView;
    private int bottomOffset;
    private int iconWidth;
    private int iconHeight;


    public SplashView(@NonNull Context context) {
        super(context);

        // first launch: record the channel and initialise statistics
        PreferenceStore preferenceStore = new PreferenceStore(context, "is_first_start", 3, false);
        // The setup block runs while the stored flag is false and then stores true, so later
        // constructions skip it.
        final boolean first = preferenceStore.getBoolean();
        if (!first) {
            ChatbotUrls.setChannel(getResources().getString(R.string.channel));
            preferenceStore.saveValue(true);
            StatisticsCenter statisticsCenter = StatisticsCenter.getInstance();
            statisticsCenter.init(context);
        }

        background = new ImageView(context);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        background.setImageResource(R.drawable.flash_screen);
        addView(background);

        bottomOffset = UiUtils.dpToPx(56);

        logoView = new ImageView(context);
        channel = getResources().getString(R.string.channel);
        // Only this channel gets a logo image and size. For any other channel, iconWidth and
        // iconHeight stay 0 and the logo is measured at 0x0.
        if ("ppfirst".equals(channel)) {
            logoView.setImageResource(R.drawable.pp_assistent_logo);
            iconWidth = UiUtils.dpToPx(160);
            iconHeight = UiUtils.dpToPx(30);
        }
        addView(logoView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        UiUtils.measureExact(background, width, height);
        setMeasuredDimension(width, height);

        UiUtils.measureExact(logoView, iconWidth, iconHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(background, 0, 0);

        // The logo's bottom edge sits bottomOffset (56dp) above the view's bottom. With a
        // 1920px-high view, a 168px offset and a 90px icon, its top is at 1920-168-90 = 1662.
        UiUtils.layoutAt(logoView, (getMeasuredWidth()-logoView.getMeasuredWidth())/2, getMeasuredHeight() - bottomOffset - iconHeight);
    }
}
