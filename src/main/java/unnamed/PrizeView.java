/*
 * Builds, in code, a vertical white form for claiming a won prize: a title bar, the prize name,
 * three inputs for receiver, phone and address, and a submit button. The button runs submit, which
 * checks the inputs and packs them into a JSON request. The request also carries the user id and
 * the prize's type, order and name, and goes out through claimPrize. The callback shows a red
 * toast for a null reply or for an error found in the reply. On success it shows a dark toast and
 * dismisses the current page.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.chatbean.PointsCenterApi;
import cn.fenbedex.talkmoment.topic.rank.PrizeItem;
import cn.fenbedex.talkmoment.widget.TitleBar2;

/**
 * Claims a won prize: the user gives the name, phone and address it is sent to.
 */
public class PrizeView extends LinearLayout {
    private final PrizeItem prize;
    private final EditText nameInput;
    private final EditText phoneInput;
    private final EditText addressInput;

    public PrizeView(Context context, PrizeItem prize) {
        super(context);
        this.prize = prize;
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        // A single padding value spaces every child: it sets the side margins and the gap between
        // inputs, and twice that gap sits above the button.
        int padding = UiUtils.getDefaultPadding();

        TitleBar2 titleBar = new TitleBar2(context);
        titleBar.setTitle("领取奖品");
        addView(titleBar);

        TextView prizeName = new TextView(context);
        prizeName.setText(prize.name);
        prizeName.setTextSize(16);
        prizeName.setTextColor(0xff333333);
        prizeName.setPadding(padding, padding, padding, 0);
        addView(prizeName);

        nameInput = addInput(context, "收件人姓名", InputType.TYPE_CLASS_TEXT, padding);
        phoneInput = addInput(context, "手机号", InputType.TYPE_CLASS_PHONE, padding);
        addressInput = addInput(context, "收件地址", InputType.TYPE_CLASS_TEXT, padding);

        Button submit = new Button(context);
        submit.setText("确认领取");
        submit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that ClickGuard.isFastClick reports as too quick are ignored, which keeps a
                // double tap from calling submit twice.
                if (ClickGuard.isFastClick()) return;
                submit();
            }
        });
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(padding, padding * 2, padding, 0);
        addView(submit, params);
    }

    /**
     * Adds a full-width input below the previous child with the shared margins. It returns the
     * input so the constructor can keep it in a field.
     */
    private EditText addInput(Context context, String hint, int inputType, int padding) {
        EditText input = new EditText(context);
        input.setHint(hint);
        input.setInputType(inputType);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(padding, padding, padding, 0);
        addView(input, params);
        return input;
    }

    private void submit() {
        String name = nameInput.getText().toString().trim();
        String phone = phoneInput.getText().toString().trim();
        String address = addressInput.getText().toString().trim();
        // All three values are trimmed first, so whitespace-only text counts as blank. The phone
        // is checked only by length: 11 characters pass, while 10 or 12 show the red toast and
        // nothing is sent.
        if (StringUtils.isBlank(name) || phone.length() != 11 || StringUtils.isBlank(address)) {
            TalkUiManager.getInstance().showRedToast("请填写完整的收件信息");
            return;
        }
        JSONObject request = new JSONObject();
        try {
            request.put("uid", UserManager.getInstance().getUserId());
            request.put("type", prize.type);
            request.put("order", prize.order);
            request.put("name", prize.name);
            request.put("receiver", name);
            request.put("phone", phone);
            request.put("address", address);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        PointsCenterApi.getInstance().claimPrize(request, new ResultCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                // A null result is shown as a fixed failure toast. A non-null reply may still hold
                // an error, which getErrorMessage extracts and which is shown as it is.
                if (result == null) {
                    TalkUiManager.getInstance().showRedToast("领取失败，请稍后重试");
                    return;
                }
                String error = ClickGuard.getErrorMessage(result);
                if (error != null) {
                    TalkUiManager.getInstance().showRedToast(error);
                    return;
                }
                TalkUiManager.getInstance().showDarkToast("领取成功");
                // The page closes only on success. After any failure the form stays open with its
                // input, so the user can submit again.
                TalkUiManager.getInstance().dismissCurrent();
            }
        });
    }
}
