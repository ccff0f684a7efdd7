/*
 * Builds a ConfirmDialog body holding an optional centred title and a single-line text field, and
 * brings up the keyboard on the field shortly after the dialog is attached. Callers read the typed
 * value with getText and can change the input type and hint.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import zmcn.fenbedex.zm.R;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.talkmoment.TalkUiManager;

/**
 * 1.编辑框
 * 2.带弹起键盘
 * 标题设置复用
 */

public class InputDialog extends ConfirmDialog {

    private EditText etView;

    public InputDialog(Context context, String text, String name) {
        super(context);
        int padding = UiUtils.dpToPx(16);
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(padding, padding, padding, padding);
        // An empty or null name leaves out the title, so the field becomes the first row.
        if (!StringUtils.isEmpty(name)) {
            TextView title = new TextView(context);
            title.setTextSize(20);
            title.setTextColor(0xff424242);
            title.setText(name);
            LinearLayout.LayoutParams titleParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            titleParam.gravity = Gravity.CENTER_HORIZONTAL;
            titleParam.bottomMargin = UiUtils.dpToPx(16);
            container.addView(title, titleParam);
        }
        // Inflated with no parent, the layout's own layout_ attributes are dropped; addView below
        // gives it the vertical LinearLayout defaults of full width and wrap-content height.
        etView = (EditText) LayoutInflater.from(context).inflate(R.layout.edittext, null);
        int internalPadding = padding / 2;
        etView.setPadding(internalPadding, internalPadding, internalPadding, internalPadding);
        etView.setBackgroundColor(0xfff1f3f5);
        etView.setText(text);
        etView.setSingleLine();
        // Puts the caret after any preset text instead of at its start.
        if (!StringUtils.isEmpty(text)) {
            etView.setSelection(text.length());
        }
        etView.setTextColor(0xff424242);
        etView.setTextSize(15);
        container.addView(etView);
        setContentView(container);
    }

    public String getText() {
        return etView.getText().toString();
    }

    public void setInputType(int type) {
        etView.setInputType(type);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Focus and keyboard wait 500 ms after attach instead of happening inside this callback.
        TalkUiManager.getInstance().postDelayed(new BaseTask() {
            @Override
            public void execute() {
                etView.requestFocus();
                ClickGuard.showKeyboard(etView);
            }
        }, 500L);
    }

    public void setHint(String text) {
        etView.setHint(text);
    }
}
