/*
 * Renders one fan-group row in a recycler list. The row has an optional section header, a circular
 * avatar, the group name and member count, and an optional image grid and bottom divider. On the
 * right it shows an action button, a selection icon, or an unread badge with an arrow. The
 * constructor chosen fixes the mode: the ResultCallback one makes the row selectable and reports
 * each toggle of FansGroup.flagged, while the others open the group on a click. onModelChanged
 * binds a FansGroup into the children and sets their visibility, which onMeasure and onLayout then
 * read to size and place the children by hand.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.INoProGuard;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.card_feature.talk.BadgeView;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import unnamed.ImageLoadHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import unnamed.Releasable;
import unnamed.StatisticsCenter;
import unnamed.UiUtils;
import unnamed.UserManager;

import zmcn.fenbedex.zm.R;

public class WaSelfFansGroupViewItem extends WaBaseRecycleItem<FansGroup> implements INoProGuard, Releasable {

    /**
     * Set by onModelChanged and changed in place by the click handlers (verified, flagged), so
     * those changes land on the same object the caller bound.
     */
    private FansGroup mModel;
    private HeadView mHeadView;
    private AvatarView mImageView;
    private CoverImageGrid mOverView;
    private TextView mTitleView;
    private TextView mFansNumView;
    private TextView mActionView;
    private BadgeView mUnreadNum;
    private ImageView mSelectView;
    private ImageView mArrowView;
    private View mLine;
    /**
     * Base row height without header or grid; the avatar is a square of this minus both side
     * paddings, 90 - 32 = 58dp.
     */
    private int mHeight = UiUtils.dpToPx(90);
    private int mHeadHeight;
    private int mPaddingSide = UiUtils.dpToPx(16);
    private int mPaddingTop = UiUtils.dpToPx(16);
    private int mItemPadding = UiUtils.dpToPx(12);
    private int mAiViewSize = UiUtils.dpToPx(16);
    private int mGap = UiUtils.dpToPx(4);
    private int mActionViewWidth = UiUtils.dpToPx(66);
    private int mActionViewHeight = UiUtils.dpToPx(28);
    private int mSelectIconSize = UiUtils.dpToPx(20);
    private int mTopicViewHeight = UiUtils.dpToPx(16);
    private int mArrowSize = UiUtils.dpToPx(10);
    private int mArrowPadding = UiUtils.dpToPx(14);
    /**
     * Set only by the ResultCallback constructor, before initView, which reads it to pick the row
     * click listener.
     */
    private boolean mCanSelect = false;
    /**
     * When false, onModelChanged hides the badge and the arrow, though the arrow is shown again
     * later in the same call if the group is not enabled.
     */
    private boolean mShowUnReadNum = false;
    /**
     * Read only while binding, so setHasOverView must be called before onModelChanged to take
     * effect.
     */
    private boolean mHasOverView = true;
    private boolean mShowDivider = true;
    /**
     * When true, joining or opening a group first calls addNewcomerGroup, and setActionStyte shows
     * the button even with the default title.
     */
    private boolean mNeedAddBeans;

    public void setShowDivider(boolean showDivider) {
        mShowDivider = showDivider;
        mLine.setVisibility(mShowDivider ? VISIBLE : GONE);
    }

    /**
     * Decides whether the action view shows mActionTitle as a gradient button (true) or
     * mActionDesc as grey text (false).
     */
    public static interface ActionAvailable {
        public boolean isAvailable(FansGroup model);
    }

    /**
     * setActionStyte compares mActionTitle against this same default literal to decide whether to
     * hide the button when mNeedAddBeans is false.
     */
    private String mActionTitle = "加入";
    private String mActionDesc = "已加入";
    /**
     * By default the action stays available until the group is verified.
     */
    private ActionAvailable mActionAvailable = new ActionAvailable() {

        @Override
        public boolean isAvailable(FansGroup model) {
            return !model.verified;
        }
    };
    /**
     * Default action handler, debounced by DebouncedClickListener. A logged-out user triggers the
     * fans-group event and the login page, with onHidden on login error. An unverified group is
     * joined through openGroupWithCallback, and an already verified one is simply opened.
     */
    private OnClickListener mOnActionClick = new DebouncedClickListener() {
        @Override
        public void onSafeClick(View v) {
            if(!UserManager.getInstance().isLoggedIn()) {
                TalkUiManager.getInstance().onFansGroupEvent(mModel);
                //未登录则呼起登录
                UserManager.getInstance().showLoginPage(new ErrorCallback() {
                    @Override
                    public void onError(Exception e) {
                        TalkUiManager.getInstance().onHidden();
                    }
                });
                return;
            }
            if (!mModel.verified) {
                if(mNeedAddBeans) {
                    FansGroupManager.getInstance().addNewcomerGroup(mModel.groupId);
                }
                StatisticsCenter.getInstance().onEvent(getContext(),"fanquan_list_join");
                FansGroupManager.getInstance().openGroupWithCallback(getContext(), mModel, null, new ResultCallback<String>() {
                    @Override
                    public void onResult(String param) {
                        // A non-null result is a message to show; null means the join worked, so
                        // the model is marked verified and the button restyled to its unavailable
                        // look.
                        if (param != null) {
                            TalkUiManager.getInstance().showResultToast(param);
                        } else {
                            TalkUiManager.getInstance().showDarkToast("加入成功~");
                            mModel.verified = true;
                            setActionStyte();
                        }
                    }
                });
            } else {
                FansGroupManager.getInstance().openGroup(getContext(), mModel);
            }
        }
    };
    /**
     * Set only by the selectable constructor; setSelect reports every toggle through it.
     */
    private ResultCallback mInterfance;

    public WaSelfFansGroupViewItem(@NonNull Context context) {
        super(context);
        initView(context);
    }

    /**
     * Selectable mode: mCanSelect must be set before initView, because initView chooses the row
     * click listener from it.
     */
    public WaSelfFansGroupViewItem(@NonNull Context context, ResultCallback r) {
        super(context);
        mInterfance = r;
        mCanSelect = true;
        initView(context);
    }

    /**
     * The flag decides whether the unread badge and arrow may show at all.
     */
    public WaSelfFansGroupViewItem(@NonNull Context context, boolean flag) {
        super(context);
        mShowUnReadNum = flag;
        initView(context);
    }

    /**
     * Every child is created in every mode; onModelChanged and onMeasure decide later which ones
     * are visible and sized.
     */
    private void initView(@NonNull Context context) {
        mHeadView = new HeadView(context);
        addView(mHeadView);

        mImageView = new AvatarView(context);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mImageView);

        mTitleView = new TextView(context);
        mTitleView.setTextSize(15);
        mTitleView.setSingleLine();
        mTitleView.setEllipsize(TextUtils.TruncateAt.END);
        mTitleView.setTextColor(0xff424242);
        addView(mTitleView);

        mFansNumView = new TextView(context);
        mFansNumView.setTextSize(14);
        mFansNumView.setTextColor(0xff808080);
        addView(mFansNumView);

        mActionView = new TextView(context);
        mActionView.setTextSize(12);
        mActionView.setGravity(Gravity.CENTER);
        addView(mActionView);

        mUnreadNum = new BadgeView(context);
        addView(mUnreadNum);

        mArrowView = new ImageView(context);
        mArrowView.setImageResource(R.drawable.setting_arrow_right);
        addView(mArrowView);

        mSelectView = new ImageView(context);
        mSelectView.setImageResource(R.drawable.fansgroup_select_un);
        // Tapping the icon itself also toggles selection, as the row click does in selectable
        // mode.
        mSelectView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setSelect();
            }
        });
        addView(mSelectView);

        mOverView = new CoverImageGrid(context);
        addView(mOverView);

        // The row click behaviour is fixed here, once, at construction.
        if(mCanSelect) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    setSelect();
                }
            });
        } else {

            setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Drops repeated taps that ClickGuard reports as too fast.
                    if(ClickGuard.isFastClick()){
                        return;
                    }
                    if (mNeedAddBeans) {
                        FansGroupManager.getInstance().addNewcomerGroup(mModel.groupId);
                    }
                    // Opens by id. The callback copies back only the verified flag, rebinds so the
                    // button restyles, then clears the model's callback.
                    FansGroupManager.getInstance().openGroupById(getContext(), mModel.groupId, new ResultCallback<FansGroup>() {
                        @Override
                        public void onResult(FansGroup param) {
                            mModel.verified = param.verified;
                            onModelChanged(mModel);
                            mModel.clearCallback();
                        }
                    });
                    // The badge is cleared at once, without waiting for the open callback.
                    mUnreadNum.setNum(0);
                }

            });
        }

        mLine = new View(getContext());
        mLine.setBackgroundColor(0xfff1f3f5);
        addView(mLine);

        setBackgroundColor(0xffffffff);
    }

    public FansGroup getModel() {
        return mModel;
    }

    @Override
    protected void onModelChanged(FansGroup model) {
        mModel = model;

        if (mModel.title != null && mModel.title.length() > 0) {
            mHeadView.setVisibility(VISIBLE);
            mHeadView.setTitle(model.title);
        } else {
            mHeadView.setVisibility(GONE);
        }

        String title = model.name;
        mTitleView.setText(title);
        mTitleView.requestLayout();

        // status is used as the unread count, and the badge is shown only outside selectable mode.
        if (mModel.status != 0 && !mCanSelect) {
            mUnreadNum.setVisibility(VISIBLE);
            mUnreadNum.setNum(mModel.status);
        } else {
            mUnreadNum.setVisibility(GONE);
        }

        if(!mShowUnReadNum) {
            mUnreadNum.setVisibility(GONE);
            mArrowView.setVisibility(GONE);
        }
        // An empty avatar falls back to the default drawable inside updateAvatar.
        updateAvatar(model.avatar);
        mImageView.setBorderColor(model.themeModel.getBgColor(),model.themeModel.getHighlightColor());

        if(mModel.flagged) {
            mSelectView.setImageResource(R.drawable.fansgroup_select);
        } else {
            mSelectView.setImageResource(R.drawable.fansgroup_select_un);
        }

        unpdateFansNum();

        // Passing null to the grid stands for no overview images.
        if(!mHasOverView){
            mOverView.setModel(null);
        } else {
            mOverView.setModel(model.images);
        }

        // An enabled group gets the action button, styled by setActionStyte; otherwise the right
        // side shows the arrow.
        if (mModel.enabled) {
            mActionView.setVisibility(VISIBLE);
            mArrowView.setVisibility(GONE);
            mUnreadNum.setVisibility(GONE);
            setActionStyte();
        } else {
            mActionView.setVisibility(GONE);
            mArrowView.setVisibility(VISIBLE);
        }
    }

    /**
     * Clears the avatar image after the base release so no image stays bound to a recycled row.
     */
    @Override
    public void release() {
        super.release();
        ImageLoadHelper.clearImage(mImageView);
    }

    private boolean isNotAi(WaUserInfoModel model) {
        return model.getNickName().length() > 0;
    }

    public void setHasOverView(boolean flag){
        mHasOverView = flag;
    }

    /**
     * Counts above 10000 are shown in units of ten thousand by integer division: 25000 gives "2万"
     * and 19999 gives "1万". Exactly 10000 keeps the full number because the test is strictly
     * greater.
     */
    private void unpdateFansNum(){
        int num = mModel.size;
        String sub = "成员"+num;
        if(num > 10000) {
            sub = "成员"+num/10000+"万";
        }
        mFansNumView.setText(sub);
    }

    /**
     * Flips flagged and swaps the icon to match, then hands the model to mInterfance so the owner
     * can track the selection.
     */
    private void setSelect() {
        if(mModel.flagged) {
            mSelectView.setImageResource(R.drawable.fansgroup_select_un);
            mModel.flagged = false;
        } else {
            mSelectView.setImageResource(R.drawable.fansgroup_select);
            mModel.flagged = true;
        }
        mInterfance.onResult(mModel);
    }

    /**
     * Replaces all four action settings together. If no model is bound yet, they take effect at
     * the first bind of an enabled group.
     */
    public void setActionParams(String actionTitle, String actionDesc, ActionAvailable available, OnClickListener clickListener) {
        mActionTitle = actionTitle;
        mActionDesc = actionDesc;
        mOnActionClick = clickListener;
        mActionAvailable = available;
        if (mModel != null) {
            setActionStyte();
        }
    }

    /**
     * Available: hidden when there is no newcomer flag and the title is still the default,
     * otherwise a gradient pill wired to mOnActionClick. Unavailable: mActionDesc as grey text on
     * a clear background. The member count is refreshed either way.
     */
    private void setActionStyte() {
        if (mActionAvailable.isAvailable(mModel)) {
            if(!mNeedAddBeans && "加入".equals(mActionTitle)) {
                mActionView.setVisibility(GONE);
            } else {
                mActionView.setVisibility(VISIBLE);
                mActionView.setText(mActionTitle);
                mActionView.setTextColor(0xffffffff);
                android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable();
                drawable.setCornerRadius(UiUtils.dpToPx(14));
                drawable.setOrientation(android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT);
                // Gradient runs left to right from the secondary theme colour to the main theme
                // colour, with 14dp corners that round the 28dp-high button into a pill.
                drawable.setColors(new int[]{getResources().getColor(R.color.theme_secondary_color), getResources().getColor(R.color.theme_color)});
                mActionView.setBackground(drawable);
                mActionView.setOnClickListener(mOnActionClick);
            }
        } else {
            mActionView.setVisibility(VISIBLE);
            mActionView.setText(mActionDesc);
            mActionView.setTextColor(0xff808080);
            mActionView.setBackgroundColor(Color.TRANSPARENT);
        }
        unpdateFansNum();
    }

    private void updateAvatar(String avatar) {
        // No URL means the default avatar and no Glide request.
        if(TextUtils.isEmpty(avatar)) {
            mImageView.setImageResource(R.drawable.expert_room_default_avatar);
            return;
        }

        // Glide.with rejects a destroyed Activity, so loading stops when the context is already
        // gone.
        if(ClickGuard.isContextDestroyed(getContext())){
            return;
        }

        // The crop size equals the avatar side measured in onMeasure, 58dp.
        CircleCropTransformation circleCropTransform = new CircleCropTransformation(WaApplication.appContext, mHeight - mPaddingSide * 2);
        RequestOptions options = new RequestOptions().placeholder(R.drawable.expert_room_default_avatar).diskCacheStrategy(DiskCacheStrategy.ALL).transform(circleCropTransform);

        if(ClickGuard.isContextDestroyed(getContext())){
            return;
        }

        Glide.with(getContext())
                .load(avatar)
                .apply(options)
                .into(mImageView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int headWidth = mHeight - mPaddingSide*2;
        UiUtils.measureExact(mImageView,   headWidth, headWidth);
        int viewCwidth = parentWidth - headWidth - (mPaddingSide*2) - (mItemPadding * 2);
        // Only one right-side widget counts against title width: the action button if visible,
        // else the selection icon in selectable mode, else arrow, padding and badge.
        if (mActionView.getVisibility() == VISIBLE) {
            UiUtils.measureExact(mActionView, mActionViewWidth, mActionViewHeight);
            viewCwidth -= mActionViewWidth;
        } else {
            if(mCanSelect) {
                UiUtils.measureExact(mSelectView, mSelectIconSize, mSelectIconSize);
                viewCwidth -= mSelectIconSize;
            } else {
                // A zero spec is UNSPECIFIED, so the badge takes its natural width for the number
                // it shows.
                mUnreadNum.measure(0,0);
                UiUtils.measureExact(mArrowView, mArrowSize, mArrowSize);
                viewCwidth -= (mArrowSize + mArrowPadding + mUnreadNum.getMeasuredWidth());
            }
        }
        mFansNumView.measure(0, 0);
        // AT_MOST lets a short name stay narrow while a long one is cut off with an ellipsis at
        // the available width.
        mTitleView.measure(MeasureSpec.makeMeasureSpec(viewCwidth, MeasureSpec.AT_MOST), 0);
        int height = mHeight;

        if (mHeadView.getVisibility() == VISIBLE) {
            // HeadView.onMeasure takes its height from its own field rather than from the spec, so
            // its measured height is what gets added.
            UiUtils.measureExact(mHeadView, parentWidth, 0);
            height += mHeadView.getMeasuredHeight();
        }

        if(mOverView.getVisibility() == VISIBLE){
            // The grid spans the row minus both side paddings, and one more padding is added below
            // it.
            UiUtils.measureExact(mOverView, parentWidth - mPaddingSide * 2, 0);
            height += mOverView.getMeasuredHeight() + mPaddingSide;
        }

        if(mLine.getVisibility() == VISIBLE){
            // Divider is 1dp tall and 32dp narrower than the row, to leave 16dp on each side.
            UiUtils.measureExact(mLine, parentWidth - UiUtils.dpToPxRounded(32), UiUtils.dpToPxRounded(1));
        }

        setMeasuredDimension(parentWidth, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int curLeft = mPaddingSide;
        int curTop = mPaddingTop;
        int adjust = 0;
        if (mHeadView.getVisibility() == VISIBLE) {
            UiUtils.layoutAt(mHeadView, 0, 0);
            adjust += mHeadView.getMeasuredHeight();
            curTop += mHeadView.getMeasuredHeight();
        }

        UiUtils.layoutAt(mImageView, curLeft, curTop);

        curLeft += mItemPadding + mImageView.getMeasuredWidth();
        curTop += + UiUtils.dpToPx(5);

        UiUtils.layoutAt(mTitleView, curLeft, curTop);

        int nextY = mTitleView.getMeasuredWidth();

        curTop = mGap + nextY;
        curLeft = mTitleView.getLeft();
        // The member count lines up with the title's left edge, using the bounds the title was
        // just given.
        curTop = mTitleView.getBottom() + UiUtils.dpToPx(8);
        UiUtils.layoutAt(mFansNumView, curLeft, curTop);

        //unread message
        curLeft = getMeasuredWidth() - (mArrowSize + mArrowPadding + mArrowPadding/2 + mUnreadNum.getMeasuredWidth());
        UiUtils.dpToPx(30);
        // Badge and arrow are centred on the whole measured height, header and grid included, with
        // the badge placed just left of the arrow.
        int start = (getMeasuredHeight() - mUnreadNum.getMeasuredHeight())/2 ;
        UiUtils.layoutAt(mUnreadNum, curLeft, start);

        //arrow
        curLeft = getMeasuredWidth() - (mArrowSize + mArrowPadding);
        start = (getMeasuredHeight() - mArrowView.getMeasuredHeight())/2 ;
        UiUtils.layoutAt(mArrowView, curLeft, start);

        // Selectable rows place the icon right-aligned and vertically centred. Other rows put the
        // action button 30dp below the header, right-aligned inside the side padding.
        if(mCanSelect) {
            curLeft = getMeasuredWidth() - mPaddingSide - mSelectIconSize;
            curTop = (getMeasuredHeight() - mSelectIconSize)/2;
            UiUtils.layoutAt(mSelectView, curLeft, curTop);
        } else {
            curLeft = getMeasuredWidth() - mActionViewWidth - mPaddingSide;
            curTop = adjust + UiUtils.dpToPx(30);
            UiUtils.layoutAt(mActionView, curLeft, curTop);
        }

        if(mOverView.getVisibility() == VISIBLE) {
            // The grid starts 8dp under the avatar, at the side padding.
            UiUtils.layoutAt(mOverView, mPaddingSide, mImageView.getBottom() + UiUtils.dpToPx(8));
        }

        if(mLine.getVisibility() == VISIBLE){
            // Divider sits on the bottom edge, inset 16dp to match its 32dp shorter width.
            UiUtils.layoutAt(mLine, UiUtils.dpToPxRounded(16), getMeasuredHeight() - mLine.getMeasuredHeight());
        }
    }

    /**
     * Section header with a fixed 46dp height: an 8dp grey band at the top and a bold title
     * resting on the bottom edge.
     */
    class HeadView extends ViewGroup {

        private View divider;
        private TextView title;
        private final int padding = UiUtils.dpToPx(8);
        private int height = UiUtils.dpToPx(46);

        public HeadView(Context context) {
            super(context);
            divider = new View(context);
            divider.setBackgroundColor(0xfff1f3f5);
            addView(divider);

            title = new TextView(context);
            title.getPaint().setFakeBoldText(true);
            title.setTextSize(16);
            title.setTextColor(0xff424242);
            addView(title);
        }

        private void setTitle(String titleStr) {
            title.setText(titleStr);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int parentHeight = height;
            // The grey band spans the full width and is as tall as the padding field, 8dp.
            UiUtils.measureExact(divider, parentWidth, padding);
            title.measure(0, 0);
            setMeasuredDimension(parentWidth, parentHeight);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(divider, 0, 0);
            int curLeft = mPaddingSide;
            // Bottom-aligns the title by subtracting its natural height from the fixed header
            // height.
            int curTop = getMeasuredHeight() - title.getMeasuredHeight();
            UiUtils.layoutAt(title, curLeft, curTop);

        }
    }

    /**
     * Only stored: it is read on clicks and in setActionStyte, so it must be set before binding to
     * change how the button looks.
     */
    public void setNeedAddBeans(boolean addBeans) {
        mNeedAddBeans = addBeans;
    }
}
