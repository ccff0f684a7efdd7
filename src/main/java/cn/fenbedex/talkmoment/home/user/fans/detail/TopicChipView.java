/*
 * Draws a rounded topic chip: a custom label that paints the topic text over a colored pill,
 * optionally with a small remove icon overlapping its top-right corner. The outer view caches the
 * text width in the constructor and in setTopic and sizes itself from it, while the inner label
 * measures the text again on its own measure pass and picks its colors from the current topic.
 * Tapping the icon calls the registered listener, if one is set.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

import cn.fenbedex.corelib.core.utils.TextHelper;
import cn.fenbedex.talkmoment.chat.list.CategoryManager;
import cn.fenbedex.talkmoment.topic.rank.RankModel;

public class TopicChipView extends FrameLayout {
    private TopicLabel label;
    private RankModel topic;
    private View removeButton;

    private Paint paint;

    private OnRemoveTopicListener removeListener;

    private boolean showRemoveButton = false;

    private int horizontalPadding;
    private int itemHeight;
    /**
     * Width of the topic text drawn with the shared 11dp paint. It is set in the constructor and
     * in setTopic, and onMeasure uses it for the chip's width.
     */
    private int textWidth = 0;
    private int iconSize;

    interface OnRemoveTopicListener {
        void onRemove(RankModel topic);
    }

    public TopicChipView(Context context, final RankModel topic, boolean removeButtonVisible) {
        super(context);
        this.topic = topic;
        showRemoveButton = removeButtonVisible;

        itemHeight = UiUtils.dpToPx(28);
        horizontalPadding = UiUtils.dpToPx(10);
        iconSize = UiUtils.dpToPx(18);

        label = new TopicLabel(context);
        addView(label);
        removeButton = new View(context);
        removeButton.setBackgroundResource(R.drawable.remove_topic);
        removeButton.setVisibility(removeButtonVisible ? View.VISIBLE : GONE);
        removeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (removeListener != null) {
                    removeListener.onRemove(topic);
                }
            }
        });
        addView(removeButton);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(UiUtils.dpToPx(11));
        paint.setColor(Color.WHITE);

        textWidth = TextHelper.measureTextWidth(paint, this.topic.text);
    }

    public void setTopic(RankModel topic) {
        this.topic = topic;
        // The background color depends on the new topic's subroot and topicId, so it is recomputed
        // before the text width is measured again and layout is requested.
        label.refreshBackground();
        textWidth = TextHelper.measureTextWidth(paint, this.topic.text);
        label.requestLayout();
        label.invalidate();
    }

    public void setOnRemoveTopicClickListener(OnRemoveTopicListener onRemoveTopicClickListener) {
        this.removeListener = onRemoveTopicClickListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, with 10dp padding on each side and 60px of text at density 1, the width is
        // 20 + 60 = 80px.
        int w = horizontalPadding * 2 + textWidth;
        int h = itemHeight;

        UiUtils.measureExact(removeButton, iconSize, iconSize);
        UiUtils.measureExact(label, 0, 0);

        // When the icon is shown, half its height is added on top (28dp + 9dp = 37dp) so it can
        // stick out above the label.
        setMeasuredDimension(w, showRemoveButton ? h + iconSize / 2 : h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (showRemoveButton) {
            // The icon sits flush with the right edge at the top. The label is shifted down by
            // half the icon's size, so the icon overlaps the label's top-right corner.
            UiUtils.layoutAt(removeButton, getMeasuredWidth() - iconSize, 0);
            UiUtils.layoutAt(label, 0, iconSize / 2);
        } else {
            UiUtils.layoutAt(label, 0, 0);
        }
    }

    class TopicLabel extends View {
        public TopicLabel(Context context) {
            super(context);
            setWillNotDraw(false);
            refreshBackground();
        }

        public void refreshBackground() {
            // Topics with no subroot, or with topicId -1, get a fixed light grey pill. All other
            // topics use the accent color that CategoryManager returns for their subroot.
            if (TextUtils.isEmpty(topic.subroot) || topic.topicId == -1) {
                setRoundBackground(0xffe5e5e5);
            } else {
                setRoundBackground(CategoryManager.getInstance().getAccentColor(topic.subroot));
            }
        }

        public void setRoundBackground(int color) {
            int radius = UiUtils.dpToPx(20);
            // RoundRectShape takes an x and a y radius for each of the four corners, so all eight
            // values give the same 20dp rounding.
            float radii[] = {radius, radius, radius, radius, radius, radius, radius, radius};
            RoundRectShape shape = new RoundRectShape(radii, null, null);
            ShapeDrawable drawable = new ShapeDrawable(shape);
            drawable.getPaint().setColor(color);
            drawable.getPaint().setAntiAlias(true);
            drawable.getPaint().setStyle(Paint.Style.FILL);
            setBackground(drawable);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(
                    horizontalPadding*2+TextHelper.measureTextWidth(paint, topic.text),
                    itemHeight
            );
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The paint is shared, so its color is set on every draw. Chips with topicId -1 get
            // dark grey text to match their light grey background, and all other chips get white
            // text.
            if (topic.topicId == -1) {
                paint.setColor(0xff404040);
            } else {
                paint.setColor(Color.WHITE);
            }
            // The text starts after the left padding, and getCenteredY gives a baseline that
            // centers it within the itemHeight band.
            canvas.drawText(topic.text, horizontalPadding, TextHelper.getCenteredY(itemHeight, paint), paint);
        }
    }
}
