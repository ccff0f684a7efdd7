/*
 * Renders one fans-group row in a recycler list. The outer item holds a single rounded white card,
 * gives it a fixed height with a small inset on every side, and passes each bound FansGroup on to
 * the card. The card places its avatar, name, member count, badge and two marker icons by hand,
 * using dp offsets and measured sizes. It flashes its background grey on touch and loads the
 * avatar through Glide with a circle crop. release clears that avatar image after the base release
 * runs.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.INoProGuard;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.card_feature.talk.BadgeView;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

import unnamed.ArgbEvaluator;
import unnamed.ChatbotUrls;
import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import unnamed.ImageLoadHelper;
import unnamed.Releasable;
import unnamed.UiUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import zmcn.fenbedex.zm.R;

/**
 * 粉丝群列表 item 控件
 */
public class WaSelfFansGroupListItemView extends WaBaseRecycleItem<FansGroup> implements INoProGuard, Releasable {

    /**
     * Inset on all four sides of the card; onMeasure adds it twice to the height and subtracts it
     * twice from the width.
     */
    private int mContentPadding = UiUtils.dpToPx(2);
    /**
     * Fixed card height; with the 2dp inset the row is always 88 + 2 + 2 = 92dp tall, whatever
     * height the parent offers.
     */
    private int mContentHeight = UiUtils.dpToPx(88);

    private FansGroupContentView mContentView;

    /**
     * bindModel reads hostUser from this field rather than from its argument.
     */
    public FansGroup mModel;

    public WaSelfFansGroupListItemView(Context context) {
        super(context);

        mContentView = new FansGroupContentView(context);
        addView(mContentView);
    }

    @Override
    public void setModel(FansGroup model) {
        // Assigned before onModelChanged because bindModel dereferences mModel; swapping the two
        // lines would make the first bind read a null field.
        mModel = model;
        onModelChanged(model);
    }

    @Override
    protected void onModelChanged(FansGroup model) {
        mContentView.bindModel(model);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = mContentHeight + mContentPadding * 2;
        // Only the parent's width is used: the card gets that width minus both insets and exactly
        // 88dp, which becomes the height spec its own onMeasure reads.
        UiUtils.measureExact(mContentView, width - mContentPadding * 2,mContentHeight);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Placed at the inset from the top-left, so the same inset is left on the right and bottom
        // by the sizes chosen in onMeasure.
        UiUtils.layoutAt(mContentView, mContentPadding, mContentPadding);
    }

    @Override
    public void release() {
        super.release();
        ImageLoadHelper.clearImage(mContentView.avatarView);
    }

    /**
     * Card drawn inside the row; it measures and positions each child itself, so every position
     * comes from dp constants and measured sizes.
     */
    class FansGroupContentView extends ViewGroup {
        private int avatarSize;

        /**
         * Kept as a field so the touch animation can recolour this same drawable on each frame;
         * the white set here is where the flash starts and ends.
         */
        private GradientDrawable backgroundDrawable = new GradientDrawable();
        private ImageView avatarView;
        private TextView nameView;
        private TextView memberCountView;
        private BadgeView fansBadge;
        private ImageView hostIcon;
        private ImageView managerIcon;

