/*
 * Builds a GET URL for each kind of session list, including the current user's uid where the list
 * belongs to that user, and sends it through one shared request routine. That routine checks the
 * reply and parses the cards. It picks the next cursor and answers the caller's
 * SessionListCallback, wrapped in ThreadSafeCallback. Most lists page by an end_time cursor, while
 * the activity and search lists take a page number and the topped list takes none. The remaining
 * methods only reshape card lists that were already fetched: they split multi-image cards, build
 * theme rows and build group rows.
 */
package cn.fenbedex.talkmoment.home.user;

import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendManager;
import cn.fenbedex.talkmoment.chat.ChatItem;
import cn.fenbedex.talkmoment.chat.data.ChatImageListModel;
import cn.fenbedex.talkmoment.chat.data.ChatItemModel;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;
import cn.fenbedex.talkmoment.group.GroupCardData;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.SessionParser;

/**
 * Session (post) lists of groups and of the current user. Every list answers through
 * SessionListCallback on the main thread: the parsed cards and the cursor for the next page.
 */
public class SessionApi {

    private static final String HOST = "https://chatbot.api.example";

    /**
     * endTime is the cursor to pass back for the following page; onError may get a null message.
     */
    public interface SessionListCallback {
        void onSuccess(ArrayList<RecommendCard> cards, long endTime);

        void onError(String msg);
    }

    /**
     * The holder class is loaded on first use of getInstance, so the single instance is created
     * lazily, and the JVM's class initialisation makes that creation happen once.
     */
    private static final class InstanceHolder {
        static final SessionApi INSTANCE = new SessionApi();
    }

    public static SessionApi getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Static, unlike most list methods, and paged by a page number rather than an end_time cursor.
     */
    public static void getActivitySessions(long page, int activityId, SessionListCallback callback) {
        request(HOST + "/group/activity/session/list?uid=" + AppSettings.getUid() + "&activity_id=" + activityId
                + "&page=" + page, callback);
    }

    public void getGroupSessions(String groupId, long endTime, SessionListCallback callback) {
        request(groupUrl("/converse/group/session/list", groupId, endTime), callback);
    }

    /**
     * extra is added URL-encoded only when given; with null the URL matches the plain group list
     * URL with this path.
     */
    public void getGroupSessionsByPublishedAt(String groupId, long endTime, String extra, SessionListCallback callback) {
        String url = groupUrl("/converse/group/session/list/by/published_at", groupId, endTime);
        if (extra != null) {
            url += "&extra=" + encode(extra);
        }
        request(url, callback);
    }

    public void getGroupSessionsByCreatedAt(String groupId, long endTime, SessionListCallback callback) {
        request(groupUrl("/converse/group/session/list/by/created_at", groupId, endTime), callback);
    }

    public void getGroupHostSessions(String groupId, long endTime, SessionListCallback callback) {
        request(groupUrl("/converse/group/host/session/list", groupId, endTime), callback);
    }

    public void getSelectedGroupSessions(String groupId, long endTime, SessionListCallback callback) {
        request(groupUrl("/converse/group/selected/session/list", groupId, endTime), callback);
    }

    public void getUnauditedGroupSessions(String groupId, long endTime, SessionListCallback callback) {
        request(groupUrl("/converse/group/unaudit/session/list", groupId, endTime), callback);
    }

    /**
     * Takes no cursor, so the topped list comes back as one page.
     */
    public void getToppedSessions(String groupId, SessionListCallback callback) {
        request(HOST + "/converse/group/topped/session/list?uid=" + AppSettings.getUid() + "&group=" + groupId, callback);
    }

    /**
     * The uid sent is the userId argument, not the logged-in user, so another user's likes can be
     * listed.
     */
    public void getLikedSessions(int userId, long endTime, SessionListCallback callback) {
        request(HOST + "/like_center/user/session/like/list?uid=" + userId + "&end_time=" + endTime, callback);
    }

    public void getRandomPostSessions(long endTime, SessionListCallback callback) {
        request(HOST + "/converse/user/random/session/list?uid=" + AppSettings.getUid() + "&end_time=" + endTime, callback);
    }

    public void getDeliveredSessions(long endTime, SessionListCallback callback) {
        request(HOST + "/converse/user/delivered/session/list?uid=" + AppSettings.getUid() + "&end_time=" + endTime, callback);
    }

    public void getCommentedSessions(long endTime, SessionListCallback callback) {
        request(HOST + "/converse/user/commented/session/list?uid=" + AppSettings.getUid() + "&end_time=" + endTime, callback);
    }

    public void getFavoriteSessions(long endTime, SessionListCallback callback) {
        request(HOST + "/like_center/user/favorite/session/list?uid=" + AppSettings.getUid() + "&end_time=" + endTime, callback);
    }

    /**
     * Only the keyword is URL-encoded; pageIndex numbers the pages, as used by SessionFeed's
     * search mode.
     */
    public void searchSessions(String keyword, int pageIndex, SessionListCallback callback, String groupId) {
        request(HOST + "/converse/group/session/search?uid=" + AppSettings.getUid() + "&group=" + groupId
                + "&keywords=" + encode(keyword) + "&page=" + pageIndex, callback);
    }

