/*
 * Chat list entry behind the ChatItem interface, holding the message type, a raw data string, a
 * parsed data object, summary, subtitle and a state model. It is filled field by field or from a
 * ChatPayload, and several fields carry DbIgnore. clone and copy both give a shallow copy through
 * Object.clone, so the copy shares dataModel, stateModel and extraData with the original.
 */
package cn.fenbedex.talkmoment.chat.data;

import cn.fenbedex.corelib.core.sqlite.DbIgnore;
import cn.fenbedex.talkmoment.chat.ChatItem;
import cn.fenbedex.talkmoment.chat.ChatPayload;
import cn.fenbedex.talkmoment.chat.list.StateModel;

public class ChatItemModel implements ChatItem, Cloneable {

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Because copy catches the clone failure, this returns null instead of throwing.
        return copy();
    }

    public ChatItemModel() {

    }

    public ChatItemModel(ChatPayload payload) {
        // Maps payload fields one by one: text becomes data and extra becomes subtitle; id, time
        // and source keep their defaults.
        type = payload.type;
        data = payload.text;
        dataModel = payload.data;
        summary = payload.summary;
        subtitle = payload.extra;
        stateModel = payload.stateModel;
    }

    @Override
    public Object getModel() {
        return this;
    }

    @Override
    public void update() {

    }

    /**
     * Starts as "" so getData returns a non-null string until setData is given null.
     */
    public String data = "";
    public String type;
    public long id;
    public long time;

    @DbIgnore
    public ChatItemModel2 stateModel;

    public String source;

    @DbIgnore
    public Object dataModel;

    @DbIgnore
    public Object extraData;

    public String summary;

    public String subtitle;

    @DbIgnore
    public boolean read;

    @DbIgnore
    public long order;

    public String toString() {
        return " mAchievement " + type +
                " mData " + data +
                " mSource " + source
                ;
    }

    @Override
    public String getType() {

        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getData() {
        return data;
    }

    @Override
    public Object getDataModel() {
        return dataModel;
    }

    @Override
    public String getSummary() {
        return summary;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public void setStateModel(StateModel stateModel) {
        // Only ChatItemModel2 instances are stored; other StateModel types and null are ignored,
        // and the previous value is kept.
        if (stateModel instanceof ChatItemModel2) {
            this.stateModel = (ChatItemModel2)stateModel;
        }
    }

    @Override
    public StateModel getStateModel() {
        return stateModel;
    }

    @Override
    public Object getExtraData() {
        return extraData;
    }

    @Override
    public void setData(String data) {
        this.data = data;
    }

    /**
     * The class implements Cloneable, so super.clone succeeds here and the catch branch is only a
     * fallback.
     */
    public ChatItemModel copy() {
        try {
            return (ChatItemModel)super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }
}
