/*
 * Hosts a web page in a full-screen view, with a header bar on top and a back/forward/refresh bar
 * at the bottom, and lets the page report bind events back to the app. The constructor builds the
 * three children and then loads PAGE_URL. The WebViewClient pushes the waData JSON into the page
 * on every resource load and again when the page finishes. At finish it also calls the page's
 * search with the group name. Page scripts call onJsEvent through the wa_interface bridge, and
 * events count only while the last started URL shares PAGE_URL's host. A bind event goes to one of
 * two callbacks, depending on whether waData's bilibiliT list already holds the data. The web view
 * is destroyed when this view leaves the window.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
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

import org.json.JSONObject;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class BilibiliBindView extends FrameLayout {
    /**
     * Start page. Its host is the reference every isTrustedUrl check compares against.
     */
    private static final String PAGE_URL = "http://playground.example/bilibilitags/";
    /**
     * Written on the UI thread by onPageStarted and loadPage, and read in onJsEvent, which WebView
     * calls on its own bridge thread. It is volatile so those writes are visible there. It is true
     * only while the most recently started URL has PAGE_URL's host.
     */
    private volatile boolean trustedPage;
    private cn.fenbedex.talkmoment.framework.webview.BaseWebView webView;
    private HeaderBar titleBar;
    private NavBar navBar;
    private FansGroup group;
    /**
     * JSON sent to the page through setWaData, and also searched for an existing bilibiliT entry
     * when a bind event arrives.
     */
    private JSONObject waData;
    /**
     * Both callbacks receive the page's bind payload as onError(null, data). findBilibiliIndex
     * decides which one fires.
     */
    private ArgErrorCallback<String> existingBindCallback;
    private ArgErrorCallback<String> newBindCallback;

    @SuppressLint("JavascriptInterface")
    public BilibiliBindView(@NonNull Context context, FansGroup group, JSONObject waData, ArgErrorCallback<String> newBindCallback, ArgErrorCallback<String> existingBindCallback) {
        super(context);
        this.group = group;
        this.waData = waData;
        this.newBindCallback = newBindCallback;
        this.existingBindCallback = existingBindCallback;
        setBackgroundColor(Color.WHITE);
        // initViews must run before loadPage, because loadPage calls webView.loadUrl.
        initViews();
        loadPage(PAGE_URL);
    }

    /**
     * Compares hosts only, so scheme, port and path are ignored. Any path on PAGE_URL's host
     * passes, while a null URL fails. A URL without a host gives getHost() == null, and
     * equals(null) is false.
     */
    private static boolean isTrustedUrl(String url) {
        return url != null && Uri.parse(PAGE_URL).getHost().equals(Uri.parse(url).getHost());
    }

    private void initViews() {
        titleBar = new HeaderBar(getContext());
        titleBar.setTitle("绑定Bilibili");
        addView(titleBar);
        webView = new cn.fenbedex.talkmoment.framework.webview.BaseWebView(getContext(), null, new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Recomputed at every page start. Once navigation moves to another host, onJsEvent
                // ignores events until a page on PAGE_URL's host starts again.
                trustedPage = isTrustedUrl(url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Posted, so it runs after this callback returns. The host check reads
                // view.getUrl() at that moment, not the url argument passed in.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isTrustedUrl(view.getUrl())) {
                            return;
                        }
                        // setWaData is queued before search, so the page has the data before
                        // search runs.
                        view.loadUrl("javascript:" + waDataScript());
                        // 搜索当前团体
                        if (group != null) {
                            // Skipped when no group was given, because searchScript reads
                            // group.name.
                            view.loadUrl("javascript:" + searchScript());
                        }
                    }
                });
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                // History can change without a button click, for example when a link is followed,
                // so each resource load refreshes the back/forward dimming.
                navBar.updateButtons();
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isTrustedUrl(view.getUrl())) {
                            // Runs for each resource loaded, so the page receives waData
                            // repeatedly during a load, not only once at the end.
                            view.loadUrl("javascript:" + waDataScript());
                        }
                    }
                });
                super.onLoadResource(view, url);
            }
        });
        // Page scripts reach onJsEvent as wa_interface.onJsEvent(event, data).
        webView.addJavascriptInterface(this, "wa_interface");
        addView(webView);
        // The nav bar keeps the web view to drive goBack, goForward and reload.
        navBar = new NavBar(getContext(), webView);
        addView(navBar);
    }

    protected String searchScript() {
        // JSONObject.quote turns the stripped name into a JS string literal. For example, a group
        // named X的圈子 gives search("X");
        return "search(" + JSONObject.quote(FansTagUtils.stripCircleSuffix(group)) + ");";
    }

    protected String waDataScript() {
        // waData.toString() is a JSON object literal, so the page receives, for example,
        // setWaData({"bilibiliT":["a"]});
        return "setWaData(" + waData.toString() + ");";
    }

    @JavascriptInterface
    public void onJsEvent(String event, String data) {
        // Drops events unless the last started URL, or the latest loadPage target, shares
        // PAGE_URL's host.
        if (!trustedPage) {
            return;
        }
        // Every accepted event shows its data as a toast, not only bind events.
        TalkUiManager.getInstance().showResultToast(data);
        if (event.equals("bind")) {
            try {
                // An index of 0 or more means the exact string already sits in waData's bilibiliT
                // array, so existingBindCallback fires. An index of -1 goes to newBindCallback.
                // Any exception, such as waData having no bilibiliT array, is caught, and the
                // event then ends with no callback.
                if (findBilibiliIndex(data) >= 0) {
                    if (existingBindCallback != null) {
                        existingBindCallback.onError(null, data);
                    }
                } else {
                    if (newBindCallback != null) {
                        newBindCallback.onError(null, data);
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    protected int findBilibiliIndex(String data) {
        // Overridable hook. By default it matches the whole string against bilibiliT.
        return FansTagUtils.indexOfBilibili(waData, data);
    }

    public void loadPage(String url) {
        // Set before loading, so events are judged by the target host even before onPageStarted
        // fires.
        trustedPage = isTrustedUrl(url);
        webView.loadUrl(url);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
        // Header and nav bar are measured first so the web view gets what is left. For example, a
        // height of 1920 with a 204 header and a 132 nav bar leaves 1668.
        titleBar.measure(w, 0);
        UiUtils.measureExact(navBar, w, 0);
        UiUtils.measureExact(webView, w, h - titleBar.getMeasuredHeight() - navBar.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(titleBar, 0, 0);
        UiUtils.layoutAt(navBar, 0, getMeasuredHeight() - navBar.getMeasuredHeight());
        // The web view's top is counted up from the nav bar. It meets the header's bottom when the
        // three heights add up to the total.
        UiUtils.layoutAt(webView, 0, getMeasuredHeight() - webView.getMeasuredHeight() - navBar.getMeasuredHeight());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After destroy the web view cannot load again, so this view is not reusable once
        // detached.
        webView.destroy();
    }

    /**
     * Header whose measured height is 44dp plus the status bar height. Its children sit below the
     * status bar.
     */
    class HeaderBar extends ViewGroup {
        private ImageView backButton;
        private TextView titleView;
        private View divider;

        public HeaderBar(Context context) {
            super(context);
            setBackgroundColor(0xFFFFFFFF);
            backButton = new ImageView(getContext());
            backButton.setImageResource(R.drawable.back_left_arrow);
            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the current screen through TalkUiManager. It does not step back in
                    // web history; that is the nav bar's job.
                    TalkUiManager.getInstance().dismissCurrent();
                }
            });
            addView(backButton);
            titleView = new TextView(getContext());
            titleView.setTextSize(18);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            titleView.setTextColor(0xFF424242);
            addView(titleView);
            divider = new TextView(getContext());
            divider.setBackgroundColor(0xFFF1F3F5);
            addView(divider);
        }

        public void setTitle(String title) {
            titleView.setText(title);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = UiUtils.dpToPxRounded(44);
            UiUtils.measureExact(backButton, UiUtils.dpToPxRounded(24), h);
            UiUtils.measureExact(titleView, w, h);
            UiUtils.measureExact(divider, w, UiUtils.dpToPxRounded(1));
            // For example, 44dp at density 3 is 132px. With a 72px status bar the header measures
            // 204px.
            setMeasuredDimension(w, h + UiUtils.getStatusBarHeight());
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int h = UiUtils.dpToPxRounded(44);
            // Centres the back button in the 44dp band below the status bar. It was measured 44dp
            // tall, so the centring offset is (h - h) / 2 = 0.
            UiUtils.layoutAt(backButton, UiUtils.dpToPxRounded(16), UiUtils.getStatusBarHeight() + (h - backButton.getMeasuredHeight()) / 2);
            // The title starts 16dp to the right of the back button and spans the band's height.
            UiUtils.layoutAt(titleView, backButton.getRight() + UiUtils.dpToPxRounded(16), UiUtils.getStatusBarHeight());
            // The divider sits on the header's bottom edge.
            UiUtils.layoutAt(divider, 0, getMeasuredHeight() - divider.getMeasuredHeight());
        }
    }

    /**
     * Bottom bar with three buttons, each a fifth of the width. Back and forward are at the left,
     * refresh is flush right, and a 1dp divider runs along the top.
     */
    public class NavBar extends ViewGroup {
        private View divider;
        private ImageView backButton;
        private ImageView forwardButton;
        private ImageView refreshButton;
        private WebView webView;

        public NavBar(Context context, WebView webView) {
            super(context);
            this.webView = webView;
            setBackgroundColor(0xFFF1F3F5);
            divider = new View(getContext());
            divider.setBackgroundColor(0xFFE5E5E5);
            addView(divider);
            int pad = UiUtils.dpToPxRounded(10);
            backButton = new ImageView(getContext());
            backButton.setImageResource(R.drawable.nav_back);
            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.goBack();
                    // Refreshed right after navigating. onLoadResource refreshes it again as the
                    // new page loads.
                    updateButtons();
                }
            });
            backButton.setPadding(pad, pad, pad, pad);
            addView(backButton);
            forwardButton = new ImageView(getContext());
            forwardButton.setImageResource(R.drawable.nav_forward);
            forwardButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.goForward();
                    updateButtons();
                }
            });
            forwardButton.setPadding(pad, pad, pad, pad);
            addView(forwardButton);
            refreshButton = new ImageView(getContext());
            refreshButton.setImageResource(R.drawable.nav_refresh);
            refreshButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.reload();
                    updateButtons();
                }
            });
            refreshButton.setPadding(pad, pad, pad, pad);
            addView(refreshButton);
            updateButtons();
        }

        /**
         * Dims directions with no history to 0.4 alpha instead of disabling them. A tap still
         * reaches goBack or goForward, which do nothing without history.
         */
        public void updateButtons() {
            if (webView.canGoBack()) {
                backButton.setAlpha(1.0f);
            } else {
                backButton.setAlpha(0.4f);
            }
            if (webView.canGoForward()) {
                forwardButton.setAlpha(1.0f);
            } else {
                forwardButton.setAlpha(0.4f);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = UiUtils.dpToPxRounded(44);
            // For example, a width of 1080 gives each button 216px. The area between forward and
            // refresh stays empty.
            UiUtils.measureExact(backButton, w / 5, h);
            UiUtils.measureExact(forwardButton, w / 5, h);
            UiUtils.measureExact(refreshButton, w / 5, h);
            UiUtils.measureExact(divider, w, UiUtils.dpToPxRounded(1));
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            UiUtils.layoutAt(backButton, 0, 0);
            UiUtils.layoutAt(forwardButton, backButton.getRight(), 0);
            // Right-aligns refresh using its measured width.
            UiUtils.layoutAt(refreshButton, getMeasuredWidth() - refreshButton.getMeasuredWidth(), 0);
            // The divider overlaps the buttons' top edge. It was added first, so the buttons draw
            // over it.
            UiUtils.layoutAt(divider, 0, 0);
        }
    }
}
