/*
 * A rounded search field with a search icon at its left and a clear button at its right, reporting
 * each text change to the callback given to the constructor. The clear button is visible only
 * while the field has text; tapping it empties the field, which passes "" to the callback, and
 * hides the keyboard. One fixed input string calls TalkUiManager.refreshFeature instead of
 * reaching the callback.
 */
package cn.fenbedex.talkmoment.home.user.ugc;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import unnamed.ImageOverlayView;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class SearchBar extends ViewGroup {

  private EditText input;
  private ImageView searchIcon;
  private ImageOverlayView clearButton;
  private int iconPadding;
  private int verticalPadding;
  private int inputInset;
  private int inputHeight;
  private int sidePadding;
  private int topPadding;
  private int bottomPadding;
  private int iconSize;

  public SearchBar(Context context, final ResultCallback<String> callback) {
    super(context);
    setBackgroundColor(0xFFFFFFFF);

    // All sizes are converted from dp to pixels once here; measure and layout only read them.
    this.iconPadding = UiUtils.dpToPx(14);
    this.verticalPadding = UiUtils.dpToPx(10);
    this.inputInset = UiUtils.dpToPx(34);
    this.inputHeight = UiUtils.dpToPx(32);
    this.sidePadding = UiUtils.dpToPx(16);
    this.topPadding = UiUtils.dpToPx(12);
    this.bottomPadding = UiUtils.dpToPx(12);
    this.iconSize = UiUtils.dpToPx(32);

    input = new EditText(context);
    input.setTextSize(14);
    input.setHint("搜索好友");
    input.setHintTextColor(0xFFA9A9A9);
    // The 34 dp side padding keeps the text clear of the search icon on the left and the clear
    // button on the right, which both sit on top of the field.
    input.setPadding(inputInset,0,inputInset,0);
    input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    input.setSingleLine();
    input.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The callback runs on every change, each keystroke included, with the whole current text.
        if(s != null && "508508508".equals(s.toString())){
          TalkUiManager.getInstance().refreshFeature();
        } else {
          callback.onResult(s.toString());
        }
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Runs after onTextChanged, so the callback has already seen the new text when the clear
        // button is toggled.
        if (s.toString().length() == 0)
          clearButton.setVisibility(View.GONE);
        else
          clearButton.setVisibility(View.VISIBLE);
      }
    });
    addView(input);

    GradientDrawable background = new GradientDrawable();
    background.setColor(0xFFF1F3F5);
    // Half the 32 dp height gives a 16 dp radius, so the ends of the field are fully round.
    background.setCornerRadius(inputHeight / 2);
    input.setBackground(background);

    searchIcon = new ImageView(context);
    searchIcon.setImageResource(R.drawable.bar_search);
    searchIcon.setPadding(iconPadding, verticalPadding, 0, verticalPadding);
    addView(searchIcon);

    clearButton = new ImageOverlayView(context);
    clearButton.setIconSize(24);
    clearButton.setImageResource(R.drawable.bar_delete);
    clearButton.setVisibility(GONE);
    clearButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        input.setText("");
        TalkUiManager.getInstance().hideKeyboard();
      }
    });
    addView(clearButton);
  }

  public void setHint(String hint) {
    input.setHint(hint);
  }

  public String getText() {
    return input.getText().toString();
  }

  public void setText(String text) {
    input.setText(text);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    UiUtils.measureExact(input, width - sidePadding * 2, inputHeight);
    searchIcon.measure(0, 0);
    UiUtils.measureExact(clearButton, iconSize, iconSize);
    // The bar is 12 + 32 + 12 = 56 dp tall whatever height the parent offers.
    int height = inputHeight + topPadding + bottomPadding;
    setMeasuredDimension(width, height);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int top = topPadding;
    UiUtils.layoutAt(input, sidePadding, top);
    UiUtils.layoutAt(searchIcon, sidePadding, top);
    // The clear button's right edge lines up with the field's right edge, and its vertical
    // position is taken from the input.
    UiUtils.alignVertically(clearButton, input, getMeasuredWidth() - sidePadding - clearButton.getMeasuredWidth());
  }
}
