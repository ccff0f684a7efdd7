/*
 * Shows text that folds to three lines, with a small arrow below it to expand or fold it again.
 * setText lifts the line cap and clears the check flag. The next layout pass counts the lines; if
 * there are more than three, it caps the text, shows the arrow and asks for another layout so the
 * measured height includes the arrow. Arrow taps flip the expanded flag, rotate the arrow and
 * switch the line cap between three and unlimited.
 */
package cn.fenbedex.talkmoment.activity.detail;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import unnamed.DebouncedClickListener;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class ExpandableTextView extends FrameLayout {

    private TextView contentText;
    private View arrowView;
    private final int maxLines = 3;
    private boolean expanded = false;
    /**
     * True once the line count of the current text has been checked; setText clears it so each new
     * text gets exactly one check.
     */
    private boolean collapseChecked;

    public ExpandableTextView(@NonNull Context context) {
        super(context);

        contentText = new TextView(context);
        contentText.setEllipsize(TextUtils.TruncateAt.END);
        addView(contentText);

        arrowView = new View(context);
        arrowView.setVisibility(GONE);
        arrowView.setBackgroundResource(R.drawable.text_action_more_arrow);
        arrowView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                expanded = !expanded;

                updateArrow(expanded);

                if (!expanded) {
                    contentText.setMaxLines(maxLines);
                } else {
                    contentText.setMaxLines(Integer.MAX_VALUE);
                }
            }
        });
        addView(arrowView);

        updateArrow(expanded);
    }

    /**
     * The arrow is rotated 180 degrees while expanded and 0 while folded, so one drawable serves
     * both states.
     */
    private void updateArrow(boolean isDown) {
        if (isDown) {
            arrowView.setRotation(180);
        } else {
            arrowView.setRotation(0);
        }
    }

    public void setTextSize(int size) {
        contentText.setTextSize(size);
    }

    public void setTextColor(int col) {
        contentText.setTextColor(col);
    }

    public void setText(String text) {
        contentText.setText(text);
        // Lifting the cap first lets getLineCount report the full line count, which
        // collapseIfNeeded compares against maxLines.
        contentText.setMaxLines(Integer.MAX_VALUE);

        expanded = false;
        updateArrow(expanded);

        collapseChecked = false;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // The width is fixed to the parent's width and the height is left unspecified, so the text
        // reports its full height under the current line cap.
        contentText.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), 0);
        UiUtils.measureExact(arrowView, UiUtils.dpToPx(16), UiUtils.dpToPx(16));

        int contentHeight = contentText.getMeasuredHeight();
        // A visible arrow adds a 16dp band below the text; for example, 60px of text with a 40px
        // arrow gives a height of 100px.
        if (arrowView.getVisibility() == VISIBLE) {
            contentHeight += arrowView.getMeasuredHeight();
        }

        setMeasuredDimension(widthSize, contentHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(contentText, 0, 0);
        // The arrow goes in the bottom-right corner, inside the band that onMeasure added while it
        // is visible.
        UiUtils.layoutAt(arrowView, this.getMeasuredWidth() - arrowView.getMeasuredWidth(), this.getMeasuredHeight() - arrowView.getMeasuredHeight());

        // Line counts are only known after the text view has been laid out, so the check runs here
        // rather than in onMeasure.
        collapseIfNeeded();
    }

    // Runs once per text: collapses long text and shows the toggle arrow
    private void collapseIfNeeded() {
        if (collapseChecked) {
            return;
        }

        if (contentText.getLineCount() > maxLines) {
            contentText.setMaxLines(maxLines);

            arrowView.setVisibility(VISIBLE);
        } else {
            arrowView.setVisibility(GONE);
        }

        collapseChecked = true;

        // The cap and the arrow change the size, so another pass is needed, and the flag set above
        // stops that pass from checking again. For example, a five-line text is capped at three
        // lines, the arrow is shown, and the relayout adds the arrow's height.
        requestLayout();
    }
}
