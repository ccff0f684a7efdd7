/*
 * Shows a white panel that holds one AuthView in forgot-password mode. It is opened from the login
 * panel's forgot-password link and gives its child the whole panel area.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;

public class ForgotPasswordView extends ViewGroup {

    private AuthView basicView;


    public ForgotPasswordView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        basicView = new AuthView(context, AuthView.AuthMode.FORGOT_PWD);
        addView(basicView);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // The child takes the full given width and height, which leaves no room for other content.
        UiUtils.measureExact(basicView, w, h);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(basicView, 0, 0);
    }
}
