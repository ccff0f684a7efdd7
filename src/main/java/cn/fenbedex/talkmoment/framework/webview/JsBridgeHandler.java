/*
 * Native side of the JavaScript bridge. registerHandlers registers one dispatcher under fourteen
 * function names on the web view's JsBridge, and the dispatcher routes each BridgeMessage to a
 * handler method by its func. Handlers read JSON from message.params, write message.resultCode and
 * message.resultValue, and send the same message back through bridge.sendCallback. handleJax runs
 * an HTTP request for the page and answers once the request succeeds or fails. Subclasses override
 * the protected handlers or registerHandlers, calling super to keep these registrations.
 */
package cn.fenbedex.talkmoment.framework.webview;

import android.app.Activity;
import android.os.Build;
import android.os.Message;
import android.os.Vibrator;

import cn.fenbedex.corelib.core.AppContextHolder;
import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.corelib.core.ui.ViewUtil;
import cn.fenbedex.corelib.core.utils.TextUtils2;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.framework.media.PostHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.HttpConnection;
import unnamed.HttpRequest;
import unnamed.UiUtils;

public class JsBridgeHandler extends AppContextHolder {

    private List<String> responseStatus = new ArrayList<String>();
    private List<String> responseJson = new ArrayList<String>();

    /**
     * Called from the RabbitWebView constructor, after webView.jsBridge has been created by its
     * field initialiser.
     */
    protected void registerHandlers(final Activity activity, final RabbitWebView webView) {
        final JsBridge bridge = webView.jsBridge;
        final JsBridge.EventHandler handler = new JsBridge.EventHandler() {
            @Override
            public void handle(final JsBridge.BridgeMessage message) {
                // A null message gets a fail callback. _rsetTranslucentStatus below only logs and
                // sends no callback.
                if (message == null) {
                    handleNotSupported(bridge, webView, message);
                    return;
                }
                if ("scanQRCode".equals(message.func)) {
                    handleScanQRCode(bridge, webView, message);
                } else if ("getLocation".equals(message.func)) {
                    handleGetLocation(bridge, webView, message);
                } else if ("_rtoast".equals(message.func)) {
                    handleToast(bridge, webView, message);
                } else if ("_rvibra".equals(message.func)) {
                    handleVibrate(bridge, webView, message);
                } else if ("_rbeep".equals(message.func)) {
                    handleBeep(bridge, webView, message);
                } else if ("_rnotification".equals(message.func)) {
                    handleNotification(bridge, webView, message);
                } else if ("_rscreenOn".equals(message.func)) {
                    handleScreenOn(bridge, webView, message);
                } else if ("_rcancelScreenOn".equals(message.func)) {
                    handleCancelScreenOn(bridge, webView, message);
                } else if ("_rdisablePause".equals(message.func)) {
                    handleDisablePause(bridge, webView, message);
                } else if ("_rallowPause".equals(message.func)) {
                    handleAllowPause(bridge, webView, message);
                } else if ("_rsetStatusbarColor".equals(message.func)) {
                    handleStatusbarColor(bridge, webView, activity, message);
                } else if ("_rsetTranslucentStatus".equals(message.func)) {
                    Logger2.info("qmz:_rsetTranslucentStatus");
                } else if ("_rgetAndroidInfo".equals(message.func)) {
                    handleAndroidInfo(bridge, webView, message);
                } else if ("_rjax".equals(message.func)) {
                    handleJax(bridge, webView, message);
                }
            }
        };

        // The same dispatcher instance is registered for every name, so only the func check above
        // tells the calls apart. Adding a function therefore needs both a branch there and a
        // registration here.
        bridge.registerHandler("scanQRCode", handler);
        bridge.registerHandler("getLocation", handler);
        bridge.registerHandler("_rtoast", handler);
        bridge.registerHandler("_rvibra", handler);
        bridge.registerHandler("_rbeep", handler);
        bridge.registerHandler("_rnotification", handler);
        bridge.registerHandler("_rscreenOn", handler);
        bridge.registerHandler("_rcancelScreenOn", handler);
        bridge.registerHandler("_rdisablePause", handler);
        bridge.registerHandler("_rallowPause", handler);
        bridge.registerHandler("_rsetStatusbarColor", handler);
        bridge.registerHandler("_rsetTranslucentStatus", handler);
        bridge.registerHandler("_rgetAndroidInfo", handler);
        bridge.registerHandler("_rjax", handler);
    }

