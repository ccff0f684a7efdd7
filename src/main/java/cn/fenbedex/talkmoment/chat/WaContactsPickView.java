/*
 * Shows a list of users with a checkbox on each row, below a search bar, and keeps track of which
 * users are picked. Rows come from one of two places. setData gives a fixed list, which the search
 * bar filters locally by nick name. setProvider gives a paging ListContracts.DataSource, and an
 * optional search source does the searching. Every page reaches onData, becomes ContactEntry
 * objects, and is marked selected when pickedEntries holds the same user id. Checkbox changes flow
 * through checkChangedListener back into pickedEntries, which getPickedContacts reads and whose
 * size goes to the optional count listener.
 */
package cn.fenbedex.talkmoment.chat;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.flow.TopicFlowCallbacks;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.LoadingFooterView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.ugc.SearchBar;

import java.util.ArrayList;
import java.util.List;

import unnamed.ChatbotUrls;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import com.bumptech.glide.Glide;
import unnamed.ListContracts;
import unnamed.ListStatePresenter;
import com.bumptech.glide.request.RequestOptions;
import unnamed.StateConfig;
import unnamed.StateLayout;
import unnamed.StringUtils;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

/**
 * Implements DataListener so that any source this view registers with addListener delivers its
 * pages to onData.
 */
public class WaContactsPickView extends FrameLayout implements ListContracts.DataListener {

