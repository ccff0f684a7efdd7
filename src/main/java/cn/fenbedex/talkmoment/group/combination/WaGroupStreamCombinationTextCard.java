/*
 * Shows a chat item's text on a white card. setModel reads the text and a size label from the
 * item's JSON data, and falls back to the raw data when that is not JSON. The item's summary, when
 * present, replaces whatever text was chosen. The card measures its one content view at full
 * width. The card's height is the wrapped text height plus the inherited mGap, added once by the
 * content view and once by the card.
 */
package cn.fenbedex.talkmoment.group.combination;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.fenbedex.talkmoment.chat.ChatItem;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;
import cn.fenbedex.talkmoment.widget.WaAutoLinkTextView;

import org.json.JSONObject;

import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaGroupStreamCombinationTextCard extends WaGroupStreamCombinationBasicCard {
    class TextContentView extends ViewGroup {
        private TextView textView;

        public TextContentView(Context context) {
            super(context);

            // WaAutoLinkTextView sits in a TextView field, so only plain TextView calls are made
            // on it here.
            textView = new WaAutoLinkTextView(context);

            textView.setEllipsize(TextUtils.TruncateAt.END);
            // Every setModel call sets the text size again, in both the JSON path and the fallback
            // path, so this starting size is replaced on each bind.
            textView.setTextSize(UiUtils.getDimensionPixels(R.dimen.lv_item_title));
            textView.setIncludeFontPadding(false);
            textView.setTextColor(UiUtils.getColorCompat(R.color.c_text_black));
            textView.setLineSpacing(0, 1.2f);

            addView(textView);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = 0;

            // The exact width with an unspecified height lets the text view report its full
            // wrapped height.
            textView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);

            h += textView.getMeasuredHeight();

            h += mGap;

            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(textView, 0, 0);
        }

        public void setText(String text) {
            textView.setText(text);

            // The inherited horizontal padding mPaddingX is applied on each setText unless the
            // list bridge's mNoPaddingX flag is set.
            if (!mListBridge.mNoPaddingX) {
                textView.setPadding(mPaddingX, 0, mPaddingX, 0);
            }
        }

        public void setTextSize(int textSize) {
            textView.setTextSize(textSize);
        }
    }

    private TextContentView mContentView;

    public WaGroupStreamCombinationTextCard(Context context) {
        super(context);

        setBackgroundColor(Color.WHITE);

        mContentView = new TextContentView(context);

        addView(mContentView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = 0;

        // TextContentView.onMeasure reads only the width, so the 0 height here does not limit it.
        UiUtils.measureExact(mContentView, w, 0);

        h += mContentView.getMeasuredHeight();

        setMeasuredDimension(w, h + mGap);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(mContentView, 0, 0);
    }

    @Override
    public void setModel(ChatListModel model) {
        super.setModel(model);

        ChatItem chatItem  = (ChatItem) model.getModel();
        String data = chatItem.getData();
        try {
            JSONObject jsonObject = new JSONObject(data);
            // org.json's optString returns an empty string rather than null for a missing key, so
            // a missing "text" sets empty text.
            String s = jsonObject.optString("text");

            if (s != null) {
                mContentView.setText(s);
            }

            String size = jsonObject.optString("size");


            // "XL" maps to 24 and "L" to 20. Any other value, including a missing key (an empty
            // string), maps to 16.
            if (size.equals("XL")) {
                mContentView.setTextSize(24);
            } else if (size.equals("L")) {
                mContentView.setTextSize(20);
            } else {
                mContentView.setTextSize(16);
            }

        } catch (Exception e) {
            // When the data is not valid JSON, the raw data string is shown at the default size.
            mContentView.setText(data);
            mContentView.setTextSize(16);
        }

        String title = chatItem.getSummary();
        // A non-null summary overrides the text set from the JSON or the fallback.
        if (title != null) {
            mContentView.setText(title);
        }

    }

    @Override
    public View getContent() {
        return mContentView;
    }
}
