/*
 * Shows a web page inside a chat card, under a poster overlay with a title and a play button. The
 * constructor builds the container, which creates the WebView and the poster and assigns both to
 * this card's fields. setModel parses the item's JSON, sizes the card from its dp dimensions and
 * registers this object as a JavaScript bridge. It then loads a local startup page and, 200 ms
 * later, the real http or https URL. For web_url items an injected script reports the largest
 * image back through onFindPoster and strips the page down to its first video, which the play
 * button then starts.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.INoProGuard;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.chat.data.FireworksWebViewModel;
import cn.fenbedex.talkmoment.framework.webview.BaseWebView;
import cn.fenbedex.talkmoment.framework.webview.JsInvoker;
import cn.fenbedex.talkmoment.framework.yang.json.JsonHelper;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.ClickGuard;
import com.bumptech.glide.Glide;
import cn.fenbedex.corelib.core.Logger2;
import com.bumptech.glide.request.RequestOptions;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaWebViewCard extends WaChatBasicCard implements INoProGuard {

    private WebViewContainer mContentView;
    private BaseWebView mWebView;
    private FireworksWebViewModel mFireworksWebViewModel;

    private int mWebViewWidth = 0;
    private int mWebViewHeight = 0;
    private PosterView mPosterView;

    /**
     * mContentView must be built here, because its constructor sets mWebView and mPosterView,
     * which setModel and stopWebView rely on.
     */
    public WaWebViewCard(Context context) {
        super(context, "webview");
        mContentView = new WebViewContainer(context);
    }

    @Override
    protected Drawable getContentRoundDrawable(){
        return getResources().getDrawable(R.drawable.chat_left_black_round_bg);
    }

    /**
     * Pauses the page's videos after the base release, so playback from a released card stops.
     */
    @Override
    public void release() {
        super.release();
        stopWebView();
    }

    /**
     * Does nothing when no WebView exists; otherwise pauses every video element in the current
     * page. ChatListModel.stopPlayback also calls it.
     */
    public void stopWebView() {
        if (mWebView == null) {
            return;
        }
        JsInvoker.injectJsContent(mWebView,
                "var videos = document.getElementsByTagName('video'); for (var i = 0; i < videos.length; i++) {var video = videos[i]; video.pause();}", false);

    }


    @Override
    public FrameLayout getContent() {
        return mContentView;
    }

    /**
     * Binding the same model again returns at once, so a rebind does not reload the page. Each new
     * item starts with the poster shown.
     */
    @Override
    public void setModel(final ChatListModel item) {
        if (item == mModel){
            return;
        }
        super.setModel(item);
        mPosterView.setVisibility(View.VISIBLE);

        mFireworksWebViewModel = JsonHelper.fromJson(FireworksWebViewModel.class, item.getData());

        if (mFireworksWebViewModel == null){
            return;
        }

        // Width and height are dp values. The pixel versions drive measurement, while the raw
        // numbers are written into the injected script as CSS sizes.
        int width = mFireworksWebViewModel.getWidth();
        int height = mFireworksWebViewModel.getHeight();

        mWebViewWidth = UiUtils.dpToPx(width);
        mWebViewHeight = UiUtils.dpToPx(height);

        final String JS_NAME = "videoRabbitHole";
        // Exposes this card to page scripts as videoRabbitHole; onFindPoster is the only method
        // marked for the bridge.
        mWebView.addJavascriptInterface(WaWebViewCard.this, JS_NAME);
        // A local startup page is shown first; the real URL is loaded after the 200 ms delay
        // below.
        mWebView.loadUrl("file:///android_asset/black_startup.html");

        TalkUiManager.getInstance().postDelayed(new BaseTask() {
            @Override
            public void execute() {
                Logger2.log("dev", "start html load finish");

                String type = mFireworksWebViewModel.getType();
                Logger2.log("dev", "tpye;" + type);
                String title = mFireworksWebViewModel.getVideoTitle();
                // setTitle also clears the old poster image, so a previous item's poster does not
                // remain.
                mPosterView.setTitle(title);
                Logger2.log("dev", title);

                String url = mFireworksWebViewModel.getUrl();
                // Only http and https URLs are loaded. A null URL, a relative one or any other
                // scheme stops here, leaving the startup page and the poster in place.
                String scheme = url == null ? null : Uri.parse(url).getScheme();
                if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                    return;
                }
                mWebView.onResume();
                mWebView.loadUrl(url);
                String log = "url:" + url;
                Logger2.log("dev", log);
                mContentView.requestLayout();
                // With no type the poster is hidden and the page shows as it is. Only web_url gets
                // JavaScript and the post-load script; other types keep the poster for the play
                // button.
                if (type == null) {
                    mPosterView.setVisibility(View.GONE);
                } else if (type.equals("web_url")) {
                    WebSettings webSettings = mWebView.getSettings();

                    webSettings.setJavaScriptEnabled(true);

                    mWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            Logger2.log("dev", "page finsih: inject JS");
                            // Report the largest image as poster, then strip the page down to its first video
                            String code = "var imgs = document.getElementsByTagName('img');" +
                                    "console.log('imgs:' + imgs.length);" +
                                    "var bigImage;" +
                                    "var maxArea = 0;" +
                                    "for (var i = 0; i < imgs.length; i++) {" +
                                    "var img = imgs[i]; " +
                                    "var w = img.naturalWidth; " +
                                    "var h = img.naturalHeight; " +
                                    "var s = w * h;" +
                                    "console.log('iamgearea:' + s); " +
                                    "if (s > maxArea) {" +
                                    "maxArea = s; " +
                                    "bigImage = img" +
                                    "}" +
                                    "}; " +
                                    "if (bigImage) {" +
                                    "console.log(bigImage.src);" +
                                    JS_NAME + ".onFindPoster(bigImage.src);" +
                                    "}" +
                                    "setTimeout(function() { " +
                                    "console.log('dev: ddjdjdjjdjd');" +
                                    "document.head.innerHTML = ''; " +
                                    "document.body.style.margin = 0;" +
                                    "var video = document.getElementsByTagName('video')[0]; " +
                                    "document.body.innerHTML = video.outerHTML;" +
                                    "var video = document.getElementsByTagName('video')[0]; " +
                                    "video.setAttribute('controls', '');" +
                                    "video.style.width = '" + width + "px';" +
                                    " video.style.height = '" + height + "px';" +
                                    " }, 1000);";

                            // Images are compared by naturalWidth times naturalHeight, so an
                            // 800x600 image (480000) wins over a 1000x400 one (400000), and ties
                            // keep the first. After one second the script empties head, replaces
                            // body with the first video's markup, adds controls and sizes the
                            // video to the model's width and height.
                            JsInvoker.injectJsContent(mWebView, code, false);
                        }
                    });

                }
            }
        }, 200);
    }

    /**
     * Page script calls this through the bridge, which runs off the main thread, so the image load
     * is posted through TalkUiManager. It is skipped when the context is already destroyed, and
     * Glide caches the image on disk in all forms.
     */
    @JavascriptInterface
    public void onFindPoster(final String url) {
        Logger2.log("dev:" + url);
        TalkUiManager.getInstance().post(new BaseTask() {
            @Override
            public void execute() {
                if (ClickGuard.isContextDestroyed(getContext())) {
                    return;
                }
                Glide.with(getContext())
                        .load(url)
                        .apply(new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.ALL))
                        .into(mPosterView.getPosterImage());
            }
        });
    }

    /**
     * Stacks a dark frame holding the WebView with the poster on top, since the poster is added
     * last, and reserves 16 dp above and below them.
     */
    class WebViewContainer extends FrameLayout {
        private FrameLayout webFrame = new FrameLayout(getContext());

        public WebViewContainer(Context context) {
            super(context);

            webFrame.setBackgroundColor(0xff212121);
            addView(webFrame);

            mWebView = new BaseWebView(getContext());
            // Lets page videos play without a tap on API 17 and up, so the play() call injected by
            // the button can start playback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            }

            // On API 21 and up, https pages may load http content.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }

            webFrame.addView(mWebView);

            mPosterView = new PosterView(context);
            addView(mPosterView);

            mPosterView.getPlayButton().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    playVideo();
                }
            });
        }

        /**
         * Plays only the first video element, and hides the poster whether or not a video exists.
         */
        public void playVideo() {
            Logger2.log("dev", "play!!!!!");
            String code = "var video = document.getElementsByTagName('video')[0]; video.play();";
            JsInvoker.injectJsContent(mWebView, code, false);
            mPosterView.setVisibility(View.GONE);
        }

        /**
         * Width is the smaller of the offered width and the model width in px, and both children
         * share the model height. For example, 300 x 200 dp at density 2 with 1080 px offered
         * gives 600 x 400, and the card is 400 plus 32 dp (64 px), or 464 px, tall.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = Math.min(MeasureSpec.getSize(widthMeasureSpec), mWebViewWidth);

            UiUtils.measureExact(webFrame, width, mWebViewHeight);
            UiUtils.measureExact(mPosterView, width, mWebViewHeight);
            int height = mWebViewHeight + UiUtils.dpToPx(32);
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            UiUtils.layoutAt(webFrame, 0, UiUtils.dpToPx(16));
            UiUtils.layoutAt(mPosterView, 0, UiUtils.dpToPx(16));
        }
    }

    /**
     * Layers the poster image, a translucent mask with 0x66 alpha, a 32 dp title strip inset 16 dp
     * on each side, and a 72 dp play button.
     */
    class PosterView extends FrameLayout {

        private ImageView posterImage;
        private TextView titleView;
        private ImageButton playButton;
        private View maskView;
        private int horizontalPadding;
        private int buttonSize;

        public PosterView(Context context) {
            super(context);

            setBackgroundColor(0xff212121);
            horizontalPadding = UiUtils.dpToPx(16);
            buttonSize = UiUtils.dpToPx(72);

            posterImage = new ImageView(context);
            posterImage.setBackgroundColor(0xff212121);
            addView(posterImage);

            maskView = new View(context);
            maskView.setBackgroundColor(0x66212121);
            addView(maskView);


            titleView = new TextView(context);
            titleView.setTextColor(0xffffffff);
            titleView.setTextSize(18);
            addView(titleView);

            playButton = new ImageButton(context);
            playButton.setImageResource(R.drawable.play);
            playButton.setBackgroundColor(Color.TRANSPARENT);

            addView(playButton);
        }

        public ImageButton getPlayButton() {
            return playButton;
        }

        public ImageView getPosterImage() {
            return posterImage;
        }

        public void setTitle(final String title) {
            titleView.setText(title);
            setBackgroundColor(0xff212121);
            posterImage.setImageDrawable(null);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            UiUtils.measureExact(titleView, width - 2 * horizontalPadding, UiUtils.dpToPx(32));
            UiUtils.measureExact(playButton, buttonSize, buttonSize);

            UiUtils.measureExact(posterImage, width, height);
            UiUtils.measureExact(maskView, width, height);
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            UiUtils.layoutAt(posterImage, 0, 0);
            UiUtils.layoutAt(maskView, 0, 0);
            UiUtils.layoutAt(titleView, horizontalPadding, 0);

            // Centres the button horizontally in this view and vertically within mWebViewHeight,
            // which equals this view's height because the container measures it at that height.
            // For example, 600 x 400 px with a 144 px button puts it at 228, 128.
            int l = (getMeasuredWidth() - buttonSize) / 2;
            int t = (mWebViewHeight - buttonSize) / 2;
            UiUtils.layoutAt(playButton, l, t);
        }
    }
}
