/*
 * Extends BaseDialog into a fixed-height message dialog: a title drawn straight onto the canvas, a
 * content view below it, and a bottom row of up to two buttons. The constructor enables drawing,
 * then sets sizes, creates both buttons and styles them, in that order. onMeasure fixes the height
 * to dialogHeight and sizes the buttons according to hasOkButton and hasCancelButton, which come
 * from BaseDialog along with dialogWidth, titleHeight and buttonHeight. onLayout places the
 * buttons at the bottom and sets their backgrounds again to match the flags. onDraw paints the
 * title, shrinking it until it fits, then the dividers above and between the buttons.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;

import cn.fenbedex.corelib.core.ui.BaseDialog;
import cn.fenbedex.corelib.core.ui.DialogButton;
import cn.fenbedex.corelib.core.ui.ViewUtil;
import cn.fenbedex.corelib.core.utils.TextHelper;
import zmcn.fenbedex.zm.R;

/**
 * 信息内容弹窗
 */
public class MessageDialog extends BaseDialog {
    protected Paint titlePaint;  // 标题界面画笔
    /**
     * Shifts the title's drawing band down by this many pixels; it is 0 as set here.
     */
    protected int titleOffset = 0;  // 纵向偏移
    /**
     * Horizontal inset at each end of the divider above the buttons.
     */
    protected int dividerInset = 0;
    protected int titlePadding;
    protected Drawable dividerDrawable;

    /**
     * When true, onLayout lifts the button row 10dp, moves the first button 10dp right, and gives
     * cancelButton a rounded background.
     */
    public boolean hasRoundBackground = false;

    // 按钮实例
    protected DialogButton okButton;
    protected DialogButton cancelButton;
    /**
     * Total height in pixels, 209dp by default. onMeasure removes the button row from it when
     * neither button is shown.
     */
    private int dialogHeight;

    public MessageDialog(Context context) {
        super(context);

        // ViewGroups skip onDraw by default; clearing this flag lets the title and dividers be
        // painted.
        this.setWillNotDraw(false);

        // The order matters: initStyles uses titlePaint from initDimensions and the buttons and
        // flags set in initButtons.
        initDimensions();
        initButtons();
        initStyles();
    }

    private void initDimensions() {
        titlePadding = ViewUtil.dipToPx(getContext(), 22);
        dividerInset = ViewUtil.dipToPx(getContext(), 0);
        titleOffset = ViewUtil.dipToPx(getContext(), 0);
        titleHeight = ViewUtil.dipToPx(getContext(), 52);
        dialogHeight = ViewUtil.dipToPx(getContext(), 209);

        titlePaint = new Paint();
        titlePaint.setAntiAlias(true);
    }

    private void initButtons() {
        okButton = new DialogButton(getContext(), "确定");
        okButton.setFocusable(true);
        setOkButton(okButton);

        cancelButton = new DialogButton(getContext(), "取消");
        cancelButton.setFocusable(true);
        setCancelButton(cancelButton);

        // Both flags start true, so both buttons show by default.
        hasOkButton = true;
        hasCancelButton = true;
        messageView.setGravity(Gravity.LEFT);
        messageView.setLineSpacing(6f, 1f);
    }

    private void initStyles() {
        dividerHeight = UiUtils.dpToPx(1);

        dividerDrawable = getResources().getDrawable(R.drawable.divide_line);

        messageView.setTextColor(0xFF191919);
        // A pixel size converted from dp does not follow the user's font scale the way an sp size
        // would.
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtil.dipToPx(getContext(), 16));
        okButton.setTextSize(ViewUtil.dipToPx(getContext(), 16));
        okButton.setTextColor(0xFF333333);
        okButton.setTextPressedColor(0xFF333333);
        cancelButton.setTextSize(ViewUtil.dipToPx(getContext(), 16));
        cancelButton.setTextColor(0xFF333333);
        cancelButton.setTextPressedColor(0xFF333333);

