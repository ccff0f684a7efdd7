/*
 * JSON-mapped description of an embedded web view item. Each JsonField annotation binds a field to
 * one of the key constants below, and field initialisers give 240 by 135 and landscape as starting
 * values. The getters add fallbacks: getUrl uses source when webviewUrl is empty, and
 * getVideoTitle uses title when videoTitle is null.
 */
package cn.fenbedex.talkmoment.chat.data;

import unnamed.StringUtils;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

import org.json.JSONObject;

import unnamed.ClickGuard;

public class FireworksWebViewModel extends WaJSONModel {
    @JsonField(key = TYPE)
    public String mType;
    @JsonField(key = URL)
    public String mWebViewUrl;
    @JsonField(key = TITLE)
    public String mTitle;
    @JsonField(key = SOURCE)
    public String mSource;
    @JsonField(key = VIDEOTITLE)
    public String mVideoTitle;
    @JsonField(key = HEIGHT)
    public int mWebViewHeight = 135;
    @JsonField(key = WIDTH)
    public int mWebViewWidth = 240;
    @JsonField(key = COVER_IMG)
    public JSONObject mCoverImg;
    @JsonField(key = PORTRAIT)
    public boolean mIsPortrait = false;
    private static final String TITLE = "title";
    private static final String TYPE = "type";
    private static final String URL = "webviewUrl";
    private static final String SOURCE = "source";
    private static final String HEIGHT = "webviewHeight";
    private static final String WIDTH = "webviewWidth";
    private static final String COVER_IMG = "cover_img";
    private static final String VIDEOTITLE = "videoTitle";
    private static final String PORTRAIT = "portrait";
    private static final String RESULT = "result";
    private static final String TOTAL = "total";

    public String getUrl() {
        // Example: {"source":"s"} with no webviewUrl gives "s"; an empty webviewUrl falls back the
        // same way.
        return StringUtils.isEmpty(mWebViewUrl) ? mSource : mWebViewUrl;
    }

    public int getHeight() {
        return mWebViewHeight;
    }

    public int getWidth() {
        return mWebViewWidth;
    }

    public String getVideoTitle() {
        // Only null triggers the fallback, so an empty videoTitle is returned as it is.
        return mVideoTitle == null ? mTitle : mVideoTitle;
    }

    public String getType() {
        return mType;
    }

    public boolean isPortrait() {
        return mIsPortrait;
    }

}
