/*
 * Keeps the in-memory list of private and expert talk rooms for the logged-in user and keeps it in
 * step with the local store, the backend and the chat socket. The constructor loads stored rooms
 * and then subscribes to socket "message" and "message_withdrew" events, which are routed to the
 * matching room's provider or trigger a backend fetch for an unknown room. Offline messages are
 * pulled page by page from a per-user high-water message id kept in two preference stores, one for
 * private and one for expert rooms. Room changes go through addRoom, removeRoom and updateRoom,
 * which notify the single TalkModelListener. The `loaded` flag is set once the stored rooms
 * arrive, and until then onConnected does nothing.
 */
package cn.fenbedex.talkmoment.card_feature.talk;

import android.support.annotation.Nullable;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.SoundPlayer;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonHelper;
import cn.fenbedex.talkmoment.lab.chat.WaLabChatModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.UserProfile;
import unnamed.BaseTalkList;
import io.socket.emitter.Emitter;
import unnamed.ApiClient;
import unnamed.ClickGuard;
import unnamed.LabChatManager;
import cn.fenbedex.corelib.core.Logger2;
import unnamed.PushNotifier;
import unnamed.PreferenceStore;
import unnamed.StringUtils;
import unnamed.UserManager;

public class TalkRoomManager {

    /**
     * Set once loadTalkRooms has received a non-null room list; until then onConnected skips
     * syncing.
     */
    private boolean loaded = false;
    /**
     * Guards syncPrivateMessages against starting a second paging loop while one is running; it is
     * cleared only when a page comes back null or empty.
     */
    private boolean privateSyncing = false;
    /**
     * Same guard as privateSyncing, but for the expert paging loop.
     */
    private boolean expertSyncing = false;
    private boolean paused = false;
    /**
     * Sent as the `limit` query parameter of both offline fetch URLs.
     */
    private final int messagePageSize = 50;

    private TalkModelListener listener;

    /**
     * Replaced wholesale by the stored list in loadTalkRooms, so any reference taken before the
     * stored rooms load points at the old list; iteration elsewhere goes over copies.
     */
    private ArrayList<WaTalkModel> talkModels = new ArrayList<>();
    /**
     * Holds the largest private message id seen so far, default 0, so the next offline fetch
     * starts one past it.
     */
    private PreferenceStore privateMessageIdStore;
    private PreferenceStore expertMessageIdStore;

