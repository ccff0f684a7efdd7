/*
 * Builds a search field above a WaFacePanel. Each text change restarts a 300 ms delayed search
 * with the field's text. A tapped result is wrapped, together with the field's text at that
 * moment, into a GifInfo for gifSelectListener. Until a listener is set, taps are dropped.
 */
package cn.fenbedex.talkmoment.home.user.ugc;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.fenbedex.corelib.core.ArgErrorCallback;

import unnamed.UiUtils;

/**
 * GIF search page: a text field over the results. Picking a GIF reports its URL with the text
 * that found it.
 */
public class WaGifView extends ViewGroup {

    /**
     * Holder for a chosen GIF: src is the URL the panel reported, and text is what the field held
     * when the GIF was tapped.
     */
    public static class GifInfo {
        public String src;
        public String text;
    }

    private EditText input;
    private WaFacePanel panel;
    private ArgErrorCallback<GifInfo> gifSelectListener;

    /**
     * Reads the field when it runs rather than when it is posted, so only the latest text is
     * searched.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            panel.search(input.getText().toString());
        }
    };

    public WaGifView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        input = new EditText(context);
        input.setHint("搜索GIF");
        input.setTextSize(15);
        input.setSingleLine();
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Searches once, 300 ms after typing stops.
                removeCallbacks(searchRunnable);
                postDelayed(searchRunnable, 300);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        addView(input);

        panel = new WaFacePanel(context);
        panel.setFaceSelectListener(new ArgErrorCallback<String>() {
            @Override
            public void onError(Exception error, String url) {
                if (gifSelectListener == null) {
                    return;
                }
                GifInfo info = new GifInfo();
                info.src = url;
                // The text is read at tap time, not taken from the search that produced the
                // results.
                info.text = input.getText().toString();
                gifSelectListener.onError(null, info);
            }
        });
        addView(panel);
    }

    public void setGifSelectListener(ArgErrorCallback<GifInfo> listener) {
        this.gifSelectListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The field is fixed at 48dp and the panel fills what remains. For example, 800 px of
        // height minus a 144 px field at 3x density leaves 656 px.
        UiUtils.measureExact(input, width, UiUtils.dpToPx(48));
        UiUtils.measureExact(panel, width, height - input.getMeasuredHeight());
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(input, 0, 0);
        UiUtils.layoutAt(panel, 0, input.getMeasuredHeight());
    }
}
