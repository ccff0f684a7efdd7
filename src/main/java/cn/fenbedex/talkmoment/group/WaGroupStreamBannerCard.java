/*
 * Shows one banner image in a group stream card whose height follows a fixed ratio of its width,
 * and sends taps to TalkUiManager.openByType. setModel parses the card's JSON on every bind, sets
 * the click handler and starts the image load; release clears the image.
 */
package cn.fenbedex.talkmoment.group;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.talkmoment.TalkUiManager;
import unnamed.DebouncedClickListener;
import unnamed.ImageLoadHelper;
import unnamed.UiUtils;

public class WaGroupStreamBannerCard extends WaGroupStreamBasicCard {

    private ImageView mBannerView;

    public WaGroupStreamBannerCard(Context context) {
        super(context, 2);

        setBackgroundColor(0x8000000);

        mBannerView = new ImageView(context);
        addView(mBannerView);

    }

    @Override
    public void setModel(GroupCardData data) {
        try {
            // jump_type and jump_key are required, so a missing key throws JSONException and the
            // catch removes the click handler and image from an earlier bind; url is optional and
            // becomes an empty string when absent.
            JSONObject obj = new JSONObject(data.getJsonData());
            final String jumpType = obj.getString("jump_type");
            final String jumpKey = obj.getString("jump_key");
            final String url = obj.optString("url");


            mBannerView.setOnClickListener(new DebouncedClickListener(true) {
                @Override
                public void onSafeClick(View v) {
                    TalkUiManager.getInstance().openByType(getContext(), jumpType, jumpKey);
                }
            });


            ImageLoadHelper.loadImageWithPlaceholder(mBannerView, url);

        } catch (JSONException e) {
            mBannerView.setOnClickListener(null);
            ImageLoadHelper.clearImage(mBannerView);
        }

    }

    @Override
    public void release() {
        super.release();
        // 释放图片资源
        ImageLoadHelper.clearImage(mBannerView);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Image height is width × 80 / 360, so a 1080 px width gives round(240.0) = 240 px, and
        // the card adds 12 dp below it.
        int height = Math.round(width * 80f / 360);
        UiUtils.measureExact(mBannerView, width, height);
        setMeasuredDimension(width, height + UiUtils.dpToPx(12));
    }


}
