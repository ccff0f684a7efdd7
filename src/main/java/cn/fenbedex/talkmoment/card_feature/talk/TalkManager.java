package cn.fenbedex.talkmoment.card_feature.talk;

import android.content.Context;

import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.talk.private_talk.PrivateTalkView;
import cn.fenbedex.talkmoment.chat.group.GroupInfo;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.lab.chat.WaLabChatModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.LabChatManager;
import unnamed.UserManager;

/**
 * Entry to the talk feature: holds the logged-in user's TalkRoomManager, the unread total of the
 * talk list, and opens private and room talks. Private rooms are type 3, expert (group) rooms
 * type 5, as TalkRoomManager stores them.
 */
public class TalkManager {

    private static final String DEFAULT_BACKGROUND_URL = "http://images.cdn.example/app/talk/talk_room_default_bg.png";
    private static final String EXPERT_ROOM_URL = "https://backend.example/arena/room/expert/get?uid=";
    private static final String EXPERT_MEMBERS_REMOVE_URL = "https://chatbot.api.talkmoment.com/arena/room/expert/members/remove";

    private static TalkManager instance;

    private TalkRoomManager privateTalks;
    private TalkModelListener callback;
    private int unreadCount;
    /**
     * A message waiting for a talk: {"uid": the other user, "url": an image}. It is sent once,
     * when the private talk with that uid opens.
     */
    private JSONObject config;

    private TalkManager() {
        if (AppSettings.isLoggedIn()) {
            initialize();
        }
    }

    public static TalkManager getInstance() {
        if (instance == null) {
            synchronized (TalkManager.class) {
                if (instance == null) {
                    instance = new TalkManager();
                }
            }
        }
        return instance;
    }

    public static String getDefaultBackgroundUrl() {
        return DEFAULT_BACKGROUND_URL;
    }

    /**
     * Starts the rooms of the user now logged in. The list callback, if one was added, moves to
     * the new rooms.
     */
    public void initialize() {
        if (privateTalks != null) {
            privateTalks.release();
        }
        privateTalks = new TalkRoomManager();
        if (callback != null) {
            privateTalks.setListener(callback);
        }
    }

    public void logout() {
        release();
        privateTalks = null;
        unreadCount = 0;
    }

    public void release() {
        if (privateTalks != null) {
            privateTalks.release();
        }
    }

    /**
     * Called when the socket (re)connects: resyncs missed messages.
     */
    public void refreshAll() {
        if (privateTalks != null) {
            privateTalks.onConnected();
        }
    }

    public TalkRoomManager getPrivateTalks() {
        return privateTalks;
    }

    public void addCallback(TalkModelListener callback) {
        this.callback = callback;
        if (privateTalks != null) {
            privateTalks.setListener(callback);
        }
    }

    public void refreshUnread() {
        unreadCount = privateTalks == null ? 0 : privateTalks.getUnreadCount();
    }

