/*
 * Callbacks for first-page, refresh and next-page results, each carrying a page flag, plus two
 * error callbacks.
 */
package cn.fenbedex.talkmoment.home.user.profile.data;

import java.util.ArrayList;

public interface PagingListener<M> {

    void onFirstPage(boolean isEmpty, boolean hasNext);

    void onUpdate(ArrayList<M> models, boolean hasNext);

    void onUpdateErr();

    void onNextPage(ArrayList<M> models, boolean hasMore);

    void onNextErr();

}