    public WaContactsPickView(@NonNull Context context) {
        super(context);

        // Runs for each query the search bar reports, and takes the local-filter path or the
        // paging path depending on whether a provider is set.
        searchBar = new SearchBar(context, new ResultCallback<String>() {
            @Override
            public void onResult(String result) {
                // Without a provider, filter the locally set entries by nick name
                if (provider == null) {
                    // Builds a fresh list of matches and leaves entries untouched, so a later
                    // query always filters the full setData list again.
                    final List<ContactEntry> matched = new ArrayList<>();
                    for (ContactEntry item : entries) {
                        // Matching is a case-insensitive substring test on the nick name, with the
                        // query trimmed, so an empty query matches every entry. Example: query "
                        // An " becomes "an" and matches both "Anna" and "Dan".
                        if (item.userInfo.getNickName().toLowerCase().contains(result.toLowerCase().trim())){
                            // Selection is recomputed from pickedEntries, which compares by user
                            // id, so checks made before a filter change still show afterwards.
                            if (pickedEntries.contains(item)){
                                item.setSelected(true);
                            }else{
                                item.setSelected(false);
                            }
                            matched.add(item);
                        }
                    }
                    // Replacing the adapter contents and scrolling to the top happen inside a task
                    // posted through TalkUiManager, not inline.
                    TalkUiManager.getInstance().post(new BaseTask() {
                        @Override
                        public void execute() {
                            adapter.replaceWith(matched);
                            recyclerView.scrollToPosition(0);
                        }
                    });
                }
                else {
                    // Restart paging from either the provider or the search source
                    if (searchListener != null) {
                        // Resets both sources, the footer, the adapter and the paging flags.
                        // Setting firstPage makes the first page of the new query scroll to the
                        // top, and clearing noMoreData stops an earlier end-of-list from blocking
                        // loads.
                        provider.reset();
                        loadMoreFooter.resetState();
                        adapter.clear();
                        firstPage = true;
                        noMoreData = false;
                        ((ListContracts.DataSource) searchListener).reset();
                        // An empty query goes back to the provider's list; any other text goes to
                        // the search source. The source is bound to the state controller before
                        // loading starts, so its loading state drives the layout.
                        if (StringUtils.isEmpty(result)) {
                            stateController.bind(provider);
                            provider.load();
                        } else {
                            stateController.bind((ListContracts.DataSource) searchListener);
                            searchListener.onSearch(result);
                        }
                    }
                }
            }
        });
        addView(searchBar);

        // Each new row gets the shared checkChangedListener, so tapping a row updates
        // pickedEntries directly.
        recyclerView = new WaRecycleView<ContactEntry>(getContext()) {
            @Override
            protected WaBaseRecycleItem getItemView(ViewGroup parent, int viewType) {
                ContactItem result = new ContactItem(getContext());
                result.setOnCheckChangedListener(checkChangedListener);
                return result;
            }
        };
        adapter = recyclerView.getAdapter();

        loadMoreFooter = new LoadingFooterView(getContext());
        recyclerView.setFooterView(loadMoreFooter);
        loadMoreFooter.setActionInterface(new TopicFlowCallbacks.ActionCallback() {
            @Override
            public void onAction() {
                // noMoreData is set once a page comes back empty, so the footer stops asking for
                // more.
                if (noMoreData) {
                    return;
                }

                if (!canLoadMore) {
                    return;
                }

                // canLoadMore is cleared here and set again in onData, which allows only one page
                // request at a time.
                canLoadMore = false;

                refresh();
            }
        });


        stateView = new StateLayout(context);
        stateView.setConfig(new StateConfig()
                .setMessage("空空如也"));
        stateView.setContent(recyclerView);
        // Retry goes through refresh, so it reloads from whichever source matches the current
        // search text.
        stateView.setOnRetryListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                refresh();
            }
        });

        addView(stateView);

        // The presenter decides whether to show the empty state from the adapter contents, not
        // from the size of the last page.
        stateController = new ListStatePresenter(loadMoreFooter, stateView) {
            @Override
            public boolean isContentEmpty() {
                return adapter.isEmpty();
            }
        };

    }

    /**
     * Asks for the next page from the provider when the search box is empty, and from the search
     * source otherwise, rebinding the state controller each time. If that source is null, nothing
     * happens.
     */
    private void refresh() {
        if (StringUtils.isEmpty(searchBar.getText())) {
            if (provider != null) {
                stateController.bind(provider);
                provider.load();
            }
        }
        else {
            if (searchListener != null) {
                stateController.bind((ListContracts.DataSource) searchListener);
                ((ListContracts.DataSource) searchListener).load();
            }
        }
    }

    /**
     * Any implementation passed to setSearchProvider is also cast to ListContracts.DataSource, so
     * it must implement both.
     */
    public interface SearchListener {
        void onSearch(String key);
    }

    /**
     * Pairs a user with a selected flag. equals compares only user ids, so contains and remove on
     * pickedEntries match an entry from a different load of the same user.
     */
    static class ContactEntry {
        private WaUserInfoModel userInfo;

        private boolean selected;

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof ContactEntry) {
                return this.userInfo.getUserId() == ((ContactEntry) o).userInfo.getUserId();
            }
            return super.equals(o);
        }
    }

    /**
     * A row with a 40dp avatar, the nick name and a checkbox image. Its checked state lives in the
     * bound ContactEntry, not in the view.
     */
    static class ContactItem extends WaBaseRecycleItem<ContactEntry> implements Checkable {

        public interface CheckChangedListener {
            void onCheckChanged(ContactItem item, boolean checked);
        }

        /**
         * The row height is fixed at 60dp, and both measuring and the vertical centering in
         * onLayout use it.
         */
        private final int mHeight = UiUtils.dpToPxRounded(60);

        private ImageView  mRadio;
        private TextView   mName;
        private ImageView  mAvatar;
        private ContactEntry mModel;

        private CheckChangedListener mListener;

        public ContactItem(@NonNull Context context) {
            super(context);

            setBackgroundColor(0xffffffff);

            mRadio = new ImageView(getContext());
            mRadio.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            addView(mRadio);

            mName = new TextView(getContext());
            mName.setTextSize(16);
            mName.setTextColor(0xff424242);

            addView(mName);

            mAvatar = new ImageView(getContext());
            mAvatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(mAvatar);

            // Returns at once because no model is bound yet; the checkbox image is first set when
            // onModelChanged calls setChecked.
            setChecked(false);

            // Tapping anywhere on the row toggles it.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle();
                }
            });

        }

        @Override
        protected void onModelChanged(ContactEntry data) {
            mModel = data;
            String url = ChatbotUrls.smallImageUrl(data.userInfo.getAvatar());
            // The avatar load is skipped when the context is destroyed.
            if (ClickGuard.isContextDestroyed(getContext())) {
                return;
            }
            Glide.with(getContext())
                    .load(url)
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .transform(
                                    new CircleCropTransformation(getContext(),
                                            UiUtils.dpToPxRounded(40)))
                            .placeholder(R.drawable.expert_room_default_avatar))
                    .into(mAvatar);
            mName.setText(data.userInfo.getNickName());
            // Calling setChecked during binding also fires the listener. A selected entry is then
            // added to pickedEntries again only if missing, and the count is reported again.
            setChecked(mModel.isSelected());
        }

        public void setOnCheckChangedListener(CheckChangedListener listener) {
            mListener = listener;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes the full width it is offered and the fixed height. The name is measured with
            // spec 0 (UNSPECIFIED), so it keeps its natural size.
            final int width = MeasureSpec.getSize(widthMeasureSpec);

            UiUtils.measureSquare(mRadio, UiUtils.dpToPx(18));

            mName.measure(0, 0);

            UiUtils.measureSquare(mAvatar, UiUtils.dpToPx(40));

            setMeasuredDimension(width, mHeight);
        }

        @Override
        protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
            // The avatar sits 18dp from the left, the name 12dp right of it, and the checkbox 20dp
            // from the right edge, each centered vertically. Example: a 40dp avatar in the 60dp
            // row gets top (60-40)/2 = 10dp.
            UiUtils.layoutAt(mAvatar,
                    UiUtils.dpToPxRounded(18),
                    (mHeight-mAvatar.getMeasuredHeight())/2);

            UiUtils.layoutAt(mName,
                    mAvatar.getRight() + UiUtils.dpToPxRounded(12),
                    (mHeight-mName.getMeasuredHeight())/2);

            UiUtils.layoutAt(mRadio,
                    getMeasuredWidth() - UiUtils.dpToPxRounded(20) - mRadio.getMeasuredWidth(),
                    (mHeight-mRadio.getMeasuredHeight())/2);

        }

        @Override
        public void setChecked(boolean checked) {
            // Does nothing until a model is bound; after that it updates the image, writes the
            // flag into the model and notifies the listener.
            if (mModel == null) {
                return;
            }

            if (checked) {
                mRadio.setImageResource(R.drawable.check_box_checked);
            }
            else {
                mRadio.setImageResource(R.drawable.check_box_uncheck);
            }
            mModel.setSelected(checked);
            if (mListener != null) {
                mListener.onCheckChanged(this, checked);
            }
        }

        @Override
        public boolean isChecked() {
            return mModel == null ? false : mModel.isSelected();
        }

        @Override
        public void toggle() {
            if (mModel == null) {
                return;
            }

            setChecked(!mModel.isSelected());
        }
    }

    /**
     * Refresh and load-start notifications are ignored by this view.
     */
    @Override
    public void onStateChanged(boolean isRefreshing, boolean canLoadMore) {
    }

    @Override
    public void onLoadStart() {
    }

    @Override
    public void onData(ArrayList list) {

        // canLoadMore is restored before the null check, so the footer can ask again even when a
        // null page arrives.
        canLoadMore = true;

        if (list == null) {
            return;
        }

        if (list.isEmpty()) {
            noMoreData = true;
        }
        else {
            adapter.addAll(toEntries(list));
            // Only the first page after a reset or a new source scrolls back to the top; later
            // pages just append.
            if (firstPage) {
                recyclerView.scrollToPosition(0);
                firstPage = false;
            }
        }
    }

    /**
     * Turns raw source items into entries through toUserInfo, marking each selected when
     * pickedEntries holds the same user id.
     */
    private List<ContactEntry> toEntries(List list) {
        final List<ContactEntry> data = new ArrayList<>();
        for (Object userInfo : list) {
            ContactEntry temp = new ContactEntry();
            temp.userInfo = toUserInfo(userInfo);
            if (pickedEntries.contains(temp)){
                temp.setSelected(true);
            }else{
                temp.setSelected(false);
            }
            data.add(temp);
        }
        return data;
    }

    /**
     * The default assumes the source delivers WaUserInfoModel objects; override it for sources
     * that deliver other types.
     */
    protected WaUserInfoModel toUserInfo(Object object) {
        return (WaUserInfoModel) object;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        // The search bar is measured with height spec 0 (UNSPECIFIED), and the state view gets the
        // rest exactly. Example: 800px total with a 100px bar leaves 700px.
        if (searchBar.getVisibility() == VISIBLE) {
            searchBar.measure(widthMeasureSpec, 0);
        }

        stateView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height - searchBar.getMeasuredHeight(), MeasureSpec.EXACTLY));

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
        if (searchBar.getVisibility() == VISIBLE) {
            UiUtils.layoutAt(searchBar, 0, 0);
        }
        // The state view is placed 1dp below the bottom of the search bar.
        UiUtils.layoutAt(stateView, 0, searchBar.getBottom() + UiUtils.dpToPxRounded(1));
    }

    private WaRecycleAdapter adapter;
    private ListStatePresenter stateController;

    private StateLayout stateView;

    private WaRecycleView<ContactEntry> recyclerView;
    private LoadingFooterView loadMoreFooter;

    private ListContracts.DataSource provider;
    private SearchListener searchListener;

    private SearchBar searchBar;

    /**
     * Only the local list from setData, and only the source for local filtering.
     */
    private List<ContactEntry> entries;

    private boolean canLoadMore = true;
    private boolean noMoreData  = false;
    private boolean firstPage   = true;

    /**
     * Holds the picked contacts across pages, searches and filters; rows are matched to it by user
     * id.
     */
    private ArrayList<ContactEntry> pickedEntries = new ArrayList<>();

    /**
     * Replaces the picked set. Rows already shown keep their check state; only entries built later
     * consult the new list.
     */
    public void setPickedContacts(List<WaUserInfoModel> pickedContacts) {
        pickedEntries.clear();
        for (WaUserInfoModel userInfoModel : pickedContacts){
            ContactEntry pickedContactEntry = new ContactEntry();
            pickedContactEntry.userInfo = userInfoModel;
            pickedContactEntry.setSelected(true);
            pickedEntries.add(pickedContactEntry);
        }
    }

    public void setSearchHint(String text) {
        searchBar.setHint(text);
    }

    public List<WaUserInfoModel> getPickedContacts() {
        List<WaUserInfoModel> result = new ArrayList<>();
        for (int i =0; i < pickedEntries.size(); i++) {
            ContactEntry entry = pickedEntries.get(i);
            // Entries are normally selected, because unchecking removes them; the flag is still
            // checked here.
            if (entry.isSelected()) {
                result.add(entry.userInfo);
            }
        }
        return result;
    }

    /**
     * Keeps pickedEntries in step with row checkboxes. contains prevents duplicates when a
     * selected row is rebound.
     */
    private ContactItem.CheckChangedListener checkChangedListener = new ContactItem.CheckChangedListener() {
        @Override
        public void onCheckChanged(ContactItem item, boolean checked) {

            ContactEntry entry = item.mModel;
            if (checked) {
                if (!pickedEntries.contains(entry)) {
                    pickedEntries.add(entry);
                }
            }
            else {
                pickedEntries.remove(entry);
            }

            // The picked list is always kept up to date; the count is reported only while a count
            // listener is set.
            if (checkCountListener == null) {
                return;
            }

            int count = pickedEntries.size();
            checkCountListener.onResult(count);

        }
    };

    private ResultCallback<Integer> checkCountListener;

    public void setOnCheckCountChangedListener(ResultCallback<Integer> listener) {
        this.checkCountListener = listener;
    }

    /**
     * Detaches any provider so the search callback filters locally. The state controller gets a
     * copy for its empty-state check, and the adapter gets its own copy, so adapter changes leave
     * entries intact.
     */
    public void setData(List<WaUserInfoModel> data) {
        adapter.clear();
        if (provider != null) {
            provider.removeListener(this);
            provider = null;
        }
        entries = toEntries(data);
        stateController.onData(new ArrayList(entries));
        adapter.replaceWith(new ArrayList<>(entries));
    }

    /**
     * Registers this view on the new source, binds it and starts the first load. The search bar is
     * hidden unless a search source is already set.
     */
    public void setProvider(ListContracts.DataSource provider) {
        adapter.clear();
        if (this.provider != null) {
            this.provider.removeListener(this);
        }
        this.provider = provider;
        this.provider.addListener(this);
        stateController.bind(this.provider);
        this.provider.load();

        if (searchListener == null) {
            searchBar.setVisibility(GONE);
        }
    }

    /**
     * Registers this view on the search source so search results also arrive through onData, and
     * shows the search bar.
     */
    public void setSearchProvider(SearchListener provider) {
        adapter.clear();

        if (this.searchListener != null) {
            ((ListContracts.DataSource) this.searchListener).removeListener(this);
        }
        this.searchListener = provider;
        ((ListContracts.DataSource) this.searchListener).addListener(this);

        if (searchListener != null) {
            searchBar.setVisibility(VISIBLE);
        }
    }

}
