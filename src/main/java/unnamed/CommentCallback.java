/*
 * Callback contract for comment rows: type support checks, selection changes, plain clicks and
 * long clicks.
 */
package unnamed;

public interface CommentCallback {

    boolean isSupportedType(int type);

    void onCommentSelected(ReplyComment comment, boolean isSelected);

    void onCommentClick(ReplyComment comment);

    void onCommentLongClick(ReplyComment comment);
}
