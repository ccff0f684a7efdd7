/*
 * Shows an outgoing text message bubble in the chat list, built on WaChatBasicCard, which hosts
 * the view returned by getContent. setModel takes the display text out of the model's data string
 * and passes it to the inner RequestCardContent. That view sizes a background to the text and
 * keeps the bubble at least 44dp tall. When the avatar is enabled, loadAvatar reads the current
 * user's avatar from UserManager, checks again once a second until one exists, and loads it with
 * Glide as a circle.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.INoProGuard;
import cn.fenbedex.corelib.core.ui.ViewUtil;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CircleCropTransformation;
import com.bumptech.glide.Glide;
import unnamed.ImageLoadHelper;
import unnamed.ClickGuard;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import unnamed.UiUtils;
import unnamed.UserManager;

import zmcn.fenbedex.zm.R;

public class WaRequestCard extends WaChatBasicCard implements View.OnLongClickListener,INoProGuard {

    protected RequestCardContent mItem;

    /**
     * Starts false; only when it is true does setModel show mAvatar and start loadAvatar.
     */
    private boolean mShowAvatar=false;

    public WaRequestCard(Context context) {
        super(context, "request");

        mItem = new RequestCardContent(context);

    }

    @Override
    public ViewGroup getContent() {
        return mItem;
    }

    @Override
    public void setModel(ChatListModel model) {
        super.setModel(model);
        // mIsSameModel is checked after super.setModel, so when it is set the text and avatar from
        // the previous bind are kept and nothing is parsed again.
        if (mIsSameModel) {
            return;
        }

        String content = model.getData();
        // JSON data carries its text under "text", and any other string is shown as is. A parse
        // error or a missing "text" key shows empty text.
        if(ClickGuard.isJson(content)){
            try {
                JSONObject object = new JSONObject(content);
                mItem.setText(object.getString("text"));
            } catch (JSONException e) {
                mItem.setText("");
            }
        }else {
            mItem.setText(content);
        }

        if (mShowAvatar) {
            mAvatar.setVisibility(VISIBLE);
            loadAvatar();
        }
    }

    private void loadAvatar() {
        String avatar = UserManager.getInstance().getAvatar();
        if (avatar.isEmpty()) {
            // Retry until the current user's avatar is available
            TalkUiManager.getInstance().postDelayed(new BaseTask() {
                @Override
                public void execute() {
                    loadAvatar();
                }
            }, 1000);
            return;
        }

        // Checked only once an avatar URL exists, right before Glide.with, since Glide rejects a
        // load for a destroyed activity; when the check fails, the load is dropped and not
        // retried.
        if (ClickGuard.isContextDestroyed(getContext())) {
            return;
        }
        // DiskCacheStrategy.ALL caches both the source and the transformed image; the circle crop
        // uses mAvatarSize.
        Glide
                .with(getContext())
                .load(avatar)
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .transform(new CircleCropTransformation(WaApplication.appContext, mAvatarSize))
                )
                .into(mAvatar.avatarImage)
        ;
    }

    @Override
    public void release() {
        // Only the avatar image is cleared; the text in mItem stays.
        ImageLoadHelper.clearImage(mAvatar);
    }

    public void copy(){
        // Copies the displayed text with leading and trailing whitespace trimmed, then shows a
        // dark toast confirming the copy.
        ClipboardManager clipboardManager = (ClipboardManager) this.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setText(mItem.textView.getText().toString().trim());
        TalkUiManager.getInstance().showDarkToast("复制成功");
    }

    public String getText(){
       return mItem.getText();
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }
    class RequestCardContent extends FrameLayout {

        Drawable backgroundDrawable=getResources().getDrawable(R.drawable.chat_request_right_card_bg);

        View backgroundView;
        TextView textView;

        public RequestCardContent(Context context) {
            super(context);

            backgroundView = new View(context);
            backgroundView.setBackgroundDrawable(backgroundDrawable);
            addView(backgroundView);

            textView = new TextView(context);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setTextSize(getSize(R.dimen.lv_item_text));
            textView.setTextColor(getColor(R.color.lv_item_title));
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setIncludeFontPadding(false);
            textView.setPadding(mPaddingX,mPaddingY,mPaddingX,mPaddingY);
            addView(textView);

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The text is measured with at most the width the parent offers, so short text gives a
            // narrow bubble and long text wraps inside that width.
            int width = MeasureSpec.getSize(widthMeasureSpec);


            int contentWidth = width;
            textView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST), -2);

            int measuredWidth = textView.getMeasuredWidth();
            // Height is the text height or 44dp, whichever is larger, and the background is sized
            // to exactly this box so it covers the whole bubble.
            int measuredHeight = Math.max(textView.getMeasuredHeight(), ViewUtil.dpToPx(getContext(), 44));
            UiUtils.measureExact(backgroundView, measuredWidth, measuredHeight);


            setMeasuredDimension(measuredWidth, measuredHeight);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // The text is centred vertically: at density 3 a 44dp bubble is 132px, so a 60px-tall
            // line sits (132 - 60) / 2 = 36px from the top.
            UiUtils.layoutAt(textView, 0, (this.getMeasuredHeight() - textView.getMeasuredHeight()) / 2);
            UiUtils.layoutAt(backgroundView, 0, 0);
        }

        public void setText(String text){
            textView.setText(text);
            textView.requestLayout();
        }

        public String getText(){
           return (String)textView.getText();
        }
    }
}
