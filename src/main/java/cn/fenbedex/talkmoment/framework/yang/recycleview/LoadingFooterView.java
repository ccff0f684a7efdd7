/*
 * A footer bar that shows a loading, retry or end text and asks its ActionCallback to load more.
 * After attachToRecyclerView, each scroll of the list checks whether a LoadingFooterView is the
 * last visible item of a LinearLayoutManager. If it is, a task is posted 300 ms later that fires
 * onAction. mIsEnd and mIsSuppressed gate both the auto load and the state methods. Tapping the
 * text when a callback is set fires the same action by hand.
 */
package cn.fenbedex.talkmoment.framework.yang.recycleview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.utils.ColorUtils;
import cn.fenbedex.talkmoment.card_feature.flow.TopicFlowCallbacks;

import unnamed.UiUtils;

/**
 * loading bar for bottom if there is no end.
 */
public class LoadingFooterView extends FrameLayout implements TopicFlowCallbacks {
    /**
     * Fixed 48 dp thickness set in the constructor; onMeasure uses it as the width when
     * mIsVertical is true and as the height otherwise.
     */
    private int mLoadingSize;

    /**
     * Set only by showEnd and cleared only by resetState; while true, showLoading and showRetry do
     * nothing and no auto load is posted.
     */
    private boolean mIsEnd = false;

    /**
     * Set by hideState and cleared by showLoading, showRetry, showEnd and resetState; while true
     * no auto load is posted.
     */
    private boolean mIsSuppressed = false;

    private boolean mIsVertical = false;

    /**
     * Text put back after every action; showEnd replaces it with the end text until resetState.
     */
    private String mHintText = "正在加载中...";

    private ActionCallback mActionListener;

    private RecyclerView mRecyclerView;
    private TextView mTextView;
    private BaseTask mAutoLoadTask;

    public LoadingFooterView(@NonNull Context context) {
        this(context, false);
    }

    public void setTextColor(int normalColor, int pressedColor) {
        mTextView.setTextColor(ColorUtils.resolveColor(normalColor));
    }

    public void setHintText(String text) {
        mHintText = text;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops a pending auto-load post so it cannot fire onAction after the view has left the
        // window.
        removeCallbacks(mAutoLoadTask);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the size part of the parent spec is used, and the other axis is forced to
        // mLoadingSize. For example, a horizontal bar given a 1080 px width measures 1080 px by 48
        // dp. The TextView gets the same exact size, so its centred text sits in the middle of the
        // whole bar.
        int selfWidth = MeasureSpec.getSize(widthMeasureSpec);
        int selfHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (mIsVertical) {
            UiUtils.measureExact(mTextView, mLoadingSize, selfHeight);
            setMeasuredDimension(mLoadingSize, selfHeight);
        } else {
            UiUtils.measureExact(mTextView, selfWidth, mLoadingSize);
            setMeasuredDimension(selfWidth, mLoadingSize);
        }
    }

    public LoadingFooterView(@NonNull Context context, boolean isVertical) {
        super(context);
        mIsVertical = isVertical;

        mLoadingSize = UiUtils.dpToPx(48);

        mTextView = new TextView(context);
        mTextView.setText(mHintText);
        mTextView.setGravity(Gravity.CENTER);
        // Manual trigger, used for retry: calls the action and restores the loading hint; without
        // a callback the tap does nothing.
        mTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActionListener != null) {
                    mActionListener.onAction();
                    mTextView.setText(mHintText);
                }
            }
        });
        addView(mTextView);

        // Rechecks the flags because showEnd or hideState may have run during the 300 ms delay.
        mAutoLoadTask = new BaseTask() {
            @Override
            public void execute() {
                if (mIsEnd || mIsSuppressed) return;
                mActionListener.onAction();
                mTextView.setText(mHintText);
            }
        };
    }

    public void showLoading() {
        if (mIsEnd) return;
        mIsSuppressed = false;

        mTextView.setText(mHintText);
    }

    public void showRetry() {
        if (mIsEnd) return;

        mIsSuppressed = false;
        // The text becomes tappable so the user can fire the action again; clearing suppression
        // also lets scrolling auto load.
        mTextView.setText("点击重试");
        mTextView.setClickable(true);
    }

    public void showEnd() {
        mIsEnd = true;
        mIsSuppressed = false;
        mHintText = "~我是有底线的~";
        mTextView.setText(mHintText);
        mTextView.setClickable(false);
    }

    public void hideState() {
        mIsSuppressed = true;
        mTextView.setText("");
        mTextView.setClickable(false);
    }

    public void setActionInterface(ActionCallback callback) {
        mActionListener = callback;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                try {
                    autoLoadIfNeeded();
                } catch (Exception ex) {

                }
            }
        });
    }

    private void autoLoadIfNeeded() {
        if (mIsEnd) return;
        if (mIsSuppressed) return;
        // Each scroll cancels the previous post before checking, so the action fires 300 ms after
        // the last scroll event, and only if that event still found the footer last.
        removeCallbacks(mAutoLoadTask);

        RecyclerView.LayoutManager lm = mRecyclerView.getLayoutManager();
        if (!(lm instanceof LinearLayoutManager)) {
            // only support linear layout manager
            return;
        }

        LinearLayoutManager llm = (LinearLayoutManager) lm;
        int lastItemPosition = llm.findLastVisibleItemPosition();
        View lastChild = llm.findViewByPosition(lastItemPosition);

        // Accepts any LoadingFooterView as the last visible child, not only this instance.
        if (!(lastChild instanceof LoadingFooterView)) {
            return;
        }

        if (mActionListener != null) {
            postDelayed(mAutoLoadTask, 300);
        }
    }

    public void setStateText(String text) {
        mTextView.setText(text);
        mTextView.requestLayout();
    }

    /**
     * Returns to the initial loading state; this is the only way out of the end state.
     */
    public void resetState() {
        mIsEnd = false;
        mIsSuppressed = false;
        mHintText = "正在加载中...";

        setStateText(mHintText);
    }
}
