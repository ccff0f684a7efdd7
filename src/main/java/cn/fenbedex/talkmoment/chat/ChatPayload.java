package cn.fenbedex.talkmoment.chat;

import cn.fenbedex.talkmoment.chat.data.ChatItemModel2;

/** 聊天数据容器 */
public class ChatPayload {
    /** 消息类型 */
    public String type;
    /** 原始数据 */
    public String text;
    /** 模型数据 */
    public Object data;
    /** 摘要 */
    public String summary;
    /** 时间戳 */
    public long time;
    /** 扩展数据 */
    public String extra;
    /** 状态模型 */
    public ChatItemModel2 stateModel;
}