    public TalkRoomManager() {

        // Both store names are prefixed with the uid, so each account keeps its own high-water
        // mark.
        int persistKey = AppSettings.getUid();

        privateMessageIdStore = new PreferenceStore(WaApplication.appContext,
                persistKey + "_private_talk_message_list_max_message",
                2, 0L);

        expertMessageIdStore = new PreferenceStore(WaApplication.appContext,
                persistKey + "_expert_talk_message_list_max_message",
                2, 0L);

        // The stored rooms load asynchronously, so socket events can arrive before `talkModels` is
        // filled; such messages go through findRoom on whatever list is current.
        loadTalkRooms();

        LabChatManager.getInstance().on("message", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Only the first event argument is used; it is handed unparsed to the
                // LabChatManager parsers.
                Object data = args[0];

                onMessage(data);
            }
        });

        LabChatManager.getInstance().on("message_withdrew", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Object data = args[0];

                onMessageWithdrew(data);
            }
        });

    }


    public void release() {

        // Iterates a copy so that models clearing their listeners cannot disturb the live list.
        for (WaTalkModel model : new ArrayList<>(talkModels)) {
            model.clearListener();
        }

        listener = null;
    }

    /**
     * Handles a live socket message. It drops events with no room id or with a room id outside the
     * private and expert prefixes, and drops events whose first parsed message reports right
     * gravity. Otherwise it adds the message to a known room's provider or fetches an unknown
     * room, then signals the user.
     */
    private void onMessage(Object jsonObject) {

        String roomId = LabChatManager.parseRoom(jsonObject);

        if (StringUtils.isEmpty(roomId)) {
            return;
        }

        // The prefix test here has no underscore, but loadRoom checks "private_" and "expert_", so
        // a room id such as "privateX" passes here and then fetches nothing.
        if (!(roomId.startsWith("private") ||
                roomId.startsWith("expert"))) {
            return;
        }

        ArrayList<WaLabChatModel> messages = LabChatManager.parseMessages(jsonObject);

        if (messages.isEmpty()) {
            return;
        }

        WaTalkModel talkModel = findRoom(roomId);

        // Only the first message of the event is considered, even if several were parsed.
        WaLabChatModel chatModel = messages.get(0);

        if (chatModel.getStateModel().isGravityRight()) {
            return;
        }

        // For an unknown room, the raw event is passed along so loadRoom can attach its first
        // message once the room exists.
        if (talkModel == null) {
            loadRoom(roomId, jsonObject);
        } else {
            BaseTalkList provider = talkModel.getProvider();

            if (provider != null) {
                provider.addMessage(chatModel);
            }
        }


        // Notification and sound run even when the room was unknown and its fetch is still
        // pending.
        PushNotifier.getInstance().notifyMessage();

        TalkUiManager.getInstance().post(new BaseTask() {
            @Override
            public void execute() {
                // The sound call is posted to the UI manager, and any Error it throws, such as a
                // missing active context, is caught and ignored.
                try{
                    SoundPlayer.getInstance().playSoundOrVibrate(TalkUiManager.getInstance().getActiveContext(),100L,null);
                }catch(Error error){
                    // do nothing
                }
            }
        });
    }

    /**
     * Mirrors onMessage for withdrawn messages, with one difference: a withdrawal for a room not
     * in the list is ignored, with no fetch and no notification.
     */
    private void onMessageWithdrew(Object jsonObject) {
        String roomId = LabChatManager.parseRoom(jsonObject);

        if (StringUtils.isEmpty(roomId)) {
            return;
        }

        if (!(roomId.startsWith("private") ||
                roomId.startsWith("expert"))) {
            return;
        }

        ArrayList<WaLabChatModel> messages = LabChatManager.parseMessages(jsonObject);

        if (messages.isEmpty()) {
            return;
        }

        WaTalkModel talkModel = findRoom(roomId);

        WaLabChatModel chatModel = messages.get(0);

        if (chatModel.getStateModel().isGravityRight()) {
            return;
        }

        if (talkModel == null) {
            return;
        } else {
            BaseTalkList provider = talkModel.getProvider();

            if (provider != null) {
                provider.withdrawMessage(chatModel);
            }
        }


        PushNotifier.getInstance().notifyMessage();

        TalkUiManager.getInstance().post(new BaseTask() {
            @Override
            public void execute() {
                try{
                    SoundPlayer.getInstance().playSoundOrVibrate(TalkUiManager.getInstance().getActiveContext(),100L,null);
                }catch(Error error){
                    // do nothing
                }
            }
        });
    }

    /**
     * Fetches one room from the backend by id and adds it to the list. If `message` is non-null,
     * its first parsed message is added to the new room's provider afterwards. Room ids that start
     * with neither "private_" nor "expert_" are ignored, and any network, error-code or JSON
     * failure ends the call silently.
     */
    public void loadRoom(final String room, final Object message) {

        if (room.startsWith("private_")) {

            String url = "https://backend.example/arena/room/private/get?version=02&room=" + room + "&uid=" + AppSettings.getUid();

            ApiClient.get(url, new ApiClient.ResultCallback() {

                @Override
                public void onResult(Exception err, String response) {

                    if (err != null || response == null) {
                        return;
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        // The response must carry err_no 0 and a non-null result; otherwise
                        // nothing is added.
                        if (jsonObject.getInt("err_no") != 0 ||
                                jsonObject.isNull("result")) {
                            return;
                        }

                        final WaTalkModel talkModel = parseRoom(jsonObject.getJSONObject("result"), new WaTalkModel());

                        // When the parsed room lacks a name or avatar, they are taken from the
                        // other user's cached profile. The room is then added inside that
                        // callback, so the return below skips the direct path.
                        if (ClickGuard.hasEmpty(new String[]{talkModel.mAvatar,talkModel.mName})) {

                            UserManager.loadUserBotCached(WaApplication.appContext, talkModel.getOtherUserId(), this, new UserManager.BotCallback() {
                                @Override
                                public void onLoaded(UserProfile bot) {

                                    talkModel.mName = bot.getDisplayName();
                                    talkModel.mAvatar = bot.getAvatar();

                                    // Type 3 marks a private room; removeHiddenRooms keeps it, and
                                    // fetchPrivateOfflineMessages sets the same value.
                                    talkModel.mType = 3;

                                    // initHelper then changeModel must run before addRoom, so that
                                    // the room has a provider when its first message is attached
                                    // just after.
                                    talkModel.initHelper();
                                    talkModel.changeModel();

                                    addRoom(talkModel);

                                    BaseTalkList talkList = talkModel.getProvider();

                                    if (message != null && talkList != null) {
                                        talkList.addMessage(LabChatManager.parseFirstMessage(message));
                                    }
                                }
                            }, true);

                            return;
                        } else {
                            talkModel.mType = 3;

                            talkModel.initHelper();
                            talkModel.changeModel();

                            addRoom(talkModel);

                            BaseTalkList talkList = talkModel.getProvider();

                            if (message != null && talkList != null) {
                                talkList.addMessage(LabChatManager.parseFirstMessage(message));
                            }
                        }
                    } catch (JSONException e) {
                        //do nothing
                    }
                }
            });

        } else if (room.startsWith("expert_")) {

            String url = "https://backend.example/arena/room/expert/get?uid=" + AppSettings.getUid() + "&room=" + room;

            ApiClient.get(url, new ApiClient.ResultCallback() {

                @Override
                public void onResult(Exception err, String response) {

                    if (err != null || response == null) {
                        return;
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(response);


                        if (jsonObject.getInt("err_no") != 0 ||
                                jsonObject.isNull("result")) {
                            return;
                        }

                        JSONObject roomJson = jsonObject.getJSONObject("result");

                        WaTalkModel talkModel = parseRoom(roomJson, new WaTalkModel());

                        if (talkModel == null) {
                            return;
                        }

                        // Overwrites any group extra that parseRoom built, storing the whole
                        // result JSON instead.
                        talkModel.mExtraData = roomJson.toString();
                        // Type 5 marks an expert room, the type loadTalkRooms checks to compute
                        // membership.
                        talkModel.mType = 5;

                        // The requested id replaces whatever parseRoom read from "room" or "id".
                        talkModel.mRoomId = room;

                        talkModel.initHelper();
                        talkModel.changeModel();

                        addRoom(talkModel);

                        BaseTalkList provider = talkModel.getProvider();

                        if (message != null && provider != null) {
                            provider.addMessage(LabChatManager.parseFirstMessage(message));
                        }

                    } catch (JSONException e) {
                        //do nothing
                    }
                }
            });

        }

    }

    /**
     * Replaces the single listener and, if rooms are already loaded, sends it the sorted list at
     * once, so a late subscriber still gets the current state. The argument must be non-null
     * whenever rooms are present.
     */
    public void setListener(TalkModelListener listener) {
        this.listener = listener;

        if (!talkModels.isEmpty()) {
            this.listener.onModelsReplaced(getSortedRooms());
        }

    }

    /*
     * -------------------------
     * @region Model Operation
     * -------------------------
     */

    private void loadTalkRooms() {
        // Reads every stored room, sets up each one and drops hidden types, then reports the list
        // and starts both offline syncs. A null result returns early, which leaves `loaded` false
        // and skips syncing.
        WaTalkModel.queryAllTalkRoom(new ResultCallback<List>() {
            @Override
            public void onResult(List list) {

                if (list == null) {
                    return;
                }

                //初始化
                if (!list.isEmpty()) {
                    // The stored list becomes the live list, replacing the empty one created with
                    // the field.
                    talkModels = (ArrayList)list;

                    for (WaTalkModel model : new ArrayList<>(talkModels)) {
                        if (StringUtils.isBlank(model.mBackground)) {
                            model.mBackground = TalkManager.getDefaultBackgroundUrl();
                        }

                        // Each stored room gets its helper set up before any listener or sync
                        // touches its provider.
                        model.initHelper();

                        int roomType = model.mType;

                        // For expert rooms, `mJoined` becomes true when the current uid is the
                        // host or appears in the stored `mMembers` JSON array. Example: with uid 7
                        // and members "[3,7]", the second element matches and `mJoined` becomes
                        // true.
                        if (model.mType == 5) {

                            if (model.mHost.equals(String.valueOf(AppSettings.getUid()))) {
                                model.mJoined = true;
                            }

                            try {
                                JSONArray members = new JSONArray(model.mMembers);
                                for (int i = 0; i < members.length(); i++) {
                                    if (members.getInt(i) == AppSettings.getUid()) {
                                        model.mJoined = true;
                                    }
                                }
                            } catch (JSONException e) {
                                // A malformed members string only logs a stack trace; the host
                                // check above still applies.
                                e.printStackTrace();
                            }

                        }


                    }

                    removeHiddenRooms();

                    if (listener != null) {
                        listener.onModelsReplaced(getSortedRooms());
                    }

                } else {
                    if (listener != null) {
                        // With no stored rooms, the listener still gets the current, empty list so
                        // it can show an empty state.
                        listener.onModelsReplaced(talkModels);
                    }
                }

                syncPrivateMessages();
                syncExpertMessages();

                TalkManager.getInstance().refreshUnread();

                // Set only after both syncs have started, so onConnected cannot start a second
                // pair during startup.
                loaded = true;

            }
        });
    }


    /**
     * Drops rooms of types 0, 1, 2, 6, 7, 8 and 9 from the live list, leaving types such as 3
     * (private) and 5 (expert). Only loadTalkRooms calls it, so rooms added later are not filtered
     * here.
     */
    private void removeHiddenRooms() {

        for (WaTalkModel model : new ArrayList<>(talkModels)) {
            if (model.mType == 0 ||
                    model.mType == 1 ||
                    model.mType == 2 ||
                    model.mType == 9 ||
                    model.mType == 8 ||
                    model.mType == 6 ||
                    model.mType == 7 ) {

                talkModels.remove(model);

            }
        }
    }

    /**
     * Removes a room given either the stored instance or another model with the same room id. When
     * something was removed, it deletes the room's stored row and messages if it has a database
     * id, then tells the listener, which must be set.
     */
    public void removeRoom(WaTalkModel model) {

        boolean removed = false;

        if (talkModels.contains(model)) {
            removed = talkModels.remove(model);
        } else {
            // When the caller holds a different instance, the stored one with the same room id is
            // looked up and removed instead.
            WaTalkModel realModel = findRoom(model.mRoomId);

            if (realModel != null) {
                model = realModel;
                removed = talkModels.remove(model);
            }
        }

        if (removed) {
            // A database id of -1 is skipped here, so no stored row or messages are deleted for
            // it.
            if (model.getDbId() != -1L) {
                WaTalkModel.delete(model);
                WaLabChatModel.deleteRoom(model.mRoomId);
            }
            listener.onModelRemoved(model);
        }
    }

    /**
     * Requests one page of offline private messages starting at `startMessageId` and returns a map
     * from each listed room to the messages for it. It passes null on any network, parse,
     * error-message or JSON failure. An empty map means the page listed no rooms.
     */
    private void fetchPrivateOfflineMessages(long startMessageId,
                                             final ResultCallback<HashMap<WaTalkModel, ArrayList<WaLabChatModel>>> callback) {

        String fetchUrl = "https://backend.example/arena/room/private/message/offline/fetch?uid=" + AppSettings.getUid() +
                "&start_msg_id=" + startMessageId + "&limit=" + messagePageSize;

        ApiClient.get(fetchUrl, new ApiClient.ResultCallback() {

            @Override
            public void onResult(Exception err, String response) {

                if (err != null || response == null) {
                    callback.onResult(null);
                    return;
                }

                // ClickGuard.parseObject returning null is treated like a network failure.
                JSONObject jsonObject = ClickGuard.parseObject(response);

                if (jsonObject == null) {
                    callback.onResult(null);
                    return;
                }

                String error = ClickGuard.getErrorMessage(jsonObject);

                // A non-empty error message ends the page with null, which also stops the sync
                // loop.
                if (!StringUtils.isEmpty(error)) {
                    Logger2.log("alex ++++ 消息错误 " + error);
                    callback.onResult(null);
                    return;
                }

                HashMap<WaTalkModel, ArrayList<WaLabChatModel>> privateTalkRooms = new HashMap<>();

                HashMap<String, WaTalkModel> talkRoomMap = new HashMap<>();

                try {
                    JSONArray roomsJsonArray = jsonObject.getJSONArray("room_list");

                    for (int i = 0; i < roomsJsonArray.length(); i++) {

                        // The room object is the map key itself, so dispatchMessages later looks
                        // the room up again by its id.
                        WaTalkModel room = parseRoom(roomsJsonArray.getJSONObject(i), new WaTalkModel());

                        if (room == null) {
                            continue;
                        }

                        room.mType = 3;

                        String roomId = room.mRoomId;

                        // Rooms without an id cannot be matched to messages and are left out of
                        // the result.
                        if (StringUtils.isEmpty(roomId)) {
                            continue;
                        }

                        talkRoomMap.put(roomId, room);
                        privateTalkRooms.put(room, new ArrayList<WaLabChatModel>());
                    }

                    JSONArray messagesJsonArray = jsonObject.getJSONArray("message_list");

                    for (int i = 0; i < messagesJsonArray.length(); i++) {

                        WaLabChatModel message = LabChatManager.parseFirstMessage(messagesJsonArray.getJSONObject(i));

                        if (message == null) {
                            continue;
                        }

                        // The stored high-water mark moves to the largest id seen, message by
                        // message. Example: stored 120 and a page with ids 121 and 135 leaves 135,
                        // so the next page starts at 136.
                        privateMessageIdStore.saveValue(Math.max(message.mMessageId, privateMessageIdStore.getLong()));

                        // Messages whose room is not in this page's room_list still advance the
                        // high-water mark but are dropped from the result.
                        WaTalkModel talkModel = talkRoomMap.get(message.mRoom);

                        if (talkModel != null) {
                            ArrayList<WaLabChatModel> messages = privateTalkRooms.get(talkModel);

                            messages.add(message);
                        }

                    }

                    callback.onResult(privateTalkRooms);

                } catch (JSONException e) {
                    callback.onResult(null);
                }


            }
        });

    }

    /**
     * Same paging fetch as fetchPrivateOfflineMessages, but against the expert endpoint, tagging
     * rooms with type 5 and advancing the expert high-water mark.
     */
    private void fetchExpertOfflineMessages(long startMessageId,
                                            final ResultCallback<HashMap<WaTalkModel, ArrayList<WaLabChatModel>>> callback) {



        String fetchUrl = "https://backend.example/arena/room/expert/message/offline/fetch?uid=" + AppSettings.getUid() +
                "&start_msg_id=" + startMessageId + "&limit=" + messagePageSize;


        ApiClient.get(fetchUrl, new ApiClient.ResultCallback() {

            @Override
            public void onResult(Exception err, String response) {

                if (err != null || response == null) {
                    callback.onResult(null);
                    return;
                }

                JSONObject jsonObject = ClickGuard.parseObject(response);

                if (jsonObject == null) {
                    callback.onResult(null);
                    return;
                }

                String error = ClickGuard.getErrorMessage(jsonObject);

                if (!StringUtils.isEmpty(error)) {
                    Logger2.log("alex ++++ 消息错误 " + error);
                    callback.onResult(null);
                    return;
                }

                HashMap<WaTalkModel, ArrayList<WaLabChatModel>> privateTalkRooms = new HashMap<>();

                HashMap<String, WaTalkModel> talkRoomMap = new HashMap<>();

                try {
                    JSONArray roomsJsonArray = jsonObject.getJSONArray("room_list");

                    for (int i = 0; i < roomsJsonArray.length(); i++) {

                        WaTalkModel room = parseRoom(roomsJsonArray.getJSONObject(i), new WaTalkModel());

                        if (room == null) {
                            continue;
                        }

                        room.mType = 5;

                        String roomId = room.mRoomId;

                        if (StringUtils.isEmpty(roomId)) {
                            continue;
                        }

                        talkRoomMap.put(roomId, room);
                        privateTalkRooms.put(room, new ArrayList<WaLabChatModel>());
                    }

                    JSONArray messagesJsonArray = jsonObject.getJSONArray("message_list");

                    for (int i = 0; i < messagesJsonArray.length(); i++) {

                        WaLabChatModel message = LabChatManager.parseFirstMessage(messagesJsonArray.getJSONObject(i));

                        if (message == null) {
                            continue;
                        }

                        expertMessageIdStore.saveValue(Math.max(message.mMessageId, expertMessageIdStore.getLong()));

                        WaTalkModel talkModel = talkRoomMap.get(message.mRoom);

                        if (talkModel != null) {
                            ArrayList<WaLabChatModel> messages = privateTalkRooms.get(talkModel);

                            messages.add(message);
                        }

                    }

                    callback.onResult(privateTalkRooms);

                } catch (JSONException e) {
                    callback.onResult(null);
                }


            }
        });
    }


    /**
     * Pulls every pending offline private message page by page. Each page starts one past the
     * stored high-water mark, and the same callback is reused to request the next page until a
     * page returns null or an empty map. It does nothing when logged out or when a loop is already
     * running.
     */
    public void syncPrivateMessages() {
        if (!AppSettings.isLoggedIn()) {
            return;
        }

        if (privateSyncing) {
            return;
        }

        privateSyncing = true;

        // Example: stored mark 0 requests start_msg_id 1 with limit 50.
        fetchPrivateOfflineMessages(privateMessageIdStore.getLong() + 1,
                new ResultCallback<HashMap<WaTalkModel, ArrayList<WaLabChatModel>>>() {
                    @Override
                    public void onResult(HashMap<WaTalkModel, ArrayList<WaLabChatModel>> result) {

                        if (result == null) {
                            privateSyncing = false;
                            return;
                        }

                        if (result.isEmpty()) {
                            privateSyncing = false;
                            return;
                        }

                        // The page is dispatched before the next request, and the next start is
                        // read from the store after this page has updated it.
                        dispatchMessages(result);

                        fetchPrivateOfflineMessages(privateMessageIdStore.getLong() + 1, this);
                    }
                });
    }

    /**
     * Expert counterpart of syncPrivateMessages, with its own flag and high-water store, so both
     * loops can run at once.
     */
    public void syncExpertMessages() {
        if (!AppSettings.isLoggedIn()) {
            return;
        }

        if (expertSyncing) {
            return;
        }

        expertSyncing = true;

        fetchExpertOfflineMessages(expertMessageIdStore.getLong() + 1,
                new ResultCallback<HashMap<WaTalkModel, ArrayList<WaLabChatModel>>>() {
                    @Override
                    public void onResult(HashMap<WaTalkModel, ArrayList<WaLabChatModel>> result) {

                        if (result == null) {
                            expertSyncing = false;
                            return;
                        }

                        if (result.isEmpty()) {
                            expertSyncing = false;
                            return;
                        }

                        dispatchMessages(result);

                        fetchExpertOfflineMessages(expertMessageIdStore.getLong() + 1, this);
                    }
                });
    }

    /**
     * Routes each fetched room's messages to a provider. A room not yet in the list has its helper
     * set up and is added, and an existing room reuses its own provider, so messages never go to a
     * duplicate model. Unlike loadRoom, changeModel is not called on new rooms here.
     */
    private void dispatchMessages(HashMap<WaTalkModel, ArrayList<WaLabChatModel>> result) {
        for (Map.Entry<WaTalkModel, ArrayList<WaLabChatModel>> entry : result.entrySet()) {

            WaTalkModel room = entry.getKey();
            WaTalkModel localRoom = findRoom(room.mRoomId);

            BaseTalkList localTalkList;

            if (localRoom == null) {
                room.initHelper();

                // The provider is taken before addRoom, which may persist the room but keeps this
                // same instance in the list.
                localTalkList = room.getProvider();


                addRoom(room);
            } else {
                localTalkList = localRoom.getProvider();
            }

            if (localTalkList != null) {
                localTalkList.addMessages(entry.getValue());
            }

        }
    }

    /**
     * Adds a room only if it has an id and no room with that id is present. It persists the room,
     * appends it, refreshes the global unread count and reports the room to the listener with
     * onModelAdded.
     */
    public void addRoom(WaTalkModel room) {
        if (StringUtils.isEmpty(room.mRoomId)) {
            return;
        }

        if (findRoom(room.mRoomId) != null) {
            return;
        }

        // The room is persisted before it joins the in-memory list.
        WaTalkModel.insertFetchAndKeepTransient(room);

        talkModels.add(room);
        getSortedRooms();
        TalkManager.getInstance().refreshUnread();

        if (listener != null) {
            listener.onModelAdded(room);
        }

    }

    /**
     * Sums `mUnReadNum` over every room except type 0. Example: rooms with 2 and 3 unread plus a
     * type-0 room with 5 give 5.
     */
    public int getUnreadCount() {

        int count = 0;

        for (WaTalkModel model : new ArrayList<>(talkModels)) {

            if (model.mType == 0) {
                continue;
            }

            count += model.mUnReadNum;
        }

        return count;

    }

    /**
     * Ignores null rooms and rooms not in the list. For a listed room it refreshes unread counts
     * and re-sends the room through onModelAdded, so the listener must treat that callback as an
     * upsert.
     */
    public void updateRoom(WaTalkModel room) {

        if (room == null) {
            return;
        }

        if (!talkModels.contains(room)) {
            return;
        }

        getSortedRooms();
        TalkManager.getInstance().refreshUnread();

        if (listener != null) {
            listener.onModelAdded(room);
        }

    }

    /**
     * Returns a sorted copy and leaves `talkModels` itself unsorted.
     */
    public ArrayList<WaTalkModel> getSortedRooms() {

        ArrayList<WaTalkModel> sortedTalkModels = new ArrayList<>(talkModels);

        Collections.sort(sortedTalkModels, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareRooms((WaTalkModel) o1, (WaTalkModel) o2);
            }

            // Pinned rooms come first. Otherwise rooms sort by descending `mLastUpdateTime`; for
            // example, times 200 and 100 give 200 first, and equal times compare as 0. The sign of
            // the difference is used, not the difference itself.
            public int compareRooms(WaTalkModel one, WaTalkModel another) {
                if (one.mIsTop != another.mIsTop) {
                    return one.mIsTop ? -1 : 1;
                } else if (one.mLastUpdateTime == another.mLastUpdateTime) {
                    return 0;
                } else {
                    return one.mLastUpdateTime - another.mLastUpdateTime < 0 ? 1 : -1;
                }
            }
        });

        // Only the first type-0 room in the sorted copy is dropped, because of the break.
        for (WaTalkModel talkModel : new ArrayList<>(sortedTalkModels)) {
            if (talkModel.mType == 0) {
                sortedTalkModels.remove(talkModel);
                break;
            }
        }

        return sortedTalkModels;
    }

    /**
     * Fills the given room from a backend room object and returns that same object. Callers pass a
     * fresh model, so fields never read from the JSON keep their defaults. Some steps depend on
     * the room id prefix and on the current uid.
     */
    @Nullable
    public static WaTalkModel parseRoom(JSONObject object, WaTalkModel room) {

        // optString returns "" when the key is missing, so the prefix checks below never see null.
        room.mRoomId = object.optString("room");

        if (StringUtils.isEmpty(room.mRoomId)) {
            room.mRoomId = object.optString("id");
        }

        // A numeric "host" is read directly; when "host" is an object, optLong yields -1 and the
        // user id parsed from that object replaces it.
        long hostId = object.optLong("host", -1L);

        JSONObject hostJsonObject = object.optJSONObject("host");

        WaUserInfoModel hostUser = null;

        if (hostJsonObject != null) {
            hostUser = JsonHelper.fromJsonObject(WaUserInfoModel.class, hostJsonObject);

            if (hostUser != null) {
                hostId = hostUser.getUserId();
            }
        }

        // Expert rooms carry a single background, while other rooms carry per-user backgrounds
        // from which the current uid's entry is taken.
        if (room.mRoomId.startsWith("expert_")) {
            room.mBackground = object.optString("background");
        } else {
            JSONArray bgArray = object.optJSONArray("backgrounds");

            if (bgArray != null) {
                for (int i = 0; i < bgArray.length(); i++) {
                    JSONObject bgObject = bgArray.optJSONObject(i);

                    if (bgObject.optInt("uid") == AppSettings.getUid()) {
                        room.mBackground = bgObject.optString("background");
                        break;
                    }
                }
            }
        }

        // If several remarks match the current uid, the last one wins because this loop does not
        // break.
        if (!object.isNull("remarks")) {
            JSONArray remarksArray = object.optJSONArray("remarks");

            if (remarksArray != null) {
                for (int i = 0; i < remarksArray.length(); i++) {
                    JSONObject remarkObject = remarksArray.optJSONObject(i);

                    if (remarkObject.optInt("uid") == AppSettings.getUid()) {
                        room.mRemarkName = remarkObject.optString("remark");
                    }
                }
            }
        }

        // A blank background falls back to the app default in every case.
        if (StringUtils.isBlank(room.mBackground)) {
            room.mBackground = TalkManager.getDefaultBackgroundUrl();
        }

        room.mHost = hostId + "";

        JSONArray memberArray = object.optJSONArray("members");

        List<WaUserInfoModel> members = new ArrayList<>();

        if (memberArray != null) {
            if (memberArray.length() > 0) {
                // Member entries that are user objects are turned into a JSON array of their user
                // ids, and the parsed users are kept for the expert avatar below; plain id arrays
                // are stored unchanged.
                if (memberArray.opt(0) instanceof JSONObject) {
                    JSONArray memberUids = new JSONArray();

                    for (int i = 0; i < memberArray.length(); i++) {

                        WaUserInfoModel member = JsonHelper.fromJsonObject(WaUserInfoModel.class,
                                memberArray.optJSONObject(i));

                        members.add(member);

                        memberUids.put(member.getUserId());
                    }

                    room.mMembers = memberUids.toString();

                } else {
                    room.mMembers = memberArray.toString();
                }
            } else {
                room.mMembers = memberArray.toString();
            }

        }

        // Name and avatar come from the top level only if the model has no name yet.
        if (room.mName == null) {
            room.mName = object.optString("name");
            room.mAvatar = object.optString("avatar");
        }

        // An expert room without an avatar gets a JSON array of avatar URLs, the host first and
        // then each member in order.
        if (StringUtils.isBlank(room.mAvatar) && room.mRoomId.startsWith("expert_")) {

            JSONArray avatars = new JSONArray();

            if (hostUser != null) {
                avatars.put(hostUser.getAvatar());
            }

            if (members.size() > 0) {
                for (WaUserInfoModel member : members) {
                    avatars.put(member.getAvatar());
                }
            }

            room.mAvatar = avatars.toString();

            String group = object.optString("group");


            if (!StringUtils.isEmpty(group)) {
                JSONObject extra = new JSONObject();

                try {
                    extra.put("group", group);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                room.mExtraData = extra.toString();
            }

        }

        // A present "other" object is the other party of a private room. It overrides name and
        // avatar and sets members to the other uid followed by the current uid.
        if (!object.isNull("other")) {
            JSONObject otherObject = object.optJSONObject("other");

            room.mName = otherObject.optString("name");
            room.mAvatar = otherObject.optString("avatar");


            JSONArray memberUids = new JSONArray();
            memberUids.put(otherObject.optString("uid"));
            memberUids.put(AppSettings.getUid());

            room.mMembers = memberUids.toString();
        }

        room.mDesc = object.optString("desc");

        room.mCreateTime = object.optLong("created_at");

        return room;
    }

    /**
     * Linear search by exact room id over a copy of the list; `room` must be non-null.
     */
    public WaTalkModel findRoom(String room) {
        for (WaTalkModel model : new ArrayList<>(talkModels)) {
            if (room.equals(model.mRoomId)) {
                return model;
            }
        }
        return null;
    }


    /**
     * Called when the socket connects. It does nothing before the stored rooms have loaded.
     * Afterwards it restarts both offline syncs, which their flags keep from doubling, and lets
     * each room react to the connection.
     */
    public void onConnected() {

        if (!loaded) {
            return;
        }

        syncPrivateMessages();
        syncExpertMessages();

        for (WaTalkModel model : new ArrayList<>(talkModels)) {
            model.onSocketConnect();
        }

    }

}
