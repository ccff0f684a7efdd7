/*
 * Shows and edits the content sources a fans group observes, in one recycler list split into three
 * sections by the chatGroupHeader, weiboHeader and officialHeader rows. The adapter list always
 * keeps the order [chatGroupHeader, in-app rows, weiboHeader, Weibo rows, officialHeader,
 * official-account rows], and every insert finds its position with adapter.indexOf on a header
 * object. Loading runs in a chain: the loader's onData inserts in-app groups after the first
 * header and then calls loadObservedSources, which fills weiboSources and wechatSources and
 * inserts them under their headers. Each removal runs as confirm dialog, then server request, then
 * update of the adapter, the matching list and the group's observed total. Picker views read
 * weiboSources and wechatSources through getWaDataScript and report bind or unbind back through
 * callbacks.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.framework.yang.recycleview.SpaceItemDecoration;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.fansgroup.AvatarView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActionCallbacks;
import unnamed.ApiClient;
import unnamed.ConfirmDialog;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.CircleCropTransformation;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import unnamed.ClickGuard;
import unnamed.ListContracts;
import unnamed.StateConfig;
import unnamed.StateLayout;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

/**
 * Places the title bar above a StateLayout that wraps the recycler; all rows, headers included,
 * live in the one adapter.
 */
public class WaFansGroupSourceManageView extends FrameLayout {

    private WaRecycleView<FansGroup> recyclerView;
    private WaRecycleAdapter adapter;
    private TitleBar2 titleBar;

    /**
     * The group being managed; its groupId is sent as observer_group in every request, and its
     * observed total is adjusted locally after each add or remove.
     */
    private FansGroup groupModel;
    /**
     * Loads the in-app observed groups; its onData is what starts the fetch of third-party
     * sources.
     */
    private ObservedGroupsLoader sourcePresenter;

    /**
     * Section markers are found by object identity through adapter.indexOf, so these fields must
     * hold the same instances that addDefaultHeaders put into the adapter.
     */
    private FansGroup chatGroupHeader;
    private FansGroup weiboHeader;
    private FansGroup officialHeader;
    /**
     * Passed to the add dialog and read when that dialog is removed; it is then replaced by a new
     * list, so the next dialog starts with an empty one.
     */
    private ArrayList<FansGroup> pendingSources = new ArrayList<>();
    /**
     * These two lists mirror the Weibo and official-account rows in the adapter; the pickers read
     * them, so every add or remove updates both the adapter and the matching list.
     */
    private ArrayList<FansGroup> weiboSources = new ArrayList<>();
    private ArrayList<FansGroup> wechatSources = new ArrayList<>();
    /**
     * Ensures the scroll to the top happens only on the first non-empty batch of in-app groups.
     */
    private boolean firstLoad = true;

    /**
     * Shared by both row types and by the button gradient, whose width matches the button.
     */
    private int buttonHeight = UiUtils.dpToPx(28);
    private int buttonWidth = UiUtils.dpToPx(66);
    private StateLayout emptyView;


