/*
 * Builds a page in code with the phone-fee balance, a phone-number field, a row of amount buttons
 * and a submit button. The balance is fetched once, when the view is built, and after each
 * successful top-up it is lowered locally. submit checks the number's length, that an amount was
 * chosen and that the balance covers it, then calls exchangePhoneFee. The answer shows a toast
 * and, when enterFromTask is set, closes the current page.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.chatbean.PointsCenterApi;
import cn.fenbedex.talkmoment.widget.TitleBar2;

/**
 * Turns the user's phone-fee balance into a top-up of a phone number. enterFromTask marks a page
 * opened from the task list, which closes once the top-up went through.
 */
public class PhoneRechargeView extends LinearLayout {
    /**
     * Amounts in yuan. Button i in amountRow stands for AMOUNTS[i], and selectAmount relies on
     * that order.
     */
    private static final int[] AMOUNTS = {10, 20, 50, 100};

    private final boolean enterFromTask;
    private final TextView balanceView;
    private final EditText phoneInput;
    private final LinearLayout amountRow;
    /**
     * Stays 0 until fetchFee answers.
     */
    private double balance;
    /**
     * 0 means no amount is chosen yet, which submit rejects.
     */
    private int amount;

    public PhoneRechargeView(Context context, boolean enterFromTask) {
        super(context);
        this.enterFromTask = enterFromTask;
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        int padding = UiUtils.getDefaultPadding();

        TitleBar2 titleBar = new TitleBar2(context);
        titleBar.setTitle("话费充值");
        addView(titleBar);

        balanceView = new TextView(context);
        balanceView.setTextSize(14);
        balanceView.setTextColor(0xff666666);
        balanceView.setPadding(padding, padding, padding, 0);
        addView(balanceView);

        phoneInput = new EditText(context);
        phoneInput.setHint("请输入手机号");
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        LayoutParams inputParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        inputParams.setMargins(padding, padding, padding, 0);
        addView(phoneInput, inputParams);

        amountRow = new LinearLayout(context);
        amountRow.setPadding(padding, padding, padding, 0);
        for (final int value : AMOUNTS) {
            Button button = new Button(context);
            button.setText(value + "元");
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectAmount(value);
                }
            });
            // Width 0 with weight 1 splits the row evenly among the four buttons.
            amountRow.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(amountRow);

        Button submit = new Button(context);
        submit.setText("立即充值");
        submit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickGuard.isFastClick()) return;
                submit();
            }
        });
        LayoutParams submitParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        submitParams.setMargins(padding, padding * 2, padding, 0);
        submitParams.gravity = Gravity.CENTER_HORIZONTAL;
        addView(submit, submitParams);

        // Shows a balance of 0 until the fetch returns.
        showBalance();
        PointsCenterApi.getInstance().fetchFee(new ResultCallback<Double>() {
            @Override
            public void onResult(Double fee) {
                // A null answer counts as 0, so the page shows a 0 balance rather than failing.
                balance = fee == null ? 0 : fee;
                showBalance();
            }
        });
    }

    private void showBalance() {
        // A double is concatenated here, so 50 shows as "50.0元".
        balanceView.setText("可用话费：" + balance + "元");
    }

    private void selectAmount(int value) {
        amount = value;
        for (int i = 0; i < amountRow.getChildCount(); i++) {
            // Marks only the button of the chosen value as selected and clears the others.
            amountRow.getChildAt(i).setSelected(AMOUNTS[i] == value);
        }
    }

    private void submit() {
        final String phone = phoneInput.getText().toString().trim();
        // Only the length of the trimmed text is checked, so any 11 characters from the phone
        // keyboard pass.
        if (phone.length() != 11) {
            TalkUiManager.getInstance().showRedToast("请输入正确的手机号");
            return;
        }
        if (amount == 0) {
            TalkUiManager.getInstance().showRedToast("请选择充值金额");
            return;
        }
        // The int amount is compared with the double balance. Example: a balance of 15.5 rejects
        // 20 and accepts 10.
        if (amount > balance) {
            TalkUiManager.getInstance().showRedToast("可用话费不足");
            return;
        }
        PointsCenterApi.getInstance().exchangePhoneFee(phone, amount, new ResultCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                // A null result counts as a failed request.
                if (result == null) {
                    TalkUiManager.getInstance().showRedToast("充值失败，请稍后重试");
                    return;
                }
                // A non-null error message in the result becomes the toast text.
                String error = ClickGuard.getErrorMessage(result);
                if (error != null) {
                    TalkUiManager.getInstance().showRedToast(error);
                    return;
                }
                TalkUiManager.getInstance().showDarkToast("充值成功");
                // The balance is lowered locally without fetching it again. Example: 50.0 minus 20
                // shows "30.0元".
                balance -= amount;
                showBalance();
                if (enterFromTask) {
                    TalkUiManager.getInstance().dismissCurrent();
                }
            }
        });
    }
}
