/*
 * Builds a fixed-width card dialog with a content area above a bottom row of one or two buttons,
 * and shows and hides it through TalkUiManager. The constructor creates the background, the two
 * dividers and the OK and cancel buttons. A content view must then be added through
 * setContentText, setRichContent or setContentView before measuring, because onMeasure and
 * onLayout use it without a null check. Most setters return this so calls can be chained, and both
 * buttons dismiss the dialog by default. onMeasure adds up the content height, two content
 * paddings and the button row. onLayout places the content, then either splits the row in half or
 * gives the OK button the full width.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ui.ViewUtil;
import cn.fenbedex.talkmoment.TalkUiManager;
import zmcn.fenbedex.zm.R;

public class ConfirmDialog extends ViewGroup {
    TextView okButton;
    TextView cancelButton;
    protected View background;
    View contentView;
    private View buttonDivider;
    private View cancelDivider;
    /**
     * Gap above the content and again between the content and the button row. onMeasure also
     * subtracts it from the content width.
     */
    protected int contentPaddingTop;
    private int dialogWidth;
    private int contentHeightSpec;
    private boolean shown = false;

    @SuppressLint("ResourceType")
    public ConfirmDialog(Context context) {
        super(context);

        // setElevation exists only from API 21, so the guard keeps older devices from calling it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setElevation(5f);
        }

        // The dialog is always 296dp wide, whatever width the parent offers.
        this.dialogWidth = UiUtils.dpToPx(296);
        contentPaddingTop = UiUtils.dpToPx(36);

        this.contentHeightSpec = UiUtils.dpToPx(111);

        background = new View(context);
        background.setBackgroundResource(R.drawable.card_dialog_bg);
        addView(background);

        this.buttonDivider = new View(context);
        this.buttonDivider.setBackgroundColor(0xffe5e5e5);
        addView(buttonDivider);

        okButton = new TextView(context);
        okButton.setText("确定");
        okButton.setTextSize(18);
        okButton.getPaint().setFakeBoldText(true);
        okButton.setGravity(Gravity.CENTER);
        okButton.setPadding(0, 0, 0, UiUtils.dpToPx(2));
        okButton.setTextColor(ContextCompat.getColorStateList(context, R.drawable.text_color_selector));
        // The default OK handler only dismisses; setOkClickListener replaces this listener.
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        addView(okButton);

        cancelButton = new TextView(context);
        cancelButton.setText("取消");
        cancelButton.setTextSize(18);
        cancelButton.getPaint().setFakeBoldText(true);
        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setPadding(0, 0, 0, UiUtils.dpToPx(2));
        cancelButton.setTextColor(0xffcccccc);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Cancel and its divider start out GONE, so by default the OK button spans the full width.
        // setCancelVisible toggles both of them together.
        cancelButton.setVisibility(GONE);
        addView(cancelButton);

        cancelDivider = new View(context);
        cancelDivider.setBackgroundColor(0xffe5e5e5);
        cancelDivider.setVisibility(GONE);
        addView(cancelDivider);

        // Being clickable makes the dialog consume touches on its body, so they do not reach views
        // beneath it.
        setClickable(true);
    }

    /**
     * Wraps the text in a centered 16sp TextView with 16dp padding on every side and installs it
     * as the content view.
     */
    public ConfirmDialog setContentText(String text) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setTextSize(16);
        tv.setGravity(Gravity.CENTER);
        int padding = ViewUtil.dipToPx(getContext(), 16);
        tv.setPadding(padding, padding, padding, padding);
        tv.setTextColor(getContext().getResources().getColor(R.color.common_text));
        setContentView(tv);

        return this;
    }

    public ConfirmDialog setRichContent(String title, String message) {
        TitleMessageView titleMessageView = new TitleMessageView(getContext());
        titleMessageView.title.setText(title);
        // The message is parsed as HTML, so tags in it are rendered and literal '<' or '&'
        // characters must be escaped.
        titleMessageView.message.setText(Html.fromHtml(message));

        setContentView(titleMessageView);

        return this;
    }

    /**
     * A vertical stack: a bold single-line title, cut with an ellipsis at the end, over a
     * left-aligned message placed 10dp below it.
     */
    static class TitleMessageView extends LinearLayout {
        TextView title;
        TextView message;

        public TitleMessageView(Context context) {
            super(context);

            setOrientation(VERTICAL);

            title = new TextView(context);
            title.setTextSize(18);
            title.getPaint().setFakeBoldText(true);
            title.setTextColor(0xff424242);
            title.setSingleLine();
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            addView(title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            message = new TextView(context);
            message.setTextSize(14);
            message.setTextColor(0xff424242);
            message.setGravity(Gravity.LEFT);
            LinearLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = UiUtils.dpToPxRounded(10);
            addView(message, layoutParams);

        }
    }

    public ConfirmDialog setOkText(String text) {
        okButton.setText(text);
        return this;
    }

    public ConfirmDialog setCancelText(String text) {
        cancelButton.setText(text);
        return this;
    }

    /**
     * Replaces the default OK handler. A click dismisses the dialog first, then calls the
     * callback's onError with null; a null callback would throw at click time.
     */
    public ConfirmDialog setOkClickListener(final ErrorCallback callback) {
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                callback.onError(null);
            }
        });
        return this;
    }

    /** Shows this dialog with a callback that hears its slide panel (see TalkUiManager.showDialog). */
    public ConfirmDialog setCallback(SlidePanel.Callback callback) {
        // Unlike the other setters, this one shows the dialog right away, through
        // TalkUiManager.showDialog.
        TalkUiManager.getInstance().showDialog(this, callback);
        return this;
    }

    public ConfirmDialog setCancelClickListener(final ErrorCallback callback) {
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                callback.onError(null);
            }
        });
        return this;
    }

    /**
     * Shows the dialog with a lifecycle listener whose three callbacks do nothing.
     */
    public void show() {
        TalkUiManager.getInstance().showViewWithListener(this, new ActionCallbacks.ActionCallback() {
            @Override
            public void onShown() {

            }

            @Override
            public void onViewRemoved() {

            }

            @Override
            public void onCancel() {

            }
        });
    }

    public void show(ActionCallbacks.LifecycleListener popupCallback) {
        TalkUiManager.getInstance().showViewWithListener(this, popupCallback);
    }

    /**
     * Dismissal goes through TalkUiManager instead of removing this view from its parent.
     */
    public void dismiss() {
        TalkUiManager.getInstance().hideKeyboard();
        TalkUiManager.getInstance().hideFeature();
    }

    /**
     * 确定按钮可见性
     *
     * @param value 可见为true
     */
    public void setOkVisible(boolean value) {
        if (value) {
            this.okButton.setVisibility(VISIBLE);
        } else {
            this.okButton.setVisibility(GONE);
        }
    }

    /**
     * With the OK button GONE, onMeasure adds no button-row height, so the dialog shrinks to the
     * content plus its two paddings.
     */
    public void hideButtons() {
        okButton.setVisibility(GONE);
        cancelButton.setVisibility(GONE);
        buttonDivider.setVisibility(GONE);
    }

    /**
     * 修改【确定】的文字
     *
     * @param text 要修改文字
     */
    public void setButtonText(String text) {
        okButton.setText(text);
    }

    public TextView getActionButton() {
        return okButton;
    }

    /**
     * 取消按钮可见性
     *
     * @param value 可见为true
     */
    public void setCancelVisible(boolean value) {
        if (value) {
            this.cancelButton.setVisibility(VISIBLE);
            cancelDivider.setVisibility(VISIBLE);
        } else {
            this.cancelButton.setVisibility(GONE);
            cancelDivider.setVisibility(GONE);
        }
    }

    public TextView getCancelButton() {
        return cancelButton;
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
        addView(this.contentView);
    }

    /**
     * The value is in pixels and takes effect on the next measure. It changes both vertical gaps
     * and the content width.
     */
    public void setContenViewPaddingTop(int contentPaddingTop) {
        this.contentPaddingTop = contentPaddingTop;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The content width is dialogWidth minus the padding: with 296dp and 36dp the content is
        // 260dp wide, leaving 18dp on each side once centered in onLayout.
        contentView.measure(MeasureSpec.makeMeasureSpec(dialogWidth-contentPaddingTop, MeasureSpec.EXACTLY), contentHeightSpec);

        int height = 0;
        // For example, 100px of content with 36px padding gives 100 + 2*36 = 172px before the
        // button row is added.
        height += contentView.getMeasuredHeight()+2*contentPaddingTop;

        // All buttons are 48dp tall. OK takes half the width when cancel is visible, otherwise the
        // full width.
        if (cancelButton.getVisibility() == VISIBLE) {
            UiUtils.measureExact(okButton, dialogWidth/2, UiUtils.dpToPx(48));
        } else {
            UiUtils.measureExact(okButton, dialogWidth, UiUtils.dpToPx(48));
        }
        // The cancel button and both dividers are measured even while GONE, so their sizes are
        // ready as soon as they become visible.
        UiUtils.measureExact(cancelButton, dialogWidth/2, UiUtils.dpToPx(48));
        UiUtils.measureExact(cancelDivider, UiUtils.dpToPx(1), UiUtils.dpToPx(47));
        UiUtils.measureExact(buttonDivider, dialogWidth - UiUtils.dpToPx(2), UiUtils.dpToPx(1));

        // Only a visible OK button adds the row height; a visible cancel button with OK hidden
        // adds nothing.
        if (okButton.getVisibility() == VISIBLE) {
            height += okButton.getMeasuredHeight();
        }
        height += 0;

        // The background is sized to the final dialog size so it covers every child.
        UiUtils.measureExact(background, dialogWidth, height);

        setMeasuredDimension(dialogWidth, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(background, 0, 0);

        // The content is centered horizontally, and its top sits contentPaddingTop below the
        // dialog's top edge.
        UiUtils.layoutAt(
                contentView,
                (getMeasuredWidth() - contentView.getMeasuredWidth()) / 2,
                0 + contentPaddingTop);

        // In the two-button row, cancel takes the left half and OK the right half, and
        // cancelDivider is centered between them. buttonDivider starts 1dp in and is 2dp narrower
        // than the dialog, leaving a 1dp inset at each end.
        if (cancelButton.getVisibility() == VISIBLE) {
            UiUtils.layoutAt(buttonDivider, UiUtils.dpToPx(1), contentView.getBottom() + contentPaddingTop);
            UiUtils.layoutAt(cancelButton, 0, contentView.getBottom() + contentPaddingTop);
            UiUtils.layoutAt(okButton, dialogWidth/2, contentView.getBottom() + contentPaddingTop);
            UiUtils.layoutAt(cancelDivider, (dialogWidth-cancelDivider.getMeasuredWidth())/2,
                    contentView.getBottom() + contentPaddingTop);
        } else if (okButton.getVisibility() == VISIBLE) {
            UiUtils.layoutAt(okButton, 0, contentView.getBottom() + contentPaddingTop);
            UiUtils.layoutAt(buttonDivider, UiUtils.dpToPx(1), contentView.getBottom() + contentPaddingTop);
        }
    }
}
