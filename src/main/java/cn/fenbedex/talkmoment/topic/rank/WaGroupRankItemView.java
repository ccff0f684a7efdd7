/*
 * Row view for one fan group in a rank list, showing a rank badge, round avatar, name and heat,
 * plus a join button whose look and click depend on login state and the model's joined flag. The
 * listener constructor builds and wires the children once. onModelChanged refills them for each
 * bound RankItemModel, and setActionStyte restyles the join button both on bind and after a join
 * finishes. Sizes are converted from dp once in that constructor, then used by onMeasure and
 * onLayout to place children at fixed offsets in a fixed-height row.
 */
package cn.fenbedex.talkmoment.topic.rank;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.fenbedex.corelib.core.ArgErrorCallback;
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
import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import unnamed.StatisticsCenter;
import unnamed.UiUtils;
import unnamed.UserManager;

import zmcn.fenbedex.zm.R;

public class WaGroupRankItemView extends WaBaseRecycleItem<RankItemModel> {

    /**
     * Sizes in dp, converted to pixels into the m-prefixed fields below; the top-button size is
     * also the size given to the join view.
     */
    private static final int RANK_TOP_BUTTON_WIDTH = 48;
    private static final int RANK_TOP_BUTTON_HEIGHT = 22;
    private static final int GROUP_RANK_ITEM_VIEW_HEIGHT = 60;
    private static final int COMMON_PADDING = 16;

    //group items heigh width
    private static final int GROUP_AVATAR_SIZE = 42;
    private static final int GROUP_NAME_HEIGHT = 20;
    private static final int GROUP_NAME_WIDTH = 180;
    private static final int GROUP_HEAT_VIEW_HEIGHT = 17;
    private static final int GROUP_HEAT_VIEW_WIDTH = 80;

    private TextView mRankView;
    private AvatarView mAvatarView;
    TextView mNameView;
    HeatView mHeatView;
    /**
     * This toggle is hidden and left out of onMeasure and onLayout; its click hands the row to the
     * listener only when the click leaves it checked.
     */
    ToggleButton mRankTopBtn;
    TextView mJoinView;

    private View mLine;

    /**
     * Pixel values set only by the two-argument constructor.
     */
    private int mCommonPadding;
    private int mGroupRankItemViewHeight;
    private int mGroupNameWidth;
    private int mGroupNameHeight;
    private int mGroupHeatViewWidth;
    private int mGroupHeatViewHeight;
    private int mGroupAvatarSize;
    private int mRankTopButtonWidth;
    private int mRankTopButtonHeight;

    public WaGroupRankItemView(Context context) {
        super(context);
    }

