/*
 * Receives Getui push SDK callbacks as a GTIntentService and turns passthrough messages into
 * system notifications. onReceiveMessageData sends feedback for each message, decodes its payload
 * and hands the text to showPushNotification, which parses it as JSON and posts a notification
 * that opens WaMainActivity. onReceiveCommandResult switches on the command's action code and
 * passes it to one of four handlers, each of which only logs; three of them first map the result
 * code to a string resource. The static testPayloadCount is the only state kept between calls.
 */
package cn.fenbedex.talkmoment.third_part.getui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import cn.fenbedex.talkmoment.WaMainActivity;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.BindAliasCmdMessage;
import com.igexin.sdk.message.FeedbackCmdMessage;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.igexin.sdk.message.SetTagCmdMessage;
import com.igexin.sdk.message.UnBindAliasCmdMessage;

import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.corelib.core.Logger2;
import unnamed.ClickGuard;

import zmcn.fenbedex.zm.R;

/**
 * 继承 GTIntentService 接收来自个推的消息<br>
 * onReceiveMessageData 处理透传消息<br>
 * onReceiveClientId 接收 cid <br>
 * onReceiveOnlineState cid 离线上线通知 <br>
 * onReceiveCommandResult 各种事件处理回执 <br>
 */
public class GIntentService extends GTIntentService {
    /**
     * Static, so it keeps counting across service instances for the life of the process; only
     * payloads equal to the fixed test string advance it.
     */
    private static int testPayloadCount = 0;

    public GIntentService() {
    }

    /**
     * Only logs the pid it is given.
     */
    @Override
    public void onReceiveServicePid(Context context, int pid) {
        Log.d("GetuiSdkDemo", "onReceiveServicePid -> " + pid);
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        // Copies the message fields first, then sends feedback with code 90001 before any payload
        // check, so feedback goes out even when the payload is null or later fails to parse as
        // JSON.
        String appid = msg.getAppid();
        String taskid = msg.getTaskId();
        String messageid = msg.getMessageId();
        byte[] payload = msg.getPayload();
        String pkg = msg.getPkgName();
        String cid = msg.getClientId();

        // 发送上行消息结果反馈 (可选)
        boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
        Log.d("GetuiSdkDemo", "call sendFeedbackMessage = " + (result ? "success" : "failed"));
        Log.d("GetuiSdkDemo", "onReceiveMessageData -> " + "appid = " + appid + "\ntaskid = " + taskid + "\nmessageid = " + messageid + "\npkg = " + pkg + "\ncid = " + cid);
        // A null payload is logged as an error and produces no notification; the method still
        // returns normally.
        if (payload == null) {
            Logger2.error("GetuiSdkDemo", "receiver payload = null");
        } else {
            // Decodes the bytes with the platform default charset.
            String data = new String(payload);
            Log.d("GetuiSdkDemo", "receiver payload = " + data);
            // Only an exact match on the fixed test string is tagged: the first becomes that
            // string plus "-0", the next "-1", and so on, because the suffix is read before the
            // counter is incremented.
            if (data.equals("透传测试")) {
                data += "-" + testPayloadCount;
                testPayloadCount++;
            }
            // Every non-null payload, tagged or not, is passed on; whether a notification appears
            // depends on the JSON parse inside showPushNotification.
            showPushNotification(data);
        }
        Logger2.info("GetuiSdkDemo", "----------------------------------------------------------------------------------------------");
    }

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        // Logs the client id, then wraps it in a Message whose what is 1.
        Logger2.info("GetuiSdkDemo", "onReceiveClientId -> " + "clientid = " + clientid);
        createMessage(clientid, 1);
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        // Only logs the new state.
        Log.d("GetuiSdkDemo", "onReceiveOnlineState -> " + (online ? "online" : "offline"));
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
        Log.d("GetuiSdkDemo", "onReceiveCommandResult -> " + cmdMessage);

        // Action 10009 goes to the set-tag handler, 10010 to bind alias, 10011 to unbind alias and
        // 10006 to feedback, each after a cast to the matching message type; any other action
        // stops after the log above.
        int action = cmdMessage.getAction();

