/*
 * Builds a one-row comment bar: a hairline on top, then a camera button, an emoji button, a
 * separator, a single-line input field and a send button, left to right, with an optional image
 * button first. The send button and the IME "done" action both call send(), which passes the text
 * to the SendListener and clears the field only when the listener returns true. The photo, camera
 * and emoji buttons also report through the listener. send(), the image callback and the emoji
 * callback call it without a null check, so setSendListener must come before user input.
 * startReply records a target id, and a camera result is delivered only if the target id has not
 * changed since the pick began.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.PermissionManager;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.home.user.ugc.EmojiPanelContainer;
import cn.fenbedex.talkmoment.home.user.ugc.WaEditUGCView;

import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import unnamed.ImageOverlayView;
import unnamed.ImageSelectCallback;
import unnamed.MediaUploader;
import unnamed.StringUtils;
import unnamed.ThresholdChecker;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class CommentInputView extends FrameLayout {

    /**
     * onSend's boolean decides whether the field is cleared and the keyboard hidden. The other two
     * return values are not read here.
     */
    public interface SendListener {
        boolean onSend(String content);

        boolean onContentInserted(String content);

        boolean onImagePicked(String path);
    }

    private final EditText inputField;
    private final View divider;

    private final TextView sendButton;
    private final GradientDrawable sendBackground;
    /**
     * The send button's fixed width, subtracted from the bar width in onMeasure.
     */
    private int sendWidth;

    private int inputHeight;

    private int barHeight;
    private int padding;
    private int gap;

    private ImageOverlayView imageButton; // 发照片
    private ImageOverlayView emojiButton; // 表情
    private ImageOverlayView cameraButton; // 发照片
    private View separator; // 分隔线
    /**
     * Passed to the emoji panel's filterFaces each time the emoji button opens a panel. It starts
     * empty.
     */
    private String keywords = "";
    /**
     * Set by startReply and captured by pickImage, so a late camera result for an earlier reply
     * target is dropped.
     */
    private int targetId;

    private SendListener sendListener;
    private ThresholdChecker pickerHelper;

    public CommentInputView(@NonNull Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        pickerHelper = new ThresholdChecker(context);

        barHeight = UiUtils.dpToPx(48);
        padding = UiUtils.dpToPx(8);
        gap = UiUtils.dpToPx(12);
        sendWidth = UiUtils.dpToPx(52);
        inputHeight = UiUtils.dpToPx(32);

//        edge
        divider = new View(getContext());
        divider.setBackgroundColor(0x19000000);
        addView(divider);

//      input field
        inputField = (EditText) LayoutInflater.from(getContext()).inflate(R.layout.edittext, null);
        // Single-line, so Enter triggers the editor action handled below instead of inserting a
        // newline.
        inputField.setSingleLine();
        inputField.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        inputField.setHintTextColor(0xFFA6A6A6);
        inputField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_ACTION_DONE is the action set above. Other editor actions are left to the
                // default handling.
                if (actionId != EditorInfo.IME_ACTION_DONE) {
                    return false;
                }
                send();
                return true;
            }
        });
        inputField.setPadding(padding, 0, padding, 0);
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enables the send button as soon as the text is non-empty and disables it when
                // the text is empty, on every edit, including setText calls.
                updateSendButton(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        inputField.setTextSize(15f);
        inputField.setTextColor(0xff424242);
        inputField.setHint("评论一下吧：");
        addView(inputField);


        //      send
        sendButton = new TextView(getContext());
        sendButton.setTextColor(0xFFFFFFFF);
        sendButton.setTextSize(14f);
        sendButton.setText("发送");
        sendButton.setGravity(Gravity.CENTER);
        sendBackground = new GradientDrawable();
        sendBackground.setColor(0x19000000);
        sendBackground.setCornerRadius(UiUtils.dpToPx(4));
        sendButton.setBackground(sendBackground);
        sendButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                send();
            }
        });
        addView(sendButton);


        imageButton = new ImageOverlayView(context);
        imageButton.setImageResource(R.drawable.comment_image_pick);
        // Hidden right after it is added. While it is hidden, onMeasure and onLayout leave out its
        // width and its gap.
        imageButton.setOnClickListener(new DebouncedClickListener(true) {
            @Override
            public void onSafeClick(View view) {
                WaEditUGCView editUGCView = new WaEditUGCView(getContext(), new ResultCallback<String>() {
                    @Override
                    public void onResult(String url) {
                        // A blank result, for example from a cancelled edit, is ignored. Otherwise
                        // the URL goes to onImagePicked.
                        if (StringUtils.isBlank(url)) {
                            return;
                        }
                        sendListener.onImagePicked(url);
                    }
                });

                editUGCView.setCallback(new ResultCallback<Integer>() {
                    @Override
                    public void onResult(Integer count) {

                    }
                });
                TalkUiManager.getInstance().showView(editUGCView);
            }
        });
        addView(imageButton);
        imageButton.setVisibility(View.GONE);
        // 发照片
        cameraButton = new ImageOverlayView(context);
        cameraButton.setImageResource(R.drawable.comment_image_pick);
        cameraButton.setOnClickListener(new DebouncedClickListener(true) {
            @Override
            public void onSafeClick(View view) {
                // If either permission is missing, it requests both with request code 0x08 and
                // returns. The picker opens only on a later tap, once both are granted.
                if (!PermissionManager.hasPermission(getContext(), Manifest.permission.CAMERA)
                        || !PermissionManager.hasPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(((Activity) (CommentInputView.this.getContext()))
                            , new String[]{Manifest.permission.CAMERA,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0x08);
                    return;
                }
                pickImage(targetId);
            }
        });
        addView(cameraButton);
        // 表情
        emojiButton = new ImageOverlayView(context);
        emojiButton.setImageResource(R.drawable.comment_emoji);
        emojiButton.setOnClickListener(new DebouncedClickListener(true) {
            @Override
            public void onSafeClick(View view) {
                // The keyboard is hidden before the emoji panel is shown, so the two do not
                // compete for the lower part of the screen.
                ClickGuard.hideKeyboard(inputField);
                final EmojiPanelContainer panel = new EmojiPanelContainer(getContext());
                panel.setFaceSelectListener(new ArgErrorCallback<String>() {
                    @Override
                    public void onError(Exception e, final String s) {
                        // The panel reports the chosen face through onError's string argument. The
                        // panel is dismissed first, and the insert is posted so that it runs after
                        // the dismissal.
                        TalkUiManager.getInstance().dismissCurrent();
                        TalkUiManager.getInstance().post(new BaseTask() {
                            @Override
                            public void execute() {
                                sendListener.onContentInserted(s);
                            }
                        });
                    }
                });
                TalkUiManager.getInstance().showView(panel);
                // The face filter is applied 500 ms after the panel is shown, using the keywords
                // as they are at that moment.
                TalkUiManager.getInstance().postDelayed(new BaseTask() {
                    @Override
                    public void execute() {
                        panel.filterFaces(keywords);
                    }
                }, 500);
            }
        });
        addView(emojiButton);

        separator = new View(context);
        separator.setBackgroundColor(0xFFE5E5E5);
        addView(separator);
    }

    private void pickImage(final int uid) {
        // Opens the crop picker with compression off and the "default_module" tag. Only onResult
        // acts; onSelected does nothing.
        MediaUploader.getInstance().pickImageWithCrop(getContext(), new ImageSelectCallback() {
            @Override
            public void onSelected(String path) {

            }

            @Override
            public boolean isCompressEnabled() {
                return false;
            }

            @Override
            public void onResult(String url) {
                // uid is the targetId at the time the picker opened. If startReply changed it in
                // the meantime, the result is discarded.
                if (targetId != uid) {
                    return;
                }
                if (sendListener != null) {
                    sendListener.onContentInserted(url);
                }
            }
        }, "default_module", false);
    }

    public void setText(String word) {
        inputField.setText(word);
    }

    public void setKeywords(String str) {
        keywords = str;
    }

    /**
     * An empty field does nothing. This covers the IME path, which is not guarded by the send
     * button's clickable state.
     */
    private void send() {
        String content = inputField.getText().toString();
        if (StringUtils.isEmpty(content)) {
            return;
        }
        boolean sent = sendListener.onSend(content);
        if (sent) {
            inputField.setText("");
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
        }
    }

    public void setSendListener(SendListener listener) {
        sendListener = listener;
    }

    private void updateSendButton(boolean active) {
        // Only the background color and clickability change. The text and size of the button stay
        // the same.
        if (active) {
            sendBackground.setColor(0xFF46B5F8);
            sendButton.setClickable(true);
        } else {
            sendBackground.setColor(0x1a000000);
            sendButton.setClickable(false);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);
        UiUtils.measureExact(sendButton, sendWidth, inputHeight);
        UiUtils.measureExact(divider, width, UiUtils.dpToPx(1));
        if(imageButton.getVisibility() == View.VISIBLE) {
            UiUtils.measureSquare(imageButton, UiUtils.dpToPxRounded(30));
        }
        UiUtils.measureSquare(cameraButton, UiUtils.dpToPx(30));
        UiUtils.measureSquare(emojiButton, UiUtils.dpToPx(30));
        UiUtils.measureExact(separator, UiUtils.dpToPx(1), UiUtils.dpToPx(18));
        // Example at 3 px per dp on a 1080 px bar with the image button hidden: 1080 − 156 − 3×36
        // − 90 − 90 − 24 − 3 = 609 px for the input. The three gaps are the left margin, the gap
        // between camera and emoji, and the right margin after the send button.
        int inputWidth = width - sendWidth - gap * 3 - emojiButton.getMeasuredWidth()
                - cameraButton.getMeasuredWidth() - UiUtils.dpToPx(8) - separator.getMeasuredWidth();
        if(imageButton.getVisibility() == View.VISIBLE) {
            inputWidth -= gap + imageButton.getMeasuredWidth();
        }
        UiUtils.measureExact(inputField, inputWidth, inputHeight);
        setMeasuredDimension(width, barHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {


        UiUtils.layoutAt(divider, 0, 0);
        // With the numbers above: camera at 36, emoji at 162, separator at 276, input at 279 to
        // 888, and send at 888 to 1044. That leaves a 36 px gap at the right edge.
        int leftOffset = gap;
        if(imageButton.getVisibility() == View.VISIBLE) {
            UiUtils.alignVertically(imageButton, this, leftOffset);
            leftOffset += imageButton.getMeasuredWidth() + gap;
        }
        UiUtils.alignVertically(cameraButton, this, leftOffset);
        leftOffset += cameraButton.getMeasuredWidth() + gap;
        UiUtils.alignVertically(emojiButton, this, leftOffset);
        leftOffset += emojiButton.getMeasuredWidth() + UiUtils.dpToPx(8);
        UiUtils.alignVertically(separator, this, leftOffset);
        leftOffset += separator.getMeasuredWidth();
        UiUtils.layoutAt(inputField, leftOffset, (barHeight - inputField.getMeasuredHeight()) / 2);
        UiUtils.layoutAt(sendButton, inputField.getRight(), (barHeight - sendButton.getMeasuredHeight()) / 2);
    }


    /**
     * Clears any draft before focusing, so a reply to a new target starts empty and the send
     * button becomes disabled.
     */
    public void startReply(int targetId) {
        this.targetId = targetId;
        inputField.performClick();
        inputField.setText("");
        inputField.requestFocus();
        ClickGuard.showKeyboard(inputField);
    }

    public void setHint(String hint) {
        inputField.setHint(hint);
    }

    public boolean sending =  false;
    private int state = 0;

}
