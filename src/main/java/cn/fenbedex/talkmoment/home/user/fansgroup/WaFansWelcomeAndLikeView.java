/*
 * Builds a swipeable pager for a fans group with two hand-laid-out page types: a welcome overlay,
 * and a page that lists a group's top briefs above a bottom button. Both page classes first
 * measure each child to a fixed dp size or to its natural size. They then place each child at a
 * fixed dp offset or relative to siblings already placed, so measuring must come before layout.
 * The brief page fetches briefs for owner.group and stores them in the outer view's topBriefs,
 * then rebuilds its list from there. On an empty result it either runs emptyAction or switches to
 * hint texts, depending on whether the overlay is GONE.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ApiClient;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import unnamed.StateLayout;
import unnamed.UiUtils;

/**
 * Holds the state the inner pages share: the overlay whose visibility decides the empty case, the
 * fetched briefs, the group whose groupId goes into the request, and the callback for an empty
 * result.
 */
public class WaFansWelcomeAndLikeView extends ViewPager {

    private WelcomeOverlayView welcomeOverlay;
    /**
     * Replaced by a new list on each successful parse; it stays null until then, and refreshBriefs
     * checks for that.
     */
    private ArrayList<FansGroupPost> topBriefs;
    private FansGroup group;
    /**
     * Run by showWelcomeHint when briefs come back empty while the overlay is GONE, so it must be
     * set before such a result arrives.
     */
    public Runnable emptyAction;

    /**
     * Fills whatever size its parent offers and places seven children by hand, without wrapping
     * its content.
     */
    public class WelcomeOverlayView extends FrameLayout {

        private AvatarView avatarView;
        private ImageView badgeView;
        private ImageView decorView;
        private TextView titleView;
        private TextView subtitleView;
        private TextView actionView;
        private TextView footerView;

        /**
         * Pixel side lengths for the exact square measures of the avatar, badge and decor; a value
         * of 0 gives a 0x0 child.
         */
        private int avatarSize;
        private int badgeSize;
        private int decorSize;

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            // A spec of 0 is UNSPECIFIED, so each text view takes its natural size, which the
            // centering in onLayout depends on.
            titleView.measure(0, 0);
            subtitleView.measure(0, 0);
            UiUtils.measureExact(footerView, width, UiUtils.dpToPxRounded(48));
            UiUtils.measureExact(avatarView, avatarSize, avatarSize);
            actionView.measure(0, 0);
            UiUtils.measureExact(badgeView, badgeSize, badgeSize);
            UiUtils.measureExact(decorView, decorSize, decorSize);

            // Uses the parent's spec sizes as they are, whatever the spec mode.
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Centers horizontally: with a 1080px overlay and a 300px title, left is (1080-300)/2
            // = 390.
            int titleLeft = (getMeasuredWidth() - titleView.getMeasuredWidth()) / 2;
            // Vertical slots are fixed dp offsets from the top: title at 40dp, subtitle at 104dp,
            // avatar at 138dp.
            int titleTop = UiUtils.dpToPx(20 + 20);
            UiUtils.layoutAt(titleView, titleLeft, titleTop);

            int subtitleLeft = (getMeasuredWidth() - subtitleView.getMeasuredWidth()) / 2;
            int subtitleTop = UiUtils.dpToPx(20 + 20 + 64);
            UiUtils.layoutAt(subtitleView, subtitleLeft, subtitleTop);

            int avatarLeft = (getMeasuredWidth() - avatarView.getMeasuredWidth()) / 2;
            int avatarTop = UiUtils.dpToPx(20 + 20 + 64 + 34);
            UiUtils.layoutAt(avatarView, avatarLeft, avatarTop);

            int actionLeft = (getMeasuredWidth() - actionView.getMeasuredWidth()) / 2;
            // Reads avatarView.getBottom(), so the avatar must already be laid out.
            int actionTop = avatarView.getBottom() + UiUtils.dpToPx(8);
            UiUtils.layoutAt(actionView, actionLeft, actionTop);

