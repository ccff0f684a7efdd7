/*
 * One editable row of the vote option list, made of a delete button, an image picker, a
 * single-line text field with its own clear button, and a bottom divider, all placed by hand in
 * onMeasure and onLayout. Text and image edits are written straight into the VoteOptionModel
 * passed to setModel. That model is shared with the parent, so setModel must run before any edit
 * reaches the listeners. A delete click is forwarded to the parent VoteOptionsView set through
 * setOnVotDelListener, which removes this row.
 */
package cn.fenbedex.talkmoment.activity.vote;

import unnamed.StringUtils;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import unnamed.ClickGuard;
import unnamed.ImageOverlayView;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

import cn.fenbedex.talkmoment.activity.ImagePickView;

public class VoteOptionItemView extends FrameLayout {
    private VoteOptionModel optionModel;
    private int btnSize = UiUtils.dpToPx(18);
    private ImageOverlayView deleteButton;
    private ImagePickView imagePicker;
    private int imageSize = UiUtils.dpToPx(40);
    private int padding = UiUtils.dpToPx(12);
    private int gap = UiUtils.dpToPx(8);
    private EditText editText;
    private ImageOverlayView clearButton;
    private int clearSize = UiUtils.dpToPx(14);
    private View divider;

    /**
     * Parent list; only removeOption is called on it, and while it is null a delete click does
     * nothing.
     */
    private VoteOptionsView delListener;

    public VoteOptionItemView(@NonNull Context context) {
        super(context);

        deleteButton = new ImageOverlayView(context);
        deleteButton.setImageResource(R.drawable.vote_del_btn);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(delListener != null) {
                    delListener.removeOption(VoteOptionItemView.this);
                }
            }
        });

        addView(deleteButton);

        imagePicker = new ImagePickView(context);
        imagePicker.setOnImageSelectListener(new ImagePickView.OnImageSelectListener() {
            @Override
            public void onImageSelected(String url) {
                // Stored in the shared model, so the parent's getOptionsJsonArray sees the picked
                // image without any further call.
                optionModel.imageUrl = url;
            }
        });

        addView(imagePicker);

        editText = (EditText) LayoutInflater.from(context).inflate(R.layout.edittext_activity, null);
        editText.setSingleLine();

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Empty text is stored as null rather than "", and the clear button is visible
                // only while there is text; this also runs for the setText inside setModel, so
                // model text is normalised there.
                if(editable != null && !StringUtils.isEmpty(editable.toString())) {
                    optionModel.text = editable.toString();
                    clearButton.setVisibility(VISIBLE);
                } else {
                    optionModel.text = null;
                    clearButton.setVisibility(GONE);
                }
            }
        });

        editText.setHintTextColor(0xFFA9A9A9);

        addView(editText);
        // Created after the watcher is attached; the watcher reads this field only when the text
        // changes, which first happens in setModel.
        clearButton = new ImageOverlayView(context);
        clearButton.setVisibility(GONE);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through the watcher, which nulls the model text and hides this button
                // again.
                editText.setText("");
            }
        });
        clearButton.setImageResource(R.drawable.delete_grey);

        addView(clearButton);

        divider = new View(context);
        divider.setBackgroundColor(0xFFF1F3F5);
        addView(divider);
    }

    public void hideDeleteButton() {
        deleteButton.setVisibility(GONE);
    }

    public void setModel(VoteOptionModel model)
    {
        optionModel = model;
        // The hint is the label followed by the option number, so order 3 gives a hint ending in
        // 3.
        editText.setHint("选项" + model.order);
        editText.setText(model.text);
        imagePicker.loadImage(model.imageUrl, imageSize);
    }


    public VoteOptionModel getVoteOptionModel()
    {
        return optionModel;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);

        UiUtils.measureExact(deleteButton, btnSize, btnSize);
        UiUtils.measureExact(clearButton, clearSize, clearSize);
        UiUtils.measureExact(imagePicker, imageSize, imageSize);
        // Text width is what remains after side padding, the delete button, three gaps, the image
        // and the clear button; at density 1 with w = 360 that is 360 - 2*padding - 18 - 24 - 40 -
        // 14 = 264 - 2*padding.
        int width = w - UiUtils.getDefaultPadding()*2 - btnSize - gap*3 - imageSize - clearSize;
        // A spec of 0 is UNSPECIFIED with size 0, so the EditText picks its own height.
        editText.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0);
        // The divider starts after the delete button and one gap (see onLayout), so only those and
        // the padding are taken off its width.
        UiUtils.measureExact(divider, w - UiUtils.getDefaultPadding()*2 - btnSize - gap * 2, UiUtils.dpToPx(1));
        // The row height is fixed by the image plus top and bottom padding: 40 + 24 = 64 px at
        // density 1.
        setMeasuredDimension(w, imageSize + padding*2);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int startX = UiUtils.getDefaultPadding();
        // Delete, image and text are placed left to right from the padding; the clear button is
        // anchored from the right edge instead.
        UiUtils.alignVertically(deleteButton, this, startX);

        startX += btnSize + gap;
        UiUtils.alignVertically(imagePicker, this, startX);
        startX += imagePicker.getMeasuredWidth() + gap;
        UiUtils.alignVertically(editText, this, startX);
        // The text field ends one gap (8dp) before the clear button's slot, so placing the button
        // 4dp in leaves 4dp between them.
        startX = getMeasuredWidth() - UiUtils.getDefaultPadding() - clearSize - UiUtils.dpToPx(4);
        UiUtils.alignVertically(clearButton, this, startX);
        // Placed flush with the bottom edge, starting at the image picker's left edge.
        UiUtils.layoutAt(divider, UiUtils.getDefaultPadding() + btnSize + gap, getMeasuredHeight() - divider.getMeasuredHeight());
    }

    public void setOnVotDelListener(VoteOptionsView listener)
    {
        delListener = listener;
    }
}
