/*
 * A sortable item that also gives a unique long id and a flag for whether the unread check was
 * skipped.
 */
package unnamed;

public interface UniqueCommentItem extends SortableItem {

    long getUniqueId();

    boolean didSkipUnReadCheck();
}