            // badge sits on the avatar's bottom-right corner
            UiUtils.layoutAt(badgeView, avatarView.getRight() - badgeView.getMeasuredWidth(), avatarView.getBottom() - badgeView.getMeasuredHeight());
            // Decor starts at the action label's right edge and 10dp below the avatar, so both
            // must be placed before this line.
            UiUtils.layoutAt(decorView, actionView.getRight(), avatarView.getBottom() + UiUtils.dpToPx(10));

            int footerLeft = 0;
            // Bottom-aligns the footer: its top is the overlay height minus the footer's measured
            // 48dp.
            int footerTop = getMeasuredHeight() - footerView.getMeasuredHeight();
            UiUtils.layoutAt(footerView, footerLeft, footerTop);
        }

        /**
         * Children draw in the order they are added, so the badge is drawn over the avatar corner
         * it overlaps.
         */
        protected WelcomeOverlayView(Context context) {
            super(context);
            avatarView = new AvatarView(context);
            addView(avatarView);
            badgeView = new ImageView(context);
            addView(badgeView);
            decorView = new ImageView(context);
            addView(decorView);
            titleView = new TextView(context);
            addView(titleView);
            subtitleView = new TextView(context);
            addView(subtitleView);
            actionView = new TextView(context);
            addView(actionView);
            footerView = new TextView(context);
            addView(footerView);
        }
    }

    /**
     * A page with a title at the top, a 48dp button at the bottom, and a StateLayout wrapping the
     * brief list, driven by showLoading, showError and setEmptyVisible.
     */
    public class GroupLikePage extends FrameLayout {

        private WaRecycleView<FansGroupPost> briefList;

        private TextView actionButton;
        private StateLayout loadingView;
        /**
         * The outer view whose group, topBriefs, welcomeOverlay and emptyAction these methods
         * read; it must be set before getGroupTopCardData or showWelcomeHint runs.
         */
        WaFansWelcomeAndLikeView owner;
        private TextView titleView;

        /**
         * One row per brief: avatar, author name and level icon on the top line, up to two lines
         * of brief text below, and a 1dp divider near the bottom.
         */
        public class WaTinyGroupCardView extends WaBaseRecycleItem<FansGroupPost> {

            private ImageView mAvatarView;
            private ImageView mLevelView;
            private TextView mNameView;
            private TextView mContentView;
            private View mLineView;
            private int mAvatarSize = UiUtils.dpToPxRounded(24);
            private int mLevelSize = UiUtils.dpToPxRounded(18);

            public WaTinyGroupCardView(@NonNull Context context) {
                super(context);

                mAvatarView = new ImageView(getContext());
                addView(mAvatarView);

                mNameView = new TextView(getContext());
                mNameView.setTextSize(15);
                mNameView.setTextColor(0xFF424242);
                addView(mNameView);

                mLevelView = new ImageView(getContext());
                addView(mLevelView);

                mContentView = new TextView(getContext());
                mContentView.setTextColor(0xFF808080);
                mContentView.setTextSize(13);
                // A single space gives the view non-empty text before the first model is bound.
                mContentView.setText(" ");
                mContentView.setMaxLines(2);
                // Text past the second line ends in an ellipsis.
                mContentView.setEllipsize(TextUtils.TruncateAt.END);

                setBackgroundColor(0xFFFFFFFF);
                addView(mContentView);

                mLineView = new View(getContext());
                mLineView.setBackgroundColor(0xFFF0F0F0);
                addView(mLineView);
            }

            @Override
            protected void onModelChanged(FansGroupPost model) {
                mContentView.setText(model.brief);
                ApplicationInfo appInfo = getContext().getApplicationInfo();
                // Looks up a drawable named "level" plus the level number, so authorLevel 3 looks
                // for "level3"; getIdentifier returns 0 when no such drawable exists.
                int resId = getResources().getIdentifier("level" + model.authorLevel, "drawable", appInfo.packageName);
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
                mLevelView.setImageBitmap(bitmap);
                mNameView.setText(model.authorName);
                // The avatar is cached on disk and cropped to a circle of mAvatarSize pixels.
                Glide.with(getContext()).load(model.authorAvatar).
                        apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                                .transform(new CircleCropTransformation(WaApplication.appContext, mAvatarSize))).
                        into(mAvatarView);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int selfWidth = MeasureSpec.getSize(widthMeasureSpec);
                // Row height is fixed at 70dp whatever the parent asks for; the text width is the
                // row width minus 32dp, which leaves 16dp on each side.
                int selfHeight = UiUtils.dpToPxRounded(70);

                int textWidth = selfWidth - UiUtils.dpToPxRounded(32);

                UiUtils.measureExact(mContentView, textWidth, UiUtils.dpToPxRounded(36));
                UiUtils.measureExact(mAvatarView, mAvatarSize, mAvatarSize);
                mNameView.measure(0, 0);
                UiUtils.measureExact(mLevelView, mLevelSize, mLevelSize);
                UiUtils.measureExact(mLineView, selfWidth, UiUtils.dpToPxRounded(1));

                setMeasuredDimension(selfWidth, selfHeight);
            }

            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {

                int paddingOffset = UiUtils.dpToPxRounded(16);

                // The top line chains through getRight: avatar 16dp in, name 6dp after it, level
                // icon 1dp after the name and 2dp down, so this order must be kept.
                UiUtils.layoutAt(mAvatarView, paddingOffset, 0);

                int nameViewLeft = mAvatarView.getRight() + UiUtils.dpToPxRounded(6);
                UiUtils.layoutAt(mNameView, nameViewLeft, 0);

                int levelIconLeft = mNameView.getRight() + UiUtils.dpToPxRounded(1);
                UiUtils.layoutAt(mLevelView, levelIconLeft, UiUtils.dpToPxRounded(2));

                int contentViewLeft = paddingOffset;
                // Content starts under the avatar with a 4dp gap, aligned with the avatar's left
                // edge.
                int contentViewTop = mAvatarView.getBottom() + UiUtils.dpToPxRounded(4);
                UiUtils.layoutAt(mContentView, contentViewLeft, contentViewTop);

                int lineViewLeft = UiUtils.dpToPxRounded(16);
                // The divider sits 4dp above the 70dp row's bottom edge.
                int lineViewTop = getMeasuredHeight() - UiUtils.dpToPxRounded(4);

                UiUtils.layoutAt(mLineView, lineViewLeft, lineViewTop);
            }
        }

        /**
         * A list whose rows are WaTinyGroupCardView; being static, it creates them through the
         * stored groupLikePage using the inner-class new syntax.
         */
        private static class BriefListView extends WaRecycleView<FansGroupPost> {
            final WaFansWelcomeAndLikeView.GroupLikePage groupLikePage;
            final WaFansWelcomeAndLikeView welcomeView;
            final Context context;

            BriefListView(WaFansWelcomeAndLikeView.GroupLikePage groupLikePage, Context superContext,
                          WaFansWelcomeAndLikeView welcomeView, Context context) {
                super(superContext);
                this.groupLikePage = groupLikePage;
                this.welcomeView = welcomeView;
                this.context = context;
            }

            @Override
            protected WaBaseRecycleItem<FansGroupPost> getItemView(ViewGroup viewGroup, int i) {
                // Creates a new card on each call, whatever the position i is.
                return groupLikePage.new WaTinyGroupCardView(context);
            }
        }


        /**
         * The list is handed to loadingView as its content instead of being added to this page
         * directly; owner is passed as it stands at this point.
         */
        protected GroupLikePage(Context context) {
            super(context);
            briefList = new BriefListView(this, getContext(), owner, getContext());
            titleView = new TextView(getContext());
            addView(titleView);
            loadingView = new StateLayout(getContext());
            loadingView.setContent(briefList);
            addView(loadingView);
            actionButton = new TextView(getContext());
            addView(actionButton);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            titleView.measure(0, 0);
            // Fixed heights: a 230dp list box and a 48dp button, both at full width.
            UiUtils.measureExact(loadingView, width, UiUtils.dpToPx(230));
            UiUtils.measureExact(actionButton, width, UiUtils.dpToPxRounded(48));

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int titleLeft = (getMeasuredWidth() - titleView.getMeasuredWidth()) / 2;
            int titleTop = UiUtils.dpToPx(20 + 20);
            UiUtils.layoutAt(titleView, titleLeft, titleTop);

            int listLeft = 0;
            // The list stacks directly above the button: for a 1920px page, a 144px button and a
            // 690px list, the list top is 1920-144-690 = 1086.
            int listTop = getMeasuredHeight() - actionButton.getMeasuredHeight() - loadingView.getMeasuredHeight();
            UiUtils.layoutAt(loadingView, listLeft, listTop);

            int footerLeft = 0;
            int footerTop = getMeasuredHeight() - actionButton.getMeasuredHeight();
            UiUtils.layoutAt(actionButton, footerLeft, footerTop);
        }

        /**
         * Asks for up to 10 briefs of owner.group; owner and owner.group must be set first. A
         * network error shows the error state, and so does an exception while parsing.
         */
        public void getGroupTopCardData() {
            // Shows loading before the request; the callback then moves the layout to an error,
            // empty or content state.
            loadingView.showLoading();
            // uid and token come from AppSettings and group comes from owner.group.groupId; limit
            // is fixed at 10.
            ApiClient.get("https://service.example/group/top_briefs/get?uid="
                    + AppSettings.getUid() + "&group=" + owner.group.groupId + "&limit=" + 10
                    + "&token=" + AppSettings.getToken(), (error, text) -> {
                // A null error with null text is handled as a failure too.
                if (error == null && text != null) {
                    JSONObject jsonObject = ClickGuard.parseObject(text);
                    try {
                        // If the key is missing, optJSONArray returns null and the length call
                        // throws, which the catch turns into the error state.
                        JSONArray jsonArray = jsonObject.optJSONArray("top_briefs");
                        // A fresh list replaces the previous one, so briefs from earlier calls are
                        // not kept.
                        owner.topBriefs = new ArrayList<>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject singleObject = jsonArray.optJSONObject(i);
                            FansGroupPost brief = FansGroupPost.fromJson(singleObject);
                            owner.topBriefs.add(brief);
                        }
                        // An empty result marks the layout empty and shows the hint, yet still
                        // refreshes, so the adapter is cleared.
                        loadingView.setEmptyVisible(owner.topBriefs.isEmpty());
                        if (owner.topBriefs.isEmpty()) {
                            showWelcomeHint();
                        }
                        refreshBriefs();
                    } catch (Exception ignored) {
                        loadingView.showError();
                    }
                } else {
                    loadingView.showError();
                }
            });
        }


        /**
         * When the overlay is GONE, the page hands over to emptyAction; otherwise it swaps the
         * button and title to hint texts.
         */
        public void showWelcomeHint() {
            if (owner.welcomeOverlay.getVisibility() == GONE) {
                owner.emptyAction.run();
            } else {
                actionButton.setText("知道了");
                titleView.setText("加入了就要多发帖哦");
            }
        }


        /**
         * While topBriefs is null, before any successful fetch, the adapter is left as it is;
         * otherwise it is cleared and refilled so its rows match topBriefs.
         */
        public void refreshBriefs() {
            if (owner.topBriefs != null) {
                briefList.getAdapter().clear();
                briefList.getAdapter().addAll(owner.topBriefs);
            }
        }
    }

    /**
     * Only calls super; no pages or adapter are set here.
     */
    protected WaFansWelcomeAndLikeView(Context context) {
        super(context);
    }

}
