/*
 * Base row of the debug list: a title with a pop button on its right, a content view supplied by
 * the subclass below it, and a 1dp divider at the bottom. The constructor calls getContent while
 * the base is still being built, so subclasses create and store their child views there. Any
 * subclass field assigned in getContent must have no initializer, or Java resets it once the base
 * constructor returns. onMeasure stacks the title and content heights, and onLayout places them
 * top to bottom.
 */
package cn.fenbedex.talkmoment.debug.list;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

import unnamed.DebugSettings;
import unnamed.ImageOverlayView;
import unnamed.ObservableText;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public abstract class WaBaseDebugItem extends WaBaseRecycleItem<ObservableText> {
    protected TextView mTitleView;

    private View mDivider;
    private ImageOverlayView mPopBtn;

    private View mContent;

    protected int mTextPadding;
    protected int mPadding;

    private int mPopBtnSize;
    private int mType;

    public WaBaseDebugItem(@NonNull Context context, int type) {
        super(context);
        mType = type;

        // Set before any TextView is created, because getCommentTextView reads mTextPadding for
        // both the title and the subclass content.
        mTextPadding = UiUtils.dpToPx(8);
        mPadding = UiUtils.dpToPx(16);
        mPopBtnSize = UiUtils.dpToPx(28);

        mTitleView = getCommentTextView();
        mTitleView.setTextSize(16);
        addView(mTitleView);

        mPopBtn = new ImageOverlayView(context);
        mPopBtn.setImageResource(R.drawable.popup);
        mPopBtn.setIconSize(18);
        mPopBtn.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // Hands the row itself to DebugSettings.dispatchItem.
                DebugSettings.getInstance().dispatchItem(WaBaseDebugItem.this);
            }
        });
        addView(mPopBtn);

        mContent = getContent();
        addView(mContent);

        mDivider = new View(context);
        mDivider.setBackgroundColor(0xeeffffff);
        addView(mDivider);
    }

    protected abstract View getContent();

    @Override public void setModel(ObservableText debugItem) {
        super.setModel(debugItem);
        mTitleView.setText(debugItem.title);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int totalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int totalHeight = 0;

        // The title is skipped when empty or hidden; WaBtnItem hides it when the title moves onto
        // its button.
        if (mTitleView.length() != 0 && mTitleView.getVisibility() == VISIBLE) {
            // Uses the pop button's width from the previous pass, which is 0 before it has been
            // measured, so the title can take the full width the first time.
            mTitleView.measure(MeasureSpec.makeMeasureSpec(totalWidth - mPopBtn.getMeasuredWidth(), MeasureSpec.EXACTLY), 0);
            totalHeight += mTitleView.getMeasuredHeight();

            // The pop button is a square as tall as the title.
            UiUtils.measureExact(mPopBtn, mTitleView.getMeasuredHeight(), mTitleView.getMeasuredHeight());
        }

        if (mContent != null) {
            // Content gets the row's width spec and an unspecified height.
            mContent.measure(widthMeasureSpec, 0);
            totalHeight += mContent.getMeasuredHeight();
        }

        // The divider starts mPadding in and runs to the right edge, e.g. 344dp in a 360dp row. It
        // is not added to the height, so it overlaps the bottom of the content.
        UiUtils.measureExact(mDivider, totalWidth - mPadding, UiUtils.dpToPx(1));

        setMeasuredDimension(totalWidth, totalHeight);
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int totalY = 0;

        if (mTitleView.length() != 0) {
            UiUtils.layoutAt(mTitleView, 0, 0);
            UiUtils.layoutAt(mPopBtn, getMeasuredWidth() - mPopBtn.getMeasuredWidth(), 0);

            totalY += mTitleView.getMeasuredHeight();
        }

        if (mContent == null) {
            return;
        }

        UiUtils.layoutAt(mContent, 0, totalY);

        UiUtils.layoutAt(mDivider, mPadding, getMeasuredHeight() - mDivider.getMeasuredHeight());
    }

    /**
     * Shared text style for the title and subclass rows, with mTextPadding (8dp) on every side.
     */
    protected TextView getCommentTextView() {
        TextView view = new TextView(getContext());
        view.setTextColor(Color.BLACK);
        view.setTextSize(14);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(mTextPadding, mTextPadding, mTextPadding, mTextPadding);

        return view;
    }

    /**
     * Hides the pop button and the divider; the title and content stay.
     */
    public void hideExtroView() {
        mPopBtn.setVisibility(View.GONE);
        mDivider.setVisibility(View.GONE);
    }
}
