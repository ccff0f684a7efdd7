/*
 * Shows the relationships of one group as a title bar over a list with a 子圈 section and a 父圈
 * section, each opened by a RelationshipItemHeader row with an 添加 action. The constructor builds
 * the list and starts loadRelationships, which mirrors the fetched lists into group.page and
 * appends the rows built by buildDisplayList. Deleting a relation removes the row from the adapter
 * and from the matching group.page list, keeping totalCount and offset equal to those lists'
 * sizes.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.FlaggedResultCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.chat.search.SearchPage;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;
import java.util.List;

import unnamed.DebouncedClickListener;
import unnamed.UiUtils;

public class WaFansGroupRelationshipView extends FrameLayout {

    /**
     * Section header, 46 dp tall. The title's last three characters go into a separate label so
     * that only the name part is truncated: for Foo的子圈 the title shows Foo and the tag shows 的子圈.
     */
    class RelationshipItemHeader extends WaBaseRecycleItem<FansGroup> {
        private final int mHeight;

        private TextView mTitle;
        private TextView mTag;
        private TextView mAdd;

        public RelationshipItemHeader(Context context) {
            super(context);

            mHeight = UiUtils.dpToPx(46);

            setBackgroundColor(0xffffffff);
            mTitle = new TextView(context);
            mTitle.setTextColor(0xff424242);
            mTitle.setTextSize(16);
            mTitle.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            mTitle.setSingleLine();
            mTitle.setEllipsize(TextUtils.TruncateAt.END);
            addView(mTitle);
            mTag = new TextView(context);
            mTag.setTextColor(0xff424242);
            mTag.setTextSize(16);
            mTag.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            addView(mTag);
            mAdd = new TextView(context);
            mAdd.setTextColor(0xff117bfd);
            mAdd.setTextSize(16);
            mAdd.setText("添加");
            addView(mAdd);
        }

        @Override
        protected void onModelChanged(FansGroup model) {
            if(model == null) {
                return;
            }
            mTitle.setText(model.title.substring(0, model.title.length() - 3));
            mTag.setText(model.title.substring(model.title.length() - 3));
            // A new listener is set on each bind, so it reads the current model's title. A title
            // ending in 子圈 gives mode 2, one ending in 父圈 gives 1, and anything else gives 2.
            // SearchPage always receives the outer group, not the header model.
            mAdd.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int fromParentTo = 0;
                    if(model.title.endsWith("子圈")) {
                        fromParentTo = 2;
                    } else if(model.title.endsWith("父圈")) {
                        fromParentTo = 1;
                    } else {
                        fromParentTo = 2;
                    }
                    SearchPage searchPage = new SearchPage(getContext(), fromParentTo, group);
                    TalkUiManager.getInstance().showView(searchPage);
                }
            });
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            mAdd.measure(0, 0);
            mTag.measure(0, 0);
            // The title may use only the width left after the 添加 label, the tag and three 16 dp
            // gaps: 360 dp wide, with 40 dp for 添加 and 48 dp for the tag, leaves 224 dp.
            mTitle.measure(MeasureSpec.makeMeasureSpec(width - mAdd.getMeasuredWidth() - UiUtils.dpToPx(16) * 3 - mTag.getMeasuredWidth(), MeasureSpec.AT_MOST), 0);
            setMeasuredDimension(width, mHeight);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(mTitle, UiUtils.dpToPx(16), getMeasuredHeight() - mTitle.getMeasuredHeight() - UiUtils.dpToPx(8));
            UiUtils.layoutAt(mTag, mTitle.getRight(), mTitle.getTop());
            UiUtils.layoutAt(mAdd, getMeasuredWidth() - UiUtils.dpToPx(16) - mAdd.getMeasuredWidth(), getMeasuredHeight() - mTitle.getMeasuredHeight() - UiUtils.dpToPx(8));
        }
    }

    /**
     * Group whose relations are shown; loadRelationships rewrites its page lists and the delete
     * handler trims them.
     */
    private FansGroup group;

    private TitleBar2 titleBar;
    private WaRecycleView<FansGroup> recycleView;
    /**
     * The same adapter as recycleView's, cached after the decoration is added. The decoration only
     * reads it once rows exist, and rows arrive only through post in loadRelationships, after this
     * assignment.
     */
    private WaRecycleAdapter<FansGroup,?> adapter;

    public WaFansGroupRelationshipView(@NonNull Context context, FansGroup group) {
        super(context);
        this.group = group;

        setBackgroundColor(0xfff1f3f5);
        titleBar = new TitleBar2(context);
        titleBar.setTitle("圈子关系");
        addView(titleBar);
        recycleView = new WaRecycleView<FansGroup>(context) {
            @Override
            protected WaBaseRecycleItem<FansGroup> getItemView(ViewGroup parent, int viewType) {
                // View type 0 is a relation row; any other type (headers use 100100) gets a
                // RelationshipItemHeader.
                if(viewType == 0) {
                    WaSelfFansGroupViewItem item = new WaSelfFansGroupViewItem(getContext());
                    // isAvailable returns true for every model, so every row offers the action.
                    item.setActionParams("解除关系", "已邀请", new WaSelfFansGroupViewItem.ActionAvailable() {
                        @Override
                        public boolean isAvailable(FansGroup model) {
                            return true;
                        }
                    }, new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            String fromGroupId = null;
                            String toGroupId = null;
                            // Direction follows the observed flag from buildDisplayList: a 子圈 row
                            // deletes the link from that child to this group, and a 父圈 row deletes
                            // the link from this group to that parent.
                            if(item.getModel().observed) {
                                fromGroupId = item.getModel().groupId;
                                toGroupId = group.groupId;
                            } else {
                                fromGroupId = group.groupId;
                                toGroupId = item.getModel().groupId;
                            }
                            FansGroupManager.deleteRelation(fromGroupId, toGroupId, new ErrorCallback() {
                                @Override
                                public void onError(Exception e) {
                                    // A non-null error leaves the row in place with no message; on
                                    // success the UI work runs through post.
                                    if(e != null) {
                                        return;
                                    }
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            TalkUiManager.getInstance().showDarkToast("解除关系成功");
                                            recycleView.getAdapter().remove(item.getModel());
                                            // The model sits either in groups (the 子圈 list) or in
                                            // pendingGroups (the 父圈 list). The matching counter
                                            // drops by one, so totalCount and offset stay equal to
                                            // the list sizes set at load.
                                            if (group.page.groups.remove(item.getModel())) {
                                                group.page.totalCount --;
                                            } else if (group.page.pendingGroups.remove(item.getModel())) {
                                                group.page.offset --;
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    });
                    return item;
                }
                return new RelationshipItemHeader(getContext());
            }

            @Override
            protected int getViewType(int position) {
                if(mAdapter.get(position).isHeader) {
                    return 100100;
                } else {
                    return 0;
                }
            }
        };
        // Adds an 8 dp gap under the last row before the second header, which separates the
        // sections. Each call scans the whole adapter: for [子圈 header, A, B, 父圈 header, C] the
        // second header is at 3, so B at 2 gets the gap. With no child groups, the first header
        // gets it.
        recycleView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every row is a WaBaseRecycleItem, so its bound model is read from mModel
                // directly.
                FansGroup model = (FansGroup) ((WaBaseRecycleItem)view).mModel;
                int index = adapter.indexOf(model);
                int section = 0;
                int separator = -1;
                for(FansGroup model2 : adapter) {
                    if(model2.isHeader) {
                        if(section == 1) {
                            separator = adapter.indexOf(model2) - 1;
                        }
                        section ++;
                    }
                }
                if(separator >= 0 && separator == index) {
                    outRect.bottom = UiUtils.dpToPx(8);
                } else {
                    super.getItemOffsets(outRect, view, parent, state);
                }
            }
        });
        adapter = recycleView.getAdapter();
        addView(recycleView);

        loadRelationships();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        titleBar.measure(widthMeasureSpec, 0);
        UiUtils.measureExact(recycleView, width, height - titleBar.getMeasuredHeight());
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(titleBar, 0, 0);
        UiUtils.layoutAt(recycleView, 0, titleBar.getBottom());
    }

    /**
     * Fetches the child and parent lists for group.groupId. Nothing happens if both are null, and
     * a single null list counts as empty. The page update and the adapter fill run together on the
     * UI thread.
     */
    private void loadRelationships() {
        FansGroupManager.fetchRelatedGroups(group.groupId, new FlaggedResultCallback<List<FansGroup>, List<FansGroup>>() {
            @Override
            public void onResult(List<FansGroup> fromGroups, List<FansGroup> toGroups) {
                if(fromGroups == null && toGroups == null) {
                    return;
                }

                post(new Runnable() {
                    @Override
                    public void run() {
                        if (group.page == null) {
                            group.page = new FansGroup.GroupPage();
                        }
                        if (group.page.groups == null) {
                            group.page.groups = new ArrayList<>();
                        }
                        group.page.groups.clear();
                        if (fromGroups != null) {
                            group.page.groups.addAll(fromGroups);
                        }

                        if (group.page.pendingGroups == null) {
                            group.page.pendingGroups = new ArrayList<>();
                        }
                        group.page.pendingGroups.clear();
                        if (toGroups != null) {
                            group.page.pendingGroups.addAll(toGroups);
                        }
                        // offset holds the number of parent groups and totalCount the number of
                        // child groups, matching the decrements in the delete handler.
                        group.page.offset = group.page.pendingGroups.size();
                        group.page.totalCount = group.page.groups.size();

                        // The FansGroup objects now in group.page are the ones flagged and
                        // appended here, so rows and page lists share instances and the delete
                        // handler can remove one object from both.
                        adapter.addAll(buildDisplayList(toGroups, fromGroups));
                    }
                });
            }
        });
    }

    private List<FansGroup> buildDisplayList(List<FansGroup> toGroups, List<FansGroup> fromGroups) {
        // Flags each group's direction for the delete handler: true for fromGroups and false for
        // toGroups, and enables each row so that it shows its 解除关系 action. The order is the 子圈
        // header, fromGroups, the 父圈 header, then toGroups. Headers are fresh FansGroup objects
        // with isHeader set.
        if (fromGroups != null) {
            for (FansGroup group : fromGroups) {
                group.observed = true;
                group.enabled = true;
            }
        }
        if (toGroups != null) {
            for (FansGroup group : toGroups) {
                group.observed = false;
                group.enabled = true;
            }
        }
        List<FansGroup> groups = new ArrayList<>();
        // Each header title is this.group's name plus a three-character suffix;
        // RelationshipItemHeader splits that suffix off, and its 添加 action tests it.
        FansGroup header = new FansGroup();
        header.isHeader = true;
        header.title = this.group.name + "的子圈";
        groups.add(header);
        if(fromGroups != null) {
            groups.addAll(fromGroups);
        }
        header = new FansGroup();
        header.isHeader = true;
        header.title = this.group.name + "的父圈";
        groups.add(header);
        if(toGroups != null) {
            groups.addAll(toGroups);
        }
        return groups;
    }

}
