/*
 * Base row for chat bubbles: an avatar, a content view supplied by the subclass through
 * getContent, and a small teach button beside the content's bottom. The row mirrors itself
 * according to mIsLeft, taken from each bound RobotMessage. An avatar or teach-button click logs a
 * statistics event and hands the bound model to the RobotListener, with action code 1 for the
 * avatar and 0 for the teach button; a content click only logs. Measure and layout both read
 * mModel, so a model must be bound before either pass.
 */
package cn.fenbedex.talkmoment.card_feature.robot;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import unnamed.UiUtils;
import unnamed.ImageLoadHelper;
import unnamed.StatisticsCenter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import zmcn.fenbedex.zm.R;

public abstract class WaRobotChatBaseItem extends WaBaseRecycleItem<RobotMessage> {

    /**
     * Subclasses set a default in their constructors, but onModelChanged replaces it with the
     * model's value.
     */
    public boolean mIsLeft;
    public int mGap;
    public int mAvatarSize;

    private final int mTeachBtnWidth;
    private final int mTeachBtnHeight;

    public int mPaddingBottom;
    public int mPaddingTop;

    public ImageView mAvatar;
    public View mContent;

    private Context mApplicationContext;

    public View mTeachBtn;
    /**
     * Must be set through setRobotListBridge before any avatar or teach-button click.
     */
    protected RobotListener mRobotListBridge;

    public WaRobotChatBaseItem(@NonNull Context context, int type) {
        super(context);
        mApplicationContext = context.getApplicationContext();

        mGap = UiUtils.dpToPx(8);
        mAvatarSize = UiUtils.dpToPx(28);

        mTeachBtnWidth = UiUtils.dpToPx(16);
        mTeachBtnHeight = UiUtils.dpToPx(16);

        mPaddingBottom = UiUtils.dpToPx(8);
        mPaddingTop = UiUtils.dpToPx(8);

        mAvatar = new ImageView(context);
        mAvatar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mIsLeft){
                    StatisticsCenter.getInstance().onEvent(getContext(), "pet_pic_pet");
                }else {
                    StatisticsCenter.getInstance().onEvent(getContext(), "pet_pic_my");
                }
                mRobotListBridge.onAction(1, mModel);
            }
        });
        addView(mAvatar);

        // getContent runs inside this constructor, before the subclass constructor body, so
        // implementations create their view on first call instead of in their own constructor.
        mContent = getContent();
        mContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsCenter.getInstance().onEvent(getContext(), "pet_teach");
            }
        });
        addView(mContent);

        mTeachBtn = new View(context);
        mTeachBtn.setBackgroundResource(R.drawable.robot_teach_btn);
        mTeachBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsCenter.getInstance().onEvent(getContext(), "pet_dialog_more");
                mRobotListBridge.onAction(0, mModel);
            }
        });
        addView(mTeachBtn);
    }

    public void setRobotListBridge(RobotListener robotListBridge) {
        mRobotListBridge = robotListBridge;
    }

    @Override
    protected void onModelChanged(RobotMessage model) {
        // The model must be non-null; each bind resets side, avatar and teach-button visibility
        // from it, which matters when rows are reused.
        mIsLeft = model.isLeft;

        if(model.showAvatar){
            loadAvatar(model.avatarUrl);
            mAvatar.setVisibility(VISIBLE);
        }else {
            ImageLoadHelper.clearImage(mAvatar);
            mAvatar.setVisibility(GONE);
        }

        // The teach button shows only when the message has a teach target.
        if(model.teachTarget!=null){
            mTeachBtn.setVisibility(VISIBLE);
        }else {
            mTeachBtn.setVisibility(GONE);
        }
    }


    @Override
    public void release() {
        ImageLoadHelper.clearImage(mAvatar);
        mAvatar.setImageDrawable(null);
    }

    private void loadAvatar(String url){
        // url must be non-null; an address ending in default_avatar.jpeg is swapped for a fixed
        // png address.
        if(url.endsWith("default_avatar.jpeg")){
            url = "http://cdn.example/legoman/avatar/avatardefault_avatar.png";
        }

        // Skips loading for a destroyed context, since Glide.with throws for a destroyed activity.
        if (ClickGuard.isContextDestroyed(this.getContext())) {
            return;
        }

        // Caches the downloaded source on disk and circle-crops it at mAvatarSize.
        Glide.with(this.getContext()).load(url).apply(new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .transform(new CircleCropTransformation(WaApplication.appContext, mAvatarSize)))
                .into(mAvatar);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        UiUtils.measureExact(mAvatar, mAvatarSize, mAvatarSize);
        UiUtils.measureExact(mTeachBtn, mTeachBtnWidth, mTeachBtnHeight);

        // Reserves gap, avatar and gap on both sides; e.g. width 1080, mGap 24 and mAvatarSize 84
        // give 1080 - 2 * (48 + 84) = 816 as the content's maximum width.
        int w = width - (mGap * 2 + mAvatarSize) * 2;
        // The content may be narrower than w, and its height is unconstrained by the zero spec.
        mContent.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);

        // The row is at least avatar-tall; top padding is added only when the avatar shows, so
        // rows without avatars sit closer together.
        int height = Math.max(mAvatarSize, mContent.getMeasuredHeight()) + mPaddingBottom;
        if(mModel.showAvatar){
            height += mPaddingTop;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int paddingTop = 0;
        if(mModel.showAvatar) {
            paddingTop = mPaddingTop;
        }

        // Left order is avatar, gap, content, half a gap, teach button; in both branches the teach
        // button's bottom matches the content's bottom.
        if (mIsLeft) {
            int avatarLeft = mGap;
            UiUtils.layoutAt(mAvatar, avatarLeft, paddingTop);

            int teachLeft = avatarLeft + mAvatar.getMeasuredWidth() + mGap;
            UiUtils.layoutAt(mContent, teachLeft, paddingTop);

            int l = teachLeft + mGap / 2 + mContent.getMeasuredWidth();
            UiUtils.layoutAt(mTeachBtn,
                    l,
                    mContent.getBottom() - mTeachBtn.getMeasuredHeight()
            );
        } else {
            // The right side mirrors this: the avatar ends mGap from the right edge, the content
            // ends mGap before the avatar, and the teach button ends half a gap before the
            // content.
            int avatarLeft = getMeasuredWidth() - mGap - mAvatarSize;
            UiUtils.layoutAt(mAvatar, avatarLeft, paddingTop);

            int teachLeft = avatarLeft - (mGap + mContent.getMeasuredWidth());
            UiUtils.layoutAt(mContent, teachLeft, paddingTop);

            int l = teachLeft - (mGap / 2 + mTeachBtn.getMeasuredWidth());
            UiUtils.layoutAt(mTeachBtn,
                    l,
                    mContent.getBottom() - mTeachBtn.getMeasuredHeight()
            );
        }
    }

    /**
     * Returns the view placed between the avatar and the teach button; called once, from the base
     * constructor.
     */
    abstract View getContent();
}