    /**
     * Order matters here: the headers are added before loadData runs, so the first in-app batch
     * can go in at index 1, right after chatGroupHeader.
     */
    public WaFansGroupSourceManageView(@NonNull final Context context, FansGroup group) {
        super(context);
        groupModel = group;
        sourcePresenter = new ObservedGroupsLoader(groupModel);

        // The message and icon appear when the StateLayout shows its empty state instead of the
        // recycler.
        StateConfig stateConfig = new StateConfig();
        stateConfig.message = "这里暂时没有内容源";
        stateConfig.iconRes = R.drawable.empty_friend;
        emptyView = new StateLayout(context);
        emptyView.setConfig(stateConfig);

        recyclerView = new WaRecycleView<FansGroup>(context) {
            @Override
            protected WaBaseRecycleItem<FansGroup> getItemView(ViewGroup parent, int viewType) {
                // Type 0 is an in-app group row, type 1 a third-party row, and types 2 to 4 are
                // headers that share one view class; any other type gets null.
                if (viewType == 0) {
                    return new WaSourceItemView(context, new SourceRemoveListener() {
                        @Override
                        public void onRemove(final FansGroup item) {
                            // The callback given to showRemoveConfirm becomes the dialog's OK
                            // listener, so this body runs only after the user confirms.
                            showRemoveConfirm(new ErrorCallback() {
                                @Override
                                public void onError(Exception e) {
                                    unobserveGroup(item);
                                }
                            });
                        }
                    });
                }
                else if (viewType == 1) {
                    return new OuterSouceItemView(context, new SourceRemoveListener() {
                        @Override
                        public void onRemove(final FansGroup item) {
                            showRemoveConfirm(new ErrorCallback() {
                                @Override
                                public void onError(Exception e) {
                                    Logger2.debug("xyz: remove:" + item);

                                    // description holds the server's source value, and the
                                    // unobserve request cannot name the source without it, so
                                    // nothing is sent and the row stays.
                                    if (TextUtils.isEmpty(item.description)) {
                                        TalkUiManager.getInstance().showRedToast("没有source字段");
                                        return;
                                    }

                                    // That callback runs only when the server accepts the
                                    // request, so the row is removed only after a successful
                                    // reply.
                                    unobserveThirdSource(item.description, new ErrorCallback() {
                                        @Override
                                        public void onError(Exception e) {
                                            // The row can be of either kind, so it is removed from
                                            // both lists; removing from the list that does not
                                            // hold it changes nothing.
                                            adapter.remove(item);
                                            weiboSources.remove(item);
                                            wechatSources.remove(item);
                                            adapter.notifyDataSetChanged();
                                            groupModel.setObservedGroupTotal(
                                                    groupModel.getObservedGroupTotal() - 1);
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
                else if (viewType == 2 || viewType == 3 || viewType == 4) {
                    // All three headers use one view class; the header decides its action from the
                    // model's name when clicked.
                    return new SourceHeaderItemView(context);
                }
                return null;
            }

            @Override
            protected int getViewType(int position) {
                // Headers are matched by name, and all other rows by title. For example, a header
                // named 微博 gives 3, a row titled 聊点圈子 gives 0, and a row titled 公众号 gives 1. A
                // header whose name matches none of the three falls through to the title check.
                FansGroup group = mAdapter.get(position);
                if (group.isHeader) {
                    if ("聊点圈子".equals(group.name)) {
                        return 2;
                    }
                    if ("微博".equals(group.name)) {
                        return 3;
                    }
                    if ("公众号".equals(group.name)) {
                        return 4;
                    }
                }
                if ("聊点圈子".equals(group.title)) {
                    return 0;
                }
                else {
                    return 1;
                }
            }
        };
        recyclerView.addItemDecoration(new SpaceItemDecoration(UiUtils.dpToPx(8), 2) {
            // only the rows right above the weibo and official account headers get spacing
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Both indexes are recomputed on every call. With [chatGroupHeader, g1, g2,
                // weiboHeader, w1, officialHeader], weiboIndex is 3 and officialIndex is 5, so
                // positions 2 and 4 get the spacing, and the last row of each earlier section is
                // spaced from the next header.
                int weiboIndex = adapter.indexOf(weiboHeader);
                int officialIndex = adapter.indexOf(officialHeader);
                int pos = parent.getChildAdapterPosition(view);
                // The pre-decrement changes only the local copy, so it acts as officialIndex - 1.
                // A missing header gives -1 here, and its target of -2 matches no position.
                if (pos == weiboIndex - 1 || pos == --officialIndex) {
                    super.getItemOffsets(outRect, view, parent, state);
                }
                else {
                    outRect.set(0, 0, 0, 0);
                }
            }
        });
        // The anonymous row and decoration classes read this field only during layout or clicks,
        // after it has been assigned.
        adapter = recyclerView.getAdapter();

        // The recycler is the StateLayout's content, so setEmptyVisible switches between the list
        // and the empty message.
        emptyView.setContent(recyclerView);
        emptyView.setBackgroundColor(0xfff1f3f5);
        addView(emptyView);

        titleBar = new TitleBar2(context);
        titleBar.setTitle("管理内容源");
        addView(titleBar);

        // Each batch of in-app groups is inserted first, and only then are the third-party sources
        // requested.
        sourcePresenter.addListener(new ListContracts.DataListener<FansGroup>() {
            @Override
            public void onLoadStart() {

            }

            @Override
            public void onData(ArrayList<FansGroup> data) {
                addSourceList(data);
                loadObservedSources();
            }

            @Override
            public void onStateChanged(boolean isEmpty, boolean isPartial) {

            }
        });

        // Must come before loadData; addSourceList inserts at index 1, which assumes
        // chatGroupHeader is already at index 0.
        addDefaultHeaders();
        loadData();
    }


    /**
     * Clears every row and creates new header objects, replacing the old field values.
     * weiboSources and wechatSources are not touched here.
     */
    private void addDefaultHeaders() {
        adapter.clear();

        chatGroupHeader = new FansGroup();
        chatGroupHeader.isHeader = true;
        chatGroupHeader.name = "聊点圈子";
        adapter.add(chatGroupHeader);

        weiboHeader = new FansGroup();
        weiboHeader.isHeader = true;
        weiboHeader.name = "微博";
        adapter.add(weiboHeader);

        officialHeader = new FansGroup();
        officialHeader.isHeader = true;
        officialHeader.name = "公众号";
        adapter.add(officialHeader);

        // All three headers go in one batch followed by one full refresh, so the empty sections
        // appear before any data arrives.
        adapter.notifyDataSetChanged();
    }


    private void loadData() {
        // Resets the loader before loading so it starts again from its first page.
        sourcePresenter.reset();
        sourcePresenter.load();
    }


    private void showRemoveConfirm(final ErrorCallback callback) {
        // The cancel button is shown, and only the OK listener is wired to the given callback.
        ConfirmDialog dialog = TalkUiManager.getInstance().createActionPopup().setContentText("确定要移除吗？");
        dialog.setCancelVisible(true);
        dialog.setOkClickListener(callback);
        dialog.show();
    }


    /**
     * Sends the user id, this group as observer and the item as observed group. On a reply that
     * parses, the row is removed and the total drops by one; if it doesn't parse, the row stays.
     * An exception while building the body is only printed.
     */
    private void unobserveGroup(final FansGroup item) {
        try {
            JSONObject object = new JSONObject();
            object.put("uid", AppSettings.getUid());
            object.put("observer_group", groupModel.groupId);
            object.put("observed_group", item.groupId);

            final String url = "https://chatbot.api.talkmoment.com/group/unobserve";
            ApiClient.postNoRetry(url, object.toString(), new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception e, String s) {
                    // Only the parsed reply decides the outcome here; a null result from
                    // ClickGuard.parseObject leaves the list unchanged.
                    if (ClickGuard.parseObject(s) == null) {
                        return;
                    }
                    adapter.remove(item);
                    adapter.notifyDataSetChanged();
                    groupModel.setObservedGroupTotal(
                            groupModel.getObservedGroupTotal() - 1);
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Asks for up to 100 third-party sources starting from the current time. Each item with type
     * weibo goes to weiboSources and each with type xinbang goes to wechatSources. Both map name,
     * source into description and third_uid into groupId. Items of any other type are dropped.
     */
    private void loadObservedSources() {
        try {
            JSONObject object = new JSONObject();
            object.put("uid", AppSettings.getUid());
            object.put("observer_group", groupModel.groupId);
            object.put("limit", 100);
            object.put("start_timestamp", System.currentTimeMillis());

            final String url = "https://chatbot.api.talkmoment.com/group/third/source/observed/list";
            ApiClient.postNoRetry(url, object.toString(), new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception e, String s) {
                    JSONObject object = ClickGuard.parseObject(s);
                    if (object == null) {
                        return;
                    }
                    try {
                        JSONArray list = object.getJSONArray("list");
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject item = list.getJSONObject(i);
                            // A group is created for every item, but it is kept only if its type
                            // matches one of the two branches below.
                            FansGroup group = new FansGroup();
                            if ("weibo".equals(item.optString("type"))) {
                                group.name = item.optString("name");
                                group.description = item.optString("source");
                                group.groupId = item.optString("third_uid");
                                // The title is what getViewType and the row click handler check,
                                // so it must equal the header names exactly.
                                group.title = "微博";
                                weiboSources.add(group);
                            }
                            if ("xinbang".equals(item.optString("type"))) {
                                group.name = item.optString("name");
                                group.description = item.optString("source");
                                group.groupId = item.optString("third_uid");
                                group.title = "公众号";
                                wechatSources.add(group);
                            }
                        }

                        // Weibo rows go in first, which moves officialHeader down;
                        // insertWechatSources then looks up officialHeader's index again, so the
                        // official rows still land right after it.
                        insertWeiboSources(weiboSources);
                        insertWechatSources(wechatSources);
                    }
                    catch (JSONException ignored) {
                    }
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The title bar is measured against the full size. The content gets the leftover height plus
     * 1dp because the two views overlap by 1dp. Example with height 1000px, a 100px title and 1dp
     * as 3px: the content is 903px tall, placed at 97, so it ends at 1000.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        UiUtils.measureExact(titleBar, width, height);
        UiUtils.measureExact(emptyView, width, height - titleBar.getMeasuredHeight() + UiUtils.dpToPxRounded(1));

        setMeasuredDimension(width, height);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int currentTop = 0;

        // title
        UiUtils.layoutAt(titleBar, 0, 0);
        // Moves the content up by 1dp so it covers the title bar's bottom pixel row, matching the
        // extra 1dp given in onMeasure.
        currentTop += (titleBar.getMeasuredHeight() - UiUtils.dpToPxRounded(1));

        // recycler view
        UiUtils.layoutAt(emptyView, 0, currentTop);
    }


    /**
     * Hides the empty state whenever a batch arrives, even a null or empty one. A non-empty batch
     * goes in at index 1, so it lands above any earlier in-app rows. A batch of fewer than 50
     * groups marks the loader exhausted.
     */
    private void addSourceList(ArrayList<FansGroup> list) {
        emptyView.setEmptyVisible(false);
        if (list == null) {
            return;
        }
        if (list.size() > 0) {
            adapter.addAll(1, list);
            adapter.notifyDataSetChanged();
            if (list.size() < 50) {
                sourcePresenter.markExhausted(true);
            }
            if (firstLoad) {
                recyclerView.scrollToPosition(0);
                firstLoad = false;
            }
        }
    }

    /**
     * data is the picker's JSON with name and uid. The server is asked to observe it as type
     * weibo, and its returned third_source.source is stored in description, which unbindWeibo and
     * the remove button need later. If data is not valid JSON, nothing happens.
     */
    private void bindWeibo(String data) {
        try {
            JSONObject object = new JSONObject(data);
            final FansGroup source = new FansGroup();
            source.name = object.optString("name");
            source.groupId = object.optString("uid");
            source.title = "微博";

            observeThirdSource(source.name, source.groupId, "weibo", new ResultCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject o) {
                    try {
                        JSONObject thirdSource = o.getJSONObject("third_source");
                        source.description = thirdSource.optString("source");
                        TalkUiManager.getInstance().showDarkToast("绑定成功");
                        // Runs only after the server accepted the bind, so the row and the total
                        // change only on success.
                        addWeiboSource(source);
                    }
                    catch (Exception e) {
                        TalkUiManager.getInstance().showRedToast("绑定失败");
                    }
                }
            });
        }
        catch (Exception ignored) {
        }
    }


    /**
     * Does nothing if no row matches the uid in data. Otherwise the row is removed only after
     * unobserveThirdSource reports success.
     */
    private void unbindWeibo(String data) {
        final FansGroup source = findWeiboSource(data);
        if (source != null) {
            unobserveThirdSource(source.description, new ErrorCallback() {
                @Override
                public void onError(Exception e) {
                    TalkUiManager.getInstance().showDarkToast("解绑成功");
                    adapter.remove(source);
                    weiboSources.remove(source);
                    adapter.notifyDataSetChanged();
                    groupModel.setObservedGroupTotal(groupModel.getObservedGroupTotal() - 1);
                }
            });
        }
    }


    /**
     * Inserting at officialHeader's index puts the row just before that header, at the end of the
     * Weibo section. For [chatGroupHeader, weiboHeader, w1, officialHeader], the new row goes to 3
     * and officialHeader moves to 4.
     */
    private void addWeiboSource(FansGroup source) {
        weiboSources.add(source);
        adapter.add(adapter.indexOf(officialHeader), source);
        adapter.notifyDataSetChanged();
        groupModel.setObservedGroupTotal(groupModel.getObservedGroupTotal() + 1);
    }


    /**
     * Inserts the whole list right after weiboHeader, at the top of its section; an empty list
     * leaves the adapter untouched.
     */
    private void insertWeiboSources(ArrayList<FansGroup> sourceList) {
        if (sourceList.size() > 0) {
            adapter.addAll(adapter.indexOf(weiboHeader) + 1, sourceList);
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Scans every adapter row in order, headers and in-app rows included, and returns the first
     * whose groupId equals the uid from data. It returns null if none matches or data does not
     * parse.
     */
    private FansGroup findWeiboSource(String data) {
        try {
            JSONObject object1 = new JSONObject(data);
            String uid = object1.optString("uid");
            if (uid == null) {
                return null;
            }
            for (FansGroup source : (WaRecycleAdapter<FansGroup, ?>) adapter) {
                if (uid.equals(source.groupId)) {
                    return source;
                }
            }
        }
        catch (Exception ignored) {
        }
        return null;
    }


    /**
     * Works like bindWeibo but reads wxid as the id and sends type xinbang; the returned source
     * value becomes description.
     */
    private void bindWechat(String data) {
        try {
            JSONObject object = new JSONObject(data);
            final FansGroup source = new FansGroup();
            source.name = object.optString("name");
            source.groupId = object.optString("wxid");
            source.title = "公众号";

            observeThirdSource(source.name, source.groupId, "xinbang", new ResultCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject o) {
                    try {
                        JSONObject thirdSource = o.getJSONObject("third_source");
                        source.description = thirdSource.optString("source");
                        TalkUiManager.getInstance().showDarkToast("绑定成功");
                        addWechatSource(source);
                    }
                    catch (Exception e) {
                        TalkUiManager.getInstance().showRedToast("绑定失败");
                    }
                }
            });
        }
        catch (Exception ignored) {
        }
    }


    /**
     * Works like unbindWeibo, matching on wxid and keeping wechatSources in step with the adapter.
     */
    private void unbindWechat(String data) {
        final FansGroup source = findWechatSource(data);
        if (source != null) {
            unobserveThirdSource(source.description, new ErrorCallback() {
                @Override
                public void onError(Exception e) {
                    TalkUiManager.getInstance().showDarkToast("解绑成功");
                    adapter.remove(source);
                    wechatSources.remove(source);
                    adapter.notifyDataSetChanged();
                    groupModel.setObservedGroupTotal(groupModel.getObservedGroupTotal() - 1);
                }
            });
        }
    }


    /**
     * Returns the first adapter row in list order whose groupId equals data's wxid, or null when
     * none matches or data does not parse.
     */
    private FansGroup findWechatSource(String data) {
        try {
            JSONObject object1 = new JSONObject(data);
            String wxid = object1.optString("wxid");
            for (FansGroup source : (WaRecycleAdapter<FansGroup, ?>) adapter) {
                if (wxid.equals(source.groupId)) {
                    return source;
                }
            }
        }
        catch (Exception ignored) {
        }
        return null;
    }


    /**
     * The official-account section is the last one, so appending to the end of the adapter puts
     * the row at the end of that section.
     */
    private void addWechatSource(FansGroup source) {
        wechatSources.add(source);
        adapter.add(source);
        adapter.notifyDataSetChanged();
        groupModel.setObservedGroupTotal(groupModel.getObservedGroupTotal() + 1);
    }


    /**
     * Inserts right after officialHeader, so it must run after any Weibo inserts that move that
     * header.
     */
    private void insertWechatSources(ArrayList<FansGroup> sourceList) {
        if (sourceList.size() > 0) {
            adapter.addAll(adapter.indexOf(officialHeader) + 1, sourceList);
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Row for an observed in-app group, 76dp tall, with avatar, name, content count and a remove
     * button. A tap on the row opens the group.
     */
    class WaSourceItemView extends WaBaseRecycleItem<FansGroup> {

        private static final int CONTENT_COUNT_VIEW_HEIGHT = 20;
        private static final int AVATAR_SIZE = 50;
        private static final int NAME_VIEW_HEIGHT = 22;
        private static final int ITEM_HEIGHT = 76;

        /**
         * Converted to pixels once per row instance and reused by measure and layout.
         */
        private int mItemHeight = UiUtils.dpToPx(ITEM_HEIGHT);
        private int mAvatarSize = UiUtils.dpToPx(AVATAR_SIZE);
        private int mNameViewHeight = UiUtils.dpToPx(NAME_VIEW_HEIGHT);
        private int mContentCountViewHeight = UiUtils.dpToPx(CONTENT_COUNT_VIEW_HEIGHT);

        private AvatarView mAvatarView;
        private TextView mNameView;
        private TextView mContentCountView;
        private TextView mRemoveButton;
        private View mLine;

        public WaSourceItemView(@NonNull final Context context, final SourceRemoveListener listener) {
            super(context);

            mAvatarView = new AvatarView(context);
            addView(mAvatarView);

            mNameView = new TextView(context);
            mNameView.setTextColor(0xff424242);
            mNameView.setTextSize(15f);
            mNameView.setSingleLine();
            mNameView.setEllipsize(TextUtils.TruncateAt.END);
            addView(mNameView);

            mContentCountView = new TextView(context);
            mContentCountView.setTextColor(0xff808080);
            mContentCountView.setTextSize(14);
            addView(mContentCountView);

            mRemoveButton = new TextView(context);
            mRemoveButton.setText("移除");
            mRemoveButton.setTextSize(12);
            mRemoveButton.setTextColor(0xffffffff);
            mRemoveButton.setGravity(Gravity.CENTER);
            mRemoveButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Skips repeated taps and destroyed contexts, then passes the row's current
                    // model, so the listener always gets the item shown at the moment of the tap.
                    if (ClickGuard.isFastClick()) {
                        return;
                    }
                    if (ClickGuard.isContextDestroyed(getContext())) {
                        return;
                    }
                    if (listener != null) {
                        listener.onRemove(mModel);
                    }
                }
            });
            mRemoveButton.setBackground(getButtonBgViewDrawable());
            addView(mRemoveButton);

            mLine = new View(context);
            mLine.setBackgroundColor(0xffeff1f4);
            addView(mLine);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ClickGuard.isFastClick()) {
                        return;
                    }
                    if (ClickGuard.isContextDestroyed(getContext())) {
                        return;
                    }
                    // Opens the group by its id; this uses the context given to the constructor.
                    FansGroupManager.getInstance().openGroupByIdDefault(context, mModel.groupId);
                }
            });
            setBackgroundColor(0xffffffff);
        }

        @Override
        protected void onModelChanged(FansGroup model) {
            // Returns early when the context is gone, before Glide is given that context.
            if (ClickGuard.isContextDestroyed(getContext())) {
                return;
            }

            // Loads the avatar with a placeholder, full disk caching and a circle crop sized to
            // the avatar.
            Glide.with(getContext())
                    .load(model.avatar)
                    .apply(new RequestOptions().placeholder(R.drawable.add_fans_group_default_avatar)
                            .diskCacheStrategy(DiskCacheStrategy.ALL).transform(
                            new CircleCropTransformation(WaApplication.appContext, mAvatarSize)))
                    .into(mAvatarView);
            mNameView.setText(model.name);
            mContentCountView.setText("内容:" + model.total);
            mAvatarView.setBorderColor(model.themeModel.getBgColor(), model.themeModel.getHighlightColor());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The row height is fixed at 76dp, whatever height the parent allows.
            int height = mItemHeight;

            UiUtils.measureExact(mAvatarView, mAvatarSize, mAvatarSize);
            UiUtils.measureExact(mNameView, UiUtils.dpToPx(150), mNameViewHeight);
            UiUtils.measureExact(mContentCountView, UiUtils.dpToPx(150), mContentCountViewHeight);
            UiUtils.measureExact(mRemoveButton, buttonWidth, buttonHeight);
            // The divider is one padding narrower than the row because onLayout starts it at that
            // left padding.
            UiUtils.measureExact(mLine, width - UiUtils.getDefaultPadding(), UiUtils.dpToPx(1));

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int paddingLeft = UiUtils.getDefaultPadding();
            // Centres the avatar vertically: (76 - 50) / 2 puts it 13dp from the top.
            int currentTop = (getMeasuredHeight() - mAvatarView.getMeasuredHeight()) / 2;

            UiUtils.layoutAt(mLine, paddingLeft, 0);
            UiUtils.layoutAt(mAvatarView, paddingLeft, currentTop);

            // name and content count
            paddingLeft += UiUtils.getDefaultPadding() / 2;
            paddingLeft += mAvatarSize;
            // Centres the name, a 6dp gap and the count as one block. In dp: (76 - 22 - 20 - 6) /
            // 2 = 14, so the name starts at 14 and the count at 14 + 6 + 22 = 42.
            currentTop = (mItemHeight - mNameViewHeight - mContentCountViewHeight - UiUtils.dpToPx(6)) / 2;
            UiUtils.layoutAt(mNameView, paddingLeft, currentTop);

            currentTop += UiUtils.dpToPx(6) + mNameViewHeight;
            UiUtils.layoutAt(mContentCountView, paddingLeft, currentTop);

            // buttons
            paddingLeft = getMeasuredWidth() - UiUtils.getDefaultPadding() - buttonWidth;
            // Right-aligns the button and centres it vertically: (76 - 28) / 2 puts it 24dp from
            // the top.
            currentTop = (mItemHeight - buttonHeight) / 2;
            UiUtils.layoutAt(mRemoveButton, paddingLeft, currentTop);
        }
    }


    /**
     * Weibo picker bound to this view's weiboSources; one constructor opens from the group, the
     * other from a page URL, and both pass an empty JSONObject.
     */
    class WeiboSourceRequest extends WeiboPicker {

        public WeiboSourceRequest(@NonNull Context context, FansGroup group, ArgErrorCallback<String> newCallback,
                ArgErrorCallback<String> oldCallback) {
            super(context, group, new JSONObject(), newCallback, oldCallback);
        }

        public WeiboSourceRequest(@NonNull Context context, String url, ArgErrorCallback<String> newCallback,
                ArgErrorCallback<String> oldCallback) {
            super(context, url, new JSONObject(), newCallback, oldCallback);
        }

        @Override
        protected int indexOfInData(String name) {
            // The incoming name is normalised by FansTagUtils.extractName and then compared
            // exactly with each source name; the result is the position in weiboSources, or -1.
            name = FansTagUtils.extractName(name);
            for (int i = 0; i < weiboSources.size(); i++) {
                if (weiboSources.get(i).name.equals(name)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        protected String getWaDataScript() {
            try {
                JSONObject group = new JSONObject();
                JSONArray list = new JSONArray();
                for (FansGroup source : weiboSources) {
                    JSONObject item = new JSONObject();
                    item.put("name", source.name);
                    item.put("uid", source.groupId);
                    list.put(item.toString());
                }
                group.put("weiboU", list);
                String js = "var waData = " + group.toString() + ";";
                Logger2.debug("xyz: make data js:" + js);
                return js;
            }
            catch (Exception e) {
            }
            return "";
        }
    }


    /**
     * Official-account picker bound to wechatSources, with the same two constructors as the Weibo
     * one.
     */
    class WechatSourceRequest extends WeixinBindView {

        public WechatSourceRequest(@NonNull Context context, FansGroup group, ArgErrorCallback<String> newCallback,
                ArgErrorCallback<String> oldCallback) {
            super(context, group, new JSONObject(), newCallback, oldCallback);
        }

        public WechatSourceRequest(@NonNull Context context, String url, ArgErrorCallback<String> newCallback,
                ArgErrorCallback<String> oldCallback) {
            super(context, url, new JSONObject(), newCallback, oldCallback);
        }

        @Override
        protected int indexOfInData(String name) {
            // Returns the position in wechatSources of the first exact match for the normalised
            // name, or -1.
            name = FansTagUtils.extractName(name);
            for (int i = 0; i < wechatSources.size(); i++) {
                if (wechatSources.get(i).name.equals(name)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        protected String getWaDataScript() {
            try {
                JSONObject wrapper = new JSONObject();
                JSONArray list = new JSONArray();
                for (FansGroup source : wechatSources) {
                    JSONObject group = new JSONObject();
                    group.put("name", source.name);
                    group.put("uid", source.groupId);
                    list.put(group.toString());
                }
                wrapper.put("xinbang", list);
                String js = "var waData = " + wrapper.toString() + ";";
                Logger2.debug("xyz: make data js:" + js);
                return js;
            }
            catch (Exception e) {
            }
            return "";
        }
    }


    /**
     * 46dp row for a Weibo or official-account source. It shows the name with a remove button, and
     * a tap opens the source's page.
     */
    class OuterSouceItemView extends WaBaseRecycleItem<FansGroup> {

        private TextView mNameView;
        private TextView mRemoveButton;
        private View mLine;
        /**
         * Set on every bind so the row click handler reads the model now shown.
         */
        private FansGroup mGroupModel;

        public OuterSouceItemView(@NonNull final Context context, final SourceRemoveListener listener) {
            super(context);
            mNameView = new TextView(context);
            mNameView.setTextSize(16);
            mNameView.setTextColor(0xff424242);
            mNameView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            mNameView.setSingleLine();
            mNameView.setEllipsize(TextUtils.TruncateAt.END);
            addView(mNameView);

            mRemoveButton = new TextView(context);
            mRemoveButton.setText("移除");
            mRemoveButton.setTextSize(12);
            mRemoveButton.setTextColor(0xffffffff);
            mRemoveButton.setGravity(Gravity.CENTER);
            mRemoveButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ClickGuard.isFastClick()) {
                        return;
                    }
                    // Uses the constructor's context for the destroyed check, while the row click
                    // below uses getContext().
                    if (ClickGuard.isContextDestroyed(context)) {
                        return;
                    }
                    if (listener != null) {
                        listener.onRemove(mModel);
                    }
                }
            });
            mRemoveButton.setBackground(getButtonBgViewDrawable());
            addView(mRemoveButton);

            mLine = new View(context);
            mLine.setBackgroundColor(0xffeff1f4);
            addView(mLine);

            setBackgroundColor(0xffffffff);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ClickGuard.isFastClick()) {
                        return;
                    }
                    if (ClickGuard.isContextDestroyed(getContext())) {
                        return;
                    }

                    // A Weibo row with a groupId opens the profile page built from that id.
                    // Without an id it opens a search for the name after
                    // FansTagUtils.stripCircleSuffix, encoded with URLEncoder's one-argument form.
                    if ("微博".equals(mGroupModel.title)) {
                        if (!TextUtils.isEmpty(mGroupModel.groupId)) {
                            String url = "http://m.weibo.com/u/" + mGroupModel.groupId;
                            showWeiboPage(url);
                        }
                        else {
                            String url = "https://m.weibo.cn/search?containerid=100103type=1&q=" +
                                    URLEncoder.encode(FansTagUtils.stripCircleSuffix(mGroupModel));
                            showWeiboPage(url);
                        }
                    }
                    else if ("公众号".equals(mGroupModel.title)) {
                        // Shows progress while fetching the article link by name; it is hidden in
                        // the callback on every path. A non-null link opens that page, otherwise
                        // the picker opens.
                        TalkUiManager.getInstance().showProgress();
                        FansTagUtils.fetchWeixinLink(mGroupModel.name, new ArgErrorCallback<String>() {
                            @Override
                            public void onError(Exception e, String data) {
                                TalkUiManager.getInstance().hideProgress();
                                if (data != null) {
                                    showWechatPage(data);
                                }
                                else {
                                    showWechatPicker();
                                }
                            }
                        });
                    }
                }
            });
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = UiUtils.dpToPx(46);

            // The name view takes the full row height, and its gravity centres the text
            // vertically.
            UiUtils.measureExact(mNameView, UiUtils.dpToPx(200), height);
            UiUtils.measureExact(mRemoveButton, buttonWidth, buttonHeight);
            UiUtils.measureExact(mLine, width - UiUtils.getDefaultPadding(), UiUtils.dpToPx(1));

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int paddingLeft = UiUtils.getDefaultPadding();
            int currentTop = 0;

            UiUtils.layoutAt(mNameView, paddingLeft, currentTop);

            // The button's right edge sits one default padding in from the row's right side.
            paddingLeft = getMeasuredWidth() - UiUtils.getDefaultPadding() - mRemoveButton.getMeasuredWidth();
            currentTop = (getMeasuredHeight() - buttonHeight) / 2;
            UiUtils.layoutAt(mRemoveButton, paddingLeft, currentTop);

            // The divider sits on the bottom pixel row and starts at x = 0, unlike the in-app row,
            // whose divider is at the top and inset.
            currentTop = getMeasuredHeight() - UiUtils.dpToPx(1);
            UiUtils.layoutAt(mLine, 0, currentTop);
        }

        @Override
        protected void onModelChanged(FansGroup model) {
            mGroupModel = model;
            mNameView.setText(model.name);
        }
    }


    /**
     * Called by a row's remove button with the model that row shows.
     */
    interface SourceRemoveListener {
        void onRemove(FansGroup group);
    }


    /**
     * Builds a new drawable on each call, so no two buttons share one. The 14dp radius is half the
     * 28dp button height, which gives a pill shape, and the gradient runs left to right over
     * buttonWidth and is clamped past it.
     */
    private Drawable getButtonBgViewDrawable() {
        int cornerRadius = UiUtils.dpToPx(14);
        float[] radius = {cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                cornerRadius, cornerRadius};
        RoundRectShape roundRectShape = new RoundRectShape(radius, null, null);
        ShapeDrawable drawable = new ShapeDrawable(roundRectShape);
        drawable.getPaint().setAntiAlias(true);
        drawable.getPaint().setStyle(Paint.Style.FILL);
        LinearGradient linearGradient = new LinearGradient(0, 0, buttonWidth, 0, new int[]{0xff18a5ff, 0xff117bfd},
                null, Shader.TileMode.CLAMP);
        drawable.getPaint().setShader(linearGradient);
        return drawable;
    }


    /**
     * Section header: a bold title plus an add action that opens the flow for that section.
     */
    class SourceHeaderItemView extends WaBaseRecycleItem<FansGroup> {

        private TextView mTitleView;
        private TextView mActionView;

        public SourceHeaderItemView(@NonNull Context context) {
            super(context);

            mTitleView = new TextView(context);
            mTitleView.setTextSize(16);
            mTitleView.setTextColor(0xff424242);
            mTitleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            mTitleView.getPaint().setFakeBoldText(true);
            addView(mTitleView);

            mActionView = new TextView(context);
            mActionView.setText("添加");
            mActionView.setTextSize(16);
            mActionView.setTextColor(0xff117bfd);
            mActionView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            mActionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Chooses the add flow by the header's name; the three names match the three
                    // headers built in addDefaultHeaders.
                    if ("聊点圈子".equals(mModel.name)) {
                        showAddSourceDialog();
                    }
                    if ("微博".equals(mModel.name)) {
                        showWeiboPicker();
                    }
                    if ("公众号".equals(mModel.name)) {
                        showWechatPicker();
                    }
                }
            });
            addView(mActionView);

            setBackgroundColor(0xffffffff);
        }


        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = UiUtils.dpToPx(46);

            // Both text views take the full 46dp height so their gravity centres the text; the
            // action view is 50dp wide and flush right.
            UiUtils.measureExact(mTitleView, UiUtils.dpToPx(100), height);
            UiUtils.measureExact(mActionView, UiUtils.dpToPx(50), height);

            setMeasuredDimension(width, height);
        }


        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int paddingLeft = UiUtils.getDefaultPadding();
            int currentTop = 0;

            UiUtils.layoutAt(mTitleView, paddingLeft, currentTop);

            // Puts the action's right edge one default padding from the row's right side.
            paddingLeft = getMeasuredWidth() - UiUtils.getDefaultPadding() - mActionView.getMeasuredWidth();
            UiUtils.layoutAt(mActionView, paddingLeft, currentTop);
        }


        @Override
        protected void onModelChanged(FansGroup model) {
            mTitleView.setText(model.name);
        }
    }


