package cn.fenbedex.talkmoment.card_feature.talk;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.INoProGuard;
import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.utils.ColorUtils;
import cn.fenbedex.corelib.core.utils.WaBitmapUtil;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationView;
import cn.fenbedex.talkmoment.card_feature.talk.private_talk.PrivateTalkView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.widget.AvatarStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.ActionCallbacks;
import unnamed.ChatbotUrls;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import com.bumptech.glide.load.engine.GlideException;
import unnamed.ImageLoadHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import unnamed.RoundedCornerTransformation;
import unnamed.StatisticsCenter;
import unnamed.StringUtils;
import cn.fenbedex.corelib.core.utils.DateUtils;
import unnamed.UiUtils;
import unnamed.UserManager;

import zmcn.fenbedex.zm.R;

public class WaTalkItem extends WaBaseRecycleItem<WaTalkModel> implements OnChangedListener {

    private final int mPadding = UiUtils.dpToPx(16);
    private final int mSidePadding = UiUtils.dpToPx(12);
    private final int mVPadding = UiUtils.dpToPxFloat(24.5f);
    private final int mGap = UiUtils.dpToPx(4);

    private int mBtnSize = UiUtils.dpToPx(50);

    private ImageView mBg;
    private AvatarStack mAvatar;
    private TextView mTitle;
    private ScrollTxtView mDesc;
    private BadgeView mNumView;
    private TextView mDate;

    private TextView mHostTag;

    public WaTalkItem(Context context) {
        super(context);
        mBg = new ImageView(getContext());
        mBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mBg);

        mAvatar = new AvatarStack(context, mBtnSize);
        addView(mAvatar);

        mTitle = new TextView(context);
        mTitle.setTextSize(15);
        mTitle.setSingleLine();
        mTitle.setEllipsize(TextUtils.TruncateAt.END);
        mTitle.setTextColor(0xFFFFFFFF);
        addView(mTitle);

        mDesc = new ScrollTxtView(context, UiUtils.dpToPx(164));
        mDesc.setTextColor(0xFFFFFFFF);
        mDesc.setSingleLine();
        mDesc.setTextSize(11);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(0x59000000);
        gradientDrawable.setCornerRadius(UiUtils.dpToPx(8));
        mDesc.setBackground(gradientDrawable);
        mDesc.setPadding(UiUtils.dpToPx(6), 0, UiUtils.dpToPx(6), 0);
        addView(mDesc);

        mDate = new TextView(context);
        mDate.setTextColor(0xFFFFFFFF);
        mDate.setBackgroundResource(R.drawable.radius_theme_8);
        mDate.setGravity(Gravity.CENTER);
        mDate.setPadding(UiUtils.dpToPx(6), 0, UiUtils.dpToPx(6), 0);
        mDate.setTextSize(11);
        addView(mDate);

        mHostTag = new TextView(context);
        mHostTag.setTextColor(0xFFFFFFFF);
        mHostTag.setBackgroundResource(R.drawable.radius_46c01b_4);
        mHostTag.setTextSize(10);
        mHostTag.setText("我是组长");
        mHostTag.setGravity(Gravity.CENTER);
        mHostTag.setVisibility(GONE);
        addView(mHostTag);

        mNumView = new BadgeView(context);
        addView(mNumView);

        setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (ClickGuard.isContextDestroyed(getContext())) {
                    return;
                }
                // Read before updateReadTime overwrites it, so GroupNotificationView receives the
                // read time from before this click.
                final long lastReadTime = mModel.mLastReadTime;
                final TalkManager talkManager = TalkManager.getInstance();
                talkManager.reduceUnread(mModel.mUnReadNum);
                mModel.updateReadTime();
                // Types 3 and 5 open a PrivateTalkView; only type 3 logs a statistics event. The
                // row stays unclickable until that view closes, so a second tap cannot open a
                // second view. Other types need login and open as a popup.
                if (mModel.mType == 3) {
                    StatisticsCenter.getInstance().onEvent(getContext(), "notice_msg_list");
                    setClickable(false);
                    TalkUiManager.getInstance().showViewWithListener(new PrivateTalkView(context, mModel), new ActionCallbacks.ActionCallback() {
                        @Override
                        public void onViewRemoved() {
                            setClickable(true);
                        }
                    });
                } else if (mModel.mType == 5) {
                    setClickable(false);
                    TalkUiManager.getInstance().showViewWithListener(new PrivateTalkView(context, mModel), new ActionCallbacks.ActionCallback() {
                        @Override
                        public void onViewRemoved() {
                            setClickable(true);
                        }
                    });
                } else {
                    if (!UserManager.getInstance().isLoggedIn()) {
                        UserManager.getInstance().showLogin();
                        return;
                    }
                    TalkUiManager.getInstance().showPopup(new GroupNotificationView(context, mModel, lastReadTime), null);
                }
            }
        });
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Long press deletes a type 3 chat or leaves a type 5 room, ignoring the result.
                // Returning true consumes the press so no click follows; other types return false.
                if (mModel.mType == 3) {
                    final TalkManager talkManager = TalkManager.getInstance();
                    talkManager.deleteChat(mModel, new ResultCallback<String>() {
                        @Override
                        public void onResult(String err) {

                        }
                    });
                    return true;
                } else if (mModel.mType == 5) {
                    final TalkManager talkManager = TalkManager.getInstance();
                    talkManager.leaveRoom(getContext(), mModel, new ResultCallback<String>() {
                        @Override
                        public void onResult(String err) {

                        }
                    });
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void setModel(WaTalkModel model) {
        // Rows are recycled, so the previous model is detached before the new one is bound.
        if (mModel != null) {
            mModel.removeTalkModelChangedListener();
        }
        mModel = model;
        onModelChanged(model);
        requestLayout();
    }

    @Override
    protected void onModelChanged(WaTalkModel model) {
        if (model == null) {
            return;
        }
        if (ClickGuard.isContextDestroyed(getContext())) {
            return;
        }
        RoundedCornerTransformation.RoundedCornerOptions options = new RoundedCornerTransformation.RoundedCornerOptions();
        // These are 0 on the first bind, before mBg has been measured.
        options.width = mBg.getMeasuredWidth();
        options.height = mBg.getMeasuredHeight();
        options.radius = UiUtils.dpToPx(6);
        if (ClickGuard.isContextDestroyed(getContext())) {
            return;
        }
        Glide.with(getContext()).load(model.mBackground).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).
                sizeMultiplier(0.7f).placeholder(R.drawable.placeholder_talk_room_bg).dontAnimate().transform(new RoundedCornerTransformation(getContext(), options))).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                // The title colour follows the background's average colour: white on dark, #424242
                // on light. This only happens for bitmap results. Returning false lets the loader
                // still set the image into mBg.
                if (resource instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                    int color = WaBitmapUtil.getAvgColor(bitmap);
                    boolean isDarkColor = ColorUtils.isDarkColor(color);
                    if (isDarkColor) {
                        mTitle.setTextColor(0xFFFFFFFF);
                    } else {
                        mTitle.setTextColor(0xFF424242);
                    }
                }
                return false;
            }
        }).into(mBg);
        if (model.mType == 5) {
            // Integer.valueOf throws NumberFormatException if mHost is non-empty but not numeric.
            if (!StringUtils.isEmpty(model.mHost) && Integer.valueOf(model.mHost) == AppSettings.getUid()) {
                mHostTag.setVisibility(VISIBLE);
            } else {
                mHostTag.setVisibility(GONE);
            }
        } else {
            mHostTag.setVisibility(GONE);
        }

        // From here on, model changes reach onChanged, which rebinds this row.
        model.setTalkModelChangedListener(this);
        // mAvatar is either a single http URL or a JSON array of URLs. Unparseable JSON leaves an
        // empty list and no avatars.
        if (model.mAvatar.startsWith("http")) {
            String avatar = ChatbotUrls.getFullUrl(model.mAvatar);
            List<String> urls = new ArrayList<>();
            urls.add(avatar);
            mAvatar.loadImages(urls, R.drawable.default_avatar_40);
        } else {
            List<String> urls = new ArrayList<>();
            try {
                JSONArray jsonArray = new JSONArray(model.mAvatar);
                for (int i = 0; i < jsonArray.length(); i++) {
                    String url = ChatbotUrls.getFullUrl(jsonArray.optString(i));
                    urls.add(url);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mAvatar.setUrls(urls);
        }

        if (StringUtils.isEmpty(model.mRemarkName)) {
            mTitle.setText(model.mName);
        } else {
            mTitle.setText(model.mRemarkName);
        }
        // Without a last message, the desc and date are hidden and the badge count is cleared.
        if (model.mLastMessage == null) {
            mDesc.setVisibility(GONE);
            mDate.setVisibility(GONE);
            mNumView.setNum(0);
        } else {
            mDesc.setVisibility(VISIBLE);
            mDate.setVisibility(VISIBLE);
            mDesc.setText(model.mLastMessage);
            mDate.setText(DateUtils.formatDate(model.mLastUpdateTime));
            mDate.requestLayout();
            mNumView.setNum(model.mUnReadNum);
        }
    }

    /**
     * Notification types 6–10 map to fixed icons; any other type gives -1.
     */
    private int getNotificationAvatarId() {
        switch (mModel.mType) {
            case 6:
                return R.drawable.talk_member_add;
            case 7:
                return R.drawable.talk_post_or_audit;
            case 8:
                return R.drawable.talk_lego_like;
            case 9:
                return R.drawable.talk_lego_comment;
            case 10:
                return R.drawable.talk_user_friend_apply;
            default:
                break;
        }
        return -1;
    }

    @Override
    public void release() {
        mAvatar.clearImages();
        ImageLoadHelper.clearImage(mBg);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        mAvatar.measure(0, 0);
        mDate.measure(0, 0);
        mNumView.measure(0, 0);

        UiUtils.measureExact(mHostTag, UiUtils.dpToPx(48), UiUtils.dpToPx(16));

        // This 164dp must match the width given to ScrollTxtView, because its padding arithmetic
        // assumes that visible width.
        mDesc.measure(MeasureSpec.makeMeasureSpec(UiUtils.dpToPx(164), MeasureSpec.EXACTLY), 0);
        // The title takes its natural text width, capped at the room right of the avatar. Example:
        // 1080px, 36px side padding, 150px avatar and 24px gap gives a cap of 1080-72-150-24 =
        // 834px.
        float length = Layout.getDesiredWidth(mTitle.getText(), mTitle.getPaint());
        int titleMaxWidth = width - mSidePadding * 2 - mAvatar.getMeasuredWidth() - UiUtils.dpToPx(8);
        mTitle.measure(MeasureSpec.makeMeasureSpec((int) (Math.min(length, titleMaxWidth)), MeasureSpec.EXACTLY), 0);
        // Row height is 24.5dp above and below plus title, date and the 4dp gap; the background is
        // forced to the full row size.
        int height = mVPadding * 2 + mDate.getMeasuredHeight() + mTitle.getMeasuredHeight() + mGap;
        UiUtils.measureExact(mBg, width, height);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = getMeasuredWidth();
        UiUtils.layoutAt(mBg, 0, 0);
        UiUtils.layoutAt(mAvatar, mSidePadding, (getMeasuredHeight() - mAvatar.getMeasuredHeight()) / 2);
        UiUtils.layoutAt(mTitle, mSidePadding + mAvatar.getMeasuredWidth() + UiUtils.dpToPx(8), mVPadding);
        UiUtils.layoutAt(mHostTag, mTitle.getRight() + UiUtils.dpToPx(8), mTitle.getTop() + (mTitle.getMeasuredHeight() - mHostTag.getMeasuredHeight()) / 2);
        // The desc starts 8dp right of the date, with the same bottom. mDate is added later, so it
        // draws over the desc's left part.
        UiUtils.layoutAt(mDesc, mSidePadding + mAvatar.getMeasuredWidth() + UiUtils.dpToPx(8) + UiUtils.dpToPx(8), getMeasuredHeight() - mVPadding - mDesc.getMeasuredHeight());
        UiUtils.layoutAt(mDate, mSidePadding + mAvatar.getMeasuredWidth() + UiUtils.dpToPx(8), getMeasuredHeight() - mVPadding - mDate.getMeasuredHeight());
        UiUtils.layoutAt(mNumView, getMeasuredWidth() - mPadding - mNumView.getMeasuredWidth(), (getMeasuredHeight() - mNumView.getMeasuredHeight()) / 2);
    }

    /**
     * A one-line marquee driven by animating left padding. ObjectAnimator finds
     * setPaddingLeft(float) by the name "paddingLeft", so renaming that method stops the scroll.
     */
    public static class ScrollTxtView extends TextView implements INoProGuard {

        private int mWidth;
        private float mTxtWidth;
        private float mDoubleTxtWidth;

        private CharSequence mOriginalText;

        private AnimatorSet mAutoScrollAnimator;

        public ScrollTxtView(Context context, int width) {
            super(context);
            mWidth = width;
            setSingleLine();
        }

        @Override
        public void setText(final CharSequence text, BufferType type) {
            if (text == null) {
                super.setText(text, type);
                return;
            }
            // Every \r, \n, tab and comma becomes a space, keeping the text on one line.
            CharSequence target = text.toString().replaceAll("[\r,\n,\t]", " ");
            if (mOriginalText != null && mOriginalText.equals(target.toString().trim())) {
                return;
            }
            mOriginalText = target;
            // pad with spaces to at least the view width, then repeat the text for seamless scrolling
            String doubled = target + "      ";
            // Pads so the second copy starts at least a full view width after the first copy's
            // start, keeping only one copy in view at the loop seam.
            while (Layout.getDesiredWidth(doubled, getPaint()) < mWidth) {
                doubled += " ";
            }
            doubled += target;
            mDoubleTxtWidth = Layout.getDesiredWidth(doubled, getPaint());
            mTxtWidth = Layout.getDesiredWidth(target, getPaint());
            super.setText(doubled, type);
            // Cancels the previous set first; otherwise two animators would fight over the
            // padding.
            cancelAutoScroll();
            startAutoScroll();
        }

        public void cancelAutoScroll() {
            if (mAutoScrollAnimator != null) {
                mAutoScrollAnimator.cancel();
            }
        }

        public void setPaddingLeft(float paddingLeft) {
            setPadding((int) paddingLeft, getPaddingTop(), getPaddingRight(), getPaddingBottom());
        }

        public void startAutoScroll() {
            mAutoScrollAnimator = new AnimatorSet();
            ObjectAnimator animator1 = new ObjectAnimator();
            animator1.setInterpolator(new LinearInterpolator());
            animator1.setPropertyName("paddingLeft");
            // The first pass enters from the right edge (padding = mWidth) and scrolls both copies
            // past, at 12ms per pixel. Example: a 500px doubled text runs 6000ms.
            animator1.setFloatValues(mWidth, mWidth - mDoubleTxtWidth);
            animator1.setTarget(this);
            animator1.setDuration(12 * (long) mDoubleTxtWidth);

            ObjectAnimator animator2 = new ObjectAnimator();
            animator2.setInterpolator(new LinearInterpolator());
            animator2.setPropertyName("paddingLeft");
            // At the end of the first pass, the second copy starts at mWidth - mTxtWidth, so the
            // loop restarts with the first copy at that same spot, with no visible jump. It covers
            // mDoubleTxtWidth - mTxtWidth at the same 12ms per pixel.
            animator2.setFloatValues(mWidth - mTxtWidth, mWidth - mDoubleTxtWidth);
            animator2.setTarget(this);
            animator2.setDuration(12 * (long) (mDoubleTxtWidth - mTxtWidth));
            animator2.setRepeatCount(ValueAnimator.INFINITE);
            animator2.setRepeatMode(ValueAnimator.RESTART);
            mAutoScrollAnimator.playSequentially(animator1, animator2);
            // A random start delay of up to 999ms keeps rows from scrolling in step.
            mAutoScrollAnimator.setStartDelay(new Random().nextInt(1000));
            mAutoScrollAnimator.start();
        }
    }

    @Override
    public void onChanged() {
        // Posted rather than run inline. It rebinds whatever mModel is when it runs, which after
        // recycling may be a newer model.
        TalkUiManager.getInstance().post(new BaseTask() {
            @Override
            public void execute() {
                onModelChanged(mModel);
            }
        });
    }
}
