/*
 * Detail view for a comment that carries a list of nested reply cards. bind calls the parent bind
 * and then passes comment.replies to the inner content, which shows them in a card list that also
 * receives the comment's recommend card. The list gets the menu click listener, and a bridge whose
 * event dispatch does nothing.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.group.CardListView;
import cn.fenbedex.talkmoment.group.ListBridge;

import java.util.ArrayList;

public class ReplyGroupView extends CommentDetailView {

    /**
     * Created in the constructor and bound on every bind call.
     */
    ReplyGroupContent content;

    public ReplyGroupView(@NonNull Context context) {
        super(context);
        content = new ReplyGroupContent(context);
        setContentView(content);
    }

    @Override
    public void bind(ReplyComment comment, int position) {
        // The parent bind has to run first, because setComments reads the outer comment field to
        // get its recommend card.
        super.bind(comment, position);
        WaUserInfoModel info = comment.author;
        if(info == null) {
            info = new WaUserInfoModel();
        }

        if(info.getUserId() == 0) {
            info.setUserId(AppSettings.getUid());
            info.setNickName(UserManager.getInstance().getDisplayName());
            info.setAvatar(UserManager.getInstance().getAvatarUrl());
        }

        content.setComments(comment.replies);
    }

    class ReplyGroupContent extends FrameLayout {

        CardListView groupList;

        public ReplyGroupContent(@NonNull Context context) {
            super(context);

            // dispatchEvent is empty, so events from the cards are dropped, and the bridge is also
            // marked muted.
            ListBridge bridge = new ListBridge() {

                @Override
                public void dispatchEvent(int action, Object data) {

                }
            };

            bridge.isMuted = true;

            groupList = new CardListView<>(context);
            groupList.setListBridge(bridge);
            groupList.setOnClickListener(menuClickListener);

            addView(groupList);
        }

        public void setComments(ArrayList<ChatListModel> comments) {

            // Reads comment.recommend from the outer view, so this method depends on a comment
            // having been bound already.
            groupList.setRecommendModel(comment.recommend);
            groupList.bindCards(comments, null);
        }
    }
}
