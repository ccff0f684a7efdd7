/*
 * Binds one FansGroup into a 60dp recycler row with an avatar, the group name and a trailing
 * control. Verified groups show a check toggle, unverified ones a join button. Tapping the row or
 * the check view flips the model's flagged state, capped at five groups counted by
 * SelectFansGroupView, and reports the model through the ResultCallback. The join button goes
 * through FansGroupManager; on success the model becomes verified and, if the row still shows it,
 * the button gives way to the check view. onModelChanged must run before any tap, since every
 * click handler reads mModel.
 */
package cn.fenbedex.talkmoment.home.user.ugc;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.WaShareActivity;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.home.user.fansgroup.AvatarView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.ChatbotUrls;
import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import unnamed.StatisticsCenter;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaSelectGroupItem extends WaBaseRecycleItem<FansGroup> {

    private ImageView mBg;
    private AvatarView mAvatar;
    private TextView mName;
    private ImageView mSelectView;
    private TextView mActionView;
    private FansGroup mModel;
    private int mAvatarSize;
    private boolean mInPublish;
    private SelectFansGroupView mSelectFansGroupView;
    /**
     * Receives the model after every accepted selection toggle.
     */
    private ResultCallback mInterfance;

    public WaSelectGroupItem(@NonNull Context context, boolean inPublish ,
                             SelectFansGroupView selectFansGroupView , ResultCallback resultCallback) {
        super(context);

        mInPublish = inPublish;
        mSelectFansGroupView = selectFansGroupView;
        mInterfance = resultCallback;

        final int avatarSize = UiUtils.dpToPx(40);
        mAvatarSize = avatarSize;

        // A tap anywhere on the row is forwarded to the check view. performClick runs its listener
        // whatever the view's visibility, so a row tap toggles selection in either state.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               mSelectView.performClick();
            }
        });

        mBg = new ImageView(getContext());
        mBg.setImageResource(R.drawable.ugc_random_bg);
        mBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mBg);

        mAvatar = new AvatarView(getContext());
        addView(mAvatar);

        mName = new TextView(getContext());
        mName.setTextColor(0xFF424242);
        mName.setTextSize(15);
        mName.setSingleLine();
        mName.setEllipsize(TextUtils.TruncateAt.END);
        mName.setGravity(Gravity.CENTER_VERTICAL);
        addView(mName);

        mSelectView = new ImageView(context);
        mSelectView.setPadding(UiUtils.dpToPxRounded(18), UiUtils.dpToPxRounded(18),
                UiUtils.dpToPxRounded(18), UiUtils.dpToPxRounded(18));
        // Resource 0 clears the image, so no check mark shows until the model is flagged.
        mSelectView.setImageResource(0);
        mSelectView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               setSelect();
            }
        });
        addView(mSelectView);

        mActionView = new TextView(context);
        mActionView.setTextSize(12);
        mActionView.setGravity(Gravity.CENTER);
        mActionView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {

                // Without login the tap does nothing, except show a login toast when the host is
                // WaShareActivity.
                if (!AppSettings.isLoggedIn()) {
                    if (getContext() instanceof WaShareActivity) {
                        TalkUiManager.getInstance().showResultToast("请先登录");
                        return;
                    }
                    return;
                }

                if (!mModel.verified) {
                    StatisticsCenter.getInstance().onEvent(getContext(), "fanquan_list_join");
                    // The model is captured so a late reply still marks the group it was sent for.
                    // The row is restyled only if this recycled row is still bound to that same
                    // model.
                    final FansGroup joinModel = mModel;
                    FansGroupManager.getInstance().openGroupWithCallback(getContext(),
                            joinModel, null, new ResultCallback<String>() {
                                @Override
                                public void onResult(String s) {
                                    // A non-null string is an error message to show; null means
                                    // the join succeeded.
                                    if (s != null) {
                                        TalkUiManager.getInstance().showResultToast(s);
                                    } else {
                                        TalkUiManager.getInstance().showDarkToast("加入成功~");
                                        joinModel.verified = true;
                                        if (mModel == joinModel) {
                                            setActionStyte();
                                        }
                                    }
                                }
                            });
                } else {
                    // Inside WaShareActivity a joined group is not opened.
                    if (getContext() instanceof WaShareActivity) {
                        return;
                    }
                    FansGroupManager.getInstance().openGroup(
                            getContext(), mModel);
                }
            }
        });
        addView(mActionView);
    }

    private void setSelect() {
        // The publish-mode notification runs before the flag changes, and also when the limit
        // check below turns the tap away.
        if (mInPublish) {
            mSelectFansGroupView.notifySelectionChanged();
        }

        if (mModel.flagged) {
            mSelectView.setImageResource(0);
            mModel.flagged = false;
        } else {
            // At most 5 groups may be flagged. With 5 already in getSelectedModels(), a sixth tap
            // shows a toast and returns without changing state or calling back. Unflagging is
            // never limited.
            if (mSelectFansGroupView.getSelectedModels().size() >= 5) {
                TalkUiManager.getInstance().showResultToast("一次最多选择5圈子");
                return;
            }
            mSelectView.setImageResource(R.drawable.icon_check_blue);
            mModel.flagged = true;
        }

        mInterfance.onResult(mModel);
    }

    /**
     * Unverified groups get a join button with a left-to-right gradient between the two theme
     * colours and 16dp corners. Verified groups get a grey bordered style; the action is hidden
     * and the check view shown, which is how a successful join switches the row to selection mode.
     */
    private void setActionStyte() {
        if (!mModel.verified) {
            mActionView.setText("加入");
            mActionView.setTextColor(0xFFffffff);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
            drawable.setCornerRadius(UiUtils.dpToPx(16));
            drawable.setColors(
                new int[]{getResources().getColor(R.color.theme_secondary_color),
                        getResources().getColor(R.color.theme_color)});
            mActionView.setBackground(drawable);
        } else {
            mActionView.setText("已加入");
            mActionView.setTextColor(0xFFBABABA);
            mActionView.setBackgroundResource(R.drawable.border_e5e5e5_16);
            mActionView.setVisibility(GONE);
            mSelectView.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onModelChanged(FansGroup model) {
        mModel = model;
        // The error callback brings the check icon back in line with the model's flagged value.
        this.mModel.setCallback(new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                if (mModel.flagged) {
                    mSelectView.setImageResource(R.drawable.icon_check_blue);
                } else {
                    mSelectView.setImageResource(0);
                }
            }
        });
        // The group with id "random" shows a fixed drawable without a border, and other groups
        // load their avatar with border colours from their theme. Both branches use a white
        // background and hide mBg.
        if (model.groupId.equals("random")) {
            setBackgroundColor(0xFFffffff);
            Glide.with(getContext())
                    .load(R.drawable.ic_drift_bottle).into(mAvatar);
            mAvatar.setShowBorder(false);
            mBg.setVisibility(GONE);
        } else {
            setBackgroundColor(0xFFffffff);
            mAvatar.setShowBorder(true);
            updateAvatar(model.avatar);
            mBg.setVisibility(GONE);
            mAvatar.setBorderColor(model.themeModel.getBgColor(),
                    model.themeModel.getHighlightColor());
        }
        mName.setText(model.name);
        setActionStyte();

        // The icon and visibility are rebuilt from the model on every bind, because recycled rows
        // keep the view state of their previous model.
        if (mModel.flagged) {
            mSelectView.setImageResource(R.drawable.icon_check_blue);
        } else {
            mSelectView.setImageResource(0);
        }

        if (model.verified) {
            mSelectView.setVisibility(VISIBLE);
            mActionView.setVisibility(GONE);
        } else {
            mSelectView.setVisibility(GONE);
            mActionView.setVisibility(VISIBLE);
        }
    }

    private void updateAvatar(String url) {
        // An empty url clears any earlier image and shows the default avatar.
        if (TextUtils.isEmpty(url)) {
            // Glide.with rejects a destroyed activity, so each Glide call is guarded by this
            // check.
            if (!ClickGuard.isContextDestroyed(getContext())) {
                Glide.with(getContext()).clear(mAvatar);
            }
            mAvatar.setImageResource(R.drawable.expert_room_default_avatar);
            return;
        }

        if (ClickGuard.isContextDestroyed(getContext())) return;

        // The crop is sized to the 40dp avatar so that the circle matches the view.
        CircleCropTransformation circleCrop =
                new CircleCropTransformation(WaApplication.appContext, mAvatarSize);

        if (ClickGuard.isContextDestroyed(getContext())) return;

        // Loads the small-image form of the url with the default avatar as placeholder, caching
        // both the source and the transformed result on disk.
        Glide.with(getContext())
                .load(ChatbotUrls.smallImageUrl(url))
                .apply(new RequestOptions()
                        .placeholder(R.drawable.expert_room_default_avatar)
                        .diskCacheStrategy(DiskCacheStrategy.ALL).transform(circleCrop))
                .into(mAvatar);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The row height is fixed at 60dp whatever the parent asks for.
        int height = UiUtils.dpToPx(60);

        // The name's width leaves 144dp for the avatar, the margins and the trailing control: a
        // 360dp-wide row gives a 216dp name.
        int sub = UiUtils.dpToPx(32 + 100 + 12);

        UiUtils.measureExact(mBg, UiUtils.dpToPx(150), height);
        UiUtils.measureSquare(mAvatar, mAvatarSize);
        UiUtils.measureExact(mName, width - sub, height);
        // The check view is a 60dp square; its 18dp padding leaves a 24dp area for the icon.
        UiUtils.measureSquare(mSelectView, height);
        UiUtils.measureExact(mActionView, UiUtils.dpToPx(66), UiUtils.dpToPx(28));

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int padding = UiUtils.dpToPx(16);
        // mBg is right-aligned with a 16dp inset.
        UiUtils.layoutAt(mBg, getMeasuredWidth() - mBg.getMeasuredWidth() - UiUtils.dpToPx(16), 0);
        UiUtils.layoutAt(mAvatar, padding, (getMeasuredHeight() - mAvatar.getMeasuredHeight()) / 2);
        // The name spans the full row height, starting 8dp right of the avatar; its
        // CENTER_VERTICAL gravity centres the single line.
        UiUtils.layoutAt(mName, mAvatar.getRight() + UiUtils.dpToPx(8), 0);
        // The check view sits flush right and the action button 16dp in from the right.
        // onModelChanged and setActionStyte keep only one of them visible at a time.
        UiUtils.layoutAt(mSelectView, getMeasuredWidth() - mSelectView.getMeasuredWidth(),
                (getMeasuredHeight() - mSelectView.getMeasuredHeight()) / 2);
        UiUtils.layoutAt(mActionView, getMeasuredWidth() - mActionView.getMeasuredWidth()
                - UiUtils.dpToPx(16),
                (getMeasuredHeight() - mActionView.getMeasuredHeight()) / 2);
    }
}
