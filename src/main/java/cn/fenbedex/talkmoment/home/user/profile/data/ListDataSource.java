/*
 * Sets up a first-page loader that loads again once exhausted, has a fixed time value of 1 and
 * uses ascending order.
 */
package cn.fenbedex.talkmoment.home.user.profile.data;

import unnamed.PagedDataLoader;
import unnamed.SortableItem;

public class ListDataSource<M extends SortableItem> extends PagedDataLoader<M> {

    public ListDataSource() {
        loadWhenExhausted = true;
    }

    @Override
    protected long now() {
        return 1;
    }

    @Override
    protected boolean isAscending() {
        return true;
    }
}
