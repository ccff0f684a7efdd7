/*
 * Shows a scrollable list with one row per A/B test group held by AbConfigManager, and each row's
 * button flips that group's variant. The rows are built once in the constructor from the manager's
 * two live maps. Each row keeps a reference to the manager's own ABTestGroup object, so a tap
 * changes shared manager state, redraws the row's subtitle and uploads the full task set. The
 * outer view also reports its scroll position through the Calculator interface.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Map;

import cn.fenbedex.corelib.core.ui.ViewUtil;
import zmcn.fenbedex.zm.R;

public class ProfileConfigView extends FrameLayout implements Calculator{
    private ScrollView scrollView;
    private LinearLayout layoutContainer;

    public ProfileConfigView(Context context) {
        super(context);
        // Being clickable, the view consumes touches on empty areas instead of passing them to
        // views underneath.
        setClickable(true);
        scrollView = new ScrollView(getContext());
        addView(scrollView);

        layoutContainer = new LinearLayout(getContext());
        layoutContainer.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(layoutContainer);

        // Rows reflect the maps only as they stand at construction; groups added later do not
        // appear until a new view is created.
        populateItems();
    }

    private void populateItems() {
        Map<String, ABTestGroup> responses = AbConfigManager.getInstance().getResponses();
        // Response rows come first, then task rows. Within each map the order follows HashMap
        // iteration rather than insertion order, and a key present in both maps gets two rows.
        for (Map.Entry<String, ABTestGroup> entry : responses.entrySet()) {
            ProfileItemView itemView = new ProfileItemView(getContext());
            itemView.setModel(entry);
            layoutContainer.addView(itemView);
        }

        Map<String, ABTestGroup> tasks = AbConfigManager.getInstance().getProfileTasks();
        for (Map.Entry<String, ABTestGroup> entry : tasks.entrySet()) {
            ProfileItemView itemView = new ProfileItemView(getContext());
            itemView.setModel(entry);
            layoutContainer.addView(itemView);
        }
    }

    @Override
    public int compute(int value, int extra) {
        // Both arguments are ignored; the result is the ScrollView's current vertical scroll
        // offset.
        return scrollView.getScrollY();
    }

    public class ProfileItemView extends ViewGroup {
        private ABTestGroup model;
        /**
         * The horizontal inset used on both sides of the texts and divider, and to the right of
         * the button.
         */
        private int padding = ViewUtil.dp(getContext(), 16);

        private TextView titleText;
        private TextView subtitleText;
        private TextView actionButton;
        private View bottomLine;

        public ProfileItemView(Context context) {
            super(context);

            titleText = new TextView(getContext());
            titleText.setTextSize(16);
            titleText.setTextColor(getResources().getColor(R.color.black));
            addView(titleText);

            subtitleText = new TextView(getContext());
            subtitleText.setTextSize(12);
            subtitleText.setTextColor(getResources().getColor(R.color.c_sub_text));
            addView(subtitleText);

            actionButton = new TextView(getContext());
            actionButton.setBackgroundResource(R.drawable.dialog_btn_bg1);
            actionButton.setText("修改分组");
            actionButton.setTextSize(14);
            actionButton.setTextColor(getResources().getColor(R.color.black));
            actionButton.setGravity(Gravity.CENTER);
            actionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The variant is toggled first so that both the subtitle and the uploaded
                    // profile carry the new value.
                    model.toggleVariant();
                    bindSubtitle();
                    AbConfigManager.getInstance().uploadConfig();
                }
            });
            addView(actionButton);

            bottomLine = new View(getContext());
            bottomLine.setBackgroundColor(0x1a000000);
            addView(bottomLine);
        }

        public void setModel(Map.Entry<String, ABTestGroup> entry) {
            titleText.setText(entry.getKey());
            model = entry.getValue();
            bindSubtitle();
        }

        private void bindSubtitle() {
            // Renders the variant, a " | " separator, then currentText(). setModel must run before
            // any click, because model starts null.
            subtitleText.setText(model.getVariant() + " | " + model.currentText());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Every row has the same fixed height regardless of text length, and children get
            // their sizes through ViewUtil.setSize instead of being measured from their content.
            int height = ViewUtil.dp(getContext(), 64);

            // Text and divider widths subtract the padding on both sides; for a 1080-wide row with
            // padding 48, each is 984.
            ViewUtil.setSize(titleText, width - 2 * padding, ViewUtil.dp(getContext(), 20));
            ViewUtil.setSize(subtitleText, width - 2 * padding, ViewUtil.dp(getContext(), 16));
            ViewUtil.setSize(actionButton, ViewUtil.dp(getContext(), 88), ViewUtil.dp(getContext(), 32));
            ViewUtil.setSize(bottomLine, width - 2 * padding, ViewUtil.dp(getContext(), 1));

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int leftPos = padding;
            int topPos = ViewUtil.dp(getContext(), 12);

            ViewUtil.setPosition(titleText, leftPos, topPos);
            topPos += titleText.getMeasuredHeight() + ViewUtil.dp(getContext(), 4);
            ViewUtil.setPosition(subtitleText, leftPos, topPos);

            leftPos = getMeasuredWidth() - actionButton.getMeasuredWidth() - padding;
            // Centers the button vertically: with a row height of 192 and a button height of 96,
            // its top is 48.
            topPos = (getMeasuredHeight() - actionButton.getMeasuredHeight()) / 2;
            ViewUtil.setPosition(actionButton, leftPos, topPos);

            // The divider's top sits one divider height above the row's bottom, so the divider
            // fills the last strip of the row.
            topPos = getMeasuredHeight() - bottomLine.getMeasuredHeight();
            ViewUtil.setPosition(bottomLine, padding, topPos);
        }
    }
}
