/*
 * Contract for one renderable unit of a chat message: its type, raw data and parsed model,
 * summary, time, state model, and an update hook.
 */
package cn.fenbedex.talkmoment.chat;

import cn.fenbedex.talkmoment.chat.list.StateModel;

/**
 * 聊天消息单元
 */
public interface ChatItem {
    String getType();
    void setType(String type);

    String getData();

    Object getDataModel();

    String getSummary();
    void setData(String data);

    Object getExtraData();

    long getTime();

    Object getModel();

    /** 对话状态值 */
    StateModel getStateModel();
    void setStateModel(StateModel model);

    void update();
}
