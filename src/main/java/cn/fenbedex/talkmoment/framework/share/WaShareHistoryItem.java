/*
 * Renders one share history row in a recycler list and handles taps on it. The constructor builds
 * every child once, onMeasure gives them fixed sizes within a 116dp row, and onLayout places them
 * at fixed offsets. onModelChanged fills the title, time, reaction counts and published badge from
 * the bound WaShareHistoryModel. Tapping the row opens the share page for its id. The share button
 * rebuilds chat items from the stored data and hands them to ShareManager.
 */
package cn.fenbedex.talkmoment.framework.share;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ui.ViewUtil;
import cn.fenbedex.corelib.core.utils.DateUtils;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.chat.MessageUtils;
import cn.fenbedex.talkmoment.chat.data.WaShareHistoryNumModel;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;
import cn.fenbedex.talkmoment.framework.webview.WebViewContainer;
import cn.fenbedex.talkmoment.framework.yang.json.JsonHelper;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

import java.util.ArrayList;

import unnamed.AssetReader;
import unnamed.ActionCallbacks;
import unnamed.ImageOverlayView;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaShareHistoryItem extends WaBaseRecycleItem<WaShareHistoryModel> {

    private int mPadding;
    private int mTopHeight;
    private int mBtnSize;
    private View mBgView;
    private TextView mTitleView;
    private int mPaddingY;
    private TextView mTimeView;
    private ImageOverlayView mShareBtn;

    private int mTextPadding;

    private PublishBadgeView mPublishView;

    private ReactionButton mLikeBtn;
    private ReactionButton mDislikeBtn;
    private int mDividerHeight;
    private View mDivider;
    private View mTopLine;
    private View mBottomLine;

    public WaShareHistoryItem(@NonNull Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        mPadding = UiUtils.dpToPx(16);
        mTopHeight = UiUtils.dpToPx(32);
        mBtnSize = UiUtils.dpToPx(54);
        mPaddingY = UiUtils.dpToPx(8);
        mTextPadding = UiUtils.dpToPx(4);

        mDividerHeight = UiUtils.dpToPx(1);

        mBgView = new View(context);
        mBgView.setBackgroundColor(Color.WHITE);
        addView(mBgView);

        mTitleView = new TextView(context);
        mTitleView.setTextSize(14f);
        mTitleView.setTextColor(UiUtils.getColorCompat(R.color.c_text_black));
        mTitleView.setEllipsize(TextUtils.TruncateAt.END);
        mTitleView.setSingleLine(true);
        addView(mTitleView);

        mTimeView = new TextView(context);
        mTimeView.setTextColor(UiUtils.getColorCompat(R.color.c_sub_text));
        mTimeView.setTextSize(12f);
        mTimeView.setEllipsize(TextUtils.TruncateAt.END);
        mTimeView.setGravity(Gravity.CENTER_VERTICAL);
        addView(mTimeView);

        mShareBtn = new ImageOverlayView(context);
        mShareBtn.setIconSize(22);
        mShareBtn.setImageResource(R.drawable.share_item);
        // The model is read at tap time, not at construction. ShareManager keeps the built list as
        // its selection and then publishes it.
        mShareBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<ChatListModel> models = MessageUtils.buildChatItems(mModel.mData);
                ShareManager.getInstance().setSelectedMessages(models);
                ShareManager.getInstance().publishShare(mModel.mShareId, models);
            }
        });
        addView(mShareBtn);

        mPublishView = new PublishBadgeView(getContext());
        addView(mPublishView);

        mLikeBtn = new ReactionButton(getContext(), R.drawable.shareitem_good, "100");
        addView(mLikeBtn);

        mDislikeBtn = new ReactionButton(getContext(), R.drawable.shareitem_bad, "100");
        addView(mDislikeBtn);

        mDivider = new View(context);
        mDivider.setBackgroundColor(0xFFE5E5E5);
        addView(mDivider);

        mTopLine = new View(context);
        mTopLine.setBackgroundColor(0xFFE5E5E5);
        addView(mTopLine);

        mBottomLine = new View(context);
        mBottomLine.setBackgroundColor(0xFFE5E5E5);
        addView(mBottomLine);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TalkUiManager.getInstance().showUrlWithCallback("https://chatclips.example/share/?id=" + mModel.mShareId, null);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The row is always 116dp high. The white background is 8dp shorter because onLayout
        // starts it 8dp down, which leaves a gap above each row.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = ViewUtil.dpToPx(getContext(), 116);
        UiUtils.measureExact(mBgView, w, h - mPaddingY);
        UiUtils.measureExact(mShareBtn, mBtnSize, mBtnSize);

        UiUtils.measureExact(mTimeView, w, mTopHeight);

        UiUtils.measureExact(mDivider, w, 1);
        UiUtils.measureExact(mTopLine, w, 1);
        UiUtils.measureExact(mBottomLine, w, 1);

        UiUtils.measureExact(mTitleView, w - ViewUtil.dpToPx(getContext(), 64), ViewUtil.dpToPx(getContext(), 20));
        // measure(0, 0) passes UNSPECIFIED specs. That is enough here because ReactionButton and
        // PublishBadgeView ignore their specs and set fixed sizes of 56x20dp and 128x32dp.
        mLikeBtn.measure(0, 0);
        mDislikeBtn.measure(0, 0);
        mPublishView.measure(0, 0);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The background, time text and top line all start at 8dp. The divider sits at the bottom
        // of the 32dp top strip (40dp), and the bottom line sits on the last pixel row.
        int y = mPaddingY;
        UiUtils.layoutAt(mBgView, 0, y);
        UiUtils.layoutAt(mTimeView, mPadding, y);
        UiUtils.layoutAt(mTopLine, 0, y);
        UiUtils.layoutAt(mDivider, 0, y + mTopHeight);
        UiUtils.layoutAt(mBottomLine, 0, getMeasuredHeight() - 1);

        UiUtils.layoutAt(mTitleView, mPadding, ViewUtil.dpToPx(getContext(), 54));
        UiUtils.layoutAt(mLikeBtn, mPadding, ViewUtil.dpToPx(getContext(), 82));
        // Dislike starts after the like button's 56dp width: 16 + 56 = 72dp.
        UiUtils.layoutAt(mDislikeBtn, mPadding + mLikeBtn.getMeasuredWidth(), ViewUtil.dpToPx(getContext(), 82));
        // The badge sits 16dp from the right edge in the top strip. The share button below is
        // flush right at y = 8 + 32 + (116 − 54 − 8 − 32) / 2 = 51dp.
        UiUtils.layoutAt(mPublishView, getMeasuredWidth() - mPublishView.getMeasuredWidth() - mPadding, mPaddingY);

        // 分享按钮在顶部栏下方的区域内垂直居中
        UiUtils.layoutAt(mShareBtn, getMeasuredWidth() - mShareBtn.getMeasuredWidth(), mPaddingY + mTopHeight + (getMeasuredHeight() - mShareBtn.getMeasuredHeight() - mPaddingY - mTopHeight) / 2);
    }

    /**
     * Counts come from the JSON in mNumData. The badge is visible only when weibo_accepted is true
     * and GONE otherwise. requestLayout then asks for a new measure and layout pass.
     */
    @Override
    protected void onModelChanged(WaShareHistoryModel model) {
        mTitleView.setText(model.mTitle);
        mTimeView.setText(DateUtils.formatTime(model.mCreateTime));

        WaShareHistoryNumModel numModel = JsonHelper.fromJson(WaShareHistoryNumModel.class, model.mNumData);
        mLikeBtn.setCount("" + numModel.likes);
        mDislikeBtn.setCount("" + numModel.dislikes);

        if (numModel.weibo_accepted)
            mPublishView.setVisibility(View.VISIBLE);
        else
            mPublishView.setVisibility(View.GONE);

        requestLayout();
    }

    /**
     * Shows an icon and a count in a fixed 56x20dp box. The 16dp icon sits 2dp down so it is
     * centered in 20dp. The 32dp label starts at 20dp and ends at 52dp.
     */
    class ReactionButton extends ViewGroup {

        private ImageView mIcon = new ImageView(getContext());
        private TextView mLabel;

        public ReactionButton(Context context, int imageRes, String text) {
            super(context);
            mIcon.setImageResource(imageRes);
            addView(mIcon);

            mLabel = new TextView(getContext());
            mLabel.setTextSize(12f);
            mLabel.setTextColor(getResources().getColor(R.color.black_two));
            mLabel.setText(text);
            mLabel.setGravity(Gravity.CENTER_VERTICAL);
            addView(mLabel);
        }

        /**
         * Replaces the text given to the constructor.
         */
        public void setCount(String text) {
            mLabel.setText(text);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int h = ViewUtil.dpToPx(getContext(), 20);
            int w = ViewUtil.dpToPx(getContext(), 56);
            UiUtils.measureExact(mIcon, ViewUtil.dpToPx(getContext(), 16), ViewUtil.dpToPx(getContext(), 16));
            UiUtils.measureExact(mLabel, ViewUtil.dpToPx(getContext(), 32), h);
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(mIcon, 0, ViewUtil.dpToPx(getContext(), 2));
            UiUtils.layoutAt(mLabel, ViewUtil.dpToPx(getContext(), 20), 0);
        }
    }

    /**
     * A fixed 128x32dp badge holding an icon, a fixed label and a status text pinned to the right
     * edge. Tapping it opens a profile page in a popup web view.
     */
    class PublishBadgeView extends ViewGroup {
        private ImageView mIcon = new ImageView(getContext());
        private TextView mTitle;
        private TextView mStatus;

        public PublishBadgeView(Context context) {
            super(context);

            mIcon.setImageResource(R.drawable.ic_launcher_app);
            addView(mIcon);

            mTitle = new TextView(getContext());
            mTitle.setTextSize(12f);
            mTitle.setTextColor(getResources().getColor(R.color.black_two));
            mTitle.setText("趣味对话");
            mTitle.setGravity(Gravity.CENTER_VERTICAL);
            addView(mTitle);

            mStatus = new TextView(getContext());
            mStatus.setText("已采纳");
            mStatus.setTextSize(12f);
            mStatus.setTextColor(getResources().getColor(R.color.tealish_two));
            mStatus.setGravity(Gravity.CENTER_VERTICAL);
            addView(mStatus);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWeiboPage();
                }
            });
        }

        private void openWeiboPage() {
            WebViewContainer webViewContainer = new WebViewContainer(getContext());
            webViewContainer.loadUrl("https://m.weibo.cn/u/1234567890");
            webViewContainer.getWebView().setWebViewClient(new WebViewClient() {

                // URLs with host chatclips.example (in any case) and a path starting with /share
                // open through TalkUiManager instead. Returning true stops the web view from
                // loading them, while false lets every other URL load in place.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Uri uri = Uri.parse(url);
                    if ("chatclips.example".equalsIgnoreCase(uri.getHost())
                            && uri.getPath() != null && uri.getPath().startsWith("/share")) {
                        if (url.contains("chatclips") && url.contains("share")) {
                            // For example, ".../share/?id=7" becomes ".../share/?id=7&inapp=true".
                            url += "&inapp=true";
                        }
                        TalkUiManager.getInstance().showUrlWithCallback(url, null);
                        return true;
                    }

                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Runs the format.js asset on every page that finishes loading, through a
                    // javascript: URL.
                    String js = AssetReader.readAsset(view.getContext(), "format.js");
                    view.loadUrl("javascript:" + js);
                }
            });
            TalkUiManager.getInstance().showPopup(webViewContainer, new ActionCallbacks.ActionCallback() {

            });
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int h = ViewUtil.dpToPx(getContext(), 32);
            int w = ViewUtil.dpToPx(getContext(), 128);
            UiUtils.measureExact(mIcon, ViewUtil.dpToPx(getContext(), 18), ViewUtil.dpToPx(getContext(), 18));
            UiUtils.measureExact(mTitle, ViewUtil.dpToPx(getContext(), 60), h);
            // A width spec of 0 is UNSPECIFIED, so the status takes its text's width. onLayout
            // then right-aligns it by that measured width.
            mStatus.measure(0, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The 18dp icon at 7dp is centered in 32dp (7 + 18 + 7). The title starts 3dp past it,
            // at 21dp.
            UiUtils.layoutAt(mIcon, 0, ViewUtil.dpToPx(getContext(), 7));
            UiUtils.layoutAt(mTitle, ViewUtil.dpToPx(getContext(), 21), 0);
            UiUtils.layoutAt(mStatus, getMeasuredWidth() - mStatus.getMeasuredWidth(), 0);
        }
    }
}
