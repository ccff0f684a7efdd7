/*
 * Extends the text input with a square cover image on its right edge and exposes that image's URL.
 * The text and the image share the row through a 60dp right padding, which equals the 16dp margin
 * plus the 44dp image, so the text stops where the image begins.
 */
package cn.fenbedex.talkmoment.activity;

import unnamed.StringUtils;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;

import unnamed.ClickGuard;
import unnamed.UiUtils;

public class ImageTextInput extends InputView {
    private ImagePickView coverImage;
    private int imageSize;
    private int imageMargin;

    public ImageTextInput(@NonNull Context context, String hint) {
        super(context, hint);

        setBackgroundColor(Color.WHITE);
        // A 70dp minimum height leaves room around the 44dp image.
        minHeight = UiUtils.dpToPx(70);
        rightPadding = UiUtils.dpToPx(60);
        imageSize = UiUtils.dpToPx(44);
        imageMargin = UiUtils.dpToPx(16);

        coverImage = new ImagePickView(context);
        addView(coverImage);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        UiUtils.measureExact(coverImage, imageSize, imageSize);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        UiUtils.alignVertically(coverImage, this, getMeasuredWidth() - imageMargin - imageSize);
    }

    public void setImage(String imageUrl) {
        // An empty URL leaves any current image in place rather than clearing it.
        if (StringUtils.isEmpty(imageUrl))
            return;

        coverImage.loadImage(imageUrl, imageSize);
    }

    public String getCoverImgUrl() {
        return coverImage.getUrl();
    }
}