    public void reduceUnread(int count) {
        unreadCount = Math.max(0, unreadCount - count);
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void updatePrivateTalk(WaTalkModel talkModel) {
        if (privateTalks != null) {
            privateTalks.updateRoom(talkModel);
        }
    }

    public void setConfig(JSONObject config) {
        this.config = config;
    }

    /**
     * Opens the private talk with uid, creating its room when this user has none yet. Both users
     * derive the same room id, "private_" + smaller uid + "_" + larger uid.
     */
    public void openPrivateTalk(Context context, int uid, String name, String avatar) {
        if (privateTalks == null) {
            UserManager.getInstance().showLogin();
            return;
        }
        int myUid = AppSettings.getUid();
        String roomId = "private_" + Math.min(uid, myUid) + "_" + Math.max(uid, myUid);
        WaTalkModel talkModel = privateTalks.findRoom(roomId);
        if (talkModel == null) {
            talkModel = new WaTalkModel();
            talkModel.mRoomId = roomId;
            talkModel.mType = 3;
            talkModel.mName = name;
            talkModel.mAvatar = avatar;
            talkModel.mHost = String.valueOf(myUid);
            talkModel.mMembers = new JSONArray().put(uid).put(myUid).toString();
            talkModel.mBackground = getDefaultBackgroundUrl();
            talkModel.mCreateTime = System.currentTimeMillis();
            talkModel.initHelper();
            privateTalks.addRoom(talkModel);
        }
        showTalk(context, talkModel);

        if (config != null && config.optInt("uid") == uid) {
            String url = config.optString("url");
            config = null;
            PrivateTalkView.sendImageMessage(url, talkModel);
        }
    }

    /**
     * Opens a chat room by its id, adding it with the given title, avatar and members when it is
     * not listed yet. uid, the user opening it, is counted among the members.
     */
    public void openRoomTalk(Context context, String roomId, int uid, String title, String avatar,
                             ArrayList<Integer> members, String desc) {
        if (privateTalks == null) {
            UserManager.getInstance().showLogin();
            return;
        }
        WaTalkModel talkModel = privateTalks.findRoom(roomId);
        if (talkModel == null) {
            JSONArray memberUids = new JSONArray();
            for (Integer member : members) {
                memberUids.put(member);
            }
            if (!members.contains(uid)) {
                memberUids.put(uid);
            }
            talkModel = new WaTalkModel();
            talkModel.mRoomId = roomId;
            talkModel.mType = 5;
            talkModel.mName = title;
            talkModel.mAvatar = avatar;
            talkModel.mDesc = desc;
            talkModel.mMembers = memberUids.toString();
            talkModel.mHost = "-1";
            talkModel.mJoined = true;
            talkModel.mBackground = getDefaultBackgroundUrl();
            talkModel.initHelper();
            privateTalks.addRoom(talkModel);
        }
        showTalk(context, talkModel);
    }

    /**
     * Opens the chat room of a group's room list, adding it from the group's data first.
     */
    public void openGroupTalk(Context context, GroupInfo group) {
        if (privateTalks == null) {
            UserManager.getInstance().showLogin();
            return;
        }
        WaTalkModel talkModel = privateTalks.findRoom(group.getRoomId());
        if (talkModel == null) {
            JSONArray memberUids = new JSONArray();
            JSONArray avatars = new JSONArray();
            WaUserInfoModel host = group.getHost();
            if (host != null) {
                avatars.put(host.getAvatar());
            }
            List<WaUserInfoModel> members = group.getMembers();
            if (members != null) {
                for (WaUserInfoModel member : members) {
                    memberUids.put(member.getUserId());
                    avatars.put(member.getAvatar());
                }
            }
            talkModel = new WaTalkModel();
            talkModel.mRoomId = group.getRoomId();
            talkModel.mType = 5;
            talkModel.mName = group.getName();
            talkModel.mDesc = group.getDescription();
            talkModel.mAvatar = avatars.toString();
            talkModel.mMembers = memberUids.toString();
            talkModel.mHost = host == null ? "-1" : String.valueOf(host.getUserId());
            talkModel.mJoined = group.isJoined();
            talkModel.mBackground = group.getBackground();
            if (talkModel.mBackground == null || talkModel.mBackground.isEmpty()) {
                talkModel.mBackground = getDefaultBackgroundUrl();
            }
            if (group.getGroup() != null) {
                try {
                    talkModel.mExtraData = new JSONObject().put("group", group.getGroup()).toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            talkModel.initHelper();
            privateTalks.addRoom(talkModel);
        }
        showTalk(context, talkModel);
    }

    private void showTalk(Context context, WaTalkModel talkModel) {
        reduceUnread(talkModel.mUnReadNum);
        talkModel.updateReadTime();
        TalkUiManager.getInstance().showView(new PrivateTalkView(context, talkModel));
    }

    /**
     * Gives the expert room with id "expert_" + index: the listed one, else the server's, else
     * null.
     */
    public void fetchExpert(int index, final ResultCallback callback) {
        final String roomId = "expert_" + index;
        if (privateTalks != null) {
            WaTalkModel listed = privateTalks.findRoom(roomId);
            if (listed != null) {
                callback.onResult(listed);
                return;
            }
        }
        ApiClient.get(EXPERT_ROOM_URL + AppSettings.getUid() + "&room=" + roomId, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception error, String body) {
                if (error != null || body == null) {
                    callback.onResult(null);
                    return;
                }
                try {
                    JSONObject root = new JSONObject(body);
                    if (root.optInt("err_no") != 0 || root.isNull("result")) {
                        callback.onResult(null);
                        return;
                    }
                    JSONObject roomJson = root.getJSONObject("result");
                    WaTalkModel talkModel = TalkRoomManager.parseRoom(roomJson, new WaTalkModel());
                    talkModel.mExtraData = roomJson.toString();
                    talkModel.mType = 5;
                    talkModel.mRoomId = roomId;
                    talkModel.initHelper();
                    callback.onResult(talkModel);
                } catch (JSONException e) {
                    callback.onResult(null);
                }
            }
        });
    }

    /**
     * Removes a private talk and its stored messages from this device.
     */
    public void deleteChat(WaTalkModel talkModel, ResultCallback<String> callback) {
        if (privateTalks == null) {
            callback.onResult("not logged in");
            return;
        }
        privateTalks.removeRoom(talkModel);
        callback.onResult(null);
    }

    /**
     * Takes this user out of a chat room's members, then drops the room from the list. The
     * callback gets null on success, else the error text.
     */
    public void leaveRoom(Context context, final WaTalkModel talkModel, final ResultCallback<String> callback) {
        JSONObject args = new JSONObject();
        try {
            args.put("room", talkModel.mRoomId);
            args.put("members", new JSONArray().put(AppSettings.getUid()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.post(EXPERT_MEMBERS_REMOVE_URL, args.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception error, String body) {
                if (error != null || body == null) {
                    callback.onResult(error == null ? "network error" : error.getMessage());
                    return;
                }
                JSONObject root;
                try {
                    root = new JSONObject(body);
                } catch (JSONException e) {
                    callback.onResult(e.getMessage());
                    return;
                }
                if (root.optInt("err_no") != 0) {
                    callback.onResult(root.optString("err_msg"));
                    return;
                }
                if (privateTalks != null) {
                    privateTalks.removeRoom(talkModel);
                }
                callback.onResult(null);
            }
        });
    }

    /**
     * Asks the chat server to withdraw one of this user's messages. The callback gets null once
     * the request is sent; the room list learns of it through "message_withdrew".
     */
    public static void withdrawMessage(ChatListModel model, ErrorCallback callback) {
        if (!(model.getModel() instanceof WaLabChatModel)) {
            callback.onError(new IllegalArgumentException("not a talk message"));
            return;
        }
        WaLabChatModel message = (WaLabChatModel) model.getModel();
        JSONObject args = new JSONObject();
        try {
            args.put("room", message.mRoom);
            args.put("msg_id", message.mMessageId);
            args.put("from", "userbot_" + AppSettings.getUid());
        } catch (JSONException e) {
            callback.onError(e);
            return;
        }
        LabChatManager.getInstance().emit("withdraw", args);
        callback.onError(null);
    }
}
