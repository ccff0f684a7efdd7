/*
 * Shows a white, full-size panel holding one AuthView in register mode. Its phone field is
 * prefilled from the phone text the login panel held when its register link was tapped.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;

public class RegisterView extends ViewGroup {

    private AuthView basicView;

    public RegisterView(Context context, String phone) {
        super(context);

        setBackgroundColor(Color.WHITE);

        basicView = new AuthView(context, AuthView.AuthMode.REGISTER);
        // The phone string goes straight to the AuthView; no formatting is done here.
        basicView.setPhoneText(phone);
        addView(basicView);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        UiUtils.measureExact(basicView, w, h);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(basicView, 0, 0);
    }
}
