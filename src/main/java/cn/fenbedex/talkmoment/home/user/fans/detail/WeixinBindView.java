/*
 * Hosts a web page between a header (back arrow and title) and a bottom bar with back, forward and
 * refresh buttons. After each page finishes and on every resource load, it injects a line defining
 * waData from the JSON it was given, then runs the bundled selectgzh.js script. The page reports
 * choices back through the JavaScript interface named wa_interface. A "bind" event goes to one of
 * two callbacks, depending on whether the parameter is already found in waData. One constructor
 * opens a search for a keyword derived from the group name; the other opens a given URL.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URLEncoder;

import org.json.JSONObject;

import unnamed.AssetReader;
import unnamed.UiUtils;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.talkmoment.framework.webview.BaseWebView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.TalkUiManager;

import zmcn.fenbedex.zm.R;

public class WeixinBindView extends FrameLayout {

    private WebNavBar navBar;
    private HeaderBar titleBar;
    private BaseWebView webView;

    /**
     * Serialized into the page as a JavaScript variable, so it must be non-null whenever a page or
     * resource loads.
     */
    private JSONObject waData;
    /**
     * Both bind outcomes are delivered through onError, with null as the first argument and the
     * page's parameter as the second.
     */
    private ArgErrorCallback<String> newBindCallback;
    private ArgErrorCallback<String> alreadyBoundCallback;

    /**
     * The annotation silences the lint warning about addJavascriptInterface, which initViews
     * calls.
     */
    @SuppressLint("JavascriptInterface")
    public WeixinBindView(@NonNull Context context,
                          FansGroup groupModel,
                          JSONObject waData,
                          ArgErrorCallback<String> newBindCallback,
                          ArgErrorCallback<String> alreadyBoundCallback
    ) {
        super(context);
        this.waData=waData;
        this.newBindCallback = newBindCallback;
        this.alreadyBoundCallback = alreadyBoundCallback;
        setBackgroundColor(Color.WHITE);
        // initViews creates webView, so it must run before loadUrl.
        initViews();
        // The keyword is the group name with its suffix trimmed, URL-encoded for the query string;
        // for example, "Xyz的圈子" searches for "Xyz".
        loadUrl("https://weixin.sogou.com/weixinwap?query="
                + URLEncoder.encode(getGroupKeyword(groupModel))                                // 对搜索内容进行URLEncoder转码
                + "&type=1"
                + "&ie=utf8&_sug_=y&_sug_type_=&s_from=input");
    }

    public WeixinBindView(@NonNull Context context,
                          String url,
                          JSONObject waData,
                          ArgErrorCallback<String> newBindCallback,
                          ArgErrorCallback<String> alreadyBoundCallback) {
        super(context);
        this.waData=waData;
        this.newBindCallback = newBindCallback;
        this.alreadyBoundCallback = alreadyBoundCallback;

        setBackgroundColor(Color.WHITE);                                                         // 背景色改成白色
        initViews();                                                                             // 创建视图
        loadUrl(url);
    }

    private void initViews() {
        titleBar = new HeaderBar(getContext());
        titleBar.setTitle("绑定公众号");
        addView(titleBar);

        webView = new BaseWebView(getContext(), null, new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);

                // The asset is read again on every callback rather than cached.
                final String script = AssetReader.readAsset(view.getContext(), "selectgzh.js");      // AssetReader读取JS文件
                // Posting runs the injection after this callback returns. waData is defined first
                // so that selectgzh.js can read it.
                view.post(new Runnable() {                                                              // 投递到 view 的消息队列中执行
                    @Override
                    public void run() {
                        view.loadUrl("javascript:" + getWaDataScript());                        // 向网页注入 waData
                        view.loadUrl("javascript:" + script);                                   // 执行 selectgzh.js
                    }
                });

            }

            @Override
            public void onLoadResource(final WebView view, String url) {                                                    // 加载资源时同步后退、前进按钮的状态
                // navBar is assigned at the end of initViews, and loading only starts when a
                // constructor calls loadUrl after that, so it is set by the time this runs.
                navBar.updateButtons();

                // Because the injection repeats on every resource load, selectgzh.js may run many
                // times on a single page and has to tolerate being run again.
                final String script = AssetReader.readAsset(view.getContext(), "selectgzh.js");         // AssetReader读取JS文件
                view.post(new Runnable() {                                                              // 投递到 view 的消息队列中执行
                    @Override
                    public void run() {
                        view.loadUrl("javascript:" + getWaDataScript());                        // 向网页注入 waData
                        view.loadUrl("javascript:" + script);                                   // 执行 selectgzh.js
                    }
                });

                super.onLoadResource(view, url);
            }
        });

        // Passing this view exposes its @JavascriptInterface methods, here onJsEvent, to the page
        // under the name wa_interface.
        webView.addJavascriptInterface(this, "wa_interface");    // js 通过 wa_interface 调用 onJsEvent
        addView(webView);

        navBar = new WebNavBar(getContext(), webView);
        addView(navBar);
    }

    protected String getWaDataScript() {                                                          // 返回定义 waData 的脚本
        // JSONObject.toString produces JSON text, which is also a valid JavaScript object literal.
        return "var waData = " + waData.toString() + ";";
    }

    /**
     * Strips at most one suffix. "的圈子" and "的饭圈" are tested before the single "圈", so "Xyz的饭圈"
     * becomes "Xyz" rather than "Xyz的饭"; a name with none of these suffixes is returned unchanged.
     */
    private String getGroupKeyword(FansGroup groupModel) {
        String s = groupModel.name;

        if (s.endsWith("的圈子")) {
            s = s.substring(0, s.length() - 3);
        }
        else if (s.endsWith("的饭圈")) {
            s = s.substring(0, s.length() - 3);
        }
        else if (s.endsWith("圈")) {
            s = s.substring(0, s.length() - 1);
        }

        return s;
    }

    @JavascriptInterface
    public void onJsEvent(String action, String param) {                                          // 供 JS 调用

        if (action.equals("bind")) {
            try {

                // A non-negative index means the parameter is already in waData, so
                // alreadyBoundCallback gets it; otherwise newBindCallback does. Any exception from
                // the lookup or from a callback is swallowed.
                int index = this.indexOfInData(param);
                if (index >= 0) {
                    if (alreadyBoundCallback != null) {
                        alreadyBoundCallback.onError(null, param);
                    }
                }
                else {
                    if (newBindCallback != null) {
                        newBindCallback.onError(null, param);
                    }
                }
            } catch (Exception ignored) {

            }
        }
    }

    protected int indexOfInData(String param) {
        return FansTagUtils.indexOfXinbang(waData, param);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes its full size from the specs, whatever their modes.
        int w = MeasureSpec.getSize(widthMeasureSpec);                                              // 自己的宽度
        int h = MeasureSpec.getSize(heightMeasureSpec);                                             // 自己的高度

        setMeasuredDimension(w, h);

        // HeaderBar reads only the size bits of its width spec and sets its own height, so the raw
        // width works as the spec here.
        titleBar.measure(w, 0);
        UiUtils.measureExact(navBar, w, 0);
        // The web view gets whatever height is left; for example, 2000 total with a 204 header and
        // a 132 nav bar leaves 1664.
        UiUtils.measureExact(webView, w, h - titleBar.getMeasuredHeight() - navBar.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(titleBar, 0, 0);
        UiUtils.layoutAt(navBar, 0, getMeasuredHeight() - navBar.getMeasuredHeight());
        // The web view is anchored directly above the nav bar, so it meets the header only when
        // the three heights add up to the total.
        UiUtils.layoutAt(webView, 0, getMeasuredHeight() - webView.getMeasuredHeight() - navBar.getMeasuredHeight());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The WebView is destroyed on detach, so this view cannot be reused after it leaves the
        // window.
        webView.destroy();
    }

    /**
     * A 44dp bar drawn below the status bar. Its measured height includes the status-bar height,
     * and its children are offset by that amount.
     */
    class HeaderBar extends ViewGroup {

        private ImageView backIcon;
        private TextView titleText;
        private View divider;

        public HeaderBar(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);

            backIcon = new ImageView(getContext());
            backIcon.setImageResource(R.drawable.back_left_arrow);
            backIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TalkUiManager.getInstance().dismissCurrent();
                }
            });
            addView(backIcon);

            titleText = new TextView(getContext());
            titleText.setTextSize(18);
            titleText.setGravity(Gravity.CENTER_VERTICAL);
            titleText.setTextColor(0xff424242);
            addView(titleText);

            // A TextView used only as a coloured 1dp strip along the bottom edge.
            divider = new TextView(getContext());
            divider.setBackgroundColor(0xfff1f3f5);
            addView(divider);
        }

        public void setTitle(String text) {
            titleText.setText(text);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = UiUtils.dpToPxRounded(44);

            UiUtils.measureExact(backIcon, UiUtils.dpToPxRounded(24), h);
            UiUtils.measureExact(titleText, w, h);
            UiUtils.measureExact(divider, w, UiUtils.dpToPxRounded(1));

            // Reports the bar height plus the status-bar height, so the parent reserves room for
            // both.
            setMeasuredDimension(w, h + UiUtils.getStatusBarHeight());
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {

            int barHeight = UiUtils.dpToPxRounded(44);
            UiUtils.layoutAt(backIcon,
                    UiUtils.dpToPxRounded(16),
                    UiUtils.getStatusBarHeight() + (barHeight - backIcon.getMeasuredHeight()) / 2
            );
            UiUtils.layoutAt(titleText,
                    backIcon.getRight() + UiUtils.dpToPxRounded(16),
                    UiUtils.getStatusBarHeight()
            );

            UiUtils.layoutAt(divider,
                    0,
                    this.getMeasuredHeight() - divider.getMeasuredHeight()
            );
        }
    }

    /**
     * A 44dp bar whose buttons are each a fifth of its width: back and forward on the left,
     * refresh on the right, and a divider across the top edge.
     */
    public class WebNavBar extends ViewGroup {

        private ImageView backButton;
        private ImageView forwardButton;
        private ImageView refreshButton;
        private View divider;

        private WebView webView;

        public WebNavBar(Context context, WebView webView) {
            super(context);

            this.webView = webView;

            setBackgroundColor(0xfff1f3f5);

            divider = new View(getContext());
            divider.setBackgroundColor(0xffe5e5e5);
            addView(divider);

            final int padding = UiUtils.dpToPxRounded(10);

            backButton = new ImageView(getContext());
            backButton.setImageResource(R.drawable.nav_back);
            backButton.setOnClickListener(new View.OnClickListener() {                         // 后退按钮
                @Override
                public void onClick(View view) {
                    webView.goBack();
                    updateButtons();
                }
            });
            backButton.setPadding(padding, padding, padding, padding);
            addView(backButton);

            forwardButton = new ImageView(getContext());
            forwardButton.setImageResource(R.drawable.nav_forward);
            forwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {                                                  // 前进按钮
                    webView.goForward();
                    updateButtons();
                }
            });
            forwardButton.setPadding(padding, padding, padding, padding);
            addView(forwardButton);

            refreshButton = new ImageView(getContext());
            refreshButton.setImageResource(R.drawable.nav_refresh);
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {                                                    // 刷新按钮
                    webView.reload();
                    updateButtons();
                }
            });
            refreshButton.setPadding(padding, padding, padding, padding);
            addView(refreshButton);

            updateButtons();
        }

        /**
         * Each button is fully opaque when the web view can move that way, and dimmed to 0.4
         * otherwise. It is called after every button tap and on every resource load.
         */
        public void updateButtons() {
            if (webView.canGoBack()) {
                backButton.setAlpha(1.0f);
            }
            else {
                backButton.setAlpha(0.4f);
            }

            if (webView.canGoForward()) {
                forwardButton.setAlpha(1.0f);
            }
            else {
                forwardButton.setAlpha(0.4f);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = UiUtils.dpToPxRounded(44);
            // For example, a width of 1080 gives 216 per button, leaving the middle two fifths
            // empty.
            int bw = w / 5;

            UiUtils.measureExact(backButton, bw, h);
            UiUtils.measureExact(forwardButton, bw, h);
            UiUtils.measureExact(refreshButton, bw, h);
            UiUtils.measureExact(divider, w, UiUtils.dpToPxRounded(1));

            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(backButton, 0, 0);
            UiUtils.layoutAt(forwardButton, backButton.getRight(), 0);
            UiUtils.layoutAt(refreshButton, getMeasuredWidth() - refreshButton.getMeasuredWidth(), 0);

            // The divider overlaps the top edge of the buttons.
            UiUtils.layoutAt(divider, 0, 0);
        }

    }
}
