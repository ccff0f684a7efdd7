/*
 * Pager item shown while recommend cards load: a blank header stacked above a StateLayout that
 * shows loading, error or retry states. Attaching to the window shows loading and, unless auto
 * loading is off, starts a load through RecommendManager for topic providers, or directly through
 * the provider otherwise. onErr switches to the error state, and selecting this page clears the
 * chat bar's recommend model.
 */
package cn.fenbedex.talkmoment.card_feature.recommend;

import android.content.Context;
import android.support.annotation.NonNull;

import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.framework.yang.viewpager.WaBaseViewPagerItem;

import unnamed.BlankHeaderView;
import unnamed.ChatBarContainer;
import unnamed.StateLayout;
import unnamed.UiUtils;

public class WaRecommendLoadingView extends WaBaseViewPagerItem<RecommendCard> implements RecommendCard.CardListener {

    private final RecommendProvider mRecommendProvider;
    private StateLayout mLoadingLayout;
    private BlankHeaderView mBlankHeaderView;

    public WaRecommendLoadingView(@NonNull Context context, RecommendProvider provider) {
        super(context);
        this.mRecommendProvider = provider;

        mBlankHeaderView = new BlankHeaderView(context);
        addView(mBlankHeaderView);

        mLoadingLayout = new StateLayout(context);
        addView(mLoadingLayout);
    }

    private ChatBarContainer mChatBar;

    public void setChatBar(ChatBarContainer chatBar){
        mChatBar = chatBar;
    }

    @Override
    protected void onModelChanged(RecommendCard model) {
        model.setListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mLoadingLayout.showLoading();
        if (mAutoLoading) {
            if (mRecommendProvider instanceof TopicRecommendProvider) {
                // Goes through the manager, which picks the general provider and fills the message
                // from its first-start, skip or topic state, rather than calling
                // mRecommendProvider itself.
                RecommendManager.getInstance().refresh();
            } else {
                mRecommendProvider.provide(new ChatMessage());
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mLoadingLayout.hideLoading();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        mBlankHeaderView.measure(widthMeasureSpec, heightMeasureSpec);
        // The loading layout gets exactly the height left below the header: 1920 total minus a 200
        // header leaves 1720.
        UiUtils.measureExact(mLoadingLayout, width, height - mBlankHeaderView.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(mBlankHeaderView, 0, 0);
        UiUtils.layoutAt(mLoadingLayout, 0, mBlankHeaderView.getMeasuredHeight());
    }

    public void setOnRetryClickListener(OnClickListener listener) {
        mLoadingLayout.setOnRetryListener(listener);
    }

    public void onErr() {
        mLoadingLayout.showError();
    }

    public void startLoading() {
        mLoadingLayout.showLoading();
    }

    public void onSelectedChanged(boolean loadingSelected) {
        if (loadingSelected) {
            mChatBar.setRecommendModel(null);
        }
    }

    /**
     * Defaults to true; set it to false before attaching to suppress the load in
     * onAttachedToWindow.
     */
    private boolean mAutoLoading = true;
    public void setAutoLoading(boolean autoLoading) {
        mAutoLoading = autoLoading;
    }
}
