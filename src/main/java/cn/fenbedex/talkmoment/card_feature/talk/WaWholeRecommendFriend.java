/*
 * Builds a recommended-chat-partner screen by hand as a FrameLayout: a title bar, a match-intent
 * picker, and a paged list of candidate cards under a banner header. initLoader must run before
 * the list is built, because loadLayout.bind takes the pager it creates. The pager fetches pages
 * of 20 from the list endpoint, parses each entry into a ContactCard and appends them to the
 * recycler's adapter. getMatchState and setMatchState read and post the user's intent (-1, 0 or 1)
 * and mirror it in matchText. Tapping a card posts a selection report and then opens a private
 * talk with that user.
 */
package cn.fenbedex.talkmoment.card_feature.talk;

import unnamed.StringUtils;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ApiClient;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import com.bumptech.glide.Glide;
import unnamed.ListContainerView;
import unnamed.ListContracts;
import unnamed.PageFetcher;
import unnamed.PagedLoader;
import com.bumptech.glide.request.RequestOptions;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaWholeRecommendFriend extends FrameLayout {
    private TitleBar2 titleBar;
    private PagedLoader<ContactCard> pager;
    private ListContainerView loadLayout;
    private WaRecycleView<ContactCard> recycleView;
    private TextView matchText;
    private Spinner matchSpinner;
    private ImageView iconView;

    private String listUrl = "https://backend.service.example/profile/user/recommend/chat/list";
    private String matchGetUrl = "https://backend.service.example/profile/user/recommend/chat/intent/get";
    private String matchPostUrl = "https://backend.service.example/profile/user/recommend/chat/intent/post";
    private int offset = 0;

    private int iconSize;


    public WaWholeRecommendFriend(@NonNull Context context) {
        super(context);
        // The pager must exist before loadLayout.bind below. getMatchState only starts its request
        // here and updates matchText when the response arrives.
        initLoader();
        getMatchState();

        this.setBackgroundColor(Color.WHITE);
        // 16 dp square size for iconView, applied in onMeasure.
        iconSize = UiUtils.dpToPx(16);
        // 标题
        titleBar = new TitleBar2(context);
        titleBar.setTitle("推荐的聊友");
        addView(titleBar);

        matchText = new TextView(context);
        matchText.setText("允许匹配");
        // matchText, matchSpinner and iconView all start GONE, and nothing in this class makes
        // them visible.
        matchText.setVisibility(GONE);
        matchText.setTextSize(13);
        matchText.setTextColor(0xff424242);
        addView(matchText);

        // 匹配状态选择
        matchSpinner = new Spinner(context);
        matchSpinner.setVisibility(GONE);
        // Spinner positions map to intents as 0 → 0 (allow matching), 1 → -1 (don't match), 2 → 1
        // (want to chat); getMatchState reads back the same values.
        String[] items = new String[]{"允许匹配", "不要匹配", "想要聊天"};
        ArrayAdapter<String> arry_adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items);

        arry_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        matchSpinner.setAdapter(arry_adapter);
        matchSpinner.setSelected(false);
        matchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each choice posts the intent and updates the label at once, without waiting for
                // the server's reply.
                switch (position) {
                    case 0:
                        setMatchState(0);
                        matchText.setText("允许匹配");
                        break;
                    case 1:
                        setMatchState(-1);
                        matchText.setText("不要匹配");
                        break;
                    case 2:
                        setMatchState(1);
                        matchText.setText("想要聊天");
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        matchSpinner.setAlpha(1f);
        addView(matchSpinner);

        iconView = new ImageView(context);
        iconView.setImageResource(R.drawable.show_list_icon);
        iconView.setVisibility(GONE);
        addView(iconView);

        loadLayout = new ListContainerView(context);
        recycleView = new WaRecycleView<ContactCard>(context) {
            @Override
            protected WaBaseRecycleItem<ContactCard> getItemView(ViewGroup parent, int viewType) {
                return new ItemView(getContext());
            }
        };

        // The banner scrolls with the cards as the list header.
        recycleView.setHeaderView(new RecommendBannerView(context));
        loadLayout.bind(recycleView, pager);
        addView(loadLayout);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width and height are taken from the specs as given, whatever their mode, and become this
        // view's own size.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The title bar gets the full width and unlimited height. Its measured height then sizes
        // loadLayout to fill the rest, e.g. a 1920 px parent with a 144 px bar leaves 1776 px for
        // the list.
        titleBar.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
        matchText.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        // iconSize is passed straight in as a spec. Its mode bits are zero, so it reads as
        // UNSPECIFIED with size iconSize.
        iconView.measure(iconSize, iconSize);

        UiUtils.measureExact(loadLayout, width, height - titleBar.getMeasuredHeight());
        // The spinner is fixed at 70 × 40 dp.
        UiUtils.measureExact(matchSpinner, UiUtils.dpToPxRounded(70), UiUtils.dpToPxRounded(40));
        setMeasuredDimension(width, height);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(titleBar, 0, 0);
        // matchText is placed 80 dp in from the right edge and 40 dp down, and iconView follows at
        // its right edge.
        UiUtils.layoutAt(matchText, getMeasuredWidth() - UiUtils.dpToPxRounded(80), UiUtils.dpToPxRounded(40));
        UiUtils.layoutAt(iconView, matchText.getRight(), UiUtils.dpToPxRounded(42));
        // The list starts right under the title bar, matching the height subtracted in onMeasure.
        UiUtils.layoutAt(loadLayout, 0, titleBar.getBottom());
        // The spinner shares matchText's left edge, and its bottom sits 4 dp above the title bar's
        // bottom, so it overlaps the bar.
        UiUtils.layoutAt(matchSpinner, matchText.getLeft(), titleBar.getBottom() - matchSpinner.getMeasuredHeight() - UiUtils.dpToPxRounded(4));
    }

    /**
     * Gives pager a data source that always goes to the network, since tryFetch returns false.
     * Also adds a listener that appends each non-empty page to the adapter.
     */
    private void initLoader() {
        pager = new PagedLoader<>();
        pager.setDataSource(new PageFetcher<ContactCard>() {
            @Override
            public boolean tryFetch(long offset, ResultCallback callback) {
                return false;
            }

            @Override
            public void fetchPage(long offset, final ResultCallback callback) {
                // offset comes from the pager, and the limit fixes each page at 20 entries.
                ApiClient.get(listUrl + "?uid=" + AppSettings.getUid() + "&offset=" + offset + "&limit=20", new ApiClient.ResultCallback() {

                    @Override
                    public void onResult(Exception e, String result) {
                        // Every failure path reports null to the pager rather than an empty list:
                        // transport error, null body, non-zero err_no, missing list or a parse
                        // exception.
                        if (e != null || result == null) {
                            callback.onResult(null);
                            return;
                        }

                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject.optInt("err_no") == 0) {
                                JSONObject subObject = jsonObject.optJSONObject("result");
                                JSONArray array = subObject.optJSONArray("list");

                                if (array == null) {
                                    callback.onResult(null);
                                    return;
                                }

                                List<ContactCard> list = new ArrayList<>();

                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject processObject = array.optJSONObject(i);
                                    ContactCard model = new ContactCard();
                                    WaUserInfoModel user = new WaUserInfoModel();

                                    // Each entry becomes one ContactCard whose WaUserInfoModel
                                    // holds uid, name, avatar, description and level; absent keys
                                    // fall back to optInt/optString defaults.
                                    user.setUserId(processObject.optInt("uid"));
                                    user.setNickName(processObject.optString("name"));
                                    user.setAvatar(processObject.optString("avatar"));
                                    user.setDesc(processObject.optString("descr"));
                                    user.setLevel(processObject.optInt("level"));
                                    // Gender text maps to 1 for male, 2 for female and 0 for
                                    // anything else; ItemView.setModel uses this to pick or hide
                                    // the icon.
                                    if (processObject.optString("gender").equals("男")) {
                                        user.setGender(1);
                                    } else if (processObject.optString("gender").equals("女")) {
                                        user.setGender(2);
                                    } else {
                                        user.setGender(0);
                                    }

                                    model.setUserInfo(user);
                                    // The city becomes the card's location tag, and an empty city
                                    // hides the tag in ItemView.
                                    model.label = processObject.optString("city");
                                    list.add(model);
                                }

                                callback.onResult(list);

                            } else {
                                callback.onResult(null);
                            }
                        } catch (Exception e1) {
                            callback.onResult(null);

                        }

                    }
                });
            }

            @Override
            public boolean isAscending() {
                return false;
            }
        });

        pager.addListener(new ListContracts.DataListener<ContactCard>() {

            @Override
            public void onData(ArrayList dataList) {
                // Null or empty pages add nothing. The loading and state callbacks are empty, so
                // appending to the adapter is this listener's only effect.
                if (dataList == null || dataList.isEmpty()) {
                    return;
                }

                recycleView.getAdapter().addAll(dataList);
            }

            @Override
            public void onLoadStart() {

            }

            @Override
            public void onStateChanged(boolean loading, boolean hasMore) {

            }
        });
    }

    /**
     * Fetches the saved intent and shows -1 or 1 in matchText. A value of 0, an error or a parse
     * failure leaves the initial "allow matching" label. The spinner's selection is not changed
     * here.
     */
    private void getMatchState() {
        ApiClient.get(matchGetUrl + "?uid=" + AppSettings.getUid(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String result) {
                if (e != null || result == null) {
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.optInt("err_no") == 0) {
                        JSONObject subObject = jsonObject.optJSONObject("result");
                        int intent = subObject.optInt("intent");
                        if (intent == -1) {
                            matchText.setText("不要匹配");
                        }
                        if (intent == 1) {
                            matchText.setText("想要聊天");
                        }
                    }
                } catch (Exception e1) {

                }
            }
        });
    }

    /**
     * Posts {uid, intent} once without retry; the response and any JSON exception are ignored.
     */
    private void setMatchState(int intent) {
        JSONObject object = new JSONObject();
        try {
            object.put("uid", AppSettings.getUid());
            object.put("intent", intent);


            ApiClient.postNoRetry(matchPostUrl, object.toString(), new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception e, String result) {

                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Fixed-height list header: a 60 dp image with 8 dp above and 4 dp below, so the header is 72
     * dp tall. Tapping the image calls TalkUiManager.showGroupNotification with a fixed id.
     */
    class RecommendBannerView extends FrameLayout {

        private final ImageView bannerImage;
        private int bannerHeight = UiUtils.dpToPx(60);
        private int topMargin = UiUtils.dpToPx(8);
        private int bottomMargin = UiUtils.dpToPx(4);

        public RecommendBannerView(Context context) {
            super(context);

            bannerImage = new ImageView(context);
            bannerImage.setImageResource(R.drawable.recommend_friend_banner);
            bannerImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TalkUiManager.getInstance().showGroupNotification(86578865L);
                }
            });
            addView(bannerImage);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = bannerHeight;

            // The image is as wide as the view minus the default padding on both sides. onLayout
            // passes topMargin to alignHorizontally when placing it.
            UiUtils.measureExact(bannerImage, width - UiUtils.getDefaultPadding() * 2, height);
            setMeasuredDimension(width, height + topMargin + bottomMargin);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            UiUtils.alignHorizontally(bannerImage, this, topMargin);
        }
    }

    /**
     * One candidate row: a circular avatar with a level badge on its bottom-right corner, then the
     * nickname with an optional gender icon and city tag. The description sits below, with a thin
     * divider at the bottom.
     */
    public static class ItemView extends WaBaseRecycleItem<ContactCard> {

        private ContactCard mModel;

        private ImageView mAvatarView;
        private ImageView mLevelView;
        private TextView mNickName;
        private ImageView mGenderView;
        private TextView mDescView;
        private TextView mLocationView;
        private View mLineView;

        private String CLICK_DOWN_URL = "https://backend.service.example/profile/user/recommend/chat/select/post";

        private int mAvatarSize = UiUtils.dpToPx(44);
        private int mLevelSize = UiUtils.dpToPx(18);
        private int mGenderSize = UiUtils.dpToPx(22);

        public ItemView(@NonNull Context context) {
            super(context);

            mAvatarView = new ImageView(context);
            addView(mAvatarView);

            mLevelView = new ImageView(context);
            addView(mLevelView);

            mNickName = new TextView(context);
            mNickName.setTextSize(16);
            mNickName.setTextColor(0xff424242);
            mNickName.setSingleLine();
            mNickName.setEllipsize(TextUtils.TruncateAt.END);
            addView(mNickName);

            mGenderView = new ImageView(context);
            addView(mGenderView);

            mDescView = new TextView(context);
            mDescView.setTextSize(12);
            mDescView.setTextColor(0xffa6a6a6);
            mDescView.setSingleLine();
            mDescView.setEllipsize(TextUtils.TruncateAt.END);
            addView(mDescView);

            mLocationView = new TextView(context);
            mLocationView.setTextColor(Color.WHITE);
            mLocationView.setTextSize(11);
            UiUtils.setRoundedBackground(mLocationView, 0xffffc952, UiUtils.dpToPxRounded(4));
            mLocationView.setPadding(UiUtils.dpToPxRounded(2), 0, UiUtils.dpToPxRounded(2), UiUtils.dpToPxRounded(1));
            addView(mLocationView);


            mLineView = new android.view.View(context);
            mLineView.setBackgroundColor(0xffeff1f4);
            addView(mLineView);

            // The click uses mModel from the last setModel, not the model argument, and does
            // nothing before the first setModel.
            setOnItemClickListener(new WaRecycleView.OnItemClickListener() {
                @Override
                public void onItemClick(Object model, View view) {
                    if (mModel == null) {
                        return;
                    }

                    // The pick is reported to the server before the private talk opens, and the
                    // report's result is not awaited.
                    reduceScore(mModel.userInfo.getUserId());
                    TalkManager.getInstance().openPrivateTalk(getContext(), mModel.userInfo.getUserId(), mModel.userInfo.getNickName(), mModel.userInfo.getAvatar());
                }
            });
        }

        @Override
        public void setModel(ContactCard model) {
            mModel = model;

            // The avatar loads with a placeholder, full disk caching and a circular crop sized to
            // the 44 dp avatar.
            Glide.with(getContext())
                    .load(mModel.userInfo.getAvatar())
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.user_empty_view)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .transform(new CircleCropTransformation(WaApplication.appContext, mAvatarSize)))
                    .into(mAvatarView);

            mNickName.setText(mModel.userInfo.getNickName());
            // An empty description is replaced by a fixed default signature line.
            if (StringUtils.isEmpty(mModel.userInfo.getDesc())) {
                mDescView.setText("懒得写签名也是一种个性");
            } else {
                mDescView.setText(mModel.userInfo.getDesc());
            }

            // 0 hides the icon, and onLayout then places the location tag after the nickname. 1
            // and 2 choose the image and show the icon.
            switch (mModel.userInfo.getGender()) {
                case 0:
                    mGenderView.setVisibility(GONE);
                    break;
                case 1:
                    mGenderView.setVisibility(VISIBLE);
                    mGenderView.setImageResource(R.drawable.recommend_male);
                    break;
                case 2:
                    mGenderView.setVisibility(VISIBLE);
                    mGenderView.setImageResource(R.drawable.recommend_female);
                    break;
            }


            // The level drawable is found by name, e.g. level 3 → "level3" in the app's package.
            String filename = mModel.userInfo.getLevel() + "";
            ApplicationInfo appInfo = getContext().getApplicationInfo();
            int resId = getResources().getIdentifier("level" + filename, "drawable", appInfo.packageName);
            android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeResource(getResources(), resId);
            mLevelView.setImageBitmap(bmp);

            mLocationView.setText(mModel.label);
            // The location tag is shown only for a non-empty label; onLayout then places it after
            // the gender icon or the nickname.
            mLocationView.setVisibility(StringUtils.isEmpty(mModel.label) ? GONE : VISIBLE);

            // Requests layout after the text changes so the row is measured again for the new
            // contents.
            mNickName.requestLayout();
            mDescView.requestLayout();
            mLocationView.requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The row height is the avatar plus the default padding twice, once here and once in
            // setMeasuredDimension. For example, a 132 px avatar with 48 px padding gives 228 px.
            int height = mAvatarSize + UiUtils.getDefaultPadding();

            UiUtils.measureExact(mAvatarView, mAvatarSize, mAvatarSize);
            UiUtils.measureExact(mLevelView, mLevelSize, mLevelSize);

            // The nickname may use the width minus 32 dp and the avatar. The description may use
            // at most three fifths of the width, e.g. 1080 px → 648 px.
            mNickName.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.dpToPxRounded(16 + 16) - mAvatarSize, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
            UiUtils.measureExact(mGenderView, mGenderSize, mGenderSize);
            mDescView.measure(MeasureSpec.makeMeasureSpec(width / 5 * 3, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
            // The divider is dpToPx(16)/16 px high, which is about one dp after integer division.
            UiUtils.measureExact(mLineView, width, UiUtils.dpToPx(16) / 16);

            mLocationView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            setMeasuredDimension(width, height + UiUtils.getDefaultPadding());
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // The avatar sits 16 dp in from the top-left, and the level badge's bottom-right
            // corner matches the avatar's.
            UiUtils.layoutAt(mAvatarView, UiUtils.dpToPxRounded(16), UiUtils.dpToPxRounded(16));
            UiUtils.layoutAt(mLevelView, mAvatarView.getRight() - mLevelView.getMeasuredWidth(), mAvatarView.getBottom() - mLevelView.getMeasuredHeight());
            UiUtils.layoutAt(mNickName, mAvatarView.getRight() + UiUtils.dpToPxRounded(12), mAvatarView.getTop());
            UiUtils.alignVertically(mGenderView, mNickName, mNickName.getRight());
            // 如果性别图片是展示状态，以它为基准
            if (mGenderView.getVisibility() == View.VISIBLE) {
                UiUtils.layoutAt(mLocationView,
                        mGenderView.getRight() + UiUtils.dpToPxRounded(4),
                        mNickName.getTop() + UiUtils.dpToPxRounded(2));
            } else {
                // 如果性别图片是消失状态，以nickname为基准
                UiUtils.layoutAt(mLocationView,
                        mNickName.getRight() + UiUtils.dpToPxRounded(4),
                        mNickName.getTop() + UiUtils.dpToPxRounded(2));
            }

            // The description's bottom lines up with the avatar's bottom, starting at the
            // nickname's left edge.
            UiUtils.layoutAt(mDescView, mNickName.getLeft(), mAvatarView.getBottom() - mDescView.getMeasuredHeight());
            // The divider starts 16 dp in and fills the last dpToPx(16)/16 px of the row's height.
            UiUtils.layoutAt(mLineView, UiUtils.dpToPxRounded(16), getMeasuredHeight() - UiUtils.dpToPx(16) / 16);
        }

        @Override
        protected void onModelChanged(ContactCard model) {

        }

        @Override
        public void release() {
            super.release();

        }

        /**
         * Posts {uid, member_uid} to the selection endpoint once without retry; the response and
         * any JSON exception are ignored.
         */
        private void reduceScore(int memberUid) {
            JSONObject object = new JSONObject();
            try {
                object.put("uid", AppSettings.getUid());
                object.put("member_uid", memberUid);
                ApiClient.postNoRetry(CLICK_DOWN_URL, object.toString(), new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(Exception e, String result) {

                    }
                });
            } catch (Exception e) {

            }
        }


    }


}
