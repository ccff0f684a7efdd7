/*
 * Row view that shows the author's name, then a colon, then a 90dp thumbnail of the first image
 * found in the comment's message text. The constructor builds the inner content, and that content
 * creates and assigns the outer textView, imageView and divider fields, so setCommentModel depends
 * on the constructor having run. setCommentModel builds the name text, shows the placeholder
 * drawable and starts a Glide load. onCopy and the image click parse the same message text again
 * to get the image source. releaseImage clears the thumbnail.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.chat.data.ChatImageListModel;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;

import zmcn.fenbedex.zm.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class ImageAndTextView extends CommentRowView {

    /**
     * These three fields are assigned inside the ImageAndTextContent constructor, not in this
     * class's own constructor.
     */
    private ImageView imageView;
    private TextView textView;

    /**
     * Fills the width left over after the text and the image, and gets the menu click listener, so
     * a tap on the empty part of the row opens the menu.
     */
    private View divider;

    public ImageAndTextView(@NonNull Context context) {
        super(context);

        ImageAndTextContent content = new ImageAndTextContent(context);
        setContentView(content);
    }

    @Override
    public void setCommentModel(ReplyComment commentModel) {
        super.setCommentModel(commentModel);
        // A null author gets a blank local model and comment.author stays null; a zero user id is
        // replaced with the current user's id, name and avatar on the author object itself.
        WaUserInfoModel info = commentModel.author;
        if(info == null) {
            info = new WaUserInfoModel();
        }

        if(info.getUserId() == 0) {
            info.setUserId(AppSettings.getUid());
            info.setNickName(UserManager.getInstance().getDisplayName());
            info.setAvatar(UserManager.getInstance().getAvatarUrl());
        }

        String text = "：";

        SpannableStringBuilder sb = new SpannableStringBuilder("");

        int startIndex = 0;
        // The value returned by appendUserName is added to startIndex, which is then used as the
        // offset where the colon is placed.
        startIndex += appendUserName(info, sb, startIndex);

        // The listener is null, so the colon carries no click action in this row.
        appendLink(text, sb, startIndex, null);

        textView.setText(sb);
        // The new text can change its width, and onMeasure sizes the divider from that measured
        // width, so a new layout pass is requested.
        textView.requestLayout();

        ChatImageListModel imgModel = new ChatImageListModel(commentModel.message.text);
        String imgSrc = imgModel.getFirstSrc();

        // The placeholder is set before the load so any earlier image is replaced at once, and it
        // stays in place when no image source is found.
        imageView.setImageResource(R.drawable.ic_default_image);
        if(!StringUtils.isEmpty(imgSrc)) {
            Glide.with(getContext())
                    .load(imgSrc)
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(imageView);
        }

        divider.setOnClickListener(menuClickListener);
    }

    @Override
    protected void onCopy() {
        // Uses the same parse as setCommentModel, so the copied value is the same first image
        // source the thumbnail shows.
        ChatImageListModel imgModel = new ChatImageListModel(comment.message.text);
        String imgSrc = imgModel.getFirstSrc();

        ClickGuard.copyToClipboard(getContext(), "图片", imgSrc);
    }

    public void releaseImage() {
        ImageLoadHelper.clearImage(imageView);
    }

    /**
     * Non-static inner class, so its constructor can assign the outer view fields and its click
     * handler reads the outer comment.
     */
    class ImageAndTextContent extends FrameLayout {

        private int imageSize;

        public ImageAndTextContent(@NonNull Context context) {
            super(context);
            // One 90dp value is used as the image's width and height and as the whole content
            // height.
            imageSize = UiUtils.dpToPx(90);

            textView = new TextView(context);
            textView.setTextSize(14);
            textView.setTextColor(0xFF003569);
            textView.setSingleLine();
            textView.setClickable(true);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setEllipsize(TextUtils.TruncateAt.END);

            addView(textView);

            imageView = new ImageView(context);
            imageView.setOnClickListener(new DebouncedClickListener(true) {
                @Override
                public void onSafeClick(View v) {

                    // The message text is parsed at click time, so the viewer opens the comment
                    // bound at that moment, starting at index 0.
                    ChatImageListModel model = new ChatImageListModel(comment.message.text);

                    ShareManager.getInstance().showImageAt(model, 0);
                }
            });
            addView(imageView);

            divider = new View(context);
            addView(divider);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);

            // Example at 3x density: imageSize is 270px and width is 1080, so the text gets
            // AT_MOST 810; if the text measures 300, the divider gets 1080 - 300 - 270 = 510 by
            // 270.
            UiUtils.measureExact(imageView, imageSize , imageSize);

            int textSpec = MeasureSpec.makeMeasureSpec(width - imageSize, MeasureSpec.AT_MOST);
            // A height spec of 0 is UNSPECIFIED with size 0, so the single-line text takes its
            // natural height.
            textView.measure(textSpec, 0);

            UiUtils.measureExact(divider, width - textView.getMeasuredWidth() - imageSize, imageSize);

            // The height is always imageSize, whatever the text height is.
            setMeasuredDimension(width, imageSize);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Children are placed in a row: text at x 0, image right after the text, divider after
            // the image; with the numbers above the image starts at 300 and the divider at 570.
            UiUtils.layoutAt(textView, 0, 0);

            left = 0 + textView.getMeasuredWidth();
            UiUtils.layoutAt(imageView, left, 0);
            left += imageSize;
            UiUtils.layoutAt(divider, left, 0);
        }
    }
}
