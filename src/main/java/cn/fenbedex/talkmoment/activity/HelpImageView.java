/*
 * Banner that shows a remotely loaded help image, padded by the default padding, and opens a
 * GroupNotificationDetailView for a fixed id through TalkUiManager when the image is tapped.
 */
package cn.fenbedex.talkmoment.activity;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationDetailView;

import unnamed.UiUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class HelpImageView extends FrameLayout {

    private ImageView imageView;
    public HelpImageView(@NonNull Context context) {
        super(context);

        imageView = new ImageView(context);

        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupNotificationDetailView view = new GroupNotificationDetailView(getContext(), 75364825L, false);
                TalkUiManager.getInstance().showView(view);
            }
        });

        addView(imageView);
        // DATA caches the downloaded source bytes on disk, so later loads skip the network but
        // still decode and resize the image.
        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA);
        Glide.with(context).load("http://resource.assets.example/excitation_help.png").apply(options).into(imageView);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int maxWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int imageWidth = maxWidth - UiUtils.getDefaultPadding() * 2;
        // Keeps a 21:5 aspect ratio. A 1080 px width with 48 px padding leaves 984 px, and
        // round(984 * 5 / 21) gives 234 px. The total height is then 234 + 96 = 330.
        int imageHeight = Math.round(imageWidth * 5.0f / 21.0f);

        UiUtils.measureExact(imageView, imageWidth, imageHeight);
        setMeasuredDimension(maxWidth, imageHeight + UiUtils.getDefaultPadding() * 2);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Centring in the padded height leaves equal padding above and below the image.
        UiUtils.centerIn(imageView, this);
    }
}