    /**
     * Expects params shaped like {"url":..., "method":..., "moreArgs":{"headers":{...}},
     * "body":"..."}. The page gets one callback. It is fail at once when params is not JSON or the
     * url is missing or empty; otherwise it comes from the request listener through postHandler
     * after the response.
     */
    protected void handleJax(final JsBridge bridge, final BaseWebView webView, final JsBridge.BridgeMessage message) {


        // Built before parsing so both listener outcomes share it. Its task sends the message with
        // whatever resultCode was set before sendMessage.
        final PostHandler postHandler = new PostHandler(new BaseTask() {
            @Override
            public void execute() {
                Logger2.info("rowan ++++ invoke rjasx run");
                bridge.sendCallback(webView, message);
            }
        });

        try {
            JSONObject message_json = new JSONObject(message.params);

            String url = "";

            if (message_json.has("url")) {
                url = message_json.getString("url");
            }

            Logger2.info("rowan +++++ url invoke " + url);

            // An absent url stays "", so a missing url and an empty one are both answered with
            // fail.
            if (TextUtils2.isEmpty(url)) {
                message.resultCode = "fail";
                bridge.sendCallback(webView, message);
                return;
            }

            HttpRequest request = new HttpRequest(url) {
                @Override
                protected void configure(HttpConnection connection) {
                    super.configure(connection);
                    try {
                        // params is parsed again because configure runs later, inside the request.
                        // A missing "method" throws before the headers and body are set, and the
                        // error is only logged.
                        JSONObject message_json = new JSONObject(message.params);

                        // The method compare ignores case; any value other than get, such as post
                        // or put, takes the second method code.
                        String m = message_json.getString("method").toLowerCase();
                        if (m.equals("get")) {
                            connection.setMethod((byte) 1);
                        } else {
                            connection.setMethod((byte) 2);
                        }
                        // headers
                        if (message_json.has("moreArgs")) {
                            putRequestHeaders(connection, message_json.getJSONObject("moreArgs"));
                        }
                        if (message_json.has("body")) {
                            String s = message_json.getString("body");
                            Logger2.info("qmz:params:" + s);
                            // getBytes encodes the body with the platform default charset.
                            byte[] bytes = s.getBytes();
                            if (bytes != null) {
                                connection.setBody(bytes);
                                connection.setBodyLength(bytes.length);
                            }
                        }

                    } catch (Exception e) {
                        Logger2.error(e);
                    }
                }

                @Override
                public void onResponseCode(HttpConnection connection, int resp_code) {
                    try {
                        // resultValue fills in as the response arrives, so by the time onSuccess
                        // or onFail posts the callback it may already hold response_code and
                        // response_header.
                        message.resultValue.put("response_code", resp_code);
                    } catch (JSONException e) {
                        Logger2.error(e);
                    }
                    super.onResponseCode(connection, resp_code);
                }

                @Override
                public void onHeaders(HttpConnection connection) {
                    Map<String, List<String>> header = connection.getConnection().getHeaderFields();
                    if (header != null) {
                        try {
                            // The headers reach the page as the Map's toString text, not as a JSON
                            // object.
                            message.resultValue.put("response_header", header.toString());
                        } catch (JSONException e) {
                            Logger2.error(e);
                        }
                    }
                    super.onHeaders(connection);
                }
            };

            request.setListener(new HttpRequest.Listener() {

                @Override
                public void onFail() {
                    try {
                        Logger2.info("rowan ++++ onRequestFail");
                        message.resultCode = "fail";
                        // The fail callback still carries any resultValue fields that the response
                        // callbacks already added.
                        postHandler.sendMessage(Message.obtain());
                    } catch (Exception e) {
                        Logger2.error(e);
                    }
                }

                @Override
                public void onSuccess(byte[] response) {
                    try {
                        Logger2.info("rowan ++++ onReceiveSuccess");
                        message.resultCode = "success";
                        // The body is decoded with the platform default charset and returned as
                        // text in response_data.
                        String rev_data = new String(response);
                        message.resultValue.put("response_data", rev_data);
                        postHandler.sendMessage(Message.obtain());
                    } catch (Exception e) {
                        Logger2.error(e);
                    }
                }

                @Override
                public void onFinish() {
                }
            });
            request.send(null, false, null);
        } catch (JSONException e) {
            // This JSONException comes from parsing params or reading the url, and the page is
            // answered with fail.
            Logger2.error(e);
            message.resultCode = "fail";
            bridge.sendCallback(webView, message);
        }
    }

