package unnamed;

import java.util.List;

/**
 * Listens to the messages of one talk room.
 */
public interface TalkListListener {
    /** True while the room's messages are on screen, so new ones count as read. */
    boolean isListening();

    void onItemsAdded(List<UniqueCommentItem> items);

    void onItemAdded(UniqueCommentItem item);
}