        if (action == 10009) {
            handleSetTagResult((SetTagCmdMessage) cmdMessage);
        } else if (action == 10010) {
            handleBindAliasResult((BindAliasCmdMessage) cmdMessage);
        } else if (action == 10011) {
            handleUnbindAliasResult((UnBindAliasCmdMessage) cmdMessage);
        } else if (action == 10006) {
            handleFeedbackResult((FeedbackCmdMessage) cmdMessage);
        }
    }

    /**
     * Maps the set-tag result code to a string resource and logs it together with sn and the raw
     * code.
     */
    private void handleSetTagResult(SetTagCmdMessage setTagCmdMsg) {
        String sn = setTagCmdMsg.getSn();
        String code = setTagCmdMsg.getCode();

        // Starts from the unknown-exception text, so any code without its own case keeps it.
        int text = R.string.add_tag_unknown_exception;
        // Integer.valueOf throws NumberFormatException if code is null or not a decimal integer,
        // and nothing here catches it.
        switch (Integer.valueOf(code)) {
            case 0:
                text = R.string.add_tag_success;
                break;

            case 20001:
                text = R.string.add_tag_error_count;
                break;

            case 20002:
                text = R.string.add_tag_error_frequency;
                break;

            case 20003:
                text = R.string.add_tag_error_repeat;
                break;

            case 20004:
                text = R.string.add_tag_error_unbind;
                break;

            // 20005 breaks without assigning, so it is logged with the unknown-exception text, the
            // same as an unlisted code such as 20007.
            case 20005:
                break;

            case 20006:
                text = R.string.add_tag_error_null;
                break;

            case 20008:
                text = R.string.add_tag_error_not_online;
                break;

            case 20009:
                text = R.string.add_tag_error_black_list;
                break;

            case 20010:
                text = R.string.add_tag_error_exceed;
                break;

            default:
                break;
        }

        Log.d("GetuiSdkDemo", "settag result sn = " + sn + ", code = " + code + ", text = " + getResources().getString(text));
    }

    /**
     * Same pattern as handleSetTagResult with the 3000x code table; 30004 has no case and keeps
     * bind_alias_unknown_exception.
     */
    private void handleBindAliasResult(BindAliasCmdMessage bindAliasCmdMessage) {
        String sn = bindAliasCmdMessage.getSn();
        String code = bindAliasCmdMessage.getCode();

        int text = R.string.bind_alias_unknown_exception;
        switch (Integer.valueOf(code)) {
            case 0:
                text = R.string.bind_alias_success;
                break;
            case 30001:
                text = R.string.bind_alias_error_frequency;
                break;
            case 30002:
                text = R.string.bind_alias_error_param_error;
                break;
            case 30003:
                text = R.string.bind_alias_error_request_filter;
                break;
            case 30005:
                text = R.string.bind_alias_error_cid_lost;
                break;
            case 30006:
                text = R.string.bind_alias_error_connect_lost;
                break;
            case 30007:
                text = R.string.bind_alias_error_alias_invalid;
                break;
            case 30008:
                text = R.string.bind_alias_error_sn_invalid;
                break;

            default:
                break;
        }

        Log.d("GetuiSdkDemo", "bindAlias result sn = " + sn + ", code = " + code + ", text = " + getResources().getString(text));
    }

    /**
     * Uses the same codes as handleBindAliasResult, mapped to the unbind_alias strings; 30004
     * again keeps the unknown-exception text.
     */
    private void handleUnbindAliasResult(UnBindAliasCmdMessage unBindAliasCmdMessage) {
        String sn = unBindAliasCmdMessage.getSn();
        String code = unBindAliasCmdMessage.getCode();

        int text = R.string.unbind_alias_unknown_exception;
        switch (Integer.valueOf(code)) {
            case 0:
                text = R.string.unbind_alias_success;
                break;
            case 30001:
                text = R.string.unbind_alias_error_frequency;
                break;
            case 30002:
                text = R.string.unbind_alias_error_param_error;
                break;
            case 30003:
                text = R.string.unbind_alias_error_request_filter;
                break;
            case 30005:
                text = R.string.unbind_alias_error_cid_lost;
                break;
            case 30006:
                text = R.string.unbind_alias_error_connect_lost;
                break;
            case 30007:
                text = R.string.unbind_alias_error_alias_invalid;
                break;
            case 30008:
                text = R.string.unbind_alias_error_sn_invalid;
                break;

            default:
                break;
        }

        Log.d("GetuiSdkDemo", "unbindAlias result sn = " + sn + ", code = " + code + ", text = " + getResources().getString(text));
    }

    /**
     * Only logs the feedback fields; no result code is interpreted.
     */
    private void handleFeedbackResult(FeedbackCmdMessage feedbackCmdMsg) {
        String appid = feedbackCmdMsg.getAppid();
        String taskid = feedbackCmdMsg.getTaskId();
        String actionid = feedbackCmdMsg.getActionId();
        String result = feedbackCmdMsg.getResult();
        long timestamp = feedbackCmdMsg.getTimeStamp();
        String cid = feedbackCmdMsg.getClientId();

        Log.d("GetuiSdkDemo", "onReceiveCommandResult -> " + "appid = " + appid + "\ntaskid = " + taskid + "\nactionid = " + actionid + "\nresult = " + result + "\ncid = " + cid + "\nmTimestamp = " + timestamp);
    }

    // normal push
    private void showPushNotification(String s) {
        // Tapping the notification opens WaMainActivity, which gets the JSON push value as the
        // push extra.
        Intent gIntent = new Intent(this, WaMainActivity.class);

        String gTitle, gContent, gUrl, gImageUrl;
        try {

            // title, desc and push are read with getString, so a payload that is not a JSON object
            // or lacks any of them throws JSONException and skips the notification.
            JSONObject gJson = new JSONObject(s);
            gTitle = gJson.getString("title");
            gContent = gJson.getString("desc");
            gUrl = gJson.getString("push");
            // image is read with optString, so its absence does not stop the notification.
            gImageUrl = gJson.optString("image");

            gIntent.putExtra("push", gUrl);
        }catch (JSONException gE) {
            // Logs the raw payload and returns before any system service is fetched, so a
            // malformed payload leaves no notification.
            Logger2.errorUntagged("推送格式错误 " + s);
            return;
        }

        NotificationManager gManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every push reuse one PendingIntent and
        // replace its push extra with the newest value.
        PendingIntent gPendingIntent = PendingIntent.getActivity(this, 0, gIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The launcher drawable is both the small icon and, decoded to a bitmap through
        // ClickGuard.getBitmap, the large icon; auto-cancel removes the notification once tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher_app)
                .setLargeIcon(ClickGuard.getBitmap(getApplication(), R.drawable.ic_launcher_app)).setAutoCancel(true)
                .setContentTitle(gTitle).setContentText(gContent).setContentIntent(gPendingIntent);

        Notification gNotification = builder.build();
        // Fixed id 3 means each new push replaces the previous notification instead of stacking:
        // two pushes in a row leave only the second visible.
        int gPushId = 3;
        gManager.notify(gPushId, gNotification);
    }

    /**
     * Takes a Message from the shared pool through Message.obtain and stores type in what and
     * content in obj.
     */
    private void createMessage(String content, int type) {
        Message msg = Message.obtain();
        msg.what = type;
        msg.obj = content;
    }
}