        public FansGroupContentView(Context context) {
            super(context);

            backgroundDrawable.setCornerRadius(UiUtils.dpToPx(6));
            backgroundDrawable.setColor(Color.WHITE);
            setBackground(backgroundDrawable);

            avatarSize = UiUtils.dpToPx(56);
            avatarView = new ImageView(context);
            addView(avatarView);

            nameView = new TextView(context);
            nameView.setTextColor(0xff424242);
            nameView.setTextSize(16);
            nameView.getPaint().setFakeBoldText(true);
            nameView.setSingleLine();
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            addView(nameView);

            memberCountView = new TextView(context);
            memberCountView.setTextColor(0xff808080);
            memberCountView.setTextSize(12);
            addView(memberCountView);

            fansBadge = new BadgeView(context, false);
            addView(fansBadge);
            fansBadge.setBackgroundResource(R.drawable.border_ff3b30_5);
            fansBadge.textView.setTextColor(0xffff3b30);
            fansBadge.textView.setTextSize(12);

            hostIcon = new ImageView(context);
            hostIcon.setImageResource(R.drawable.fansgroup_host_icon);
            // Hidden until bindModel decides; onLayout skips the host and manager icons while they
            // are hidden.
            hostIcon.setVisibility(GONE);
            addView(hostIcon);

            managerIcon = new ImageView(context);
            managerIcon.setImageResource(R.drawable.fansgroup_manager_icon);
            managerIcon.setVisibility(GONE);
            addView(managerIcon);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The base result is returned unchanged, so the flash below only adds visual feedback
            // and never decides whether the touch is consumed.
            boolean result = super.onTouchEvent(event);

            int action = event.getAction();
            // Only the down event starts the flash; the return to white is scheduled by time, not
            // by the up event, so even a long press fades back about 300ms after it began.
            if(action == MotionEvent.ACTION_DOWN) {
                ValueAnimator colorAnimation = ValueAnimator.ofInt(0xffffffff, 0xffe5e5e5);
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        int value = (int) animator.getAnimatedValue();
                        backgroundDrawable.setColor(value);
                    }

                });
                colorAnimation.setDuration(100);
                // Both ends are packed ARGB colours; the evaluator set here decides how the frames
                // between white and light grey are computed.
                colorAnimation.setEvaluator(new ArgbEvaluator());
                colorAnimation.start();

