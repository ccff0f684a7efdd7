/*
 * Lays out a one-line input with a send button at its right end, plus a hint label that shows
 * above the input when expanded. The view always measures to the expanded height, and only layout
 * differs between states: collapsed keeps the input near the top, while expanded pushes it to the
 * bottom and puts the hint above it. setExpanded toggles hint visibility and requests layout.
 * minHeight and maxHeight are recomputed on every measure pass and exposed through getters.
 */
package cn.fenbedex.talkmoment.card_feature.robot;

import unnamed.StringUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import unnamed.ClickGuard;
import unnamed.UiUtils;

public class ChatInputBar extends FrameLayout {

    private View sendButton;
    private EditText editText;

    private int horizontalPadding;
    private int verticalPadding;

    private boolean expanded;

    private int inputHeight;

    private int minHeight;
    private int maxHeight;

    private TextView hintLabel;
    private ChatBarListener chatBarListener;

    public void setChatBarInterface(ChatBarListener chatBarInterface) {
        this.chatBarListener = chatBarInterface;
    }

    public void setExpanded(boolean expanded) {
        // Returns early when the state is unchanged, so repeated calls trigger no layout.
        if (this.expanded == expanded) {
            return;
        }

        this.expanded = expanded;

        if (this.expanded) {
            hintLabel.setVisibility(VISIBLE);
        } else {
            hintLabel.setVisibility(GONE);
        }

        requestLayout();
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Zero until the first measure pass; it holds the collapsed height, the input plus padding
     * above and below.
     */
    public int getMinHeight() {
        return minHeight;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);

        // Measured even while hidden, because maxHeight always includes the hint's height.
        hintLabel.measure(0, 0);

        UiUtils.measureExact(editText, w - horizontalPadding * 2, inputHeight);
        UiUtils.measureExact(sendButton, inputHeight, inputHeight);

        // E.g. inputHeight 40, horizontalPadding 8, verticalPadding 6 and a 20 px hint give a min
        // of 56 and a max of 80.
        minHeight = inputHeight + horizontalPadding + horizontalPadding;
        // the expanded height keeps only one horizontal padding below the input
        maxHeight = inputHeight + horizontalPadding + verticalPadding * 2 + hintLabel.getMeasuredHeight();

        setMeasuredDimension(w, maxHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (expanded) {
            // With the numbers above the input's top is 80 - 8 - 40 = 32, and the hint's top
            // becomes 32 - 6 - 20 = 6, leaving verticalPadding above the hint.
            UiUtils.layoutAt(editText,
                    horizontalPadding,
                    maxHeight - horizontalPadding - editText.getMeasuredHeight()
            );
        } else {
            UiUtils.layoutAt(editText,
                    horizontalPadding,
                    horizontalPadding
            );
        }

        // The square send button is aligned to the input's right end, so it covers the input's
        // last inputHeight pixels.
        UiUtils.layoutAt(sendButton,
                editText.getRight() - inputHeight,
                editText.getTop()
        );

        if (expanded) {
            UiUtils.layoutAt(hintLabel,
                    (getMeasuredWidth() - hintLabel.getMeasuredWidth()) / 2,
                    editText.getTop() - verticalPadding - hintLabel.getMeasuredHeight()
            );
        }
    }

    public void setInput(String suggestion) {
        editText.setText(suggestion);
        // The cursor moves to the end only for non-empty text.
        if (!StringUtils.isEmpty(suggestion)) {
            editText.setSelection(suggestion.length());
        }
    }

    protected ChatInputBar() {
        super(null);
    }
}
