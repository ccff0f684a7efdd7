/*
 * Builds a visibility-settings screen: a title bar, four full-width radio rows stacked below it,
 * and a centred hint line with a short dash on each side. All four rows share one listener that
 * unchecks every other row when one becomes checked, so at most one stays selected. The last two
 * rows carry a friend-pick row underneath. It opens by animating the row's height when that row is
 * checked and closes when it is unchecked. The parent places rows by their current measured
 * height, so rows below slide along, and all measuring and placing is done by hand in onMeasure
 * and onLayout.
 */
package cn.fenbedex.talkmoment.home.user.ugc;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.INoProGuard;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;

import unnamed.ActionCallbacks;
import unnamed.ClickGuard;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaPermissionSettingView extends ViewGroup implements INoProGuard {
    private TitleBar2 mTitle;
    private ArrayList<PermissionItem> mItems = new ArrayList<>();
    private TextView mTip;
    private View mDash0;
    private View mDash1;

    /**
     * Enforces single selection: when an item reports checked, every other item is set unchecked.
     * Those calls re-enter this listener with checked false, which does nothing, so the recursion
     * stops after one level. Unchecking never rechecks anything, so a state with no item checked
     * is possible, as right after construction.
     */
    private PermissionItem.OnItemCheckedListener listener = new PermissionItem.OnItemCheckedListener() {
        @Override
        public void onCheckedChanged(PermissionItem item, boolean checked) {
            if (checked) {
                // make others all unchecked
                for (PermissionItem anotherItem : mItems) {
                    if (anotherItem != item) anotherItem.setChecked(false);
                }
            }
        }
    };

    public WaPermissionSettingView(Context context) {
        super(context);
        setBackgroundColor(0xFFEFF1F4);

        mTitle = new TitleBar2(getContext());
        mTitle.setTitle("隐私设置");
        addView(mTitle);
        mTitle.setActionText("完成");
        mTitle.setAction(new BaseTask() {
            @Override
            public void execute() {
            }
        });

        PermissionItem item0 = new PermissionItem(getContext());
        item0.setTexts("公开", "所有好友可见");
        addView(item0);
        item0.setListener(listener);
        mItems.add(item0);

        PermissionItem item1 = new PermissionItem(getContext());
        item1.setTexts("私密", "仅自己可见");
        item1.setListener(listener);
        addView(item1);
        mItems.add(item1);

        PermissionItem item2 = new PermissionItem(getContext());
        item2.setTexts("部分可见", "选中的好友可见");
        item2.setListener(listener);
        // The friend-pick row starts collapsed; the 62dp passed here is the drop height it opens
        // to once this item is checked.
        item2.setContentView(new FriendPickItem(getContext()),
            UiUtils.dpToPxRounded(62));
        addView(item2);
        mItems.add(item2);

        PermissionItem item3 = new PermissionItem(getContext());
        item3.setTexts("不给谁看", "所有好友不可见");
        item3.setListener(listener);
        item3.setContentView(new FriendPickItem(getContext()),
            UiUtils.dpToPxRounded(62));
        addView(item3);
        mItems.add(item3);

        mTip = new TextView(getContext());
        mTip.setTextColor(0xFF808080);
        mTip.setTextSize(12);
        mTip.setText("设置该条动态在个人主页中对谁可见");
        addView(mTip);

        mDash0 = new View(getContext());
        mDash0.setBackgroundColor(0xFFCCCCCC);
        addView(mDash0);

        mDash1 = new View(getContext());
        mDash1.setBackgroundColor(0xFFCCCCCC);
        addView(mDash1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both spec sizes are taken as they come, so this view fills whatever the parent offers.
        // Children get a height spec of 0 (UNSPECIFIED), so each PermissionItem picks its own
        // height from its animated state and the tip wraps its text.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        mTitle.measure(widthMeasureSpec, 0);
        for (PermissionItem item : mItems) {
            item.measure(widthMeasureSpec, 0);
        }
        mTip.measure(0, 0);

        // The dashes are fixed 12dp by 1.5dp bars placed beside the tip text.
        UiUtils.measureExact(mDash0, UiUtils.dpToPxRounded(12), UiUtils.dpToPxFloat(1.5f));
        UiUtils.measureExact(mDash1, UiUtils.dpToPxRounded(12), UiUtils.dpToPxFloat(1.5f));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(mTitle, 0, 0);
        // Items stack 8dp below the title with a 1dp gap after each, where the grey background
        // shows through as a separator. Because each step uses the item's current measured height,
        // an expanding item pushes the items below it down on every animation frame.
        int top = mTitle.getBottom() + UiUtils.dpToPxRounded(8);
        for (PermissionItem item : mItems) {
            UiUtils.layoutAt(item, 0, top);
            top += item.getMeasuredHeight() + UiUtils.dpToPxRounded(1);
        }
        top += UiUtils.dpToPxRounded(32);
        // The tip sits 32dp below the last gap, centred horizontally: on a 1080px width with a
        // 400px-wide tip, left = (1080 - 400) / 2 = 340.
        UiUtils.layoutAt(mTip, (getMeasuredWidth() - mTip.getMeasuredWidth()) / 2, top);
        // The dashes sit 8dp outside the tip's left and right edges, vertically centred on the
        // text. They read mTip's laid-out bounds, so the tip must be placed first.
        UiUtils.layoutAt(mDash0, mTip.getLeft() - UiUtils.dpToPxRounded(8) - mDash0.getMeasuredWidth(),
            mTip.getTop() + (mTip.getMeasuredHeight() - mDash0.getMeasuredHeight()) / 2);
        UiUtils.layoutAt(mDash1, mTip.getRight() + UiUtils.dpToPxRounded(8),
            mTip.getTop() + (mTip.getMeasuredHeight() - mDash1.getMeasuredHeight()) / 2);
    }

    /**
     * A full-width row that acts as a radio button: a 62dp header with icon, title and subtitle,
     * plus an optional content view below it that is revealed by animating the row's height.
     */
    static class PermissionItem extends FrameLayout implements Checkable {
        public interface OnItemCheckedListener {
            void onCheckedChanged(PermissionItem item, boolean checked);
        }

        private boolean checked = false;
        private final int itemHeight = UiUtils.dpToPxRounded(62);
        private final int dividerHeight = UiUtils.dpToPxRounded(1);

        private ImageView icon;
        private TextView titleView;
        private TextView subtitleView;
        private Paint dividerPaint;
        private OnItemCheckedListener listener;

        public PermissionItem(@NonNull Context context) {
            super(context);
            setBackgroundColor(0xFFffffff);

            icon = new ImageView(getContext());
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(icon);

            titleView = new TextView(getContext());
            titleView.setTextSize(16);
            titleView.setTextColor(0xFF424242);
            addView(titleView);

            subtitleView = new TextView(getContext());
            subtitleView.setTextSize(14);
            subtitleView.setTextColor(0xFF808080);
            addView(subtitleView);

            // This runs before any listener or content view exists, so it only sets the unchecked
            // icon.
            setChecked(false);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click only ever checks. Clicking an already-checked item calls
                    // setChecked(true) again, which restarts the expand animation from the current
                    // height and unchecks the others again.
                    setChecked(true);
                }
            });

            dividerPaint = new Paint();
            dividerPaint.setColor(0xFFEFF1F4);
        }

        /**
         * Any earlier content view is replaced. The height given here is only the target drop; the
         * row's own height does not change until expand() or collapse() runs.
         */
        public void setContentView(View contentView, int expendHeight) {
            if (this.contentView != null) {
                removeView(this.contentView);
            }
            this.contentView = contentView;
            addView(this.contentView);
            this.expandedHeight = expendHeight;
        }

        public void setTexts(String title, String subtitle) {
            titleView.setText(title);
            subtitleView.setText(subtitle);
        }

        public void setListener(OnItemCheckedListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The content gets exactly the drop height shown below the header. The parent's height
            // spec is ignored and the row reports currentHeight, so the animator alone sets its
            // height.
            int subHeight = currentHeight - itemHeight;

            UiUtils.measureSquare(icon, UiUtils.dpToPx(16));
            titleView.measure(0, 0);
            subtitleView.measure(0, 0);
            if (contentView != null) {
                contentView.measure(widthMeasureSpec, MeasureSpec
                    .makeMeasureSpec(subHeight, MeasureSpec.EXACTLY));
            }

            setMeasuredDimension(width, currentHeight);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The header's children stay within the first itemHeight pixels. The icon sits 16dp in
            // and centred, the title 8dp from the top, and the subtitle 8dp above the header's
            // bottom. Title and subtitle share the same left edge.
            UiUtils.layoutAt(icon, UiUtils.dpToPxRounded(16),
                (itemHeight - icon.getMeasuredHeight()) / 2);
            UiUtils.layoutAt(titleView,
                icon.getRight() + UiUtils.dpToPxRounded(8), UiUtils.dpToPxRounded(8));
            UiUtils.layoutAt(subtitleView,
                titleView.getLeft(),
                itemHeight - UiUtils.dpToPxRounded(8) - subtitleView.getMeasuredHeight());
            if (contentView != null) {
                // Content starts below the 1dp divider band drawn in onDraw. While collapsed its
                // measured height is 0, so nothing of it shows.
                UiUtils.layoutAt(contentView, 0, itemHeight + dividerHeight);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The divider band between header and content is drawn only when the canvas extends
            // past the header.
            if (canvas.getHeight() > itemHeight) {
                canvas.drawRect(0, itemHeight, canvas.getWidth(), itemHeight + dividerHeight,
                        dividerPaint);
            }
        }

        @Override
        public void setChecked(boolean checked) {
            // Only an item whose trimmed title equals item3's title gets the red checked icon; all
            // others get the blue one. Because this reads the title text, setTexts must run before
            // the item is checked.
            if (checked) {
                if ("不给谁看".equals(titleView.getText().toString().trim())) {
                    icon.setImageResource(R.drawable.radio_checked_red);
                } else {
                    icon.setImageResource(R.drawable.radio_checked_blue);
                }
            } else {
                icon.setImageResource(R.drawable.radio_unchecked);
            }
            // The state is stored before the expand or collapse and before notifying, so the
            // listener sees the new value. The listener is called even when the value did not
            // change.
            this.checked = checked;
            if (contentView != null) {
                if (this.checked) {
                    expand();
                } else {
                    collapse();
                }
            }

            if (listener != null) {
                listener.onCheckedChanged(this, this.checked);
            }
        }

        @Override
        public boolean isChecked() {
            return this.checked;
        }

        @Override
        public void toggle() {

        }

        private View contentView;
        private int expandedHeight;
        private ObjectAnimator animator;
        private int currentHeight = itemHeight;

        /**
         * The "dropHeight" property that expand() and collapse() animate: the height shown below the
         * header, from 0 (collapsed) to expandedHeight.
         */
        public void setDropHeight(int dropHeight) {
            // The ObjectAnimator calls this through the "dropHeight" property name. requestLayout
            // makes the next onMeasure pick up the new currentHeight.
            currentHeight = itemHeight + dropHeight;
            requestLayout();
        }

        private void expand() {
            if (contentView == null) return;

            // A running animation is cancelled, and the new one starts from the current drop
            // (currentHeight - itemHeight), so a reversal mid-way stays smooth.
            if (animator != null && animator.isRunning()) animator.cancel();
            animator = new ObjectAnimator();
            // From collapsed, the drop runs from 0 to 62dp over 200ms, leaving the row 62dp + 62dp
            // = 124dp tall.
            animator.setIntValues(currentHeight - itemHeight, expandedHeight);
            animator.setTarget(this);
            animator.setDuration(200);
            animator.setPropertyName("dropHeight");
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.start();
        }

        private void collapse() {
            if (contentView == null) return;

            // Collapsing halfway through an expand starts from, for example, a 31dp drop and runs
            // down to 0.
            if (animator != null && animator.isRunning()) animator.cancel();
            animator = new ObjectAnimator();
            animator.setIntValues(currentHeight - itemHeight, 0);
            animator.setTarget(this);
            animator.setDuration(200);
            animator.setPropertyName("dropHeight");
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.start();
        }
    }

    /**
     * The content row shown under an expanded item: a fixed title and an optional one-line
     * subtitle cut off at the end. Tapping it opens a FriendPickerView popup.
     */
    static class FriendPickItem extends FrameLayout {
        private TextView titleView;
        private TextView subtitleView;

        public FriendPickItem(@NonNull Context context) {
            super(context);

            titleView = new TextView(getContext());
            titleView.setTextSize(16);
            titleView.setTextColor(0xFF003569);
            titleView.setText("选择好友");
            addView(titleView);

            subtitleView = new TextView(getContext());
            subtitleView.setTextSize(14);
            subtitleView.setTextColor(0xFF117BFD);
            subtitleView.setEllipsize(TextUtils.TruncateAt.END);
            addView(subtitleView);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Taps that ClickGuard reports as too fast are dropped, so quick repeated taps
                    // do not open several popups.
                    if(ClickGuard.isFastClick()){
                        return;
                    }

                    FriendPickerView friendPickerView = new FriendPickerView(getContext());
                    // The popup's action callback only delegates to the default
                    // ActionCallback.onAction.
                    TalkUiManager.getInstance().showPopup(friendPickerView, new ActionCallbacks.ActionCallback() {
                        @Override
                        public void onAction() {
                            super.onAction();
                        }
                    });

                }
            });
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            titleView.measure(0, 0);
            // The subtitle is fixed at 284dp wide so that END ellipsizing has a bound, while the
            // title wraps its text. The row takes the size the parent passes, which PermissionItem
            // sets to exactly the drop height.
            subtitleView.measure(MeasureSpec.makeMeasureSpec(UiUtils.dpToPxRounded(284),
                    MeasureSpec.EXACTLY), 0);
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // With no subtitle text, the title is centred vertically 40dp in. Otherwise the
            // subtitle sits 8dp above the bottom and the title 4dp above the subtitle, both at a
            // 40dp left edge.
            if (subtitleView.getText() == null || subtitleView.getText().length() == 0) {
                UiUtils.layoutAt(titleView, UiUtils.dpToPxRounded(40),
                        (getMeasuredHeight() - titleView.getMeasuredHeight()) / 2);
            } else {
                UiUtils.layoutAt(subtitleView, UiUtils.dpToPxRounded(40),
                        getMeasuredHeight() - UiUtils.dpToPxRounded(8) - subtitleView
                            .getMeasuredHeight());
                UiUtils.layoutAt(titleView, subtitleView.getLeft(),
                        subtitleView.getTop() - titleView.getMeasuredHeight() - UiUtils.dpToPxRounded(4));
            }
        }
    }
}
