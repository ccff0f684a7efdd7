/*
 * Shows a full-screen dismissible dialog that centers a card with an optional title, an optional
 * message and one confirm button. DialogBuilder collects the settings, and the inner DialogContent
 * reads the button text and listener from the outer builder field while it is being constructed.
 * Title and message are set through setters that also record whether each is present, and only
 * present parts are measured and laid out. When the dialog is cancelable, a tap anywhere outside
 * the card dismisses it.
 */
package cn.fenbedex.talkmoment.widget;

import unnamed.StringUtils;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import unnamed.ClickGuard;
import unnamed.DismissibleDialog;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class MessageDialog extends DismissibleDialog {

    private DialogBuilder builder;
    private DialogContent content;
    private int padding = UiUtils.dpToPx(40);

    public MessageDialog(Context context, DialogBuilder builder) {
        super(context);
        // The builder must be assigned before DialogContent is created, because that constructor
        // reads builder.buttonText and builder.buttonListener.
        this.builder = builder;
        this.content = new DialogContent(context);
        content.setTitleText(builder.title);
        content.setMessageText(builder.message);
        content.setBackgroundResource(R.drawable.card_dialog_bg);
        addView(content);
        // A clickable card consumes its own taps, so only taps outside it reach the dismiss
        // listener below.
        content.setClickable(true);
        if (builder.cancelable) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissAndClose();
                }
            });
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        this.setMeasuredDimension(width, height);
        // The card is 40dp narrower than the dialog on each side; its height comes from
        // DialogContent.onMeasure.
        content.measure(MeasureSpec.makeMeasureSpec(width - padding * 2, MeasureSpec.EXACTLY), 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Centers the card; for example, a 1080 px dialog and an 840 px card give a left edge of
        // (1080 - 840) / 2 = 120.
        UiUtils.layoutAt(content, (getMeasuredWidth() - content.getMeasuredWidth()) / 2, (getMeasuredHeight() - content.getMeasuredHeight()) / 2);
    }

    public static class DialogBuilder {

        private String title;
        private String message;
        private OnClickListener buttonListener;
        private boolean cancelable = true;
        /**
         * No builder method changes this, so the button always shows this default label.
         */
        private String buttonText = "确定";

        public DialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public DialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public DialogBuilder setButtonListener(OnClickListener listener) {
            this.buttonListener = listener;
            return this;
        }

        public DialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public MessageDialog build(Context context) {
            return new MessageDialog(context, this);
        }
    }

    /**
     * Non-static inner class, so it can reach the enclosing dialog's builder.
     */
    class DialogContent extends FrameLayout {
        private TextView titleView;
        private TextView messageView;
        private TextView confirmButton;

        private boolean hasTitle;
        private boolean hasMessage;

        private int topMargin = UiUtils.dpToPx(36);
        private int sideMargin = UiUtils.dpToPx(72);
        private int buttonHeight = UiUtils.dpToPx(42);
        private int textPadding = UiUtils.dpToPx(16);
        private int spacing = UiUtils.dpToPx(8);

        public DialogContent(@NonNull Context context) {
            super(context);

            titleView = new TextView(context);
            titleView.setTextColor(0xFF424242);
            titleView.setTextSize(18);
            titleView.setGravity(Gravity.CENTER);
            titleView.setPadding(textPadding, 0, textPadding, 0);
            addView(titleView);

            messageView = new TextView(context);
            messageView.setTextColor(0xFFA9A9A9);
            messageView.setTextSize(14);
            messageView.setGravity(Gravity.CENTER);
            messageView.setPadding(textPadding, 0, textPadding, 0);
            addView(messageView);

            confirmButton = new TextView(context);
            // The listener is the button's only click action; the dialog is not dismissed here
            // unless that listener does it.
            confirmButton.setText(builder.buttonText);
            confirmButton.setTextColor(0xFF3C424D);
            confirmButton.setTextSize(16);
            confirmButton.setGravity(Gravity.CENTER);
            confirmButton.setPadding(0, 0, 0, 0);
            confirmButton.setBackgroundResource(R.drawable.dialog_btn_bg1);
            confirmButton.setOnClickListener(builder.buttonListener);
            addView(confirmButton);
        }

        public void setTitleText(String titleText) {
            // A null or empty title leaves hasTitle false, so the title view stays attached but is
            // never measured or placed.
            if (StringUtils.isEmpty(titleText)) {
                return;
            }
            titleView.setText(titleText);
            hasTitle = true;
        }

        public void setMessageText(String messageText) {
            if (StringUtils.isEmpty(messageText)) {
                return;
            }
            messageView.setText(messageText);
            hasMessage = true;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            UiUtils.measureExact(confirmButton, width - sideMargin * 2, buttonHeight);
            // Base height is the top and bottom margins plus the button and the gap above it: 36 +
            // 36 + 42 + 16 = 130dp before any text.
            int height = topMargin * 2 + confirmButton.getMeasuredHeight() + textPadding;

            if (hasTitle) {
                // AT_MOST lets short text wrap to its own width, so onLayout centers it
                // horizontally.
                titleView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), 0);
                height += titleView.getMeasuredHeight() + spacing;
            }
            if (hasMessage) {
                messageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), 0);
                height += messageView.getMeasuredHeight() + spacing;
            }
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int topPadding = topMargin;

            if (hasTitle) {
                UiUtils.layoutAt(titleView, (getMeasuredWidth() - titleView.getMeasuredWidth()) / 2, topPadding);
                topPadding += titleView.getMeasuredHeight() + spacing;
            }
            if (hasMessage) {
                UiUtils.layoutAt(messageView, (getMeasuredWidth() - messageView.getMeasuredWidth()) / 2, topPadding);
                topPadding += messageView.getMeasuredHeight() + spacing;
            }
            // The button sits textPadding below the last text, which leaves exactly topMargin
            // below it, matching the height counted in onMeasure.
            UiUtils.layoutAt(confirmButton, (getMeasuredWidth() - confirmButton.getMeasuredWidth()) / 2, topPadding + textPadding);
        }
    }

}
