/*
 * Builds a ChatItemModel2 with lastSeenTime from visit and startTime from join. A non-null chat
 * overrides startTime with groupId and fills legoId and joinTime from sortTime, lastTime from
 * sessionId, chatId from topicId, subtitle from tag, and selected from read.
 */
package cn.fenbedex.talkmoment.chat;

import cn.fenbedex.talkmoment.chat.data.ChatItemModel2;

public class ChatDataFactory {

    public static ChatItemModel2 createModel(String data, ChatMessage chat, long visit, long join, boolean read) {
        ChatItemModel2 dataModel = new ChatItemModel2();

        dataModel.setLastSeenTime(visit);
        dataModel.setStartTime(join);

        if (chat != null) {
            dataModel.setStartTime(chat.groupId);
            dataModel.setLegoId(chat.sortTime);
            dataModel.setJoinTime(chat.sortTime);
            dataModel.setLastTime(chat.sessionId);

            dataModel.setSelected(read);
            dataModel.setChatId(chat.topicId);
            dataModel.setSubtitle(chat.tag);
        }

        return dataModel;
    }
}
