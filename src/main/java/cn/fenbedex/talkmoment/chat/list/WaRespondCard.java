/*
 * Shows a reply card in the chat list: a quote mark, a small round avatar and a name on one row,
 * then a quoted text, a divider and the answer. setModel parses the model's JSON into name, text,
 * answer and avatar fields, loads the avatar with Glide and fills the text views. The inner
 * RespondCardContent creates those views. It reads the same fields again when measuring, to choose
 * between a narrow and a wide card.
 */
package cn.fenbedex.talkmoment.chat.list;

import unnamed.StringUtils;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.WaApplication;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CircleCropTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import unnamed.ImageLoadHelper;
import unnamed.ImageOverlayView;
import unnamed.ClickGuard;
import com.bumptech.glide.request.RequestOptions;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaRespondCard extends WaChatBasicCard implements View.OnLongClickListener {

    /**
     * The views declared here are created in RespondCardContent's constructor, so they are null
     * until the outer constructor has built mCardContent.
     */
    private ImageOverlayView mQuote;
    private String mName = "";
    private String mSummary = "";
    private String mComment = "";
    private String mAvatar;
    private ImageView mAvatarView;
    private TextView mEggNameView;
    private TextView mSummaryView;
    private TextView mCommentText;

    /**
     * Set to 48dp by RespondCardContent and subtracted from both width dimensions, so the card is
     * always that much narrower than the resource values.
     */
    private int mRightPadding;

    private RespondCardContent mCardContent;

    public WaRespondCard(Context context) {
        super(context, "response");

        mCardContent = new RespondCardContent(context);
        mCardContent.setOnLongClickListener(this);
    }

    @Override
    public ViewGroup getContent() {
        return mCardContent;
    }

    @Override
    public void setModel(ChatListModel model) {
        super.setModel(model);

        // getString throws on a missing key, so fields read before the failing key are updated and
        // the later ones stay empty.
        mName = "";
        mSummary = "";
        mComment = "";
        mAvatar = null;
        try {
            JSONObject content = new JSONObject(model.getData());
            mName = content.getString("name");
            mSummary = content.getString("text");
            mComment = content.getString("answer");
            mAvatar = content.getString("avatar");
        } catch (JSONException e) {
        }

        // Returning here skips the Glide load and also every text update below, so the views keep
        // the previous bind's text.
        if (ClickGuard.isContextDestroyed(getContext())) {
            return;
        }

        Glide.with(getContext())
                .load(mAvatar)
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .transform(new CircleCropTransformation(WaApplication.appContext, mAvatarSize))
                )
                .into(mAvatarView);
        // Summaries longer than 140 characters are cut and followed by "...": a 200-character text
        // becomes its first 140 characters plus three dots, 143 in all.
        int maxLength = 140;
        if (mSummary != null && mSummary.length() > maxLength) {
            mSummary = mSummary.substring(0, maxLength) + "...";
        }
        mSummaryView.setText(mSummary);

        // An answer that is itself JSON is shown as the image placeholder "[图片]" instead of its
        // raw text.
        if (ClickGuard.isJson(mComment)) {
            mCommentText.setText("[图片]");
        } else {
            mCommentText.setText(mComment);
        }

        if (!StringUtils.isBlank(mName)) {
            mEggNameView.setText(mName);
        } else {
            mEggNameView.setText("");
        }
    }

    @Override
    public void release() {
        ImageLoadHelper.clearImage(mAvatarView);
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes long presses on the card content, which the constructor
        // registers this card to receive.
        return true;
    }

    class RespondCardContent extends FrameLayout {

        private View backgroundView;
        private View dividerView;
        private int dividerHeight;
        private int contentPadding;
        private int maxContentWidth;
        private int minContentWidth;

        public RespondCardContent(@NonNull Context context) {
            super(context);

            mRightPadding = UiUtils.dpToPx(48);
            contentPadding = UiUtils.dpToPx(16);
            maxContentWidth = getSize(R.dimen.lv_item_content_max_width) - mRightPadding;
            minContentWidth = getSize(R.dimen.lv_item_content_min_width) - mRightPadding;
            dividerHeight = getSize(R.dimen.lv_item_divider_height);

            backgroundView = new View(context);
            // Views are added background first, so it draws beneath the quote, avatar and text
            // views.
            backgroundView.setBackgroundResource(R.drawable.chat_text_right_card_bg);
            addView(backgroundView);

            mQuote = new ImageOverlayView(context);
            mQuote.setImageResource(R.drawable.quote);
            addView(mQuote);

            mAvatarView = new ImageView(context);
            addView(mAvatarView);

            mEggNameView = new TextView(context);
            mEggNameView.setTextSize(10);
            mEggNameView.setTextColor(getColor(R.color.lv_item_title));
            mEggNameView.setEllipsize(TextUtils.TruncateAt.END);
            mEggNameView.setPadding(UiUtils.dpToPx(4),0,0,0);
            addView(mEggNameView);

            mSummaryView = new TextView(context);
            mSummaryView.setTextColor(getColor(R.color.lv_item_title));
            mSummaryView.setTextSize(getSize(R.dimen.lv_item_src));
            // The summary gets an extra mPadding on each side, so it is indented relative to the
            // answer text.
            mSummaryView.setPadding(mPaddingX + mPadding, mPaddingY / 2, mPaddingX + mPadding, mPaddingY);
            addView(mSummaryView);

            dividerView = new View(context);
            dividerView.setBackgroundColor(getColor(R.color.lv_respond_divider));
            addView(dividerView);

            mCommentText = new TextView(context);
            mCommentText.setTextSize(getSize(R.dimen.lv_item_title));
            mCommentText.setTextColor(getColor(R.color.lv_item_title));
            mCommentText.setPadding(mPaddingX, mPaddingY, mPaddingX, mPaddingY);
            addView(mCommentText);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            // Short summary and comment use the narrower card
            int contentWidth = maxContentWidth;
            // This uses the summary after truncation: with a summary "hi" and an answer "ok", both
            // are under 5 characters, so the narrower minContentWidth applies; either field at 5
            // or more characters selects the max width.
            if (mSummary.length() < 5 && mComment.length() < 5) {
                contentWidth = minContentWidth;
            }

            mSummaryView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mCommentText.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // The divider spans the content width minus mPaddingX on each side, matching the inset
            // it is laid out at.
            UiUtils.measureExact(dividerView, contentWidth - mPaddingX * 2, dividerHeight);

            UiUtils.measureExact(mQuote, contentPadding, contentPadding);
            UiUtils.measureExact(mAvatarView, contentPadding, contentPadding);
            // The name width is contentWidth less 2 × mPaddingX, 16dp and 2 × mPadding, measured
            // exactly.
            mEggNameView.measure(MeasureSpec.makeMeasureSpec(contentWidth - mPaddingX * 2 - (contentPadding + mPadding * 2), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            // Height stacks the top padding, name row, summary, divider and answer; no separate
            // bottom padding is added, because the text views carry their own.
            int height = mPaddingY + mEggNameView.getMeasuredHeight() + mSummaryView.getMeasuredHeight() + mCommentText.getMeasuredHeight() + dividerView.getMeasuredHeight();

            UiUtils.measureExact(backgroundView, contentWidth, height);
            setMeasuredDimension(contentWidth, height + 0);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

            int x = mPaddingX;
            int y = mPaddingY;
            // The quote and avatar are centred on the name row: a 60px name line and 16dp = 48px
            // icons at density 3 give y1 = mPaddingY + 6.
            int y1 = mPaddingY + (mEggNameView.getMeasuredHeight() - mQuote.getMeasuredHeight()) / 2;
            UiUtils.layoutAt(mQuote, x, y1);

            x = x + mQuote.getMeasuredWidth();
            UiUtils.layoutAt(mAvatarView, x, y1);

            UiUtils.layoutAt(mEggNameView, x + mAvatarView.getMeasuredWidth(), y);


            x = 0;
            y = y + mEggNameView.getMeasuredHeight();
            // The summary and answer start at x = 0 and span the full width; their own padding
            // provides the inset.
            UiUtils.layoutAt(mSummaryView, x, y);

            UiUtils.layoutAt(dividerView, mPaddingX, y + mSummaryView.getMeasuredHeight());

            x = 0;
            y = y + mSummaryView.getMeasuredHeight() + dividerView.getMeasuredHeight();
            UiUtils.layoutAt(mCommentText, x, y);

            UiUtils.layoutAt(backgroundView, 0, 0);
        }
    }
}
