package unnamed;

import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.talkmoment.PromptResultWrapper;
import cn.fenbedex.talkmoment.framework.share.ShareManager2;

/**
 * Takes the events a shared web page sends through JS prompts. The share events open the share
 * sheet; the prompt is always answered so the page does not wait.
 */
public class WebpageEventBridge {
    public static final int EVENT_SHARE = 27;
    public static final int EVENT_SHARE_LINK = 124;
    public static final int EVENT_SHARE_IMAGE = 125;

    private static WebpageEventBridge instance;

    /** One event: {"type": int, "data": {...}}. */
    public static class WebpageEvent {
        public int type = -1;
        public JSONObject data;

        /** The event in message; a message that is not an event gives type -1. */
        public static WebpageEvent parse(String message) {
            WebpageEvent event = new WebpageEvent();
            if (message == null) {
                return event;
            }
            try {
                JSONObject json = new JSONObject(message);
                event.type = json.optInt("type", -1);
                event.data = json.optJSONObject("data");
            } catch (JSONException e) {
                event.type = -1;
            }
            return event;
        }
    }

    public static synchronized WebpageEventBridge getInstance() {
        if (instance == null) {
            instance = new WebpageEventBridge();
        }
        return instance;
    }

    public static synchronized void release() {
        instance = null;
    }

    /** True when message was a share event and was handled. */
    public boolean handleWebpageEvent(WebView view, String message, PromptResultWrapper result) {
        WebpageEvent event = WebpageEvent.parse(message);
        boolean handled = false;
        switch (event.type) {
            case EVENT_SHARE:
            case EVENT_SHARE_LINK:
            case EVENT_SHARE_IMAGE:
                ShareManager2.getInstance().showShareDialog(false, null);
                handled = true;
                break;
            default:
                break;
        }
        if (result != null) {
            result.confirm("");
        }
        return handled;
    }
}
