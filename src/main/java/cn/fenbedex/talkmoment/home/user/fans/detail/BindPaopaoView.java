/*
 * Shows a full-screen screen with a title bar, a web view and a bottom navigation bar, where the
 * user picks a Paopao entry on a web search page and the result is reported through two callbacks.
 * Either constructor builds the children with setupViews and then loads a start URL. While pages
 * on a host accepted by isIqiyiPage load, the WebViewClient keeps currentUrl up to date and
 * injects a waData declaration built from jsonData, followed by the selectpaopao.js asset. That
 * script calls back into onJsEvent through the "wa_interface" bridge, where getBindIndex checks
 * the result against jsonData to pick a callback.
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

import java.net.URLEncoder;

import org.json.JSONObject;

import unnamed.AssetReader;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.framework.webview.BaseWebView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;

public class BindPaopaoView extends FrameLayout {
    /**
     * Written on the UI thread by loadUrl and the client callbacks, but read in onJsEvent, which
     * the WebView calls on its own bridge thread; volatile makes the latest write visible there.
     */
    private volatile String currentUrl;
    private BaseWebView webView;
    private TitleBar2 titleBar;
    private NavBar toolbar;

    /**
     * Set only by the search constructor and used only to build the start URL; the URL constructor
     * leaves it null.
     */
    private FansGroup fansGroupInfo;
    /**
     * Serialized into every matching page as waData and also passed to FansTagUtils.indexOfPaopao
     * to test a bind result; getPageScript calls toString on it, so it must be non-null once a
     * matching page loads.
     */
    private JSONObject jsonData;
    /**
     * Either callback may be null; onJsEvent checks each one before calling it and always passes
     * null as the first argument of onError.
     */
    private ArgErrorCallback<String> successCallback;
    private ArgErrorCallback<String> failCallback;

    /**
     * Views are built before loadUrl because loadUrl needs webView to exist.
     */
    @SuppressLint("JavascriptInterface")
    public BindPaopaoView(@NonNull Context context, FansGroup fansGroupInfo, JSONObject jsonData,
                          ArgErrorCallback<String> successCallback, ArgErrorCallback<String> failCallback) {
        super(context);
        this.fansGroupInfo = fansGroupInfo;
        this.jsonData = jsonData;
        this.successCallback = successCallback;
        this.failCallback = failCallback;
        setBackgroundColor(Color.WHITE);
        setupViews();

        // The stripped group name is URL-encoded so it arrives as a single query value; for
        // example a name "a b" becomes key=a+b.
        String encodedName = URLEncoder.encode(FansTagUtils.stripCircleSuffix(fansGroupInfo));
        String searchUrl = "http://m.iqiyi.com/search.html?source=input&key=" + encodedName;
        loadUrl(searchUrl);
    }

    /**
     * Opens a given start URL instead of a search and leaves fansGroupInfo null; scripts are still
     * injected only when a page's host passes isIqiyiPage.
     */
    public BindPaopaoView(@NonNull Context context, String url, JSONObject jsonData,
                          ArgErrorCallback<String> successCallback, ArgErrorCallback<String> failCallback) {
        super(context);
        this.jsonData = jsonData;
        this.successCallback = successCallback;
        this.failCallback = failCallback;
        setBackgroundColor(Color.WHITE);
        setupViews();
        loadUrl(url);
    }

    /**
     * toolbar is assigned after the WebView is created, and onLoadResource calls it; loading only
     * starts in the constructor's loadUrl, after this method returns, so toolbar is set by then.
     */
    private void setupViews() {
        titleBar = new TitleBar2(getContext());
        titleBar.setTitle("绑定泡泡");
        addView(titleBar);

        webView = new BaseWebView(getContext(), null, new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Tracks the page that is loading so onJsEvent can check its host even before the
                // page finishes.
                currentUrl = url;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                currentUrl = url;
                super.onPageFinished(view, url);
                // The asset is read again on every finished page, and injection is posted so it
                // runs on the view's thread after this callback returns.
                final String script = AssetReader.readAsset(view.getContext(), "selectpaopao.js");
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // The URL is read again inside the Runnable, so a page that moved to
                        // another host in the meantime gets no script. waData is loaded first so
                        // it exists before the asset script runs.
                        if (!isIqiyiPage(view.getUrl())) return;
                        view.loadUrl("javascript:" + getPageScript());
                        view.loadUrl("javascript:" + script);
                    }
                });
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                // Runs for every resource the page loads. Button alpha therefore follows history
                // changes made inside a page, and the two scripts are injected again for each
                // resource, not once per page.
                toolbar.updateButtonStates();
                final String script = AssetReader.readAsset(view.getContext(), "selectpaopao.js");
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isIqiyiPage(view.getUrl())) return;
                        view.loadUrl("javascript:" + getPageScript());
                        view.loadUrl("javascript:" + script);
                    }
                });

                super.onLoadResource(view, url);
            }
        });
        // Makes this view's @JavascriptInterface method, onJsEvent, callable from page scripts
        // under the name wa_interface.
        webView.addJavascriptInterface(this, "wa_interface");
        addView(webView);

        // NavBar holds the WebView so its buttons can drive back, forward and reload and can read
        // the history state.
        toolbar = new NavBar(getContext(), webView);
        addView(toolbar);
    }

    /**
     * The bare domain matches by equality and any subdomain by the dot-prefixed suffix, so a host
     * that only ends in the same letters with no dot before them is rejected. A null URL, or a URL
     * with no host, gives false.
     */
    private static boolean isIqiyiPage(String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        return host != null && (host.equals("iqiyi.com") || host.endsWith(".iqiyi.com"));
    }

    /**
     * Produces a JS statement such as var waData = {"k":1}; from the object's JSON text, which JS
     * reads as an object literal.
     */
    protected String getPageScript() {
        return "var waData = " + jsonData.toString() + ";";
    }

    // Called by the injected page script through "wa_interface"
    @JavascriptInterface
    public void onJsEvent(String subSite, String json) {
        if (!isIqiyiPage(currentUrl)) return;
        TalkUiManager.getInstance().showResultToast(json);
        if (subSite.equals("bind")) {
            try {
                // A non-negative index selects failCallback and a negative one selects
                // successCallback. If getBindIndex throws, the catch below ends the call and
                // neither callback runs.
                int index = getBindIndex(json);
                if (index >= 0) {
                    if (failCallback != null) {
                        failCallback.onError(null, json);
                    }
                } else {
                    if (successCallback != null) {
                        successCallback.onError(null, json);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Overridable hook that delegates the match against jsonData to FansTagUtils.indexOfPaopao;
     * onJsEvent reads only the sign of the result.
     */
    protected int getBindIndex(String data) {
        return FansTagUtils.indexOfPaopao(jsonData, data);
    }

    /**
     * currentUrl is set before loading so onJsEvent sees the target at once; onPageStarted and
     * onPageFinished later overwrite it with the URL actually loaded, including redirects.
     */
    public void loadUrl(String url) {
        currentUrl = url;
        webView.loadUrl(url);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full given size whatever the mode, then lets the title bar and nav bar set
        // their own heights and gives the web view the rest. With h = 1920 px, a 176 px title bar
        // and a 132 px nav bar, the web view is measured at 1612 px.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);

        titleBar.measure(w, 0);
        UiUtils.measureExact(toolbar, w, 0);
        UiUtils.measureExact(webView, w, h - titleBar.getMeasuredHeight() - toolbar.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The title bar is placed at the top, the nav bar at the bottom, and the web view directly
        // above the nav bar; with the numbers above its top is 1920 - 1612 - 132 = 176, the title
        // bar's bottom.
        UiUtils.layoutAt(titleBar, 0, 0);
        UiUtils.layoutAt(toolbar, 0, getMeasuredHeight() - toolbar.getMeasuredHeight());
        UiUtils.layoutAt(webView, 0, getMeasuredHeight() - webView.getMeasuredHeight() - toolbar.getMeasuredHeight());
    }

    @Override
    protected void onDetachedFromWindow() {
        // A destroyed WebView cannot be used again and webView is not recreated, so a view that
        // has been detached once should not be attached again.
        super.onDetachedFromWindow();
        webView.destroy();
    }

    /**
     * Header with a back arrow that dismisses the current screen through TalkUiManager, a title
     * and a 1 dp bottom line. It reserves the status bar height above its 44 dp row.
     */
    class TitleBar2 extends ViewGroup {
        private View bottomLine;
        private ImageView backIcon;
        private TextView titleText;

        public TitleBar2(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            backIcon = new ImageView(getContext());
            backIcon.setImageResource(R.drawable.back_left_arrow);
            backIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TalkUiManager.getInstance().dismissCurrent();
                }
            });
            addView(backIcon);

            titleText = new TextView(getContext());
            titleText.setTextSize(18);
            titleText.setGravity(Gravity.CENTER_VERTICAL);
            titleText.setTextColor(0xff424242);
            addView(titleText);

            bottomLine = new TextView(getContext());
            bottomLine.setBackgroundColor(0xfff1f3f5);
            addView(bottomLine);
        }

        public void setTitle(String title) {
            titleText.setText(title);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            // Measured height is the 44 dp row plus the status bar height. The back icon is 24 dp
            // wide and as tall as the row, and the title takes the full width.
            int h = UiUtils.dpToPxRounded(44);
            UiUtils.measureExact(backIcon, UiUtils.dpToPxRounded(24), h);
            UiUtils.measureExact(titleText, w, h);
            UiUtils.measureExact(bottomLine, w, UiUtils.dpToPxRounded(1));

            setMeasuredDimension(w, h + UiUtils.getStatusBarHeight());
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int h = UiUtils.dpToPxRounded(44);
            // The icon is centred in the row below the status bar; because it was measured at the
            // row height h, the offset (h - h) / 2 is 0. The title starts 16 dp to the right of
            // the icon's right edge.
            UiUtils.layoutAt(backIcon, UiUtils.dpToPxRounded(16), UiUtils.getStatusBarHeight() + (h - backIcon.getMeasuredHeight()) / 2);
            UiUtils.layoutAt(titleText, backIcon.getRight() + UiUtils.dpToPxRounded(16), UiUtils.getStatusBarHeight());
            UiUtils.layoutAt(bottomLine, 0, getMeasuredHeight() - bottomLine.getMeasuredHeight());
        }
    }

    /**
     * Bottom bar for the given WebView: back and forward on the left and refresh on the right,
     * each one fifth of the width, with a 1 dp divider along the top edge.
     */
    public class NavBar extends ViewGroup {
        private View divider;
        private ImageView backButton;
        private ImageView refreshButton;
        private ImageView forwardButton;

        private WebView webView;

        public NavBar(Context context, final WebView webView) {
            super(context);
            this.webView = webView;
            setBackgroundColor(0xfff1f3f5);
            divider = new View(getContext());
            divider.setBackgroundColor(0xffe5e5e5);
            addView(divider);
            int padding = UiUtils.dpToPxRounded(10);

            backButton = new ImageView(getContext());
            backButton.setImageResource(R.drawable.nav_back);
            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.goBack();
                    updateButtonStates();
                }
            });
            backButton.setPadding(padding, padding, padding, padding);
            addView(backButton);

            forwardButton = new ImageView(getContext());
            forwardButton.setImageResource(R.drawable.nav_forward);
            forwardButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.goForward();
                    updateButtonStates();
                }
            });
            forwardButton.setPadding(padding, padding, padding, padding);
            addView(forwardButton);

            refreshButton = new ImageView(getContext());
            refreshButton.setImageResource(R.drawable.nav_refresh);
            refreshButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.reload();
                    updateButtonStates();
                }
            });
            refreshButton.setPadding(padding, padding, padding, padding);
            addView(refreshButton);

            updateButtonStates();
        }

        /**
         * Dims back or forward to 0.4 alpha when the WebView has no history in that direction.
         * Both buttons keep their click listeners either way.
         */
        public void updateButtonStates() {
            if (webView.canGoBack()) {
                backButton.setAlpha(1f);
            } else {
                backButton.setAlpha(0.4f);
            }
            if (webView.canGoForward()) {
                forwardButton.setAlpha(1f);
            } else {
                forwardButton.setAlpha(0.4f);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = UiUtils.dpToPxRounded(44);

            // Integer division: a 1080 px bar gives 216 px buttons, which leaves the middle two
            // fifths empty.
            int wh = w / 5;

            UiUtils.measureExact(backButton, wh, h);
            UiUtils.measureExact(forwardButton, wh, h);
            UiUtils.measureExact(refreshButton, wh, h);
            UiUtils.measureExact(divider, w, UiUtils.dpToPxRounded(1));
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Forward starts at back's right edge, and refresh is right-aligned; the divider spans
            // the top edge.
            UiUtils.layoutAt(backButton, 0, 0);
            UiUtils.layoutAt(forwardButton, backButton.getRight(), 0);
            UiUtils.layoutAt(refreshButton, getMeasuredWidth() - refreshButton.getMeasuredWidth(), 0);
            UiUtils.layoutAt(divider, 0, 0);
        }
    }
}
