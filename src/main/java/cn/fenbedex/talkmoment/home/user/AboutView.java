/*
 * Builds an About screen with a title bar pinned at the top and a scroll view below it that holds
 * a vertical column of rows. The first row is a header showing the launcher icon and a version
 * line. Four clickable rows follow, and each opens a bundled HTML page through TalkUiManager,
 * passing the app name as the app query parameter. Measuring and layout are done by hand, and the
 * scroll view gets all the height left under the title bar.
 */
package cn.fenbedex.talkmoment.home.user;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import unnamed.ChatbotUrls;
import unnamed.DebouncedClickListener;
import unnamed.SettingItemView;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class AboutView extends FrameLayout {
    private TitleBar2 titleBar;
    private ScrollView scrollView;
    private LinearLayout itemsLayout;

    public AboutView(@NonNull Context context) {
        super(context);
        this.setBackgroundColor(UiUtils.getColorCompat(R.color.lv_bg));

        titleBar = new TitleBar2(context);
        // The title is "关于" followed by the app_name string resource.
        titleBar.setTitle("关于" + getResources().getString(R.string.app_name));
        addView(titleBar);

        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);

        // Rows appear in the order they are added, so the header must be added first to sit at the
        // top of the column.
        addItem(new AboutHeader(context));

        createMenuItem("用户协议").setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                openWebPage("file:///android_asset/userAgreement.html?app=" + getResources().getString(R.string.app_name));
            }
        });

        createMenuItem("隐私权声明").setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                openWebPage("file:///android_asset/privacyRight.html?app=" + getResources().getString(R.string.app_name));
            }
        });

        createMenuItem("知识产权声明").setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                openWebPage("file:///android_asset/intellectualProperty.html?app=" + getResources().getString(R.string.app_name));
            }
        });

        createMenuItem("免责声明").setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                openWebPage("file:///android_asset/disclaimer.html?app=" + getResources().getString(R.string.app_name));
            }
        });


        // ScrollView takes a single direct child, so every row goes into itemsLayout, which is
        // filled before it is wrapped here.
        scrollView = new ScrollView(context);
        scrollView.addView(itemsLayout);

        addView(scrollView);
    }

    private void openWebPage(String url) {
        TalkUiManager.getInstance().showWebPage(url);
    }

    private void addItem(View view) {
        // Each row spans the full width and wraps its own height.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        itemsLayout.addView(view, layoutParams);
    }

    private SettingItemView createMenuItem(String menuName) {
        // Building a row also appends it, so the order of calls sets the order on screen. The item
        // is returned so the caller can attach its click listener.
        SettingItemView item = new SettingItemView(getContext(), 0, menuName);
        addItem(item);
        return item;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // The view takes exactly the size it is offered. For example, if 1920 px is offered and
        // the title bar measures 144 px, the scroll view gets 1776 px.
        setMeasuredDimension(widthSize, heightSize);
        // The title bar has to be measured first, because the scroll view's height is derived from
        // its measured height.
        UiUtils.measureExact(titleBar, widthSize, 0);
        UiUtils.measureExact(scrollView, widthSize, heightSize - titleBar.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(titleBar, 0, 0);
        // The scroll view starts directly under the title bar.
        UiUtils.layoutAt(scrollView, 0, titleBar.getMeasuredHeight());
    }

    class AboutHeader extends FrameLayout {
        private ImageView logoImage;
        private TextView versionText;
        /**
         * The header is always 200dp tall, whatever its content measures.
         */
        private int headerHeight = UiUtils.dpToPx(200);
        private int logoWidth = UiUtils.dpToPx(64);
        private int logoHeight = UiUtils.dpToPx(64);

        public AboutHeader(@NonNull Context context) {
            super(context);

            logoImage = new ImageView(context);
            logoImage.setImageResource(R.drawable.ic_launcher_app);
            addView(logoImage);

            versionText = new TextView(context);
            versionText.setTextSize(16);
            // The label is "版本V" followed by the value that ChatbotUrls.getGroupId returns.
            versionText.setText("版本V" + ChatbotUrls.getGroupId());
            versionText.setTextColor(UiUtils.getColorCompat(R.color.theme_color));
            addView(versionText);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);

            UiUtils.measureExact(logoImage, logoWidth, logoHeight);
            // A spec of 0 means UNSPECIFIED with size 0, so the text takes its natural size, which
            // onLayout needs for centering.
            versionText.measure(0, 0);
            setMeasuredDimension(widthSize, headerHeight);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {

            int shift = UiUtils.dpToPx(7);
            int top = UiUtils.dpToPx(50);
            // The logo is centered horizontally, 50dp from the top. For example, at a width of
            // 1080 px and a density of 3, the 192 px logo gets left = (1080 - 192) / 2 = 444.
            UiUtils.layoutAt(logoImage, (getMeasuredWidth() - logoWidth) / 2, top);
            top += logoHeight;
            top += shift;
            // The text top lands at 50 + 64 + 7 = 121dp, and the text is centered using its
            // natural width.
            UiUtils.layoutAt(versionText, (getMeasuredWidth() - versionText.getMeasuredWidth()) / 2, top);

        }
    }
}