    /**
     * Cards whose first item is a multi_image become one card per image; image and video cards
     * stay as they are, and other cards are left out.
     */
    public List<RecommendCard> splitMultiImageCards(ArrayList<RecommendCard> cards) {
        // Cards with no message or no items are skipped. Only the first item of a card decides how
        // the card is treated.
        ArrayList<RecommendCard> result = new ArrayList<>();
        for (RecommendCard card : cards) {
            if (card.message == null || card.message.items == null || card.message.items.isEmpty()) {
                continue;
            }
            ChatItemModel item = (ChatItemModel) card.message.items.get(0);
            if ("multi_image".equals(item.type) && item.dataModel instanceof ChatImageListModel) {
                ChatImageListModel images = (ChatImageListModel) item.dataModel;
                for (int i = 0; i < images.getCount(); i++) {
                    // Each part starts from the full image list's raw JSON, but its item list is
                    // then replaced by the single image i. For example, a card holding 3 images
                    // yields 3 cards of one image each, in the original image order.
                    ChatImageListModel single = new ChatImageListModel(images.getRawJson());
                    single.items = new ArrayList<>();
                    single.items.add(images.getItem(i));
                    ChatItemModel imageItem = item.copy();
                    imageItem.type = "image";
                    imageItem.dataModel = single;
                    RecommendCard part = card.copy();
                    // Each part's message keeps just the one image item, so any further items of
                    // the original card are not carried over.
                    part.message.items = new ArrayList<ChatItem>();
                    part.message.items.add(imageItem);
                    result.add(part);
                }
            } else if ("image".equals(item.type) || "video".equals(item.type)
                    || "webview".equals(item.type) || "full_webview".equals(item.type)) {
                result.add(card);
            }
        }
        return result;
    }

    /**
     * One "theme" list item per card, at most limit of the first count cards; each item carries
     * its card as extra data.
     */
    public ArrayList<ChatListModel> buildThemeItems(ArrayList<RecommendCard> cards, int count, int limit) {
        ArrayList<ChatListModel> items = new ArrayList<>();
        // The loop stops at the smallest of count, limit and the list size. For example, with
        // count 10, limit 3 and 2 cards, it builds 2 items.
        for (int i = 0; i < Math.min(count, limit) && i < cards.size(); i++) {
            RecommendCard card = cards.get(i);
            ChatItemModel item = new ChatItemModel();
            item.type = "theme";
            item.id = card.cardId;
            item.time = card.timestamp;
            item.summary = card.summary;
            item.stateModel = card.detail;
            item.extraData = card;
            items.add(new ChatListModel(item));
        }
        return items;
    }

    /**
     * The first displayCount cards as group stream rows.
     */
    public static ArrayList<GroupCardData> toGroupItems(ArrayList<RecommendCard> cards, int displayCount) {
        // The sublist is copied into a new list, so RecommendManager.toGroups does not work on a
        // view of the caller's list.
        ArrayList<RecommendCard> shown = new ArrayList<>(cards.subList(0, Math.min(displayCount, cards.size())));
        return RecommendManager.toGroups(shown);
    }

    private static String groupUrl(String path, String groupId, long endTime) {
        return HOST + path + "?uid=" + AppSettings.getUid() + "&group=" + groupId + "&end_time=" + endTime;
    }

    /**
     * If encoding throws, the text is sent as it is rather than failing the request.
     */
    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    /**
     * A failed request or an error reply gives onError. The next cursor is result.end_time, or the
     * last card's sort value when the reply has none.
     */
    private static void request(String url, SessionListCallback callback) {
        // Every outcome below, success or error, is delivered through this wrapper, never through
        // the caller's callback directly.
        final SessionListCallback target = new ThreadSafeCallback(callback);
        ApiClient.getUncached(url, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String content) {
                // A transport failure and an empty body are both errors; with no exception the
                // message is null.
                if (e != null || content == null) {
                    target.onError(e != null ? e.getMessage() : null);
                    return;
                }
                try {
                    JSONObject json = new JSONObject(content);
                    // A reply without err_no counts as an error, because the default -1 is not 0.
                    if (json.optInt("err_no", -1) != 0) {
                        target.onError(json.optString("err_msg"));
                        return;
                    }
                    ArrayList<RecommendCard> cards = new ArrayList<>();
                    // A reply the parser treats as empty succeeds with no cards instead of
                    // failing.
                    if (!SessionParser.isEmptyResponse(content)) {
                        cards = SessionParser.parseSessions(content);
                    }
                    // The fallback cursor is the last card's sort value, or 0 when there are no
                    // cards. If the last card sorts at 500, a result without end_time gives 500,
                    // while a result with end_time 480 gives 480.
                    long last = cards.isEmpty() ? 0 : cards.get(cards.size() - 1).getSortValue();
                    JSONObject result = json.optJSONObject("result");
                    long endTime = result != null ? result.optLong("end_time", last) : last;
                    target.onSuccess(cards, endTime);
                } catch (Exception ex) {
                    // A JSON or parsing failure is reported through onError, so the caller never
                    // receives a partial list.
                    target.onError(ex.getMessage());
                }
            }
        });
    }
}
