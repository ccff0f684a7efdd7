/*
 * Singleton that collects share data into shared fields and sends it to WeChat, QQ, Qzone, Weibo,
 * an in-app chat forward, the clipboard or the system share sheet. Each entry point sets shareType
 * (0 link, 2 image file, 3 titled post; the WeChat sender also handles 1 as plain text) and the
 * title, url, content and image fields. It then either shows the sheet dialog, whose clicks reach
 * onShareItemSelected, or calls a sender directly. Card, group and link shares first cache their
 * image through ShareResolveCallback, whose resolve fills the fields and then runs the caller's
 * ErrorCallback as the send step. SDK results arriving through handleActivityResult report
 * successful shares to a server.
 */
package cn.fenbedex.talkmoment.framework.share;

import unnamed.StringUtils;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;

import cn.fenbedex.corelib.core.AppContextHolder;
import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.ValueType;
import cn.fenbedex.corelib.core.utils.TextUtils2;
import cn.fenbedex.corelib.core.utils.WaBitmapUtil;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendPreviewBuilder;
import cn.fenbedex.talkmoment.card_feature.talk.WaTalkModel;
import cn.fenbedex.talkmoment.card_feature.talk.private_talk.WaMessageForwardView;
import cn.fenbedex.talkmoment.chat.ChatPayload;
import cn.fenbedex.talkmoment.chat.MessageUtils;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.lab.chat.WaLabChatModel;
import cn.fenbedex.talkmoment.widget.SheetDialog;
import cn.fenbedex.talkmoment.wxapi.WXEntryActivity;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.MultiImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AssetReader;
import unnamed.ClickGuard;
import unnamed.ConfigItem;
import unnamed.ImageLoadHelper;
import unnamed.ImageTask;
import cn.fenbedex.corelib.core.Logger2;
import unnamed.UserManager;

import zmcn.fenbedex.zm.R;

public class ShareManager2 extends AppContextHolder implements View.OnClickListener {
    /**
     * Created lazily by getInstance and cleared by releaseInstance, after which the next
     * getInstance builds a fresh manager.
     */
    private static ShareManager2 instance;
    /**
     * Created by initWxApi on first need and set to null by releaseShareApis. The WeChat senders
     * call it directly, so initWxApi must have run before them.
     */
    protected IWXAPI wxApi;
    protected String title;
    protected String shareUrl;
    protected View anchorView;
    protected String shareContent;
    protected String sourceId;
    /**
     * Image used for thumbnails and image shares. shareRemoteImage and onShareItemSelected recycle
     * the old bitmap before replacing it. shareWithImages clears it, and resolve loads a new one
     * when imageUri is set.
     */
    protected Bitmap shareBitmap;
    /**
     * Payload kind read by the senders and the dialog builder: 0 titled link, 1 plain text, 2
     * image file at imagePath, 3 titled post. It is package-private so ShareResolveCallback can
     * set it to 0.
     */
    int shareType;
    /**
     * Sheet shown by the last showShareDialogWithOptions call; it is dismissed when an item is
     * chosen or a link is copied.
     */
    private SheetDialog shareDialog;
    /**
     * Package names from the last loadInstalledPackages call, matched case-insensitively by
     * isPackageInstalled.
     */
    private List<String> installedPackages;
    /**
     * File Uri of the cached share image. ShareImageCallback writes it and resolve turns it into
     * shareBitmap; shareToWeibo sends it as a multi-image message while it is set.
     */
    protected Uri imageUri;
    /**
     * Local file for image shares (type 2). QQ, WeChat, Weibo and the send intents read the image
     * from this path, and forwarding to chat sends the path itself.
     */
    protected String imagePath;
    /**
     * Encoded bytes of the same image. They serve as the source of WeChat thumbnails, as the
     * WeChat bitmap fallback, and as Weibo's data once shareBitmap is recycled.
     */
    private byte[] imageBytes;
    /**
     * Remote image urls of a link share. QQ and Qzone send the first entry and fall back to
     * caching shareBitmap when the list is null or empty.
     */
    private ArrayList<String> imageUrls;
    /**
     * Turns shareBitmap into a path QQ can use when no remote image url exists.
     */
    private ShareHelper qqShareHelper;
    private Tencent tencent;
    private WbShareHandler weiboHandler;
    /**
     * When true, WeChat image shares go out as an emoji object, as .gif paths do; shareRemoteImage
     * sets it to false.
     */
    private boolean emojiMode;
    /**
     * Url that shareRemoteImage is currently downloading. A second request for the same url is
     * refused until that download has been handled, has failed or is stopped.
     */
    private String pendingImageUrl;
    /**
     * Download started by shareRemoteImage. stopImageShare nulls it, and the posted completion
     * task does nothing while it is null.
     */
    ImageTask imageTask;
    /**
     * Read once from the "setting_enable_share_to_news" config item when getInstance creates the
     * manager.
     */
    protected boolean enableNewsShare;
    /**
     * Set true by ShareImageCallback when an extension is found, and false when no local image
     * could be obtained.
     */
    boolean imageReady = false;

    /**
     * Default QQ listener: only onComplete acts, reporting the share under a key chosen by
     * isQzoneTarget.
     */
    private IUiListener qqListener;
    /**
     * Default Weibo callback passed along with result intents; only success is reported.
     */
    private WbShareCallback weiboCallback;
    /**
     * getInstance replaces this item with the news-share one before reading it into
     * enableNewsShare.
     */
    private ConfigItem pullRefreshSetting = new ConfigItem(ValueType.BOOLEAN, "setting_pull_refresh", false);

    /**
     * Set on each WeChat send from the scene. wxCallback reads it to pick the report key, so it
     * describes the latest send only.
     */
    private boolean isWxMomentsTarget;
    /**
     * Set to true by shareToQzoneDefault and to false by shareToQq, so qqListener reports the
     * matching key.
     */
    private boolean isQzoneTarget = false;

    /**
     * Handles the WeChat responses that handleActivityResult passes in.
     */
    private IWXAPIEventHandler wxCallback;

    /**
     * appContext is cast to Activity for the Weibo handler, so the manager has to be created while
     * appContext is an Activity, or the cast throws ClassCastException.
     */
    public ShareManager2() {
        weiboHandler = new WbShareHandler((Activity) appContext);
        weiboHandler.registerApp();
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity);
        qqShareHelper = new ShareHelper(appContext, weiboHandler, tencent);

