/*
 * Subclass of the bridge handler that keeps all the base registrations through super. It also
 * builds an extra event handler, which replies with a failure for a null message and otherwise
 * logs the message before switching on its function name.
 */
package cn.fenbedex.talkmoment.framework.webview;

import android.app.Activity;

import cn.fenbedex.corelib.core.Logger2;

final class DebugJsBridgeHandler extends JsBridgeHandler {
    @Override
    protected void registerHandlers(final Activity activity, final RabbitWebView webView) {
        super.registerHandlers(activity, webView);
        final JsBridge bridge = webView.jsBridge;
        JsBridge.EventHandler event = new JsBridge.EventHandler() {
            @Override
            public void handle(final JsBridge.BridgeMessage message) {
                if (message == null) {
                    handleNotSupported(bridge, webView, message);
                    return;
                }

                Logger2.log("rowan", "on jsMessage callback : " + message.toString());
                switch (message.func) {

                }
            }
        };
    }
}
