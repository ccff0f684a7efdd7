/*
 * Shows a video card built around one VideoPlayer, wrapped in a ContentView that sizes it.
 * setModel parses the item data into a FireworksWebViewModel, then gives the player its title, URL
 * and cover image. A direct video URL is handed over at once; other URLs are looked up through
 * MediaUrlCache. The player's event listener reports click start and end to StatisticsCenter,
 * keyed by a lego id taken from the current model. release resets the player. stop and detaching
 * from the window only leave fullscreen.
 */
package cn.fenbedex.talkmoment.group.combination;

import unnamed.StringUtils;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.talkmoment.chat.data.ChatItemModel;
import cn.fenbedex.talkmoment.chat.data.FireworksWebViewModel;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;
import cn.fenbedex.talkmoment.framework.media.MediaEventListener;
import cn.fenbedex.talkmoment.framework.media.MediaPlayerListener;
import cn.fenbedex.talkmoment.framework.media.MediaUrlCache;
import cn.fenbedex.talkmoment.framework.media.PendingMedia;
import cn.fenbedex.talkmoment.framework.media.VideoPlayer;
import cn.fenbedex.talkmoment.framework.yang.json.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ClickGuard;
import unnamed.GroupSettings;
import unnamed.StatisticsCenter;
import unnamed.UiUtils;
import unnamed.UserManager;

public class WaGroupStreamCombinationVideoCard extends WaGroupStreamCombinationBasicCard implements MediaPlayerListener {
    public boolean mDidStartClick;
    class ContentView extends FrameLayout {
        public ContentView(Context context) {
            super(context);

            // Building ContentView is what creates the outer mMediaView. It must run before any
            // other method touches the player, which the outer constructor ensures.
            mMediaView = new VideoPlayer(context);

            mMediaView.setEventListener(new MediaEventListener() {
                @Override
                public void onEvent(int event, Object data) {
                    // The id comes from a ChatItemModel id first. A state model's lego id is used
                    // when that id is -1 or 0. Any exception keeps whatever value was reached, and
                    // -1 means unknown.
                    long legoId = -1;
                    try {
                        if (mModel.getModel() instanceof ChatItemModel) {
                            ChatItemModel chatItemModel = (ChatItemModel) mModel.getModel();
                            legoId = chatItemModel.id;
                        }

                        if ((legoId == -1 || legoId == 0) && mModel.getStateModel() != null) {
                            legoId = mModel.getStateModel().getLegoId();
                        }
                    } catch (Exception e) {}
                    switch (event) {
                        case 0: {
                            if (legoId != -1) {
                                // The click report passes the listener itself, since this inside
                                // the anonymous class is the listener. reportLegoClickEnd passes
                                // the same object.
                                StatisticsCenter.getInstance().reportLegoClick(this, UserManager.getInstance().getUserId(), legoId);
                            }

                            break;
                        }

                        case 1: {
                            // The end report fires only while mDidStartClick is true, and each
                            // setModel resets it to false.
                            if (mDidStartClick) {
                                StatisticsCenter.getInstance().reportLegoClickEnd(this);
                            }
                        }
                    }
                }
            });

            addView(mMediaView);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            if (mIsPortrait) {
                // In portrait the player is taller than its container. For example, width 1080
                // gives a 1436 px container and a 1912 px player, which onLayout offsets by (1436
                // - 1912) / 2 = -238.
                int h = Math.round(w * 1.33f);
                UiUtils.measureExact(mMediaView, w, Math.round(w * 1.77f));
                setMeasuredDimension(w, h);
            } else {
                // Landscape uses 16:9. For example, 1080 gives round(607.5) = 608.
                UiUtils.measureExact(mMediaView, w, Math.round(w * 9f / 16f));
                setMeasuredDimension(w, mMediaView.getMeasuredHeight());
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(mMediaView, 0, (getMeasuredHeight() - mMediaView.getMeasuredHeight()) / 2);
        }
    }

    private ContentView mContentView;
    private VideoPlayer mMediaView;
    private FireworksWebViewModel mFireworksWebViewModel;
    private ChatListModel mModel;
    private boolean mIsPortrait;

