/*
 * Shows a vote page in a web view with a share bar laid over its top. The constructor builds the
 * page address from the vote id, the user id from AppSettings and an optional preview flag. After
 * each page load it injects the bundled format.js, and it sends share links to TalkUiManager
 * instead of loading them. The share bar is added last, so it draws on top. Its share button
 * shares the vote title with a link to the page, and preview mode hides that button.
 */
package cn.fenbedex.talkmoment;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.fenbedex.talkmoment.activity.detail.ActivityBackView;
import cn.fenbedex.talkmoment.framework.share.ShareManager2;
import cn.fenbedex.talkmoment.framework.webview.BaseWebView;
import cn.fenbedex.talkmoment.framework.webview.JsInvoker;
import cn.fenbedex.talkmoment.framework.webview.WebViewContainer;

import unnamed.AssetReader;
import unnamed.DebouncedClickListener;
import unnamed.ImageOverlayView;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class VoteWebView extends ViewGroup {
    private WebViewContainer webView;
    private String voteTitle;
    private int voteId;
    private VoteShareBar shareBar;

    public VoteWebView(Context context, String title, int id) {
        this(context, title, id, false);
    }

    public VoteWebView(Context context, String title, int id, boolean preview) {
        super(context);
        setBackgroundColor(Color.WHITE);

        voteTitle = title;
        voteId = id;
        // The user id and preview flag go only into the loaded address; the shared link carries
        // just the vote id.
        String url = "https://app.example/group/vote.html?id=" + id + "&uid=" + AppSettings.getUid();
        if (preview) {
            url = url + "&preview=true";
        }
        webView = new WebViewContainer(getContext());
        webView.hideShareButton();
        webView.loadUrl(url);
        webView.getWebView().setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after every finished page load, including pages reached through links, and
                // reads format.js from the assets again each time.
                String js = AssetReader.readAsset(getContext(), "format.js");
                JsInvoker.injectJsContent((BaseWebView) view, js, false);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // share links are handled by the app instead of the web view
                if (url.contains("app.example/share")) {
                    TalkUiManager.getInstance().showUrlWithCallback(url, null);
                    return true;
                }
                return false;
            }
        });
        // Added before the share bar, so the bar draws over the page.
        addView(webView);

        shareBar = new VoteShareBar(getContext());
        addView(shareBar);

        if (preview) {
            shareBar.getShareButton().setVisibility(GONE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        shareBar.measure(width/2, 0);
        // The web view is made 2dp wider than this view, and both children sit at 0,0, so the page
        // overhangs the right edge by 2dp.
        UiUtils.measureExact(webView, UiUtils.dpToPxRounded(2) + width, height);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(shareBar, 0, 0);
        UiUtils.layoutAt(webView, 0, 0);
    }


    class VoteShareBar extends ActivityBackView {
        private ImageOverlayView shareButton;
        public VoteShareBar(@NonNull Context context) {
            super(context);

            shareButton = new ImageOverlayView(context);
            shareButton.setIconSize(24);
            shareButton.setImageResource(R.drawable.fansgroup_share_white);
            shareButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    // The share text is a fixed prefix followed by the vote title, and the link is
                    // built from voteId alone.
                    String title = "投票：" + voteTitle;
                    String url = "https://app.example/group/vote.html?id=" + voteId;

                    ShareManager2.getInstance().shareTextContent(title, url, (String) null);
                }
            });
            shareButton.setVisibility(VISIBLE);
            addView(shareButton);
        }

        public View getShareButton() {
            return shareButton;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            UiUtils.measureSquare(shareButton, UiUtils.dpToPxRounded(48));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            // Places the 48dp button at the bar's right edge, just below the status bar.
            UiUtils.layoutAt(shareButton, getMeasuredWidth()-shareButton.getMeasuredWidth(), UiUtils.getStatusBarHeight());
        }
    }

}
