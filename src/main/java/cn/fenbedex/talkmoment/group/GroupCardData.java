/*
 * Holds the state of one group-stream card: the view it is bound to, its raw JSON payload, and
 * public fields for chat, group and recommend data, paging progress and display flags that the
 * card views read and write.
 */
package cn.fenbedex.talkmoment.group;

import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.chat.ChatItem;
import cn.fenbedex.talkmoment.chat.data.ChatItemModel2;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;

import java.util.ArrayList;

public class GroupCardData {

    /**
     * View currently bound to this data, set through setCard.
     */
    private WaGroupStreamBasicCard card;

    /**
     * Raw JSON text; the recommend-group card parses it as an array of group entries.
     */
    private String   jsonData;

    public int sortOrder = 0;

    public ChatItemModel2 chatData;
    public FansGroup groupUser;
    public Object modelData;

    public RecommendCard recommendData;

    public boolean isPinned = false;
    public boolean isMuted = false;
    public int itemCount;
    public boolean isLoading = false;
    public boolean isEnd = false;

    public ArrayList<ChatItem> messageList;
    public String requestToken = "";

    public boolean isVisible = false;
    /**
     * Set to make the next setModel with this same data rebind the card.
     */
    public boolean needsUpdate = false;

    public WaGroupStreamBasicCard getCard() {
        return card;
    }

    public void setCard(WaGroupStreamBasicCard card) {
        this.card = card;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }
}
