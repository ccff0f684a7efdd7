/*
 * Wraps a chat item for the list, adding per-row UI flags and passing type, data, model and time
 * reads and writes through to the wrapped item. The state model is copied from the item at
 * construction, can be changed here, and is written back with updateState. A card bound through
 * setCard lets stopPlayback pause web video.
 */
package cn.fenbedex.talkmoment.chat.list;

import cn.fenbedex.talkmoment.chat.ChatItem;
import cn.fenbedex.talkmoment.chat.data.ChatItemModel;
import cn.fenbedex.talkmoment.lab.chat.WaLabChatModel;

public class ChatListModel {
    public boolean isSelected = false;
    public boolean isExpanded;

    public boolean isPinned = false;
    public boolean isRead = false;
    public boolean isDeleted = false;
    public int position;
    public String subtitle = "";
    public Object tag;
    public Object payload;

    public boolean isHidden = false;
    private ChatItem source;
    private WaChatBasicCard card;

    public StateModel stateModel;

    /**
     * The source must not be null, since its state model is read right away.
     */
    public ChatListModel(ChatItem source){
        this.source = source;
        stateModel = source.getStateModel();
    }

    public void stopPlayback(){
        if (card instanceof WaWebViewCard){
            ((WaWebViewCard) card).stopWebView();
        }

    }

    public String getType() {
        return source.getType();
    }

    public void setType(String type){
        source.setType(type);
    }

    public Object getModel(){
        return source.getModel();
    }

    public Object getDataModel(){
        return source.getDataModel();
    }

    public String getData() {
        return source.getData();
    }

    public long getTime() {
        return source.getTime();
    }

    public void setCard(WaChatBasicCard card){

        this.card = card;
    }

    /**
     * Pushes the local state model back to the source before asking it to update, so edits made
     * here reach the item; any exception is printed and swallowed.
     */
    public void updateState(){
        try {
            source.setStateModel(stateModel);
            source.update();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public String toString(){
        return " type " + source.getType() + " data " + source.getData();
    }

    public StateModel getStateModel(){
        return stateModel;
    }


    public Object getExtraData(){
        return source.getExtraData();
    }

    public void setData(String data){
        source.setData(data);
    }

    /**
     * Writes the field directly on the two known source types; for any other source type the call
     * does nothing.
     */
    public void setDataModel(Object dataModel){
        if (source instanceof ChatItemModel){
            ((ChatItemModel) source).dataModel = dataModel;
        } else if (source instanceof WaLabChatModel){
            ((WaLabChatModel) source).mDataModel = dataModel;
        }
    }
}