                // Runs 200ms after the press, 100ms after the grey animation ends, and reverses
                // the same two colours over another 100ms.
                TalkUiManager.getInstance().postDelayed(new BaseTask() {

                    @Override
                    public void execute() {
                        ValueAnimator colorAnimation = ValueAnimator.ofInt(0xffe5e5e5, 0xffffffff);
                        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                            @Override
                            public void onAnimationUpdate(ValueAnimator animator) {
                                int value = (int) animator.getAnimatedValue();
                                backgroundDrawable.setColor(value);
                            }

                        });
                        colorAnimation.setDuration(100);
                        colorAnimation.setEvaluator(new ArgbEvaluator());
                        colorAnimation.start();
                    }

                }, 200);
            }
            return result;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Height comes straight from the parent's spec, which the row sets to exactly 88dp.
            int height = MeasureSpec.getSize(heightMeasureSpec);

            UiUtils.measureExact(avatarView, avatarSize, avatarSize);
            // Card width minus the 56dp avatar and 24dp of margins; with the single line and end
            // ellipsis set earlier, longer names are cut at this width.
            int nameWidth = width - avatarSize - UiUtils.dpToPx(24);
            // A height spec of 0 is UNSPECIFIED, so the single line takes its natural height.
            nameView.measure(MeasureSpec.makeMeasureSpec(nameWidth, MeasureSpec.EXACTLY), 0);
            // Spec 0 on both axes is UNSPECIFIED, so each of these children takes its own content
            // size.
            memberCountView.measure(0, 0);
            fansBadge.measure(0, 0);
            hostIcon.measure(0, 0);
            managerIcon.measure(0, 0);

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int avatarLeft = UiUtils.dpToPx(8);
            // Centred vertically: in an 88dp card that is (88 - 56) / 2 = 16dp from the top.
            int avatarTop = (getMeasuredHeight() - avatarSize) / 2;
            UiUtils.layoutAt(avatarView, avatarLeft, avatarTop);
            int nameLeft = avatarView.getRight() + UiUtils.dpToPx(8);
            // 5dp below the avatar top, which is 21dp in the 88dp card.
            int nameTop = avatarTop + UiUtils.dpToPx(5);
            UiUtils.layoutAt(nameView, nameLeft, nameTop);

            // Checked before the member count is placed, because a visible manager icon takes the
            // start of that line and pushes the count right by its width plus 4dp.
            if (managerIcon.getVisibility() == VISIBLE) {
                int managerTop = UiUtils.dpToPx(51);
                UiUtils.layoutAt(managerIcon, nameLeft, managerTop);
                nameLeft = nameLeft + managerIcon.getMeasuredWidth() + UiUtils.dpToPx(4);
            }

            int fansTop = UiUtils.dpToPx(49);
            UiUtils.layoutAt(memberCountView, nameLeft, fansTop);

            // Top-right corner, 2dp in from the right and top edges, using the badge's own
            // measured width.
            int fansBadgeLeft = getMeasuredWidth() - fansBadge.getMeasuredWidth() - UiUtils.dpToPx(2);
            int fansBadgeTop = UiUtils.dpToPx(2);
            UiUtils.layoutAt(fansBadge, fansBadgeLeft, fansBadgeTop);

            // Overlaps the avatar's bottom-right corner, inset 2dp from its right edge and 1dp
            // from its bottom.
            if (hostIcon.getVisibility() == VISIBLE) {
                int hostIconLeft = avatarView.getRight() - hostIcon.getMeasuredWidth() - UiUtils.dpToPx(2);
                int hostIconTop = avatarView.getBottom() - hostIcon.getMeasuredHeight() - UiUtils.dpToPx(1);
                UiUtils.layoutAt(hostIcon, hostIconLeft, hostIconTop);
            }
        }

        public void bindModel(FansGroup model) {
            FansGroup fansGroup = model;

            loadAvatar(fansGroup.avatar);

            String name = fansGroup.name;
            nameView.setText(name);

            WaUserInfoModel userModel = mModel.hostUser;
            int size = fansGroup.size;
            String fansText = "成员" + size;
            // Counts above 10000 are shown in units of 万 with integer division, so 25000 becomes
            // 成员2万 and 19999 becomes 成员1万; exactly 10000 keeps the full number.
            if (size > 10000) {
                fansText = "成员" + size / 10000 + "万";
            }
            memberCountView.setText(fansText);

            // Zero hides the badge; any other value, negatives included, is passed to the badge as
            // its number.
            int fansUpdateCount = model.status;
            if (fansUpdateCount == 0) {
                fansBadge.setVisibility(GONE);
            } else {
                fansBadge.setVisibility(VISIBLE);
                fansBadge.setNum(fansUpdateCount);
            }

            // Any non-zero index shows the host icon; zero hides it.
            int index = model.index;
            if (index != 0) {
                hostIcon.setVisibility(VISIBLE);
            } else {
                hostIcon.setVisibility(GONE);
            }

            // The picture is reset on every bind, so a reused row never keeps the other manager
            // picture from its previous group.
            if (model.selected) {
                managerIcon.setVisibility(VISIBLE);
                if (model.isHostedByMe()) {
                    managerIcon.setImageResource(R.drawable.fansgroup_supermanager_icon);
                } else {
                    managerIcon.setImageResource(R.drawable.fansgroup_manager_icon);
                }
            } else {
                managerIcon.setVisibility(GONE);
            }
        }

        private void loadAvatar(String avatar) {
            // A null or empty avatar shows the local default and skips Glide entirely.
            if(TextUtils.isEmpty(avatar)) {
                avatarView.setImageResource(R.drawable.add_fans_group_default_avatar);
                return;
            }

            // context 已不可用时不加载
            if(ClickGuard.isContextDestroyed(getContext())) return;

            String url = ChatbotUrls.largeImageUrl(avatar);
            // Crops to a circle sized to the 56dp avatar; a failed load shows a different fallback
            // picture, and DATA caches the fetched source rather than the transformed result.
            CircleCropTransformation bitmapTransform = new CircleCropTransformation(WaApplication.appContext, avatarSize);

            RequestOptions options = new RequestOptions()
                    .error(R.drawable.expert_room_default_avatar)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .transform(bitmapTransform);

            Glide.with(getContext()).load(url).apply(options).into(avatarView);
        }
    }
}