    /**
     * The add view receives pendingSources itself. When the view is removed, whatever that list
     * holds gets the title that getViewType maps to type 0, goes in at index 1 and raises the
     * total by its size. For example, 3 pending groups raise a total of 5 to 8. The list is then
     * replaced, so the inserted objects are not offered again.
     */
    private void showAddSourceDialog() {
        WaAddFansGroupSouceView view = new WaAddFansGroupSouceView(getContext(), groupModel, pendingSources);
        TalkUiManager.getInstance().showViewWithListener(view, new ActionCallbacks.ActionCallback() {
            @Override
            public void onViewRemoved() {
                if (pendingSources.size() > 0) {
                    emptyView.setEmptyVisible(false);
                    for (FansGroup group : pendingSources) {
                        group.title = "聊点圈子";
                    }
                    adapter.addAll(1, pendingSources);
                    adapter.notifyDataSetChanged();
                    groupModel.setObservedGroupTotal(groupModel.getObservedGroupTotal() + pendingSources.size());
                    recyclerView.scrollToPosition(0);
                }
                pendingSources = new ArrayList<>();
            }
        });
    }


    private void showWeiboPicker() {
        // In both picker callbacks the data argument carries the result: the first callback binds
        // a new source and the second unbinds an existing one.
        WeiboSourceRequest request = new WeiboSourceRequest(getContext(), groupModel, new ArgErrorCallback<String>() {
            @Override
            public void onError(Exception e, String data) {
                bindWeibo(data);
            }
        }, new ArgErrorCallback<String>() {
            @Override
            public void onError(Exception e, String data) {
                unbindWeibo(data);
            }
        });
        TalkUiManager.getInstance().showView(request);
    }


