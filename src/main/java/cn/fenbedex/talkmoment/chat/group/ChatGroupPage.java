/*
 * Shows a fans group's chat rooms as a paged, pull-to-refresh list inside a state layout, topped
 * by a header that switches between a join prompt, an empty prompt and a create-room banner.
 * reload() builds a PagedDataLoader whose fetcher asks the room-list API for 20 rows at a time.
 * Its data listener appends rows, sets the footer and header states and recounts unread messages
 * for the host's callback. The footer and retry button share the canLoad flag with the fetch
 * callbacks, so they start a new page only after the previous request has answered. Each row loads
 * its background with Glide and runs a Timer that, every 3 seconds, feeds the next recent message
 * into a LoopingTextView, which slides older lines up.
 */
package cn.fenbedex.talkmoment.chat.group;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.utils.ColorUtils;
import cn.fenbedex.corelib.core.utils.WaBitmapUtil;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.flow.TopicFlowCallbacks;
import cn.fenbedex.talkmoment.card_feature.talk.TalkManager;
import cn.fenbedex.talkmoment.card_feature.talk.WaTalkModel;
import cn.fenbedex.talkmoment.card_feature.talk.private_talk.PrivateTalkView;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.LoadingFooterView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaPullRecycleView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.widget.AvatarGroupView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bumptech.glide.load.DataSource;

import unnamed.ActionCallbacks;
import unnamed.ApiClient;
import unnamed.ClickGuard;
import unnamed.ImageLoadHelper;
import unnamed.ListContracts;
import unnamed.PagedDataLoader;
import unnamed.PageFetcher;
import unnamed.RoundedCornerTransformation;
import unnamed.StateLayout;
import unnamed.StatisticsCenter;
import unnamed.StringUtils;
import unnamed.UiUtils;
import unnamed.UserManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import zmcn.fenbedex.zm.R;

public class ChatGroupPage extends FrameLayout {

    /**
     * Observed for changes; its verified flag decides between the join prompt and the room list.
     */
    private FansGroup                   fansGroupModel;
    private WaRecycleView<GroupInfo>    recycleView;
    private WaRecycleAdapter<GroupInfo, ?> adapter;
    private View.OnClickListener        joinGroupListener;

    /**
     * Replaced by a new loader on every reload of a verified group; the old loader's listeners are
     * cleared first, so its late pages no longer reach the adapter.
     */
    private PagedDataLoader<GroupInfo>  chatLoader;
    private WaPullRecycleView           pullRecycleView;
    private StateLayout                 statusView;
    private HeaderView                  headerView;
    private LoadingFooterView           footerView;

    private ResultCallback<Integer>     unReadNumCallback;
    /**
     * False while a page request is out. onData and the fetch failure path set it back to true,
     * and the footer and retry actions load only while it is true.
     */
    private boolean canLoad = true;
    /**
     * True from a reload until the first page arrives, which then picks the header state and
     * scrolls to the top.
     */
    private boolean firstPage = true;

    private int backgroundColor = Color.WHITE;
    private int accentColor;

    /**
     * Sum of mUnReadNum over the private talk rooms matching the listed items. It is recomputed on
     * every page and lowered when such a row is opened.
     */
    private int unReadNum = 0;

