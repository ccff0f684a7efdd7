/*
 * Shows a white rounded card with a bold title, a "see more" link and a row of recommended chat
 * users fetched from the server. The constructor starts the recommendation request and builds the
 * header. Each user in the response becomes an ItemView appended after the header children.
 * onMeasure and onLayout then place the header across the top and spread the items in one row.
 * Tapping an avatar posts the selection to the server and opens a private talk with that user.
 * Tapping the link opens the full recommendation view.
 */
package cn.fenbedex.talkmoment.card_feature.talk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ApiClient;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import unnamed.RequestTask;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

/**
 * 消息 推荐聊友 区域
 */

public class WaRecommendContactsArea extends FrameLayout {

    /**
     * Endpoint for the recommendation list; loadRecommendUsers adds the uid and paging query
     * itself.
     */
    private String recommendListUrl = "https://api.example/profile/user/recommend/chat/list";
    /**
     * Endpoint that receives the chosen user as a JSON body.
     */
    private String selectUserUrl = "https://api.example/profile/user/recommend/chat/select/post";

    private TextView titleView;
    private TextView moreView;

    public WaRecommendContactsArea(@NonNull Context context) {
        super(context);

        loadRecommendUsers();

        this.titleView = new TextView(context);
        this.titleView.setText("推荐的聊友");
        this.titleView.setTextColor(Color.parseColor("#424242"));
        this.titleView.setTextSize(16);
        this.titleView.getPaint().setFakeBoldText(true);
        addView(this.titleView);

        this.moreView = new TextView(context);
        this.moreView.setText("查看更多");
        this.moreView.setTextSize(14);
        this.moreView.setTextColor(getResources().getColor(R.color.theme_color));
        this.moreView.setCompoundDrawablePadding(UiUtils.dpToPx(3));

        Drawable imgRight = getResources().getDrawable(R.drawable.arrow_right_blue_1);
        // setCompoundDrawables uses the drawable's own bounds, so without this the arrow would
        // have zero size and not show.
        imgRight.setBounds(0, 0, imgRight.getMinimumWidth(), imgRight.getMinimumHeight());
        moreView.setCompoundDrawables(null, null, imgRight, null);

        this.moreView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops rapid repeat taps and taps after the host context is gone, so only one
                // full-list view is pushed.
                if (ClickGuard.isFastClick())
                    return;
                if (ClickGuard.isContextDestroyed(getContext()))
                    return;
                WaWholeRecommendFriend whole = new WaWholeRecommendFriend(getContext());
                TalkUiManager.getInstance().showView(whole);
            }
        });
        addView(this.moreView);
        setBackgroundResource(R.drawable.radius_ffffff_6);
    }

    private void loadRecommendUsers() {
        // Asks for the first page only, at most five users, for the current uid.
        ApiClient.get(recommendListUrl + "?uid=" + AppSettings.getUid() + "&offset=0&limit=5", new RequestTask() {
            @Override
            public void onError(String result) {
                // The response text is parsed in this callback; any parsing exception is caught
                // below and leaves the card with only its header.
                try {
                    JSONObject resultData = new JSONObject(result);
                    int errCode = resultData.optInt("err_no");
                    // A non-zero err_no stops here, so no items are added.
                    if (errCode != 0) {
                        return;
                    }
                    JSONObject object = resultData.optJSONObject("result");
                    JSONArray array = object.optJSONArray("list");
                    if (array == null)
                        return;

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject friendObject = array.optJSONObject(i);
                        // 添加显示items
                        WaUserInfoModel userInfoModel = new WaUserInfoModel();
                        // optInt and optString fall back to 0 and an empty string for missing
                        // keys, so a sparse entry still yields an item.
                        userInfoModel.setUserId(friendObject.optInt("uid"));
                        userInfoModel.setNickName(friendObject.optString("name"));
                        userInfoModel.setAvatar(friendObject.optString("avatar"));
                        userInfoModel.setDesc(friendObject.optString("desc"));
                        userInfoModel.setLevel(friendObject.optInt("level"));
                        // Each item is bound before it is added, so it already shows the avatar
                        // and name when it joins the row.
                        ItemView friendView = new ItemView(getContext());
                        friendView.onModelChanged(userInfoModel);
                        addView(friendView);
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Sends the current uid and the chosen member_uid as JSON; the result and any error are
     * ignored.
     */
    private void selectRecommendUser(int uid) {
        JSONObject object = new JSONObject();
        try {
            object.put("uid", AppSettings.getUid());
            object.put("member_uid", uid);

            ApiClient.postNoRetry(selectUserUrl, object.toString(), new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception e, String result) {

                }
            });
        } catch (Exception e) {

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        int gap = UiUtils.dpToPx(32);
        // A zero spec is UNSPECIFIED, so both header views take their natural size; moreView's
        // width is read later in onLayout.
        this.titleView.measure(0, 0);
        this.moreView.measure(0, 0);
        gap += this.titleView.getMeasuredHeight();

        int maxItemHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof ItemView) {
                view.measure(0, 0);
            }
            // The loop visits any child, and the title and link are always present, so the row
            // height is always 80dp.
            maxItemHeight = UiUtils.dpToPx(80);
        }

        // Worked example at density 3 with a 50px title: 96 + 50 + 240 = 386px tall, full given
        // width.
        setMeasuredDimension(width, gap + maxItemHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(this.titleView, UiUtils.dpToPx(12), UiUtils.dpToPx(16));
        UiUtils.layoutAt(this.moreView, getMeasuredWidth() - UiUtils.dpToPx(12) - this.moreView.getMeasuredWidth(), UiUtils.dpToPx(16));

        int len = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof ItemView) {
                len++;
            }
        }

        // Without items there is no row to lay out, and the check also keeps the division below
        // from dividing by zero.
        if (len > 0) {
            // The width is split evenly, e.g. 1080px with 5 items gives 216px slots starting at
            // 8dp, so items land at 24, 240, 456, 672 and 888px at density 3.
            int itemWidth = getMeasuredWidth() / len;
            int itemX = UiUtils.dpToPx(8);
            for (int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);
                if (view instanceof ItemView) {
                    // Items sit 12dp below the title's bottom, so the title must be laid out
                    // first.
                    UiUtils.layoutAt(view, itemX, titleView.getBottom() + UiUtils.dpToPx(12));
                    itemX += itemWidth;
                }
            }
        }
    }

    class ItemView extends WaBaseRecycleItem<WaUserInfoModel> {

        private ImageView mAvatarView;
        private TextView mNickName;

        int mAvatarSize = UiUtils.dpToPx(40);

        /**
         * Stays null until onModelChanged runs; the click handler checks for that.
         */
        private WaUserInfoModel mModel;

        public ItemView(@NonNull Context context) {
            super(context);
            mAvatarView = new ImageView(context);
            mAvatarView.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    // A tap before any model is bound does nothing.
                    if (mModel == null)
                        return;

                    // 调用接口点击选中哪个聊友
                    selectRecommendUser(mModel.getUserId());

                    final TalkManager talkManager = TalkManager.getInstance();
                    talkManager.openPrivateTalk(getContext(), mModel.getUserId(), mModel.getNickName(), mModel.getAvatar());
                }
            });
            addView(mAvatarView);


            mNickName = new TextView(context);
            mNickName.setTextSize(11);
            mNickName.setTextColor(Color.parseColor("#424242"));
            mNickName.setSingleLine();
            mNickName.setEllipsize(TextUtils.TruncateAt.END);
            addView(mNickName);
        }

        @Override
        protected void onModelChanged(WaUserInfoModel model) {
            this.mModel = model;
            // The avatar is circle-cropped to mAvatarSize and shows a placeholder until the image
            // arrives.
            Glide.with(getContext()).load(model.getAvatar()).apply(new RequestOptions().placeholder(R.drawable.user_empty_view).
                    diskCacheStrategy(DiskCacheStrategy.ALL).transform(new CircleCropTransformation(WaApplication.appContext, mAvatarSize))).into(mAvatarView);
            mNickName.setText(model.getNickName());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            UiUtils.measureExact(mAvatarView, mAvatarSize, mAvatarSize);
            // The nickname may be at most 50dp wide, matching the item width; the single-line
            // ellipsis trims longer names.
            mNickName.measure(MeasureSpec.makeMeasureSpec(UiUtils.dpToPx(50), MeasureSpec.AT_MOST), 0);
            // Every item reports a fixed 50dp by 80dp size, whatever its content.
            setMeasuredDimension(UiUtils.dpToPx(50), UiUtils.dpToPx(80));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            UiUtils.alignHorizontally(mAvatarView, this, 0);
            // Passes the avatar's bottom edge plus 4dp, so the avatar must be placed first, as the
            // line above does.
            UiUtils.alignHorizontally(mNickName, mAvatarView, mAvatarView.getBottom() + UiUtils.dpToPx(4));
        }
    }
}
