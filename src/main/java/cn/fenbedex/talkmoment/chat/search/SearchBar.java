/*
 * Top search bar with a back button, a rounded input field, a search icon drawn over the field's
 * left end, and a clear cross over its right end. Text changes swap the icon and IME action and
 * show or hide the cross. Pressing Enter opens the typed text as a URL in a web page view. The
 * bar's height is the status bar plus the action bar, with the input centred in the action-bar
 * part. Callers read the text and attach watchers through the public methods.
 */
package cn.fenbedex.talkmoment.chat.search;

import unnamed.StringUtils;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.talkmoment.TalkUiManager;

import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import unnamed.ImageOverlayView;
import unnamed.UiUtils;
import unnamed.WebPageView2;

import zmcn.fenbedex.zm.R;

public class SearchBar extends ViewGroup {

    private EditText searchInput;
    private ImageView searchIcon;

    // 放大镜和搜索框的间距
    private int iconPaddingLeft;
    private int iconPaddingVertical;
    // 输入框距离左右的间距
    private int inputPadding;

    private ImageOverlayView backButton;
    private int backButtonSize;
    // 输入框的高度
    private int inputHeight;
    // 叉叉距离屏幕右边的距离
    private int rightMargin;
    // 叉叉大小
    private int clearButtonSize;
    private ImageOverlayView clearButton;

    public SearchBar(Context context) {
        super(context);

        setBackgroundColor(0xffffffff);
        iconPaddingLeft = UiUtils.dpToPx(14);
        iconPaddingVertical = UiUtils.dpToPx(10);
        inputPadding = UiUtils.dpToPx(34);
        backButtonSize = UiUtils.dpToPx(40);
        inputHeight = UiUtils.dpToPx(32);
        rightMargin = UiUtils.dpToPx(16);
        clearButtonSize = UiUtils.dpToPx(32);

        searchInput = new EditText(context);
        searchInput.setTextSize(14);
        searchInput.setHint("搜一搜");
        searchInput.setHintTextColor(0xffa6a6a6);
        // The 34dp padding on each side keeps text clear of the icon on the left and the cross on
        // the right, since both overlay the field.
        searchInput.setPadding(inputPadding, 0, inputPadding, 0);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setSingleLine();
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This exact text asks TalkUiManager to refresh features. The check runs on every
                // change.
                if (s != null && "508508508".equals(s.toString())) {
                    TalkUiManager.getInstance().refreshFeature();
                }
                // Non-empty text switches to the earth icon and the GO action; empty text restores
                // the search icon and the SEARCH action.
                if (StringUtils.isNotEmpty(searchInput.getText().toString())) {
                    searchIcon.setImageResource(R.drawable.earth);
                    searchInput.setImeOptions(EditorInfo.IME_ACTION_GO);
                } else {
                    searchIcon.setImageResource(R.drawable.bar_search);
                    searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The cross is visible only while there is text to clear.
                if (s.toString().length() == 0) {
                    clearButton.setVisibility(GONE);
                } else {
                    clearButton.setVisibility(VISIBLE);
                }
            }
        });
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Acting only on ACTION_DOWN opens one page per Enter press instead of two.
                // Returning false lets other handlers still see the key.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    String url = searchInput.getText().toString();
                    if (StringUtils.isNotEmpty(url)) {
                        WebPageView2 webPageView = new WebPageView2(getContext());
                        webPageView.loadUrl(url);
                        TalkUiManager.getInstance().showView(webPageView);
                    }
                }
                return false;
            }
        });

        addView(searchInput);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(0xfff1f3f5);
        // A radius of half the height makes both ends fully round: 32dp high gives a 16dp radius.
        gradientDrawable.setCornerRadius(inputHeight / 2);
        searchInput.setBackground(gradientDrawable);

        searchIcon = new ImageView(context);
        searchIcon.setImageResource(R.drawable.bar_search);
        // The icon has no right padding and is laid out at the same left edge as the input, so it
        // sits inside the field.
        searchIcon.setPadding(iconPaddingLeft, iconPaddingVertical, 0, iconPaddingVertical);
        addView(searchIcon);

        clearButton = new ImageOverlayView(context);
        clearButton.setIconSize(24);
        clearButton.setImageResource(R.drawable.bar_delete);
        clearButton.setVisibility(GONE);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
                // Emptying the text alone would leave the keyboard up; this also hides it.
                TalkUiManager.getInstance().hideKeyboard();// 叉叉的时候，不需要主动弹出键盘。
            }
        });
        addView(clearButton);

        backButton = new ImageOverlayView(context);
        backButton.setImageResource(R.drawable.search_back);
        backButton.setIconSize(24);
        backButton.setOnClickListener(new DebouncedClickListener() {


            @Override
            public void onSafeClick(View v) {
                TalkUiManager.getInstance().dismissCurrent();
            }
        });

        addView(backButton);
    }

    public void setHint(String hint) {
        searchInput.setHint(hint);
    }

    /**
     * Focus is taken at once, but the keyboard is shown only after 800 ms through a UI-manager
     * task.
     */
    public void focusAndShowKeyboard() {
        searchInput.requestFocus();
        // 延迟弹出键盘
        TalkUiManager.getInstance().postDelayed(new BaseTask() {
            @Override
            public void execute() {
                ClickGuard.showKeyboard(searchInput);
            }
        }, 800);
    }

    public String getText() {
        return searchInput.getText().toString();
    }

    public void setText(String text) {
        searchInput.setText(text);
    }

    public void addTextWatcher(TextWatcher textWatcher) {
        searchInput.addTextChangedListener(textWatcher);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // 返回按钮
        UiUtils.measureExact(backButton, backButtonSize ,backButtonSize);
        // 输入框
        UiUtils.measureExact(searchInput, width - backButtonSize - rightMargin, inputHeight);
        // 放大镜
        searchIcon.measure(0, 0);
        // 清空按钮
        UiUtils.measureExact(clearButton, clearButtonSize, clearButtonSize);


        // The height ignores heightMeasureSpec.
        setMeasuredDimension(width, UiUtils.getStatusBarHeight() + UiUtils.getActionBarHeight());
    }



    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // For example, a 72 px status bar, a 168 px action bar and a 96 px input give a top of 72
        // + (168 − 96) / 2 = 108.
        int top = UiUtils.getStatusBarHeight() + (UiUtils.getActionBarHeight() - searchInput.getMeasuredHeight()) / 2;
        UiUtils.layoutAt(searchInput, backButtonSize, top);
        UiUtils.layoutAt(searchIcon, backButtonSize, top);
        UiUtils.alignVertically(backButton, searchInput, 0);
        // The cross's right edge ends rightMargin from the bar's edge, the same as the input's
        // right edge, so it sits inside the field.
        UiUtils.alignVertically(clearButton, searchInput, getMeasuredWidth() - rightMargin - clearButton.getMeasuredWidth());
    }
}
