/*
 * Serves as the single entry point for lab chat over one shared LabSocketClient. Static parsers
 * turn an incoming lab message, given as a JSONObject or JSON text, into sorted WaLabChatModel
 * lists or a room name. Instance methods build JSON payloads for socket events ("rolling",
 * "register", "app_start", "app_end") and pass them to the client. resume and pause forward to the
 * client's reconnect and disconnect.
 */
package unnamed;

import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.chat.ChatPayload;
import cn.fenbedex.talkmoment.chat.MessageUtils;
import cn.fenbedex.talkmoment.chat.data.WaChatStateModel;
import cn.fenbedex.talkmoment.lab.chat.WaLabChatModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import io.socket.client.Ack;
import io.socket.emitter.Emitter;

/**
 * Manager for lab chat, this manager provides some data format.
 */
public class LabChatManager {

	/**
	 * Created once in the constructor; every emit, listener registration and lifecycle callback
	 * goes through this one client.
	 */
	private LabSocketClient socketClient;

	private LabChatManager() {
		socketClient = new LabSocketClient();
	}

	public static LabChatManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Holder idiom: INSTANCE is built when getInstance first touches this class, and JVM class
	 * initialization makes that lazy and thread-safe.
	 */
	private static final class SingletonHolder {

		static final LabChatManager INSTANCE = new LabChatManager();
	}

	/**
	 * Gives the first model after sorting by creation time, or null when nothing could be parsed.
	 */
	public static WaLabChatModel parseFirstMessage(Object obj) {
		ArrayList<WaLabChatModel> messages = parseMessages(obj);
		if (messages != null && !messages.isEmpty()) {
			return messages.get(0);
		}
		return null;
	}

