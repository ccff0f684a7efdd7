package cn.fenbedex.talkmoment.home.user.ugc;

import android.content.Context;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.talkmoment.chat.bar.WaGifPlugin;

/**
 * Face (sticker) panel: searches images for a text and reports the URL of the one tapped. The
 * search cell of the GIF panel it builds on reports nothing here.
 */
public class WaFacePanel extends WaGifPlugin {

    public WaFacePanel(Context context) {
        super(context);
    }

    public void setFaceSelectListener(final ArgErrorCallback<String> listener) {
        setGifSelectListener(new ArgErrorCallback<String>() {
            @Override
            public void onError(Exception error, String url) {
                if (!"action".equals(url)) {
                    listener.onError(null, url);
                }
            }
        });
    }

    public void search(String keyword) {
        searchGifs(keyword);
    }
}
