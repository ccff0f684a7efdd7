/*
 * Shows a paged list of fan groups inside a swipe layout whose pull gesture is turned off, wrapped
 * in a StateLayout that switches between the list, a loading state and an empty message. Rows come
 * either from setData or from a PagedDataLoader set through setProvider, whose onData listener
 * appends pages and drives the LoadingFooterView. In action modes 1 and 2 each row carries a
 * button that requests a parent/child relation with parentGroup, and removeSelf drops parentGroup
 * itself from incoming rows. initFooter must run before setData, clearItems or the first page
 * arrives, because they all use footerView.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.flow.TopicFlowCallbacks;
import cn.fenbedex.talkmoment.card_feature.talk.DividerDecoration;
import cn.fenbedex.talkmoment.chat.search.WaGroupSearchEmptyView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.LoadingFooterView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

import java.util.ArrayList;
import java.util.List;

import unnamed.ListContracts;
import unnamed.PagedDataLoader;
import unnamed.StateConfig;
import unnamed.StateLayout;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class FansGroupListView extends SwipeRefreshLayout {

    private WaRecycleView<FansGroup> recycleView;

    private StateLayout emptyView;

    private WaRecycleAdapter adapter;
    private int spacing;
    /**
     * Row added alone when there are no results; setSearchKeyword copies the keyword into its
     * name.
     */
    private FansGroup placeholderModel;


    private String searchKeyword;

    private FansGroup parentGroup;

    private LoadingFooterView footerView;
    private PagedDataLoader<FansGroup> provider;

    /**
     * True until the first non-empty page from the provider arrives, which scrolls the list to the
     * top once and clears it.
     */
    private boolean firstLoad = true;
    private int actionMode = 0; // 0: 只浏览 1: 成为子圈 2: 收为子圈


    public FansGroupListView(final Context context, WaRecycleView.OnItemClickListener itemClickListener, int actionMode, FansGroup parentGroup) {
        super(context);
        this.parentGroup = parentGroup;
        this.actionMode = actionMode;

        // Modes 1 and 2 read parentGroup.groupId in the button handlers and in removeSelf, so
        // without a parent the view falls back to browse-only mode 0.
        if (this.parentGroup == null) {
            this.actionMode = 0;
        }

        spacing = UiUtils.dpToPx(40);
        placeholderModel = new FansGroup();
        setBackgroundColor(Color.WHITE);

        final WaRecycleView.OnItemClickListener listener = itemClickListener;

        recycleView = new WaRecycleView<FansGroup>(context) {
            @Override
            protected WaBaseRecycleItem<FansGroup> getItemView(ViewGroup parent, int viewType) {
                // Type -1 comes from getViewType for rows with a null groupId; the search-empty
                // view is built with searchKeyword as it is when the row view is created.
                if (viewType == -1) {
                    WaGroupSearchEmptyView view = new WaGroupSearchEmptyView(getContext(), searchKeyword);
                    view.setBackgroundColor(Color.WHITE);
                    return view;
                }

                final WaSelfFansGroupViewItem item = new WaSelfFansGroupViewItem(getContext());

                // Mode 1: parentGroup is the parent and the tapped row the child. The availability
                // check always returns true, so every row offers the button.
                if (FansGroupListView.this.actionMode == 1) {
                    item.setActionParams("成为子圈",
                            "",
                            new WaSelfFansGroupViewItem.ActionAvailable() {
                                @Override
                                public boolean isAvailable(FansGroup groupModel) {
                                    return true;
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String parentId = FansGroupListView.this.parentGroup.groupId;
                                    String childId = item.getModel().groupId;
                                    FansGroupManager.sendChildRelation(parentId, childId, new ErrorCallback() {
                                        @Override
                                        public void onError(Exception e) {
                                            // Only a null exception counts as success; a failure
                                            // shows a failure message.
                                            if (e == null) {
                                                TalkUiManager.getInstance().showResultToast("申请已发送");
                                            } else {
                                                TalkUiManager.getInstance().showResultToast("申请失败");
                                            }
                                        }
                                    });
                                }
                            });
                } else if (FansGroupListView.this.actionMode == 2) {
                    // Mode 2 swaps the roles: the tapped row is the parent and parentGroup becomes
                    // its child.
                    item.setActionParams("收为子圈",
                            "",
                            new WaSelfFansGroupViewItem.ActionAvailable() {
                                @Override
                                public boolean isAvailable(FansGroup groupModel) {
                                    return true;
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String parentId = item.getModel().groupId;
                                    String childId = FansGroupListView.this.parentGroup.groupId;
                                    FansGroupManager.sendParentRelation(parentId, childId, new ErrorCallback() {
                                        @Override
                                        public void onError(Exception e) {
                                            if (e == null) {
                                                TalkUiManager.getInstance().showResultToast("申请已发送");
                                            } else {
                                                TalkUiManager.getInstance().showResultToast("申请失败");
                                            }
                                        }
                                    });
                                }
                            });
                }

                // In mode 0 the row is returned with no action button set.
                return item;
            }


            @Override
            protected int getViewType(int position) {
                FansGroup item = mAdapter.get(position);

                // A row with a null groupId, such as placeholderModel when it has none, is drawn
                // as the search-empty view instead of a group row (type 1).
                if (item.groupId == null) {
                    return -1;
                }

                return 1;
            }
        };

        recycleView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The keyboard is hidden once when a drag starts, not on every scroll frame.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    TalkUiManager.getInstance().hideKeyboard();
                }
            }
        });

        recycleView.addItemDecoration(new DividerDecoration(context));

        recycleView.setOnItemClickListener(new WaRecycleView.OnItemClickListener() {
            @Override
            public void onItemClick(Object model, View view) {
                // The external listener runs first; the group is then opened by id whether or not
                // a listener was given, in every mode.
                if (listener != null) {
                    listener.onItemClick(model, view);
                }

                FansGroup fansGroup = (FansGroup) model;
                FansGroupManager.getInstance().openGroupByIdDefault(context, fansGroup.groupId);
            }
        });

        adapter = recycleView.getAdapter();

        // Empty-state message, icon and 40 dp top padding shown by the StateLayout when it has no
        // content.
        StateConfig config = new StateConfig();
        config.message = "还没有这个领域的圈子哦～";
        config.iconRes = R.drawable.no_like;
        config.paddingTop = UiUtils.dpToPx(40);

        // The StateLayout wraps recycleView and is this view's only child, so onMeasure and
        // onLayout size and place it alone.
        emptyView = new StateLayout(context);
        emptyView.setContent(recycleView);
        emptyView.hideLoading();
        emptyView.setConfig(config);
        emptyView.hideLoading();

        // Turns off the pull-to-refresh gesture; the swipe layout only serves as a container here.
        setEnabled(false);

        addView(emptyView);

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The StateLayout takes the full size given by the parent, whatever the spec mode.
        UiUtils.measureExact(emptyView, width, height);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(emptyView, 0, 0);
    }

    public void setData(Object data) {
        // In relation modes the footer first shows its loading state; the empty branches below
        // hide it again.
        if (actionMode != 0) {
            footerView.showLoading();
        }

        adapter.clear();
        // Null and empty input both leave placeholderModel as the single row, so the search-empty
        // view appears.
        if (data == null) {
            footerView.hideState();
            emptyView.hideLoading();
            adapter.add(placeholderModel);
            return;
        }

        // data must be an ArrayList, otherwise the cast throws ClassCastException; the element
        // type is not checked here.
        ArrayList<FansGroup> models = (ArrayList<FansGroup>) data;

        if (models.size() == 0) {
            footerView.hideState();
            emptyView.hideLoading();
            adapter.add(placeholderModel);
        } else {
            // removeSelf edits the caller's list in place before its rows are added.
            removeSelf(models);
            adapter.addAll(models);
            emptyView.setEmptyVisible(false);
        }

    }

    public void initFooter() {
        footerView = new LoadingFooterView(getContext());
        footerView.setActionInterface(new TopicFlowCallbacks.ActionCallback() {
            @Override
            public void onAction() {
                // Tapping the footer loads the next page only when a provider is set and the list
                // already has rows, so an empty list never pages from the footer.
                if (provider != null && adapter.size() > 0) {
                    provider.load();
                }
            }
        });
        recycleView.setFooterView(footerView);

        // In relation modes the footer starts hidden.
        if (actionMode != 0) {
            footerView.hideState();
        }
    }

    public void hideEmptyView() {
        emptyView.showLoading();
    }

    /**
     * 设置paged数据提供者.
     */
    public void setProvider(PagedDataLoader<FansGroup> provider) {
        // Dropping the previous provider's listeners stops an older loader from appending pages to
        // this list. The new provider must not be null, since a listener is added to it right
        // away.
        if (this.provider != null) {
            this.provider.clearListeners();
        }

        this.provider = provider;

        this.provider.addListener(new ListContracts.DataListener<FansGroup>() {
            @Override
            public void onLoadStart() {

            }

            @Override
            public void onData(ArrayList<FansGroup> data) {
                boolean needChangeTop = false;
                // Recorded before any rows are added: true when this page is the first content, so
                // the list is scrolled to the top further down.
                if (adapter.isEmpty()) {
                    needChangeTop = true;
                }
                // A null page means the load failed; the footer offers a retry and existing rows
                // stay as they are.
                if (data == null) {
                    footerView.showRetry();
                    return;
                } else if (data.isEmpty()) {
                    if (adapter.isEmpty()) {
                        footerView.hideState();
                        emptyView.hideLoading();
                        adapter.add(placeholderModel);
                    } else {
                        footerView.showEnd();
                        emptyView.setEmptyVisible(false);
                    }
                    return;
                } else {
                    // A page under 20 rows is treated as the last one: 12 rows show the end
                    // marker, while a full 20 leaves the footer ready for another load.
                    if (data.size() < 20) {
                        footerView.showEnd();
                        removeSelf(data);
                        adapter.addAll(data);
                        emptyView.setEmptyVisible(false);
                    } else {
                        removeSelf(data);
                        adapter.addAll(data);
                        emptyView.setEmptyVisible(false);
                    }
                }

                // firstLoad and needChangeTop both lead to scrolling to position 0; a later page
                // on a non-empty list keeps the scroll position.
                if (FansGroupListView.this.firstLoad) {
                    recycleView.scrollToPosition(0);
                    FansGroupListView.this.firstLoad = false;
                }

                if (needChangeTop) {
                    recycleView.scrollToPosition(0);
                }
            }

            @Override
            public void onStateChanged(boolean isLoading, boolean isExhausted) {

            }
        });
    }

    /**
     * In modes 1 and 2, removes the first group whose id equals parentGroup's, so a group is never
     * offered a relation to itself, and enables the other rows so that they show their relation
     * button. The caller's list is changed in place.
     */
    private void removeSelf(List models) {
        if (actionMode == 0) {
            return;
        }

        FansGroup needRemove = null;
        for (Object obj : models) {
            ((FansGroup) obj).enabled = true;
            // The needRemove == null check keeps only the first match; later rows with the same id
            // stay in the list.
            if (needRemove == null && parentGroup.groupId.equals(((FansGroup) obj).groupId)) {
                needRemove = (FansGroup) obj;
            }
        }

        if (needRemove != null) {
            // Removal waits until after the loop, because removing inside the for-each would throw
            // ConcurrentModificationException.
            models.remove(needRemove);
        }
    }

    public void clearItems() {
        // Empties the rows and resets the footer, ready for a new provider or setData call.
        adapter.clear();
        footerView.resetState();
    }

    public void setSearchKeyword(String keyword) {
        this.searchKeyword = keyword;
        // The keyword reaches both the search-empty view built later and the placeholder row's
        // name.
        this.placeholderModel.name = keyword;
    }

}
