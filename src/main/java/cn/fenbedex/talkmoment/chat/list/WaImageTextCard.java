/*
 * Shows a tappable image-and-text chat card: setModel reads the title, subtitle, image URL and
 * jump target from the model's JSON, and the inner container draws the image on the left with both
 * text lines stacked beside it. The container creates the image and text views and assigns them to
 * the outer card's fields, so those fields are only usable once the constructor has built it. A
 * click opens the last stored jump target through TalkUiManager and is ignored if either the key
 * or the type is empty.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.INoProGuard;
import cn.fenbedex.talkmoment.TalkUiManager;

import org.json.JSONException;
import org.json.JSONObject;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.ClickGuard;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import unnamed.StringUtils;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

/**
 * img + text
 */

public class WaImageTextCard extends WaChatBasicCard implements INoProGuard {
    protected ImageView mImage;
    protected TextView mTitle;
    protected TextView mSubTitle;

    private WaImageTextCard.ImageTextContainer mContentView;
    private Drawable mBg;
    private String mJumpKey;
    private String mJumpType;

    public WaImageTextCard(Context context) {
        super(context, "image_text");
        mContentView = new ImageTextContainer(context);
    }

    @Override
    public ViewGroup getContent() {
        return this.mContentView;
    }

    @Override
    public void setModel(ChatListModel model) {
        super.setModel(model);
        // Prefers the already parsed data model and only parses the raw data string when none is
        // present.
        JSONObject jsonObject = (JSONObject) model.getDataModel();
        if (jsonObject == null) {
            try {
                jsonObject = new JSONObject(model.getData());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A missing or unparsable payload leaves the previous title, image and jump target in
        // place.
        if (jsonObject == null) {
            return;
        }

        // optString yields an empty string for absent keys, so missing fields blank the text
        // instead of throwing.
        mTitle.setText(jsonObject.optString("title"));
        mSubTitle.setText(jsonObject.optString("sub_title"));

        // 加载图片
        String url = jsonObject.optString("url");
        Glide.with(getContext())
                .load(url)
                .apply(new RequestOptions().centerCrop().diskCacheStrategy(
                        DiskCacheStrategy.ALL))
                .into(mImage);

        mJumpKey = jsonObject.optString("jump_key");
        mJumpType = jsonObject.optString("jump_type");
        // Activity links are reduced to their id and forced to the activity type; for example
        // "page/activity.html?id=42" becomes key "42" with type "activity".
        if (mJumpKey.contains("activity.html?id=")) {
            String jump = "activity.html?id=";
            mJumpKey = mJumpKey.substring(mJumpKey.indexOf(jump) + jump.length());
            mJumpType = "activity";
        }
    }

    public void setContentBg(Drawable bg) {
        this.mBg = bg;
        // Replaces the default rounded background that the container set during construction.
        this.mContentView.setBackground(this.mBg);
    }

    class ImageTextContainer extends FrameLayout {

        final int width = UiUtils.dpToPxRounded(252);
        final int height = UiUtils.dpToPxRounded(90);

        public ImageTextContainer(final Context context) {
            super(context);

            mTitle = new TextView(context);
            mTitle.setTextSize(16);
            mTitle.setTextColor(0xff424242);
            mTitle.setMaxLines(2);
            mTitle.setEllipsize(TextUtils.TruncateAt.END);
            this.addView(mTitle);

            mSubTitle = new TextView(context);
            mSubTitle.setTextColor(0xff666666);
            mSubTitle.setTextSize(13);
            mSubTitle.setSingleLine();
            mSubTitle.setEllipsize(TextUtils.TruncateAt.END);
            this.addView(mSubTitle);

            mImage = new ImageView(context);
            mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mImage.setBackgroundColor(Color.LTGRAY);
            this.addView(mImage);

            // The container is built inside the outer constructor before any setContentBg call, so
            // this always installs the default rounded white drawable.
            if (mBg == null) {
                mBg = getResources().getDrawable(R.drawable.radius_ffffff_6);
            }

            this.setBackground(mBg);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rapid repeat taps are dropped before the jump target is checked.
                    if (ClickGuard.isFastClick()) {
                        return;
                    }
                    if (StringUtils.isEmpty(mJumpKey) || StringUtils.isEmpty(mJumpType)) {
                        return;
                    }

                    TalkUiManager
                            .getInstance().openByType(context, mJumpType, mJumpKey);
                }
            });
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);

            int paddingX = UiUtils.dpToPxRounded(12);
            int paddingX2 = UiUtils.dpToPxRounded(8);
            int height = this.height;
            int imageWidth = UiUtils.dpToPxRounded(66);

            UiUtils.measureSquare(mImage, imageWidth);
            // Text width is what remains after the 66 dp image, 12 dp on each side and the 8 dp
            // gap; for a 252 dp wide spec that leaves 252 - 66 - 24 - 8 = 154 dp.
            int w = width - mImage.getMeasuredWidth() - paddingX * 2 - paddingX2;

            // Passing 0 as the height spec means UNSPECIFIED, so the title may take up to its
            // two-line limit and the subtitle one line.
            mTitle.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
            mSubTitle.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);

            // The card height is fixed at 90 dp, whatever the text measures.
            this.setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // The image sits 12 dp from the left edge, matching the left padding reserved in
            // onMeasure.
            UiUtils.alignVertically(mImage, this, UiUtils.dpToPxRounded(12));

            int textHeight = mTitle.getMeasuredHeight() + mSubTitle.getMeasuredHeight() + UiUtils.dpToPxRounded(4);
            int x = mImage.getRight() + UiUtils.dpToPxRounded(8);
            // Centers the title, the 4 dp gap and the subtitle as one block within the fixed
            // height.
            int y = (this.getMeasuredHeight() - textHeight) / 2;
            UiUtils.layoutAt(mTitle, x, y);
            // The subtitle shares the title's left edge and starts 4 dp below it, the same gap
            // counted in textHeight.
            UiUtils.layoutAt(mSubTitle, mTitle.getLeft(), mTitle.getBottom() + UiUtils.dpToPxRounded(4));
        }
    }
}