    public WaGroupStreamCombinationVideoCard(Context context) {
        super(context);
        mContentView = new ContentView(context);

        addView(mContentView);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Leaving the window drops any fullscreen playback.
        mMediaView.quitFullscreen();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    private void loadImageUrl() {

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = 0;

        // ContentView reads only the width, so the 0 height has no effect.
        UiUtils.measureExact(mContentView, w, 0);

        h += mContentView.getMeasuredHeight();

        setMeasuredDimension(w, h + mGap);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(mContentView, 0, 0);
    }

    @Override
    public void setModel(ChatListModel model) {
        super.setModel(model);

        mDidStartClick = false;

        mModel = model;

        mFireworksWebViewModel = JsonHelper.fromJson(FireworksWebViewModel.class, model.getData());

        // On a parse failure the method returns before touching the player, so the player keeps
        // what the previous model set.
        if (mFireworksWebViewModel == null) return;

        mFireworksWebViewModel.getWidth();

        mFireworksWebViewModel.getHeight();

        String type = mFireworksWebViewModel.getType();

        mIsPortrait = mFireworksWebViewModel.isPortrait();

        String url = mFireworksWebViewModel.getUrl();
        // An empty URL shows only the thumbnail, with no title or data source.
        if (StringUtils.isEmpty(url)) {
            mMediaView.showThumbnail();
            return;
        }

        Logger2.debug("yyy_video", "setModel " + url);

        mMediaView.setTitle(getTitle(mModel.getData()));
        mMediaView.setDataSource(url);

        // genCoverImg may return an empty string. Only null skips the image step.
        String imageUrl = genCoverImg(model.getData());

        if (imageUrl != null) {
            mMediaView.onFound(url, new PendingMedia(url).setImageUrl(imageUrl));
        }

        // Only "video" types outside those two hosts are handed over directly. Everything else
        // goes through MediaUrlCache, and only when a state model exists to supply the lego id.
        if ("video".equals(type) && !url.contains("bilibili.com") && !url.contains("http://www.miaopai.com")) {
            mMediaView.onFound(url, new PendingMedia(url).setVideoUrl(url));
        } else {
            if (model.getStateModel() != null) {

                PendingMedia media = MediaUrlCache.getInstance().findMedia(url, mMediaView, false, model.getStateModel().getLegoId());

                if (imageUrl != null) {
                    // A cover from the item data replaces the image URL on the media found in the
                    // cache.
                    media.imageUrl = imageUrl;
                }
            }
        }
    }

    @Override
    public void play() {
        mMediaView.requestPlay();
    }

    private String genCoverImg(String data) {
        try {
            JSONObject root = new JSONObject(data);

            // A cover_img object is read for src, then source. A plain cover_img value is returned
            // as it stands, or null when the key is missing.
            JSONObject coverImgObject = root.optJSONObject("cover_img");

            if (coverImgObject != null) {
                String src = coverImgObject.optString("src");
                if (StringUtils.isEmpty(src)) {
                    src = coverImgObject.optString("source");
                }

                // When group settings are disabled or the flux (data-saving) flag is set, a non-empty "thumb"
                // replaces the source.
                if (!GroupSettings.getInstance().isEnabled() || GroupSettings.getInstance().isFlux()) {
                    String thumb = coverImgObject.optString("thumb");
                    if (!thumb.equals("")) {
                        src = thumb;
                    }
                }

                return src;
            }

            String coverImg = root.optString("cover_img", null);

            return coverImg;

        } catch (JSONException e) {
            // Data that is not valid JSON ends with a null cover.
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void release() {
        super.release();
        // The superclass release runs first, then the player is reset.
        mMediaView.reset();
    }

    @Override
    public void stop() {
        // Stopping only leaves fullscreen here.
        mMediaView.quitFullscreen();
    }


    @Override
    public ViewGroup getContent() {
        return mContentView;
    }

    private String getTitle(String data) {
        try {
            JSONObject root = new JSONObject(data);
            // Returns an empty string when the title key is missing or the data is not valid JSON.
            return root.has("title") ? root.getString("title") : "";
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }
}
