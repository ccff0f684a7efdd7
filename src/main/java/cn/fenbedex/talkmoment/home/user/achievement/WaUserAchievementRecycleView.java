/*
 * Lists achievements in a recycler, one row per AchievementInfo, each with a title, an hours
 * badge, an optional cup icon and an animated progress bar with a percentage label. The outer view
 * only hosts the recycler and forwards setData to its adapter. Binding a row starts an 800 ms
 * animation in its ProgressLineView. Every animation frame reports the current fraction back to
 * the row, which stores it, updates the label and requests layout so that onMeasure widens the bar
 * in proportion. The nested recycler subclass creates the rows and keeps a reference to the outer
 * view because the rows are inner-class instances.
 */
package cn.fenbedex.talkmoment.home.user.achievement;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

import java.util.ArrayList;

import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaUserAchievementRecycleView extends ViewGroup {

    /**
     * Receives the animated fraction, rising from 0 to the target, on each animation frame.
     */
    public interface OnProgressListener {
        void onProgress(float f);
    }

    /**
     * Bar whose size comes only from the specs its parent measures it with; it takes exactly the
     * width and height it is given.
     */
    class ProgressLineView extends View {

        public ProgressLineView(Context context) {
            super(context);
            setBackgroundResource(R.drawable.achievement_progress_bg);
        }

        private ValueAnimator animator;

        /**
         * Cancels a running animation first so a rebound row does not get frames from two
         * animators feeding the same listener.
         */
        public void animateProgress(final float f, final OnProgressListener listener) {
            if (animator != null) {
                animator.cancel();
            }
            // A zero target is raised to 0.01 so the animation still runs and the bar shows a
            // sliver, 1% of the available width.
            animator = ValueAnimator.ofFloat(0, f == 0 ? 0.01f : f);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    listener.onProgress(value);
                    invalidate();
                }
            });
            animator.setDuration(800);
            animator.start();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);
        }
    }


    /**
     * One achievement row, 77 dp tall; its bar width is derived from mProgress, which the bar's
     * animation keeps updating.
     */
    class ItemView extends WaBaseRecycleItem<AchievementInfo> {


        private int mItemHeight = UiUtils.dpToPx(77);
        private int mOffSetY = UiUtils.dpToPx(21);
        private int mDistanceToSide = UiUtils.dpToPx(16);
        private int mProgressHeight = UiUtils.dpToPx(8);
        /**
         * Fraction from 0 to 1 of the bar's maximum width, written by the progress listener and
         * read by onMeasure.
         */
        private float mProgress = 0.00f;
        private TextView mTitleTextView;
        private ProgressLineView mLineView;
        private TextView mProgressTextView;
        private ImageView mCupView;
        private TextView mTimeTextView;
        private View mBottomLine;
        private int mCupSize = UiUtils.dpToPx(18);
        private int mTimeViewHeight = UiUtils.dpToPx(20);
        private int mTimeViewPadding = UiUtils.dpToPx(4);

        public ItemView(@NonNull Context context) {
            super(context);
            mTitleTextView = new TextView(context);
            mTitleTextView.setTextColor(0xff424242);
            mTitleTextView.setTextSize(15.00f);
            mTitleTextView.setGravity(Gravity.CENTER_VERTICAL);
            addView(mTitleTextView);
            mLineView = new ProgressLineView(context);
            addView(mLineView);
            mProgressTextView = new TextView(context);
            mProgressTextView.setTextColor(0xffff912d);
            mProgressTextView.setTextSize(12.00f);
            mProgressTextView.setGravity(Gravity.CENTER_VERTICAL);
            addView(mProgressTextView);
            mCupView = new ImageView(context);
            addView(mCupView);
            mTimeTextView = new TextView(context);
            mTimeTextView.setTextColor(0xffffffff);
            mTimeTextView.setTextSize(12.00f);
            mTimeTextView.setPadding(mTimeViewPadding, 0, mTimeViewPadding, 0);
            mTimeTextView.setGravity(Gravity.CENTER_VERTICAL);
            addView(mTimeTextView);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(0xff6cd2ff);
            gradientDrawable.setCornerRadius(UiUtils.dpToPx(4));
            mTimeTextView.setBackground(gradientDrawable);
            mBottomLine = new View(context);
            mBottomLine.setBackgroundColor(0xffe5e5e5);
            addView(mBottomLine);
        }

        @Override
        protected void onModelChanged(final AchievementInfo model) {
            mTitleTextView.setText(model.getTitle());
            mProgressTextView.setText("");
            // Percent arrives on a 0 to 100 scale and is turned into a fraction, e.g. 45 becomes
            // 0.45.
            mLineView.animateProgress((float) (model.getPercent() * 0.01), new OnProgressListener() {
                @Override
                public void onProgress(float progress) {
                    mProgress = progress;
                    // With a zero percent the label reads "不足1%" on every frame, even though the
                    // bar animates to 0.01.
                    if (model.getPercent() == 0) {
                        mProgressTextView.setText("不足1%");
                    } else {
                        // The label truncates: a frame value of 0.567 shows "56%".
                        mProgressTextView.setText((int) (progress * 100) + "%");
                    }
                    // Without this the bar would keep the width from the previous measure, since
                    // its width is set only in onMeasure.
                    requestLayout();
                }
            });
            mTimeTextView.setText(model.getHours() + "小时");
            // Level 2 shows bronze, 3 silver and 4 gold; level 1 and any other value hide the cup.
            switch (model.getCupLevel()) {
                case 1: {
                    mCupView.setVisibility(GONE);
                    break;
                }
                case 2: {
                    mCupView.setVisibility(VISIBLE);
                    mCupView.setImageResource(R.drawable.bronze_cup_list);
                    break;
                }
                case 3: {
                    mCupView.setVisibility(VISIBLE);
                    mCupView.setImageResource(R.drawable.silver_cup_list);
                    break;
                }
                case 4: {
                    mCupView.setVisibility(VISIBLE);
                    mCupView.setImageResource(R.drawable.gold_cup_list);
                    break;
                }
                default: {
                    mCupView.setVisibility(GONE);
                    break;
                }
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = mItemHeight;
            // The title leaves 108 dp free on the right for the cup and the hours badge.
            UiUtils.measureExact(mTitleTextView, width - mDistanceToSide - UiUtils.dpToPx(108), mTimeViewHeight);
            // The bar width is mProgress times the row width less 16 dp of side margin and 56 dp
            // kept for the label. At 1 px per dp, a 360 px row at 0.45 gets (int)(0.45 * 288) =
            // 129 px.
            UiUtils.measureExact(mLineView, (int) (mProgress * (width - mDistanceToSide - UiUtils.dpToPx(56))), mProgressHeight);
            // Zero specs are UNSPECIFIED, so the label takes its natural size.
            mProgressTextView.measure(0, 0);
            UiUtils.measureExact(mCupView, mCupSize, mCupSize);
            // The badge width follows its text; its height is capped at 20 dp.
            mTimeTextView.measure(0, MeasureSpec.makeMeasureSpec(mTimeViewHeight, MeasureSpec.AT_MOST));
            UiUtils.measureExact(mBottomLine, width - mDistanceToSide * 2, 1);
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(mTitleTextView, mDistanceToSide, mOffSetY);
            // The bar sits 8 dp below the title; with a 21 dp top offset and a 20 dp title, it
            // starts at 49 dp.
            int lineViewY = mTitleTextView.getBottom() + mProgressHeight;
            UiUtils.layoutAt(mLineView, mDistanceToSide, lineViewY);
            // The label follows the bar's right edge, so it moves along as the bar grows, and it
            // is vertically centred on the bar.
            int progressTvX = mLineView.getRight() + UiUtils.dpToPx(9);
            int progressTvY = lineViewY + (mProgressHeight - mProgressTextView.getMeasuredHeight()) / 2;
            UiUtils.layoutAt(mProgressTextView, progressTvX, progressTvY);

            // The badge is right-aligned 16 dp from the edge, on the title's top line; the cup
            // goes 8 dp to its left, which needs the badge laid out first.
            int hourTvX = getMeasuredWidth() - mDistanceToSide - mTimeTextView.getMeasuredWidth();
            int hourTvY = mOffSetY;
            UiUtils.layoutAt(mTimeTextView, hourTvX, hourTvY);
            int cupX = mTimeTextView.getLeft() - UiUtils.dpToPx(8) - mCupSize;
            int cupY = mOffSetY + UiUtils.dpToPx(1);
            UiUtils.layoutAt(mCupView, cupX, cupY);
            // The divider occupies the row's last pixel row.
            UiUtils.layoutAt(mBottomLine, mDistanceToSide, mItemHeight - 1);
        }
    }

    protected WaRecycleAdapter adapter;
    protected WaRecycleView<AchievementInfo> recycleView;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        UiUtils.measureExact(recycleView, width, height);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(recycleView, 0, 0);
    }


    /**
     * Replaces all rows with the list's elements, which the items read as AchievementInfo.
     */
    public void setData(ArrayList list) {
        adapter.clear();
        adapter.addAll(list);
        recycleView.requestLayout();
    }

    /**
     * The adapter comes from the recycler, so the recycler must exist before setData can be used.
     */
    protected WaUserAchievementRecycleView(Context context) {
        super(context);
        recycleView = new AchievementRecycleView(this, context);
        adapter = recycleView.getAdapter();
        addView(recycleView);
    }

    private static class AchievementRecycleView extends WaRecycleView<AchievementInfo> {
        final WaUserAchievementRecycleView outer;
        AchievementRecycleView(WaUserAchievementRecycleView view, Context context) {
            super(context);
            this.outer = view;
        }

        @Override
        protected WaBaseRecycleItem<AchievementInfo> getItemView(ViewGroup parent, int viewType) {
            // ItemView is an inner class, so creating it needs the enclosing instance held in
            // outer.
            return this.outer.new ItemView(this.getContext());
        }
    }
}
