/*
 * Hosts an AppWebView with a floating share button and exposes itself to page scripts as
 * wa_interface. Page scripts call the @JavascriptInterface methods on a background thread.
 * onJsEvent forwards named events to the UI through TalkUiManager to open native screens, share,
 * pick images or show toasts. pageUrl, updated by loadUrl and by the progress callback, decides
 * which pages may read the uid and token or send events. On each touch-down, dispatchTouchEvent
 * injects a script that reports through setGestureInfo whether the touched element sits in a video
 * or swipe area. A long press on an image offers to save it to the device.
 */
package cn.fenbedex.talkmoment.framework.webview;

import unnamed.StringUtils;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.ui.PopMenuView;
import cn.fenbedex.corelib.core.ui.ViewUtil;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.PermissionManager;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaShareActivity;
import cn.fenbedex.talkmoment.card_feature.chatbean.ChatBeanModel;
import cn.fenbedex.talkmoment.card_feature.chatbean.PointsCenterApi;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationDetailView;
import cn.fenbedex.talkmoment.card_feature.task.TaskCenterView;
import cn.fenbedex.talkmoment.chat.data.ChatImageListModel;
import cn.fenbedex.talkmoment.framework.share.ShareManager2;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.profile.ProfileApi;

import com.bumptech.glide.load.DataSource;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActionCallbacks;
import unnamed.AssetReader;
import unnamed.Calculator;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.FileNameUtils;
import com.bumptech.glide.request.target.SimpleTarget;
import unnamed.ImageDetailView;
import unnamed.ImageLoadHelper;
import com.bumptech.glide.Glide;
import unnamed.ImageSelectCallback;
import com.bumptech.glide.load.engine.GlideException;
import cn.fenbedex.corelib.core.LogUtil;
import unnamed.LotteryView;
import unnamed.MediaUploader;
import unnamed.PressableTextView;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import unnamed.ScrollIndicator;
import unnamed.ShardBagView;
import unnamed.StatisticsCenter;
import unnamed.StatusBarUtil;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import unnamed.UiUtils;
import unnamed.ClickGuard;

import zmcn.fenbedex.zm.R;

public class WebViewContainer extends FrameLayout implements Calculator {

    /**
     * Protected so subclasses can reach the page view. It fills the container and is destroyed
     * when the container leaves the window.
     */
    protected AppWebView webView;
    private ImageView shareButton;
    /**
     * Set by page script only while a touch is in progress. Volatile because it is written on the
     * JavaScript thread and read elsewhere through getGestureInfo.
     */
    private volatile String gestureInfo = "";
    private volatile boolean gestureActive = false;
    /**
     * Last URL known for the page, read by isAppPage on the JavaScript thread, hence volatile.
     */
    private volatile String pageUrl;
    /**
     * Stays white until a page sets it through setStatusBarColor; read back by getColor.
     */
    private int statusBarColor = Color.WHITE;
    private ArrayList<Object> extras = new ArrayList<>();

