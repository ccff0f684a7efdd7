/*
 * Renders a text board: bold centred text over a background colour and an optional image, in a
 * fixed 240dp-tall box. setModel reads the text and colours from the item's JSON data, falls back
 * to plain black text on transparent, and lets a non-null summary replace the text. An InputFilter
 * on the text view measures each would-be result in the hidden measureView, stepping the font down
 * from 28 to 22, 20 and 18 until it fits. Beyond that, an editing board rejects the change with a
 * toast while a display board trims the inserted text; text is only set once the view has a
 * measured width.
 */
package cn.fenbedex.talkmoment.group.combination;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.chat.ChatItem;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;
import cn.fenbedex.talkmoment.home.user.ugc.WaEditUGCView;
import cn.fenbedex.talkmoment.widget.WaAutoLinkTextView;

import org.json.JSONObject;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.ClickGuard;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import unnamed.StringUtils;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaGroupStreamCombinationTextBoardCard extends WaGroupStreamCombinationBasicCard{
    /**
     * Fixed board height in pixels, shared by measuring, the fit checks in the filter and both
     * visible children.
     */
    private static final int TEXT_BOARD_HEIGHT = UiUtils.dpToPxRounded( 240);



    protected TextBoardContentView mContentView;


    public WaGroupStreamCombinationTextBoardCard(Context context) {
        super(context);

        mContentView = new TextBoardContentView(context);
        addView(mContentView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // The content view sizes itself to TEXT_BOARD_HEIGHT, so the card is that height plus
        // mGap.
        UiUtils.measureExact(mContentView, width, 0);
        int contentHeight = mContentView.getMeasuredHeight();

        // 加上间隔
        contentHeight += mGap;


        setMeasuredDimension(width, contentHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(mContentView, 0, 0);
    }


    /**
     * Returns an EditText when this card is a WaEditUGCView.WaEditBoardArea, and a
     * WaAutoLinkTextView otherwise.
     */
    public TextView getEditText(){
        return mContentView.textView;
    }

    // 基本项，直接显示内部文字
    @Override
    public void setModel(ChatListModel model) {
        super.setModel(model);

        ChatItem item = (ChatItem) model.getModel();

        String data = item.getData();

        try {
            // Expected keys are text, text_color, bg_color and bg_url; optString returns an empty
            // string for a missing key, and Color.parseColor throws on a missing or malformed
            // colour, which sends control to the catch branch.
            JSONObject object = new JSONObject(data);
            String text = object.optString("text");

            if (text != null) {
                mContentView.setText(text);
            }

            String textColor = object.optString("text_color");
            String bgColor = object.optString("bg_color");
            String bgUrl = object.optString("bg_url");

            mContentView.bindTheme(Color.parseColor(textColor), Color.parseColor(bgColor), bgUrl);

        } catch (Exception e) {


            // The fallback treats the raw data as plain text at 16sp, black on transparent with no
            // image, overwriting any text already set above.
            mContentView.setText(data);
            mContentView.setTextSize(16);
            mContentView.bindTheme(UiUtils.getColorCompat( R.color.c_text_black), Color.TRANSPARENT, null);
        }

        String summary = item.getSummary();
        // A non-null summary wins over both branches above.
        if (summary != null) {
            mContentView.setText(summary);
        }
    }

    /**
     * The colour strings go straight to Color.parseColor, which throws for ones it cannot parse;
     * nothing here catches it.
     */
    public void setTheme(String textColor, String bgColor, String  bgUrl){
        mContentView.bindTheme(Color.parseColor(textColor), Color.parseColor(bgColor), bgUrl);
    }

    public void setText(String text){
        mContentView.setText(text);
    }

    @Override
    public View getContent() {
        return mContentView;
    }


    /**
     * Stacks the background image, the hidden measuring view and the text view at the origin;
     * children draw in the order they were added, so the text sits above the background.
     */
    public class TextBoardContentView extends ViewGroup {
        private TextView textView;
        private ImageView backgroundImage;

        //hack: 用于计算字体适配的尺寸
        private TextView measureView;

        public TextBoardContentView(Context context) {
            super(context);

            backgroundImage = new ImageView(context);
            backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(backgroundImage);

            // The editing subclass gets an editable field with a hint; every other board uses a
            // link-aware text view.
            if(WaGroupStreamCombinationTextBoardCard.this instanceof WaEditUGCView.WaEditBoardArea){
                textView = new EditText(context);
                textView.setHint("说点什么呢");

            }else{
                textView = new WaAutoLinkTextView(context);
            }


            textView.getPaint().setFakeBoldText(true);
            textView.setBackground(null);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setTextSize(28);
            textView.setGravity(Gravity.CENTER);
            textView.setIncludeFontPadding(false);
            textView.setTextColor(UiUtils.getColorCompat( R.color.c_text_black));
            textView.setPadding(UiUtils.dpToPxRounded( 32), UiUtils.dpToPxRounded( 57), UiUtils.dpToPxRounded( 32),
                    UiUtils.dpToPxRounded( 57));
            textView.setLineSpacing(0, 1.2f);

            // Shares textView's size, padding, gravity and line spacing (but not its fake bold),
            // and is only ever measured, inside the filter below.
            measureView = new TextView(context);
            measureView.setEllipsize(TextUtils.TruncateAt.END);
            measureView.setTextSize(28);
            measureView.setGravity(Gravity.CENTER);
            measureView.setIncludeFontPadding(false);
            measureView.setTextColor(UiUtils.getColorCompat( R.color.c_text_black));
            measureView.setPadding(UiUtils.dpToPxRounded( 32), UiUtils.dpToPxRounded( 57), UiUtils.dpToPxRounded( 32),
                    UiUtils.dpToPxRounded( 57));
            measureView.setLineSpacing(0, 1.2f);
            addView(measureView);



            // Runs on every text change, including setText, before the text is stored.
            textView.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end,
                        Spanned dest, int dstart, int dend) {




                    // The full text as it would read after the edit: the text before the change,
                    // the new piece, then the text after it.
                    String combinationString = dest.subSequence(0, dstart).toString() + source.subSequence(start,
                            end).toString()
                            + dest.subSequence(dend,dest.length()).toString();


                    measureView.setText(combinationString);
                    measureView.setTextSize(28);
                    // The width is this content view's measured width; the height spec 0 is
                    // UNSPECIFIED, so the measured height is the text's natural height.
                    measureView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(),
                            MeasureSpec.EXACTLY),
                            0);

                    if (measureView.getMeasuredHeight() <= TEXT_BOARD_HEIGHT) {
                        textView.setTextSize(28);

                        // Returning null accepts the source unchanged; the size just chosen is
                        // also set on the real text view.
                        return null;
                    }

                    // The same test runs at 22, 20 and 18, each smaller size tried only when the
                    // previous one overflowed.
                    measureView.setTextSize(22);
                    measureView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(),
                            MeasureSpec.EXACTLY),
                            0);

                    if (measureView.getMeasuredHeight() <= TEXT_BOARD_HEIGHT) {
                        textView.setTextSize(22);

                        return null;
                    }

                    measureView.setTextSize(20);
                    measureView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(),
                            MeasureSpec.EXACTLY),
                            0);
                    if (measureView.getMeasuredHeight() <= TEXT_BOARD_HEIGHT) {
                        textView.setTextSize(20);

                        return null;
                    }

                    measureView.setTextSize(18);
                    measureView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(),
                            MeasureSpec.EXACTLY),
                            0);
                    if (measureView.getMeasuredHeight() <= TEXT_BOARD_HEIGHT) {
                        textView.setTextSize(18);

                        return null;
                    }

                    if(WaGroupStreamCombinationTextBoardCard.this instanceof WaEditUGCView.WaEditBoardArea){

                        TalkUiManager.getInstance().showRedToast("文字太长啦，显示不下啦");

                        // Returning the replaced span of dest keeps the old text, so the edit is
                        // dropped.
                        return dest.subSequence(dstart, dend);


                    }

                    // Display boards keep size 18 and drop trailing characters of the inserted
                    // piece one at a time, re-measuring at 18 each time, until the whole text
                    // fits; the trimmed piece is what gets inserted.
                    textView.setTextSize(18);
                    CharSequence left = source.subSequence(start, end);
                    while (measureView.getMeasuredHeight() > TEXT_BOARD_HEIGHT) {

                        left = left.subSequence(0, left.length() - 1);
                        measureView.setText(dest.subSequence(0, dstart).toString() + left.toString() + dest.subSequence
                                (dend, dest.length()).toString());
                        measureView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(),
                                MeasureSpec.EXACTLY), 0);
                    }

                    return left;
                }
            }});
            addView(textView);

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);

            // Both the text and the background are forced to full width by TEXT_BOARD_HEIGHT, so
            // the board's height is that constant.
            UiUtils.measureExact(textView, width, TEXT_BOARD_HEIGHT);

            UiUtils.measureExact(backgroundImage, width, TEXT_BOARD_HEIGHT);

            setMeasuredDimension(width, textView.getMeasuredHeight());


        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(backgroundImage, 0, 0);
            UiUtils.layoutAt(textView, 0, 0);
        }

        public void setText(final String text){
            // The filter measures against this view's width, so text set before the first measure
            // would be fitted to zero width; the call re-posts itself every 50ms until a width
            // exists.
            if(getMeasuredWidth() == 0){
                // 在第一次没有宽度时，把设置真正的初始text延迟，防止出现不正确的大小
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setText(text);
                    }
                }, 50);

            }else{

                // 这里不用setTextSize，因为外面已经控制了
                textView.setText(text);

                // On the editing board the new text ends up fully selected; the cast holds because
                // that board was built with an EditText.
                if (WaGroupStreamCombinationTextBoardCard.this instanceof WaEditUGCView.WaEditBoardArea) {
                    ((EditText) textView).setSelection(0, text.length());
                    return;
                }
            }
        }

        public void bindTheme(int textColor, int bgColor, String imageUrl) {

            setBackgroundColor(bgColor);
            textView.setTextColor(textColor);
            // The mask keeps the colour's RGB and ANDs its alpha with 0x88, so an opaque
            // 0xFF333333 becomes a half-transparent 0x88333333 hint.
            textView.setHintTextColor(textColor & 0x88FFFFFF);

            // An empty URL clears the image, so a reused board shows only its background colour.
            if (!StringUtils.isEmpty(imageUrl)) {
                RequestOptions requestOptions = new RequestOptions();
                requestOptions.diskCacheStrategy(DiskCacheStrategy.RESOURCE);
                requestOptions.centerCrop();

                // Glide.with rejects a destroyed activity, so the load is skipped then and the
                // previous image stays in place.
                if(ClickGuard.isContextDestroyed(getContext())){
                    return;
                }

                Glide.with(getContext()).load(imageUrl)
                        .apply(requestOptions)
                        .into(backgroundImage);

            }else{
                backgroundImage.setImageDrawable(null);

            }

        }

        /**
         * Overrides the filter's size choice until the next filtered change sets it again.
         */
        public void setTextSize(int size){
            textView.setTextSize(size);
        }
    }
}
