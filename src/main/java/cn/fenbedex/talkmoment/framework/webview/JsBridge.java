package cn.fenbedex.talkmoment.framework.webview;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.Logger2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsBridge {

    /**
     * Keyed by func name; registering the same action twice replaces the earlier handler.
     */
    private Map<String, EventHandler> handlers = new HashMap<>();
    private int loadedFlag = -1;

    /**
     * Returns this so that registrations can be chained.
     */
    public JsBridge registerHandler(String action, EventHandler eventHandler) {
        handlers.put(action, eventHandler);
        return this;
    }

    @JavascriptInterface
    public void onWebpageEvent(String msgJson) {
        Logger2.log("CW",msgJson);
        // A message missing any of its four required keys parses to null and is dropped without
        // reaching a handler. A message whose func has no registered handler is dropped as well.
        BridgeMessage msg = BridgeMessage.parse(msgJson);
        if (msg == null || msg.func == null) return;
        if (handlers == null) return;
        if (!isValidFunc(msg.func)) return;

        EventHandler handler = handlers.get(msg.func);
        if (handler != null) {
            handler.handle(msg);
        }
    }

    public boolean handleUrl(String url) {
        boolean success = false;
        if (url != null && url.startsWith("gtscheme://")) {
            success = true;
            url = url.substring(url.indexOf("gtscheme://") + "gtscheme://".length());
            onWebpageEvent(url);
        }
        return success;
    }

    boolean handleRabbitholeUrl(String url) {
        String params = extractRabbitholeParam(url);
        if (params == null) return false;
        onWebpageEvent(params);
        return true;
    }

    private String extractRabbitholeParam(String url) {
        if (url == null) return null;
        // Everything after the first marker is taken as the message, with no decoding:
        // ...?gt_rabbithole=abc gives abc. A marker at the very end yields null, so the caller
        // reports false.
        int index = url.indexOf("gt_rabbithole=");
        if (index < 0) return null;
        url = url.substring(index + "gt_rabbithole=".length());
        if (TextUtils.isEmpty(url)) url = null;
        return url;
    }

    public void sendCallback(final BaseWebView webView, BridgeMessage bridgeMessage) {
        if (webView == null) return;
        // The message JSON is inlined as a JavaScript object literal. If toJson fails it is empty,
        // and callbackFromNative is called with no argument.
        final String script = ("javascript:callbackFromNative(" + bridgeMessage.toJson() + ");");
        Logger2.log("CW",script);
        // loadUrl is handed to runOnLooper rather than called here, because handlers are reached
        // from onWebpageEvent, which the WebView calls off the UI thread.
        webView.runOnLooper(new BaseTask() {
            @Override
            public void execute() {
                Logger2.log("yang",script);
                webView.loadUrl(script);
            }
        });
    }

    private boolean isValidFunc(String func) {
        return true;
    }


    public interface EventHandler {
        void handle(BridgeMessage msg);
    }

    public static class BridgeMessage {
        public String func;
        public String params;
        String msgType;
        public JSONObject resultValue = new JSONObject();
        public String resultCode;
        String callbackId;

        public BridgeMessage(String func, String param, String msgType, String callbackId) {
            this.func = func;
            this.params = param;
            this.msgType = msgType;
            this.callbackId = callbackId;
        }

        /**
         * Every key is read with getString, which throws when a key is missing. The catch turns
         * that, like malformed or non-object JSON, into a null result. params stays raw text for
         * the handler to parse.
         */
        public static BridgeMessage parse(String msgJson) {
            BridgeMessage bridgeMessage = null;
            try {
                if (msgJson == null) return null;
                JSONObject msgJsonObject = new JSONObject(msgJson);
                String func = msgJsonObject.getString("func");
                String param = msgJsonObject.getString("params");
                String msgType = msgJsonObject.getString("__msg_type");
                String callbackId = msgJsonObject.getString("__msg_callback_id");
                bridgeMessage = new BridgeMessage(func, param, msgType, callbackId);
            } catch (Exception e) {
            }
            return bridgeMessage;
        }

        /**
         * Echoes func and the callback id so the page can match the reply. org.json's put drops a
         * key whose value is null, so an unset resultCode is left out rather than sent as null.
         */
        public String toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("func", func);
                jsonObject.put("__msg_callback_id", callbackId);
                jsonObject.put("result_code", resultCode);
                jsonObject.put("result_value", resultValue);
                return jsonObject.toString();
            } catch (JSONException e) {
                Logger2.error(e);
            }
            return "";
        }

        @Override
        public String toString() {
            return "Func:" + func + ", Params:" + params + ", MsgType:" + msgType;
        }
    }
}