    private void putRequestHeaders(HttpConnection connection, JSONObject moreArgs) {
        try {
            // Reads moreArgs.headers as a flat name-to-value map. A missing headers object throws
            // and is swallowed, so no headers are set.
            JSONObject headers = moreArgs.getJSONObject("headers");
            Iterator keys = headers.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                String value = headers.getString(key);
                Logger2.info("qmz:" + key + "|" + value);
                connection.setHeader(key, value);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Needs params {"content":"..."}. Bad JSON or a missing content shows nothing, and no callback
     * is sent in any case.
     */
    protected void handleToast(JsBridge bridge, BaseWebView webView, JsBridge.BridgeMessage message) {

        try {
            JSONObject json = new JSONObject(message.params);
            String content = json.getString("content");
            TalkUiManager.getInstance().showResultToast(content);
        } catch (Exception e) {

        }
    }

    /**
     * during is the vibration length in milliseconds, and the Vibrator comes from the inherited
     * appContext. Errors, including a missing during, are swallowed without a callback.
     */
    protected void handleVibrate(JsBridge bridge, BaseWebView webView, JsBridge.BridgeMessage message) {
        try {
            JSONObject json = new JSONObject(message.params);
            long during = json.getLong("during");
            Vibrator vibrator = (Vibrator) appContext.getSystemService(appContext.VIBRATOR_SERVICE);
            vibrator.vibrate(during);
        } catch (Exception e) {

        }

    }

    private void handleNotification(JsBridge bridge, BaseWebView webView, JsBridge.BridgeMessage message) {

    }

    private void handleScreenOn(JsBridge bridge, BaseWebView webView, JsBridge.BridgeMessage message) {

    }

    private void handleCancelScreenOn(JsBridge bridge, BaseWebView webView, JsBridge.BridgeMessage message) {

    }

    private void handleDisablePause(JsBridge bridge, BaseWebView webView, JsBridge.BridgeMessage message) {
    }

    private void handleAllowPause(JsBridge bridge, BaseWebView webView, JsBridge.BridgeMessage message) {

    }

    /**
     * Generic failure reply, also used by subclasses.
     */
    protected void handleNotSupported(final JsBridge bridge, BaseWebView webView, final JsBridge.BridgeMessage message) {
        message.resultCode = "fail";
        bridge.sendCallback(webView, message);
    }

    /**
     * Replies success with sdk_int, statusbar_height, density as a double, screen_width and
     * screen_height. If any put throws, no callback is sent.
     */
    protected void handleAndroidInfo(final JsBridge bridge, final BaseWebView webView, final JsBridge.BridgeMessage message) {
        try {
            message.resultCode = "success";
            message.resultValue.put("sdk_int", Build.VERSION.SDK_INT);
            message.resultValue.put("statusbar_height", UiUtils.getStatusBarHeight());
            message.resultValue.put("density", (double) ViewUtil.getDensity(appContext));
            message.resultValue.put("screen_width", ViewUtil.getScreenWidth(appContext));
            message.resultValue.put("screen_height", ViewUtil.getScreenHeight(appContext));
            bridge.sendCallback(webView, message);
        } catch (JSONException e) {

        }
    }

    protected void handleStatusbarColor(JsBridge bridge, BaseWebView webView, Activity activity, JsBridge.BridgeMessage message) {

    }

    protected void handleBeep(JsBridge bridge, BaseWebView webView, JsBridge.BridgeMessage message) {
    }

    protected void handleGetLocation(JsBridge bridge, BaseWebView webView, JsBridge.BridgeMessage message) {
    }

    protected void handleScanQRCode(JsBridge bridge, BaseWebView webView, JsBridge.BridgeMessage message) {
    }
}
