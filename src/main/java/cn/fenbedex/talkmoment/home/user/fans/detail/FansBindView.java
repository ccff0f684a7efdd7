/*
 * Hosts a web page in a screen with a title bar on top, the WebView in the middle and a
 * back/forward/refresh bar at the bottom, and lets that page report a chosen item back to native
 * code. loadUrl records the host of the URL it opens. Page callbacks check the current URL against
 * that host before injecting the waData JSON, the selectbuluo.js asset and, once a page finishes,
 * a search call built from the fans group. The page answers through the wa_interface bridge, and
 * onJsEvent sends a "bind" event to one of two callbacks depending on whether the value already
 * appears in waData. initViews must run before the first loadUrl, because loading uses the WebView
 * and the resource callbacks touch the nav bar.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;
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
import cn.fenbedex.talkmoment.framework.webview.BaseWebView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import unnamed.AssetReader;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class FansBindView extends FrameLayout
{
    /**
     * Group whose text feeds the search call injected after each page finishes; when null, no
     * search is injected.
     */
    private FansGroup fansGroup;
    /**
     * Handed to the page as the global waData and also searched by indexOfItem; must be non-null
     * because buildDataScript calls toString on it.
     */
    private JSONObject waData;
    private BindTitleBar titleBar;
    private WebNavBar navBar;
    /**
     * Receives the value of a "bind" event when the value is not found in waData, passed as the
     * second argument of onError with a null first argument.
     */
    private ArgErrorCallback<String> newCallback;
    /**
     * Receives the value in the same way when it is found in waData.
     */
    private ArgErrorCallback<String> existingCallback;

    private BaseWebView webView;
    /**
     * Host of the last URL passed to loadUrl; every script injection compares the current URL
     * against it, and pageTrusted is derived from it. Volatile because it is read from WebView
     * callbacks.
     */
    private volatile String trustedHost;
    /**
     * True while the page being loaded has the same host as trustedHost; set in onPageStarted, and
     * onJsEvent drops events while it is false. Volatile because JavascriptInterface methods run
     * on a WebView background thread, not the UI thread.
     */
    private volatile boolean pageTrusted;

    @SuppressLint("JavascriptInterface")
    public FansBindView(@NonNull Context context, FansGroup fansGroup, JSONObject data, ArgErrorCallback<String> newCallback, ArgErrorCallback<String> existingCallback)
    {
        super(context);

        this.fansGroup = fansGroup;
        this.waData = data;
        this.newCallback = newCallback;
        this.existingCallback = existingCallback;

        setBackgroundColor(Color.WHITE);
        // Views must exist before loadUrl, which calls webView.loadUrl and starts callbacks that
        // use navBar.
        initViews();
        FansTagUtils.stripCircleSuffix(fansGroup);
        // Starting page; loadUrl also sets trustedHost to this URL's host, so only pages on that
        // host get the injected scripts.
        loadUrl("https://buluo.qq.com/p/search.html?keyword=%E7%81%AB%E5%BD%B1%E5%BF%8D%E8%80%85");
    }

    /**
     * Creates the title bar, the WebView with its injecting client and the nav bar; onLayout
     * places them explicitly, so adding order only decides which child draws over another.
     */
    private void initViews()
    {
        titleBar = new BindTitleBar(getContext());
        titleBar.setTitle("绑定兴趣部落");
        addView(titleBar);

        webView = new BaseWebView(getContext(), null, new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                // Set before the page runs any script, so a bridge call from a page on another
                // host is ignored from the start of that load.
                pageTrusted = isTrustedUrl(url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(final WebView view, String url)
            {
                super.onPageFinished(view, url);
                // Read on every finish and captured for the posted runnable, because the injection
                // waits for the post to run.
                final String script = AssetReader.readAsset(view.getContext(), "selectbuluo.js");
                view.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The URL is checked again when the runnable runs, since the view may have
                        // navigated elsewhere between the callback and the post.
                        if (!isTrustedUrl(view.getUrl()))
                        {
                            return;
                        }
                        // Injected in a fixed order: the waData global, then the asset script,
                        // then the search call, so each later script can see what the earlier ones
                        // defined.
                        view.loadUrl("javascript:" + buildDataScript());
                        view.loadUrl("javascript:" + script);
                        // Only the finish callback injects the search; with no group the page is
                        // left without one.
                        if (fansGroup != null)
                        {
                            view.loadUrl("javascript:" + buildSearchScript());
                        }
                    }
                });
            }

            @Override
            public void onLoadResource(final WebView view, String url)
            {
                // Resource loads come with navigation, so the dimming of the back and forward
                // buttons is refreshed here. navBar is non-null by then because initViews creates
                // it before the constructor's loadUrl.
                navBar.updateButtons();
                final String script = AssetReader.readAsset(view.getContext(), "selectbuluo.js");
                view.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!isTrustedUrl(view.getUrl()))
                        {
                            return;
                        }
                        // The same data and script injection as on page finish, repeated for each
                        // resource so the globals exist while the page is still loading; no search
                        // call here.
                        view.loadUrl("javascript:" + buildDataScript());
                        view.loadUrl("javascript:" + script);
                    }
                });
                super.onLoadResource(view, url);
            }
        });
        // Exposes onJsEvent to page scripts as wa_interface; only methods annotated with
        // JavascriptInterface are callable from the page.
        webView.addJavascriptInterface(this, "wa_interface");
        addView(webView);

        navBar = new WebNavBar(getContext(), webView);
        addView(navBar);
    }

    /**
     * Exact, case-sensitive comparison of the URL's host with trustedHost, so a subdomain of the
     * trusted host does not match; a null URL or no loaded URL yet gives false.
     */
    private boolean isTrustedUrl(String url)
    {
        if (url == null || trustedHost == null)
        {
            return false;
        }
        Uri uri = Uri.parse(url);
        return trustedHost.equals(uri.getHost());
    }

    /**
     * Wraps the group text from FansTagUtils.stripCircleSuffix in an escaped JS string literal;
     * String.valueOf turns a null result into the text "null" instead of throwing.
     */
    protected String buildSearchScript()
    {
        return "search(" + toJsStringLiteral(String.valueOf(FansTagUtils.stripCircleSuffix(fansGroup))) + ");";
    }

    private static String toJsStringLiteral(String value)
    {
        StringBuilder sb = new StringBuilder(value.length() * 6 + 2);
        sb.append('\'');
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
            {
                sb.append(c);
            }
            else
            {
                // A char is at most 0xFFFF, so its hex has one to four digits; the loop below
                // left-pads it to exactly four, e.g. 0x20 gives "20" and then "0020".
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int p = hex.length(); p < 4; p++)
                {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    /**
     * JSONObject.toString yields JSON, which is also a valid JavaScript object literal, so the
     * page receives waData as a ready object.
     */
    protected String buildDataScript()
    {
        return "var waData = " + waData.toString() + ";";
    }

    // Called from page scripts through the wa_interface bridge
    @JavascriptInterface
    public void onJsEvent(String key, String value)
    {
        // Events that arrive while a page from another host is loaded are dropped before anything
        // else, including the toast.
        if (!pageTrusted)
        {
            return;
        }
        // Every accepted event shows its value as a toast, whatever the key.
        TalkUiManager.getInstance().showResultToast(value);

        // key must be non-null; only "bind" does anything beyond the toast.
        if (key.equals("bind"))
        {
            try
            {
                // A non-negative index means the value is already in waData and goes to
                // existingCallback; a negative one goes to newCallback. Exceptions from the lookup
                // or the callbacks are logged and never reach the page.
                int index = indexOfItem(value);
                if (index >= 0)
                {
                    if (existingCallback != null)
                    {
                        existingCallback.onError(null, value);
                    }
                }
                else
                {
                    if (newCallback != null)
                    {
                        newCallback.onError(null, value);
                    }
                }
            }
            catch (Exception e)
            {
                Log.e("FansBindView", "bind event failed", e);
            }
        }
    }

    /**
     * Lookup of the page's value in waData, delegated to FansTagUtils.indexOfBuluo; a subclass can
     * override the matching.
     */
    protected int indexOfItem(String item)
    {
        return FansTagUtils.indexOfBuluo(waData, item);
    }

    /**
     * trustedHost is set before the load starts, so that load's own callbacks compare against the
     * new host; each call moves trust to the new URL's host.
     */
    public void loadUrl(String url)
    {
        trustedHost = Uri.parse(url).getHost();
        webView.loadUrl(url);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Takes the full size offered; the title bar and nav bar choose their own heights, and the
        // WebView gets what is left between them.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);

        // The plain width is passed as the measure spec; BindTitleBar reads only its size and
        // picks its own height.
        titleBar.measure(width, 0);
        UiUtils.measureExact(navBar, width, 0);
        // Example: 1920 px offered, a 200 px title bar and a 132 px nav bar leave 1588 px for the
        // WebView.
        UiUtils.measureExact(webView, width, height - titleBar.getMeasuredHeight() - navBar.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        UiUtils.layoutAt(titleBar, 0, 0);

        // The nav bar sits on the bottom edge and the WebView directly above it; with the heights
        // from onMeasure, the WebView's top meets the title bar's bottom.
        UiUtils.layoutAt(navBar, 0, getMeasuredHeight() - navBar.getMeasuredHeight());
        UiUtils.layoutAt(webView, 0, getMeasuredHeight() - webView.getMeasuredHeight() - navBar.getMeasuredHeight());
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // After destroy the WebView cannot load pages again, so this view is not meant to be
        // attached a second time.
        webView.destroy();
    }

    /**
     * A 44dp bar with a back arrow and a title. Its measured height also includes the status bar
     * height, and the arrow and title are placed below that band.
     */
    class BindTitleBar extends ViewGroup
    {
        private ImageView backIcon;
        private TextView titleText;
        private View divider;

        public BindTitleBar(Context context)
        {
            super(context);
            setBackgroundColor(Color.WHITE);

            backIcon = new ImageView(getContext());
            backIcon.setImageResource(R.drawable.back_left_arrow);
            backIcon.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Closes the current screen through TalkUiManager; stepping back in web
                    // history is the nav bar's job.
                    TalkUiManager.getInstance().dismissCurrent();
                }
            });
            addView(backIcon);

            titleText = new TextView(getContext());
            titleText.setTextSize(18);
            titleText.setGravity(Gravity.CENTER_VERTICAL);
            titleText.setTextColor(0xFF424242);
            addView(titleText);

            // Serves only as a 1dp colored line along the bottom edge.
            divider = new TextView(getContext());
            divider.setBackgroundColor(0xFFF1F3F5);
            addView(divider);
        }

        public void setTitle(String title)
        {
            titleText.setText(title);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int height = UiUtils.dpToPxRounded(44);

            UiUtils.measureExact(backIcon, UiUtils.dpToPxRounded(24), height);
            UiUtils.measureExact(titleText, width, height);
            UiUtils.measureExact(divider, width, UiUtils.dpToPxRounded(1));

            setMeasuredDimension(width, height + UiUtils.getStatusBarHeight());
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b)
        {
            final int height = UiUtils.dpToPxRounded(44);
            // Arrow 16dp from the left, vertically centered in the 44dp band below the status bar;
            // the title starts 16dp after the arrow.
            UiUtils.layoutAt(backIcon, UiUtils.dpToPxRounded(16), UiUtils.getStatusBarHeight() + (height - backIcon.getMeasuredHeight()) / 2);
            UiUtils.layoutAt(titleText, backIcon.getRight() + UiUtils.dpToPxRounded(16), UiUtils.getStatusBarHeight());
            UiUtils.layoutAt(divider, 0, getMeasuredHeight() - divider.getMeasuredHeight());
        }
    }

    /**
     * Bottom bar driving the WebView: back and forward at the left, refresh at the right edge, and
     * a 1dp line along the top.
     */
    public class WebNavBar extends ViewGroup
    {
        private ImageView backButton;
        private ImageView forwardButton;
        private ImageView refreshButton;
        private WebView webView;

        private View divider;

        public WebNavBar(Context context, final WebView webView)
        {
            super(context);
            this.webView = webView;
            this.setBackgroundColor(0xFFF1F3F5);

            divider = new View(getContext());
            divider.setBackgroundColor(0xFFE5E5E5);
            addView(divider);

            final int spacing = UiUtils.dpToPxRounded(10);

            backButton = new ImageView(getContext());
            backButton.setImageResource(R.drawable.nav_back);
            backButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Alpha is refreshed right after moving through history so the arrows match
                    // the new state.
                    webView.goBack();
                    updateButtons();
                }
            });
            backButton.setPadding(spacing, spacing, spacing, spacing);
            addView(backButton);

            forwardButton = new ImageView(getContext());
            forwardButton.setImageResource(R.drawable.nav_forward);
            forwardButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    webView.goForward();
                    updateButtons();
                }
            });
            forwardButton.setPadding(spacing, spacing, spacing, spacing);
            addView(forwardButton);

            refreshButton = new ImageView(getContext());
            refreshButton.setImageResource(R.drawable.nav_refresh);
            refreshButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    webView.reload();
                    updateButtons();
                }
            });
            refreshButton.setPadding(spacing, spacing, spacing, spacing);
            addView(refreshButton);

            // Sets the starting dimming; a WebView with no history yet leaves both arrows at 0.4.
            updateButtons();
        }

        public void updateButtons()
        {
            // Arrows are only dimmed, not disabled; a click still calls goBack or goForward, which
            // have no effect without history.
            if (webView.canGoBack())
            {
                backButton.setAlpha(1f);
            }
            else
            {
                backButton.setAlpha(0.4f);
            }

            if (webView.canGoForward())
            {
                forwardButton.setAlpha(1f);
            }
            else
            {
                forwardButton.setAlpha(0.4f);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int height = UiUtils.dpToPxRounded(44);
            // Each button gets a fifth of the width, e.g. 216 px of 1080 px, leaving empty space
            // between forward and refresh.
            final int portion = width / 5;

            UiUtils.measureExact(backButton, portion, height);
            UiUtils.measureExact(forwardButton, portion, height);
            UiUtils.measureExact(refreshButton, portion, height);
            UiUtils.measureExact(divider, width, UiUtils.dpToPxRounded(1));

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b)
        {
            UiUtils.layoutAt(backButton, 0, 0);
            UiUtils.layoutAt(forwardButton, backButton.getRight(), 0);
            // Refresh is aligned to the right edge.
            UiUtils.layoutAt(refreshButton, getMeasuredWidth() - refreshButton.getMeasuredWidth(), 0);
            UiUtils.layoutAt(divider, 0, 0);
        }
    }
}
