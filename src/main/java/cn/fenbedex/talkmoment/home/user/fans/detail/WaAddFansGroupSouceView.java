/*
 * Shows a full-screen picker where the user chooses up to five other groups as content sources for
 * one group, then submits them. Text typed in the search bar is debounced by 300 ms and passed to
 * search, which loads the first page of matching groups into the recycler list. The footer's
 * action calls loadMore for later pages, at offset pageIndex times 20. Each row's checkbox and
 * each search-bar avatar update the shared selectedSources list and the group's flagged field
 * together. The title bar action posts the selected ids; on success it appends them to the
 * caller's observedGroups list and dismisses the screen.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.card_feature.flow.TopicFlowCallbacks;
import cn.fenbedex.talkmoment.framework.yang.recycleview.LoadingFooterView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.fansgroup.AvatarView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ClickGuard;
import unnamed.UiUtils;
import unnamed.CircleCropTransformation;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import zmcn.fenbedex.zm.R;

public class WaAddFansGroupSouceView extends FrameLayout {

    /**
     * The group that receives the picked sources. Its groupId is sent as the observer and is
     * filtered out of every result page, so it never appears as a choice for itself.
     */
    private FansGroup group;

    private TitleBar2 titleBar;
    private SearchBar searchBar;
    private TextView manageLabel;
    private WaRecycleView<FansGroup> listView;
    private WaRecycleAdapter listAdapter;
    /**
     * First-page results for the last non-empty keyword, with the host group removed. search("")
     * refills the list from this instead of making a request.
     */
    private ArrayList<FansGroup> allSources;
    private LoadingFooterView loadMoreFooter;
    /**
     * The groups the user ticked, in tick order. The row checkboxes, the search-bar avatars and
     * the submit action all share this list, and setSelect caps it at five. isSelected matches
     * entries by groupId, but remove(model) relies on the list's equals.
     */
    private ArrayList<FansGroup> selectedSources = new ArrayList<>();
    /**
     * The current query. loadMore only clears the footer hint when this is null or empty.
     */
    private String keyword;
    /**
     * Number of result pages loaded for the current keyword. The next page starts at pageIndex *
     * 20, so after two pages loadMore requests offset 40. search resets it to 0.
     */
    private int pageIndex = 0;
    /**
     * When true, the search bar skips adding avatars, removing avatars and handling avatar taps.
     */
    private boolean locked = false;

    /**
     * observedGroups is the caller's list. It is appended to only after the server accepts a
     * submit, so the caller sees the new sources only on success.
     */
    public WaAddFansGroupSouceView(@NonNull Context context, FansGroup fansGroup, ArrayList<FansGroup> observedGroups) {
        super(context);

        this.group = fansGroup;

        this.titleBar = new TitleBar2(context);
        this.titleBar.setTitle("添加内容源");
        this.titleBar.setActionText("完成");
        this.titleBar.setActionTextColor(0xff117bfd);
        // The submit action builds the body {uid, observer_group, observed_groups:[ids]} from
        // selectedSources at tap time. With no selection it still posts an empty array.
        this.titleBar.setAction(new BaseTask() {
            @Override
            public void execute() {
                try {
                    JSONObject param = new JSONObject();
                    param.put("uid", AppSettings.getUid());
                    param.put("observer_group", group.groupId);

                    JSONArray observeIds = new JSONArray();
                    for (int i = 0; i < selectedSources.size(); i++) {
                        FansGroup observedGroup = selectedSources.get(i);
                        observeIds.put(observedGroup.groupId);
                    }

                    param.put("observed_groups", observeIds);

                    String url = "https://chatbot.api.service.example/group/observe/more";

                    // The request is sent once, without retry. If the parsed reply is null,
                    // nothing happens and the screen stays open. A nonzero err_code shows err_msg
                    // in a red toast. Only err_code 0 copies the selection into observedGroups and
                    // closes the current screen.
                    ApiClient.postNoRetry(url, param.toString(), new ApiClient.ResultCallback() {
                        @Override
                        public void onResult(Exception error, String result) {
                            try {
                                JSONObject rep = ClickGuard.parseObject(result);
                                if (rep == null) {
                                    return;
                                }

                                if (rep.getInt("err_code") != 0) {
                                    String errMsg = rep.getString("err_msg");
                                    TalkUiManager.getInstance().showRedToast(errMsg);
                                    return;
                                } else {
                                    // Adds every selected group without checking whether
                                    // observedGroups already holds one with the same id.
                                    for (int i = 0; i < selectedSources.size(); i++) {
                                        FansGroup observedGroup = selectedSources.get(i);
                                        observedGroups.add(observedGroup);
                                    }

                                    TalkUiManager.getInstance().dismissCurrent();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                } catch (Exception e) {
                }
            }
        });


        // Children are added in the same top-to-bottom order that onLayout stacks them.
        this.addView(this.titleBar);

        this.searchBar = new SearchBar(context);
        this.addView(this.searchBar);

        this.manageLabel = new TextView(context);
        this.manageLabel.setText("内容源管理");
        this.manageLabel.setTextSize(12);
        this.manageLabel.setTextColor(0xffa6a6a6);
        this.manageLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        this.manageLabel.setPadding(UiUtils.getDefaultPadding(), 0, 0, 0);
        this.manageLabel.setBackgroundColor(0xffffffff);
        // The label starts hidden. onMeasure still subtracts its measured height from the list
        // height; it counts as 0 while unmeasured.
        this.manageLabel.setVisibility(View.GONE);
        this.addView(this.manageLabel);

        // Rows are inner WaAddSourceItemView instances, so each row can reach this view's
        // selectedSources and searchBar directly.
        this.listView = new WaRecycleView<FansGroup>(context) {
            @Override
            protected WaBaseRecycleItem<FansGroup> getItemView(ViewGroup parent, int viewType) {
                return new WaAddSourceItemView(context);
            }
        };

        // The adapter is kept in a field so search and loadMore can clear and append rows without
        // going through the view.
        this.listAdapter = this.listView.getAdapter();
        this.listView.setBackgroundColor(0xfff1f3f5);

        this.loadMoreFooter = new LoadingFooterView(context);
        // The footer starts with empty state text. Its action callback drives paging through
        // loadMore.
        this.loadMoreFooter.setStateText("");
        this.loadMoreFooter.setActionInterface(new TopicFlowCallbacks.ActionCallback() {
            @Override
            public void onAction() {
                loadMore();
            }
        });

        this.listView.setFooterView(this.loadMoreFooter);

        this.addView(this.listView);
    }

    /**
     * Starts a new query by resetting paging and the footer first. An empty keyword restores
     * allSources locally and hides the footer state. Any other keyword requests offset 0 and
     * replaces the list contents.
     */
    public void search(String keyword) {
        this.keyword = keyword;
        pageIndex = 0;
        loadMoreFooter.resetState();
        // keyword comes from the EditText's text, so it is non-null here.
        if (keyword.equals("")) {
            listAdapter.clear();
            listAdapter.addAll(allSources);
            loadMoreFooter.hideState();
        } else {
            FansGroupManager.searchObservableGroups(this.keyword, 0, new ResultCallback<ArrayList<FansGroup>>() {
                @Override
                public void onResult(ArrayList<FansGroup> fansGroups) {
                    if (fansGroups == null) {
                        return;
                    }
                    // The first page counts as loaded even when it is empty, so the next loadMore
                    // asks from offset 20.
                    pageIndex++;

                    // The list is replaced rather than appended to, so results from an earlier
                    // query or earlier pages are dropped.
                    allSources = new ArrayList<>();
                    FansGroup fansGroup;
                    for (int i = 0; i < fansGroups.size(); i++) {
                        fansGroup = fansGroups.get(i);
                        // 标识为选中
                        if (isSelected(fansGroup)) {
                            fansGroup.flagged = true;
                        }

                        // Leaves the host group out of the choices.
                        if (!group.groupId.equals(fansGroup.groupId)) {
                            allSources.add(fansGroup);
                        }
                    }

                    listAdapter.clear();
                    listAdapter.addAll(allSources);
                    // Jumps to the top because the whole list content was just replaced.
                    listView.scrollToPosition(0);
                }
            });
        }
    }

    /**
     * Appends the next page for the current keyword. An empty page shows the end state and leaves
     * pageIndex unchanged, so a later call retries the same offset. A null response changes
     * nothing.
     */
    public void loadMore() {
        if (TextUtils.isEmpty(keyword)) {
            loadMoreFooter.setHintText("");
            return;
        }

        loadMoreFooter.resetState();

        // The offset counts whole pages of 20. For example, with pageIndex 3 the request starts at
        // 60.
        FansGroupManager.searchObservableGroups(this.keyword, pageIndex * 20, new ResultCallback<ArrayList<FansGroup>>() {
            @Override
            public void onResult(ArrayList<FansGroup> fansGroups) {
                if (fansGroups == null) {
                    return;
                }
                if (fansGroups.size() > 0) {
                    pageIndex++;
                    ArrayList<FansGroup> appendSources = new ArrayList<>();
                    FansGroup fansGroup;
                    for (int i = 0; i < fansGroups.size(); i++) {
                        fansGroup = fansGroups.get(i);
                        // 标识为选中
                        if (isSelected(fansGroup)) {
                            fansGroup.flagged = true;
                        }

                        if (!group.groupId.equals(fansGroup.groupId)) {
                            appendSources.add(fansGroup);
                        }
                    }

                    // New rows go after the existing ones, with no check against rows already
                    // shown.
                    listAdapter.addAll(appendSources);
                } else {
                    loadMoreFooter.showEnd();
                }
            }
        });
    }

    /**
     * Linear scan by groupId. The selection holds at most five entries, so at most five
     * comparisons.
     */
    private boolean isSelected(FansGroup fansGroup) {
        for (int i = 0; i < selectedSources.size(); i++) {
            if (selectedSources.get(i).groupId.equals(fansGroup.groupId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The list gets whatever height remains below the fixed bars. For example, a 1920 px screen
     * with a 144 px title bar, a 144 px search bar and an unmeasured label leaves 1920 - 144 - 144
     * - 0 = 1632 px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        UiUtils.measureExact(this.titleBar, width, height);
        // The 0 height is harmless because SearchBar.onMeasure ignores the height spec and uses
        // its own 48 dp barHeight.
        UiUtils.measureExact(this.searchBar, width, 0);
        UiUtils.measureExact(this.listView, width, height - this.titleBar.getMeasuredHeight() - this.searchBar.getMeasuredHeight() - this.manageLabel.getMeasuredHeight());

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children are stacked vertically: the search bar sits at the title bar's bottom and the
        // list at the search bar's bottom.
        UiUtils.layoutAt(this.titleBar, 0, 0);
        UiUtils.layoutAt(this.searchBar, 0, this.titleBar.getBottom());
        UiUtils.layoutAt(this.listView, 0, this.searchBar.getBottom());
    }

    /**
     * Holds the query input and a row of avatars for the selected groups. The search icon shows
     * only while there are no avatars.
     */
    class SearchBar extends FrameLayout {
        private View divider;
        private ImageView searchIcon;
        private EditText searchInput;
        private ArrayList<ImageView> avatarViews;

        private int barHeight;

        public SearchBar(Context context) {
            super(context);

            this.avatarViews = new ArrayList<>();

            // The bar height is fixed at 48 dp, whatever height the parent offers.
            this.barHeight = UiUtils.dpToPx(48);

            this.divider = new View(getContext());
            this.divider.setBackgroundColor(0xfff1f3f5);
            this.setBackgroundColor(0xffffffff);
            this.addView(this.divider);

            this.searchIcon = new ImageView(getContext());
            this.searchIcon.setImageResource(R.drawable.search_icon);
            this.addView(this.searchIcon);

            this.searchInput = new EditText(getContext());
            this.searchInput.setHint("搜索圈子");
            this.searchInput.setBackgroundColor(0x00000000);
            this.searchInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            this.searchInput.setTextColor(0xff424242);
            this.searchInput.setTextSize(15);
            this.searchInput.setHintTextColor(0xffa6a6a6);
            this.searchInput.setPadding(0, 0, 0, 0);
            this.searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Debounces input: each keystroke cancels the pending search and schedules a
                    // new one 300 ms later. Typing "abc" quickly therefore runs a single search
                    // for "abc".
                    SearchBar.this.removeCallbacks(searchRunnable);
                    SearchBar.this.postDelayed(searchRunnable, 300);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            this.addView(this.searchInput);
        }

        /**
         * The field initializer runs before the constructor body, so the runnable exists before
         * the TextWatcher can fire. It reads the text when it runs, not when it was scheduled, so
         * the latest input is the one searched.
         */
        private Runnable searchRunnable = new Runnable() {
            @Override
            public void run() {
                search(searchInput.getText().toString());
            }
        };

        /**
         * Appends an avatar tagged with the group. Tapping the avatar clears the group's flagged
         * state, drops it from the selection, removes the avatar and refreshes the list so the
         * row's checkbox updates.
         */
        public void addAvatar(FansGroup fansGroup) {
            if (locked) {
                return;
            }

            final AvatarView avatarView = new AvatarView(getContext());
            avatarView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The group comes from the view tag set further down, not from the outer
                    // parameter.
                    FansGroup model = (FansGroup) avatarView.getTag(R.id.bind_object);

                    if (locked) {
                        return;
                    }
                    model.flagged = false;
                    WaAddFansGroupSouceView.this.selectedSources.remove(model);
                    removeAvatar(model);
                    // A full refresh is needed because this handler holds no reference to the
                    // matching row. onModelChanged re-reads flagged for every bound row.
                    WaAddFansGroupSouceView.this.listAdapter.notifyDataSetChanged();
                }
            });
            // A group with id "random" gets a bundled image and no border instead of an avatar
            // loaded from a URL.
            if (fansGroup.groupId.equals("random")) {
                avatarView.setImageResource(R.drawable.ugc_random_avatar);
                avatarView.setShowBorder(false);
            } else {
                avatarView.loadAvatar(fansGroup.avatar, UiUtils.dpToPxRounded(24));
            }
            avatarView.setTag(R.id.bind_object, fansGroup);
            this.addView(avatarView);
            this.avatarViews.add(avatarView);

            // The icon stays hidden while any avatar is shown. removeAvatar restores it when the
            // last avatar goes.
            this.searchIcon.setVisibility(View.GONE);
        }

        /**
         * Removes the first avatar whose tagged group has the same groupId. The break ends the
         * loop right after removing from the list, so the shifted indices are never read.
         */
        public void removeAvatar(FansGroup fansGroup) {
            if (locked) {
                return;
            }

            for (int i = 0; i < this.avatarViews.size(); i++) {
                final ImageView avatarView = this.avatarViews.get(i);

                FansGroup model = (FansGroup) avatarView.getTag(R.id.bind_object);

                if (model.groupId.equals(fansGroup.groupId)) {
                    removeView(avatarView);
                    this.avatarViews.remove(avatarView);

                    break;
                }
            }

            if (this.avatarViews.size() == 0) {
                this.searchIcon.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = this.barHeight;

            UiUtils.measureExact(this.divider, width, UiUtils.dpToPxRounded(1));
            UiUtils.measureSquare(this.searchIcon, UiUtils.getDefaultPadding());
            // With no avatars, the input is the full width minus three default paddings, leaving
            // room for the icon and the margins.
            UiUtils.measureExact(this.searchInput, width - UiUtils.getDefaultPadding() * 3, UiUtils.dpToPx(22));

            for (int i = 0; i < this.avatarViews.size(); i++) {
                ImageView avatarView = this.avatarViews.get(i);

                UiUtils.measureSquare(avatarView, UiUtils.dpToPxRounded(24));
            }

            // Each avatar narrows the input. Subtract two paddings, an 8 dp gap, 24 dp per avatar
            // and 4 dp between avatars; for example, three avatars take 3×24 + 2×4 + 8 = 88 dp.
            if (this.avatarViews.size() > 0) {
                int inputWidth = width - UiUtils.getDefaultPadding() * 2 - UiUtils.dpToPxRounded(8) - this.avatarViews.size() * UiUtils.dpToPxRounded(24) - (this.avatarViews.size() - 1) * UiUtils.dpToPxRounded(4);
                UiUtils.measureExact(this.searchInput, inputWidth, UiUtils.dpToPx(22));
            }

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            UiUtils.layoutAt(this.divider, 0, 0);

            Rect rect;
            // With no avatars, the icon is a vertically centred square one default padding wide.
            // The input starts 1.5 paddings to its right: with 16 px padding, the icon is at x=16
            // and the input at 16+16+8 = 40.
            if (this.avatarViews.size() == 0) {
                rect = new Rect();
                rect.left = UiUtils.getDefaultPadding();
                rect.top = (this.barHeight - UiUtils.getDefaultPadding()) / 2;
                rect.right = rect.left + UiUtils.getDefaultPadding();
                rect.bottom = rect.top + UiUtils.getDefaultPadding();
                UiUtils.layoutAt(this.searchIcon, rect.left, rect.top);

                rect.left = rect.left + UiUtils.getDefaultPadding() + UiUtils.getDefaultPadding() / 2;
                rect.top = (this.barHeight - this.searchInput.getMeasuredHeight()) / 2;
                UiUtils.layoutAt(this.searchInput, rect.left, rect.top);
            } else {
                rect = new Rect();
                rect.left = UiUtils.getDefaultPadding();
                // Avatars are placed left to right, each centred vertically, with the cursor
                // advancing by its width plus 4 dp.
                for (int i = 0; i < this.avatarViews.size(); i++) {
                    ImageView avatarView = this.avatarViews.get(i);

                    rect.top = (this.barHeight - avatarView.getMeasuredHeight()) / 2;
                    rect.right = rect.left + avatarView.getMeasuredWidth();
                    rect.bottom = rect.top + avatarView.getMeasuredWidth();

                    UiUtils.layoutAt(avatarView, rect.left, rect.top);

                    rect.left += avatarView.getMeasuredWidth() + UiUtils.dpToPxRounded(4);
                }

                // The loop already added 4 dp after the last avatar, so the input starts 4 + 8 =
                // 12 dp after it.
                rect.left += UiUtils.dpToPxRounded(8);
                rect.top = (this.barHeight - this.searchInput.getMeasuredHeight()) / 2;

                UiUtils.layoutAt(this.searchInput, rect.left, rect.top);
            }
        }
    }

    /**
     * A result row showing avatar, name, content count and a checkbox. Tapping the row opens the
     * group; tapping the checkbox toggles the selection.
     */
    class WaAddSourceItemView extends WaBaseRecycleItem<FansGroup> {

        /**
         * item高度
         */
        private static final int ITEM_HEIGHT = 76;

        private AvatarView mAvatarView;
        private TextView mNameView;
        private TextView mContentCountView;
        private ImageView mSelectView;
        private View mLine;

        /**
         * item高度
         */
        private int mItemHeight = UiUtils.dpToPx(ITEM_HEIGHT);
        /**
         * 头像大小
         */
        private static final int AVATAR_SIZE = 50;
        private int mAvatarSize = UiUtils.dpToPx(AVATAR_SIZE);
        /**
         * 姓名高度
         */
        private static final int NAME_VIEW_HEIGHT = 22;
        private int mNameViewHeight = UiUtils.dpToPx(NAME_VIEW_HEIGHT);
        /**
         * 内容数目高度
         */
        private static final int CONTENT_COUNT_VIEW_HEIGHT = 20;
        private int mContentCountViewHeight = UiUtils.dpToPx(CONTENT_COUNT_VIEW_HEIGHT);
        /**
         * 选择器大小
         */
        private static final int SELECT_VIEW_SIZE = 60;
        private int mSelectViewSize = UiUtils.dpToPx(SELECT_VIEW_SIZE);

        public WaAddSourceItemView(@NonNull Context context) {
            super(context);

            mAvatarView = new AvatarView(context);
            addView(mAvatarView);

            mNameView = new TextView(context);
            mNameView.setTextColor(0xff424242);
            mNameView.setTextSize(15);
            mNameView.setSingleLine();
            mNameView.setEllipsize(TextUtils.TruncateAt.END);
            addView(mNameView);

            mContentCountView = new TextView(context);
            mContentCountView.setTextColor(0xff808080);
            mContentCountView.setTextSize(14);
            addView(mContentCountView);

            mSelectView = new ImageView(context);
            // The padding keeps the 60 dp touch area while drawing the icon in the 60-40 = 20 dp
            // wide, 60-42 = 18 dp high centre.
            mSelectView.setPadding(UiUtils.dpToPxRounded(20), UiUtils.dpToPxRounded(21), UiUtils.dpToPxRounded(20), UiUtils.dpToPxRounded(21));
            mSelectView.setImageResource(R.drawable.check_box_uncheck);
            mSelectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelect();
                }
            });
            addView(mSelectView);

            mLine = new View(context);
            mLine.setBackgroundColor(0xffeff1f4);
            addView(mLine);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores a tap that follows the previous one too quickly.
                    if (ClickGuard.isFastClick()) {
                        return;
                    }

                    FansGroupManager.getInstance().openGroupByIdDefault(context, mModel.groupId);
                }
            });

            setBackgroundColor(0xffffffff);
        }

        /**
         * Toggles the bound group. Unchecking removes it from selectedSources and the search bar.
         * Checking is refused with a toast when five are already selected, so a sixth tick leaves
         * everything unchanged. The model, the selection list and the avatar are updated before
         * the icon.
         */
        private void setSelect() {
            try {
                if (mModel.flagged) {
                    mModel.flagged = false;
                    WaAddFansGroupSouceView.this.selectedSources.remove(mModel);
                    WaAddFansGroupSouceView.this.searchBar.removeAvatar(mModel);
                    mSelectView.setImageResource(R.drawable.check_box_uncheck);
                } else {
                    if (WaAddFansGroupSouceView.this.selectedSources != null && WaAddFansGroupSouceView.this.selectedSources.size() >= 5) {
                        TalkUiManager.getInstance().showResultToast("每次最多只能添加5个内容源");
                        return;
                    }

                    mModel.flagged = true;
                    WaAddFansGroupSouceView.this.selectedSources.add(mModel);
                    WaAddFansGroupSouceView.this.searchBar.addAvatar(mModel);
                    mSelectView.setImageResource(R.drawable.check_box_checked);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onModelChanged(FansGroup model) {
            // Glide rejects a destroyed Activity context, so binding is skipped entirely in that
            // case.
            if (ClickGuard.isContextDestroyed(getContext())) {
                return;
            }

            // The avatar is circle-cropped to mAvatarSize, its source data is cached on disk, and
            // a default image is shown if loading fails.
            Glide.with(getContext())
                    .load(model.avatar)
                    .apply(new RequestOptions()
                            .error(R.drawable.add_fans_group_default_avatar)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .transform(new CircleCropTransformation(WaApplication.appContext, mAvatarSize))
                    ).into(mAvatarView);

            mNameView.setText(model.name);

            mContentCountView.setText("内容:" + model.total);

            if (mModel.flagged) {
                mSelectView.setImageResource(R.drawable.check_box_checked);
            } else {
                mSelectView.setImageResource(R.drawable.check_box_uncheck);
            }

            // The avatar border colours come from the group's theme.
            mAvatarView.setBorderColor(model.themeModel.getBgColor(), model.themeModel.getHighlightColor());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = mItemHeight;

            UiUtils.measureExact(mAvatarView, mAvatarSize, mAvatarSize);
            // Name and count boxes are fixed at 200 dp wide; the name stays on one line and
            // ellipsizes at the end.
            UiUtils.measureExact(mNameView, UiUtils.dpToPx(200), mNameViewHeight);
            UiUtils.measureExact(mContentCountView, UiUtils.dpToPx(200), mContentCountViewHeight);
            UiUtils.measureSquare(mSelectView, mSelectViewSize);
            UiUtils.measureExact(mLine, width, UiUtils.dpToPx(1));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int avatarLeft = UiUtils.getDefaultPadding();
            int avatarTop = (getMeasuredHeight() - mAvatarView.getMeasuredHeight()) / 2;
            UiUtils.layoutAt(mAvatarView, avatarLeft, avatarTop);

            int textLeft = avatarLeft + UiUtils.getDefaultPadding() / 2 + mAvatarSize;
            // Name and count form one block centred vertically with a 6 dp gap. Top is (76 - 22 -
            // 20 - 6) / 2 = 14 dp, and the count starts at 14 + 6 + 22 = 42 dp.
            int nameTop = (mItemHeight - mNameViewHeight - mContentCountViewHeight - UiUtils.dpToPx(6)) / 2;
            UiUtils.layoutAt(mNameView, textLeft, nameTop);

            int countTop = nameTop + UiUtils.dpToPx(6) + mNameViewHeight;
            UiUtils.layoutAt(mContentCountView, textLeft, countTop);

            // The checkbox sits flush right and is centred vertically at (76 - 60) / 2 = 8 dp.
            int selectLeft = getMeasuredWidth() - mSelectViewSize;
            int selectTop = (mItemHeight - mSelectViewSize) / 2;
            UiUtils.layoutAt(mSelectView, selectLeft, selectTop);

            // The divider sits on the row's bottom edge.
            UiUtils.layoutAt(mLine, 0, getMeasuredHeight() - mLine.getMeasuredHeight());
        }
    }
}