        qqListener = new IUiListener() {
            @Override
            public void onError(UiError uiError) {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onComplete(Object o) {
                // The flag was set by whichever of shareToQq or shareToQzoneDefault started this
                // share.
                if (isQzoneTarget) {
                    reportDailyShare("qq_moment");
                } else {
                    reportDailyShare("qq_friend");
                }

            }
        };

        weiboCallback = new WbShareCallback() {
            @Override
            public void onWbShareSuccess() {
                reportDailyShare("weibo");
            }

            @Override
            public void onWbShareCancel() {
            }

            @Override
            public void onWbShareFail() {

            }
        };
        wxCallback = new IWXAPIEventHandler() {
            @Override
            public void onReq(BaseReq baseReq) {

            }

            @Override
            public void onResp(BaseResp baseResp) {

                // Only send-message responses with ERR_OK are reported; cancels, errors and other
                // response types are dropped.
                if (baseResp instanceof SendMessageToWX.Resp) {
                    if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                        if (isWxMomentsTarget) {
                            reportDailyShare("wechat_moment");
                        } else {
                            reportDailyShare("wechat_friend");
                        }
                    }
                }
            }
        };
    }

    /**
     * Decides whether onShareItemSelected posts the shared dialog id to the Weibo sync endpoint.
     */
    public boolean isSyncWeiboEnabled() {
        return syncWeiboSetting.getBoolean();
    }

    private ConfigItem syncWeiboSetting = new ConfigItem(ValueType.BOOLEAN, "share_sync_weibo", false);
    /**
     * Concatenation of formatSharedKey values for each id already synced; marking 12 and then 345
     * stores "|12||345|".
     */
    private ConfigItem syncShareIdsSetting = new ConfigItem(ValueType.STRING, "sync_share_ids", "");

    private void markShared(long sid) {
        // Appends to the stored string, which grows by one key per new id.
        syncShareIdsSetting.setValue(syncShareIdsSetting.getString() + formatSharedKey(sid));
    }

    // shared ids are stored as "|id|" so that a contains() check cannot match a partial id
    private String formatSharedKey(long sid) {
        return "|" + sid + "|";
    }

    /**
     * With "|12||345|" stored, isShared(34) looks for "|34|" and finds nothing, while
     * isShared(345) matches.
     */
    private boolean isShared(long sid) {
        if (syncShareIdsSetting.getString().contains(formatSharedKey(sid))) {
            return true;
        }
        return false;
    }

    /**
     * Double-checked creation under the class lock; the news-share flag is loaded only when the
     * instance is first built.
     */
    public static ShareManager2 getInstance() {
        if (instance == null) {
            synchronized (ShareManager2.class) {
                if (instance == null) {
                    instance = new ShareManager2();
                    instance.pullRefreshSetting = new ConfigItem(ValueType.BOOLEAN, "setting_enable_share_to_news", true);
                    instance.enableNewsShare = instance.pullRefreshSetting.getBoolean();
                }
            }
        }

        return instance;
    }

    /**
     * Detaches WeChat and frees the QQ SDK, then nulls both so initWxApi builds a new WeChat API
     * later.
     */
    private void releaseShareApis() {
        if (wxApi != null) {
            wxApi.detach();
        }

        if (tencent != null) {
            tencent.releaseResource();
        }
        tencent = null;
        wxApi = null;
    }

    public static void releaseInstance() {
        // A second call finds no instance and returns at once.
        if (instance == null) {
            return;
        }

        instance.releaseShareApis();
        instance = null;
    }

    /**
     * Rebuilds the list from the package manager on each call (flag 0, names only), replacing the
     * cached one; a null result from the package manager leaves an empty list.
     */
    public List<String> loadInstalledPackages() {
        installedPackages = new ArrayList<String>();
        if (installedPackages != null && installedPackages.size() == 0) {
            PackageManager pkMng = appContext.getPackageManager();
            List<PackageInfo> packs = pkMng.getInstalledPackages(0);
            if (packs != null) {
                for (int i = 0; i < packs.size(); i++) {
                    PackageInfo pk = packs.get(i);
                    String packageName = pk.packageName;
                    installedPackages.add(packageName);
                }
            }
        }
        return installedPackages;
    }

    /**
     * Loads the list when it is absent, then looks for an exact, case-insensitive package name
     * match.
     */
    public boolean isPackageInstalled(String packageName) {
        if (installedPackages == null) {
            loadInstalledPackages();
        }

        if (installedPackages != null) {

            if (installedPackages.size() == 0) {
                loadInstalledPackages();
            } else {
                for (int i = 0; i < installedPackages.size(); i++) {
                    if (installedPackages.get(i).equalsIgnoreCase(packageName)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public boolean isWeChatInstalled() {
        return isPackageInstalled("com.tencent.mm");
    }

    public boolean isQqInstalled() {
        return isPackageInstalled("com.tencent.mobileqq");
    }

    public boolean isWeiboInstalled() {
        return isPackageInstalled("com.sina.weibo");
    }

    /**
     * Starts a link share (type 0) and shows the dialog. With no content given, the text comes
     * from buildShareText: for example, title "T" and url "u" give "T\nu\n" followed by the share
     * suffix string.
     */
    public void initShare(String title, String shareUrl, View anchor, String content) {
        shareType = 0;
        this.title = title;
        this.shareUrl = shareUrl;
        this.anchorView = anchor;
        shareContent = content == null ? buildShareText(shareUrl, title) : content;
        showShareDialog(false, null);
    }

    /**
     * Writes the bitmap as a timestamp-named .jpg under the share dir and prepares WeChat, but
     * shows no dialog; the caller picks the platform afterwards.
     */
    public void shareBitmapImage(Bitmap bitmap) {
        shareType = 2;
        this.shareBitmap = bitmap;
        imageBytes = WaBitmapUtil.bitmapToBytes(bitmap);
        imagePath = AssetReader.getBaseDir() + "/share/" + "img_" + System.currentTimeMillis() + ".jpg";
        AssetReader.writeBytes(imageBytes, imagePath);
        initWxApi();
    }

    /**
     * Clears title, url, content and image urls so nothing from an earlier share reaches this
     * image share, then shows the dialog with the Weibo item left out.
     */
    public void shareBitmapOnly(Bitmap bitmap) {
        shareType = 2;
        this.title = "";
        this.shareUrl = "";
        this.shareContent = "";
        if (imageUrls != null) {
            imageUrls.clear();
        }
        this.shareBitmap = bitmap;
        imageBytes = WaBitmapUtil.bitmapToBytes(bitmap);

        imagePath = AssetReader.getBaseDir() + "/share/" + "img_" + System.currentTimeMillis() + ".jpg";
        AssetReader.writeBytes(imageBytes, imagePath);
        showShareDialogWithOptions(false, null, false);
    }

    /**
     * Returns the prefix followed by the current time in milliseconds; a null prefix gives the
     * bare number.
     */
    private String generateTransactionId(String prefix) {
        return prefix == null ? String.valueOf(System.currentTimeMillis()) :
                (prefix + System.currentTimeMillis());
    }

    /**
     * Fills a group invite: the avatar is both the cached image and the only image url, and the
     * url carries the group id. An empty description is replaced by a fixed promotion line. The
     * callback runs once the image step has set the fields.
     */
    public void shareFansGroupCard(FansGroup cf, ErrorCallback callback) {
        if (cf == null) {
            TalkUiManager.getInstance().showRedToast("遇到了一点问题，试试别的吧");
            return;
        }
        String title = "邀请你加入「" + cf.name + "」";
        String image = cf.avatar;

        ArrayList<String> imagesUrls = new ArrayList<>();
        imagesUrls.add(image);
        String shareUrl = "https://app.example/group/group.html?group=" + cf.groupId;
        String content = cf.description.isEmpty() ? "快来聊点APP加入圈子给大佬打榜" : cf.description;
        shareWithImages(title, shareUrl, content, image, imagesUrls, callback);
    }

    public void shareRecommendCard(RecommendCard card, ErrorCallback errorCallback) {
        if (card == null) {
            TalkUiManager.getInstance().showRedToast("遇到了一点问题，试试别的吧");
            return;
        }
        // Cards without a message are fetched first. The card handed to onError replaces the
        // parameter and the whole method runs again with it, so errorCallback runs only after that
        // rerun.
        if (card.message == null) {
            FansGroupManager.getInstance().fetchSessionByLego(card.cardId, new ArgErrorCallback<RecommendCard>() {
                @Override
                public void onError(Exception e, RecommendCard card) {
                    shareRecommendCard(card, errorCallback);
                }
            });
            return;
        }

        // Reports the card id to the thumbnail task endpoint; the result and any error are
        // ignored.
        reportThumbnailTask(card.cardId);
        // Preview index 0 is the title, 1 the content and 2 the image url list. A null preview
        // ends the share without calling errorCallback.
        ArrayList preView = RecommendPreviewBuilder.getInstance().buildPreview(card);
        if (preView == null) {
            return;
        }
        String title = (String) preView.get(0);
        String content = (String) preView.get(1);
        ArrayList<String> images = (ArrayList<String>) preView.get(2);
        // buildImageTextModel later reads the lego parameter added here so that chat forwards jump
        // to the card.
        String shareUrl = FansGroupManager.cardUrl + AppSettings.getUid() + "&lego=" + card.cardId;

        String source = "来自" + WaApplication.appContext.getString(R.string.app_name) + "的分享";

        // Any exception while reading the card's detail keeps the app-name default source line.
        try {
            source = (card.detail.fansGroup != null && card.detail.fansGroup.name != null) ? "来自「" + card.detail.fansGroup.name + "」的分享" : "来自「动态」的分享";
        } catch (Exception e) {

        }
        // The package name comes after lego, so a link ends like
        // "...&lego=42&packagename=<package>".
        shareUrl = shareUrl + "&packagename=" + WaApplication.appContext.getPackageName();
        shareWithImages(title, shareUrl, source, content, images, errorCallback);
    }

    /**
     * Posts {"id": order} once, with no retry; failures and JSON errors are swallowed.
     */
    private void reportThumbnailTask(long order) {
        try {
            JSONObject j = new JSONObject();
            j.put("id", order);
            ApiClient.postNoRetry("https://api.app.example/thumbnail/task/post", j.toString(), new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception error, String value) {
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Resets the image state, keeps imgeUrl as sourceId (the image url used by chat forwards) and
     * starts caching it. The title, shareUrl and shareContent fields are written only later, in
     * ShareResolveCallback.resolve, which then calls callback.onError(null). Callers therefore
     * send from inside the callback and read the manager's fields there, not the arguments.
     */
    public void shareWithImages(String title, String shareUrl, String sourceAppName, String imgeUrl, ArrayList<String> imagesUrls, ErrorCallback callback) {
        imageUrls = imagesUrls;
        shareBitmap = null;
        imageUri = null;
        sourceId = imgeUrl;
        ImageLoadHelper.cacheImageFile(imgeUrl, new ShareResolveCallback(this, imgeUrl, title, shareUrl, sourceAppName, callback));
    }


    /**
     * Shows the dialog with its retry flag once the card's fields are ready.
     */
    public void shareRecommendCardDefault(RecommendCard card) {
        shareRecommendCard(card, new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                showShareDialog(true, null);
            }
        });
    }

    public void shareWithDefaultCallback(String title, String shareUrl, String sourceAppName, String imgeUrl, ArrayList<String> imagesUrls) {
        shareWithImages(title, shareUrl, sourceAppName, imgeUrl, imagesUrls, new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                showShareDialog(true, null);
            }
        });
    }

    /**
     * Titled post share (type 3): an empty title becomes a fixed default before the dialog is
     * shown.
     */
    public void shareTextContent(String title, String shareUrl, String content) {
        shareType = 3;
        this.title = title;
        if (this.title.isEmpty()) {
            this.title = "这篇帖子太有意思了";
        }
        this.shareUrl = shareUrl;
        shareContent = content == null ? buildShareText(shareUrl, title) : content;
        showShareDialog(false, null);
    }

    /**
     * Image share from an existing file: the bytes are read now, and shareBitmap keeps whatever
     * value it had.
     */
    public void shareImagePath(String path) {
        imagePath = path;
        shareType = 2;
        imageBytes = AssetReader.readBytes(path);
        showShareDialog(false, null);
    }

    /**
     * All three SDKs get the same result intent: QQ through the static Tencent handler, and Weibo
     * and WeChat only while their handlers exist.
     */
    public void handleActivityResult(Intent intent) {

        Tencent.handleResultData(intent, qqListener);
        if (weiboHandler != null) {
            weiboHandler.doResultIntent(intent, weiboCallback);
        }
        if (wxApi != null) {
            wxApi.handleIntent(intent, wxCallback);
        }

    }

    public void showShareDialog(boolean showRetryButton, String text) {
        showShareDialogWithOptions(showRetryButton, text, true);
    }

    /**
     * Builds the item list from the installed apps and shareType. The ids given here are the ones
     * onShareItemSelected switches on.
     */
    public void showShareDialogWithOptions(boolean showRetryButton, String text, boolean isWeiboEnabled) {
        // initWxApi runs first because the Moments check below calls wxApi.
        initWxApi();
        loadInstalledPackages();

        shareDialog = new SheetDialog(appContext);
        ShareDialog dialog = new ShareDialog(appContext);
        if (text != null) {
            dialog.setTitle(text);
        }
        dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                shareDialog.dismiss();
            }
        });

        {
            // Forward to chat (13) is added for every share type.
            dialog.addShareItem(createShareItem(13, R.string.share_talk_forward, R.drawable.share_item_talk_forward));
        }

        if (isWeChatInstalled()) {
            dialog.addShareItem(createShareItem(3, R.string.share_wechat_talk, R.drawable.share_manager_item_wechat));
            // Moments is listed only when the API level WeChat reports is above this constant.
            if (wxApi.getWXAppSupportAPI() > 0x21020001 /**553779201**/) {
                dialog.addShareItem(createShareItem(2, R.string.share_wechat_moments, R.drawable.share_manager_item_moments));
            }
        }

        if (isQqInstalled()) {
            dialog.addShareItem(createShareItem(8, R.string.share_mobileqq, R.drawable.share_item_mobileqq));
            // Qzone is not offered for image shares (type 2).
            if (shareType == 0 || shareType == 1 || shareType == 3) {
                dialog.addShareItem(createShareItem(6, R.string.share_qzone, R.drawable.share_manager_item_qq_zone));
            }
        }

        if (isWeiboEnabled && isWeiboInstalled()) {
            dialog.addShareItem(createShareItem(1, R.string.share_sina_weibo, R.drawable.share_manager_item_sina_weibo));
        }

        if (shareType == 0) {
            dialog.addShareItem(createShareItem(11, R.string.share_copy_url, R.drawable.share_item_copyurl));
        }

        {
            // The system chooser item (0) is added last and unconditionally, so the list is never
            // empty.
            dialog.addShareItem(createShareItem(0, R.string.share_more, R.drawable.share_item_more));
        }

        // only the "more" item means no target app is installed, so go straight to the system chooser
        if (dialog.getShareItems().size() > 1) {
            shareDialog.setContentView(dialog);

            shareDialog.show();
        } else {
            // Image shares send the file; all other types send shareContent as text.
            if (shareType == 2) {
                shareImageViaIntent(shareBitmap);

            } else {
                shareTextByChooser(shareContent);
            }
        }
    }

    /**
     * The intent gets its image from imagePath through buildSendIntent; the bitmap argument is not
     * read.
     */
    private void shareImageViaIntent(Bitmap bitmap) {

        Intent shareIntent = buildSendIntent(shareContent, "image/jpg");
        activity.startActivity(shareIntent);

    }

    protected ShareMenuItem createShareItem(int id, int title, int iconResId) {
        return createShareItemOptional(id, title, iconResId, true);
    }

    /**
     * closable is passed on to the ShareMenuItem. The id set here doubles as the view id that
     * onClick forwards.
     */
    protected ShareMenuItem createShareItemOptional(int id, int title, int iconResId, boolean closable) {
        ShareMenuItem item = new ShareMenuItem(appContext, closable);
        item.setId(id);
        // A zero title or icon resource leaves that part of the item unset.
        if (title != 0) {
            item.setTitle(title);
        }
        if (iconResId != 0) {
            item.setIcon(iconResId);
        }

        item.setOnClickListener(this);

        return item;
    }

    /**
     * Forwards the clicked view's id, set in createShareItemOptional, to onShareItemSelected.
     */
    @Override
    public void onClick(View v) {
        if (shareType == 0 && (shareUrl == null || !shareUrl.equals(""))) {
            onShareItemSelected(v.getId());
        } else {
            onShareItemSelected(v.getId());
        }
    }


    /**
     * Forwards the current share as an image-text card to the given talk model, using sourceId as
     * the card's image url.
     */
    public void forwardToChat(WaTalkModel model) {
        WaMessageForwardView.forwardMessage(model, buildImageTextModel(title, shareContent, sourceId, shareUrl));
    }

    // ids are the ones given to the items in showShareDialogWithOptions
    protected void onShareItemSelected(int id) {
        // Clearing imageUri makes shareToWeibo take its bitmap branch for every choice made here.
        imageUri = null;
        if (isSyncWeiboEnabled()) {
            if (shareUrl != null && shareUrl.startsWith("https://app.example/share/?id=")) {
                long sid = Long.valueOf(shareUrl.substring(shareUrl.lastIndexOf("id=") + 3));
                if (!isShared(sid)) {
                    markShared(sid);
                    try {
                        JSONObject js = new JSONObject();
                        js.put("uid", UserManager.getInstance().getUserId());
                        js.put("shared_dialog_id", sid);

                        ApiClient.postNoRetry("https://api.app.example/share/shared_weibo/post", js.toString(), new ApiClient.ResultCallback() {
                            @Override
                            public void onResult(Exception error, String value) {
                                Logger2.info("kai share to weibo sync " + value);
                            }
                        });
                    } catch (Exception e) {

                    }

                }
            }

        }
        // The sheet is dismissed before any target is started.
        if (shareDialog != null) {
            shareDialog.dismiss();
        }

        // For this one fixed title, the current bitmap is recycled and replaced by a bundled share
        // picture before any target uses it.
        if ("聊点拼抽抽".equals(title)) {
            if (shareBitmap != null && !shareBitmap.isRecycled()) {
                shareBitmap.recycle();
                shareBitmap = null;
            }
            shareBitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.pinchouchou_share);
        }

        switch (id) {

            // Closes the full panel before the forward view is shown. Image shares forward the
            // file path; the others forward an image-text card.
            case 13:
                TalkUiManager.getInstance().closeFullPanel();
                if (shareType == 2) {
                    forwardImageToChat(imagePath);
                } else {
                    forwardToChatWithData(title, shareContent, sourceId, shareUrl);
                }
                break;
            case 11:
                copyTextToClipboard(shareUrl);
                break;
            // System chooser path: image shares send the file, the others send shareContent.
            case 0:
                if (shareType == 2) {
                    shareImageViaIntent(shareBitmap);
                    break;
                }
                shareTextByChooser(shareContent);
                break;

            case 1: {   //分享至新浪

                shareToWeibo(title, shareUrl, shareBitmap);

            }

            break;
            case 2:
                // WXSceneTimeline sends to Moments and WXSceneSession to a friend chat; the scene
                // also decides the report key.
                shareToWeChat(title, shareUrl, shareBitmap, SendMessageToWX.Req.WXSceneTimeline);
                break;
            case 3:
                shareToWeChat(title, shareUrl, shareBitmap, SendMessageToWX.Req.WXSceneSession);
                break;
            // Ids 4, 5 and 7 go through shareToAppWithImage to the named package, which does
            // nothing when no matching activity exists.
            case 4:
                shareToAppWithImage(shareContent, shareBitmap, "com.renren.mobile.android");
                break;
            case 5:
                shareToAppWithImage(shareContent, shareBitmap, "com.evernote");
                break;
            case 7: {    //分享至腾讯微博
                shareToAppWithImage(shareContent, shareBitmap, "com.tencent.WBlog");
            }
            break;
            case 8: {
                shareToQq(title, shareUrl, shareBitmap);
            }
            break;
            case 6: {
                shareToQzoneDefault(title, shareUrl, shareBitmap);
            }
            break;

            default:
                break;
        }
    }

    /**
     * Marks the share as Qzone for the report key, then sends with the default listener.
     */
    private void shareToQzoneDefault(String title, String shareUrl, Bitmap shareBitmap) {
        isQzoneTarget = true;
        shareToQzone(title, shareUrl, shareBitmap, qqListener);
    }

    /**
     * Link shares (type 0) attach the first image url or a cached copy of shareBitmap; every other
     * type sends an empty image list. An empty shareContent is replaced only in the params, not in
     * the field.
     */
    private void shareToQzone(String title, String shareUrl, Bitmap shareBitmap, IUiListener listener) {
        if (!isQqInstalled()) {
            TalkUiManager.getInstance().showRedToast("你还没有安装QQ");
            return;
        }
        if (shareType != 0) {
            Bundle params = new Bundle();
            params.putInt("req_type", 1);
            params.putString("title", title);
            if (shareContent.isEmpty()) {
                params.putString("summary", "快来聊点APP加入圈子给大佬打榜");
            } else {
                params.putString("summary", shareContent);
            }
            params.putString("targetUrl", shareUrl);

            ArrayList<String> arrayList = new ArrayList<String>();
            params.putStringArrayList("imageUrl", arrayList);

            tencent.shareToQzone((Activity) appContext, params, listener);
        } else {
            Bundle params = new Bundle();
            params.putInt("req_type", 1);
            params.putString("title", title);
            if (shareContent.isEmpty()) {
                params.putString("summary", "快来聊点APP加入圈子给大佬打榜");
            } else {
                params.putString("summary", shareContent);
            }
            params.putString("targetUrl", shareUrl);

            final ArrayList<String> arrayList = new ArrayList<String>();

            if (imageUrls != null && imageUrls.size() > 0) {
                arrayList.add(imageUrls.get(0));
                params.putStringArrayList("imageUrl", arrayList);
                tencent.shareToQzone((Activity) appContext, params, listener);

            } else {
                // With no remote url, the bitmap is cached first, keyed by shareUrl. The share is
                // sent from the helper's callback once the path is known.
                qqShareHelper.cacheShareImage(shareUrl, this.shareBitmap, new ResultCallback<String>() {
                    @Override
                    public void onResult(String path) {
                        arrayList.add(path);
                        params.putStringArrayList("imageUrl", arrayList);
                        tencent.shareToQzone((Activity) appContext, params, listener);
                    }
                });

            }
        }
    }

    /**
     * The send runs inside the callback so it sees the title, url and bitmap that resolve has just
     * set.
     */
    public void shareCardToQzone(RecommendCard card) {
        shareRecommendCard(card, new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                shareToQzoneDefault(title, shareUrl, shareBitmap);
            }
        });
    }

    public void shareFansGroupToQzone(FansGroup group) {
        shareFansGroupCard(group, new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                shareToQzoneDefault(title, shareUrl, shareBitmap);
            }
        });
    }

    public void shareLinkToQq(String title, String text, String url, String imageUrl) {
        shareLinkToQqWithCallback(title, text, url, imageUrl, null);
    }

    /**
     * When given, the callback receives null on completion, error and cancel alike, so it only
     * signals that the flow ended. No share report goes through this listener.
     */
    public void shareLinkToQqWithCallback(String title, String text, String url, String imageUrl, final ResultCallback callback) {
        ArrayList<String> imagesUrls = new ArrayList<>();
        if (imageUrl != null) {
            imagesUrls.add(imageUrl);
        }

        shareWithImages(title, url, text, imageUrl, imagesUrls, new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                // The manager's fields are read here because resolve has just set them from the
                // arguments given above.
                shareToQzone(ShareManager2.this.title, ShareManager2.this.shareUrl, shareBitmap, new IUiListener() {
                    @Override
                    public void onComplete(Object o) {
                        if (callback != null) {
                            callback.onResult(null);
                        }
                    }

                    @Override
                    public void onError(UiError uiError) {
                        if (callback != null) {
                            callback.onResult(null);
                        }

                    }

                    @Override
                    public void onCancel() {
                        if (callback != null) {
                            callback.onResult(null);
                        }
                    }
                });
            }
        });
    }

    public void shareCardToQq(RecommendCard card) {
        shareRecommendCard(card, new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                shareToQq(title, shareUrl, shareBitmap);
            }
        });
    }

    public void shareFansGroupToQq(FansGroup group) {
        shareFansGroupCard(group, new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                shareToQq(title, shareUrl, shareBitmap);
            }
        });
    }

    public void shareLinkToQzone(String title, String type, String url, String imageUrl) {
        shareLinkToQzoneWithCallback(title, type, url, imageUrl, null);
    }

    public void shareLinkToQzoneWithCallback(String title, String type, String url, String imageUrl, final ResultCallback callback) {
        ArrayList<String> imagesUrls = new ArrayList<>();
        if (imageUrl != null) {
            imagesUrls.add(imageUrl);
        }
        shareWithImages(title, url, type, imageUrl, imagesUrls, new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                ShareManager2.this.shareToQqWithListener(ShareManager2.this.title, ShareManager2.this.shareUrl, shareBitmap, new IUiListener() {
                    @Override
                    public void onComplete(Object o) {
                        if (callback != null) {
                            callback.onResult(null);
                        }
                    }

                    @Override
                    public void onError(UiError uiError) {
                        if (callback != null) {
                            callback.onResult(null);
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (callback != null) {
                            callback.onResult(null);
                        }
                    }
                });
            }
        });
    }

    /**
     * Marks the share as a friend share for qqListener, then sends with the default listener.
     */
    public void shareToQq(String title, String shareUrl, Bitmap shareBitmap) {
        isQzoneTarget = false;
        shareToQqWithListener(title, shareUrl, shareBitmap, qqListener);
    }

    /**
     * Only type 0 (link) and type 2 (image file at imagePath) build QQ requests.
     */
    public void shareToQqWithListener(String title, String shareUrl, Bitmap shareBitmap, IUiListener listener) {
        if (!isQqInstalled()) {
            TalkUiManager.getInstance().showRedToast("你还没有安装QQ");
            return;
        }

        switch (shareType) {
            case 0: {
                Bundle params = new Bundle();
                params.putInt("req_type", 1);
                params.putString("title", title);
                // Unlike shareToQzone, the fallback summary is written into the shareContent field
                // itself.
                if (StringUtils.isEmpty(shareContent)) {
                    shareContent = "快来聊点APP加入圈子给大佬打榜";
                }
                params.putString("summary", shareContent);
                params.putString("targetUrl", shareUrl);

                // A null first url stops the share with a toast, while a null or empty list falls
                // back to caching shareBitmap.
                if (imageUrls != null && imageUrls.size() > 0) {
                    String imageUrl = imageUrls.get(0);
                    if (imageUrl == null) {
                        TalkUiManager.getInstance().showRedToast("分享遇到了一点小问题，请重试下");
                        return;
                    }
                    if (imageUrl.contains("media.example")) {
                        imageUrl = imageUrl.replace("media.example", "media-mirror.example");
                    }
                    params.putString("imageUrl", imageUrl);
                    tencent.shareToQQ((Activity) appContext, params, listener);
                } else {
                    qqShareHelper.cacheShareImage(shareUrl, this.shareBitmap, new ResultCallback<String>() {
                        @Override
                        public void onResult(String path) {
                            params.putString("imageUrl", path);
                            tencent.shareToQQ((Activity) appContext, params, listener);
                        }
                    });

                }
            }
            return;
            case 2: {
                Bundle params = new Bundle();
                params.putInt("req_type", 5);
                params.putString("imageLocalUrl", imagePath);
                params.putInt("cflag", 2);
                tencent.shareToQQ((Activity) appContext, params, listener);

            }

        }

        // Only type 0 returns inside the switch; every other type reaches this text send to the QQ
        // package, which does nothing when no matching activity exists.
        shareTextToApp(shareContent, "com.tencent.mobileqq");
    }

    public void shareCardToWeibo(RecommendCard card) {
        shareRecommendCard(card, new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                shareToWeibo(title, shareUrl, shareBitmap);
            }
        });
    }

    public void shareFansGroupToWeibo(FansGroup group) {
        shareFansGroupCard(group, new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                shareToWeibo(title, shareUrl, shareBitmap);
            }
        });
    }

    public void shareLinkToWeibo(String title, String type, String url, String imageUrl) {
        ArrayList<String> imagesUrls = new ArrayList<>();
        if (imageUrl != null) {
            imagesUrls.add(imageUrl);
        }

        shareWithImages(title, url, type, imageUrl, imagesUrls, new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                shareToWeibo(ShareManager2.this.title, shareUrl, shareBitmap);
            }
        });
    }

    public void shareCardToWeChatMoments(RecommendCard card) {
        initWxApi();
        shareRecommendCard(card, new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                shareToWeChat(title, shareUrl, shareBitmap, SendMessageToWX.Req.WXSceneTimeline);
            }
        });
    }


    public void shareFansGroupToWeChatMoments(FansGroup group) {
        initWxApi();
        shareFansGroupCard(group, new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                shareToWeChat(title, shareUrl, shareBitmap, SendMessageToWX.Req.WXSceneTimeline);
            }
        });
    }

    public void shareLinkToWeChatMoments(String title, String type, String url, String imageUrl) {
        shareLinkToWeChatMomentsWithCallback(title, type, url, imageUrl, null);
    }

    public void shareLinkToWeChatMomentsWithCallback(String title, String type, String url, String imageUrl, final ResultCallback callback) {
        ArrayList<String> imagesUrls = new ArrayList<>();
        if (imageUrl != null) {
            imagesUrls.add(imageUrl);
        }
        shareWithImages(title, url, type, imageUrl, imagesUrls, new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                shareToWeChatWithCallback(ShareManager2.this.title, shareUrl, shareBitmap, SendMessageToWX.Req.WXSceneTimeline, callback);
            }
        });
    }

    public void shareCardToWeChat(RecommendCard card) {
        initWxApi();
        shareRecommendCard(card, new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                shareToWeChat(title, shareUrl, shareBitmap, SendMessageToWX.Req.WXSceneSession);
            }
        });
    }

    public void shareFansGroupToWeChat(FansGroup group) {
        initWxApi();
        shareFansGroupCard(group, new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                shareToWeChat(title, shareUrl, shareBitmap, SendMessageToWX.Req.WXSceneSession);
            }
        });
    }

    public void shareLinkToWeChat(String title, String type, String url, String imageUrl) {
        shareLinkToWeChatWithCallback(title, type, url, imageUrl,  null);
    }

    public void shareLinkToWeChatWithCallback(String title, String type, String url, String imageUrl,  final ResultCallback callback) {
        ArrayList<String> imagesUrls = new ArrayList<>();
        if (imageUrl != null) {
            imagesUrls.add(imageUrl);
        }

        shareWithImages(title, url, type, imageUrl, imagesUrls, new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                shareToWeChatWithCallback(ShareManager2.this.title, shareUrl, shareBitmap, SendMessageToWX.Req.WXSceneSession, callback);
            }
        });
    }

    /**
     * Link shares send text plus either imageUri as a multi-image list or shareBitmap scaled to
     * 200x200. Image shares send the image data and imagePath with a fixed mention. Types 1 and 3
     * send shareContent as text to the Weibo app.
     */
    public void shareToWeibo(String title, String shareUrl, Bitmap shareBitmap) {
        if (!isWeiboInstalled()) {
            TalkUiManager.getInstance().showRedToast("你还没有安装微博");
            return;
        }
        switch (shareType) {
            case 0: {
                if (imageUri != null) {
                    WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
                    TextObject textObject = new TextObject();
                    // The text is a fixed tag, the title, the url and a fixed mention, joined by
                    // spaces.
                    textObject.text = "#示例账号# " + title + " " + shareUrl + " @示例账号";
                    weiboMessage.textObject = textObject;
                    MultiImageObject multiImageObject = new MultiImageObject();
                    ArrayList<Uri> imageUris = new ArrayList<>();
                    imageUris.add(imageUri);
                    multiImageObject.setImageList(imageUris);
                    weiboMessage.multiImageObject = multiImageObject;
                    weiboHandler.shareMessage(weiboMessage, true);
                    weiboHandler.doResultIntent(new Intent(), new WbShareCallback() {
                        @Override
                        public void onWbShareSuccess() {

                        }

                        @Override
                        public void onWbShareCancel() {

                        }

                        @Override
                        public void onWbShareFail() {

                        }
                    });

                    return;

                } else {
                    {
                        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
                        ImageObject imageObject = new ImageObject();

                        Bitmap backup = shareBitmap;
                        if (backup != null && !backup.isRecycled()) {
                            // Scaling to 200x200 ignores the aspect ratio; a null or recycled
                            // bitmap is passed on unscaled.
                            backup = Bitmap.createScaledBitmap(backup, 200, 200, false);
                        }

                        imageObject.imageData = WaBitmapUtil.bitmapToBytes(backup);
                        weiboMessage.imageObject = imageObject;
                        TextObject textObject = new TextObject();
                        textObject.text = "#示例账号# " + title + " " + shareUrl + " @示例账号";
                        weiboMessage.textObject = textObject;
                        weiboHandler.shareMessage(weiboMessage, true);
                    }


                }

            }

            break;
            case 2: {

                WeiboMultiMessage message = new WeiboMultiMessage();
                ImageObject imageObject = new ImageObject();
                message.imageObject = imageObject;
                // A recycled bitmap cannot be encoded, so the bytes saved when the image was
                // prepared are used instead.
                if (!shareBitmap.isRecycled()) {
                    imageObject.imageData = WaBitmapUtil.bitmapToBytes(shareBitmap);
                } else {
                    imageObject.imageData = imageBytes;
                }
                imageObject.imagePath = imagePath;
                TextObject textObject = new TextObject();
                textObject.text = "@示例账号";
                message.textObject = textObject;
                weiboHandler.shareMessage(message, true);

            }
            break;
            default:
                shareTextToApp(shareContent, "com.sina.weibo");
                break;
        }


    }

    public void copyCardLink(RecommendCard card) {
        // Builds the same card link as shareRecommendCard, without the packagename parameter.
        String shareUrl = FansGroupManager.cardUrl + AppSettings.getUid() + "&lego=" + card.cardId;
        copyTextToClipboard(shareUrl);
    }

    public void copyTextToClipboard(String string) {
        // Uses the text-only clipboard API, then dismisses the sheet and shows a confirmation
        // toast.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(string);
        if (shareDialog != null) {
            shareDialog.dismiss();
        }
        TalkUiManager.getInstance().showDarkToast("已复制到剪切板");
    }

    public void forwardCard(RecommendCard card) {

        // Forwards only after resolve has filled the fields from the card preview.
        shareRecommendCard(card, new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                forwardToChatWithData(title, shareContent, sourceId, shareUrl);
            }
        });

    }

    /**
     * Sends an image message payload built from the url or path through the forward view.
     */
    public void forwardImageToChat(String url) {
        ChatListModel model = buildImageModel(url);
        WaMessageForwardView forwardView = new WaMessageForwardView(appContext, model);
        TalkUiManager.getInstance().showView(forwardView);
    }

    public void forwardToChatWithData(String title, String shareContent, String url, String shareUrl) {
        ChatListModel model = buildImageTextModel(title, shareContent, url, shareUrl);
        WaMessageForwardView forwardView = new WaMessageForwardView(appContext, model);
        TalkUiManager.getInstance().showView(forwardView);
    }

    public ChatListModel buildImageModel(String url) {
        ChatPayload chatPayload = new ChatPayload();
        chatPayload.type = "image";
        chatPayload.text = MessageUtils.toImageJson(url);
        WaLabChatModel chatModel = new WaLabChatModel(chatPayload);
        return new ChatListModel(chatModel);
    }

    public ChatListModel buildImageTextModel(String title, String subTitle, String url, String shareUrl) {
        // By default, the chat card opens shareUrl itself.
        String jumpKey = shareUrl;
        String jumpType = "url";

        // card links jump to the card itself via its "lego" id instead of opening the url
        if (shareUrl.startsWith("https://app.example/group/card.html") || shareUrl.startsWith("http://app.example/group/card.html")) {
            String[] sliptUrl = shareUrl.split("\\?");
            if (sliptUrl.length == 2) {
                String[] paramList = sliptUrl[1].split("&");
                for (String param : paramList) {
                    if (param.startsWith("lego=")) {
                        jumpKey = param.substring(param.indexOf("=") + 1);
                        jumpType = "lego";
                        break;
                    }
                }
            }
        }

        ChatPayload chatPayload = new ChatPayload();
        chatPayload.type = "image_text";
        JSONObject data = new JSONObject();
        try {
            data.put("title", title);
            data.put("sub_title", subTitle);
            data.put("url", url);
            data.put("jump_key", jumpKey);
            data.put("jump_type", jumpType);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        chatPayload.data = data;
        WaLabChatModel chatModel = new WaLabChatModel(chatPayload);
        return new ChatListModel(chatModel);
    }

    /**
     * Opens the chooser for plain text; when no activity can take it, a toast is shown instead.
     */
    public void shareTextByChooser(String shareText) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            activity.startActivity(Intent.createChooser(shareIntent, appContext.getText(R.string.share_chose)));
        } catch (ActivityNotFoundException ex) {
            TextUtils2.showToast(appContext, R.string.share_no_choose_activity);
        }
    }

    /**
     * Finds the first ACTION_SEND handler for the mime type whose package name contains
     * packageName (a substring match) and starts it directly, returning false when none matches.
     * Image shares use "image/jpg" and attach imagePath; the others attach the text.
     */
    protected boolean shareToAppWithImage(String shareText, Bitmap imageFile, String packageName) {

        String mime = "text/plain";

        if (shareType == 2) {
            mime = "image/jpg";
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(mime);
        List<ResolveInfo> resInfo = appContext.getPackageManager().queryIntentActivities(shareIntent, 0);
        if (!resInfo.isEmpty()) {

            for (ResolveInfo info : resInfo) {
                ActivityInfo activity = info.activityInfo;
                if (activity.packageName.contains(packageName)) {

                    Intent intent = buildSendIntent(shareText, mime);
                    intent.setComponent(new ComponentName(activity.packageName, info.activityInfo.name));
                    this.activity.startActivity(intent);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Image shares attach imagePath as a file Uri only when that file exists, leaving the intent
     * without content otherwise; all other types carry the text.
     */
    @NonNull
    private Intent buildSendIntent(String shareText, String mime) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mime);
        if (shareType == 2) {
            File f = new File(imagePath);

            if (f != null && f.exists() && f.isFile()) {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
            }
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Text-only counterpart of shareToAppWithImage, using the same substring match on package
     * names.
     */
    protected boolean shareTextToApp(String shareText, String packageName) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        List<ResolveInfo> resInfo = appContext.getPackageManager().queryIntentActivities(shareIntent, 0);
        if (!resInfo.isEmpty()) {

            for (ResolveInfo info : resInfo) {
                ActivityInfo activity = info.activityInfo;
                if (activity.packageName.contains(packageName)) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    intent.setComponent(new ComponentName(activity.packageName, activity.name));
                    this.activity.startActivity(intent);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Joins the title, the optional url and the share suffix on separate lines; an empty or null
     * url leaves out its line.
     */
    protected String buildShareText(String url, String title) {
        if (TextUtils.isEmpty(url)) {
            return title + "\n" + appContext.getResources().getString(R.string.rss_share_suffix);
        } else {
            return title + "\n" + url + "\n" + appContext.getResources().getString(R.string.rss_share_suffix);
        }
    }

    /**
     * Creates and registers the WeChat API once; later calls reuse it until releaseShareApis runs.
     */
    public void initWxApi() {
        if (this.wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(appContext, null);
            wxApi.registerApp("YOUR_WECHAT_APP_ID");
        }
    }

    public void shareToWeChat(String title, String webpageUrl, Bitmap bitmap, int scene) {
        shareToWeChatWithCallback(title, webpageUrl, bitmap, scene, null);
    }

    /**
     * Each shareType builds its own message: 0 a web page with an optional 200x200 thumbnail, 2 an
     * image or emoji file at imagePath, 1 plain text, and 3 a web page with a formatted subtitle.
     */
    public void shareToWeChatWithCallback(String title, String webpageUrl, Bitmap bitmap, int scene, final ResultCallback callback) {
        if (!isWeChatInstalled()) {
            TalkUiManager.getInstance().showRedToast("你还没有安装微信");
            return;
        }
        // A link share with no url stops here, before any listener is registered; a missing WeChat
        // likewise ends with only a toast.
        if (shareType == 0 && StringUtils.isEmpty(webpageUrl)) {
            return;
        }
        // The callback fires once, on the first WeChat result, and is then removed.
        if (callback != null) {
            // one-shot listener: removes itself after the first result
            WXEntryActivity.addShareListener(new ResultCallback() {
                @Override
                public void onResult(Object result) {
                    callback.onResult(result);
                    WXEntryActivity.removeShareListener(this);
                }
            });
        }
        // Any scene other than a friend chat counts as Moments for the report key.
        isWxMomentsTarget = scene != SendMessageToWX.Req.WXSceneSession;
        int thumbHeight = 200;
        if (shareType == 0) {
            if (StringUtils.isEmpty(webpageUrl)) {
                return;
            }
            WXMediaMessage message = new WXMediaMessage();
            if (!webpageUrl.equals("")) {
                WXWebpageObject webpageObject = new WXWebpageObject();
                webpageObject.webpageUrl = webpageUrl;
                message.mediaObject = webpageObject;
                message.title = title;
                // A null or recycled bitmap sends the page without a thumbnail.
                if (bitmap != null && !bitmap.isRecycled()) {
                    message.setThumbImage(Bitmap.createScaledBitmap(bitmap, 200, 200, false));
                }
            } else {
                WXTextObject textObject = new WXTextObject();
                textObject.text = title;
                message.mediaObject = textObject;
            }
            message.description = shareContent;
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = message;
            req.scene = scene;
            wxApi.sendReq(req);
        } else if (shareType == 2) {
            // Without a bitmap, the image is decoded from imageBytes. The bitmap is used only for
            // its size, since the thumbnail below is decoded from imageBytes again.
            if (bitmap == null) {
                bitmap = WaBitmapUtil.bytesToBitmap(imageBytes);
            }
            // thumbnail keeps the aspect ratio with its longer side at 200px
            int thumbWidth;
            // An 800x400 image gives height round(200/800*400) = 100 and width 200. A 300x600
            // image gives width 100 and keeps height 200. A square image takes the else branch and
            // comes out 200x200.
            if (bitmap.getWidth() > bitmap.getHeight()) {
                thumbHeight = Math.round(200 * 1.0F / bitmap.getWidth() * bitmap.getHeight());
                thumbWidth = 200;
            } else {
                thumbWidth = Math.round(200 * 1.0F / bitmap.getHeight() * bitmap.getWidth());
            }
            // Emoji mode or a .gif path sends the file as an emoji object; other images go as an
            // image object.
            if (!emojiMode && !imagePath.endsWith(".gif")) {
                WXMediaMessage message = new WXMediaMessage();
                WXImageObject imageObject = new WXImageObject();
                imageObject.imagePath = imagePath;
                message.mediaObject = imageObject;
                message.setThumbImage(Bitmap.createScaledBitmap(WaBitmapUtil.bytesToBitmap(imageBytes), thumbWidth, thumbHeight, true));
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = String.valueOf(System.currentTimeMillis());
                req.message = message;
                req.scene = scene;
                wxApi.sendReq(req);
            } else {
                WXEmojiObject emojiObject = new WXEmojiObject();
                emojiObject.emojiPath = imagePath;
                WXMediaMessage message = new WXMediaMessage(emojiObject);
                message.title = "Emoji Title";
                message.description = "Emoji Description";
                message.setThumbImage(Bitmap.createScaledBitmap(WaBitmapUtil.bytesToBitmap(imageBytes), thumbWidth, thumbHeight, true));
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // Emoji sends use an "emoji"-prefixed transaction id; the other sends use the bare
                // time.
                req.transaction = generateTransactionId("emoji");
                req.message = message;
                req.scene = scene;
                wxApi.sendReq(req);
            }
        } else if (shareType == 1) {
            WXMediaMessage message = new WXMediaMessage();
            WXTextObject textObject = new WXTextObject();
            textObject.text = shareContent;
            message.mediaObject = textObject;
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = String.valueOf(System.currentTimeMillis());
            message.description = shareContent;
            req.message = message;
            req.scene = scene;
            wxApi.sendReq(req);
        } else if (shareType == 3) {
            WXMediaMessage message = new WXMediaMessage();
            if (!webpageUrl.equals("")) {
                WXWebpageObject webpageObject = new WXWebpageObject();
                webpageObject.webpageUrl = webpageUrl;
                message.mediaObject = webpageObject;
                message.title = title;
            } else {
                WXTextObject textObject = new WXTextObject();
                textObject.text = title;
                message.mediaObject = textObject;
            }
            // The description is the share_subtitle string formatted with the title.
            message.description = appContext.getResources().getString(R.string.share_subtitle, title);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = message;
            req.scene = scene;
            wxApi.sendReq(req);
        }
    }

    /**
     * Resends the current fields to a WeChat friend chat.
     */
    public void retryShare() {


        shareToWeChat(title, shareUrl, shareBitmap, SendMessageToWX.Req.WXSceneSession);

    }

    /**
     * Downloads an image and prepares it as an image share (type 2). Empty urls are ignored, and
     * urls starting with "file" or a url already downloading get a toast. The previous bitmap is
     * recycled and any earlier download is stopped. On success the bytes go to a timestamp-named
     * file; then, on the UI thread, postTask runs if WeChat is installed, otherwise the dialog
     * opens.
     */
    public void shareRemoteImage(String url, BaseTask postTask) {
        if (TextUtils2.isEmpty(url)) {
            return;
        }

        if (url.startsWith("file")) {
            TalkUiManager.getInstance().showResultToast("版权所有，禁止分享噢");
            return;
        }
        if (url.equals(pendingImageUrl)) {
            TalkUiManager.getInstance().showResultToast(WaApplication.appContext.getString(R.string.wait_for_img));
            return;
        }
        shareType = 2;

        emojiMode = false;
        if (shareBitmap != null && !shareBitmap.isRecycled()) {
            shareBitmap.recycle();
            shareBitmap = null;
        }
        // stopImageShare clears pendingImageUrl, so it must run before the new url is recorded.
        stopImageShare();
        pendingImageUrl = url;
        imageTask = new ImageTask(url);
        imageTask.setListener(new ImageTask.Listener() {
            @Override
            public void onLoadStart() {

            }

            @Override
            public void onImageLoaded(byte[] imgData) {

                // pick the file extension from the image's magic bytes
                String ext = ".jpg";
                // Four bytes or fewer keep the ".jpg" default; otherwise the first four bytes
                // decide through guessImageExtension.
                if (imgData.length > 4) {
                    byte[] buff = new byte[4];
                    for (int i = 0; i < buff.length; i++) {
                        buff[i] = imgData[i];
                    }
                    ext = guessImageExtension(buff);
                }
                // imageBytes and imagePath are set before the UI task is posted, so postTask and
                // the dialog see the new image.
                imageBytes = imgData.clone();
                imagePath = AssetReader.getBaseDir() + "/share/" + "img_" + System.currentTimeMillis() + ext;
                AssetReader.writeBytes(imgData, imagePath);
                TalkUiManager.getInstance().post(new BaseTask() {
                    @Override
                    public void execute() {

                        // When stopImageShare has run and no new download has started, imageTask
                        // is null and the result is dropped.
                        if (imageTask == null) {
                            return;
                        }
                        if (TextUtils2.isEmpty(installedPackages)) {
                            loadInstalledPackages();
                        }
                        if (wxApi == null) {
                            initWxApi();
                        }
                        // pendingImageUrl is cleared here, so the same url can be requested
                        // again once this result is handled.
                        pendingImageUrl = null;
                        if (isPackageInstalled("com.tencent.mm")) {
                            if (postTask != null) {
                                postTask.execute();
                            }
                        } else {
                            showShareDialog(false, null);
                        }
                    }
                });
            }

            @Override
            public void onLoadEnd() {
                // Also called after a failed download, which gets no onImageLoaded: the url is
                // freed so it can be requested again.
                TalkUiManager.getInstance().post(new BaseTask() {
                    @Override
                    public void execute() {
                        pendingImageUrl = null;
                    }
                });
            }
        });
        imageTask.start(null, false, null);

    }

    /**
     * The hex of the header is searched for each signature in turn, and the first match wins. For
     * example, bytes 0x89 0x50 0x4E 0x47 give "89504E47" and so ".png". Unmatched headers fall
     * back to ".jpg".
     */
    public static String guessImageExtension(byte[] data) {
        String fileHead = bytesToHex(data).toUpperCase();
        if (fileHead.contains("FFD8FF")) {
            return ".jpg";
        } else if (fileHead.contains("89504E47")) {
            return ".png";
        } else if (fileHead.contains("47494638")) {
            return ".gif";
        } else if (fileHead.contains("49492A00")) {
            return ".tif";
        } else if (fileHead.contains("424D")) {
            return ".bmp";
        }
        return ".jpg";
    }

    /**
     * Writes two lower-case hex digits per byte, padding single digits: {0x0A, 0xFF} gives "0aff".
     * Null or empty input returns null.
     */
    public static String bytesToHex(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking with 0xFF maps negative bytes to 0..255, so -1 becomes "ff" rather than a
            // sign-extended value.
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Cancels the request and removes the listener so a late result is ignored, and frees its url
     * for a new request.
     */
    public void stopImageShare() {
        // Cleared even when no task is running, so a blocked url is freed on every call.
        pendingImageUrl = null;
        if (imageTask == null) {
            return;
        }

        Logger2.info("kai +++ stop share");
        imageTask.getRequest().cancel();
        imageTask.setListener(null);
        imageTask = null;

    }

    /**
     * Posts the target key, the user id and the singleton's current shareUrl to the daily share
     * task endpoint, with no callback. getInstance builds a new manager if the old one was
     * released.
     */
    private static void reportDailyShare(String target) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", target);
            jsonObject.put("uid", AppSettings.getUid());
            jsonObject.put("desc", getInstance().shareUrl);
            ApiClient.postNoRetry("https://api.app.example/group/task/daily/share/post", jsonObject.toString(), null);
        } catch (JSONException e) {
        }
    }
}