	/**
	 * Parses a lab message (JSON object or JSON string) into chat models sorted by creation time.
	 */
	public static ArrayList<WaLabChatModel> parseMessages(Object object) {
		ArrayList<WaLabChatModel> list = new ArrayList<>();

		// convert message to Json object
		JSONObject messageObject = null;
		// Any input that is not a JSONObject is cast to String, so other types throw
		// ClassCastException, which is not caught here.
		if (object instanceof JSONObject) {
			messageObject = (JSONObject) object;
		} else {

			try {
				messageObject = new JSONObject((String) object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (messageObject == null) {
			return list;
		}

		log("dev +++ lab message " + messageObject.toString());
		String room = messageObject.optString("room");
		long messageId = messageObject.optLong("msg_id");
		messageObject.optLong("likes");
		messageObject.optBoolean("like");

		// "content" may arrive as a nested object or as JSON text. optJSONObject returns null for
		// text, so the text is parsed when it looks like an object.
		JSONObject msgContent = messageObject.optJSONObject("content");
		String content = messageObject.optString("content");
		if (msgContent == null && ClickGuard.isJsonObject(content)) {
			try {
				msgContent = new JSONObject(content);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (msgContent != null) {

			String data = msgContent.optString("data", "");
			String from = msgContent.optString("from");
			String to = msgContent.optString("to");
			// A missing "created_at" falls back to the current time, so such a message sorts as if
			// it had just arrived.
			long createdAt = messageObject.optLong("created_at", System.currentTimeMillis());
			String type = messageObject.optString("type", "");

			ArrayList<ChatPayload> payloads = new ArrayList<>();
			// A system message becomes one payload built from the whole content object, with
			// "type" written into it. Other types parse the "data" field, which may yield several
			// payloads.
			if ("system".equals(type)) {
				try {
					msgContent.put("type", type);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				payloads.add(MessageUtils.parseItem(msgContent.toString()));
			} else {
				payloads = MessageUtils.parseMessagesWithoutNews(data);
				// A withdrawn message keeps its payload count, but each payload is turned into a
				// "withdrew" item with an empty summary.
				if ("withdrew".equals(type)) {
					for (ChatPayload payload : payloads) {
						payload.type = "withdrew";
						payload.summary = "";
					}
				}
			}
			if (!payloads.isEmpty()) {
				// Only the first payload's text gets the sender attached, so a message split into
				// several payloads shows the sender once.
				payloads.get(0).text = MessageUtils.attachFrom(payloads.get(0).text, from);
			}
			long uid = AppSettings.getUid();

			// Every payload becomes its own model sharing the message's room, sender, recipient,
			// time and id.
			for (int i = 0; i < payloads.size(); i++) {
				WaLabChatModel chatModel = new WaLabChatModel(payloads.get(i));
				chatModel.mRoom = room;
				chatModel.mFrom = from;
				chatModel.mTo = to;
				chatModel.mCreateTime = createdAt;
				chatModel.mMessageId = messageId;

				chatModel.genMessageKey();
				WaChatStateModel stateModel = new WaChatStateModel();
				// Messages whose sender is this user's bot id, e.g. "userbot_42" for uid 42, are
				// right-aligned.
				if (from.equals("userbot_" + uid)) {
					stateModel.setGravityRight(true);
				}
				chatModel.setStateModel(stateModel);

				list.add(chatModel);
			}
		}
		sortByCreateTime(list);
		return list;
	}

	/**
	 * Returns "" when the input cannot be parsed as a JSON object.
	 */
	public static String parseRoom(Object object) {

		JSONObject messageObject = null;
		if (object instanceof JSONObject) {
			messageObject = (JSONObject) object;
		} else {
			try {
				messageObject = new JSONObject((String) object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (messageObject == null) {
			return "";
		}

		return messageObject.optString("room");
	}

	public void emitRollingEvent(String action, long feedId) {
		emitRollingEventDetailed(action, feedId, null, 0, null);
	}

	/**
	 * The nickname falls back to the user id as text. The optional fields are added only when set:
	 * "opponent" when event is non-empty, "msg_id" when non-zero, "title" when non-empty. So
	 * emitRollingEvent("x", 5) sends only event, legoid 5, nickname, avatar, islogin and uid.
	 */
	public void emitRollingEventDetailed(String action, long feedId, String event, long messageId, String itemTitle) {
		String nickname = UserManager.getInstance().getDisplayName();
		if (StringUtils.isEmpty(nickname)) {
			nickname = "" + UserManager.getInstance().getUserId();
		}
		String avatar = UserManager.getInstance().getAvatarUrl();

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("event", action);
			jsonObject.put("legoid", feedId);
			jsonObject.put("nickname", nickname);
			jsonObject.put("avatar", avatar);
			jsonObject.put("islogin", UserManager.getInstance().isLoggedIn());
			jsonObject.put("uid", UserManager.getInstance().getUserId());

			if (event != null && event.length() > 0) {
				jsonObject.put("opponent", event);
			}
			if (messageId != 0) {
				jsonObject.put("msg_id", messageId);
			}
			if (itemTitle != null && itemTitle.length() > 0) {
				jsonObject.put("title", itemTitle);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		emit("rolling", jsonObject);
	}

	/**
	 * This path lets the client remember an "enter" payload for re-sending after a reconnect.
	 */
	public void emit(String event, JSONObject jsonObject) {

		socketClient.emitEvent(event, jsonObject);
	}

	/**
	 * The acknowledged variant bypasses the client's "enter" bookkeeping, so an "enter" sent here
	 * is not replayed.
	 */
	public void emit(String event, JSONObject jsonObject, Ack ack) {
		socketClient.emitEvent(event, jsonObject, ack);
	}

	public void on(String event, Emitter.Listener listener) {
		socketClient.addListener(event, listener);
	}

	public static void log(String msg) {
		Logger2.log("", msg);
	}

	public void init() {

	}

	public void registerUser(int uId) {

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("uid", uId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		emit("register", jsonObject);
	}

	/**
	 * A uid of 0 means no user, so nothing is sent.
	 */
	public void emitAppStart() {
		int uid = AppSettings.getUid();
		if (uid == 0) {
			return;
		}
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("uid", uid);
		} catch (JSONException e) {
		}
		emit("app_start", jsonObject);
	}

	public void emitAppEnd() {
		int uid = AppSettings.getUid();
		if (uid == 0) {
			return;
		}
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("uid", uid);
		} catch (JSONException e) {
		}
		emit("app_end", jsonObject);
	}

	public Lifecycle.LifecycleListener getLifecycleListener() {
		return socketClient;
	}

	/**
	 * Compares the timestamps as decimal strings, so the order is lexicographic: 999 sorts after
	 * 1000. Timestamps with the same digit count sort numerically. Collections.sort is stable, so
	 * models with equal times keep their parse order.
	 */
	public static void sortByCreateTime(List<WaLabChatModel> list) {
		Collections.sort(list, new Comparator<WaLabChatModel>() {
			public int compare(WaLabChatModel arg0, WaLabChatModel arg1) {
				return compareByCreateTime(arg0, arg1);
			}

			private int compareByCreateTime(WaLabChatModel first, WaLabChatModel second) {
				return String.valueOf(first.mCreateTime).compareTo(String.valueOf(second.mCreateTime));
			}
		});
	}

	/**
	 * Reschedules the register-and-enter task and reconnects if the client is not registered.
	 */
	public void resume() {
		if (socketClient == null) {
			return;
		}
		socketClient.onConnected();
	}

	/**
	 * The socket's disconnect event clears the client's registered flag, so the next resume
	 * registers again.
	 */
	public void pause() {
		if (socketClient == null) {
			return;
		}
		socketClient.disconnect();
	}
}
