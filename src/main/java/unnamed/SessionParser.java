/*
 * Turns a JSON session-list response into RecommendCard objects. parseSessions walks
 * result.sessions and hands each entry to parseSession, which creates a new card and delegates to
 * fillSession. fillSession reads the theme, comments, counters, people, groups and danmus into
 * that card, using buildChatMessage for the main message and parseComment for each comment.
 * isEmptyResponse lets a caller check err_no and the presence of result.sessions before parsing,
 * and requestRelatedGroups builds a query and passes it to ApiClient.get.
 */
package unnamed;

import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendSource;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaUserModel;
import cn.fenbedex.talkmoment.chat.ChatDataFactory;
import cn.fenbedex.talkmoment.chat.ChatItem;
import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.chat.ChatPayload;
import cn.fenbedex.talkmoment.chat.MessageUtils;
import cn.fenbedex.talkmoment.chat.data.ChatCardModel;
import cn.fenbedex.talkmoment.chat.data.ChatItemModel2;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.danmu.DanmuData;
import cn.fenbedex.talkmoment.danmu.DanmuMenuManager;
import cn.fenbedex.talkmoment.danmu.DanmuPosition;
import cn.fenbedex.talkmoment.framework.yang.json.JsonHelper;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.GroupStatus;
import cn.fenbedex.talkmoment.lab.chat.WaLabChatModel;
import cn.fenbedex.corelib.core.utils.TextUtils2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionParser {

    /**
     * A missing result or sessions key throws before the loop, so the list comes back empty. An
     * element that is not an object stops the loop but keeps the cards already collected. Null
     * cards are dropped, so the list can be shorter than the array.
     */
    public static ArrayList<RecommendCard> parseSessions(String response) {
        ArrayList<RecommendCard> list = new ArrayList<>();

        try {
            JSONObject json = new JSONObject(response);
            JSONArray jsonArray = json.getJSONObject("result")
                    .getJSONArray("sessions");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                RecommendCard recommendCard = parseSession(object);
                if (null != recommendCard) {
                    list.add(recommendCard);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Any failed check counts as empty: blank input, an err_no other than 0 (a missing err_no
     * defaults to -1), a null or non-object result, a missing or null sessions key, or text that
     * is not a JSON object. The number of sessions is not checked, so an empty sessions array
     * returns false.
     */
    public static boolean isEmptyResponse(String response) {
        if (StringUtils.isEmpty(response)) {
            return true;
        }

        try {
            JSONObject json = new JSONObject(response);
            if (json.optInt("err_no", -1) != 0) {
                return true;
            }

            if (json.isNull("result")) {
                return true;
            }

            JSONObject result = json.optJSONObject("result");
            if (result == null || result.isNull("sessions")) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();

            return true;
        }

        return false;
    }

    public static RecommendCard parseSession(JSONObject object) {
        return parseSessionOpt(object,false);
    }

    /**
     * A new card is always created here, so the reuse paths in fillSession (clearing labels,
     * keeping an existing detail) matter only when fillSession is called directly with an existing
     * card.
     */
    public static RecommendCard parseSessionOpt(JSONObject object,boolean isDel) {

        RecommendCard recommendCard = new RecommendCard();

        return fillSession(object,isDel,recommendCard);
    }

    /**
     * Fills recommendCard in place and returns it. It returns null when the session is rejected: a
     * missing theme or comments key, a theme with no answer text, an answer item in the message,
     * or a JSON error in comments, sources or danmus. Fields such as labels and message may
     * already be written when null comes back.
     */
    public static RecommendCard fillSession(JSONObject object,boolean isDel,RecommendCard recommendCard) {
        // Clearing first lets a reused card be refilled without keeping comments from an earlier
        // fill.
        recommendCard.labels.clear();
        try {
            // getJSONObject and getJSONArray throw when the key is missing, so a session without
            // theme or comments ends in the catch below and returns null.
            JSONObject themeObject = object.getJSONObject("theme");

            JSONArray commentsObject = object.getJSONArray("comments");

            boolean selected = false;

            if (object.has("like")) {
                selected = object.getBoolean("like");
            }

            String content = object.toString();

            JSONArray topics = new JSONArray();

            if (object.has("other_topics")) {
                topics = object.optJSONArray("other_topics");
            }

            // optLong gives 0 when the key is missing. Example: with created_at 1700 and no
            // timestamp, sequence is 1700; with neither key, sequence stays 0 and the card
            // timestamp falls back to the theme's created_at.
            long sequence = object.optLong("timestamp");

            if (!object.has("timestamp")) {
                // 没有 "timestamp" 时使用 "created_at"
                sequence = object.optLong("created_at");
            }

            String subtitle = object.optString("subroot_topic");

            JSONArray subtitles = object.optJSONArray("subroot_topics");

            boolean topicFlag = false;
            if (object.has("topic_followable")) {
                topicFlag = object.getBoolean("topic_followable");
            }

            // Defaults of 0 and false let a session without theme_status still fill the detail
            // below with zeros.
            long likes = 0;
            long expand = 0;
            long hot = 0;
            long danmus = 0;
            long snaps = 0;
            long pops = 0;
            boolean liked = false;
            boolean followed = false;
            JSONObject status = null;

            // The theme_status keys go into detail setters with other names: liked to setSelected,
            // likes to setStartTime, favorites to setLastActiveTime, pop_score to setOwnerId,
            // favorited to setMuted, comments to setReadTime, danmus to setEndTime, forwards to
            // setDuration.
            status = object.optJSONObject("theme_status");
            if (status != null) {
                liked = status.optBoolean("liked");
                likes = status.optLong("likes");
                danmus = status.optLong("danmus");
                snaps = status.optLong("forwards");
                hot = status.optLong("favorites");
                followed = status.optBoolean("favorited");
                expand = status.optLong("comments");
                pops = status.optLong("pop_score");
            }

            // The message is built from the theme object, not the whole session; selected comes
            // from the session's own like flag.
            ChatMessage chatMessage = buildChatMessage(themeObject, topicFlag, subtitle, content, likes, selected,isDel);

            MessageUtils.attachSenderToGroup(chatMessage);

            // A message without answer text is not attached; for a new card message then stays
            // null, and the null check below rejects the session after its comments are parsed.
            if (!TextUtils2.isEmpty(chatMessage.text)) {
                chatMessage.sequence = sequence;
                recommendCard.message = chatMessage;
                recommendCard.cardId = themeObject.optLong("lego_id");
            }

            // expired is true when any item has type group_notification; the moment_status check
            // further down can also set it to true.
            boolean isFind = false;
            if (chatMessage.items != null) {
                for (ChatItem item : chatMessage.items) {
                    if ("group_notification".equals(item.getType())) {
                        isFind = true;
                    }
                }
            }
            recommendCard.expired = isFind;

            // optString also turns an author object into its JSON text, which JsonHelper then maps
            // into WaUserInfoModel.
            String infoString = object.optString("author");
            if (!StringUtils.isEmpty(infoString)) {
                chatMessage.userInfo = JsonHelper.fromJson(WaUserInfoModel.class, infoString);
            }

            // A comment with no payloads is skipped rather than failing the whole session.
            for (int i = 0; i < commentsObject.length(); i++) {
                JSONObject comment = commentsObject.getJSONObject(i);
                ReplyComment replyComment = SessionParser.parseComment(comment);
                if (null != replyComment) {
                    recommendCard.labels.add(replyComment);
                }
            }

            recommendCard.contextArray = object.optJSONArray("jump_groups");

            recommendCard.extra = object.optJSONObject("banner");

            if (null == recommendCard.message) {
                return null;
            }

            ArrayList<ChatItem> dataSet = new ArrayList<>();
            String summary = "";
            boolean needShield = false;
            dataSet.addAll(recommendCard.message.items);
            // 摘要取自第一项；含 "answer" 项的会话被屏蔽
            for (ChatItem item : dataSet) {
                // Always the first item, so the summary comes from item 0 only. Once summary is
                // non-empty it is not reassigned.
                ChatItem chatItem = dataSet.get(0);
                if (summary != null && summary.length() == 0) {
                    if ("text".equals(chatItem.getType())) {
                        summary = chatItem.getSummary();
                    } else if ("news".equals(chatItem.getType())) {
                        // For a news item, the data model is cast to ChatCardModel and its title
                        // becomes the summary.
                        summary = ((ChatCardModel) chatItem.getDataModel()).title;
                    }
                }
                if (summary == null) {
                    summary = "";
                }
                // Example: items [text, image, answer] take the summary from the text item on the
                // first pass, then the third pass finds answer and the session is dropped by
                // returning null.
                if (item.getType().equals("answer")) {
                    needShield = true;
                    break;
                }
            }
            if (needShield) {
                return null;
            }


            // Actor keys map as: uid to setSourceType, name to setSourceTitle, avatar to
            // setSourceUrl, action_type to setSourceCount. Without actors an empty list, not null,
            // is stored.
            ArrayList<RecommendSource> list = new ArrayList<RecommendSource>();
            JSONArray actorsJsonArray = object.optJSONArray("actors");
            if (actorsJsonArray != null) {
                for (int i = 0; i < actorsJsonArray.length(); i++) {
                    JSONObject actorsJsonObject = (JSONObject) actorsJsonArray.get(i);
                    int uid = actorsJsonObject.optInt("uid");
                    String avatar = actorsJsonObject.optString("name");
                    String url = actorsJsonObject.optString("avatar");
                    int rootCount = actorsJsonObject.optInt("action_type");
                    RecommendSource recommendCardSource = new RecommendSource();
                    recommendCardSource.setSourceType(uid);
                    recommendCardSource.setSourceTitle(avatar);
                    recommendCardSource.setSourceUrl(url);
                    recommendCardSource.setSourceCount(rootCount);
                    list.add(recommendCardSource);
                }
            }
            recommendCard.sources = list;
            recommendCard.rawJson = object.optJSONObject("member_group");


            // Author keys go into detail setters with other names: uid to setUnreadCount, name to
            // setTitle, level to setType, avatar to setSign, avatar_widget to setRemark. Without
            // an author object, type stays 1, title stays null, and remark and sign stay empty.
            JSONObject author = null;
            int type = 1;
            String up = null;
            String down = "";
            String sign = "";
            int unread = 0;
            if (object.has("author")) {
                author = object.optJSONObject("author");
                if (null != author) {
                    unread = author.optInt("uid");
                    up = author.optString("name");
                    type = author.optInt("level");
                    sign = author.optString("avatar");
                    down = author.optString("avatar_widget");
                }
            }

            JSONObject group = null;
            // A blank FansGroup is set on the detail even without from_group; FansGroupManager
            // fills it only when from_group is an object.
            FansGroup fansGroup = new FansGroup();
            group = object.optJSONObject("from_group");
            if (group != null) {
                FansGroupManager.fillGroupInfo(group, fansGroup);
            }

            JSONObject roleObj = null;
            // The GroupStatus is stored even when empty, but flagged changes only when
            // group_status exists, so a reused card keeps its earlier flag otherwise.
            GroupStatus roleInfo = new GroupStatus();
            roleObj = object.optJSONObject("group_status");
            if (roleObj != null) {
                roleInfo.setToppedAt(roleObj.optLong("topped_at"));
                roleInfo.setSelectedAt(roleObj.optLong("selected_at"));
                roleInfo.setPublish(roleObj.optLong("publish"));
                roleInfo.setUnaudit(roleObj.optBoolean("unaudit"));
                roleInfo.setPublishedAt(roleObj.optLong("published_at"));
                recommendCard.flagged = roleInfo.isFlagged();
            }

            JSONObject senderObj = null;
            // creator becomes the detail's sender and auditor its receiver; a missing object
            // leaves that WaUserModel with default fields.
            WaUserModel sender = new WaUserModel();
            senderObj = object.optJSONObject("creator");
            if (senderObj != null) {
                sender.mName = senderObj.optString("name");
                sender.mAvatar = senderObj.optString("avatar");
                sender.mUid = senderObj.optInt("uid");
            }

            JSONObject momentObj = null;
            // Any moment_status object marks the card expired whatever the group_notification
            // check found, and its name becomes the card's link.
            momentObj = object.optJSONObject("moment_status");
            if (momentObj != null) {
                recommendCard.expired = true;
                recommendCard.link = momentObj.optString("name");
            }

            JSONObject rcvObj = null;
            WaUserModel receiver = new WaUserModel();
            rcvObj = object.optJSONObject("auditor");
            if (rcvObj != null) {
                receiver.mName = rcvObj.optString("name");
                receiver.mAvatar = rcvObj.optString("avatar");
                receiver.mUid = rcvObj.optInt("uid");
            }

            JSONArray sourcesJsonArray = object.optJSONArray("sources");

            ArrayList<FansGroup> arrayList = new ArrayList<FansGroup>();

            // Each source is read through its group object, and entries without one are skipped.
            // The raw sources array, skipped entries included, is also kept on the detail as extra
            // data.
            for (int i = 0; sourcesJsonArray != null && i < sourcesJsonArray.length(); i++) {
                // A source element that is not an object throws JSONException and rejects the
                // whole session.
                JSONObject sourceJsonObject = sourcesJsonArray.getJSONObject(i).optJSONObject("group");
                if (sourceJsonObject == null) {
                    continue;
                }

                FansGroup citationFansGroup = new FansGroup();
                citationFansGroup.name = sourceJsonObject.optString("name");
                citationFansGroup.background = sourceJsonObject.optString("background");
                citationFansGroup.avatar = sourceJsonObject.optString("avatar");
                citationFansGroup.groupId = sourceJsonObject.optString("group");
                arrayList.add(citationFansGroup);
            }


            // An existing detail on the card is reused and overwritten, so only fields that none
            // of these setters touch keep their old values.
            ChatItemModel2 detail = new ChatItemModel2();
            if (recommendCard.detail != null) {
                detail = recommendCard.detail;
            }
            detail.setSelected(liked);
            detail.setStartTime(likes);
            detail.setLastActiveTime(hot);
            detail.setOwnerId(pops);
            detail.setMuted(followed);
            detail.setReadTime(expand);
            detail.setEndTime(danmus);
            detail.setDuration(snaps);
            detail.setUnreadCount(unread);
            detail.setTitle(up);
            detail.setRemark(down);
            detail.setType(type);
            detail.setSign(sign);
            // The subtitle is the group read from the theme's other field, carried over through
            // chatMessage.tag.
            detail.setSubtitle(chatMessage.tag);
            detail.setFansGroup(fansGroup);
            detail.setRoleInfo(roleInfo);
            detail.setSender(sender);
            detail.setReceiver(receiver);
            detail.setFansGroups(arrayList);
            detail.setExtraData(sourcesJsonArray);

            if (0 == sequence) {
                recommendCard.timestamp = themeObject.optLong("created_at");
            } else {
                recommendCard.timestamp = sequence;
            }
            recommendCard.detail = detail;
            // title holds the theme's created_at as text, and asker holds the whole session JSON.
            recommendCard.title = themeObject.optString("created_at");
            recommendCard.asker = object.toString();
            recommendCard.summary = summary;


            //创建弹幕集合
            JSONArray danmusJSONArray = object.optJSONArray("danmus");

            // A malformed danmu or position, such as a non-object element or extras that are not
            // JSON object text, throws JSONException and rejects the entire session, not just that
            // danmu.
            ArrayList<DanmuData> danmuDataList = new ArrayList<>();
            for (int i = 0; danmusJSONArray != null && i < danmusJSONArray.length(); i++) {
                JSONObject danmuJsonObject = danmusJSONArray.getJSONObject(i);

                DanmuData danmuData = new DanmuData();
                danmuData.id = danmuJsonObject.optInt("did");
                danmuData.extra = danmuJsonObject.optInt("uid");
                danmuData.timestamp = danmuJsonObject.optLong("created_at");
                danmuData.legoId = danmuJsonObject.optInt("lego_id");
                danmuData.text = danmuJsonObject.optString("text");
                danmuData.foreground = danmuJsonObject.optInt("foreground");
                danmuData.background = danmuJsonObject.optInt("background");
                danmuData.bubble = danmuJsonObject.optInt("bubble");
                danmuData.animation = danmuJsonObject.optInt("animation");

                JSONArray danmuPositionsJSONArray = danmuJsonObject.optJSONArray("positions");
                ArrayList<DanmuPosition> danmuPositionList = new ArrayList<>();
                for (int j = 0; danmuPositionsJSONArray != null && j < danmuPositionsJSONArray.length(); j++) {
                    JSONObject danmuPositionJSONObject = danmuPositionsJSONArray.getJSONObject(j);

                    String extras = danmuPositionJSONObject.optString("extras");
                    DanmuPosition danmuPosition = new DanmuPosition();

                    danmuPosition.anchor = danmuPositionJSONObject.optString("anchor");
                    // A corner-anchored position only passes its style to danmuData through
                    // DanmuMenuManager and is not added to the position list; every other anchor
                    // needs extras holding JSON object text.
                    if ("corner".equals(danmuPosition.anchor)) {
                        DanmuMenuManager.parseStyle(danmuData,danmuPositionJSONObject);
                    } else {
                        JSONObject anchorJSONObject = new JSONObject(extras);
                        danmuPosition.src = anchorJSONObject.optString("src");
                        danmuPosition.frame = anchorJSONObject.optString("frame");
                        danmuPosition.frameIndex = anchorJSONObject.optInt("frameIndex");
                        danmuPosition.x = danmuPositionJSONObject.optInt("x");
                        danmuPosition.y = danmuPositionJSONObject.optInt("y");
                        // When x_ratio or y_ratio is missing it becomes NaN, because optDouble
                        // defaults to NaN, while missing x and y become 0.
                        danmuPosition.xRatio = (float) danmuPositionJSONObject.optDouble("x_ratio");
                        danmuPosition.yRatio = (float) danmuPositionJSONObject.optDouble("y_ratio");
                        danmuPositionList.add(danmuPosition);
                    }
                }

                danmuData.positions = danmuPositionList;
                danmuDataList.add(danmuData);
            }

            recommendCard.danmus = danmuDataList;

            return recommendCard;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the main message from the theme object: lego_id to sortTime, answer to text, brick_id
     * to sessionId, likes to groupId, from to title, created_at to topicId, and subTitles to
     * subtitle.
     */
    private static ChatMessage buildChatMessage(JSONObject object, boolean topicsFlag, String subTitles,
                                                String contents, long likes, boolean selected,boolean isDel) {

        ChatMessage chatMessage = new ChatMessage();

        chatMessage.deleted = isDel;

        chatMessage.sortTime = object.optLong("lego_id");

        chatMessage.text = object.optString("answer");

        chatMessage.sessionId = object.optLong("brick_id");

        chatMessage.groupId = object.optLong("likes");

        chatMessage.subtitle = subTitles;

        // selected is set to true on every message; the caller's like flag reaches only
        // ChatDataFactory.createModel.
        chatMessage.selected = true;

        chatMessage.title = object.optString("from");

        // msg_total is passed to createModel as the reply count.
        long replays = object.optLong("msg_total");

        if (object.has("created_at")) {
            chatMessage.topicId = object.optLong("created_at", 0);
        }
        // isNull is true for a missing key as well, so an absent other is skipped. An object value
        // also works, because optString turns it back into text. A malformed other is logged and
        // ignored, leaving tag and pinned at their defaults, so it does not reject the session.
        if (!object.isNull("other")) {
            try {
                JSONObject otherDict = new JSONObject(object.optString("other"));
                if (otherDict != null) {
                    int publish = otherDict.optInt("publish", -1);
                    String group = otherDict.optString("group");
                    boolean unaudit = otherDict.optBoolean("random_deliver", false);
                    // group becomes the tag and random_deliver, false by default, becomes pinned.
                    chatMessage.tag = group;
                    chatMessage.pinned = unaudit;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // createModel runs after title and tag are set, and buildItems is called last, after every
        // field is filled; fillSession reads chatMessage.items afterwards for its
        // group_notification and answer checks.
        chatMessage.state = ChatDataFactory.createModel(chatMessage.title,
                chatMessage, replays, likes, selected);
        // time records when the message was parsed, not a value from the response.
        chatMessage.time = System.currentTimeMillis();
        chatMessage.buildItems();
        return chatMessage;
    }

    /**
     * Returns null when the answer text gives no payloads. A single payload is also kept as the
     * comment's message, while several payloads go only into replies and leave message unset.
     * msg_id goes to createdTime, created_at to sendTime, likes to readTime and liked to hidden. A
     * missing refer_author or author yields a null that is passed to the WaUserInfoModel
     * constructor.
     */
    private static ReplyComment parseComment(JSONObject object) {
        long likes = object.optLong("likes");
        boolean hidden = object.optBoolean("liked");

        ReplyComment replyComment = new ReplyComment();
        ArrayList<ChatPayload> list = MessageUtils.parseMessages(object.optString("answer"), true);
        if (null != list && !list.isEmpty()) {
            if (list.size() == 1) {
                replyComment.message = list.get(0);
                replyComment.replies.add(new ChatListModel(new WaLabChatModel(replyComment.message)));
            } else {
                for (ChatPayload payload : list) {
                    replyComment.replies.add(new ChatListModel(new WaLabChatModel(payload)));
                }
            }
        } else {
            return null;
        }

        replyComment.createdTime = object.optLong("msg_id");
        replyComment.replyTo = new WaUserInfoModel(object.optJSONObject("refer_author"));
        replyComment.sendTime = object.optLong("created_at");
        replyComment.readTime = likes;
        replyComment.hidden = hidden;

        replyComment.author = new WaUserInfoModel(object.optJSONObject("author"));

        return replyComment;
    }


    /**
     * Sends a GET for at most four related groups, with the current uid, the encoded question and
     * lastReadTime sent as lego_id; the result reaches the caller only through callback.
     */
    public static void requestRelatedGroups(String question, long lastReadTime, ApiClient.ResultCallback callback) {
        String url = "https://api.chatbot.example/group/related/list?uid=" + AppSettings.getUid() + "&text=" + encodeQuery(question)
                + "&limit=4&lego_id=" + lastReadTime;
        ApiClient.get(url, callback);
    }

    /**
     * String.valueOf turns a null question into the text null before encoding. Example: "a b"
     * encodes to "a+b". The JVM always supports UTF-8, so the IllegalStateException branch is not
     * expected to run.
     */
    private static String encodeQuery(String text) {
        try {
            return URLEncoder.encode(String.valueOf(text), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }


}