    /**
     * Same wiring as showWeiboPicker, but the picker opens at the given page URL.
     */
    private void showWeiboPage(String url) {
        WeiboSourceRequest request = new WeiboSourceRequest(getContext(), url, new ArgErrorCallback<String>() {
            @Override
            public void onError(Exception e, String data) {
                bindWeibo(data);
            }
        }, new ArgErrorCallback<String>() {
            @Override
            public void onError(Exception e, String data) {
                unbindWeibo(data);
            }
        });
        TalkUiManager.getInstance().showView(request);
    }


    /**
     * Official-account version of showWeiboPicker; its callbacks go to bindWechat and
     * unbindWechat.
     */
    private void showWechatPicker() {
        WechatSourceRequest request = new WechatSourceRequest(getContext(), groupModel,
                new ArgErrorCallback<String>() {
                    @Override
                    public void onError(Exception e, String data) {
                        bindWechat(data);
                    }
                }, new ArgErrorCallback<String>() {
            @Override
            public void onError(Exception e, String data) {
                unbindWechat(data);
            }
        });
        TalkUiManager.getInstance().showView(request);
    }


    /**
     * Opens the official-account picker at a given page; the official-account row uses this when
     * the link fetch returns one.
     */
    private void showWechatPage(String url) {
        WechatSourceRequest request = new WechatSourceRequest(getContext(), url, new ArgErrorCallback<String>() {
            @Override
            public void onError(Exception e, String data) {
                bindWechat(data);
            }
        }, new ArgErrorCallback<String>() {
            @Override
            public void onError(Exception e, String data) {
                unbindWechat(data);
            }
        });
        TalkUiManager.getInstance().showView(request);
    }


