/*
 * Holds one conversation entry in public fields and turns its raw text into a list of renderable
 * ChatItemModel items. buildItems parses text, queues caching for web-url video sources, folds the
 * first image item into a news item that lacks a cover, and stamps every item with this message's
 * sortTime, fromUser and one shared state object. Sorting and getTime use the time field.
 */
package cn.fenbedex.talkmoment.chat;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.chat.data.ChatImageListModel;
import cn.fenbedex.talkmoment.chat.data.ChatItemModel;
import cn.fenbedex.talkmoment.chat.data.ChatItemModel2;
import cn.fenbedex.talkmoment.chat.data.FireworksWebViewModel;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.media.MediaUrlCache;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.SortableItem;

/**
 * 会话项
 */
public class ChatMessage implements SortableItem, Cloneable {

    /**
     * Returned by both getTime and getSortValue, so this field, not sortTime, sets the sort order.
     */
    public long time;

    /** 消息内容 */
    public String text;

    public String title;
    public String subtitle;

    public String tag;
    public boolean pinned;

    public boolean fromUser;

    public boolean anonymous;

    public long topicId;

    public long sequence;

    public ArrayList<ChatItem> items;

    public long sortTime = 0;
    public long sessionId = 0;
    public long groupId = 0;

    public boolean selected = false;

    public int position = 0;

    public String extraJson = "";

    public String mark = "*";

    public String source = "";

    public boolean deleted;

    public boolean visible = false;

    public WaUserInfoModel userInfo;

    /**
     * One instance shared by every item buildItems creates; buildItems overwrites its legoId with
     * sortTime and its startTime with groupId.
     */
    public ChatItemModel2 state = new ChatItemModel2();

    /**
     * Delegates to copy, a shallow Object.clone, so items, state and userInfo are shared with the
     * copy.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * Rebuilds items from text on each call, replacing any earlier list; the cover step and
     * per-item stamping run only when parsing produced at least one item.
     */
    public void buildItems() {
        items = new ArrayList<ChatItem>();

        ArrayList<ChatPayload> payload = MessageUtils.parseAndMergeNews(text);

        ArrayList<ChatItem> list = new ArrayList<ChatItem>();
        for (int i = 0; i < payload.size(); i++) {
            final ChatItemModel item = new ChatItemModel(payload.get(i));

            list.add(item);

            if ("video".equals(item.getType())) {
                // Inspected inside a try so a data model of another class or a null field is
                // swallowed without stopping the loop.
                try {
                    final FireworksWebViewModel webModel = (FireworksWebViewModel)item.getDataModel();

                    if (webModel.mType.equals("web_url")) {
                            // Caching is posted to TalkUiManager rather than run here; the task
                            // reads this message's sortTime when it runs, not when it is posted.
                            TalkUiManager.getInstance().post(new BaseTask() {
                                @Override
                                public void execute() {
                                    // 缓存视频url
                                    MediaUrlCache.getInstance().findMedia(webModel.mSource,
                                            null,
                                            true,
                                            sortTime);
                                }
                            });
                    }
                    Logger2.log("dbg:" + webModel);
                } catch (Exception e) {
                }
            }
        }

        items.addAll(list);
        if (items.size() != 0) {
            // Runs before stamping so an image item it removes is never stamped; with a single
            // item it returns at once.
            setCoverFromImage();

            for (int i=0;i<items.size();i++) {
                ChatItemModel item = (ChatItemModel) items.get(i);
                item.id = sortTime;
                item.read = this.fromUser;

                // Same values on every pass; all items end up pointing to this one state object.
                state.setLegoId(sortTime);
                state.setStartTime(groupId);
                item.stateModel = state;
            }
        }
    }

    /**
     * 图文没有封面时，取第一张图片项作为封面并移除该图片项
     */
    private void setCoverFromImage() {
        // A single item cannot be both a news item and an image, so there is nothing to merge.
        if (items.size() <= 1) return;

        for (int i = 0; i < items.size(); i++) {
            ChatItemModel item = (ChatItemModel) items.get(i);
            if (item.type.equals("news")) {
                try {
                    JSONObject json = new JSONObject(item.getData());

                    // A news item that already has a cover ends the whole search, so later news
                    // items are left as they are.
                    if (json.optJSONObject("cover_img") != null) break;

                    // Example: [news without cover_img, image] becomes [news whose cover_img.src
                    // is the image's first src]; the image item is removed.
                    for (int j = 0; j < items.size(); j++) {
                        ChatItemModel item2 = (ChatItemModel) items.get(j);

                        if (item2.type.equals("multi_image") ||
                                item2.type.equals("image")) {
                            String image = new ChatImageListModel(item2.getData()).
                                    getSrc(0, true);
                            JSONObject coverImage = new JSONObject();
                            coverImage.put("src", image);

                            json.put("cover_img", coverImage);

                            item.setData(json.toString());

                            // Returning right after removal keeps both loops from running over the
                            // shortened list; at most one cover is filled per call.
                            items.remove(item2);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    // Bad JSON in one news item is logged and the search moves on to the next
                    // item.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public String toString() {
        return text;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public long getSortValue() {
        return time;
    }

    /**
     * Returns null only if Object.clone throws, which cannot happen while the class implements
     * Cloneable.
     */
    public ChatMessage copy() {
        ChatMessage chatMessage = null;
        try {
            chatMessage = (ChatMessage) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return chatMessage;
    }
}
