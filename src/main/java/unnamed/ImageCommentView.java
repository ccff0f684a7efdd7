/*
 * Detail view for a comment that holds one image: a 90dp thumbnail of the first image in the
 * message text, plus a transparent target filling the rest of the row. bind calls the parent bind,
 * loads the thumbnail with Glide over a placeholder, and attaches the menu listener to the target.
 * The inner content creates both views and assigns them to the outer fields, so bind depends on
 * the constructor having run. onCopy and the image click parse the message text again in the same
 * way.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.chat.data.ChatImageListModel;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;

import zmcn.fenbedex.zm.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class ImageCommentView extends CommentDetailView {

    private ImageView imageView;
    /**
     * An empty view beside the image; in bind it gets the menu click listener, so a tap next to
     * the image opens the menu.
     */
    private View clickTarget;

    public ImageCommentView(@NonNull Context context) {
        super(context);
        ImageCommentContent content = new ImageCommentContent(context);
        setContentView(content);
    }

    @Override
    public void bind(ReplyComment comment, int position) {
        super.bind(comment, position);

        // A zero user id is filled with the current user's id, name and avatar on the author
        // object; a null author only gets a blank local model.
        WaUserInfoModel info = comment.author;
        if(info == null) {
            info = new WaUserInfoModel();
        }

        if(info.getUserId() == 0) {
            info.setUserId(AppSettings.getUid());
            info.setNickName(UserManager.getInstance().getDisplayName());
            info.setAvatar(UserManager.getInstance().getAvatarUrl());
        }

        ChatImageListModel imgModel = new ChatImageListModel(comment.message.text);
        String imgSrc = imgModel.getFirstSrc();

        // The placeholder replaces any earlier image before the load, and it stays shown when the
        // parsed source is empty.
        imageView.setImageResource(R.drawable.ic_default_image);
        if(!StringUtils.isEmpty(imgSrc)) {
            Glide.with(getContext())
                    .load(imgSrc)
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(imageView);
        }

        clickTarget.setOnClickListener(menuClickListener);
    }

    @Override
    protected void onCopy() {

        ChatImageListModel imgModel = new ChatImageListModel(comment.message.text);
        String imgSrc = imgModel.getFirstSrc();

        // Copies the first image source found by the same parse that bind uses.
        ClickGuard.copyToClipboard(getContext(), "图片", imgSrc);
    }

    class ImageCommentContent extends FrameLayout {

        private int imageSize;

        public ImageCommentContent(@NonNull Context context) {
            super(context);

            // A 90dp square that also sets the content height.
            imageSize = UiUtils.dpToPx(90);

            imageView = new ImageView(context);
            imageView.setOnClickListener(new DebouncedClickListener(true) {
                @Override
                public void onSafeClick(View v) {

                    // The current comment is read when the click happens, and the viewer opens at
                    // image index 0.
                    ChatImageListModel model = new ChatImageListModel(comment.message.text);

                    ShareManager.getInstance().showImageAt(model, 0);
                }
            });
            addView(imageView);

            clickTarget = new View(context);
            addView(clickTarget);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);

            // Example at 3x density with width 1080: the image is 270 by 270 and the target is 810
            // by 270.
            UiUtils.measureExact(imageView, imageSize , imageSize);
            UiUtils.measureExact(clickTarget, width - imageSize, imageSize);

            setMeasuredDimension(width, imageSize);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // The image sits at the left edge and the target starts right where the image ends.
            UiUtils.layoutAt(imageView, 0, 0);
            UiUtils.layoutAt(clickTarget, 0 + imageSize, 0);
        }
    }
}
