/*
 * Shows one 40dp row for a RecommendCard: a round avatar, the sender's nickname, a small white dot
 * and the message time. The constructor creates the four children once. setData fills them and
 * sets a click listener that opens a GroupNotificationDetailView through TalkUiManager. onMeasure
 * splits the width left over after the fixed parts between the name and the time. onLayout then
 * chains avatar, name, dot and time from left to right, each centred vertically on the avatar.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.annotation.NonNull;
import android.text.Layout;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationDetailView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import unnamed.TimeFormatter;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class FansGroupMemberView extends FrameLayout {
    /**
     * Fixed row height. onMeasure always uses it, whatever height spec the parent passes.
     */
    private final int itemHeight = UiUtils.dpToPxRounded(40);
    private ImageView avatarView;
    private TextView nameView;
    private TextView timeView;
    private View dotView;

    public FansGroupMemberView(@NonNull Context context) {
        super(context);

        avatarView = new ImageView(getContext());
        avatarView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        this.addView(avatarView);

        nameView = new TextView(getContext());
        nameView.setTextColor(Color.WHITE);
        nameView.setTextSize(12);
        nameView.setSingleLine();
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        this.addView(nameView);

        timeView = new TextView(getContext());
        timeView.setTextColor(Color.WHITE);
        timeView.setTextSize(12);
        timeView.setSingleLine();
        timeView.setEllipsize(TextUtils.TruncateAt.END);
        this.addView(timeView);

        dotView = new View(getContext());
        ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
        shapeDrawable.getShape().resize(UiUtils.dpToPxRounded(2), UiUtils.dpToPxRounded(2));
        // Adding white under the ADD filter saturates the colour, so the 2dp oval draws as a white
        // dot.
        shapeDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.ADD);
        dotView.setBackground(shapeDrawable);
        this.addView(dotView);
    }

    /**
     * Puts the same text in both the name and the time views. It then requests a layout so
     * onMeasure recomputes the text widths.
     */
    public void setData(String content) {
        nameView.setText(content);
        timeView.setText(content);
        requestLayout();
        invalidate();
    }

    /**
     * A missing card, message or user returns early. The previous avatar, texts and click
     * listener then stay in place. With no network the avatar is left empty and not loaded.
     */
    public void setData(final RecommendCard card) {
        if (card == null) {
            return;
        }
        if (card.message == null) {
            return;
        }
        if (card.message.userInfo == null) {
            return;
        }

        // Clearing the Glide request first stops an earlier load for this reused view from landing
        // after the new card is bound.
        Glide.with(getContext()).clear(avatarView);
        avatarView.setImageDrawable(null);
        if (!ClickGuard.isNetworkUnavailable(getContext())) {
            // The 16dp crop size matches the square that onMeasure gives the avatar.
            CircleCropTransformation circleCropTransformation = new CircleCropTransformation(getContext(),UiUtils.dpToPxRounded(16));
            RequestOptions requestOptions = new RequestOptions()
                    .transform(circleCropTransformation)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.placeholder);
            Glide.with(getContext()).load(card.message.userInfo.getAvatar()).apply(requestOptions).into(avatarView);
        }

        nameView.setText(card.message.userInfo.getNickName());
        timeView.setText(TimeFormatter.formatRelativeDateTime(Long.valueOf(card.message.time)));
        // Re-layout is needed because onMeasure sizes both texts from their current unwrapped
        // widths.
        nameView.requestLayout();
        timeView.requestLayout();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Repeated fast taps are dropped so a double tap does not open two detail views.
                if (ClickGuard.isFastClick()) {
                    return;
                }
                // Uses the card captured when setData ran; each later setData call replaces this
                // listener.
                GroupNotificationDetailView groupNotificationDetailView = new GroupNotificationDetailView(getContext(), card);
                TalkUiManager.getInstance().showView(groupNotificationDetailView);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        UiUtils.measureSquare(avatarView, UiUtils.dpToPxRounded(16));
        UiUtils.measureSquare(dotView, UiUtils.dpToPxRounded(2));
        // Subtracts the avatar, the dot, 12dp padding on each side, 4dp on each side of the dot
        // and the 8dp avatar-to-name gap. At density 1 with w=360: 360-16-2-24-4-4-8 = 302.
        int remainWidth = w - avatarView.getMeasuredWidth() - dotView.getMeasuredWidth() -
                UiUtils.dpToPxRounded(12) * 2 - UiUtils.dpToPxRounded(4) - UiUtils.dpToPxRounded(4) - UiUtils.dpToPxRounded(8);
        // Desired widths are the single-line text widths. Both views are first measured at exactly
        // that width, and the height spec of 0 means UNSPECIFIED.
        float nameWidth = Layout.getDesiredWidth(nameView.getText(), nameView.getPaint());
        float timeWidth = Layout.getDesiredWidth(timeView.getText(), timeView.getPaint());
        timeView.measure(MeasureSpec.makeMeasureSpec((int) timeWidth, MeasureSpec.EXACTLY), 0);
        nameView.measure(MeasureSpec.makeMeasureSpec((int) nameWidth, MeasureSpec.EXACTLY), 0);
        // If both texts fit, they keep their full widths. Otherwise, with remain 302: name 250 and
        // time 100 overflow, 100 < 151, so the name gets 202 and is ellipsized. With time 200, the
        // time is cut to 151 and the name gets 151.
        if (nameWidth + timeWidth > remainWidth) {
            if (timeView.getMeasuredWidth() < remainWidth / 2) {
                nameView.measure(
                        MeasureSpec.makeMeasureSpec(remainWidth - timeView.getMeasuredWidth(), MeasureSpec.EXACTLY), 0);
            } else {
                timeView.measure(MeasureSpec.makeMeasureSpec(remainWidth / 2, MeasureSpec.EXACTLY), 0);
                nameView.measure(
                        MeasureSpec.makeMeasureSpec(remainWidth - timeView.getMeasuredWidth(), MeasureSpec.EXACTLY), 0);
            }
        }
        setMeasuredDimension(w, itemHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The avatar sits 12dp from the left with its bottom 4dp above the row bottom, so its top
        // is 40-4-16 = 20dp.
        UiUtils.layoutAt(avatarView, UiUtils.dpToPxRounded(12),
                getMeasuredHeight() - UiUtils.dpToPxRounded(4) - avatarView.getMeasuredHeight());
        // The name follows the avatar after 8dp, then the dot and the time each follow after 4dp.
        // All are centred on the avatar's vertical middle.
        UiUtils.layoutAt(nameView, avatarView.getRight() + UiUtils.dpToPxRounded(8),
                avatarView.getTop() + ((avatarView.getMeasuredHeight() - nameView.getMeasuredHeight()) / 2));
        UiUtils.layoutAt(dotView, nameView.getRight() + UiUtils.dpToPxRounded(4),
                avatarView.getTop() + ((avatarView.getMeasuredHeight() - dotView.getMeasuredHeight()) / 2));
        UiUtils.layoutAt(timeView, dotView.getRight() + UiUtils.dpToPxRounded(4),
                avatarView.getTop() + ((avatarView.getMeasuredHeight() - timeView.getMeasuredHeight()) / 2));
    }
}
