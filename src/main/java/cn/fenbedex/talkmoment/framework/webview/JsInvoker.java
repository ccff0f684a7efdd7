/*
 * Builds JavaScript and runs it in a BaseWebView. The event helpers format a call to the page
 * function onGreenTeaEvent with a numeric type and an escaped string argument. injectJsContent and
 * injectJsFile run raw script or an asset's text. Asset text is read once per name and kept in a
 * static map. ScriptEvaluator uses evaluateJavascript when DeviceCapability reports support and
 * otherwise loads a javascript: URL.
 */
package cn.fenbedex.talkmoment.framework.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.ValueCallback;

import cn.fenbedex.corelib.core.INoProGuard;
import cn.fenbedex.corelib.core.utils.DeviceCapability;

import java.util.HashMap;
import java.util.Map;

import unnamed.AssetReader;

public class JsInvoker implements INoProGuard {
    private static final String FUNCTION_NAME = "onGreenTeaEvent";

    /**
     * These codes go as the first argument of onGreenTeaEvent; each private code has its own
     * wrapper method below.
     */
    private static final int TYPE_JS_INVOKE_TEST = 1;
    private static final int TYPE_JS_INVOKE_ADDTOUCHLISTENER = 2;
    private static final int TYPE_JS_INVOKE_SHOWBODY = 3;
    private static final int TYPE_JS_INVOKE_HIDEBODY = 4;
    private static final int TYPE_JS_INVOKE_NOTIFYAPPADDED = 10;

    /**
     * This one is public and has no wrapper, so callers pass it to invokeTalkMomentEvent
     * themselves.
     */
    public static final int TYPE_NOTIFY_DOWNLOAD_AND_INSTALL = 20;


    /**
     * Asset text is cached by asset name for the life of the process. A null read is stored but
     * looks the same as a miss, so that asset is read again on the next call.
     */
    private static Map<String, String> assertContentMap = new HashMap<String, String>();

    public static void injectJsContent(BaseWebView webView, String js, boolean immedate) {
        ScriptEvaluator.evaluate(webView, js, immedate);
    }

    public static void injectJsFile(Context ctx, BaseWebView webView, String assetName, boolean immediate) {
        String js = getContent(ctx, assetName);
        ScriptEvaluator.evaluate(webView, js, immediate);
    }

    private static String getContent(Context ctx, String assetName) {
        String result = JsInvoker.assertContentMap.get(assetName);
        if (result == null) {
            result = JsInvoker.loadContent(ctx, assetName);
            JsInvoker.assertContentMap.put(assetName, result);
        }
        return result;
    }

    private static String loadContent(Context ctx, String assetName) {
        return AssetReader.readAsset(ctx, assetName);
    }

    public static void notifyAppAdded(BaseWebView webView, String data, boolean evaluateJavascript) {
        invokeTalkMomentEvent(webView, TYPE_JS_INVOKE_NOTIFYAPPADDED, data, evaluateJavascript);
    }

    public static void addTouchListener(BaseWebView webView, boolean evaluateJavascript) {
        invokeTalkMomentEvent(webView, TYPE_JS_INVOKE_ADDTOUCHLISTENER, "", evaluateJavascript);
    }

    public static void showBody(BaseWebView webView, boolean evaluateJavascript) {
        invokeTalkMomentEvent(webView, TYPE_JS_INVOKE_SHOWBODY, "", evaluateJavascript);
    }

    public static void hideBody(BaseWebView webView, boolean evaluateJavascript) {
        invokeTalkMomentEvent(webView, TYPE_JS_INVOKE_HIDEBODY, "", evaluateJavascript);
    }

    public static void test(BaseWebView webView, boolean evaluateJavascript) {
        invokeTalkMomentEvent(webView, TYPE_JS_INVOKE_TEST, "", evaluateJavascript);
    }

    public static void invokeTalkMomentEvent(BaseWebView webView, int type, String data, boolean evaluateJavascript) {
        String function = formFunction(type, data);
        ScriptEvaluator.evaluateStatement(webView, function, evaluateJavascript);
    }

    /**
     * For example, type 10 with data "a'b" gives onGreenTeaEvent(10, 'a\'b'), and
     * evaluateStatement then appends ";".
     */
    private static String formFunction(int type, String data) {
        String argLine = "(" +
                (type +
                        ", '" +
                        escapeJsString(data) +
                        "'" +
                        ")"
                );
        return FUNCTION_NAME + argLine;
    }

    private static String escapeJsString(String data) {
        String value = String.valueOf(data);
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '<':
                case '>':
                case '%':
                case '\u2028':
                case '\u2029':
                    sb.append(String.format("\\u%04x", (int) c));
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }
        return sb.toString();
    }

    static class ScriptEvaluator {
        public static void evaluate(BaseWebView webView, String js, boolean immediate) {
            // A null view or null script is ignored without error.
            if (webView == null || js == null) return;
            runJs(webView, js, immediate);
        }

        public static void evaluateStatement(BaseWebView webView, String js, boolean immediate) {
            js += ";";
            runJs(webView, js, immediate);
        }

        @SuppressLint("NewApi")
        private static void runJs(BaseWebView webView, String js, boolean immediate) {
            // On devices with evaluateJavascript support the script runs directly; its result
            // reaches handleResult, which does nothing with it. Elsewhere the script is loaded as
            // a javascript: URL.
            if (DeviceCapability.supportsEvaluateJavascript()) {
                webView.evaluateJavascript(js, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String o) {
                        handleResult(o);
                    }

                    public void handleResult(String o) {
                    }
                });
            } else {
                webView.loadUrl("javascript:" + js);
            }
        }
    }
}
