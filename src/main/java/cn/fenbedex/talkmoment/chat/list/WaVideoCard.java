/*
 * Shows a video chat item through a VideoPlayer inside a container that sizes it to 16:9 or a tall
 * portrait ratio. The constructor builds the container, which in turn creates the player and its
 * event listener, so the player exists before setModel or any other method uses it. setModel
 * parses the item's JSON data and sets title, source and cover image. It then either plays a plain
 * video link directly or hands the link to MediaUrlCache. Player events 0 and 1 are reported to
 * statistics with an id taken from the item or its lego id.
 */
package cn.fenbedex.talkmoment.chat.list;

import unnamed.StringUtils;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.fenbedex.talkmoment.chat.data.ChatItemModel;
import cn.fenbedex.talkmoment.chat.data.FireworksWebViewModel;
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
import cn.fenbedex.corelib.core.Logger2;
import unnamed.StatisticsCenter;
import unnamed.UserManager;
import unnamed.UiUtils;

public class WaVideoCard extends WaChatBasicCard implements View.OnLongClickListener, MediaPlayerListener {

    public boolean mDidStartClick;
    private FireworksWebViewModel mFireworksWebViewModel;
    private ChatListModel mModel;
    private VideoPlayer mMediaView;
    private boolean mIsPortrait;
    private VideoContainer mContentView;

    /**
     * The container must be created here because its constructor assigns mMediaView, which every
     * later method dereferences.
     */
    public WaVideoCard(Context context) {
        super(context, "video");

        mContentView = new VideoContainer(context);
        mContentView.setOnLongClickListener(this);
    }

    /**
     * Leaves fullscreen when the card leaves the window, so the player does not stay fullscreen
     * for a row that is gone.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mMediaView.quitFullscreen();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Returns early, leaving the player untouched, when the data does not parse into a model; with
     * an empty URL only the thumbnail is shown.
     */
    @Override
    public void setModel(ChatListModel item) {
        super.setModel(item);
        mDidStartClick = false;

        mModel = item;

        mFireworksWebViewModel = JsonHelper.fromJson(FireworksWebViewModel.class, mModel.getData());

        if (mFireworksWebViewModel == null) {
            return;
        }

        int width = mFireworksWebViewModel.getWidth();
        int height = mFireworksWebViewModel.getHeight();

        String type = mFireworksWebViewModel.getType();
        mIsPortrait = mFireworksWebViewModel.isPortrait();

        String url = mFireworksWebViewModel.getUrl();

        if (StringUtils.isEmpty(url)) {
            mMediaView.showThumbnail();
            return;
        }

        Logger2.log("yyy_video", "setModel " + url);

        mMediaView.setTitle(getTitle(mModel.getData()));
        mMediaView.setDataSource(url);

        // The cover image is registered against the URL before any video URL is known.
        String imageUrl = genCoverImg(mModel.getData());
        if (imageUrl != null) {
            mMediaView.onFound(url, new PendingMedia(url).setImageUrl(imageUrl));
        }
        if ("video".equals(type)) {
            // Links containing bilibili.com or the miaopai address need resolving, so only other
            // links of type "video" take the direct path.
            if (!(url.contains("bilibili.com") || url.contains("http://www.miaopai.com"))) {
                // Plain video links are played directly without resolving
                mMediaView.onFound(url, new PendingMedia(url).setVideoUrl(url));
                return;
            }
        }

        // Hands the URL, the player and the row's lego id to the shared cache, then sets the cover
        // on the entry it returns.
        PendingMedia media = MediaUrlCache.getInstance().findMedia(url, mMediaView, false, mModel.getStateModel().getLegoId());

        if (imageUrl != null) {
            media.imageUrl = imageUrl;
        }
    }

    private void loadImageUrl() {

    }

    @Override
    public void play() {
        mMediaView.requestPlay();
    }

    /**
     * Reads cover_img either as an object or as a plain string. For an object it takes src, falls
     * back to source when src is empty, and then replaces the result with a non-empty thumb unless
     * group settings are enabled without flux. Malformed JSON is printed and yields null.
     */
    private String genCoverImg(String data) {
        String coverImg = null;
        try {
            JSONObject object = new JSONObject(data);
            JSONObject coverImageObj = object.optJSONObject("cover_img");
            if (coverImageObj != null) {
                coverImg = coverImageObj.optString("src");
                if (StringUtils.isEmpty(coverImg)) {
                    coverImg = coverImageObj.optString("source");
                }
                if (GroupSettings.getInstance().isEnabled() && !GroupSettings.getInstance().isFlux()) {
                } else {
                    String thumbImg = coverImageObj.optString("thumb");
                    if (!thumbImg.equals("")) {
                        coverImg = thumbImg;
                    }
                }
            } else {
                coverImg = object.optString("cover_img", null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return coverImg;
    }

    @Override
    public void release() {
        super.release();
        mMediaView.reset();
    }

    @Override
    public void stop() {
        mMediaView.quitFullscreen();
    }

    @Override
    public ViewGroup getContent() {
        return mContentView;
    }

    /**
     * Returns the top-level title, or an empty string when the key is missing or the data is not
     * valid JSON.
     */
    private String getTitle(String data) {
        String title = "";
        try {
            JSONObject object = new JSONObject(data);
            if (object.has("title")) {
                title = object.getString("title");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return title;
    }

    class VideoContainer extends FrameLayout {

        public VideoContainer(Context context) {
            super(context);
            mMediaView = new VideoPlayer(context);
            mMediaView.setEventListener(new MediaEventListener() {
                @Override
                public void onEvent(int event, Object ext) {
                    // -1 means no id yet; an exception while reading the id leaves whatever value
                    // was reached, and reporting still goes on.
                    long questionId = -1;
                    try {
                        if (mModel.getModel() instanceof ChatItemModel) {
                            questionId = ((ChatItemModel) mModel.getModel()).id;
                        }
                        // Fall back to the lego id when the item carries no id
                        if (questionId == -1 || questionId == 0) {
                            questionId = mModel.getStateModel().getLegoId();
                        }
                    } catch (Exception e) {
                    }
                    // Event 0 reports a click with the user id and the item id. Event 1 reports
                    // the end only when mDidStartClick is set, which setModel clears for each new
                    // item.
                    switch (event) {
                        case 0:
                            StatisticsCenter.getInstance().reportLegoClick(this, UserManager.getInstance().getUserId(), questionId);
                            break;
                        case 1:
                            if (mDidStartClick) {
                                StatisticsCenter.getInstance().reportLegoClickEnd(this);
                            }
                            break;
                    }
                }
            });
            addView(mMediaView);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Height follows from the offered width: portrait uses 1.77 times the width and other
            // items use 9/16, so a width of 1080 gives 1912 or 608. The container then takes the
            // player's measured height.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            if (mIsPortrait) {
                int height = Math.round(width * 1.77f);
                UiUtils.measureExact(mMediaView, width, height);
            } else {
                int height = Math.round(width * 9 / 16f);
                UiUtils.measureExact(mMediaView, width, height);
            }
            setMeasuredDimension(width, mMediaView.getMeasuredHeight());
        }
    }
}
