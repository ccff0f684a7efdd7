/*
 * Shows a full-width web content card whose height comes from the model's JSON rather than from
 * the content itself. setModel converts the JSON height from dp to pixels into mWebViewHeight,
 * which the inner WebViewContainer reads when it measures, so requestLayout after parsing is what
 * makes a new height take effect. The card stacks mPaddingY above the container.
 * dispatchTouchEvent inspects the first move of each gesture to decide whether the parent may
 * scroll, giving horizontal drags to this card and vertical ones to the parent.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.ui.BaseViewGroup;
import cn.fenbedex.corelib.core.ui.ViewUtil;
import cn.fenbedex.talkmoment.chat.data.FireworksWebViewModel;
import cn.fenbedex.talkmoment.framework.webview.RabbitWebView;
import cn.fenbedex.talkmoment.framework.yang.json.JsonHelper;

import unnamed.FireworksCard;

/**
 * 整页 webview 卡片
 */

public class WaFullWebViewCard extends WaChatBasicCard implements RabbitWebView.OnReadyListener {

    private FrameLayout mFrameLayout;
    /**
     * Pixel height shared with WebViewContainer.onMeasure; stays 0 until a model with a parsable
     * height arrives.
     */
    private int mWebViewHeight = 0;
    private float mDownX = 0;
    private float mDownY = 0;
    /**
     * Kept from the first move of a gesture until the next down and first move recompute it.
     */
    private boolean mHandleTouch = true;
    private boolean mIsMoveStart = false;

    public WaFullWebViewCard(Context context) {
        super(context, "full_webview");

        mContent = new WebViewContainer(context);
        // Blocks every descendant from taking focus, so focus stays on this card rather than
        // moving into its children.
        setDescendantFocusability(

                ViewGroup.FOCUS_BLOCK_DESCENDANTS
        );
    }

    @Override
    public ViewGroup getContent() {
        return this.mContent;
    }

    public void setContent(FireworksCard card) {
        if (this.mContent != card) {
            this.removeView(this.mContent);
            this.mContent = card;
        }
    }

    @Override
    public void setModel(ChatListModel model) {
        super.setModel(model);
        // Skips reparsing when the base class reports the same model, leaving the current height
        // and layout untouched.
        if (this.mIsSameModel) {
            return;
        }

        FireworksWebViewModel webViewModel = JsonHelper.fromJson(FireworksWebViewModel.class, model.getData());
        // On a failed parse the previous height is kept, so a reused card may show the last
        // model's height.
        if (webViewModel != null) {
            this.mWebViewHeight = ViewUtil.dpToPx(this.getContext(), webViewModel.getHeight());
        }
        this.mContent.requestLayout();
    }

    @Override
    public void onReady() {

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:

                mIsMoveStart = false;
                mDownX = ev.getX();
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:

                // 横向滑动时禁止父视图拦截触摸事件
                if (!mIsMoveStart) {
                    // Direction is chosen once per gesture; for example down at (100, 100) and
                    // first move at (130, 110) gives x = 30, y = 10, so the drag counts as
                    // horizontal and the parent is kept from intercepting.
                    float x = Math.abs(mDownX - ev.getX());
                    float y = Math.abs(mDownY - ev.getY());
                    if (x > y) {
                        mHandleTouch = true;
                    } else {
                        mHandleTouch = false;
                    }
                }
                mIsMoveStart = true;
                // Sent on every move, so the choice made on the first move holds for the whole
                // gesture.
                getParent().requestDisallowInterceptTouchEvent(mHandleTouch);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:

                // Releases the parent at the end of each gesture so later gestures start with
                // normal interception.
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // The top padding is counted in the height so the content placed at y = mPaddingY in
        // onLayout fits inside the card.
        int height = this.mPaddingY;
        if (this.mContent != null) {
            this.mContent.measure(widthMeasureSpec, heightMeasureSpec);
            height += this.mContent.getMeasuredHeight();
            this.setMeasuredDimension(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int y = this.mPaddingY;
        if (this.mContent != null) {
            ViewUtil.layout(this.mContent, 0, y);
        }
    }

    class WebViewContainer extends BaseViewGroup {

        public WebViewContainer(Context context) {
            super(context);

            mFrameLayout = new FrameLayout(this.getContext());
            mFrameLayout.setBackgroundColor(Color.TRANSPARENT);
            addView(mFrameLayout);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Width follows the spec but height is forced to mWebViewHeight regardless of the
            // spec, and the frame layout is measured to exactly the same size.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mWebViewHeight);

            ViewUtil.measure(mFrameLayout, MeasureSpec.getSize(widthMeasureSpec), mWebViewHeight);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            ViewUtil.layout(mFrameLayout, 0, 0);
        }
    }
}
