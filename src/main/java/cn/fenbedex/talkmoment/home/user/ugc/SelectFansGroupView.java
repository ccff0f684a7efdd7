/*
 * Lets the user pick groups from a list topped by a search bar. The constructor starts loadGroups
 * and then search(keyword), and both feed rows through showGroups, which sets each group's flagged
 * from selectedModels by groupId before replacing the adapter's contents. Each row reports a
 * toggled group to onGroupToggled. That method keeps selectedModels and the bar's avatars in step,
 * tells groupListener of picks and, outside publish mode, tells changeListener. When the view is
 * detached, a copy of the picked list goes to doneCallback in a task posted to the UI manager.
 */
package cn.fenbedex.talkmoment.home.user.ugc;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;

import java.util.ArrayList;
import java.util.List;

import unnamed.UiUtils;

/**
 * Picker of the groups to publish to: a search bar holding the picked groups' avatars over a list
 * of the user's joined and related groups (or, while a keyword is typed, the search results). Each
 * group picked is reported to groupListener; the picked list goes to doneCallback when the picker
 * is taken off screen.
 */
public class SelectFansGroupView extends ViewGroup {
    private FansGroupSearchBar searchBar;
    private WaRecycleView<FansGroup> listView;
    private boolean inPublish;
    /**
     * The groups shown while no keyword is typed. Joined groups are inserted at the front and
     * related ones are appended, so joined groups come first whichever callback returns first.
     */
    private ArrayList<FansGroup> allGroups = new ArrayList<>();
    /**
     * Picked groups are matched by groupId rather than by identity, so a group object from search
     * results matches the same group picked earlier from the loaded list.
     */
    private ArrayList<FansGroup> selectedModels = new ArrayList<>();
    private ArgErrorCallback<FansGroup> groupListener;
    private ErrorCallback changeListener;
    private ResultCallback<List<FansGroup>> doneCallback;
    /**
     * The last keyword passed to search. While it is non-empty, loadGroups results are still
     * stored in allGroups but not shown.
     */
    private String currentKeyword;

    public SelectFansGroupView(Context context, final boolean inPublish, String keyword,
                               ArgErrorCallback<FansGroup> groupListener, ErrorCallback changeListener,
                               ResultCallback<List<FansGroup>> doneCallback) {
        super(context);
        this.inPublish = inPublish;
        this.groupListener = groupListener;
        this.changeListener = changeListener;
        this.doneCallback = doneCallback;
        setBackgroundColor(Color.WHITE);
        setClickable(true);

        searchBar = new FansGroupSearchBar(context, new ArgErrorCallback<String>() {
            @Override
            public void onError(Exception e, String text) {
                search(text);
            }
        }, new ArgErrorCallback<FansGroup>() {
            @Override
            public void onError(Exception e, FansGroup group) {
                // An avatar tapped in the bar unpicks its group.
                group.flagged = false;
                selectedModels.remove(group);
                group.clearCallback();
                // Redrawing a copy of the current rows reapplies flagged from selectedModels, so
                // the row of the unpicked group shows unchecked.
                showGroups(new ArrayList<>(listView.getAdapter()));
                notifySelectionChanged();
            }
        });
        searchBar.setIsInPublish(inPublish);
        addView(searchBar);

        listView = new WaRecycleView<FansGroup>(context) {
            @Override
            protected WaBaseRecycleItem<FansGroup> getItemView(ViewGroup parent, int viewType) {
                // onGroupToggled takes the group's flagged value as the state the group should now
                // have.
                return new WaSelectGroupItem(getContext(), inPublish, SelectFansGroupView.this, new ResultCallback() {
                    @Override
                    public void onResult(Object result) {
                        onGroupToggled((FansGroup) result);
                    }
                });
            }
        };
        addView(listView);

        // Loading starts first, and then search with an empty keyword shows allGroups at once,
        // still empty. The load callbacks fill the list in when they return. With a non-empty
        // keyword, the search results are shown instead.
        loadGroups();
        search(keyword);
    }

