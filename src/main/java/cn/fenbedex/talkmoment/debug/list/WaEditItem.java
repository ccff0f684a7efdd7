/*
 * Debug row with a text input on the left and a fixed-size action button on the right, registered
 * as view type 3. Binding clears the input and shows the model's text as its hint. Pressing the
 * button passes the typed text to the payload when the payload is a ResultCallback.
 */
package cn.fenbedex.talkmoment.debug.list;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.ResultCallback;

import java.util.Observable;
import java.util.Observer;

import unnamed.ObservableText;
import unnamed.StyledButton;
import unnamed.UiUtils;

public class WaEditItem extends WaBaseDebugItem  implements Observer {
    /**
     * Created inside EditContentView during the base constructor, so no field initializer may
     * reset it.
     */
    private EditText mDesc;
    private StyledButton mActionBtn;
    private ObservableText mModel;

    public WaEditItem(@NonNull Context context) {
        super(context, 3);
    }

    @Override protected View getContent() {
        return new EditContentView(getContext());
    }

    @Override protected void onModelChanged(final ObservableText debugItem) {
        if (mModel != null) {
            mModel.deleteObserver(this);
        }
        mModel = debugItem;
        debugItem.addObserver(this);
        // Clearing the input keeps text typed for a previous item from carrying over to a recycled
        // row.
        mDesc.setText("");
        mDesc.setHint(debugItem.text);

        // Set again on every model change so a click always reads the current item's payload.
        mActionBtn.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // Any other payload, including null, makes the button do nothing.
                if (debugItem.payload instanceof ResultCallback) {
                    ((ResultCallback) debugItem.payload).onResult(mDesc.getText().toString());
                }
            }
        });
    }

    @Override public void update(Observable o, Object arg) {

    }

    private class EditContentView extends FrameLayout {
        private int actionWidth = UiUtils.dpToPx(48);
        private int actionHeight = UiUtils.dpToPx(32);

        public EditContentView(@NonNull Context context) {
            super(context);

            mDesc = new EditText(context);
            addView(mDesc);

            mActionBtn = new StyledButton(context);
            mActionBtn.setTextColor(Color.WHITE);
            mActionBtn.setText("确定");
            mActionBtn.setTextSize(14);
            addView(mActionBtn);
        }

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int totalWidth = MeasureSpec.getSize(widthMeasureSpec);
            UiUtils.measureExact(mActionBtn, actionWidth, actionHeight);

            // Same 64dp height as the button row: the input fills the full height to the left of
            // the 48dp button, which sits 16dp down.
            int height = mPadding * 2 + mActionBtn.getMeasuredHeight();

            UiUtils.measureExact(mDesc, totalWidth - mActionBtn.getMeasuredWidth(), height);
            setMeasuredDimension(totalWidth, height);
        }

        @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(mDesc, 0, 0);
            UiUtils.layoutAt(mActionBtn, getMeasuredWidth() - mActionBtn.getMeasuredWidth(), mPadding);
        }
    }
}