    @SuppressLint("JavascriptInterface")
    public WebViewContainer(Context context) {
        super(context);
        webView = new AppWebView(context);
        addView(webView);
        // The name must match the wa_interface used by the script injected in dispatchTouchEvent
        // and by page code.
        webView.addJavascriptInterface(this, "wa_interface");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Refreshed on each progress step, so after in-page navigation or redirects the
                // host check uses the page actually shown, not only the URL passed to loadUrl.
                pageUrl = view.getUrl();
            }
        });
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (v == webView && webView != null) {
                    // Inside WaShareActivity, long presses get no save menu and fall through to
                    // the default handling.
                    if (context instanceof WaShareActivity) {
                        return false;
                    }
                    WebView.HitTestResult result = webView.getHitTestResult();
                    if (result != null) {
                        LogUtil.log("setOnLongClickListener result type=" + result.getType() + ";"+ "data=" + result.getExtra());
                        int type = result.getType();
                        // Only image hits, including an image inside a link, offer the save menu;
                        // getExtra then holds the image URL.
                        if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                            // 需要对图片进行保存操作
                            longClickUrl = result.getExtra();
                            saveImage(longClickUrl);
                        }
                    }
                    // Every branch returns false, so the WebView still runs its own long-press
                    // handling after the menu is shown.
                    return false;
                }
                return false;
            }
        });
        shareButton = new ImageView(context);
        shareButton.setImageResource(R.drawable.share_detail);
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the title and URL the WebView currently shows, not the last URL passed to
                // loadUrl.
                StatisticsCenter.getInstance().onEvent(getContext(), "url_share");
                ShareManager2.getInstance().shareTextContent(webView.getTitle(), webView.getUrl(), null);
            }
        });
        addView(shareButton);
    }

    public void hideShareButton(){
        shareButton.setVisibility(GONE);
    }

    private String longClickUrl;

    /**
     * Shows a one-item popup. Choosing the item asks for permission 3 and, once it is granted,
     * downloads the image and copies it into the save directory. An empty URL shows nothing.
     */
    public void saveImage(final String url) {
        if (StringUtils.isEmpty(url)) return;
        PopMenuView popMenu = new PopMenuView(getContext());
        popMenu.setPopMenuClickListener(new PopMenuView.OnPopMenuClickListener() {
            @Override
            public void onPopMenuClick(int position, int id) {
                PermissionManager.getInstance().requestPermission(3, new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        // The permission answer may come after the screen has gone, so Glide is
                        // not started on a destroyed context.
                        if (ClickGuard.isContextDestroyed(getContext())) return;
                        // This preload only checks that the image loads and shows a toast on
                        // failure. On success a second request, downloadOnly, fetches the image as
                        // a file to copy.
                        Glide.with(getContext()).load(url).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                TalkUiManager.getInstance().showRedToast("下载失败，请稍后重试");
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                final String baseName = FileNameUtils.fileNameOf(url);
                                Glide.with(getContext()).load(url).downloadOnly(new SimpleTarget<File>() {
                                    @Override
                                    public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
                                        ImageLoadHelper.detectImageExtension(resource.getAbsolutePath(), new ResultCallback<String>() {
                                            @Override
                                            public void onResult(String data) {
                                                // The file name is the base name from the URL
                                                // followed by the detected extension string,
                                                // appended as is.
                                                String savePath = getPath() + File.separator + baseName + data;
                                                File file = new File(savePath);
                                                int index = 1;
                                                // Existing files are never overwritten: a counter
                                                // goes between base name and extension. With cat.jpg
                                                // taken, it tries cat1.jpg, then cat2.jpg, until a
                                                // free name is found.
                                                while (file.exists()) {
                                                    savePath = getPath() + File.separator + baseName + index++ + data;
                                                    file = new File(savePath);
                                                }
                                                AssetReader.copyFile(resource.getAbsolutePath(), savePath);
                                                File savedFile = new File(savePath);
                                                // Success is judged by whether the file now exists,
                                                // since copyFile's result is not checked. Only then
                                                // is the toast shown and the media scanner told, so
                                                // the image appears in galleries.
                                                if (savedFile.exists()) {
                                                    TalkUiManager.getInstance().showDarkToast("已经保存在" + getPath());
                                                    Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                                    scanIntent.setData(Uri.fromFile(savedFile));
                                                    getContext().sendBroadcast(scanIntent);
                                                }
                                            }
                                        });
                                    }
                                });
                                return false;
                            }
                        }).preload();

                    }
                });
            }
        });
        PressableTextView textView = new PressableTextView(getContext());
        textView.setTitle("下载图片");
        popMenu.addItem(textView);
        TalkUiManager.getInstance().showTopPopupAt(popMenu, null);
    }

    private String getPath() {
        return AssetReader.getSaveDir();
    }

    public AppWebView getWebView() {
        return webView;
    }

    public String getGestureInfo() {
        return gestureInfo;
    }

    /**
     * Ignores both arguments and reports how far the page is scrolled vertically.
     */
    @Override
    public int compute(int x, int y) {
        return webView.getScrollY();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The event goes to the children first, so the WebView sees every touch whatever happens
        // below. Any error in the gesture probe is swallowed.
        boolean ret = super.dispatchTouchEvent(ev);
        try {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    gestureActive = true;
                    // Divides by screen density to turn the down point into CSS pixels for
                    // elementFromPoint: at density 3, a touch at 300,600 px becomes 100,200.
                    Point point = webView.getDownPointer();
                    int x = (int)(point.x / ViewUtil.getDensity(getContext()));
                    int y = (int)(point.y / ViewUtil.getDensity(getContext()));
                    LogUtil.log("guyy:down:" + x + " | " + y);
                    // The script climbs from the touched element toward BODY and stops at the
                    // first element that is a VIDEO or whose class contains swipe, reporting video
                    // or swipe through wa_interface.setGestureInfo. If neither is found no call is
                    // made, and gestureInfo stays empty.
                    JsInvoker.ScriptEvaluator.evaluate(webView, "console.log('guyy:injectjs'); var ele = document.elementFromPoint(" + x + "," + y + "); console.log('guyy:down ele:' + ele + ' ' + ele.nodeName);"
                                + "function setGestureInfo(ele) {" +
                                "   if (ele.nodeName == 'VIDEO') {" +
                                "       wa_interface.setGestureInfo('video');" +
                                "        return true;" +
                            "   } else if (ele.className.indexOf('swipe') >= 0) {" +
                            "       wa_interface.setGestureInfo('swipe');" +
                            "       return true;" +
                        "   }" +
                        "   return false;" +
                    "}" +
                    "while (ele.nodeName != 'BODY') {" +
                        "   console.log('guyy:' + ele + ' ' + ele.nodeName);" +
                        "   var result = setGestureInfo(ele);" +
                        "   if (result) {break;} " +
                        "   else {" +
                                "       ele = ele.parentNode;    " +
                            "}" +
                        "}"
                    , true);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Locking together with setGestureInfo keeps a late script reply from landing
                    // between clearing the flag and clearing the info, so a finished gesture
                    // always ends with an empty value.
                    synchronized (this) {
                        gestureActive = false;
                        gestureInfo = "";
                    }
                    break;
            }
        } catch (Exception e) {
        }
        return ret;
    }

    @JavascriptInterface
    public synchronized void setGestureInfo(String info) {
        LogUtil.log("guyy:setGestureInfo:" + info);
        if (gestureActive) {
            gestureInfo = info;
        }
    }

    @JavascriptInterface
    public void setStatusBarColor(String color) {
        // Accepts the formats Color.parseColor takes, such as #RRGGBB. The value only takes effect
        // when a caller reads getColor.
        statusBarColor = Color.parseColor(color);
    }

    @JavascriptInterface
    public int getStatusBarHeight() {
        // Converted to dp so the page can use it directly as a CSS length.
        return UiUtils.pxToDp(UiUtils.getStatusBarHeight());
    }

    @JavascriptInterface
    public int getUid() {
        // Pages on other hosts get 0 instead of the account id.
        return isAppPage(pageUrl) ? AppSettings.getUid() : 0;
    }

    @JavascriptInterface
    public String getToken() {
        // Pages on other hosts get an empty string instead of the token.
        return isAppPage(pageUrl) ? AppSettings.getToken() : "";
    }

    // Only pages of the app's own hosts get the account and the app's events.
    private static boolean isAppPage(String url) {
        // A null or host-less URL counts as outside. The leading dot is part of each suffix, so
        // a.talkmoment.com passes while foo-talkmoment.com and the bare talkmoment.com do not.
        String host = url == null ? null : Uri.parse(url).getHost();
        return host != null && (host.endsWith(".example") || host.endsWith(".talkmoment.com"));
    }

    @JavascriptInterface
    public void onJsEvent(final String event, final String payload) {
        // Events from other pages are dropped before anything is posted.
        if (!isAppPage(pageUrl)) return;
        // Interface calls arrive off the UI thread, so the event is handled in a task posted
        // through TalkUiManager. What payload holds depends on the event.
        TalkUiManager.getInstance().post(new BaseTask() {
            @Override
            public void execute() {
                switch (event) {
                    case "open_lego":
                        openLego(payload);
                        break;
                    case "start_share":
                        // A payload wrapped in braces is a JSON share card with title, desc, img
                        // and url, where missing keys give empty strings. Any other payload is
                        // passed to initShare as is, together with the page title.
                        if (payload.startsWith("{") && payload.endsWith("}")) {
                            try{
                                JSONObject object = new JSONObject(payload);
                                String title = object.optString("title");
                                String content = object.optString("desc");
                                String imageUrl = object.optString("img");
                                String url = object.optString("url");
                                ArrayList<String> urls = new ArrayList<>();
                                urls.add(imageUrl);
                                ShareManager2.getInstance().shareWithDefaultCallback(title, url, content, imageUrl, urls);
                            }catch (Exception e){
                                LogUtil.log("start_share failed: " + e);
                                TalkUiManager.getInstance().showRedToast("分享失败，请稍后重试");
                            }
                        } else {
                            String text = "";
                            // For one specific page title a fixed share text is added; every other
                            // page shares with empty text.
                            if ("聊点拼抽抽".equals(webView.getTitle())) {
                                text = "独乐乐不如众乐乐，一起参与集碎片领大奖";
                            }
                            ShareManager2.getInstance().initShare(webView.getTitle(), payload, webView, text);
                        }
                        break;
                    case "back":
                        TalkUiManager.getInstance().dismissCurrent();
                        break;
                    case "open":
                        TalkUiManager.getInstance().showWebPage(payload);
                        break;
                    case "open_image":
                        openImage(payload);
                        break;
                    case "open_activity":
                        openActivity(payload);
                        break;
                    case "open_group":
                        openGroup(payload);
                        break;
                    case "open_user_profile":
                        openUserProfile(payload);
                        break;
                    case "open_task_center":
                        openTaskCenter();
                        break;
                    case "open_prize_center":
                        openPrizeCenter();
                        break;
                    case "open_prize_bag":
                        openPrizeBag();
                        break;
                    case "choose_image":
                        try{
                            JSONObject object = new JSONObject(payload);
                            final String token = object.optString("token");
                            final String callback = object.optString("callback");
                            // After the user picks and crops an image, onResult calls the page's
                            // named callback with the token and the resulting url: callback onPick
                            // with token 7 runs onPick(7, 'u'). The token is inserted as written,
                            // so a string token must carry its own quotes.
                            String key = MediaUploader.getInstance().generateKey();
                            MediaUploader.getInstance().pickImageWithCrop(getContext(), new ImageSelectCallback() {
                                @Override
                                public void onResult(String url) {
                                    Logger2.debug("gyy:url:" + url);
                                    String jsFunc = callback + "(" + token + ", '" + url + "')";
                                    getWebView().loadUrl("javascript:" + jsFunc);
                                }

                                @Override
                                public void onSelected(String imagePath) {

                                }

                                @Override
                                public boolean isCompressEnabled() {
                                    return false;
                                }
                            },key,false);
                        }catch (Exception e){
                            LogUtil.log("choose_image failed: " + e);
                            TalkUiManager.getInstance().showRedToast("选择图片失败，请稍后重试");
                        }

                        break;
                    case "get_uid":
                        try{
                            JSONObject object = new JSONObject(payload);
                            String token = object.optString("token");
                            String callback = object.optString("callback");
                            // Follows the same callback pattern as choose_image, passing the uid
                            // as a number. A malformed payload is ignored without any message.
                            String jsFunc = callback + "(" + token + ", " + AppSettings.getUid() + ")";
                            getWebView().loadUrl("javascript:" + jsFunc);
                        }catch (Exception e){
                        }
                        break;
                    case "show_success_toast":
                        TalkUiManager.getInstance().showDarkToast(payload);
                        break;
                    case "show_info_toast":
                        TalkUiManager.getInstance().showResultToast(payload);
                        break;
                    case "show_error_toast":
                        TalkUiManager.getInstance().showRedToast(payload);
                        break;
                }
            }
        });
    }

    private void openUserProfile(String s) {
        try {
            // A non-numeric id makes valueOf throw, and nothing opens.
            ProfileApi.openFansGroup(getContext(), Integer.valueOf(s));
        } catch (Exception e) {
        }
    }

    private void openPrizeBag() {
        final ShardBagView bagView = new ShardBagView(getContext());
        // While the bag is in remove mode, back is taken by the view and refreshes its grid
        // instead of closing it.
        TalkUiManager.getInstance().showViewWithListener(bagView, new ActionCallbacks.ActionCallback() {
            @Override
            public boolean canHandleBack() {
                return bagView.isRemoveMode();
            }

            @Override
            public void onBack() {
                if (bagView.isRemoveMode()) {
                    bagView.refreshGrid();
                } else {
                    super.onBack();
                }
            }

            @Override
            public void onViewRemoved() {
            }
        });
    }

    private void openTaskCenter() {
        // Only the total bean count is used: once it arrives, the task center opens with it. The
        // other status callbacks are ignored.
        PointsCenterApi.getInstance().fetchBeanStatus(new PointsCenterApi.BeanStatusCallback() {
            @Override
            public void onTotalBean(int model) {
                TaskCenterView centerView = new TaskCenterView(getContext(), model);
                TalkUiManager.getInstance().showViewWithListener(centerView, new ActionCallbacks.ActionCallback() {
                    @Override
                    public void onViewRemoved() {
                    }
                });
            }

            @Override
            public void onLevelStatuses(ArrayList<ChatBeanModel> result) {
            }

            @Override
            public void onTotalScore(int model) {
            }
        });
    }

    private void openPrizeCenter() {
        PointsCenterApi.getInstance().fetchBeanStatus(new PointsCenterApi.BeanStatusCallback() {
            @Override
            public void onTotalBean(int model) {
                LotteryView view = new LotteryView(getContext(), model);
                TalkUiManager.getInstance().showViewWithListener(view, new ActionCallbacks.ActionCallback() {
                    // The status bar is black while the prize view is shown and is set back to
                    // white when it is removed.
                    @Override
                    public void onShown() {
                        StatusBarUtil.setStatusBarColor(TalkUiManager.activity, Color.BLACK);
                    }

                    @Override
                    public void onViewRemoved() {
                        StatusBarUtil.setStatusBarColor(TalkUiManager.activity, Color.WHITE);
                    }
                });
            }

            @Override
            public void onLevelStatuses(ArrayList<ChatBeanModel> result) {
            }

            @Override
            public void onTotalScore(int model) {
            }
        });
    }

    private void openActivity(String id) {
        FansGroupManager.openActivityDetail(getContext(), id);
    }

    private void openGroup(String bid) {
        FansGroupManager.getInstance().openGroupByIdDefault(getContext(), bid);
    }

    private void openLego(String s) {
        try {
            // The payload must be a decimal number for the detail view id. Otherwise the exception
            // is swallowed and nothing opens.
            GroupNotificationDetailView v = new GroupNotificationDetailView(getContext(), Long.valueOf(s), false);
            TalkUiManager.getInstance().showView(v);
        } catch (Exception e) {
        }
    }

    private void openImage(String s) {
        // Wraps the single URL in the list format ChatImageListModel parses,
        // {"total":1,"result":[{"src":url}]}, and opens the viewer at index 0.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("total", 1);
            JSONArray jsonArray = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("src", s);
            jsonArray.put(object);
            jsonObject.put("result", jsonArray);
            ChatImageListModel model = new ChatImageListModel(jsonObject.toString());
            new ImageDetailView(getContext()).bind(model, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getColor() {
        return statusBarColor;
    }

    public void loadUrl(String url) {
        // Stored before loading, so isAppPage has the right host even before the first progress
        // callback.
        pageUrl = url;
        webView.loadUrl(url);
    }

    public void destroyWebView() {
        webView.destroy();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The page is also destroyed here, so a container removed from the window releases its
        // page even when destroyWebView is never called.
        webView.destroy();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        UiUtils.measureExact(webView, width, height);
        // The web view gets the full size given; the share button is a fixed 62 dp square.
        UiUtils.measureExact(shareButton, UiUtils.dpToPx(62), UiUtils.dpToPx(62));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(webView, 0, 0);
        // The button sits 32 dp from the right and 40 dp from the bottom. At 3 px per dp on a 1080
        // px wide view, its left edge is 1080 - 96 - 186 = 798.
        UiUtils.layoutAt(shareButton, getMeasuredWidth() - UiUtils.dpToPx(32) - shareButton.getMeasuredWidth(), getMeasuredHeight() - UiUtils.dpToPx(40) - shareButton.getMeasuredHeight());
    }


}
