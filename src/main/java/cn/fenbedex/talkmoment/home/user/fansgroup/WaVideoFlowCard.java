/*
 * Renders one video or web card in the group album list: a member footer above a VideoPlayer whose
 * height follows the clip's orientation. setModel fills the footer and reads the first chat item's
 * FireworksWebViewModel for type, orientation and URL. It then sets the player's source and cover,
 * and either passes a direct video URL to the player or asks MediaUrlCache to resolve it. The
 * player's listener reports a click end to StatisticsCenter for event code 1, but only while the
 * public mDidStartClick flag is set; each setModel clears it.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import unnamed.StringUtils;
import android.content.Context;
import android.view.View;

import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.chat.data.ChatItemModel;
import cn.fenbedex.talkmoment.chat.data.FireworksWebViewModel;
import cn.fenbedex.talkmoment.framework.media.MediaEventListener;
import cn.fenbedex.talkmoment.framework.media.MediaPlayerListener;
import cn.fenbedex.talkmoment.framework.media.MediaUrlCache;
import cn.fenbedex.talkmoment.framework.media.PendingMedia;
import cn.fenbedex.talkmoment.framework.media.VideoPlayer;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ClickGuard;
import unnamed.GroupSettings;
import unnamed.StatisticsCenter;
import unnamed.UiUtils;

public class WaVideoFlowCard extends WaBaseRecycleItem<RecommendCard> implements View.OnLongClickListener, MediaPlayerListener {

    private VideoPlayer mMediaView;

    private boolean mIsPortrait ;

    private FansGroupMemberView mFooter;

    public boolean mDidStartClick;

    public WaVideoFlowCard(Context context) {
        super(context);
        mMediaView = new VideoPlayer(context);
        mMediaView.setEventListener(new MediaEventListener() {
            @Override
            public void onEvent(int event, Object data) {
                switch (event) {
                    case 1:
                        if (mDidStartClick) {
                            StatisticsCenter.getInstance().reportLegoClickEnd(WaVideoFlowCard.this);
                        }
                        break;
                }
            }
        });
        addView(mMediaView);

        mFooter = new FansGroupMemberView(getContext());
        this.addView(mFooter);
    }

    @Override
    protected void onModelChanged(RecommendCard model) {

        // Rebinding goes through setModel, so the footer, player source and cover are all
        // refreshed.
        this.setModel(model);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mMediaView.quitFullscreen();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void setModel(RecommendCard model) {
        super.setModel(model);

        // The footer is filled before the early returns, so a card without usable items still
        // shows it.
        mFooter.setData(model);

        ChatMessage message = model.message;
        if (message == null) {
            return;
        }
        if (message.items == null || message.items.size() == 0) {
            return;
        }
        ChatItemModel item = (ChatItemModel) message.items.get(0);
        if (item == null) {
            return;
        }

        // The cast relies on FansAlbumView routing only video, webview and full_webview items to
        // this card.
        FireworksWebViewModel m = (FireworksWebViewModel) item.dataModel;

        mDidStartClick = false;
        mModel = model;

        int w = m.getWidth();
        int h = m.getHeight();
        String type = m.getType();

        mIsPortrait = m.mIsPortrait;

        String url = m.getUrl();
        // With no URL the player only shows its thumbnail and gets no data source.
        if (StringUtils.isEmpty(url)) {
            mMediaView.showThumbnail();
            return;
        }

        PendingMedia pendingMedia;

        Logger2.log("yyy_video", "setModel " + url);
        mMediaView.setDataSource(url);

        String coverUrl = genCoverImg(item.data);

        if (coverUrl != null) {
            // The cover is pushed to the player as an image before the video itself is resolved.
            mMediaView.onFound(url, new PendingMedia(url).setImageUrl(coverUrl));
        }



        // Only a video type whose URL contains neither of the two listed hosts is handed to the
        // player directly. A video on one of those hosts, or any webview item, goes through
        // MediaUrlCache instead, and the cover found above overrides the cached image URL.
        if ("video".equals(type) && !url.contains("bilibili.com") && !url.contains("http://www.miaopai.com")) {
            mMediaView.onFound(url, new PendingMedia(url).setVideoUrl(url));
        } else {
            pendingMedia = MediaUrlCache.getInstance().findMedia(url, mMediaView, false, message.sortTime);
            if (coverUrl != null) {
                pendingMedia.imageUrl = coverUrl;
            }
        }
    }

    @Override
    public void play() {
        mMediaView.requestPlay();
    }

    @Override
    public boolean onLongClick(View view) {
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (mIsPortrait) {
            // Portrait clips get height width × 1.77 and landscape clips width × 9/16; at 1080 px
            // wide that is 1912 px or 608 px.
            int height = Math.round(width * 1.77f);
            UiUtils.measureExact(mMediaView, width, height);
        } else {
            int height = Math.round(width * (9 / 16f));
            UiUtils.measureExact(mMediaView, width, height);
        }

        // A height spec of 0 is UNSPECIFIED, so the footer takes its own height, which is added to
        // the player's height.
        mFooter.measure(widthMeasureSpec, 0);

        int height = mMediaView.getMeasuredHeight() + mFooter.getMeasuredHeight();
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The footer is placed at the top with the player directly under it, the reverse of the
        // order in which they were added.
        UiUtils.layoutAt(mFooter, 0, 0);
        UiUtils.layoutAt(mMediaView, 0, mFooter.getBottom());
    }

    @Override
    public void release() {
        super.release();
        // Releasing the card also resets the player.
        mMediaView.reset();
    }

    @Override
    public void stop() {
        // Stopping only leaves fullscreen.
        mMediaView.quitFullscreen();
    }

    /**
     * Cover URL from the card JSON is cover_img.src, else cover_img.source. Thumb replaces it
     * unless group settings are enabled without the flux (data-saving) flag. A plain-string cover_img is used
     * as is. A missing cover_img or unparsable data gives null.
     */
    private String genCoverImg(String data) {
        String coverImg = null;
        try {
            JSONObject json = new JSONObject(data);
            JSONObject imgJson = json.optJSONObject("cover_img");
            if (imgJson != null) {
                coverImg = imgJson.optString("src");
                if (StringUtils.isEmpty(coverImg)) {
                    coverImg = imgJson.optString("source");
                }

                if (GroupSettings.getInstance().isEnabled() && !GroupSettings.getInstance().isFlux()) {
                } else {
                    String cover = imgJson.optString("thumb");
                    // optString returns an empty string for a missing thumb, so the src or source
                    // value is kept.
                    if (!cover.equals("")) {
                        coverImg = cover;
                    }
                }
            } else {
                coverImg = json.optString("cover_img", null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return coverImg;
    }
}
