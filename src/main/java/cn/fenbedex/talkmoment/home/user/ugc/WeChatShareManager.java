/*
 * Shares queued items to WeChat, QQ or Weibo through one static instance. addShareItem queues
 * items; each call to resume or finish takes the oldest one, copies its title and URL into the
 * share fields and sends it by its type code, either as a WeChat SDK request or as a text/plain
 * send intent to the other app. When resume or finish finds the queue empty the instance is torn
 * down, and the next getInstance builds a fresh one.
 */
package cn.fenbedex.talkmoment.home.user.ugc;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

import cn.fenbedex.corelib.core.ErrorCallback;
import zmcn.fenbedex.zm.R;

public class WeChatShareManager {

    public static class ShareItem {
        public int shareType;
        public String url;
        public String title;
    }

    protected String shareTitle;
    protected String shareUrl;
    protected String shareContent;

    protected IWXAPI api;
    public Context context;
    public Activity activity;
    private static WeChatShareManager mInst = null;
    /**
     * Items are taken from the front, so shares go out in the order they were added.
     */
    private List<ShareItem> queue = new ArrayList<>();
    private ErrorCallback listener;
    private boolean destroyed = false;

    private WeChatShareManager(Activity activity) {
        super();
        this.context = activity.getApplicationContext();
        this.activity = activity;
        initApi();
    }

    public static WeChatShareManager getInstance(Activity activity) {
        // A destroyed instance is not reused, even if some caller still holds it.
        if(mInst==null || mInst.destroyed){
            mInst = new WeChatShareManager(activity);
        }
        // context becomes the latest activity, while activity, used to start other apps, stays the
        // one passed when the instance was built.
        mInst.context = activity;
        return mInst;
    }

    /**
     * scene is the WeChat scene. A non-empty shareUrl is sent as a web page titled shareTitle, and
     * an empty one sends shareTitle as plain text. shareUrl must not be null.
     */
    public void shareToWeChat(int scene){
        WXMediaMessage msg = new WXMediaMessage();
        if (!shareUrl.equals("")){
            WXWebpageObject webPage = new WXWebpageObject();
            webPage.webpageUrl = shareUrl;
            msg.mediaObject = webPage;
            msg.title = shareTitle;
        }else{
            WXTextObject textObj = new WXTextObject();
            textObj.text = shareTitle;
            msg.mediaObject = textObj;
        }

        // The description comes from the share_subtitle string with the title filled in, for web
        // page and text messages alike.
        msg.description = context.getResources().getString(R.string.share_subtitle, shareTitle);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the request's transaction id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }

    public void shareToWeChatFriend(){
        shareToWeChat(SendMessageToWX.Req.WXSceneSession);
    }

    public void shareToWeChatTimeline(){
        shareToWeChat(SendMessageToWX.Req.WXSceneTimeline);
    }

    public void shareToQQ(){
        String componentName = "com.tencent.mobileqq";
        shareToApp(shareContent, componentName);
    }

    public void shareToQQAlt(){
        String componentName = "com.tencent.mobileqq";
        shareToApp(shareContent, componentName);
    }

    public void shareToWeibo(){
        String componentName = "com.sina.weibo";
        shareToApp(shareContent, componentName);
    }

    /**
     * Takes the first activity that accepts a text/plain send and whose package name contains
     * componentName, and starts it with content as the text; returns false when no such app is
     * installed.
     */
    protected boolean shareToApp(String content, String componentName){
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(sendIntent, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                ActivityInfo activity=info.activityInfo;
                if(activity.packageName.contains(componentName)){
                    Intent intent=new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, content);
                    ComponentName cn=new ComponentName(activity.packageName,activity.name);
                    intent.setComponent(cn);
                    this.activity.startActivityForResult(intent, 1321431);
                    return true;
                }
            }
        }

        return false;
    }

    protected String buildShareText(String url, String title){
        // Example: title "News" and url "u" give "News\nu\n" followed by the suffix string; an
        // empty or null url drops its line.
        if(TextUtils.isEmpty(url))
            return  title+"\n"+context.getResources().getString(R.string.rss_share_suffix);
        else
            return  title+"\n"+url+"\n"+context.getResources().getString(R.string.rss_share_suffix);
    }

    /**
     * The next item is sent before the listener hears, and the listener is cleared after one call,
     * so a second finish does not notify it again. If the queue was empty, the instance is already
     * destroyed when the listener runs.
     */
    public void finish() {
        processNext();
        if(listener != null){
            listener.onError(null);
            listener = null;
        }
    }

    public void setListener(ErrorCallback listener) {
        this.listener = listener;
    }

    /**
     * Queues an item; the next resume or finish shares it.
     */
    public void addShareItem(ShareItem item) {
        queue.add(item);
    }

    public void initApi(){
        if(api == null){
            api = WXAPIFactory.createWXAPI(context, null);
            api.registerApp("YOUR_WECHAT_APP_ID");
        }
    }

    public void resume() {
        processNext();
    }

    public static void destroyInstance(){
        if(mInst == null) return;
        // Setting destroyed first makes getInstance build a new instance even for callers that
        // kept this one.
        mInst.destroyed = true;
        if(mInst.api != null){
            mInst.api.detach();
        }
        mInst.api = null;
        mInst.activity = null;
        mInst.context = null;
        mInst = null;
    }


    private void processNext() {
        if(queue.isEmpty()) {
            // An empty queue ends the instance, so a resume with nothing queued also releases the
            // API and the activity.
            destroyInstance();
            return;
        }

        ShareItem item = queue.remove(0);
        shareTitle = item.title;
        shareUrl = item.url;
        shareContent = buildShareText(item.url, item.title);

        // share type codes: 1 Weibo, 2 WeChat timeline, 3 WeChat session, 6 and 8 QQ
        switch(item.shareType){
            case 3:
                shareToWeChatFriend();
                break;
            case 2:
                shareToWeChatTimeline();
                break;
            case 8:
                shareToQQ();
                break;
            case 6:
                shareToQQAlt();
                break;
            case 1:
                shareToWeibo();
                break;
            default:
                break;
        }
    }

}
