/*
 * Builds the bubble as a TextCardContent that creates mText, gives it the base card's rounded
 * background, and refills the text on each setModel unless the base class flags the same model.
 * copy puts the trimmed text on the clipboard and shows a toast.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.INoProGuard;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.chat.data.ChatCardModel;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ClickGuard;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

/**
 * Chat card for a received text message. JSON data shows its "text" field, any other data is
 * shown as is.
 */
public class WaTextCard extends WaChatBasicCard implements INoProGuard {

    /**
     * Created inside TextCardContent's constructor, so it is non-null only once mContentView has
     * been built.
     */
    protected TextView mText;

    private TextCardContent mContentView;

    public WaTextCard(Context context) {
        super(context, "text");

        mContentView = new TextCardContent(context);
        mContentView.setBackground(getContentRoundDrawable());
    }

    @Override
    public ViewGroup getContent() {
        return mContentView;
    }

    @Override
    public void setModel(ChatListModel model) {
        super.setModel(model);
        // When the base setModel flagged the model as the same one, the current text is kept and
        // the JSON parse is skipped.
        if (mIsSameModel) {
            return;
        }

        String content = model.getData();
        // If the JSON fails to parse, content keeps the raw string. A parsed card with a null text
        // shows as empty.
        if (ClickGuard.isJson(content)) {
            try {
                content = new ChatCardModel(new JSONObject(content)).text;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mText.setText(content);
        mText.requestLayout();
    }

    /**
     * Replaces the rounded background chosen from the card type.
     */
    public void setLeftBg(Drawable bg) {
        mContentView.setBackground(bg);
    }

    public void copy() {
        ClipboardManager clipboardManager = (ClipboardManager) this.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setText(mText.getText().toString().trim());
        TalkUiManager.getInstance().showDarkToast("复制成功");
    }

    /**
     * Bubble whose width follows the text, up to the width offered.
     */
    class TextCardContent extends FrameLayout {

        public TextCardContent(Context context) {
            super(context);

            mText = new TextView(context);
            mText.setEllipsize(TextUtils.TruncateAt.END);
            mText.setTextSize(getSize(R.dimen.lv_item_text));
            mText.setTextColor(getColor(R.color.lv_item_title));
            mText.setGravity(Gravity.CENTER_VERTICAL);
            mText.setIncludeFontPadding(false);
            mText.setLineSpacing(0, 1.2f);
            mText.setPadding(mPaddingX, mPaddingY, mPaddingX, mPaddingY);
            addView(mText);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // A height spec of 0 gives the text its natural height, and AT_MOST width lets short
            // text make a narrow bubble. For example, with 300px offered and a 120px line, the
            // bubble is 120 wide.
            mText.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), 0);
            setMeasuredDimension(mText.getMeasuredWidth(), mText.getMeasuredHeight());
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            UiUtils.layoutAt(mText, 0, 0);
        }
    }
}