    /**
     * Builds every child and wires both click handlers; listener may be null, in which case a
     * rank-button click stops after the login check.
     */
    public WaGroupRankItemView(@NonNull Context context, final ItemListener listener) {
        super(context);
        mCommonPadding = UiUtils.dpToPx(COMMON_PADDING);
        mGroupRankItemViewHeight = UiUtils.dpToPx(GROUP_RANK_ITEM_VIEW_HEIGHT);

        mGroupNameWidth = UiUtils.dpToPx(GROUP_NAME_WIDTH);
        mGroupNameHeight = UiUtils.dpToPx(GROUP_NAME_HEIGHT);

        mGroupHeatViewHeight = UiUtils.dpToPx(GROUP_HEAT_VIEW_HEIGHT);
        mGroupHeatViewWidth = UiUtils.dpToPx(GROUP_HEAT_VIEW_WIDTH);

        mGroupAvatarSize = UiUtils.dpToPx(GROUP_AVATAR_SIZE);

        mRankTopButtonHeight = UiUtils.dpToPx(RANK_TOP_BUTTON_HEIGHT);
        mRankTopButtonWidth = UiUtils.dpToPx(RANK_TOP_BUTTON_WIDTH);

        mRankView = new TextView(context);
        mRankView.setTextSize(12);
        mRankView.setTextColor(Color.WHITE);
        mRankView.setBackgroundColor(0xff8d9fae);
        mRankView.setGravity(Gravity.CENTER);
        addView(mRankView);

        mAvatarView = new AvatarView(context);
        addView(mAvatarView);

        mNameView = new TextView(context);
        mNameView.setTextSize(14);
        mNameView.setTextColor(0xff424242);
        mNameView.setSingleLine();
        mNameView.setEllipsize(TextUtils.TruncateAt.END);
        addView(mNameView);

        mHeatView = new HeatView(context);
        addView(mHeatView);

        mRankTopBtn = new ToggleButton(context);
        // The label is the same whether checked or not, so only the text colour shows the state.
        mRankTopBtn.setText("打榜");
        mRankTopBtn.setTextOff("打榜");
        mRankTopBtn.setTextOn("打榜");
        mRankTopBtn.setTextSize(13);

        mRankTopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeated taps within the guard's window are dropped before any login check.
                if (ClickGuard.isFastClick()) {
                    return;
                }
                // An incomplete profile is sent to the login check instead of notifying the
                // listener.
                if (!UserManager.getInstance().isProfileComplete()) {
                    UserManager.getInstance().checkLogin();
                    return;
                }
                if (listener != null) {
                    // ToggleButton flips its checked state before this listener runs, so this
                    // tests the state the tap produced: only a tap that turns it on is reported.
                    if (mRankTopBtn.isChecked()) {
                        listener.onItemBound(WaGroupRankItemView.this);
                    }
                }
            }
        });

        // States are matched in order and the empty set matches anything, so checked must come
        // first: checked gives white text, every other state orange.
        int[][] states = new int[][] {
                new int[] {android.R.attr.state_checked},
                new int[] { }
        };
        int[] colors = new int[] { Color.WHITE, 0xffff7a00 };
        ColorStateList csl = new ColorStateList(states, colors);
        mRankTopBtn.setTextColor(csl);
        mRankTopBtn.setGravity(Gravity.CENTER);
        mRankTopBtn.setPadding(0, 0, 0, 0);
        mRankTopBtn.setBackgroundResource(R.drawable.group_rank_top_bg);
        mRankTopBtn.setVisibility(View.GONE);
        addView(mRankTopBtn);

        mJoinView = new TextView(context);
        mJoinView.setTextSize(12);
        mJoinView.setGravity(Gravity.CENTER);
        // Three outcomes: ask for login, join the group, or open a group already joined.
        mJoinView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                //登录检测
                if (!AppSettings.isLoggedIn()) {
                    // In the share-guide activity only a toast is shown instead of the login
                    // screen.
                    if (WaGroupRankItemView.this.getContext() instanceof WaShareActivity) {
                        TalkUiManager.getInstance().showResultToast("请先登录");
                    } else {
                        UserManager.getInstance().showLogin();
                    }
                } else {
                    if (!mModel.joined) {
                        // Keeps the model this tap was for, because the row may be rebound to
                        // another item before the async calls return.
                        final RankItemModel model = mModel;
                        StatisticsCenter.getInstance().onEvent(getContext(),"fanquan_list_join");
                        FansGroupManager.getInstance().fetchGroupInfo(mModel.groupId, new ArgErrorCallback<FansGroup>() {
                            @Override
                            public void onError(Exception error, FansGroup data) {
                                // Only a fetch with no error and non-null group data goes on to
                                // the join; any other result shows nothing.
                                if (error == null && data != null) {
                                    FansGroupManager.getInstance().openGroupWithCallback(getContext(), data, null, new ResultCallback<String>() {
                                        @Override
                                        public void onResult(String value) {
                                            // A non-null result is shown as a toast, and only the
                                            // exact already-joined message also marks the model
                                            // joined; a null result means the join succeeded.
                                            if (value != null) {
                                                TalkUiManager.getInstance().showResultToast(value);
                                                if (value.equals("你已经加入这个圈子了")) {
                                                    model.joined = true;
                                                    // Restyle only if the row still shows the same
                                                    // model; the captured model's flag is set either
                                                    // way, so the item looks joined when it is bound
                                                    // again.
                                                    if (mModel == model) {
                                                        setActionStyte();
                                                    }
                                                }
                                            } else {
                                                TalkUiManager.getInstance().showDarkToast("加入成功~");
                                                model.joined = true;
                                                if (mModel == model) {
                                                    setActionStyte();
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        //分享引导模式下 点击无效
                        if (WaGroupRankItemView.this.getContext() instanceof WaShareActivity) {
                            return;
                        }
                        FansGroupManager.getInstance().openGroupByIdDefault(getContext(), mModel.groupId);
                    }
                }
            }
        });
        addView(mJoinView);

        mLine = new View(context);
        mLine.setBackgroundColor(0xffe5e5e5);
        addView(mLine);

    }

    /**
     * Styles the join view from mModel.joined, so mModel must be set: not joined gets white text
     * on a left-to-right gradient between the two theme colours with 16dp corners; joined gets
     * grey text on a transparent background.
     */
    private void setActionStyte() {
        if (!mModel.joined) {
            mJoinView.setText("加入");
            mJoinView.setTextColor(Color.WHITE);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
            drawable.setCornerRadius(UiUtils.dpToPx(16));
            drawable.setColors(new int[]{getResources().getColor(R.color.theme_secondary_color), getResources().getColor(R.color.theme_color)});
            mJoinView.setBackground(drawable);
        } else {
            mJoinView.setText("已加入");
            mJoinView.setTextColor(0xffbababa);
            mJoinView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public ToggleButton getRankTopBtn() {
        return mRankTopBtn;
    }

    /**
     * Runs on each bind and ends by restyling the join view, so a recycled row does not keep the
     * previous item's joined look.
     */
    @Override
    protected void onModelChanged(RankItemModel model) {
        mRankView.setBackground(getRankViewBg(model));
        mRankView.setText("" + model.rank);

        mNameView.setText(model.name);

        mHeatView.setHeatValue(model.getHeat());

        // The circle crop is given the avatar's pixel size, the same size onMeasure gives the
        // avatar view.
        CircleCropTransformation avatarTransform = new CircleCropTransformation(WaApplication.appContext, mGroupAvatarSize);

        Glide.with(getContext())
                .load(model.avatar)
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .transform(avatarTransform))
                .into(mAvatarView);

        //设置头像 边框
        mAvatarView.setBorderColor(model.style.getBgColor(), model.style.getHighlightColor());

        setActionStyte();
    }

    /**
     * Builds a fresh fill with 2dp corners on each call: ranks 1, 2 and 3 each get their own
     * colour, rank 4 or more the grey the view starts with; rank 0 or below sets no colour, so the
     * paint keeps its default.
     */
    private Drawable getRankViewBg(RankItemModel model) {
        int corner = UiUtils.dpToPx(2);
        RoundRectShape shape = new RoundRectShape(
                new float[] {corner, corner, corner, corner, corner, corner, corner, corner}
                , null
                , null);
        ShapeDrawable drawable = new ShapeDrawable(shape);
        drawable.getPaint().setAntiAlias(true);
        drawable.getPaint().setStyle(Paint.Style.FILL);
        if (model.rank == 1) {
            drawable.getPaint().setColor(0xffff5252);
        }
        if (model.rank == 2) {
            drawable.getPaint().setColor(0xfffc935c);
        }
        if (model.rank == 3) {
            drawable.getPaint().setColor(0xffecc100);
        }
        if (model.rank >= 4) {
            drawable.getPaint().setColor(0xff8d9fae);
        }

        return drawable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width follows the parent; height is always the fixed row height, whatever the parent
        // asks.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = mGroupRankItemViewHeight;

        // The rank badge is a square one common padding wide, 16dp.
        UiUtils.measureExact(mRankView, mCommonPadding, mCommonPadding);
        UiUtils.measureExact(mAvatarView, mGroupAvatarSize, mGroupAvatarSize);
        UiUtils.measureExact(mNameView, mGroupNameWidth, mGroupNameHeight);
        UiUtils.measureExact(mHeatView, mGroupHeatViewWidth, mGroupHeatViewHeight);
        UiUtils.measureExact(mJoinView, mRankTopButtonWidth, mRankTopButtonHeight);
        // The divider is a sixteenth of the padding tall, about 1dp, after integer division of the
        // pixel value.
        UiUtils.measureExact(mLine, width, mCommonPadding/16);
        setMeasuredDimension(width, height);

    }

    /**
     * Roughly, in dp with a 60dp row: badge at x 16, y (60-16)/2 = 22; avatar at x 48, y (60-42)/2
     * = 9; name at x 48+8+42 = 98, y (60-20-17-4)/2 = 9; heat at y 9+20+4 = 33; join view 48+16 =
     * 64dp in from the right edge and centred; divider on the last dp.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int offsetX = mCommonPadding;
        int offsetY = (getMeasuredHeight() - mCommonPadding)/2;
        UiUtils.layoutAt(mRankView, offsetX, offsetY);

        offsetX += mCommonPadding*2;
        offsetY = (getMeasuredHeight() - mGroupAvatarSize)/2;
        UiUtils.layoutAt(mAvatarView, offsetX, offsetY);

        offsetX += mCommonPadding/2 + mGroupAvatarSize;
        // Centres the name-plus-heat block vertically: name height, a quarter-padding gap, then
        // heat height.
        offsetY = (getMeasuredHeight() - mGroupNameHeight - mGroupHeatViewHeight - mCommonPadding/4)/2;
        UiUtils.layoutAt(mNameView, offsetX, offsetY);

        offsetY += mGroupNameHeight + mCommonPadding / 4;
        UiUtils.layoutAt(mHeatView, offsetX, offsetY);

        offsetX = getMeasuredWidth() - mRankTopButtonWidth - mCommonPadding;
        offsetY = (getMeasuredHeight() - mRankTopButtonHeight)/2;
        UiUtils.layoutAt(mJoinView, offsetX, offsetY);

        offsetX = mCommonPadding;
        offsetY = getMeasuredHeight() - mCommonPadding / 16;
        UiUtils.layoutAt(mLine, offsetX, offsetY);
    }

}
