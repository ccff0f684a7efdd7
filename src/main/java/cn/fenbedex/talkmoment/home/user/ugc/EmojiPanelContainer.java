/*
 * Stacks a search bar, a thin divider and a face panel vertically, and filters the panel by what
 * the user types. Text changes are debounced: each change cancels the pending searchRunnable and
 * reposts it 300 ms later, and the runnable hands the bar's current text to facePanel.search
 * through filterFaces. The face panel fills whatever height is left under the search bar.
 */
package cn.fenbedex.talkmoment.home.user.ugc;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.talkmoment.chat.search.SearchBar;
import unnamed.ClickGuard;
import unnamed.UiUtils;

public class EmojiPanelContainer extends ViewGroup{

    private SearchBar searchBar;
    private View divider;
    private WaFacePanel facePanel;

    public EmojiPanelContainer(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        searchBar = new SearchBar(getContext());
        searchBar.setHint("搜索表情");
        searchBar.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Removing first keeps at most one search pending, so typing "abc" quickly runs a
                // single search for "abc" 300 ms after the last key.
                removeCallbacks(searchRunnable);
                postDelayed(searchRunnable, 300);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        addView(searchBar);

        divider = new View(getContext());
        divider.setBackgroundColor(0xFFE5E5E5);
        addView(divider);

        facePanel = new WaFacePanel(context);
        addView(facePanel);
    }

    /**
     * Reads the text when it runs, not the text the watcher saw, so a delayed run always uses the
     * latest input.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            String keywords = searchBar.getText().toString();
            filterFaces(keywords);
        }
    };

    public void setFaceSelectListener(ArgErrorCallback<String> listener) {
        facePanel.setFaceSelectListener(listener);
    }

    public void filterFaces(String s) {
        facePanel.search(s);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Runs for every touch event before the event reaches the children.
        ClickGuard.guard(this);
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        searchBar.measure(width, 0);
        UiUtils.measureExact(divider, width, UiUtils.dpToPx(1));
        // Example: a 600 px tall container with a 56 px search bar gives the face panel 544 px;
        // the divider adds no height of its own.
        UiUtils.measureExact(facePanel, width, height - searchBar.getMeasuredHeight());
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(searchBar, 0, 0);
        // The divider overlaps the bottom edge of the search bar instead of pushing the face panel
        // down.
        UiUtils.layoutAt(divider, 0, searchBar.getMeasuredHeight() - divider.getMeasuredHeight());
        UiUtils.layoutAt(facePanel, 0, searchBar.getMeasuredHeight());
    }
}
