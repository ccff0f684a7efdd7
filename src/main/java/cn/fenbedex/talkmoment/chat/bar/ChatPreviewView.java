/*
 * Builds a floating preview card for one chat item, which the user can send or dismiss. The
 * constructor picks a content child from the item's type: "image" gets an ImageContent,
 * "image_text" gets an ImageTextContent, and any other type gets none. It adds that child, binds
 * the item to it, then adds a close button and a send button. attachTo appends the card to a
 * container and places it above the container's bottom edge, and both buttons remove it again
 * through detach. The send button only sends when the parent is a PrivateTalkView, and it reads
 * the same JSON fields the image-text content shows.
 */
package cn.fenbedex.talkmoment.chat.bar;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.talkmoment.card_feature.talk.private_talk.PrivateTalkView;
import cn.fenbedex.talkmoment.chat.data.ChatImageListModel;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.CircleBorderTransformation;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import unnamed.ImageSizeCalculator;
import unnamed.LimitedBitmapTransformation;
import com.bumptech.glide.request.RequestOptions;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class ChatPreviewView extends FrameLayout {

    /**
     * Holds an ImageContent or an ImageTextContent, both of which are Views, so it is cast to View
     * wherever it is added, measured or laid out; it stays null for any other item type.
     */
    private ItemBinder content;
    private ImageView closeButton;
    private ImageView sendButton;

    /**
     * Inset between the card's edge and its content on every side, so it is added twice to each
     * measured dimension.
     */
    private int padding = UiUtils.dpToPxRounded(9);

    private ChatListModel item;

    public ChatPreviewView(@NonNull Context context, ChatListModel item) {
        super(context);
        this.item = item;
        if ("image".equals(item.getType())) {
            content = new ImageContent(getContext());
        } else if ("image_text".equals(item.getType())) {
            content = new ImageTextContent(getContext());
        }
        // With null content the card still gets both buttons and measures to just the padding, an
        // 18dp square.
        if (content != null) {
            addView((View)content);
            content.bind(this.item);
        }

        closeButton = new ImageView(context);
        closeButton.setImageResource(R.drawable.close_keji_preview);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent is checked first because detach needs a ViewGroup to remove from, so
                // a second tap after removal does nothing.
                if (getParent() != null) {
                    detach((ViewGroup)getParent());
                }
            }
        });
        addView(closeButton);

        sendButton = new ImageView(context);
        sendButton.setImageResource(R.drawable.ugc_send_on);
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The talk model and the static send methods come from PrivateTalkView, so sending
                // only happens when the card sits directly inside one; otherwise the tap only
                // dismisses the card.
                if (getParent() != null && getParent() instanceof PrivateTalkView) {
                    if ("image_text".equals(item.getType())) {
                        // Uses the already parsed data model and falls back to parsing the raw
                        // data string; if parsing fails, contentObj stays null and the method
                        // returns before the card is detached.
                        JSONObject contentObj = (JSONObject)item.getDataModel();
                        if (contentObj == null) {
                            try {
                                contentObj = new JSONObject(item.getData());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (contentObj == null) {
                            return;
                        }
                        PrivateTalkView.sendImageText(contentObj.optString("title"), contentObj.optString("sub_title"), contentObj.optString("url"), contentObj.optString("jump_key"), contentObj.optString("jump_type"), ((PrivateTalkView)getParent()).talkModel);

                    } else if ("image".equals(item.getType())) {
                        // Only the first image source in the item's data is sent.
                        PrivateTalkView.sendImageMessage(new ChatImageListModel(item.getData()).getSrc(0), ((PrivateTalkView)getParent()).talkModel);
                    }
                }
                // This also runs after a send, so sending dismisses the preview as well.
                if (getParent() != null) {
                    detach((ViewGroup)getParent());
                }
            }
        });
        addView(sendButton);
    }

    /**
     * Returns without change if the card already has a parent, so a second call never adds it
     * twice.
     */
    public void attachTo(ViewGroup container, int bottomMargin) {
        if (getParent() != null) {
            return;
        }

        // Adding at index getChildCount makes the card the last child, so it draws above its
        // siblings.
        container.addView(this, container.getChildCount());
        // measure(0, 0) passes UNSPECIFIED specs, so the sizes fixed in onMeasure decide the
        // result, and that height is needed to compute the top edge below.
        measure(0, 0);

        // Places the card 16dp from the left and bottomMargin above the container's bottom; for
        // example, a 1000px container, a 126px card and a bottomMargin of 50 put its top at 824.
        // The container must already be measured.
        UiUtils.layoutAt(this, UiUtils.dpToPxRounded(16), container.getMeasuredHeight() - getMeasuredHeight() - bottomMargin);
        container.invalidate();
    }

    public void detach(ViewGroup container) {
        container.removeView(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Each button gets a fixed square size, 20dp and 24dp, whatever specs this view receives.
        UiUtils.measureSquare(closeButton, UiUtils.dpToPxRounded(20));
        UiUtils.measureSquare(sendButton, UiUtils.dpToPxRounded(24));
        if (content == null) {
            setMeasuredDimension(padding * 2, padding * 2);
            return;
        }
        ((View) content).measure(0, 0);
        // Ignores the incoming specs: the size is the content's own size plus padding on each
        // side, so ImageContent's 90dp square gives a 108dp square card.
        setMeasuredDimension(((View) content).getMeasuredWidth() + padding * 2, ((View) content).getMeasuredHeight() + padding * 2);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (content == null) {
            UiUtils.layoutAt(closeButton, 0, 0);
            return;
        }
        UiUtils.layoutAt(((View) content), padding, padding);
        // The close button sits in the top-left corner, over the padding.
        UiUtils.layoutAt(closeButton, 0, 0);

        // The content is laid out before this line because alignVertically reads its bounds; the
        // button's x is the content's right edge minus the button width minus 20dp.
        UiUtils.alignVertically(sendButton, ((View) content), ((View) content).getRight() - sendButton.getMeasuredWidth() - UiUtils.dpToPxRounded(20));
    }

    /**
     * Lets the constructor hand the item to whichever content view it chose without knowing that
     * view's type.
     */
    interface ItemBinder {
        void bind(ChatListModel item);
    }

    /**
     * Card with a cover image on the left, and on the right a title of up to two lines over a
     * one-line subtitle.
     */
    class ImageTextContent extends FrameLayout implements ItemBinder{

        final int width = UiUtils.dpToPxRounded(252);
        final int height = UiUtils.dpToPxRounded(90);

        protected TextView titleView;
        protected TextView subtitleView;
        protected ImageView coverView;

        public ImageTextContent(Context context) {
            super(context);

            titleView = new TextView(context);
            titleView.setTextSize(16);
            titleView.setTextColor(0xFF424242);
            titleView.setMaxLines(2);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            addView(titleView);

            subtitleView = new TextView(context);
            subtitleView.setTextColor(0xFF666666);
            subtitleView.setTextSize(13);
            subtitleView.setSingleLine();
            subtitleView.setEllipsize(TextUtils.TruncateAt.END);
            addView(subtitleView);


            coverView = new ImageView(context);
            coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            coverView.setBackgroundColor(0xFFCCCCCC);
            addView(coverView);

            setBackgroundResource(R.drawable.radius_ffffff_6);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Always measures 300dp by 90dp whatever the parent asks; both texts are measured at
            // exactly 154dp wide with an unspecified height (spec 0).
            int width = UiUtils.dpToPxRounded(300);
            int height = this.height;
            UiUtils.measureSquare(coverView, UiUtils.dpToPxRounded(66));
            int tempContentSize = UiUtils.dpToPxRounded(154);
            titleView.measure(MeasureSpec.makeMeasureSpec(tempContentSize, MeasureSpec.EXACTLY), 0);
            subtitleView.measure(MeasureSpec.makeMeasureSpec(tempContentSize, MeasureSpec.EXACTLY), 0);
            setMeasuredDimension(width, height);
        }


        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            UiUtils.alignVertically(coverView, this, UiUtils.dpToPxRounded(12));
            // Height of the text block, made of title, 4dp gap and subtitle, used to centre it;
            // for example, a 270px card with a 120px block puts the title's top at 75.
            int top2 = titleView.getMeasuredHeight() + subtitleView.getMeasuredHeight() +  UiUtils.dpToPxRounded(4);

            // The text starts 8dp right of the cover, so the cover must be laid out first.
            UiUtils.layoutAt(titleView, coverView.getRight() + UiUtils.dpToPxRounded(8), (getMeasuredHeight() - top2) / 2);
            UiUtils.layoutAt(subtitleView, titleView.getLeft(), titleView.getBottom() + UiUtils.dpToPxRounded(4));
        }

        @Override
        public void bind(ChatListModel item) {
            // Same parse fallback as the send button: a missing or unparseable payload leaves the
            // title, subtitle and cover empty.
            JSONObject contentObj = (JSONObject)item.getDataModel();
            if (contentObj == null) {
                try {
                    contentObj = new JSONObject(item.getData());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (contentObj == null) {
                return;
            }

            titleView.setText(contentObj.optString("title"));
            subtitleView.setText(contentObj.optString("sub_title"));

            // DATA caches the downloaded source bytes on disk, and dontAnimate skips the fade-in
            // when the cover loads.
            Glide
                    .with(getContext())
                    .load(contentObj
                            .optString("url"))
                    .apply(new RequestOptions()
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.DATA)).into(coverView);
        }
    }
    class ImageContent extends ImageView implements ItemBinder{

        public ImageContent(@NonNull Context context) {
            super(context);
            setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        @Override
        public void bind(ChatListModel item) {
            // Only the first image source is shown.
            String uri = new ChatImageListModel(item.getData()).getSrc(0);

            ImageSizeCalculator sizeCalculator = new ImageSizeCalculator(getContext());

            // The transforms run in order, LimitedBitmapTransformation first and then
            // CircleBorderTransformation with the size calculator.
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .transform(new MultiTransformation<Bitmap>(new LimitedBitmapTransformation(getContext()),
                            new CircleBorderTransformation(getContext(), sizeCalculator)));
            // Shows the placeholder drawable if the load fails.
            options.error(R.drawable.placeholder);
            Glide
                    .with(getContext())
                    .load(uri)
                    .apply(options)
                    .into(this);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // super.onMeasure runs first, and its result is then replaced by a fixed 90dp square.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(UiUtils.dpToPxRounded(90), UiUtils.dpToPxRounded(90));
        }
    }

}
