/*
 * Builds a fixed-size share card for a fans group, in a big or small variant chosen once in the
 * constructor. The big card adds a private-chat button, a top-posts grid and a footer with logo
 * and optional QR code; in the small one a tap anywhere on the card opens the group. The
 * constructor creates every child view in code. setModel must run next: it applies theme colors,
 * texts, the header image and the avatar, and starts the top-posts fetch, and the click handlers
 * and enableQrcode read the model it stores. onMeasure and onLayout then size and place each child
 * by hand from the pixel fields. The avatar load falls back through a raw download and a manual
 * decode, whose bitmap is kept until release.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.utils.WaBitmapUtil;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.card_feature.talk.TalkManager;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

import com.bumptech.glide.load.DataSource;

import java.io.File;

import org.json.JSONArray;

import unnamed.AssetReader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.ChatbotUrls;
import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import unnamed.ColorUtils;
import com.bumptech.glide.request.target.SimpleTarget;
import unnamed.ImageLoadHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import unnamed.StringUtils;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import unnamed.UiUtils;
import unnamed.UserManager;

import zmcn.fenbedex.zm.R;

public class WaShareUserCard extends WaBaseRecycleItem<FansGroup> {
    /**
     * Card and child geometry in pixels, all fixed in the constructor by variant; onMeasure
     * reports mWidth by mHeight whatever the parent's specs ask for.
     */
    private int mWidth;
    private int mHeight;
    private int mHeaderBgWidth;
    private int mHeaderBgHeight;
    private int mAvatarSize;
    /**
     * How far the avatar ring hangs below the bottom of the header image; onLayout adds it to the
     * ring's top.
     */
    private int mAvatarOverflow;
    /**
     * Absolute top of the join button, not derived from the name or description above it, so text
     * changes never move the buttons.
     */
    private int mJoinTop;
    private int mButtonHeight;

    private boolean mIsBig;
    private FansGroup mModel;
    /**
     * Set only on the last avatar fallback, when a manually decoded rounded bitmap is shown;
     * release recycles it.
     */
    private Bitmap mBitmap;

    private ImageView mHeaderBg;
    private View mTopMask;
    private TextView mTip;

    private View mAvatarBg;
    private AvatarView mAvatar;

    private TextView mNameView;
    private TextView mDescView;

    private TextView mJoinGroup;
    private GradientDrawable mJoinBg;
    private GradientDrawable mEnterBg;
    private TextView mChatBtn;
    private FansGroupMediaGrid mTopLegoView;

    private FooterView mBigFoot;
    private TextView mCodeDescView;

    /**
     * The tip is measured unconstrained in onMeasure, so new text needs requestLayout to get its
     * size recomputed.
     */
    public void setTip(String tip) {
        mTip.setText(tip);
        mTip.requestLayout();
    }

    public WaShareUserCard(Context context, boolean isBig) {
        super(context);

        mIsBig = isBig;

        // Big variant: 300 by 424 dp card, 128 dp header, 96 dp avatar, join button at 263 dp.
        // Small variant: 216 by 288, 100, 56 and 170.
        if (mIsBig) {
            mWidth = UiUtils.dpToPx(300);
            mHeight = UiUtils.dpToPx(424);
            mHeaderBgWidth = mWidth;
            mHeaderBgHeight = UiUtils.dpToPx(128);
            mAvatarSize = UiUtils.dpToPx(96);
            mAvatarOverflow = UiUtils.dpToPx(20);
            mJoinTop = UiUtils.dpToPx(263);
            mButtonHeight = UiUtils.dpToPx(42);
        } else {
            mWidth = UiUtils.dpToPx(216);
            mHeight = UiUtils.dpToPx(288);
            mHeaderBgWidth = mWidth;
            mHeaderBgHeight = UiUtils.dpToPx(100);
            mAvatarSize = UiUtils.dpToPx(56);
            mAvatarOverflow = UiUtils.dpToPx(12);
            mJoinTop = UiUtils.dpToPx(170);
            mButtonHeight = UiUtils.dpToPx(32);
        }

        // White placeholder only; setModel repaints the card with the theme background color.
        UiUtils.setRoundedBackground(this, Color.WHITE, UiUtils.dpToPx(8));

        mHeaderBg = new ImageView(getContext());
        mHeaderBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mHeaderBg);

        mTopMask = new View(getContext());
        addView(mTopMask);

        // Radii come in pairs for top-left, top-right, bottom-right and bottom-left, so only the
        // top corners get 8 dp and match the card's rounding. The mask fades from translucent
        // black to transparent over the 64 dp measured in onMeasure, behind the white tip text.
        GradientDrawable drawable = new GradientDrawable();
        int radius = UiUtils.dpToPx(8);
        drawable.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        drawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        drawable.setColors(new int[]{0x66000000, Color.TRANSPARENT});
        mTopMask.setBackground(drawable);

        mTip = new TextView(getContext());
        mTip.setTextColor(Color.WHITE);
        mTip.setTextSize(12.0f);
        mTip.getPaint().setFakeBoldText(true);
        mTip.setShadowLayer(2.0f, 0.0f, 2.0f, 0x14000000);
        addView(mTip);

        // White circle 4 dp wider than the avatar; the avatar is placed 2 dp inside it, leaving a
        // 2 dp ring.
        mAvatarBg = new View(getContext());
        UiUtils.setRoundedBackground(mAvatarBg, Color.WHITE, UiUtils.dpToPx(50));
        addView(mAvatarBg);

        mAvatar = new AvatarView(getContext());
        addView(mAvatar);

        // The 26 set here is replaced in each onMeasure pass, which restarts from the variant's
        // base size.
        mNameView = new TextView(getContext());
        mNameView.setTextSize(26.0f);
        mNameView.setTextColor(0xff424242);
        mNameView.getPaint().setFakeBoldText(true);
        mNameView.setSingleLine();
        mNameView.setEllipsize(TextUtils.TruncateAt.END);
        addView(mNameView);

        mDescView = new TextView(getContext());
        mDescView.setTextSize(15.0f);
        mDescView.setTextColor(0xffa6a6a6);
        mDescView.setSingleLine(true);
        mDescView.setEllipsize(TextUtils.TruncateAt.END);
        mDescView.setGravity(Gravity.CENTER);
        addView(mDescView);

        mJoinGroup = new TextView(getContext());
        mJoinGroup.setTextColor(Color.WHITE);
        mJoinGroup.setTextSize(16.0f);
        mJoinGroup.setGravity(Gravity.CENTER);
        mJoinGroup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks read mModel, so setModel must have run first. A logged-out user only gets
                // the login prompt and nothing else happens.
                if (!UserManager.getInstance().isLoggedIn()) {
                    UserManager.getInstance().showLogin();
                    return;
                }
                if (mModel.verified) {
                    FansGroupManager.getInstance().openGroupByIdDefault(getContext(), mModel.groupId);
                } else {
                    // A null error string means success: the model is marked verified and
                    // notified, and the button takes the same enter style setModel gives verified
                    // groups. A non-null string is shown as a toast and the button stays
                    // unchanged.
                    FansGroupManager.getInstance().openGroupWithCallback(getContext(), mModel, null, new ResultCallback<String>() {
                        @Override
                        public void onResult(String joinGroupError) {
                            if (joinGroupError != null) {
                                TalkUiManager.getInstance().showResultToast(joinGroupError);
                            } else {
                                TalkUiManager.getInstance().showDarkToast("加入成功");
                                mModel.verified = true;
                                mModel.notifyChanged();
                                mJoinGroup.setText("进入圈子");
                                mJoinGroup.setBackground(mEnterBg);
                                mJoinGroup.setTextColor(mModel.themeModel.getHighlightColor());
                            }
                        }
                    });
                }
            }
        });
        addView(mJoinGroup);

        // Kept as fields because the join click swaps the button to mEnterBg and setModel recolors
        // both; these starting colors are replaced in setModel.
        mJoinBg = new GradientDrawable();
        mJoinBg.setCornerRadius(UiUtils.dpToPx(8));
        mJoinBg.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        mJoinBg.setColors(new int[] {0xFF18A5FF, 0xFF117BFD});

        mEnterBg = new GradientDrawable();
        mEnterBg.setCornerRadius(UiUtils.dpToPx(8));
        mEnterBg.setStroke(UiUtils.dpToPxRounded(1), 0xFF117BFD);

        mJoinGroup.setBackground(mJoinBg);

        mChatBtn = new TextView(getContext());
        mChatBtn.setText("私聊");
        mChatBtn.setTextColor(Color.WHITE);
        mChatBtn.setTextSize(16.0f);
        mChatBtn.setGravity(Gravity.CENTER);
        mChatBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a private talk with the model's index, name and avatar; the button is
                // hidden in the small variant.
                TalkManager.getInstance().openPrivateTalk(getContext(),
                        mModel.index, mModel.name, mModel.avatar);
            }
        });
        addView(mChatBtn);

        GradientDrawable chatBg = new GradientDrawable();
        chatBg.setCornerRadius(UiUtils.dpToPx(8));
        chatBg.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        chatBg.setColors(new int[] {0xFFFF7A00, 0xFFFF4742});
        mChatBtn.setBackground(chatBg);

        // The variant flag is passed to the grid before its first measure.
        mTopLegoView = new FansGroupMediaGrid(getContext(), null, false);
        mTopLegoView.setIsBig(mIsBig);
        mTopLegoView.setBackgroundColor(Color.TRANSPARENT);
        addView(mTopLegoView);

        mBigFoot = new FooterView(getContext());
        addView(mBigFoot);

        // Small variant: smaller fonts, no chat button or footer, and a click on the card itself
        // opens the group.
        if (!mIsBig) {
            mNameView.setTextSize(16.0f);
            mDescView.setTextSize(12.0f);
            mChatBtn.setVisibility(GONE);
            mJoinGroup.setTextSize(14.0f);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isFastClick drops rapid repeat taps so the group is not opened twice.
                    if (ClickGuard.isFastClick()) {
                        return;
                    }
                    FansGroupManager.getInstance().openGroupByIdDefault(getContext(), mModel.groupId);
                }
            });

            mBigFoot.setVisibility(GONE);
        }
    }

    @Override
    public void setModel(FansGroup model) {
        // Stored before anything else because the click handlers, enableQrcode and getTopData all
        // read mModel.
        mModel = model;

        UiUtils.setRoundedBackground(this, mModel.themeModel.getBgColor(), UiUtils.dpToPx(8));

        mNameView.setTextColor(cn.fenbedex.corelib.core.utils.ColorUtils.getPrimaryTextColor(mModel.themeModel.getBgColor()));
        mDescView.setTextColor(cn.fenbedex.corelib.core.utils.ColorUtils.getSecondaryTextColor(mModel.themeModel.getBgColor()));
        mBigFoot.scanTipView.setTextColor(cn.fenbedex.corelib.core.utils.ColorUtils.getSecondaryTextColor(mModel.themeModel.getBgColor()));
        mBigFoot.welcomeView.setTextColor(cn.fenbedex.corelib.core.utils.ColorUtils.getPrimaryTextColor(mModel.themeModel.getBgColor()));
        mBigFoot.dividerView.setBackgroundColor(cn.fenbedex.corelib.core.utils.ColorUtils.getSecondaryTextColor(mModel.themeModel.getBgColor()));

        // The join gradient runs from an adjusted theme color to the theme color itself; the enter
        // outline uses the theme color.
        int themeColor = mModel.themeModel.getHighlightColor();
        int color1 = ColorUtils.adjustColorVisibility(themeColor);
        int color2 = themeColor;
        mJoinBg.setColors(new int[] {color1, color2});
        mEnterBg.setStroke(UiUtils.dpToPxRounded(1), themeColor);

        // Verified shows the outlined enter style with theme-colored text. Otherwise it shows the
        // filled gradient, with text colored from getPrimaryTextColor of the theme color because
        // that text sits on the gradient.
        if (mModel.verified) {
            mJoinGroup.setText("进入圈子");
            mJoinGroup.setBackground(mEnterBg);
            mJoinGroup.setTextColor(themeColor);
        } else {
            mJoinGroup.setText("加入圈子");
            mJoinGroup.setBackground(mJoinBg);
            mJoinGroup.setTextColor(cn.fenbedex.corelib.core.utils.ColorUtils.getPrimaryTextColor(themeColor));
        }

        // The title becomes the tip only on small cards; big cards keep whatever setTip last set.
        if (!mIsBig) {
            setTip(model.title);
        }

        // An empty background falls back to a fixed default image, loaded with the same size and
        // corner options.
        if (StringUtils.isEmpty(mModel.background)) {
            UiUtils.loadImageWithOptions(mHeaderBg, "https://image.cdn.example/default/fans_groupo_default_bg.png",
                    mHeaderBgWidth, mHeaderBgHeight, UiUtils.dpToPx(8),
                    true, true, false, false);
        } else {
            UiUtils.loadImageWithOptions(mHeaderBg, mModel.background,
                    mHeaderBgWidth, mHeaderBgHeight, UiUtils.dpToPx(8),
                    true, true, false, false);
        }

        // An empty avatar falls back to a default image URL; both paths then go through
        // largeImageUrl.
        String avatarUrl = mModel.avatar;
        if (StringUtils.isEmpty(avatarUrl)) {
            avatarUrl = "http://image.cdn.example/legoman/avatar/avatardefault_avatar.png";
        }
        avatarUrl = ChatbotUrls.largeImageUrl(avatarUrl);
        // Final so the retry load of the downloaded file can reuse the same circle crop and cache
        // options.
        final CircleCropTransformation transformation = new CircleCropTransformation(WaApplication.appContext, mAvatarSize);
        final RequestOptions options = new RequestOptions();
        options.diskCacheStrategy(DiskCacheStrategy.ALL);
        options.transform(transformation);

        // Glide.with fails for a destroyed activity, so this returns from setModel early; in that
        // case the avatar border, name, description, top posts and footer theme are not applied
        // either.
        if (ClickGuard.isContextDestroyed(getContext())) {
            return;
        }
        Glide.with(getContext())
                .load(avatarUrl)
                .apply(options)
                .addListener(new RequestListener<Drawable>() {
                    // The counter lives in this listener instance, which is new on each setModel,
                    // so the retry chain starts at most once per setModel call.
                    int loadCount = 0;

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide deliver the drawable to mAvatar as usual.
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Only the first failure with an exception starts the fallback. The raw
                        // file is downloaded and loaded locally with the same options; if that
                        // also fails, it is decoded by hand.
                        if (e != null) {
                            if (loadCount == 0) {
                                loadCount += 1;
                                if (ClickGuard.isContextDestroyed(getContext())) {
                                    return false;
                                }

                                // Retry once: download the file and decode it manually if it still fails
                                Glide.with(getContext()).download(model)
                                        .into(new SimpleTarget<File>() {
                                            @Override
                                            public void onResourceReady(@NonNull final File file,
                                                                        @Nullable Transition<? super File> transition) {
                                                Glide.with(getContext())
                                                        .load(file)
                                                        .apply(options)
                                                        .addListener(new RequestListener<Drawable>() {
                                                            @Override
                                                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                                                // The manual decode is posted as a BaseTask through
                                                                // TalkUiManager rather than run inside Glide's
                                                                // failure callback.
                                                                TalkUiManager.getInstance().post(new BaseTask() {
                                                                    @Override
                                                                    public void execute() {
                                                                        Bitmap bitmap = AssetReader.decodeBitmap(file.getAbsolutePath());
                                                                        // If the file cannot be decoded, the avatar keeps
                                                                        // whatever Glide's failed load left in it.
                                                                        if (bitmap == null) {
                                                                            return;
                                                                        }
                                                                        // The image is cover-fitted to an avatarSize square,
                                                                        // then rounded with radius avatarSize / 2, which
                                                                        // gives a circle. For the 96 dp avatar the radius is
                                                                        // 48 dp.
                                                                        Bitmap childBitmap = WaBitmapUtil.getSuitCoverBitmap(bitmap, mAvatarSize, mAvatarSize);
                                                                        mBitmap = WaBitmapUtil.createRoundCornerIcon(childBitmap, mAvatarSize, mAvatarSize / 2, 0);
                                                                        mAvatar.setImageBitmap(mBitmap);
                                                                        // The source and cover bitmaps are recycled once the
                                                                        // rounded one is shown; mBitmap itself stays until
                                                                        // release.
                                                                        bitmap.recycle();
                                                                        childBitmap.recycle();
                                                                    }
                                                                });
                                                                // Returning false keeps Glide's normal failure
                                                                // handling for mAvatar.
                                                                return false;
                                                            }

                                                            @Override
                                                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                                                return false;
                                                            }
                                                        })
                                                        .into(mAvatar);
                                            }
                                        });
                            }
                        }
                        // Every path returns false, so the fallback runs alongside Glide's own
                        // failure handling and does not replace it.
                        return false;
                    }
                })
                .into(mAvatar);

        // The border uses both theme colors; onModelChanged repeats only this step when the model
        // is notified.
        mAvatar.setBorderColor(mModel.themeModel.getBgColor(), mModel.themeModel.getHighlightColor());

        mNameView.setText(model.name);
        mNameView.requestLayout();
        mDescView.setText(mModel.description);

        // Top posts are fetched again on every setModel and fill the grid when they arrive.
        getTopData(mModel);

        mBigFoot.applyTheme(mModel.themeModel.getBgColor(), mModel.themeModel.getHighlightColor());
    }

    @Override
    protected void onModelChanged(FansGroup data) {
        mAvatar.setBorderColor(data.themeModel.getBgColor(), data.themeModel.getHighlightColor());
    }

    private void getTopData(FansGroup model) {
        FansGroupManager.getInstance().fetchTopPosts(model.groupId, new ArgErrorCallback<JSONArray>() {
            @Override
            public void onError(Exception error, JSONArray data) {
                // The callback receives both an error and an array, and the grid is given the
                // array whether or not an error is set.
                mTopLegoView.setDatas(data);
            }
        });
    }

    @Override
    public void release() {
        super.release();

        // Only the manually decoded avatar is recycled here; the isRecycled check makes a second
        // release harmless.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
    }

    /**
     * Requires setModel to have run, because mModel.groupId is read. The QR view is INVISIBLE rather
     * than GONE, so its 48dp slot keeps the footer layout fixed while the code loads. An empty
     * result leaves it hidden.
     */
    public void enableQrcode() {
        mJoinGroup.setVisibility(GONE);
        mChatBtn.setVisibility(GONE);
        mBigFoot.qrCodeView.setVisibility(INVISIBLE);
        FansGroupManager.fetchQrCode(mModel.groupId, new ResultCallback<String>() {
            @Override
            public void onResult(String s) {
                if (StringUtils.isEmpty(s)) {
                    return;
                }

                // Shown before the destroyed-context check, so a destroyed context leaves a
                // visible but empty 48 dp slot.
                mBigFoot.qrCodeView.setVisibility(VISIBLE);
                if (ClickGuard.isContextDestroyed(getContext())) {
                    return;
                }

                // The QR image is cached on disk like the avatar; onDetachedFromWindow clears it
                // again.
                Glide.with(getContext())
                        .load(s)
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                        .into(mBigFoot.qrCodeView);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching frees the grid's images and the QR image; setModel or enableQrcode must run
        // again to reload them.
        mTopLegoView.recycleImages();
        ImageLoadHelper.clearImage(mBigFoot.qrCodeView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        UiUtils.measureExact(mHeaderBg, mHeaderBgWidth, mHeaderBgHeight);
        UiUtils.measureExact(mTopMask, mHeaderBgWidth, UiUtils.dpToPx(64));

        // Measure specs of 0 mean UNSPECIFIED, so the tip, name and footer texts take their
        // natural single-line size.
        mTip.measure(0, 0);

        // The ring is avatarSize + 4 dp square, so 100 dp on big cards and 60 dp on small ones.
        UiUtils.measureSquare(mAvatarBg, mAvatarSize + UiUtils.dpToPx(4));
        UiUtils.measureExact(mAvatar, mAvatarSize, mAvatarSize);

        // Text and buttons get the header width minus 16 dp, for example 284 dp on a big card and
        // 200 dp on a small one.
        int maxTextWidth = mHeaderBgWidth - UiUtils.dpToPx(16);

        // Shrink the name step by step until it fits
        float baseNameSize = mIsBig ? 26.0f : 16.0f;
        mNameView.setTextSize(baseNameSize);
        mNameView.measure(0, 0);
        if (mNameView.getMeasuredWidth() > maxTextWidth) {
            // A big card steps from 26 to 22 and then 18. On a small card min keeps 16 at every
            // step, so only the final clamp can act.
            mNameView.setTextSize(Math.min(22, baseNameSize));
            mNameView.measure(0, 0);

            if (mNameView.getMeasuredWidth() > maxTextWidth) {
                mNameView.setTextSize(Math.min(18, baseNameSize));
            }

            mNameView.measure(0, 0);
            if (mNameView.getMeasuredWidth() > maxTextWidth) {
                // Last resort: an exact width of maxTextWidth, with the single-line end ellipsis
                // set in the constructor cutting off the overflow.
                mNameView.measure(MeasureSpec.makeMeasureSpec(maxTextWidth, MeasureSpec.EXACTLY), 0);
            }
        }

        // The description always gets exactly maxTextWidth and centers its text inside it with
        // gravity, so onLayout's centering offset comes out as 8 dp.
        mDescView.measure(MeasureSpec.makeMeasureSpec(maxTextWidth, MeasureSpec.EXACTLY), 0);
        if (mDescView.getMeasuredWidth() > maxTextWidth) {
            mDescView.measure(MeasureSpec.makeMeasureSpec(maxTextWidth, MeasureSpec.EXACTLY), 0);
        }

        // Both buttons span maxTextWidth; laid out at 8 dp from the left, they leave 8 dp on each
        // side, as in 8 + 284 + 8 = 300 on big cards.
        UiUtils.measureExact(mJoinGroup, maxTextWidth, mButtonHeight);
        UiUtils.measureExact(mChatBtn, maxTextWidth, mButtonHeight);

        mTopLegoView.measure(mWidth + UiUtils.dpToPx(16), 0);

        // The footer takes the full card width; its own onMeasure fixes the height at 48 dp.
        mBigFoot.measure(MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY), 0);

        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(mHeaderBg, 0, 0);
        UiUtils.layoutAt(mTopMask, 0, 0);

        // The ring is centered, and its bottom extends mAvatarOverflow below the header. Big card:
        // top = 128 − 100 + 20 = 48 dp, bottom 148 dp. Small card: 100 − 60 + 12 = 52 dp, bottom
        // 112 dp.
        UiUtils.layoutAt(mAvatarBg,
                (getMeasuredWidth() - mAvatarBg.getMeasuredWidth()) / 2,
                mHeaderBg.getBottom() - mAvatarBg.getMeasuredHeight() + mAvatarOverflow);
        UiUtils.layoutAt(mAvatar, mAvatarBg.getLeft() + UiUtils.dpToPx(2), mAvatarBg.getTop() + UiUtils.dpToPx(2));

        // Name and description stack below the ring, each centered on its own measured width.
        UiUtils.layoutAt(mNameView, (getMeasuredWidth() - mNameView.getMeasuredWidth()) / 2, mAvatarBg.getBottom() + UiUtils.dpToPx(8));

        UiUtils.layoutAt(mDescView, (getMeasuredWidth() - mDescView.getMeasuredWidth()) / 2, mNameView.getBottom() + UiUtils.dpToPx(4));

        UiUtils.layoutAt(mJoinGroup, UiUtils.dpToPx(8), mJoinTop);

        // Big: the grid sits 10 dp under the description, chat 8 dp under join, and the footer 20
        // dp under the grid.
        if (mIsBig) {
            UiUtils.layoutAt(mTopLegoView, (getMeasuredWidth() - mTopLegoView.getMeasuredWidth()) / 2, mDescView.getBottom() + UiUtils.dpToPx(10));
            UiUtils.layoutAt(mChatBtn, UiUtils.dpToPx(8), mJoinGroup.getBottom() + UiUtils.dpToPx(8));
            UiUtils.layoutAt(mTip, UiUtils.dpToPx(12), UiUtils.dpToPx(8));
            UiUtils.layoutAt(mBigFoot, 0, mTopLegoView.getBottom() + UiUtils.dpToPxRounded(20));
        } else {
            UiUtils.layoutAt(mTip, UiUtils.dpToPx(12), UiUtils.dpToPx(8));
            UiUtils.layoutAt(mChatBtn, UiUtils.dpToPx(8), mJoinGroup.getBottom() + UiUtils.dpToPx(8));
            // Small: the grid starts 8 dp above the join button's bottom, so the two overlap; chat
            // is still placed although it is GONE.
            UiUtils.layoutAt(mTopLegoView, (getMeasuredWidth() - mTopLegoView.getMeasuredWidth()) / 2, mJoinGroup.getBottom() - UiUtils.dpToPx(8));
        }
    }

    /**
     * Footer row, 48 dp tall, centered on a vertical divider: logo and QR code to the left, the
     * two text lines stacked to the right.
     */
    class FooterView extends FrameLayout {
        private View dividerView;

        private ImageView logoView;
        private ImageView qrCodeView;
        private TextView scanTipView;
        private TextView welcomeView;

        public FooterView(@NonNull Context context) {
            super(context);

            logoView = new ImageView(getContext());
            logoView.setScaleType(ImageView.ScaleType.FIT_XY);
            logoView.setImageResource(R.drawable.ic_launcher_app);
            addView(logoView);

            qrCodeView = new ImageView(getContext());
            qrCodeView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(qrCodeView);

            dividerView = new View(getContext());
            dividerView.setBackgroundColor(0x33424242);
            addView(dividerView);

            scanTipView = new TextView(getContext());
            scanTipView.setTextSize(13.0f);
            scanTipView.setTextColor(0xFF929292);
            scanTipView.setText("长按图片扫码");
            addView(scanTipView);

            welcomeView = new TextView(getContext());
            welcomeView.setTextSize(20.0f);
            welcomeView.setTextColor(0xff424242);
            welcomeView.setText("欢迎进圈");
            addView(welcomeView);
        }

        public void applyTheme(int background, int themeColor) {
            // All three colors derive from the background color passed in, the same contrast
            // helpers setModel uses.
            dividerView.setBackgroundColor(cn.fenbedex.corelib.core.utils.ColorUtils.getSecondaryTextColor(background));
            scanTipView.setTextColor(cn.fenbedex.corelib.core.utils.ColorUtils.getSecondaryTextColor(background));
            welcomeView.setTextColor(cn.fenbedex.corelib.core.utils.ColorUtils.getPrimaryTextColor(background));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Logo, QR slot and divider share the 48 dp height, so the row height never depends on
            // whether the QR code has loaded.
            UiUtils.measureSquare(logoView, UiUtils.dpToPxRounded(48));
            UiUtils.measureSquare(qrCodeView, UiUtils.dpToPxRounded(48));
            UiUtils.measureExact(dividerView, UiUtils.dpToPxRounded(1), UiUtils.dpToPxRounded(48));

            scanTipView.measure(0, 0);
            welcomeView.measure(0, 0);

            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Width follows the exact spec the card passes; height is fixed at 48 dp.
            setMeasuredDimension(width, UiUtils.dpToPxRounded(48));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Layout runs right to left from the centered divider: the QR code ends 14 dp before
            // it and the logo ends 11 dp before the QR code. On the right, the two texts start 12
            // dp after the divider and are centered as one block.
            int dividerLeft = (getMeasuredWidth() - dividerView.getMeasuredWidth()) / 2;
            UiUtils.layoutAt(dividerView, dividerLeft, 0);
            UiUtils.layoutAt(qrCodeView, dividerView.getLeft() - qrCodeView.getMeasuredWidth() - UiUtils.dpToPxRounded(14), 0);
            UiUtils.layoutAt(logoView, qrCodeView.getLeft() - logoView.getMeasuredWidth() - UiUtils.dpToPxRounded(11), 0);
            UiUtils.layoutAt(scanTipView, dividerView.getRight() + UiUtils.dpToPxRounded(12),
                    (getMeasuredHeight() - (scanTipView.getMeasuredHeight() + welcomeView.getMeasuredHeight())) / 2);
            UiUtils.layoutAt(welcomeView, scanTipView.getLeft(), scanTipView.getBottom());
        }
    }
}