    private void loadGroups() {
        FansGroupManager.getInstance().fetchRecommendPosts(0, new ArgErrorCallback<ArrayList<FansGroup>>() {
            @Override
            public void onError(Exception e, ArrayList<FansGroup> joined) {
                allGroups.addAll(0, joined);
                if (currentKeyword == null || currentKeyword.isEmpty()) {
                    showGroups(allGroups);
                }
            }
        }, new ArgErrorCallback<ArrayList<FansGroup>>() {
            @Override
            public void onError(Exception e, ArrayList<FansGroup> related) {
                allGroups.addAll(related);
                if (currentKeyword == null || currentKeyword.isEmpty()) {
                    showGroups(allGroups);
                }
            }
        });
    }

    /**
     * An empty keyword shows the loaded groups again; any other searches all groups.
     */
    private void search(String keyword) {
        currentKeyword = keyword;
        if (keyword == null || keyword.isEmpty()) {
            showGroups(allGroups);
            return;
        }
        // A null result leaves the current rows as they are.
        FansGroupManager.searchGroups(keyword, new ResultCallback<ArrayList<FansGroup>>() {
            @Override
            public void onResult(ArrayList<FansGroup> result) {
                if (result != null) {
                    showGroups(result);
                }
            }
        });
    }

    /**
     * Groups already picked are matched by id and shown checked.
     */
    private void showGroups(List<FansGroup> groups) {
        for (FansGroup group : groups) {
            // Every group passed in has flagged rewritten, so a group object reused across lists
            // is checked exactly when its id is in selectedModels.
            group.flagged = indexOfSelected(group) >= 0;
        }
        listView.getAdapter().replaceWith(new ArrayList<>(groups));
    }

    /**
     * Linear scan by groupId that returns -1 when the group is not picked. Every picked group must
     * have a non-null groupId for the equals call.
     */
    private int indexOfSelected(FansGroup group) {
        for (int i = 0; i < selectedModels.size(); i++) {
            if (selectedModels.get(i).groupId.equals(group.groupId)) {
                return i;
            }
        }
        return -1;
    }

    private void onGroupToggled(FansGroup group) {
        int index = indexOfSelected(group);
        // A group is added only when newly flagged and absent, and removed only when unflagged and
        // present, so a repeated event cannot duplicate or double-remove an avatar. For example,
        // picking group A in search results and then A again in the full list finds index 0 and
        // adds nothing.
        if (group.flagged && index < 0) {
            selectedModels.add(group);
            searchBar.addAvatar(group);
        } else if (!group.flagged && index >= 0) {
            // The stored entry, not the passed object, goes to removeAvatar, because the two may
            // be different objects with the same id.
            searchBar.removeAvatar(selectedModels.remove(index));
        }
        // groupListener hears only picks, never unpicks.
        if (groupListener != null && group.flagged) {
            groupListener.onError(null, group);
        }
        // In publish mode, list toggles do not notify changeListener, but unpicking through an
        // avatar in the bar still does.
        if (!inPublish) {
            notifySelectionChanged();
        }
    }

    public void notifySelectionChanged() {
        if (changeListener != null) {
            changeListener.onError(null);
        }
    }

    public List<FansGroup> getSelectedModels() {
        return selectedModels;
    }

    public void setSelectedModels(List<FansGroup> models) {
        // Copies models so later adds or removes on the caller's list don't change the selection.
        // Each group is flagged and given an avatar, and then the rows are redrawn to match.
        selectedModels = new ArrayList<>(models);
        searchBar.clearAvatars();
        for (FansGroup group : selectedModels) {
            group.flagged = true;
            searchBar.addAvatar(group);
        }
        showGroups(new ArrayList<>(listView.getAdapter()));
    }

    /**
     * The picked list is reported after the removal has finished, since the callback may hide the
     * picker again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (doneCallback != null) {
            // The copy fixes the selection as it stood at detach, before the posted task runs.
            final List<FansGroup> picked = new ArrayList<>(selectedModels);
            TalkUiManager.getInstance().post(new BaseTask() {
                @Override
                public void execute() {
                    doneCallback.onResult(picked);
                }
            });
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // A height spec of 0 is UNSPECIFIED, so the bar takes its own height and the list gets the
        // rest. For example, a 1920 px view with a 150 px bar leaves 1770 px for the list.
        searchBar.measure(widthMeasureSpec, 0);
        UiUtils.measureExact(listView, width, height - searchBar.getMeasuredHeight());
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(searchBar, 0, 0);
        UiUtils.layoutAt(listView, 0, searchBar.getBottom());
    }
}
