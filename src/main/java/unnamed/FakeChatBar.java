/*
 * Lays out a bar with a title on the left and three count buttons on the right: comment, like and
 * share. setModel copies counts and selected flags from a card's detail into the comment and like
 * buttons; the share button gets nothing from the model. Each ActionButton is a square with an
 * icon above a label-and-count line.
 */
package unnamed;

import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;

public class FakeChatBar extends FrameLayout {

    private ActionButton commentButton;
    private ActionButton likeButton;
    private ActionButton shareButton;
    private int padding;
    private int height;
    private TextView titleView;
    private ActionListener actionListener;

    protected FakeChatBar() {
        super(null);
    }

    public void setModel(RecommendCard model) {
        // A card without detail leaves the buttons showing their previous values. The comment
        // button counts readTime and the like button counts startTime.
        if (model.detail == null) return;
        commentButton.setCount(model.detail.getReadTime());
        commentButton.setSelected(model.detail.isCommentSelected());

        likeButton.setCount(model.detail.getStartTime());
        likeButton.setSelected(model.detail.isSelected());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int pw = MeasureSpec.getSize(widthMeasureSpec);

        setMeasuredDimension(pw, height);
        commentButton.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        likeButton.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        shareButton.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        // The title takes whatever width the three buttons leave over.
        int titleWidth = pw - commentButton.getMeasuredWidth() - likeButton.getMeasuredWidth() - shareButton.getMeasuredWidth() - padding * 3;
        // With width 1080, three 120-pixel buttons and padding 20, the title gets 1080 - 360 - 60
        // = 660 pixels. Its height is the bar height less padding above and below.
        titleView.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height - padding * 2, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The title starts at padding on both axes. The buttons follow it after one padding gap,
        // flush against each other from the top edge.
        int ox = padding;
        UiUtils.layoutAt(titleView, ox, padding);

        ox += titleView.getMeasuredWidth() + padding;

        UiUtils.layoutAt(commentButton, ox, 0);
        ox += commentButton.getMeasuredWidth();

        UiUtils.layoutAt(likeButton, ox, 0);
        ox += likeButton.getMeasuredWidth();

        UiUtils.layoutAt(shareButton, ox, 0);
    }

    interface ToggleListener {
        void onToggle(boolean state);
    }

    class ActionButton extends FrameLayout {

        private ImageOverlayView icon;
        private TextView countView;
        private String label;
        private boolean selected;
        private ToggleListener toggleListener;
        private int padding;
        private int height;
        private int iconTop;
        private int iconLeft;
        private int labelGap;

        protected ActionButton() {
            super(null);
        }

        // Counts above 99 are shown as "99+".
        public void setCount(long count) {
            // Zero shows the label alone, 42 gives "label 42" and 150 gives "label 99+". Negative
            // counts reach the last branch and print as they are.
            if (count == 0) {
                countView.setText(label);
            } else if (count > 99) {
                countView.setText(label + " 99+");
            } else {
                countView.setText(label + " " + count);
            }
        }

        /**
         * Keeps the flag in this class's own field and notifies the toggle listener, if set, on
         * every call, even when the value is unchanged.
         */
        @Override
        public void setSelected(boolean selected) {
            this.selected = selected;

            if (toggleListener != null) {
                toggleListener.onToggle(this.selected);
            }
        }

        /**
         * Every touch event goes to the icon before normal dispatch, so the icon sees presses
         * anywhere on the button.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            icon.dispatchTouchEvent(ev);
            return super.dispatchTouchEvent(ev);
        }

        /**
         * The button is a height-by-height square. The icon is measured padding by padding, and
         * the count line takes the full button width.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(height, height);
            UiUtils.measureExact(icon, padding, padding);
            countView.measure(MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            UiUtils.layoutAt(icon, iconLeft, iconTop);
            UiUtils.layoutAt(countView, 0, icon.getBottom() + labelGap);
        }
    }

    public void setActionClickListener(ActionListener listener) {
        actionListener = listener;
    }

    public interface ActionListener {
    }

}
