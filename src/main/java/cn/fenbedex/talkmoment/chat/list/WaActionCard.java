/*
 * Draws a chat list card with a grey description and a theme-coloured action label side by side on
 * a background centred in the row. Both texts come from the model's extra data as a pair, and a
 * tap reports event code 13 with this card to the list bridge. startLoading swaps the label for a
 * loading text and blocks taps until stopLoading restores the label from the current model.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

/******************************************************
 * Usage : 这张卡片是用来进行Action的，显示一段说明文字和一个可点击的操作文字
 ******************************************************/

public class WaActionCard extends WaChatBasicCard {
    private View mBg;
    private TextView mDescText;
    private TextView mActionText;

    /**
     * Both paddings are converted to pixels once, when the card is constructed.
     */
    private int mSidePadding = UiUtils.dpToPx(12);
    private int mTopPadding = UiUtils.dpToPx(4);

    /**
     * While true, taps are ignored and updateText keeps the loading label instead of the pair's
     * second text.
     */
    private boolean mIsLoading;

    public WaActionCard(Context context) {
        super(context, "action");

        mBg = new View(context);
        mBg.setBackgroundResource(R.drawable.action_card_bg);
        addView(mBg);

        mDescText = new TextView(context);
        mDescText.setTextSize(12);
        mDescText.setTextColor(0xff808080);
        addView(mDescText);

        mActionText = new TextView(context);
        mActionText.setTextSize(12);
        mActionText.setTextColor(UiUtils.getColorCompat(R.color.theme_color));
        addView(mActionText);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsLoading) {
                    return;
                }

                mListBridge.onAction(13, WaActionCard.this);
            }
        });
    }

    @Override
    protected void onModelChanged(ChatListModel model) {

    }

    @Override
    public void setModel(ChatListModel model) {
        super.setModel(model);
        updateText(model);
    }

    private void updateText(ChatListModel mModel) {
        // The extra data must be a Pair of CharSequence: first is the description, second the
        // action label.
        Pair<CharSequence, CharSequence> texts = (Pair<CharSequence, CharSequence>) mModel.getExtraData();
        mDescText.setText(texts.first);
        mDescText.requestLayout();

        if (!mIsLoading) {
            mActionText.setText(texts.second);
            mActionText.requestLayout();
        }
    }

    @Override
    public ViewGroup getContent() {
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // A spec of 0 is UNSPECIFIED with size 0, so both texts take their natural size whatever
        // the row width.
        mDescText.measure(0, 0);
        mActionText.measure(0, 0);

        // Example at density 2: a 200px description and a 100px label with 24px side padding give
        // a 348px-wide background; a 34px taller text and 8px top padding make it 50px high and
        // the card 66px.
        int bgWidth = mDescText.getMeasuredWidth() + mActionText.getMeasuredWidth() + mSidePadding * 2;
        int bgHeight = Math.max(mDescText.getMeasuredHeight(), mActionText.getMeasuredHeight()) + mTopPadding * 2;
        UiUtils.measureExact(mBg, bgWidth, bgHeight);

        setMeasuredDimension(w, bgHeight + mTopPadding * 2);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The background is centred horizontally and mTopPadding below the top, so the extra 2 *
        // mTopPadding in the card height leaves equal margins above and below it.
        UiUtils.layoutAt(mBg, (getMeasuredWidth() - mBg.getMeasuredWidth()) / 2, mTopPadding);

        int descLeft = mBg.getLeft() + mSidePadding;
        // Texts are centred on the card height, which is also the background's centre: (66 - 34) /
        // 2 = 16px in the example. The action label starts right where the description ends.
        UiUtils.layoutAt(mDescText, descLeft, (getMeasuredHeight() - mDescText.getMeasuredHeight()) / 2);

        UiUtils.layoutAt(mActionText, descLeft + mDescText.getMeasuredWidth(), (getMeasuredHeight() - mActionText.getMeasuredHeight()) / 2);
    }

    /**
     * mIsLoading stops later setModel calls from overwriting this text through updateText.
     */
    public void startLoading() {
        mActionText.setText("正在加载中...");
        mIsLoading = true;
    }

    public void stopLoading() {
        // The flag must be cleared before updateText, or updateText would skip restoring the
        // action label.
        mIsLoading = false;
        updateText(mModel);
    }
}
