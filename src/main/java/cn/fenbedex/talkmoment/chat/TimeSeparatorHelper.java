package cn.fenbedex.talkmoment.chat;

import cn.fenbedex.corelib.core.utils.DateUtils;
import cn.fenbedex.talkmoment.chat.data.ChatItemModel;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for managing time separators in chat lists.
 * <p>
 * This helper inserts time separators when there are gaps of more
 * than one minute between messages. The time separators are added as
 * "new_line" items.
 * <p>
 * The class keeps the timestamps at the front and the back of the list to
 * handle incremental updates when new messages are inserted at the beginning or
 * end of the list.
 */
public class TimeSeparatorHelper {

    /**
     * Timestamp kept for the front of the list.
     */
    private long frontTime;

    /**
     * Timestamp kept for the back of the list.
     */
    private long backTime;

    /**
     * Inserts time separators into a chat list.
     *
     * @param list      The chat list to process
     * @param isForward Whether this is a forward insertion (true) or backward insertion (false)
     * @return A new list with time separators inserted, or the given list if it is null or empty
     */
    public ArrayList<ChatListModel> insertTimeSeparators(ArrayList<ChatListModel> list, boolean isForward) {
        // Null or empty input is returned as is, and neither kept timestamp changes.
        if (list == null || list.isEmpty()) {
            return list;
        }

        // The loop walks a copy, and the caller's list is never changed.
        ArrayList<ChatListModel> tempList = new ArrayList<>(list);

        ArrayList<ChatListModel> resultList = new ArrayList<>();
        int count = 0;
        long recordFrontTime = 0;
        long tempTime = 0;

        for (ChatListModel chatListModel : tempList) {
            count++;

            // On an append, the first new message is compared with the old last message
            // (backTime), so a gap across the join gets a separator.
            if (count == 1) {
                recordFrontTime = chatListModel.getTime();
                if (!isForward) {
                    tempTime = backTime;
                }
            }

            // The separator goes before the message and carries the message's own time. A previous
            // time of 0 means there is nothing to compare with, so no separator is added.
            addTimeSeparator(resultList, tempTime, chatListModel, false);

            tempTime = chatListModel.getTime();
            resultList.add(chatListModel);

            // On a prepend, the block's last message is compared with the old first message
            // (frontTime). The separator that follows it carries the old front's time.
            if (count == tempList.size() && isForward) {
                addTimeSeparator(resultList, frontTime, chatListModel, true);
            }
        }

        // A prepend moves the front to the block's first time, and an append moves the back to the
        // block's last time.
        if (isForward) {
            frontTime = recordFrontTime;
        } else {
            backTime = tempTime;
        }

        // The first call after construction or reset sets both ends. For example, appending
        // messages at 1000..5000 ms gives frontTime 1000 and backTime 5000.
        if (frontTime == 0) {
            frontTime = recordFrontTime;
        }

        if (backTime == 0) {
            backTime = tempTime;
        }

        return resultList;
    }

    /**
     * Clears both ends, so the next call adds no separator against earlier content.
     */
    public void reset() {
        frontTime = 0;
        backTime = 0;
    }

    public ArrayList<ChatListModel> prependTimeSeparators(ArrayList<ChatListModel> list) {
        return insertTimeSeparators(list, true);
    }

    public ArrayList<ChatListModel> appendTimeSeparators(ArrayList<ChatListModel> list) {
        return insertTimeSeparators(list, false);
    }

    /**
     * Conditionally adds a time separator between message groups.
     * <p>
     * A separator is added when:
     * - The previous time is valid (not 0)
     * - The time difference is more than one minute
     *
     * @param list      The list to add the separator to
     * @param preTime   Previous timestamp for comparison
     * @param model     The chat message model
     * @param isForward Whether the separator takes the previous timestamp (true) or the model's timestamp (false)
     */
    private void addTimeSeparator(List<ChatListModel> list, long preTime, ChatListModel model, boolean isForward) {
        if (preTime != 0 && !isWithinOneMinute(model.getTime(), preTime)) {
            ChatItemModel timeModel = new ChatItemModel();
            timeModel.type = "new_line";
            if (isForward) {
                timeModel.time = preTime;
                timeModel.data = DateUtils.formatTime(preTime);
            } else {
                timeModel.time = model.getTime();
                timeModel.data = DateUtils.formatTime(model.getTime());
            }
            list.add(new ChatListModel(timeModel));
        }
    }

    /**
     * This is an inclusive check on the absolute difference in milliseconds: 60000 ms apart counts
     * as within, and 60001 does not.
     */
    private boolean isWithinOneMinute(long time, long base) {
        return Math.abs(time - base) <= 1000 * 60;
    }
}
