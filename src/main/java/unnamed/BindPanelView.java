/*
 * Shows a white panel that holds one AuthView in bind mode, built from the given WeChat response
 * JSON. Measuring and layout give that child the panel's whole size, placed at its top-left
 * corner.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;

import org.json.JSONObject;

public class BindPanelView extends ViewGroup {
    private AuthView bindView;

    public BindPanelView(Context context, JSONObject weChatResp) {
        super(context);
        setBackgroundColor(Color.WHITE);
        bindView = new AuthView(context, AuthView.AuthMode.BIND, weChatResp);
        addView(bindView);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // The child is measured to exactly the size this panel was given, so it covers the whole
        // panel.
        UiUtils.measureExact(bindView, w, h);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(bindView, 0, 0);
    }
}
