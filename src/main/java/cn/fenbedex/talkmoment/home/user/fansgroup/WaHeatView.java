/*
 * Builds a full-screen panel listing who liked, commented on or forwarded a card, stacked as a
 * title bar, a three-tab bar and a swipeable pager. Tapping a tab or swiping the pager both end in
 * TabBar.select, whose listener moves the pager and calls loadActions for that tab index.
 * loadActions posts a typed request, then on the UI thread parses the returned action list with
 * parseActions and hands it to that tab's WaRecycleView, whose rows are ActionItemView instances.
 * Each row picks an ActionTextView or ForwardView for its content by action type, and
 * SessionAction.getUser lazily pulls the acting user out of each action's raw JSON.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.INoProGuard;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationDetailView;
import cn.fenbedex.talkmoment.chat.ChatPayload;
import cn.fenbedex.talkmoment.chat.MessageUtils;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.webview.WebViewContainer;
import cn.fenbedex.talkmoment.framework.yang.json.JsonHelper;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.profile.ProfileApi;
import cn.fenbedex.talkmoment.widget.TabTextView;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActionCallbacks;
import unnamed.ApiClient;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import unnamed.StateConfig;
import unnamed.StateLayout;
import unnamed.StringUtils;
import unnamed.UiUtils;
import unnamed.UserManager;

import zmcn.fenbedex.zm.R;

/**
 * Lays out its children by hand in onMeasure and onLayout: title bar on top, tab bar under it,
 * pager filling the rest.
 */
public class WaHeatView extends FrameLayout {
    TitleBar2 titleBar;
    TabBar tabBar;
    ViewPager viewPager;
    /**
     * One list per tab index used by loadActions: 0 likes, 1 comments and danmu, 2 forwards.
     */
    WaRecycleView<SessionAction> likeList, commentList, forwardList;
    /**
     * StateLayout wrappers that switch between loading, error, empty and list content; forwardPage
     * is built with no content and no config.
     */
    StateLayout likePage, commentPage, forwardPage;
    /**
     * Placed at pager position 2 in instantiateItem; its page is torn down in
     * onDetachedFromWindow.
     */
    WebViewContainer webView;

    /**
     * Passed to every ActionItemView and, through it, to ActionTextView for the comment dialog;
     * its cardId is also sent as lego_id in each request.
     */
    private RecommendCard mRecommendModel;