    public ChatGroupPage(@NonNull Context context, FansGroup fansGroup) {
        super(context);

        fansGroupModel = fansGroup;

        fansGroupModel.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                // isContentVisible() is true whenever the join prompt is hidden, including the
                // start state where all three headers are hidden. A reload therefore runs only
                // when verified disagrees with what is shown; for example, the join prompt is
                // showing and the group turns verified, so the rooms get loaded.
                if(headerView.isContentVisible() != fansGroupModel.verified){
                    reload();
                }
            }
        });

        setBackgroundColor(Color.WHITE);

        recycleView = new WaRecycleView<GroupInfo>(getContext()) {
            @Override
            protected WaBaseRecycleItem getItemView(ViewGroup parent, int viewType) {
                return new ChatGroupItem(getContext());
            }
        };

        headerView = new HeaderView(getContext());

        recycleView.setHeaderView(headerView);
        recycleView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Adapter position 0 gets 8dp on every side, the last position gets 8dp sides and
                // a 16dp bottom with no top, and every other position gets 8dp sides and an 8dp
                // bottom, so neighbouring rows are 8dp apart.
                int p = parent.getChildAdapterPosition(view);
                if(p == 0)
                    outRect.set(UiUtils.dpToPxRounded(8), UiUtils.dpToPxRounded(8), UiUtils.dpToPxRounded(8), UiUtils.dpToPxRounded(8));
                else if(p == parent.getAdapter().getItemCount()-1)
                    outRect.set(UiUtils.dpToPxRounded(8), 0, UiUtils.dpToPxRounded(8), UiUtils.dpToPxRounded(16));
                else {
                    outRect.set(UiUtils.dpToPxRounded(8), 0, UiUtils.dpToPxRounded(8), UiUtils.dpToPxRounded(8));
                }
            }
        });
        // Kept so that reload, the data listener and the failure path can clear, fill and size the
        // same adapter the list draws from.
        adapter = recycleView.getAdapter();

        footerView = new LoadingFooterView(getContext());
        footerView.setActionInterface(new TopicFlowCallbacks.ActionCallback() {
            @Override
            public void onAction() {
                // Loads the next page from the footer only when a loader exists and no request is
                // pending; canLoad is cleared first so that a second tap cannot start a parallel
                // load.
                if (chatLoader != null && canLoad) {
                    canLoad = false;
                    chatLoader.load();
                }
            }
        });
        recycleView.setFooterView(footerView);

        pullRecycleView = new WaPullRecycleView(getContext(), recycleView);
        pullRecycleView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ChatGroupPage.this.reload();
            }
        });

        statusView = new StateLayout(getContext());
        statusView.setContent(pullRecycleView);

        statusView.setOnRetryListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry button on the error screen follows the same canLoad rule as the
                // footer.
                if (canLoad) {
                    canLoad = false;
                    chatLoader.load();
                }
            }
        });
        addView(statusView);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The page takes exactly the size it is offered and passes that exact size to its single
        // child, the state layout.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        UiUtils.measureExact(statusView, width, height);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The state layout fills the page, so it is placed at the origin whatever bounds are
        // passed in.
        UiUtils.layoutAt(statusView, 0, 0);
    }

    public void setOnJoinGroupButtonClickListener(View.OnClickListener listener) {
        // The header was built in the constructor before any listener could be given, so the
        // listener is set directly on the existing join button.
        joinGroupListener = listener;
        headerView.joinView.joinButton.setOnClickListener(joinGroupListener);
    }

    public void setUnReadNumRefresher(ResultCallback<Integer> listener) {
        unReadNumCallback = listener;
    }

    /**
     * Stores the colours, recolours the page, refresh spinner, empty text and footer, and rebinds
     * every row through notifyDataSetChanged. Of the header views, only the empty prompt is
     * themed.
     */
    public void applyTheme(int bg, int label) {
        backgroundColor = bg;
        accentColor = label;

        setBackgroundColor(bg);
        pullRecycleView.setColorSchemeColors(label);
        statusView.setEmptyTextColor(bg, label);
        footerView.setTextColor(bg, label);
        adapter.notifyDataSetChanged();

        headerView.applyTheme(bg, label);
    }

    public void createChatRoom() {
        // Stops if the user isn't logged in, then allows only users for whom isHostOrMemberByMe()
        // is true or who are auditors of the group; anyone else gets a red toast and no settings
        // view.
        if (!UserManager.getInstance().ensureLoggedIn())
            return;
        if (!fansGroupModel.isHostOrMemberByMe() && !fansGroupModel.hasAuditor(AppSettings.getUid())) {
            TalkUiManager.getInstance().showRedToast("管理员或者群主才能创建聊天室");
            return;
        }
        // The settings view reports true when the list should change, and the page then reloads to
        // show the new room.
        GroupSettingsView settingsView = new GroupSettingsView(getContext(), fansGroupModel.groupId, fansGroupModel.name, new ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean arg) {
                if(arg)
                    ChatGroupPage.this.reload();
            }
        });

        TalkUiManager.getInstance().showView(settingsView);
    }

    /**
     * Starts the list over. For an unverified group it shows only the join prompt. Otherwise it
     * builds a new loader with its fetcher and listener and asks for the first page.
     */
    public void reload() {
        if(chatLoader != null){
            // Only a loader from an earlier reload has listeners to drop; clearing them before the
            // adapter stops its pending pages from being appended to the fresh list.
            chatLoader.clearListeners();
            adapter.clear();
            firstPage = true;
        }
        // Unverified groups get no loader and no request: the footer and empty view are hidden and
        // any running refresh spinner is stopped.
        if(!fansGroupModel.verified){
            headerView.showJoinState();
            footerView.hideState();
            statusView.setEmptyVisible(false);
            pullRecycleView.setRefreshing(false);
            return ;
        }

        // A fresh anonymous loader is created on each reload, so nothing kept inside the previous
        // loader carries over.
        chatLoader = new PagedDataLoader<GroupInfo>() {
            @Override
            protected long now() {
                return 0;
            }
        };

        // The source never serves a page through tryFetch (it always returns false), so every page
        // goes through fetchPage; isAscending is fixed to true.
        chatLoader.setSource(new PageFetcher() {
            @Override
            public boolean tryFetch(long cursor, ResultCallback callback) {
                return false;
            }

            @Override
            public void fetchPage(long cursor, final ResultCallback callback) {
                // The request starts one past the cursor the loader passes in; for example, cursor
                // 1000 sends start_created_at=1001.
                String time = String.valueOf(cursor + 1);

                // limit=20 must stay in step with the size < 20 end-of-list check in onData.
                ApiClient.get("https://api.example/arena/room/expert/under/group/list" + "?uid=" + AppSettings.getUid() + "&" +
                        "group=" + fansGroupModel.groupId + "&" +
                        "limit=20" + "&" +
                        "start_created_at=" + time, new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(Exception err, String res) {
                        // A transport error and an empty body are both handled as a failed page.
                        if (err != null || res == null) {
                            showFailure();
                            return;
                        }

                        try {
                            JSONObject object = new JSONObject(res);
                            // A missing err_no reads as 0, so only an explicit non-zero code
                            // counts as a failure.
                            int errN = object.optInt("err_no");
                            if (errN != 0) {
                                showFailure();
                                return;
                            }

                            JSONArray array = object.optJSONArray("result");

                            if (array == null) {
                                showFailure();
                                return;
                            }

                            List<GroupInfo> created = new ArrayList<GroupInfo>();
                            // Entries that GroupInfo.fromJson turns into null are skipped, so a
                            // page can come back shorter than the rows the server sent.
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.optJSONObject(i);

                                GroupInfo chat = GroupInfo.fromJson(obj);
                                if (chat != null) {
                                    created.add(chat);
                                }
                            }

                            // The parsed page goes back to the loader through its callback before
                            // the refresh spinner is stopped.
                            callback.onResult(created);
                            pullRecycleView.setRefreshing(false);

                        } catch (JSONException e) {
                            // A malformed body is logged and then handled like any other failed
                            // page.
                            e.printStackTrace();
                            showFailure();
                        }

                    }

                    private void showFailure() {
                        // The null page makes the loader ready again, so a retry can load.
                        callback.onResult(null);
                        canLoad = true;
                        pullRecycleView.setRefreshing(false);
                        // With nothing listed yet, the whole page shows the error view; otherwise
                        // the rows stay and only the footer offers a retry.
                        if (adapter.size() == 0) {
                            statusView.showError();
                        } else
                            footerView.showRetry();
                    }
                });
            }

            @Override
            public boolean isAscending() {
                return true;
            }
        });

        chatLoader.addListener(new ListContracts.DataListener() {
            @Override
            public void onLoadStart() {

            }

            @Override
            public void onData(ArrayList data) {
                // A null page, as passed by the failure path, changes nothing here.
                if (data == null)
                    return;

                // A page shorter than the limit of 20 means there is no more data. For example, 7
                // rows show the end footer, while 0 rows on an empty list hide the footer and
                // leave the empty prompt alone.
                if (data.size() < 20) {
                    if (data.isEmpty() && adapter.isEmpty())
                        footerView.hideState();
                    else
                        footerView.showEnd();
                }

                // Rows are appended, so later pages extend the list and only reload empties it.
                adapter.addAll(data);
                if(unReadNumCallback != null){
                    // The total is rebuilt from every row in the adapter, not just the new page,
                    // so rows shared by pages are not counted twice. Nothing is counted when no
                    // callback is set.
                    unReadNum = 0 ;
                    if(TalkManager.getInstance().getPrivateTalks() != null) {
                        for (GroupInfo item : adapter) {
                            WaTalkModel talkModel =  TalkManager.getInstance().getPrivateTalks().findRoom(item.getRoomId());
                            if(talkModel != null) {
                                unReadNum += talkModel.mUnReadNum;
                            }
                        }
                    }
                    unReadNumCallback.onResult(unReadNum);
                }
                // Marks the request answered, so the footer can ask for the next page.
                canLoad = true;

                // On the first page only, the header shows the empty prompt for zero rows or the
                // create banner otherwise, and the list jumps to the top.
                if(firstPage){
                    statusView.setEmptyVisible(false);
                    headerView.setEmptyState(data.isEmpty());
                    recycleView.scrollToPosition(0);
                    firstPage = false;
                }
            }

            @Override
            public void onStateChanged(boolean haveMore, boolean loading) {

            }
        });

        // Marked busy before the first load, so footer or retry taps made while it is pending do
        // nothing.
        canLoad = false;
        chatLoader.load();
    }

    /**
     * Holds the join, empty and create views. All three start hidden, and setEmptyState and
     * showJoinState each leave at most one of them visible.
     */
    class HeaderView extends FrameLayout {
        public CreateHeaderView createView;
        private EmptyHeaderView emptyView;
        private JoinHeaderView  joinView;

        public HeaderView(Context context) {
            super(context);

            createView = new CreateHeaderView(getContext());
            addView(createView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ));

            emptyView = new EmptyHeaderView(getContext());
            addView(emptyView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ));

            joinView = new JoinHeaderView(getContext());
            addView(joinView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ));

            setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ));

            createView.setVisibility(GONE);
            emptyView.setVisibility(GONE);
            joinView.setVisibility(GONE);
        }

        /**
         * Only the empty prompt takes theme colours; the join and create views keep their fixed
         * look.
         */
        public void applyTheme(int bg, int text) {
            emptyView.setBackgroundTheme(bg, text);
        }

        /**
         * The join prompt is always hidden here, because this is only reached once data has loaded
         * for a verified group.
         */
        public void setEmptyState(boolean empty) {
            emptyView.setVisibility(empty ? VISIBLE : GONE);
            createView.setVisibility(empty ? GONE : VISIBLE);
            joinView.setVisibility(GONE);
        }

        public void showJoinState() {
            emptyView.setVisibility(GONE);
            createView.setVisibility(GONE);
            joinView.setVisibility(VISIBLE);
        }

        /**
         * Reads as content whenever the join prompt is hidden, even before any state has been
         * chosen.
         */
        public boolean isContentVisible(){
            return joinView.getVisibility() == GONE;
        }

    }


    /**
     * The prompt for users outside the group: a 70dp top gap, a title and a 36dp-tall rounded join
     * button.
     */
    class JoinHeaderView extends LinearLayout{

        private TextView joinButton;
        private TextView titleView;

        public JoinHeaderView(Context context) {
            super(context);

            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);

            setPadding(0, UiUtils.dpToPxRounded(70), 0, 0);

            titleView = new TextView(getContext());
            titleView.setTextSize(14);
            titleView.setTextColor(0xFF424242);
            titleView.setText("加入该圈子才能开放聊天室哦～");
            LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            titleParams.gravity = Gravity.CENTER_HORIZONTAL;
            addView(titleView, titleParams);

            joinButton = new TextView(getContext());
            joinButton.setTextSize(14);
            joinButton.setTextColor(Color.WHITE);
            joinButton.setText("立即加入");
            joinButton.setGravity(Gravity.CENTER);
            joinButton.setBackgroundResource(R.drawable.radius_theme_21);
            joinButton.setPadding(UiUtils.dpToPxRounded(32), 0, UiUtils.dpToPxRounded(32), 0);
            LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, UiUtils.dpToPxRounded(36));
            buttonParams.topMargin = UiUtils.dpToPxRounded(16);
            buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
            addView(joinButton, buttonParams);
            // joinGroupListener is read when this view is built; setOnJoinGroupButtonClickListener
            // sets the listener again on the button afterwards.
            joinButton.setOnClickListener(joinGroupListener);

        }
    }

    /**
     * Shown when a verified group has no rooms; its button goes through the same create path as
     * the banner.
     */
    class EmptyHeaderView extends LinearLayout {

        private Drawable iconDrawable;
        private TextView actionButton;
        private TextView titleView;

        public EmptyHeaderView(Context context) {
            super(context);

            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);

            setPadding(0, UiUtils.dpToPxRounded(70), 0, 0);

            titleView = new TextView(getContext());
            titleView.setTextSize(14);
            titleView.setTextColor(0xFF424242);
            titleView.setText("目前还没有聊天室，快去创建吧");
            LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            titleParams.gravity = Gravity.CENTER_HORIZONTAL;
            addView(titleView, titleParams);

            actionButton = new TextView(getContext());
            actionButton.setTextSize(14);
            actionButton.setTextColor(Color.WHITE);

            // Bounds are set by hand, because setCompoundDrawables draws a drawable only at the
            // bounds it already has.
            iconDrawable = getResources().getDrawable(R.drawable.icon_new_chat_group_small);
            iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
            actionButton.setCompoundDrawables(iconDrawable, null, null, null);
            actionButton.setCompoundDrawablePadding(UiUtils.dpToPxRounded(4));
            actionButton.setText("创建");
            actionButton.setGravity(Gravity.CENTER);
            actionButton.setBackgroundResource(R.drawable.radius_theme_21);
            actionButton.setPadding(UiUtils.dpToPxRounded(32), 0, UiUtils.dpToPxRounded(32), 0);
            LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    UiUtils.dpToPxRounded(36));
            buttonParams.topMargin = UiUtils.dpToPxRounded(16);
            buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
            addView(actionButton, buttonParams);

            // ClickGuard.isFastClick drops rapid repeat taps, so one burst opens at most one
            // settings view.
            actionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ClickGuard.isFastClick()) {
                        return;
                    }

                    createChatRoom();

                }
            });

        }

        /**
         * The title colour is derived from the background and the button text from the label
         * colour. The icon is tinted with SRC_ATOP so it keeps its shape and takes the button text
         * colour.
         */
        public void setBackgroundTheme(int bg, int label) {
            titleView.setTextColor(ColorUtils.getTextColor(bg));

            UiUtils.setRoundedBackground(actionButton, label, UiUtils.dpToPxRounded(24));
            int buttonLabel = ColorUtils.getContrastColor(label);
            actionButton.setTextColor(buttonLabel);
            iconDrawable.setColorFilter(buttonLabel, PorterDuff.Mode.SRC_ATOP);
        }

    }

    /**
     * A full-width banner, 62dp high, with a bold label and icon centred in it; tapping it starts
     * room creation.
     */
    class CreateHeaderView extends FrameLayout{

        private TextView labelView;

        public CreateHeaderView(@NonNull Context context) {
            super(context);

            labelView = new TextView(getContext());
            labelView.setText("创建聊天室");
            labelView.getPaint().setFakeBoldText(true);
            labelView.setTextColor(Color.WHITE);
            labelView.setTextSize(18);
            Drawable drawable = getResources().getDrawable(R.drawable.icon_new_chat_group);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            labelView.setCompoundDrawables(drawable, null, null, null);
            labelView.setCompoundDrawablePadding(UiUtils.dpToPxRounded(6));
            addView(labelView);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ClickGuard.isFastClick()) {
                        return;
                    }

                    // Tapping is ignored once the hosting context is destroyed, so no settings
                    // view is opened on a dead screen.
                    if(ClickGuard.isContextDestroyed(getContext()))
                        return ;

                    createChatRoom();
                }
            });

            setBackgroundResource(R.drawable.bg_new_chat_group);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The label is measured with unspecified specs so it keeps its natural size, while the
            // banner takes the offered width and a fixed 62dp height.
            labelView.measure(0, 0);

            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), UiUtils.dpToPxRounded(62));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            UiUtils.centerInParent(labelView);
        }
    }

    /**
     * One room row, 124dp high: the rounded background fills it, the name sits at the top left,
     * the looping messages sit at the bottom left and the avatars sit at the bottom right.
     */
    class ChatGroupItem extends WaBaseRecycleItem<GroupInfo> {

        private final int mHeight = UiUtils.dpToPxRounded(124);
        private final int mPadding = UiUtils.dpToPxRounded(12);

        private ImageView mBg;

        private LoopingTextView mLoopingMsgView;
        private AvatarGroupView mAvatar;
        private TextView    mName;

        public ChatGroupItem(@NonNull final Context context) {
            super(context);

            mBg = new ImageView(getContext());
            mBg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(mBg);

            mAvatar = new AvatarGroupView(getContext(), UiUtils.dpToPxRounded(24));
            addView(mAvatar);

            mName = new TextView(getContext());
            mName.setTextColor(Color.WHITE);
            mName.setTextSize(18);
            mName.getPaint().setFakeBoldText(true);
            mName.setSingleLine();
            mName.setEllipsize(TextUtils.TruncateAt.END);
            addView(mName);

            mLoopingMsgView = new LoopingTextView(getContext(), 2);
            addView(mLoopingMsgView);

            // A room that matches a private talk opens that talk in place and clears its unread
            // count; any other room is opened as a group talk.
            setOnItemClickListener(new WaRecycleView.OnItemClickListener<GroupInfo>() {
                @Override
                public void onItemClick(final GroupInfo  item, View view) {

                    if(TalkManager.getInstance().getPrivateTalks() != null){
                        WaTalkModel talkModel =  TalkManager.getInstance().getPrivateTalks().findRoom(item.getRoomId());
                        if(talkModel != null){
                            // The page total is lowered only while it is positive, and the new
                            // value goes to the host's callback.
                            if(unReadNum > 0){
                                unReadNum -= talkModel.mUnReadNum;
                                unReadNumCallback.onResult(unReadNum);
                            }

                            TalkManager.getInstance().reduceUnread(talkModel.mUnReadNum);
                            talkModel.updateReadTime();
                            StatisticsCenter.getInstance().onEvent(getContext(), "notice_msg_list");
                            // The row stays unclickable until the private talk view is removed, so
                            // repeated taps don't stack several talk views.
                            setClickable(false);
                            TalkUiManager.getInstance().showViewWithListener(new PrivateTalkView(context, talkModel), new ActionCallbacks.ActionCallback() {
                                @Override
                                public void onViewRemoved() {
                                    setClickable(true);
                                }
                            });

                            return;
                        }
                    }

                    TalkManager.getInstance().openGroupTalk(getContext(), item);
                }
            });
        }

        /**
         * Stops the message timer and frees the avatar and background images. The row can be shown
         * again afterwards, and onAttachedToWindow rebinds it.
         */
        @Override
        public void release() {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            mAvatar.recycleAvatars();
            ImageLoadHelper.clearImage(mBg);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // release() runs when the list is detached or the item recycled; a released item
            // shown again (same model, so no rebind) binds its model again to restart the timer.
            if (mTimer == null && mModel != null) {
                onModelChanged(mModel);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);

            UiUtils.measureExact(mBg, width, mHeight);
            mAvatar.measure(0, 0);
            // The name gets the row width minus 12dp on each side, and the message column a fixed
            // 160dp width; both grow in height to fit their text.
            mName.measure(MeasureSpec.makeMeasureSpec(width - mPadding * 2, MeasureSpec.EXACTLY), 0);
            mLoopingMsgView.measure(MeasureSpec.makeMeasureSpec(UiUtils.dpToPxRounded(160), MeasureSpec.EXACTLY), 0);
            setMeasuredDimension(width, mHeight);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            UiUtils.layoutAt(mBg, 0, 0);
            UiUtils.layoutAt(mName, mPadding, UiUtils.dpToPxRounded(8));
            // The message column and the avatars are both bottom-aligned 8dp above the row's lower
            // edge; the avatars sit flush with the right edge.
            UiUtils.layoutAt(mLoopingMsgView, mPadding, getMeasuredHeight() - mLoopingMsgView.getMeasuredHeight() - UiUtils.dpToPxRounded(8));
            UiUtils.layoutAt(mAvatar, getMeasuredWidth() - mAvatar.getMeasuredWidth(), getMeasuredHeight() - mAvatar.getMeasuredHeight() - UiUtils.dpToPxRounded(8));
        }

        /**
         * One timer per row. Each bind cancels the previous one, and release sets the field to
         * null.
         */
        private Timer mTimer = null;
        @Override
        protected void onModelChanged(final GroupInfo group) {
            // Every observer is removed before one is added, so a model bound many times keeps a
            // single observer. That observer rebinds this row on each model change.
            group.deleteObservers();
            group.addObserver(new Observer() {
                @Override
                public void update(Observable observable, Object o) {
                    onModelChanged(((GroupInfo) observable));
                }
            });

            RoundedCornerTransformation.RoundedCornerOptions transformationOptions =
                    new RoundedCornerTransformation.RoundedCornerOptions();
            // The corner transformation is sized from the background's current measured size.
            transformationOptions.width = mBg.getMeasuredWidth();
            transformationOptions.height = mBg.getMeasuredHeight();
            transformationOptions.radius = UiUtils.dpToPxRounded(6);

            // Nothing more is bound once the context is destroyed, so neither the image request
            // nor the timer starts.
            if (ClickGuard.isContextDestroyed(getContext()))
                return;

            Glide.with(getContext())
                    .load(group.getBackground())
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .error(R.drawable.placeholder_talk_room_bg)
                            .dontAnimate()
                            .transform(new RoundedCornerTransformation(getContext(), transformationOptions)))
                    .addListener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // For bitmap results, the average colour picks the name colour: white
                            // on a dark background, dark grey on a light one.
                            if (resource instanceof BitmapDrawable) {
                                int color = WaBitmapUtil.getAvgColor(((BitmapDrawable) resource).getBitmap());
                                if (ColorUtils.isDark(color))
                                    mName.setTextColor(Color.WHITE);
                                else
                                    mName.setTextColor(0xFF424242);
                            }
                            // Returning false lets Glide go on and set the image on mBg itself.
                            return false;
                        }
                    })
                    .into(mBg);

            mName.setText(group.getName());
            List<String> avatarUrls = new ArrayList<String>();
            // The host's avatar comes first, followed by the members in model order; the member
            // count is set separately from the URL list.
            avatarUrls.add(group.getHost().getAvatar());
            for (WaUserInfoModel userInfoModel : group.getMembers())
                avatarUrls.add(userInfoModel.getAvatar());
            mAvatar.setUrls(avatarUrls);
            mAvatar.setMembersCount(group.getSize());

            // The model's avatarUrls list serves here as the message history that fills the
            // column.
            mLoopingMsgView.setMsgs(group.avatarUrls);

            // Cancelling before replacing keeps each row at one live timer, even when the model
            // changes while the row is shown.
            if (mTimer != null)
                mTimer.cancel();

            mTimer = new Timer();

            // The first tick runs at once, then every 3000ms, on the Timer thread. The history
            // update and the view update are posted to the UI thread.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    final String newMsg = nextMsg();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            group.avatarUrls.add(newMsg);
                            // The history is trimmed from the oldest end to the number of message
                            // views. With length 2 there are 3 views, so only the newest 3 entries
                            // are kept.
                            while (group.avatarUrls.size() > mLoopingMsgView.msgViews.size())
                                group.avatarUrls.remove(0);
                            mLoopingMsgView.addMessage(newMsg);
                        }
                    });
                }
            }, 0, 3000);
        }

        // Rotates the recent messages so each call returns the next one; falls back to random emoji
        public String nextMsg() {
            String[] messages = mModel.getRecentMessages();
            if (messages == null || messages.length == 0)
                return getRandomEmojiMessage();

            // Rotates the array in place. For example, [a, b, c] returns a and leaves [b, c, a],
            // so the next call returns b.
            String msg = messages[0];
            for (int i = 0; i < messages.length - 1; i ++)
                messages[i] = messages[i + 1];
            messages[messages.length - 1] = msg;

            return msg;
        }

    }

    /**
     * Picks one emoji and repeats it 1 to 3 times; for example, index 14 with repeat 2 gives "🌈🌈".
     */
    public static String getRandomEmojiMessage() {
        String[] emojis = new String[] { "🤣", "😺", "👉", "👏", "🙌", "👀", "🙋", "🌼", "🌈", "🎈", "🙈", "🐶", "🤗", "💩" };

        int idx = new Random().nextInt(emojis.length);
        int repeat = new Random().nextInt(3) + 1;
        String emoji = "";

        for (int i = 0; i < repeat; i ++)
            emoji += emojis[idx];

        return emoji;
    }

    /**
     * A column of single-line message bubbles laid out from the bottom up. Index 0 is the newest
     * line at the bottom, and the last view is a hidden spare used for the slide-in.
     */
    public static class LoopingTextView extends FrameLayout {

        /**
         * The list order is the display order, and addMessage changes it by moving the top view to
         * the front.
         */
        private List<TextView> msgViews = new ArrayList<TextView>();
        private int lineGap = UiUtils.dpToPxRounded(4);
        /**
         * Set while a slide runs; messages that arrive during it are dropped.
         */
        private boolean animating = false;

        public LoopingTextView(@NonNull Context context, int length) {
            super(context);

            GradientDrawable d = new GradientDrawable();
            d.setCornerRadius(UiUtils.dpToPxRounded(4));
            d.setColor(Color.WHITE);

            // For animation when from 0 to 1
            length += 1;

            for (int i = 0; i < length; i ++) {
                TextView textView = new TextView(getContext());
                textView.setTextColor(0xFF424242);
                textView.setTextSize(11);
                textView.setSingleLine();
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setBackground(d.getConstantState().newDrawable());
                textView.setPadding(UiUtils.dpToPxRounded(6), UiUtils.dpToPxRounded(2), UiUtils.dpToPxRounded(6), UiUtils.dpToPxRounded(2));
                textView.setAlpha(0);
                addView(textView);
                msgViews.add(textView);
            }
        }

        public void setMsgs(List<String> msgs) {
            for (TextView textView : msgViews) {
                textView.setText(null);
                textView.requestLayout();
            }

            // Fills the views from the newest message. For example, with messages [m1, m2, m3, m4]
            // and 3 views, view 0 gets m4, view 1 gets m3 and view 2 gets m2; a blank message
            // leaves its slot empty.
            for (int i = msgs.size() - 1; i >= Math.max(msgs.size() - msgViews.size(), 0); i --) {
                String msg = msgs.get(i);
                if (StringUtils.isBlank(msg))
                    continue;

                msgViews.get(msgs.size() - 1 - i).setText(msg);
                msgViews.get(msgs.size() - 1 - i).setAlpha(1);
                msgViews.get(msgs.size() - 1 - i).requestLayout();
            }

            // A view is visible only if its trimmed text is non-empty, so the cleared and blank
            // slots stay transparent.
            for (TextView textView: msgViews) {
                String text = textView.getText().toString();
                text = text.trim();
                if (text.length() == 0)
                    textView.setAlpha(0);
                else
                    textView.setAlpha(1);
            }

            // The top view is the spare slot and always starts hidden, so at most length messages
            // show at rest.
            msgViews.get(msgViews.size() - 1).setAlpha(0);



            postInvalidate();
        }

        public void addMessage(String message) {
            if (StringUtils.isBlank(message))
                return;

            // Only one slide runs at a time.
            if (animating) {
                return;
            } else {
                animating = true;
            }

            // The top view is reused as the new bottom line, so no views are created while
            // messages loop.
            msgViews.add(0, msgViews.remove(msgViews.size() - 1));
            msgViews.get(0).setText(message);
            msgViews.get(0).setAlpha(1);
            msgViews.get(0).requestLayout();

            animateMessages();
        }

        private void animateMessages() {
            AnimatorSet targetSet = new AnimatorSet();
            AnimatorSet animatorSet = new AnimatorSet();
            List<Animator> animatorList = new ArrayList<>();

            for (TextView item: msgViews) {

                ObjectAnimator textItemAnimator = new ObjectAnimator();
                textItemAnimator.setDuration(200);
                textItemAnimator.setTarget(item);
                // Each view starts one own height lower and moves to 0, which after the relayout
                // looks like every line sliding up into its new place over 200ms.
                textItemAnimator.setFloatValues(item.getMeasuredHeight(), 0);
                textItemAnimator.setPropertyName("translationY");
                textItemAnimator.setInterpolator(new DecelerateInterpolator());
                animatorList.add(textItemAnimator);
            }

            animatorSet.playTogether(animatorList);

            TextView lastMsg = msgViews.get(msgViews.size() - 1);
            String text = lastMsg.getText().toString();
            text = text.trim();
            // An empty top line just slides. A filled one, pushed up into the spare slot, fades
            // out after the slide finishes.
            if (text.length() == 0)
                targetSet.play(animatorSet);
            else {
                ObjectAnimator alphaAnimator = new ObjectAnimator();
                alphaAnimator.setDuration(200);
                alphaAnimator.setTarget(msgViews.get(msgViews.size() - 1));
                alphaAnimator.setPropertyName("alpha");
                alphaAnimator.setFloatValues(1, 0);
                alphaAnimator.setInterpolator(new DecelerateInterpolator());
                targetSet.playSequentially(animatorSet, alphaAnimator);
            }

            targetSet.start();
            // The end listener clears the animating flag, so the next addMessage can run.
            targetSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animating = false;
                }
            });

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = 0;

            // The height is each view's height plus the 4dp gap, minus one trailing gap; for
            // example, 3 views of 20px give 3 × 24 − 4 = 68px.
            for (TextView item : msgViews) {
                item.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), 0);
                height += item.getMeasuredHeight() + lineGap;
            }

            height = height > 0 ? height - lineGap : height;

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Laid out from the bottom edge upward, so index 0 is the lowest line and each next
            // view sits one gap above the previous one.
            int nextY = getMeasuredHeight();
            for (TextView item : msgViews) {
                int y = nextY - item.getMeasuredHeight();
                UiUtils.layoutAt(item, 0, y);
                nextY = y - lineGap;
            }
        }
    }

}
