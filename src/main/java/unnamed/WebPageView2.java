/*
 * Shows a web page full screen. A title bar with back and share buttons sits on top, a BaseWebView
 * fills the middle, and a back/forward/refresh bar at the bottom appears only when the view is
 * taller than 560 dp. The chrome client copies each page title into the title bar, and the web
 * client refreshes the nav buttons on every resource load. Long-pressing an image opens a one-item
 * menu; a click there asks for a permission, fetches the image through Glide, copies it under a
 * unique name into the save directory and asks the media scanner to index it. The WebView is
 * destroyed when this view leaves its window.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import zmcn.fenbedex.zm.R;

import cn.fenbedex.talkmoment.WaShareActivity;
import cn.fenbedex.talkmoment.PermissionManager;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.framework.share.ShareManager2;
import cn.fenbedex.talkmoment.framework.webview.BaseWebView;
import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.ui.PopMenuView;

import java.io.File;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.load.engine.GlideException;

public class WebPageView2 extends FrameLayout {

    private BaseWebView webView;
    private TitleBar2 titleBar;
    private NavBar navBar;

    @SuppressLint("JavascriptInterface")
    public WebPageView2(@NonNull Context context) {
        super(context);
        setBackgroundColor(0xffffffff);
        initViews();
    }

    private void initViews() {
        titleBar = new TitleBar2(getContext());
        // This placeholder title shows until loadUrl or the page's own title replaces it.
        titleBar.setTitle("打开网页...");
        addView(titleBar);

        // TitleBar2 is created first because this client writes page titles into it.
        webView = new BaseWebView(getContext(), new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                titleBar.setTitle(title);
            }
        }, new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
            @Override
            public void onLoadResource(WebView view, String url) {
                // navBar is only assigned at the end of initViews; this callback depends on it
                // being set, which holds once construction finishes and loading starts through
                // loadUrl.
                navBar.updateButtons();
                super.onLoadResource(view, url);
            }
        });
        // Children are added in the order title bar, web view, nav bar, so the nav bar draws over
        // the web view where they overlap.
        addView(webView);

        WebSettings settings = webView.getSettings();
        // Turns on geolocation, Web SQL databases and DOM storage for pages; databases and the app
        // cache are stored in the AssetReader directories set below.
        settings.setGeolocationEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);

        //是否启用缓存
        settings.setAppCacheEnabled(true);
        //WebSettings.LOAD_DEFAULT 先从本地缓存取，请求网络判断过期再决定
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAppCachePath(AssetReader.getAppCacheDir());
        settings.setDatabasePath(AssetReader.getDatabaseDir());

        //只有api21以上支持
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an HTTPS page still load some plain-HTTP content, such as
            // images, the way older WebViews did.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Every path returns false, so the long press is never consumed and the WebView's
                // own long-press handling still runs after the menu is offered.
                if (v == webView && webView != null) {
                    // Inside WaShareActivity no image menu is offered.
                    if(getContext() instanceof WaShareActivity){
                        return false;
                    }
                    WebView.HitTestResult result = webView.getHitTestResult();
                    if (result != null) {
                        Logger2.log("setOnLongClickListener result type=" + result.getType() + ";data=" + result.getExtra
                                ());
                        switch (result.getType()) {
                            // For these two hit types, getExtra holds the image's URL, which is
                            // what the menu downloads.
                            case WebView.HitTestResult.IMAGE_TYPE:
                            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                                String url = result.getExtra();
                                showImageMenu(url);
                                return false;
                        }
                    }
                    return false;
                }
                return false;
            }
        });
        // Built last because it needs the web view to query back/forward state and drive
        // navigation.
        navBar = new NavBar(getContext(), webView);
        addView(navBar);

    }

    /**
     * URL没有http时补上http://
     * @param url
     */
    public void loadUrl(final String url) {
        String Url = url;
        if (!Url.startsWith("http://") && !Url.startsWith("https://")) {
            Url = "http://" + Url;
        }
        webView.loadUrl(Url);
        // The title bar shows the URL until the page reports its own title through
        // onReceivedTitle.
        titleBar.setTitle(Url);
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    public void showImageMenu(final String url) {
        // An empty or null URL shows no menu at all.
        if (StringUtils.isEmpty(url)) {
            return;
        }
        ScrollIndicator popMenu = new ScrollIndicator(getContext());
        popMenu.setPopMenuClickListener(new PopMenuView.OnPopMenuClickListener() {
            @Override
            public void onPopMenuClick(int position, int faction) {
                // The click position is ignored: the menu has one item, and any click starts the
                // permission request followed by the download.
                PermissionManager.getInstance().requestPermission(3, new PermissionManager
                        .PermissionCallback() {
                    @Override
                    public void onGranted() {
                        // The grant can arrive after the page's context has gone away, and Glide
                        // is not started in that case.
                        if (ClickGuard.isContextDestroyed(getContext())) {
                            return;
                        }
                        // This first load checks that the image can be fetched: a failure shows
                        // the retry toast, and success starts a second request below that fetches
                        // the same URL as a file. DATA keeps the raw fetched bytes in the disk
                        // cache instead of a decoded image.
                        Glide.with(getContext()).load(url).apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.DATA))
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                        Target<Drawable> target, boolean isFirstResource) {
                                    TalkUiManager.getInstance().showRedToast("下载失败，请稍后重试");
                                    // Returning false lets Glide carry on with its normal failure
                                    // handling after the toast.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model,
                                                           Target<Drawable> target, com.bumptech.glide.load.DataSource
                                            dataSource, boolean isFirstResource) {
                                    // The base name comes from the URL; the extension is worked
                                    // out from the downloaded file by ImageLoadHelper below.
                                    final String fileName = FileNameUtils.fileNameOf(url);
                                    //保存到相册
                                    Glide.with(getContext()).load(url).downloadOnly(new SimpleTarget<File>() {
                                        @Override
                                        public void onResourceReady(@NonNull final File resource,
                                                             @Nullable Transition<? super File> transition) {
                                            ImageLoadHelper.detectImageExtension(resource.getAbsolutePath(), new ResultCallback<String>() {
                                                @Override
                                                public void onResult(final String extension) {
                                                    String savePath = getPath() + File.separator + fileName +
                                                            extension;
                                                    File saveFile = new File(savePath);
                                                    int index = 1;
                                                    // Avoids overwriting: if name.jpg exists it tries
                                                    // name1.jpg, then name2.jpg, and so on until it
                                                    // finds a free path.
                                                    while (saveFile.exists()) {
                                                        savePath = getPath() + File.separator + fileName + index + extension;
                                                        saveFile = new File(savePath);
                                                        index++;
                                                    }
                                                    // The copy returns no result, so the file is checked
                                                    // again below, and the toast and scan happen only
                                                    // when it exists.
                                                    AssetReader.copyFile(resource.getAbsolutePath(), savePath);
                                                    saveFile = new File(savePath);
                                                    if (saveFile.exists()) {
                                                        TalkUiManager.getInstance().showDarkToast("已经保存在" + getPath());
                                                        // 最后通知图库更新
                                                        Intent mediaScan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                                        Uri uri = Uri.fromFile(saveFile);
                                                        mediaScan.setData(uri);
                                                        getContext().sendBroadcast(mediaScan);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                    // Returning false leaves this first request to Glide's normal
                                    // handling; the save itself happens in the downloadOnly
                                    // callback.
                                    return false;
                                }
                            }).submit();
                    }
                });
            }
        });
        PressableTextView textView = new PressableTextView(getContext());
        textView.setTitle("下载图片");
        popMenu.addItem(textView);
        // A null Point is passed, leaving the popup position to showTopPopupAt.
        TalkUiManager.getInstance().showTopPopupAt(popMenu, (Point) null);
    }

    private String getPath() {
        return AssetReader.getSaveDir();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // The width is passed as a raw spec; TitleBar2 reads only its size and sets its own height
        // of 44 dp plus the status bar.
        titleBar.measure(width, 0);
        Logger2.debug("xyz: onMeasure:"+height);
        // The nav bar is shown only on views taller than 560 dp: at 600 dp the web view gets 600
        // dp minus the title bar minus the nav bar's 44 dp, while at 500 dp it gets 500 dp minus
        // the title bar.
        if(height>UiUtils.dpToPx(560)){
            navBar.setVisibility(VISIBLE);
            UiUtils.measureExact(navBar, width, 0);
            UiUtils.measureExact(webView, width, height - titleBar.getMeasuredHeight() - navBar.getMeasuredHeight());
        }else {
            navBar.setVisibility(GONE);
            // The nav bar is still measured while hidden; NavBar.onMeasure takes its 44 dp height
            // from its own code, not from the height passed here.
            UiUtils.measureExact(navBar, width, 0);
            UiUtils.measureExact(webView, width, height - titleBar.getMeasuredHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(titleBar, 0, 0);
        // The nav bar is placed at the bottom edge; when it is GONE it is not drawn, and the web
        // view below the title bar fills the rest.
        UiUtils.layoutAt(navBar, 0, getMeasuredHeight() - navBar.getMeasuredHeight());
        UiUtils.layoutAt(webView, 0, titleBar.getBottom());
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Destroying the WebView here ties its life to this view's attachment, so the page cannot
        // load again after being detached.
        webView.destroy();
    }

    /**
     * Bottom navigation bar that drives the given WebView: back and forward fade to 40 % alpha
     * when there is no history in their direction, and refresh reloads the page.
     */
    public class NavBar extends ViewGroup {
        private WebView webView;
        private View divider;
        private ImageView backButton;
        private ImageView forwardButton;
        private ImageView refreshButton;

        public NavBar(Context context, WebView webView) {
            super(context);
            this.webView = webView;
            setBackgroundColor(0xfff1f3f5);

            divider = new View(getContext());
            divider.setBackgroundColor(0xffe5e5e5);
            addView(divider);

            int p = UiUtils.dpToPx(10);
            //后退
            backButton = new ImageView(getContext());
            backButton.setImageResource(R.drawable.nav_back);
            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Button alpha is updated right after each action, and onLoadResource updates
                    // it again as the resulting page loads.
                    webView.goBack();
                    updateButtons();
                }
            });
            backButton.setPadding(p, p, p, p);
            addView(backButton);
            //向前
            forwardButton = new ImageView(getContext());
            forwardButton.setImageResource(R.drawable.nav_forward);
            forwardButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.goForward();
                    updateButtons();
                }
            });
            forwardButton.setPadding(p, p, p, p);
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
            refreshButton.setPadding(p, p, p, p);
            addView(refreshButton);
            // Sets the starting alpha before any page has loaded, so both arrows start faded.
            updateButtons();
        }

        public void updateButtons() {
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
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = UiUtils.dpToPx(44);
            // Each button is a fifth of the width and 44 dp tall; at 1080 px wide that is 216 px
            // each.
            int buttonWidth = width / 5;
            UiUtils.measureExact(backButton, buttonWidth, height);
            UiUtils.measureExact(forwardButton, buttonWidth, height);
            UiUtils.measureExact(refreshButton, buttonWidth, height);
            UiUtils.measureExact(divider, width, UiUtils.dpToPx(1));

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Back and forward sit side by side from the left and refresh sits at the right edge,
            // leaving the middle empty: at 1080 px they span 0–216, 216–432 and 864–1080.
            UiUtils.layoutAt(backButton, 0, 0);
            UiUtils.layoutAt(forwardButton, backButton.getRight(), 0);
            UiUtils.layoutAt(refreshButton, getMeasuredWidth() - refreshButton.getMeasuredWidth(), 0);
            // The 1 dp divider runs along the top edge.
            UiUtils.layoutAt(divider, 0, 0);
        }
    }

    /**
     * Top bar with a back button that closes the current page, a single-line ellipsized title, and
     * a debounced share button. Its height includes the status bar, and its contents sit below it.
     */
    class TitleBar2 extends ViewGroup {
        private ImageOverlayView backButton;       //返回按钮
        private TextView titleText;
        private ImageOverlayView shareButton;
        private View divider;

        public TitleBar2(Context context) {
            super(context);
            setBackgroundColor(0xffffffff);
            //返回按钮
            backButton = new ImageOverlayView(getContext());
            backButton.setImageResource(R.drawable.back_left_arrow);
            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TalkUiManager.getInstance().dismissCurrent();
                }
            });
            backButton.setIconSize(24);
            addView(backButton);
            //title
            titleText = new TextView(getContext());
            titleText.setTextSize(18);
            titleText.setGravity(Gravity.CENTER_VERTICAL);
            titleText.setTextColor(0xff424242);
            titleText.setSingleLine();
            titleText.setEllipsize(TextUtils.TruncateAt.END);
            addView(titleText);
            //分享按钮
            shareButton = new ImageOverlayView(context);
            shareButton.setIconSize(24);
            shareButton.setFilterColor(0xff424242);
            shareButton.setImageResource(R.drawable.fansgroup_share_white);
            shareButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    // webView here is the outer page's web view, read through the getters so the
                    // title and URL come from the page shown at click time.
                    ShareManager2.getInstance().initShare(getPageTitle(), getPageUrl(),
                            webView, getShareContent());
                }
            });
            addView(shareButton);
            //分割线
            divider = new TextView(getContext());
            divider.setBackgroundColor(0xfff1f3f5);
            addView(divider);
        }

        public void setTitle(String text) {
            titleText.setText(text);
        }

        /**
         * The null check covers calls made before the outer web view is created, since the title
         * bar is built first.
         */
        protected String getPageTitle() {
            return webView != null ? webView.getTitle() : null;
        }

        protected String getPageUrl() {
            return webView != null ? webView.getUrl() : null;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = UiUtils.dpToPx(44);

            UiUtils.measureSquare(backButton, UiUtils.dpToPx(48));
            UiUtils.measureSquare(shareButton, UiUtils.dpToPx(48));
            // The title gets the width left over after the two 48 dp buttons.
            UiUtils.measureExact(titleText, width - UiUtils.dpToPx(96), height);
            UiUtils.measureExact(divider, width, UiUtils.dpToPx(1));
            // The measured height adds the status bar height, so the bar reaches up under the
            // status bar and its 44 dp band starts below it.
            setMeasuredDimension(width, height + UiUtils.getStatusBarHeight());
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int height = UiUtils.dpToPx(44);
            // A 48 dp button is centred in the 44 dp band, so it starts 2 dp above the band: (44 −
            // 48) / 2 = −2 dp.
            UiUtils.layoutAt(backButton, 0, UiUtils.getStatusBarHeight() + (height - backButton.getMeasuredHeight()) / 2);
            UiUtils.layoutAt(shareButton, getMeasuredWidth() -
                    shareButton.getMeasuredWidth(), UiUtils.getStatusBarHeight() + (height - shareButton.getMeasuredHeight()) / 2);
            // The title starts where the back button ends, so it spans from 48 dp to 48 dp short
            // of the right edge.
            UiUtils.layoutAt(titleText, backButton.getRight(), UiUtils.getStatusBarHeight());
            // The divider sits on the bar's bottom edge.
            UiUtils.layoutAt(divider, 0, getMeasuredHeight() - divider.getMeasuredHeight());
        }

        protected String getShareContent() {
            // Always null in this class; it is passed as the last argument of initShare.
            return null;
        }
    }

}
