/*
 * Adapts FansGroupManager's keyword search to the PagedDataLoader paging base. A PageFetcher
 * routes each page request to loadPage with the current keyword. Pages are kept in arrival order
 * by numbering their items from the cursor before the base class sorts them. search resets the
 * loader before switching keywords, so pages of the old keyword are not mixed in.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import java.util.ArrayList;

import cn.fenbedex.corelib.core.ResultCallback;

import unnamed.PagedDataLoader;
import unnamed.PageFetcher;
import unnamed.SortableItem;

public class FansGroupSearchList extends PagedDataLoader<FansGroup>{

    private String keyword;

    public FansGroupSearchList(String keyword) {
        this.keyword = keyword;
        this.keepOrder = true;
        this.setSource(new PageFetcher() {
            @Override
            public void fetchPage(long cursor, ResultCallback callback) {
                loadPage(FansGroupSearchList.this.keyword, cursor, callback);
            }

            @Override
            public boolean isAscending() {
                return true;
            }

            @Override
            public boolean tryFetch(long cursor, ResultCallback callback) {
                return false;
            }
        });
    }

    public void search(String keyword) {
        this.reset();
        this.keyword = keyword;
        this.load();
    }


    private void loadPage(final String keyword, long cursor, final ResultCallback callback) {

        FansGroupManager.loadMoreSearch(keyword, new ResultCallback<ArrayList<FansGroup>>() {
            @Override
            public void onResult(ArrayList<FansGroup> models) {
                // Replies for a keyword other than the current one are dropped without calling
                // back.
                if (!keyword.equals(FansGroupSearchList.this.keyword)) {
                    return;
                }
                callback.onResult(models);
            }
        }, cursor);

    }

    @Override
    protected void sortList(ArrayList<SortableItem> datas) {
        // 给每一项加上一个序号的值，作为sortValue

        for(SortableItem item: datas){
            ((FansGroup)item).sortValue = cursor + datas.indexOf(item) + 1L;
        }
        super.sortList(datas);
    }

    @Override
    protected long now() {
        return 0;
    }

}
