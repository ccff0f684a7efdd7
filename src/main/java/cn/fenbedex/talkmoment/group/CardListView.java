/*
 * Builds a vertical stack of message cards from a list of ChatListModel items, choosing a card
 * class from each item's type string. bindCards first releases and removes the previous cards. It
 * then gives each new card the stored recommend model, a list bridge and the click listener, and
 * adds it both to the items list and as a child view. The items list and the child views are kept
 * in step, and clearCards empties both. setListBridge, setRecommendModel and
 * setOnItemClickListener only affect cards built by a later bindCards, because their values are
 * handed out only while binding.
 */
package cn.fenbedex.talkmoment.group;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;
import cn.fenbedex.talkmoment.framework.media.MediaControl;
import cn.fenbedex.talkmoment.framework.media.MediaPlayerListener;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.group.combination.WaBasicCombinationCard;
import cn.fenbedex.talkmoment.group.combination.WaGroupSteamCombinationFileCard;
import cn.fenbedex.talkmoment.group.combination.WaGroupSteamCombinationImageCard;
import cn.fenbedex.talkmoment.group.combination.WaGroupStreamCombinationAudioCard;
import cn.fenbedex.talkmoment.group.combination.WaGroupStreamCombinationMultiImageCard;
import cn.fenbedex.talkmoment.group.combination.WaGroupStreamCombinationNewsCard;
import cn.fenbedex.talkmoment.group.combination.WaGroupStreamCombinationTextBoardCard;
import cn.fenbedex.talkmoment.group.combination.WaGroupStreamCombinationTextCard;
import cn.fenbedex.talkmoment.group.combination.WaGroupStreamCombinationTodoCard;
import cn.fenbedex.talkmoment.group.combination.WaGroupStreamCombinationVideoCard;
import cn.fenbedex.talkmoment.group.combination.WaGroupStreamNotificationCard;
import cn.fenbedex.talkmoment.group.combination.activity.WaGroupStreamCombinationActivityCard;
import cn.fenbedex.talkmoment.group.combination.activity.WaGroupStreamCombinationActivityEditCard;
import cn.fenbedex.talkmoment.group.combination.activity.WaGroupStreamCombinationVoteCard;
import cn.fenbedex.talkmoment.group.combination.activity.WaGroupStreamCombinationVoteEditCard;

import java.util.ArrayList;

public class CardListView<M> extends LinearLayout {
    /**
     * Handed to every card built in bindCards; changing it later does not reach cards that are
     * already bound.
     */
    private WaRecycleView.OnItemClickListener itemClickListener;
    /**
     * Cards currently shown, in the same order as the child views; emptied by clearCards.
     */
    private ArrayList<WaBaseRecycleItem> items = new ArrayList<>();
    /**
     * Fallback bridge, used by bindCards only when its own bridge argument is null.
     */
    private ListBridge listBridge;
    private RecommendCard recommendModel;

    public CardListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }


    /**
     * Replaces all cards with new ones built from itemList. A null or empty list leaves the view
     * empty, because clearCards runs first. Example: types ["text", "poll", "image"] yield two
     * children, a text card and then an image card; "poll" matches no case and is skipped.
     */
    public void bindCards(ArrayList<ChatListModel> itemList, ListBridge listBridge) {
        clearCards();
        if(itemList == null || itemList.isEmpty()) {
            return;
        }
        WaBasicCombinationCard card = null;
        // The argument takes precedence over the stored bridge. The chosen bridge is read directly
        // by the multi_image case, so it must be non-null when such an item is present.
        if(listBridge == null) {
            listBridge = this.listBridge;
        }
        for(ChatListModel itemModel : itemList) {
            card = null;
            switch (itemModel.getType()) {
                case "news":
                    card = new WaGroupStreamCombinationNewsCard(getContext());
                    break;
                case "image":
                    card = new WaGroupSteamCombinationImageCard(getContext());
                    break;
                case "text":
                    card = new WaGroupStreamCombinationTextCard(getContext());
                    break;
                case "text_board":
                    card = new WaGroupStreamCombinationTextBoardCard(getContext());
                    break;
                case "video":
                    card = new WaGroupStreamCombinationVideoCard(getContext());
                    break;
                case "audio":
                    card = new WaGroupStreamCombinationAudioCard(getContext());
                    break;
                case "multi_image":
                    // Multi-image cards get a flag that is true only when the bridge marks the
                    // viewer as owner.
                    if(!listBridge.isOwner) {
                        card = new WaGroupStreamCombinationMultiImageCard(getContext(), false);
                    } else {
                        card = new WaGroupStreamCombinationMultiImageCard(getContext(), true);
                    }
                    break;
                case "group_notification":
                    card = new WaGroupStreamNotificationCard(getContext());
                    break;
                case "activity_edit":
                    card = new WaGroupStreamCombinationActivityEditCard(getContext());
                    break;
                case "activity":
                    card = new WaGroupStreamCombinationActivityCard(getContext());
                    break;
                case "vote_edit":
                    card = new WaGroupStreamCombinationVoteEditCard(getContext());
                    break;
                case "vote":
                    card = new WaGroupStreamCombinationVoteCard(getContext());
                    break;
                case "todo":
                    card = new WaGroupStreamCombinationTodoCard(getContext());
                    break;
                case "file":
                    card = new WaGroupSteamCombinationFileCard(getContext());
                    break;
            }
            // Types with no matching case leave card null and produce no view and no entry in
            // items.
            if(card == null) continue;
            card.setRecommendModel(recommendModel);
            card.setListBridge(listBridge);
            card.setModel(itemModel);
            card.setOnItemClickListener(CardListView.this.itemClickListener);
            // Item-level and view-level click and long-click are both switched off on each card
            // after the listener has been attached.
            card.setItemClickable(false);
            card.setItemLongClickable(false);
            card.setClickable(false);
            card.setLongClickable(false);
            // This second setListBridge call sets the same bridge as above again.
            card.setListBridge(listBridge);
            items.add(card);
            // Each card fills the width and takes its own height in the vertical stack.
            addView(card, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public ArrayList<WaBaseRecycleItem> getItems() {
        return items;
    }

    /**
     * Each card's release runs before the views are detached. The list is then emptied so that a
     * later bindCards starts from nothing.
     */
    public void clearCards() {
        for(WaBaseRecycleItem item : items) {
            item.release();
        }
        items.clear();
        removeAllViews();
    }

    public void setOnItemClickListener(WaRecycleView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void stopMedia() {
        // Stops every child that implements MediaControl, not just the first one.
        for(int i=0; i<getChildCount(); ++i) {
            View view = getChildAt(i);
            if(view instanceof MediaControl) {
                ((MediaControl)view).stop();
            }
        }
    }

    public void playMedia() {
        // Starts only the first child that implements MediaPlayerListener, so at most one card
        // plays per call.
        for(int i=0; i<getChildCount(); ++i) {
            View view = getChildAt(i);
            if(view instanceof MediaPlayerListener) {
                ((MediaPlayerListener)view).play();
                break;
            }
        }
    }

    public void setListBridge(ListBridge listBridge) {
        this.listBridge = listBridge;
    }

    /**
     * Stored and passed to cards in the next bindCards; cards that are already bound keep the old
     * value.
     */
    public void setRecommendModel(RecommendCard recommend) {
        this.recommendModel = recommend;
    }

    public RecommendCard getRecommendModel() {
        return recommendModel;
    }
}
