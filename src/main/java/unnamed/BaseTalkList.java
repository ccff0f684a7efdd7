package unnamed;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.card_feature.talk.WaTalkModel;

/**
 * The messages of one talk room, loaded once from local storage and then kept up to date with the
 * messages that arrive. Items are unique by getUniqueId; a later copy replaces an earlier one.
 */
public abstract class BaseTalkList {
    protected final WaTalkModel talkModel;
    protected final ArrayList<UniqueCommentItem> items = new ArrayList<>();
    protected TalkListListener listener;
    private boolean loaded;
    private boolean loading;

    public BaseTalkList(WaTalkModel talkModel) {
        this.talkModel = talkModel;
    }

    /** One message of a server reply, or null. */
    protected abstract UniqueCommentItem parseItem(JSONObject json);

    /** An item was added or replaced. */
    protected abstract void onItemUpdated(UniqueCommentItem item);

    /** Reads the stored items and answers with their list (null on failure). */
    protected abstract void loadItems(ResultCallback callback);

    protected abstract void onItemsChanged();

    protected abstract void onItemsLoaded();

    public void setListener(TalkListListener listener) {
        this.listener = listener;
        if (listener != null) {
            load();
        }
    }

    public void removeListener() {
        this.listener = null;
    }

    /** Loads the stored items once; later calls hand the loaded ones to the listener again. */
    public void load() {
        if (loaded) {
            onItemsLoaded();
            return;
        }
        if (loading) {
            return;
        }
        loading = true;
        loadItems(new ResultCallback<List>() {
            @Override
            public void onResult(List data) {
                loading = false;
                if (data == null) {
                    return;
                }
                loaded = true;
                for (Object item : data) {
                    put((UniqueCommentItem) item);
                }
                onItemsLoaded();
            }
        });
    }

    /** Adds a message of a server reply. */
    public void addMessage(JSONObject json) {
        UniqueCommentItem item = parseItem(json);
        if (item != null) {
            addMessage(item);
        }
    }

    public void addMessage(UniqueCommentItem item) {
        put(item);
        onItemUpdated(item);
        onItemsChanged();
    }

    public void addMessages(List<? extends UniqueCommentItem> newItems) {
        for (UniqueCommentItem item : newItems) {
            put(item);
        }
        onItemsChanged();
        onItemsLoaded();
    }

    /** Drops a message from the list (a deleted one). */
    public void removeMessage(Object message) {
        if (!(message instanceof UniqueCommentItem)) {
            return;
        }
        int index = indexOf(((UniqueCommentItem) message).getUniqueId());
        if (index < 0) {
            return;
        }
        items.remove(index);
        onItemsChanged();
        onItemsLoaded();
    }

    /** Replaces a withdrawn message with its withdrawn copy; unknown messages are ignored. */
    public void withdrawMessage(UniqueCommentItem item) {
        if (indexOf(item.getUniqueId()) < 0) {
            return;
        }
        addMessage(item);
    }

    /** The items, oldest first. */
    public List<UniqueCommentItem> sortAndGetItems() {
        Collections.sort(items, new Comparator<UniqueCommentItem>() {
            @Override
            public int compare(UniqueCommentItem a, UniqueCommentItem b) {
                return Long.compare(a.getSortValue(), b.getSortValue());
            }
        });
        return items;
    }

    /** The items newer than lastReadTime, leaving out those that skip the unread check. */
    public int getUnreadCount(long lastReadTime) {
        int count = 0;
        for (UniqueCommentItem item : items) {
            if (!item.didSkipUnReadCheck() && item.getTime() > lastReadTime) {
                count++;
            }
        }
        return count;
    }

    public void markAllRead() {
        long last = talkModel.mLastReadTime;
        for (UniqueCommentItem item : items) {
            last = Math.max(last, item.getTime());
        }
        talkModel.mUnReadNum = 0;
        talkModel.mLastReadTime = last;
        talkModel.changeModel();
    }

    /** Forgets the items, so the next load reads them again. */
    public void reset() {
        items.clear();
        loaded = false;
    }

    private void put(UniqueCommentItem item) {
        int index = indexOf(item.getUniqueId());
        if (index >= 0) {
            items.set(index, item);
        } else {
            items.add(item);
        }
    }

    private int indexOf(long uniqueId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getUniqueId() == uniqueId) {
                return i;
            }
        }
        return -1;
    }
}