    /**
     * Sends the user id, this group as observer and the stored source value. If building the body
     * fails, the exception is swallowed and callback never runs, so callers leave their rows in
     * place.
     */
    private void unobserveThirdSource(String uri, final ErrorCallback callback) {
        try {
            JSONObject object = new JSONObject();
            object.put("uid", AppSettings.getUid());
            object.put("observer_group", groupModel.groupId);
            object.put("source", uri);
            final String url = "https://chatbot.api.talkmoment.com/group/third/source/unobserve";
            ApiClient.postNoRetry(url, object.toString(), new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception e, String s) {
                    // Runs only for a successful response, with a null argument. Callers treat it
                    // as completion.
                    if (e != null || ClickGuard.parseObject(s) == null) {
                        return;
                    }
                    callback.onError(null);
                }
            });
        }
        catch (Exception e) {
        }
    }


    /**
     * Sends the user id, observer group, display name, third-party id and type. A transport error,
     * an empty body or a reply that doesn't parse each show a bind-failed toast; otherwise the
     * parsed reply goes to callback when it is not null.
     */
    private void observeThirdSource(String name, String uniqueId, String type,
            final ResultCallback<JSONObject> callback) {
        try {
            JSONObject object = new JSONObject();
            object.put("uid", AppSettings.getUid());
            object.put("observer_group", groupModel.groupId);
            object.put("name", name);
            object.put("third_uid", uniqueId);
            object.put("type", type);

            final String url = "https://chatbot.api.talkmoment.com/group/third/source/observe";
            ApiClient.postNoRetry(url, object.toString(), new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception e, String s) {
                    // An empty body is rejected before parsing, with the same toast as a failed
                    // parse.
                    if (e != null || TextUtils.isEmpty(s)) {
                        TalkUiManager.getInstance().showRedToast("绑定失败");
                        return;
                    }
                    JSONObject object = ClickGuard.parseObject(s);
                    if (object == null) {
                        TalkUiManager.getInstance().showRedToast("绑定失败");
                        return;
                    }
                    if (callback != null) {
                        callback.onResult(object);
                    }
                }
            });
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