    /**
     * The three counts are only shown as tab labels; the lists themselves come from loadActions,
     * first run on attach.
     */
    public WaHeatView(@NonNull Context context, RecommendCard recommendCard,
                      long love_number, long comment_number, long forward_number) {
        super(context);

        setBackgroundColor(0xffeff1f4);

        this.mRecommendModel = recommendCard;

        titleBar = new TitleBar2(getContext());
        titleBar.setTitle("帖子热度");
        addView(titleBar);

        // Runs for every tab change: a tab tap reaches the pager here, and a swipe arrives back
        // here through onPageSelected and TabBar.select.
        tabBar = new TabBar(getContext(), new ResultCallback<Integer>() {
            @Override
            public void onResult(Integer integer) {
                viewPager.setCurrentItem(integer);
                loadActions(integer);
            }
        }, love_number, comment_number, forward_number);
        addView(tabBar);

        viewPager = new ViewPager(getContext());
        // Always three fixed pages; the same view instances are re-added after destroyItem removes
        // them, so no page is ever rebuilt.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // Reads the page fields at call time, so likePage, commentPage and webView must be
                // assigned before the pager first creates its pages.
                FrameLayout view = null;
                if (position == 0) view = likePage;
                else if (position == 1) view = commentPage;
                else if (position == 2) view = webView;

                if (view != null) container.addView(view);

                return view;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
                return view == o;
            }
        });
        // This loop stays finite because TabBar.select returns early when the index is already
        // selected, so the pager move started by its own listener does not re-enter it.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabBar.select(position);
            }
        });
        addView(viewPager);

        // All three lists build identical row views; the action type of each bound model decides
        // what a row shows.
        likeList = new WaRecycleView<SessionAction>(getContext()) {
            @Override
            protected WaBaseRecycleItem getItemView(ViewGroup parent, int viewType) {
                return new ActionItemView(getContext(), mRecommendModel);
            }
        };
        commentList = new WaRecycleView<SessionAction>(getContext()) {
            @Override
            protected WaBaseRecycleItem getItemView(ViewGroup parent, int viewType) {
                return new ActionItemView(getContext(), mRecommendModel);
            }
        };
        forwardList = new WaRecycleView<SessionAction>(getContext()) {
            @Override
            protected WaBaseRecycleItem getItemView(ViewGroup parent, int viewType) {
                return new ActionItemView(getContext(), mRecommendModel);
            }
        };

        likePage = new StateLayout(getContext());
        likePage.setContent(likeList);
        likePage.setBackgroundColor(0xffffffff);
        // One config object is shared by the like and comment pages, so changing it affects both
        // empty states.
        StateConfig emptyConfig = new StateConfig();
        emptyConfig.setMessage("空空如也~");
        emptyConfig.iconRes = R.drawable.empty_unaudit;
        likePage.setConfig(emptyConfig);

        commentPage = new StateLayout(getContext());
        commentPage.setContent(commentList);
        commentPage.setBackgroundColor(0xffffffff);
        commentPage.setConfig(emptyConfig);

        webView = new WebViewContainer(getContext());
        // The card id is appended as the lego query parameter, with no encoding applied.
        webView.loadUrl("http://web.example/groupworld/index.html?lego="+recommendCard.cardId);
        webView.hideShareButton();

        // Only created here; loadActions(2) drives its loading, empty and error states.
        forwardPage = new StateLayout(getContext());
    }

    /**
     * Starts on a given tab; index 0 is skipped because the pager already starts there and
     * select(0) would return early anyway.
     */
    public WaHeatView(@NonNull Context context, RecommendCard recommendCard,
                      long love_number, long comment_number, long forward_number, int index) {
        this(context, recommendCard, love_number, comment_number, forward_number);
        int i = index;
        // Moving the pager fires onPageSelected, which calls TabBar.select and so loadActions for
        // that tab.
        if (i != 0)
            viewPager.setCurrentItem(i);

    }



    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Every attach reloads the like tab, whichever tab is showing.
        loadActions(0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the web view when the panel leaves the window; a later re-attach does not
        // recreate it here.
        webView.destroyWebView();
    }

    /**
     * Maps the tab index to its page and list, shows loading, sends the typed request, and fills
     * the list on the UI thread. An index other than 1 or 2 falls back to the like page and list,
     * but sends an empty types array.
     */
    private void loadActions(int type) {

        StateLayout pg = likePage;
        WaRecycleView recycleView = likeList;
        if (type == 1) {
            pg = commentPage;
            recycleView = commentList;
        } else if (type == 2) {
            pg = forwardPage;
            recycleView = forwardList;
        }

        // Final copies so the anonymous callbacks below can capture the chosen page and list.
        final StateLayout page = pg;
        final WaRecycleView listView = recycleView;

        page.showLoading();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uid", UserManager.getInstance().getUserId());
            jsonObject.put("lego_id", mRecommendModel.cardId);
            JSONArray jsonArray = new JSONArray();
            // Type 1 asks for two kinds at once, so the comment tab mixes danmu and comment rows.
            if (type == 0) {
                jsonArray.put("user_session_like");
            } else if (type == 1) {
                jsonArray.put("user_session_danmu");
                jsonArray.put("user_session_comment");
            }
            else if (type == 2) {
                jsonArray.put("user_session_forward");
            }
            jsonObject.put("types", jsonArray);
        } catch (JSONException e) {
            // A failed put only prints a trace; whatever was built so far is still sent.
            e.printStackTrace();
        }

        // Single attempt with no retry; the result arrives in a callback, and every view change in
        // it is moved to the UI thread below.
        ApiClient.postNoRetry("https://backend.example/bifrost/user/session/actions/list/by/types", jsonObject.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(final Exception error, final String json) {
                // The response is handled inside a task posted through TalkUiManager, since it
                // touches views.
                TalkUiManager.getInstance().post(new BaseTask() {
                    @Override
                    public void execute() {
                        // A transport error, a null body or an empty body all show the error
                        // state.
                        if (error != null || StringUtils.isEmpty(json)) {
                            page.showError();
                            return;
                        }

                        try {
                            JSONObject jsonRoot = new JSONObject(json);

                            // A missing err_no counts as 0, that is success; any non-zero value is
                            // an error.
                            if (jsonRoot.optInt("err_no", 0) != 0) {
                                page.showError();
                                return;
                            }

                            JSONObject jsonResult = jsonRoot.optJSONObject("result");
                            if (jsonResult == null) {
                                page.showError();
                                return;
                            }

                            JSONArray actionArray = jsonResult.optJSONArray("actions");
                            if (actionArray == null) {
                                page.showError();
                                return;
                            }
                            // An empty array shows the empty state and leaves the adapter's
                            // current items as they are.
                            if (actionArray.length() == 0) {
                                page.setEmptyVisible(true);
                                return;
                            } else {
                                page.setEmptyVisible(false);
                            }

                            // A non-object element makes parseActions throw, which lands in the
                            // catch below and shows the error state.
                            List<SessionAction> data = parseActions(actionArray);
                            listView.getAdapter().replaceWith(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            page.showError();
                        }
                    }
                });
            }
        });
    }

    /**
     * Turns each element into a SessionAction in array order, copying only data, type and
     * timestamp.
     */
    private List<SessionAction> parseActions(JSONArray jsonArray) throws JSONException {
        List<SessionAction> actionList = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            SessionAction sessionAction = new SessionAction();
            // optString gives an empty string for a missing key, so the fields are never null; an
            // empty data string later makes getUser throw on parsing.
            sessionAction.data = jsonObject.optString("data");
            sessionAction.type = jsonObject.optString("type");
            sessionAction.timestamp = jsonObject.optString("timestamp");
            actionList.add(sessionAction);
        }
        return actionList;
    }


    /**
     * Takes the full size offered and gives the pager whatever height the title and tab bars
     * leave.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // A height spec of 0 is UNSPECIFIED, so the title bar takes its natural height.
        titleBar.measure(widthMeasureSpec, 0);
        tabBar.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(UiUtils.dpToPxRounded(46), MeasureSpec.EXACTLY));
        // Also subtracts 1 dp; for example, 2000 px tall at 3x with a 150 px title gives 2000 -
        // 150 - 138 - 3 = 1709 px for the pager.
        viewPager.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height - titleBar.getMeasuredHeight() - tabBar.getMeasuredHeight() - UiUtils.dpToPxRounded(1), MeasureSpec.EXACTLY));

        setMeasuredDimension(width, height);
    }

    /**
     * Stacks the three children top to bottom, each starting where the one above ends.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(titleBar, 0, 0);
        UiUtils.layoutAt(tabBar, 0, titleBar.getBottom());
        UiUtils.layoutAt(viewPager, 0, tabBar.getBottom());
    }

    /**
     * Three equal-width tabs with an underline that slides under the selected one; it reports
     * every change through the listener passed in.
     */
    static class TabBar extends LinearLayout implements OnClickListener, INoProGuard {

        /**
         * The underline is 52 dp wide and 2 dp high, centered in its tab's third of the width.
         */
        private final int mLineWidth = UiUtils.dpToPxRounded(52);
        private final int mLineHeight = UiUtils.dpToPxRounded(2);

        /**
         * 0 means the underline has no position yet, and draw works one out from mSelectedIndex.
         */
        private int mLineOffsetX = 0;
        private int mSelectedIndex = 0;
        private TabTextView mItemLike, mItemComment, mItemForward;
        private Paint mPaint;

        /**
         * Called from select before the underline animates, so tab changes from taps and swipes
         * both reach it.
         */
        private ResultCallback<Integer> mOnSelectedListener;

        /**
         * Kept so that a new select can cancel an animation that is still running.
         */
        private ObjectAnimator animator;

        public TabBar(Context context, ResultCallback<Integer> onSelectedListener,
                      long love_number, long comment_number, long forward_number) {
            super(context);

            setBackgroundColor(0xffffffff);

            mOnSelectedListener = onSelectedListener;

            mItemLike = new TabTextView(getContext());
            mItemLike.setGravity(Gravity.CENTER_VERTICAL);
            mItemLike.setTextSize(14f);
            mItemLike.setText(love_number+"");
            Drawable likeDrawable = getResources().getDrawable(R.drawable.heat_tab_like);
            likeDrawable.setBounds(0, 0, likeDrawable.getIntrinsicWidth(), likeDrawable.getIntrinsicHeight());
            mItemLike.setCompoundDrawablesRelative(likeDrawable, null, null, null);
            mItemLike.setCompoundDrawablePadding(UiUtils.dpToPxRounded(8));
            addView(mItemLike, genLp());

            mItemComment = new TabTextView(getContext());
            mItemComment.setGravity(Gravity.CENTER_VERTICAL);
            mItemComment.setTextSize(14f);
            mItemComment.setText(comment_number+"");
            Drawable commentDrawable = getResources().getDrawable(R.drawable.heat_tab_comment_ic);
            commentDrawable.setBounds(0, 0, commentDrawable.getIntrinsicWidth(), commentDrawable.getIntrinsicHeight());
            mItemComment.setCompoundDrawables(commentDrawable, null, null, null);
            mItemComment.setCompoundDrawablePadding(UiUtils.dpToPxRounded(8));
            addView(mItemComment, genLp());

            mItemForward = new TabTextView(getContext());
            mItemForward.setGravity(Gravity.CENTER_VERTICAL);
            mItemForward.setTextSize(14f);
            mItemForward.setText(forward_number+"");
            Drawable forwardDrawable = getResources().getDrawable(R.drawable.heat_tab_forward);
            forwardDrawable.setBounds(0, 0, forwardDrawable.getIntrinsicWidth(), forwardDrawable.getIntrinsicHeight());
            mItemForward.setCompoundDrawables(forwardDrawable, null, null, null);
            mItemForward.setCompoundDrawablePadding(UiUtils.dpToPxRounded(8));
            addView(mItemForward, genLp());

            mPaint = new Paint();

            mItemLike.setOnClickListener(this);
            mItemComment.setOnClickListener(this);
            mItemForward.setOnClickListener(this);
        }

        /**
         * Zero width with weight 1 splits the bar into three equal columns.
         */
        public LinearLayout.LayoutParams genLp() {
            return new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        }


        // Property setter driven by the "lineOffsetX" ObjectAnimator
        public void setLineOffsetX(int offsetX) {
            mLineOffsetX = offsetX;
            invalidate();
        }

        /**
         * Records the index and notifies the listener first, then animates the underline from its
         * current offset to the new tab.
         */
        public void select(int index) {
            // This guard breaks the cycle listener, pager move, onPageSelected, select, and stops
            // duplicate loads for the same tab.
            if (index == mSelectedIndex) return;
            mSelectedIndex = index;

            mOnSelectedListener.onResult(index);

            if (animator != null) animator.cancel();

            // Before the first measure there is no width to aim for, so the offset is reset and
            // draw will place the underline.
            if (getMeasuredWidth() == 0) {
                mLineOffsetX = 0;
                return;
            }

            int widthPerItem = getMeasuredWidth() / 3;
            int entry = index * widthPerItem + (widthPerItem - mLineWidth) / 2;

            animator = new ObjectAnimator();
            animator.setPropertyName("lineOffsetX");
            animator.setIntValues(mLineOffsetX, entry);
            animator.setTarget(this);
            animator.setDuration(250);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.start();
        }

        /**
         * Draws the children first, then a 1 dp divider along the bottom, then the underline over
         * it in the theme color.
         */
        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);

            // Offset 0 is the sentinel, so a real target of 0 px is never kept as is; index 0 at
            // 1080 px gives 102 and avoids that value.
            if (mLineOffsetX == 0) {
                mLineOffsetX = (getMeasuredWidth() / 3 - mLineWidth) / 2 + getMeasuredWidth() / 3 * mSelectedIndex;
            }

            mPaint.setColor(0xffeff1f4);
            canvas.drawRect(new Rect(0, getMeasuredHeight() - UiUtils.dpToPxRounded(1), getMeasuredWidth(), getMeasuredHeight()), mPaint);
            mPaint.setColor(getResources().getColor(R.color.theme_color));
            canvas.drawRect(new Rect(mLineOffsetX, getMeasuredHeight() - mLineHeight, mLineOffsetX + mLineWidth, getMeasuredHeight()), mPaint);
        }

        /**
         * Maps each tab view to its index; any other view is ignored.
         */
        @Override
        public void onClick(View v) {
            if (v == mItemLike) select(0);
            else if (v == mItemComment) select(1);
            else if (v == mItemForward) select(2);
        }
    }





    /**
     * A recycled list row: circular avatar with a type badge at its corner, plus a content view
     * chosen per action type in onModelChanged.
     */
    static class ActionItemView extends WaBaseRecycleItem<SessionAction> {

        public static final int ACTION_TYPE_SHARE = 0;
        public static final int ACTION_TYPE_LIKE = 1;
        public static final int ACTION_TYPE_COMMENT = 2;
        public static final int ACTION_TYPE_REPLY = 3;
        public static final int ACTION_TYPE_DANMU = 4;

        /**
         * Implemented only by View subclasses, since ActionItemView casts mContent to View for
         * measuring, layout and removal.
         */
        interface Bindable {
            void bind(SessionAction action);
        }

        private ImageView mAvatar, mTypeIcon;
        private Bindable mContent;

        private final int mAvatarSize;
        private final int mTypeIconSize;
        private final int mPaddingVertical;
        private final int mPaddingHorizonal;
        private RecommendCard mRecommendModel;

        /**
         * Sizes are fixed dp values turned to pixels once; the avatar and badge live for the row's
         * lifetime, the content view does not.
         */
        public ActionItemView(@NonNull Context context, RecommendCard recommendCard) {
            super(context);

            this.mRecommendModel = recommendCard;

            mAvatarSize = UiUtils.dpToPxRounded(36);
            mTypeIconSize = UiUtils.dpToPxRounded(18);
            mPaddingVertical = UiUtils.dpToPxRounded(11);
            mPaddingHorizonal = UiUtils.dpToPxRounded(16);

            mAvatar = new ImageView(getContext());
            mAvatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(mAvatar);

            mTypeIcon = new ImageView(getContext());
            mTypeIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(mTypeIcon);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height;

            UiUtils.measureSquare(mAvatar, mAvatarSize);
            UiUtils.measureSquare(mTypeIcon, mTypeIconSize);

            // Content width is what is left after both 16 dp paddings, the 36 dp avatar and a 10
            // dp gap: at 1080 px and 3x, 1080 - 96 - 108 - 30 = 846. A height spec of 0 lets the
            // content take its natural height.
            if (mContent != null) {
                ((View)mContent).measure(MeasureSpec.makeMeasureSpec(width - mPaddingHorizonal * 2 - mAvatarSize - UiUtils.dpToPxRounded(10), MeasureSpec.EXACTLY), 0);

                // The avatar bottom is its top padding plus its measured height. For example, at 3x
                // density with 60 px of content, max(33 + 21 + 60, 33 + 108) + 33 = 174.
                height = Math.max(mPaddingVertical + UiUtils.dpToPxRounded(7) + ((View) mContent).getMeasuredHeight(), mPaddingVertical + mAvatar.getMeasuredHeight()) + mPaddingVertical;
            } else {
                // An unknown action type has no content, so the row is only as tall as the padded
                // avatar.
                height = mAvatar.getMeasuredHeight() + mPaddingVertical * 2;
            }

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            UiUtils.layoutAt(mAvatar, mPaddingHorizonal, mPaddingVertical);
            // Puts the badge's bottom-right corner on the avatar's, overlapping it.
            UiUtils.layoutAt(mTypeIcon, mAvatar.getRight() - mTypeIcon.getMeasuredWidth(), mAvatar.getBottom() - mTypeIcon.getMeasuredHeight());

            if (mContent != null) {
                // The 10 dp gap and 7 dp drop match the width and height taken off in onMeasure.
                UiUtils.layoutAt((View)mContent, mAvatar.getRight() + UiUtils.dpToPxRounded(10), mAvatar.getTop() + UiUtils.dpToPxRounded(7));
            }
        }

        /**
         * Rows are reused, so every call first drops the previous content view before building one
         * for the new model.
         */
        @Override
        protected void onModelChanged(SessionAction model) {
            if (mContent != null) {
                removeView((View) mContent);
                mContent = null;
            }

            // Like, danmu and comment rows share ActionTextView; forward rows get ForwardView, and
            // any other type gets no content.
            if ("user_session_like".equals(model.type) || "user_session_danmu".equals(model.type) || "user_session_comment".equals(model.type)) {
                mContent = new ActionTextView(getContext(), mRecommendModel);
            } else if ("user_session_forward".equals(model.type)) {
                mContent = new ForwardView(getContext());
                // Lets the forward row's children draw outside this row's bounds; it is not reset
                // when the row is later reused for another type.
                setClipChildren(false);
            }

            if (mContent != null) {
                mContent.bind(model);
                addView((View) mContent);
            }

            // There is no default branch, so an unknown type keeps whatever badge the previous
            // model set.
            switch (model.type) {
                case "user_session_like":
                    mTypeIcon.setImageResource(R.drawable.heat_type_like);
                    break;
                case "user_session_danmu":
                    mTypeIcon.setImageResource(R.drawable.heat_type_danmu);
                    break;
                case "user_session_forward":
                    mTypeIcon.setImageResource(R.drawable.heat_type_share);
                    break;
                case "user_session_comment":
                    mTypeIcon.setImageResource(R.drawable.heat_type_comment_ic);
                    break;
            }

            // getUser parses JSON and may throw; a failure leaves the avatar showing whatever it
            // had before.
            try {
                final WaUserInfoModel user = model.getUser();
                if (user != null) {
                    String url = user.getAvatar();
                    CircleCropTransformation circleCrop = new CircleCropTransformation(WaApplication.appContext, mAvatarSize);
                    RequestOptions options = new RequestOptions().transform(circleCrop).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.heat_danmu_default_avatar);
                    // When offline, the row shows the default avatar and has no click listener.
                    if (ClickGuard.isNetworkUnavailable(getContext())) {
                        // Clearing first cancels any Glide load still pending on this reused view,
                        // which could otherwise replace the default image later.
                        Glide.with(getContext()).clear(mAvatar);
                        mAvatar.setImageResource(R.drawable.heat_danmu_default_avatar);
                        mAvatar.setOnClickListener(null);
                        return;
                    }
                    Glide.with(getContext()).load(url).apply(options).into(mAvatar);

                    // Each rebind sets a fresh listener that captures this row's user.
                    mAvatar.setOnClickListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            if (ClickGuard.isFastClick()) {
                                return;
                            }

                            ProfileApi.openFansGroup(getContext(), user.getUserId());
                        }
                    });

                } else {
                    // No user was found, so the default avatar is shown; the click listener from
                    // an earlier binding stays set.
                    mAvatar.setImageResource(R.drawable.heat_danmu_default_avatar);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Builds a single styled line for like, danmu and comment actions, and binds the click that
     * matches the type.
     */
    static class ActionTextView extends FrameLayout implements ActionItemView.Bindable {

        private TextView contentView;
        private RecommendCard recommendModel;

        public ActionTextView(@NonNull Context context, RecommendCard recommendCard) {
            super(context);

            this.recommendModel = recommendCard;

            contentView = new TextView(getContext());
            addView(contentView);
        }

        /**
         * Appends plain pieces to a builder, then colours each range by its offsets and sets 16 dp
         * text over the whole line.
         */
        @Override
        public void bind(SessionAction model) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            try {
                final WaUserInfoModel user = model.getUser();
                // Danmu text never uses the user, so only the other types need one; with no user
                // the text is left unset.
                if (user == null && !"user_session_danmu".equals(model.type)) return;

                switch (model.type) {
                    case "user_session_like":
                    {
                        String desc = "点了赞";

                        ssb.append(user.getNickName()).append(desc);

                        // Nickname "Amy" (3 chars) plus the 3-char suffix gives dark colour on 0
                        // to 3, grey on 3 to 6, and size over 0 to 6.
                        ssb.setSpan(new ForegroundColorSpan(0xff424242), 0, user.getNickName().length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        ssb.setSpan(new ForegroundColorSpan(0xff808080), user.getNickName().length(), user.getNickName().length() + desc.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        ssb.setSpan(new AbsoluteSizeSpan(UiUtils.dpToPxRounded(16)), 0, user.getNickName().length() + desc.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        contentView.setText(ssb);
                    }
                        break;
                    case "user_session_danmu":
                    {
                        // Throws JSONException for invalid data; an absent text key gives an empty
                        // string.
                        JSONObject jsonObject = new JSONObject(model.data);
                        String text = jsonObject.optString("text");
                        String desc1 = "一条弹幕";
                        String desc2 = "诞生了：";
                        ssb.append(desc1).append(desc2).append(text);

                        // Both prefixes are 4 chars, so for a 5-char text: 0 to 4 dark, 4 to 8
                        // grey, 8 to 13 dark.
                        ssb.setSpan(new ForegroundColorSpan(0xff424242), 0, desc1.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        ssb.setSpan(new ForegroundColorSpan(0xff808080), desc1.length(), desc1.length() + desc2.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        ssb.setSpan(new ForegroundColorSpan(0xff424242), desc1.length()  + desc2.length(), desc1.length() +   desc2.length() + text.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        ssb.setSpan(new AbsoluteSizeSpan(UiUtils.dpToPxRounded(16)), 0, desc1.length() + desc2.length() + text.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        contentView.setText(ssb);
                    }
                        break;
                    case "user_session_comment":
                    {
                        JSONObject jsonObject = new JSONObject(model.data);
                        // A referer present in the data turns the line into a reply; without one
                        // it is a plain comment.
                        WaUserInfoModel referer = JsonHelper.fromJson(WaUserInfoModel.class, jsonObject.optString("referer"));

                        String desc = referer == null ? "评论了：" : "回复了";

                        String content = jsonObject.optString("answer");

                        // When the answer parses as a chat payload, its summary is shown in place
                        // of the raw answer.
                        ChatPayload payload = MessageUtils.parseItem(content);
                        if (payload != null) {
                            content = payload.summary;
                        }

                        ssb.append(user.getNickName()).append(desc);

                        if (referer != null) {
                            ssb.append(referer.getNickName() + "：");
                        }

                        ssb.append(content);

                        ssb.setSpan(new ForegroundColorSpan(0xff424242), 0, user.getNickName().length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        ssb.setSpan(new ForegroundColorSpan(0xff808080), user.getNickName().length(), user.getNickName().length() + desc.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

                        // With nickname "Bo" (2), the 3-char reply word and referer "Cy" (2):
                        // spans 0 to 2 and 2 to 5, the referer with its colon 5 to 8, and content
                        // starting at 8.
                        int endIndex = user.getNickName().length() + desc.length();

                        if (referer != null) {
                            // The +1 covers the full-width colon appended after the referer's
                            // nickname.
                            ssb.setSpan(new ForegroundColorSpan(0xff424242), endIndex, endIndex + referer.getNickName().length() + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            endIndex += (referer.getNickName().length() + 1);
                        }

                        ssb.setSpan(new ForegroundColorSpan(0xff424242), endIndex, endIndex + content.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        endIndex += content.length();
                        ssb.setSpan(new AbsoluteSizeSpan(UiUtils.dpToPxRounded(16)), 0, endIndex, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

                        contentView.setText(ssb);
                    }
                        break;

                }

                // A like opens the acting user's page; a comment opens the reply dialog; danmu
                // gets no click listener here.
                if ("user_session_like".equals(model.type)) {
                    contentView.setOnClickListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            if (ClickGuard.isFastClick()) {
                                return;
                            }

                            ProfileApi.openFansGroup(getContext(), user.getUserId());
                        }
                    });
                } else if ("user_session_comment".equals(model.type)) {
                    contentView.setOnClickListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            if (ClickGuard.isFastClick()) {
                                return;
                            }

                            showCommentDialog();
                        }
                    });
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Shows the card's detail view over the screen and, 500 ms after it is removed, clears its
         * reply target.
         */
        private void showCommentDialog() {
            final GroupNotificationDetailView detailView = new GroupNotificationDetailView(getContext(), recommendModel);
            // An empty callback, so finishing a comment does nothing further here.
            detailView.setCommentDoneCallback(new ErrorCallback() {
                @Override
                public void onError(Exception error) {
                }
            });

            TalkUiManager.getInstance().showViewWithListener(detailView, new ActionCallbacks.ActionCallback() {
                @Override
                public void onViewRemoved() {
                    super.onViewRemoved();
                    // Delayed by 500 ms from removal, which runs through TalkUiManager as a posted
                    // task.
                    TalkUiManager.getInstance().postDelayed(new BaseTask() {
                        @Override
                        public void execute() {
                            detailView.bindReplyTarget(null);
                        }
                    }, 500);
                }
            });
        }
    }

    /**
     * A single row laid out as nickname, forward arrow, group avatar and group name, each
     * vertically centered.
     */
    static class ForwardView extends FrameLayout implements ActionItemView.Bindable {

        /**
         * Both the nickname and the group name are capped at 120 dp and end in an ellipsis when
         * longer.
         */
        private int maxTextWidth;

        private TextView nicknameView, groupView;
        private AvatarView avatarView;
        private ImageView forwardIcon;

        public ForwardView(@NonNull Context context) {
            super(context);

            maxTextWidth = UiUtils.dpToPxRounded(120);

            nicknameView = new TextView(getContext());
            nicknameView.setTextSize(16f);
            nicknameView.setTextColor(0xff424242);
            nicknameView.setEllipsize(TextUtils.TruncateAt.END);
            nicknameView.setSingleLine();
            addView(nicknameView);

            groupView = new TextView(getContext());
            groupView.setTextSize(16f);
            groupView.setTextColor(0xff003569);
            groupView.setEllipsize(TextUtils.TruncateAt.END);
            groupView.setSingleLine();
            addView(groupView);

            avatarView = new AvatarView(getContext());
            avatarView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(avatarView);

            forwardIcon = new ImageView(getContext());
            forwardIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            forwardIcon.setImageResource(R.drawable.forward_icon_gray);
            addView(forwardIcon);
        }

        /**
         * Needs both the acting user and a group object in the data; without either, it returns
         * with every view left blank.
         */
        @Override
        public void bind(SessionAction model) {
            try {
                final WaUserInfoModel user = model.getUser();
                if (user == null) return;

                JSONObject jsonObject = new JSONObject(model.data);
                JSONObject groupObj = jsonObject.optJSONObject("group");
                if (groupObj == null) return;

                // FansGroupManager turns the group JSON into the name, avatar, theme and id used
                // below.
                final FansGroup group = FansGroupManager.parseGroup(groupObj);

                nicknameView.setText(user.getNickName());
                nicknameView.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        if (ClickGuard.isFastClick()) {
                            return;
                        }

                        ProfileApi.openFansGroup(getContext(), user.getUserId());
                    }
                });

                groupView.setText(group.name);

                CircleCropTransformation circleCrop = new CircleCropTransformation(WaApplication.appContext, UiUtils.dpToPxRounded(24));

                // When offline, it returns before the group avatar loads and before the avatar and
                // group-name click listeners are set.
                if (ClickGuard.isNetworkUnavailable(getContext())) {
                    return;
                }
                Glide.with(getContext())
                        .load(group.avatar).apply(new RequestOptions().transform(circleCrop).diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.placeholder)).into(avatarView);
                // Border colours come from the group's theme model.
                avatarView.setBorderColor(group.themeModel.getBgColor(), group.themeModel.getHighlightColor());

                avatarView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The avatar and the group name both open the same group by its id.
                        FansGroupManager.getInstance().openGroupByIdDefault(getContext(), group.groupId);
                    }
                });
                groupView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FansGroupManager.getInstance().openGroupByIdDefault(getContext(), group.groupId);
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Height is the tallest child; the width is the full width offered, whatever the children
         * use.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = 0;

            // A spec of 0 first gives the natural width; 400 px at 3x is over the 360 px cap, so
            // the view is measured again at exactly 360 px.
            nicknameView.measure(0, 0);
            if (nicknameView.getMeasuredWidth() > maxTextWidth) {
                nicknameView.measure(MeasureSpec.makeMeasureSpec(maxTextWidth, MeasureSpec.EXACTLY), 0);
            }

            height = nicknameView.getMeasuredHeight();

            groupView.measure(0, 0);
            if (groupView.getMeasuredWidth() > maxTextWidth) {
                groupView.measure(MeasureSpec.makeMeasureSpec(maxTextWidth, MeasureSpec.EXACTLY), 0);
            }

            height = Math.max(height, groupView.getMeasuredHeight());

            UiUtils.measureSquare(forwardIcon, UiUtils.dpToPxRounded(12));

            height = Math.max(height, forwardIcon.getMeasuredHeight());

            UiUtils.measureSquare(avatarView, UiUtils.dpToPxRounded(24));

            height = Math.max(height, avatarView.getMeasuredHeight());

            setMeasuredDimension(width, height);
        }

        /**
         * Places the children left to right with 4 dp and 8 dp gaps, each one centered on the row
         * height.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            UiUtils.layoutAt(nicknameView, 0, (getMeasuredHeight() - nicknameView.getMeasuredHeight()) / 2);
            UiUtils.layoutAt(forwardIcon, nicknameView.getRight() + UiUtils.dpToPxRounded(4), (getMeasuredHeight() - forwardIcon.getMeasuredHeight()) / 2);
            UiUtils.layoutAt(avatarView, forwardIcon.getRight() + UiUtils.dpToPxRounded(8), (getMeasuredHeight() - avatarView.getMeasuredHeight()) / 2);
            UiUtils.layoutAt(groupView, avatarView.getRight() + UiUtils.dpToPxRounded(8), (getMeasuredHeight() - groupView.getMeasuredHeight()) / 2);
        }
    }

    /**
     * One action as returned by the server: raw data JSON, the type string that selects the row
     * layout, and a timestamp.
     */
    static class SessionAction {
        /**
         * Kept as the raw JSON string and parsed again by each reader: getUser, the danmu and
         * comment text, and the forward group.
         */
        String data;
        String type;
        String timestamp;


        /**
         * Cache for getUser; null means it is not yet parsed or no user was found.
         */
        WaUserInfoModel user;

        // Lazily parses the acting user out of the raw data, depending on the action type
        public WaUserInfoModel getUser() throws JSONException {
            // The acting user's key depends on the type: liker, author, commenter or sharer. An
            // unknown type returns null, and a null result is parsed again on the next call.
            if (user == null) {
                if ("user_session_like".equals(type)) {
                    JSONObject jsonObject = new JSONObject(data);
                    user = JsonHelper.fromJson(WaUserInfoModel.class, jsonObject.optString("liker"));
                } else if ("user_session_forward".equals(type)) {
                    JSONObject jsonObject = new JSONObject(data);
                    user = JsonHelper.fromJson(WaUserInfoModel.class, jsonObject.optString("author"));
                } else if ("user_session_comment".equals(type)) {
                    JSONObject jsonObject = new JSONObject(data);
                    user = JsonHelper.fromJson(WaUserInfoModel.class, jsonObject.optString("commenter"));
                } else if ("user_session_danmu".equals(type)) {
                    JSONObject jsonObject = new JSONObject(data);
                    user = JsonHelper.fromJson(WaUserInfoModel.class, jsonObject.optString("sharer"));
                }
            }
            return user;
        }

    }
}
