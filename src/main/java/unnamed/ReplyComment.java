/*
 * Plain data holder for one comment entry: author and reply target, a linked recommend card, read,
 * send and creation times, a list of nested replies, the message payload, a group card, a hidden
 * flag and an integer state. Fields are public and can be changed by any caller; only state is
 * read and written through accessors.
 */
package unnamed;

import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.chat.ChatPayload;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.group.GroupCardData;

import java.util.ArrayList;

public class ReplyComment {

    public WaUserInfoModel author;
    public WaUserInfoModel replyTo; // nullable
    public RecommendCard recommend;
    public long readTime;
    public long sendTime;
    public long createdTime;
    /**
     * Starts as an empty list, so an entry with no replies binds an empty list.
     */
    public ArrayList<ChatListModel> replies = new ArrayList<ChatListModel>();
    public ChatPayload message;
    public GroupCardData group;
    public boolean hidden;

    /**
     * Stored and returned as given; nothing here checks or interprets its values.
     */
    private int state;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