        // With both flags true here, the two buttons get left and right half backgrounds; onLayout
        // applies them again on each pass.
        if (hasCancelButton) {
            if (hasOkButton)
                ViewUtil.setBackground(cancelButton, getResources().getDrawable(R.drawable.dialog_button_left));
            else
                ViewUtil.setBackground(cancelButton, getResources().getDrawable(R.drawable.dialog_button));
        }

        if (hasOkButton) {
            if (hasCancelButton)
                ViewUtil.setBackground(okButton, getResources().getDrawable(R.drawable.dialog_button_right));
            else
                ViewUtil.setBackground(okButton, getResources().getDrawable(R.drawable.dialog_button));
        }

        titlePaint.setTextSize(ViewUtil.dipToPx(getContext(), 16));
        titlePaint.setColor(0xFF191919);
    }

    /**
     * 设置标题高度
     */
    public void setTitleHeight(int value) {
        this.titleHeight = value;
    }

    /**
     * The value is in pixels and is read on the next measure.
     */
    public void setHeight(int value) {
        this.dialogHeight = value;
    }

    /**
     * 设置对齐方式
     *
     * @param gravity 对齐方式
     */
    public void setMessageGravity(int gravity) {
        messageView.setGravity(gravity);
    }

    @Override
    public void refresh() {
        super.refresh();
    }

    /**
     * 设置【确定】按钮文字
     */
    public void setPositiveButtonText(int resId) {
        ((DialogButton) getOkButton()).setText(resId);
    }

    /**
     * 设置【确定】按钮文字
     */
    public void setPositiveButtonText(String text) {
        ((DialogButton) getOkButton()).setText(text);
    }

    /**
     * 设置【取消】按钮文字
     */
    public void setNegativeButtonText(int resId) {
        ((DialogButton) getCancelButton()).setText(resId);
    }

    /**
     * 设置【取消】按钮文字
     */
    public void setNegativeButtonText(String text) {
        ((DialogButton) getCancelButton()).setText(text);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // BaseDialog's measure runs first; the size it sets is replaced by setMeasuredDimension at
        // the end of this method.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int viewHeight = dialogHeight;    // 保持固定高度

        buttonHeight = ViewUtil.dipToPx(getContext(), 52);
        // With no buttons, the row height is removed: for example 209dp - 52dp = 157dp.
        // buttonHeight then becomes 0, so the content also gains that space.
        if (!hasOkButton && !hasCancelButton) {
            viewHeight -= buttonHeight;
            buttonHeight = 0;
        } else if (!hasOkButton && hasCancelButton) {
            ViewUtil.measure(cancelButton, dialogWidth, buttonHeight);
        } else if (hasOkButton && !hasCancelButton) {
            ViewUtil.measure(okButton, dialogWidth, buttonHeight);
        } else {
            // buttonWidth is assigned only here. With a single button, it keeps whatever value it
            // had before.
            buttonWidth = dialogWidth / 2;
            ViewUtil.measure(okButton, buttonWidth, buttonHeight);
            ViewUtil.measure(cancelButton, buttonWidth, buttonHeight);
        }

        if (contentView != null){
            // The content gets the dialog width minus the default padding on both sides, and the
            // height left between title and buttons: by default 209 - 52 - 52 = 105dp.
            ViewUtil.measure(contentView, dialogWidth - UiUtils.getDefaultPadding() * 2,viewHeight - buttonHeight - titleHeight);
        }

        // The parent's measure specs are ignored; the size is always dialogWidth by the computed
        // height.
        setMeasuredDimension(dialogWidth, viewHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // The button row starts one divider thickness below its top edge, so the line drawn in
        // onDraw above the buttons stays visible.
        int top = (getMeasuredHeight() - buttonHeight + dividerDrawable.getIntrinsicHeight());
        int left = 0;
        if (hasRoundBackground) {
            top -= ViewUtil.dipToPx(getContext(), 10);
            left = ViewUtil.dipToPx(getContext(), 10);
        }
        if (hasCancelButton) {
            ViewUtil.layout(cancelButton, left, top);
            // OK starts at buttonWidth minus the divider's width, so the two halves overlap by the
            // divider's width.
            left += buttonWidth - dividerDrawable.getIntrinsicWidth();
            if (hasOkButton)
                ViewUtil.setBackground(cancelButton, getResources().getDrawable(R.drawable.dialog_button_left));
            else
                ViewUtil.setBackground(cancelButton, getResources().getDrawable(R.drawable.dialog_button));
        }

        if (hasOkButton) {
            ViewUtil.layout(okButton, left, top);

            if (hasCancelButton)
                ViewUtil.setBackground(okButton, getResources().getDrawable(R.drawable.dialog_button_right));
            else
                ViewUtil.setBackground(okButton, getResources().getDrawable(R.drawable.dialog_button));

        }
        // This replaces the cancel background chosen just above.
        if (hasRoundBackground) {
            ViewUtil.setBackground(cancelButton, getResources().getDrawable(R.drawable.round_bg_with_14dp));
        }
        if (contentView != null) {
            // The content sits at the default left padding, directly below the titleHeight band.
            ViewUtil.layout(contentView, UiUtils.getDefaultPadding(), titleHeight);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getMeasuredWidth();
        // The title band is a fixed 52dp, whatever titleHeight says.
        int top = ViewUtil.dipToPx(getContext(), 52);
        int left;
        String titleText = getTitle();
        int textWidth;
        if (titleText != null) {
            // The starting size is saved so the paint can be reset after any shrinking.
            float baseTextSize = titlePaint.getTextSize();
            textWidth = (int) titlePaint.measureText(titleText);
            // 标题过长时逐步缩小字号
            while (textWidth > width && titlePaint.getTextSize() > 1){
                // The size drops by 1px per step and stops once it reaches 1px or less. The
                // original size is restored in titlePaint after drawing.
                titlePaint.setTextSize(titlePaint.getTextSize() - 1);
                textWidth = (int) titlePaint.measureText(titleText);
            }
            // The text is centered horizontally, and its baseline is centered in the band from
            // titleOffset down to 52dp.
            canvas.drawText(titleText, TextHelper.getCenteredX(getMeasuredWidth(), titlePaint, titleText), titleOffset + TextHelper.getCenteredBaseline(top - titleOffset, titlePaint), titlePaint);
            titlePaint.setTextSize(baseTextSize);
        }

        // 按钮上方的分隔线
        int canvasHeight = ViewUtil.dipToPx(getContext(), 52);
        // This is the top of the button row only while buttonHeight stays 52dp; the line is drawn
        // there even when the buttons were lifted for a round background.
        int topOffset = getMeasuredHeight() - canvasHeight;
        if (hasCancelButton || hasOkButton) {
            dividerDrawable.setBounds(dividerInset, topOffset, getMeasuredWidth() - dividerInset, topOffset + dividerDrawable.getIntrinsicHeight());
            dividerDrawable.draw(canvas);
        }

        // 如果两个按钮，中间画一条垂直线
        if (hasOkButton && hasCancelButton) {
            // This local shadows the inherited dividerHeight. It equals canvasHeight, so (52 - 52)
            // / 2 = 0 and the vertical line spans the whole row.
            int dividerHeight = ViewUtil.dipToPx(getContext(), 52);
            top = topOffset + (canvasHeight - dividerHeight) / 2;
            left = getMeasuredWidth() / 2;

            // The line's thickness is taken from the drawable's intrinsic height, placed at the
            // dialog's horizontal midpoint.
            dividerDrawable.setBounds(left, top, left + dividerDrawable.getIntrinsicHeight(), top + dividerHeight);
            dividerDrawable.draw(canvas);
        }
    }
}
