/*
 * Lays out a dialog as a fixed vertical stack of title band, content, divider and button row, with
 * the band heights taken from fields that subclasses set. The constructor makes the message
 * TextView the content; setOkButton and setCancelButton add child views, and onViewsCreated shows
 * or hides them according to the two flags. It must run after the buttons are set, through itself,
 * refresh or setHasOkButton, for the flags to take effect. onMeasure derives the width from the
 * screen, and onLayout places only the content.
 */
package cn.fenbedex.corelib.core.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 对话框基类: a title strip, a content view (the message text unless replaced) and optional OK
 * and cancel buttons. Subclasses draw the title and place the buttons.
 */
public class BaseDialog extends ViewGroup {

    protected String title;
    protected TextView messageView;
    protected View contentView;
    protected int titleHeight;
    protected int dividerHeight;
    protected int buttonHeight;
    protected int buttonWidth;
    protected int dialogWidth;
    /**
     * 0 means no cap beyond the screen width.
     */
    protected int dialogMaxWidth;
    protected boolean hasOkButton;
    protected boolean hasCancelButton;

    private View okView;
    private View cancelView;
    /**
     * Horizontal gap of 20dp, used twice: between the screen edges and the dialog, and between the
     * dialog edges and the content view.
     */
    private final int margin;

    public BaseDialog(Context context) {
        super(context);
        margin = ViewUtil.dpToPx(context, 20);
        messageView = new TextView(context);
        // Content starts as the message view; onMeasure and onLayout act on whatever contentView
        // holds and skip it when it is null.
        contentView = messageView;
        addView(messageView);
    }

    public void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    public String getTitle() {
        return title;
    }

    public void setOkButton(View button) {
        // The old button is detached first, so repeated calls leave a single ok view in the
        // hierarchy.
        if (okView != null) {
            removeView(okView);
        }
        okView = button;
        addView(button);
    }

    public void setCancelButton(View button) {
        if (cancelView != null) {
            removeView(cancelView);
        }
        cancelView = button;
        addView(button);
    }

    public View getOkButton() {
        return okView;
    }

    public View getCancelButton() {
        return cancelView;
    }

    public void setHasOkButton(boolean hasOkButton) {
        this.hasOkButton = hasOkButton;
        onViewsCreated();
    }

    /**
     * Shows or hides the buttons after the hasOkButton and hasCancelButton flags.
     */
    public void onViewsCreated() {
        if (okView != null) {
            okView.setVisibility(hasOkButton ? VISIBLE : GONE);
        }
        if (cancelView != null) {
            cancelView.setVisibility(hasCancelButton ? VISIBLE : GONE);
        }
        requestLayout();
    }

    public void refresh() {
        onViewsCreated();
        invalidate();
    }

    /**
     * The dialog takes the screen width less a margin on each side, capped at dialogMaxWidth.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: a 1080px screen at density 3 gives a margin of 60 and a width of 960; with
        // dialogMaxWidth 800 the width drops to 800.
        dialogWidth = ViewUtil.getScreenWidth(getContext()) - margin * 2;
        if (dialogMaxWidth > 0 && dialogWidth > dialogMaxWidth) {
            dialogWidth = dialogMaxWidth;
        }
        int height = titleHeight + dividerHeight + buttonHeight;
        if (contentView != null) {
            // Content is as wide as the dialog less one margin on each side (840 in the 960
            // example), with no limit on its height, so the text can wrap to any number of lines.
            contentView.measure(MeasureSpec.makeMeasureSpec(dialogWidth - margin * 2, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height += contentView.getMeasuredHeight();
        }
        setMeasuredDimension(dialogWidth, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (contentView != null) {
            // Content sits one margin in from the left, directly below the title band.
            ViewUtil.layout(contentView, margin, titleHeight);
        }
    }
}
