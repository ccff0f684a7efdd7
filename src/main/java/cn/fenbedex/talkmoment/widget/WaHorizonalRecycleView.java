/*
 * Recycler item that stacks an optional title view above a horizontally scrolling WaRecycleView
 * whose item views come from the subclass's getItemView. TitledItemView is a ready-made header
 * row: a single-line title on the left and a SeeMoreView (a label with an arrow) on the right,
 * both hidden until given text. Measuring and layout are done by hand: the title view is measured
 * first, and the list is placed directly below the title's bottom edge.
 */
package cn.fenbedex.talkmoment.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

import unnamed.ClickGuard;
import unnamed.StringUtils;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public abstract class WaHorizonalRecycleView<M, T> extends WaBaseRecycleItem<T>
{

    public static class TitledItemView extends FrameLayout
    {

        /**
         * getContext() works in a field initializer because fields are set after super(context)
         * returns.
         */
        protected TextView titleText = new TextView(getContext());

        protected SeeMoreView seeMoreView;
        /**
         * These paddings are used only by this view's own measure and layout, not by View padding.
         */
        private int paddingVertical;
        private int paddingHorizontal;

        public TitledItemView(@NonNull Context context)
        {
            super(context);

            titleText.setSingleLine();
            titleText.setEllipsize(TextUtils.TruncateAt.END);
            titleText.setVisibility(GONE);
            addView(titleText);

            seeMoreView = new SeeMoreView(getContext());
            seeMoreView.setVisibility(GONE);
            addView(seeMoreView);

            setPaddingHorizonal(UiUtils.dpToPxRounded(12));
            setPaddingVertical(UiUtils.dpToPxRounded(8));
        }

        /**
         * The value is only stored; with no requestLayout it applies at the next measure pass.
         */
        public void setPaddingVertical(int paddingVertical)
        {
            this.paddingVertical = paddingVertical;
        }

        public void setPaddingHorizonal(int paddingHorizontal)
        {
            this.paddingHorizontal = paddingHorizontal;
        }

        /**
         * A null or empty string hides the title. textSize is passed to TextView.setTextSize,
         * which reads it in sp.
         */
        public void setTitle(int titleColor, int textSize, String s)
        {
            if (s == null || StringUtils.isEmpty(s))
            {
                titleText.setVisibility(GONE);
                return;
            }

            titleText.setTextColor(titleColor);
            titleText.setTextSize(textSize);
            titleText.setText(s);
            titleText.setVisibility(VISIBLE);
        }

        public void setTitleBold()
        {
            titleText.getPaint().setFakeBoldText(true);
        }

        public void setSeeMoreTxt(String txt)
        {
            if (txt == null || StringUtils.isEmpty(txt))
            {
                seeMoreView.setVisibility(GONE);
                return;
            }

            seeMoreView.setText(txt);
            seeMoreView.setVisibility(VISIBLE);
        }

        /**
         * Fast repeated taps and taps after the context is destroyed are ignored; callback must
         * not be null.
         */
        public void setOnSeeMore(final ResultCallback<View> callback)
        {
            seeMoreView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (ClickGuard.isFastClick())
                    {
                        return;
                    }

                    if (ClickGuard.isContextDestroyed(getContext()))
                    {
                        return;
                    }

                    callback.onResult(v);
                }
            });
        }

        public TextView getTitle()
        {
            return titleText;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // An unspecified measure gives the title's natural height. The row height is that
            // height plus both vertical paddings, e.g. 20px + 2 × 8dp, and it is computed even
            // when the title is hidden.
            titleText.measure(0, 0);
            int maxHeight = titleText.getMeasuredHeight() + 2 * paddingVertical;
            // SeeMoreView takes the full row height and sizes its own width from its text.
            seeMoreView.measure(0, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));
            // The title gets the width left after both side paddings and the see-more width, e.g.
            // 360 - 24 - 60 = 276px.
            widthMeasureSpec = width - 2 * paddingHorizontal - seeMoreView.getMeasuredWidth();
            titleText.measure(MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.EXACTLY), 0);
            setMeasuredDimension(width, maxHeight);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom)
        {
            UiUtils.layoutAt(titleText, paddingHorizontal, paddingVertical);

            // See-more is right-aligned inside the padding and centred vertically in the row.
            int seeMoreViewLeft = getMeasuredWidth() - seeMoreView.getMeasuredWidth() - paddingHorizontal;
            int seeMoreViewTop = (getMeasuredHeight() - seeMoreView.getMeasuredHeight()) / 2;
            UiUtils.layoutAt(seeMoreView, seeMoreViewLeft, seeMoreViewTop);
        }

        public static class SeeMoreView extends FrameLayout
        {

            private TextView textView = new TextView(getContext());
            private ImageView arrowIcon;

            public SeeMoreView(@NonNull Context context)
            {
                super(context);

                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(14);
                textView.setTextColor(0xFF808080);
                textView.setSingleLine();
                addView(textView);

                arrowIcon = new ImageView(getContext());
                arrowIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                arrowIcon.setImageResource(R.drawable.arrow_right_small_black);
                addView(arrowIcon);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
            {
                int height = MeasureSpec.getSize(heightMeasureSpec);

                // Width comes from the text's desired single-line width, so the view grows with
                // its label.
                int txWidth = (int) Layout.getDesiredWidth(textView.getText().toString(), textView.getPaint());

                textView.measure(MeasureSpec.makeMeasureSpec(txWidth, MeasureSpec.EXACTLY), 0);
                UiUtils.measureSquare(arrowIcon, UiUtils.dpToPxRounded(10));

                // The total width is the text, the 10dp arrow and a 2dp gap; the height is
                // whatever the parent passed.
                int seeMoreWidth = textView.getMeasuredWidth() + arrowIcon.getMeasuredWidth() + UiUtils.dpToPxRounded(2);

                setMeasuredDimension(seeMoreWidth, height);
            }

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom)
            {
                int seeMoreViewWidth = textView.getMeasuredWidth() + arrowIcon.getMeasuredWidth() + UiUtils.dpToPxRounded(2);
                // Centres the text-and-arrow group. Since the measured width equals that group
                // width, left1 is normally 0.
                int left1 = (getMeasuredWidth() - seeMoreViewWidth) / 2;
                UiUtils.layoutAt(textView, left1, (getMeasuredHeight() - textView.getMeasuredHeight()) / 2);
                UiUtils.layoutAt(arrowIcon, textView.getRight() + UiUtils.dpToPxRounded(2), (getMeasuredHeight() - arrowIcon.getMeasuredHeight()) / 2);
            }

            public void setText(String text)
            {
                textView.setText(text);
                // A layout pass is requested because the view's width depends on the text.
                requestLayout();
                invalidate();
            }
        }
    }

    public WaRecycleView<M> mRecycleView;
    public View mTitleView;

    public WaHorizonalRecycleView(@NonNull Context context)
    {
        super(context);
        mRecycleView = new WaRecycleView<M>(getContext())
        {
            @Override
            protected WaBaseRecycleItem getItemView(ViewGroup parent, int viewType)
            {
                // viewType is ignored, so every cell comes from the same getItemView.
                return WaHorizonalRecycleView.this.getItemView();
            }
        };

        // The list's layout manager is cast to LinearLayoutManager and turned horizontal.
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecycleView.getLayoutManager();
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        addView(mRecycleView);
    }

    public abstract WaBaseRecycleItem getItemView();

    @Override
    protected void onModelChanged(T model)
    {

    }

    /**
     * Replaces any earlier title view, removing it first so only one is attached.
     */
    public void setTitleView(View titleView)
    {
        if (mTitleView != null)
        {
            removeView(mTitleView);
        }
        mTitleView = titleView;
        addView(mTitleView);
    }

    public View getTitleView()
    {
        return mTitleView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        if (mTitleView != null)
        {
            // A height spec of 0 is UNSPECIFIED, so the title and the list choose their own
            // heights; the total is the sum of the two.
            mTitleView.measure(widthMeasureSpec, 0);
        }
        mRecycleView.measure(widthMeasureSpec, 0);

        setMeasuredDimension(width, height + mRecycleView.getMeasuredHeight() + (mTitleView == null ? 0 : mTitleView.getMeasuredHeight()));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        if (mTitleView != null)
        {
            UiUtils.layoutAt(mTitleView, 0, 0);
        }
        // The list's top uses mTitleView.getBottom(), which is valid only because the title is
        // laid out on the line just before.
        UiUtils.layoutAt(mRecycleView, 0, mTitleView == null ? 0 : mTitleView.getBottom());
    }

    public WaRecycleView getRecycleView()
    {
        return mRecycleView;
    }


}
