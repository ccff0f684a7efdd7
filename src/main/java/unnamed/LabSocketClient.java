/*
 * Maintains one socket.io connection to a server whose base URL is read from a preference cache
 * when the socket is created. Each connect event, resume or external trigger ends in onConnected,
 * which schedules enterRoomTask 500 ms later on a background worker. That task registers the user
 * once per connection and re-sends the last "enter" payload. The connected flag is shared by these
 * paths: the task sets it, and the disconnect event clears it. requestServerAddress asks an HTTP
 * endpoint for a server address and overwrites the cached URL, which the next socket creation
 * reads.
 */
package unnamed;

import android.content.Context;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.card_feature.talk.TalkManager;

import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONObject;
import io.socket.client.Ack;
import io.socket.client.Socket;
import io.socket.client.IO;
import io.socket.emitter.Emitter;

public class LabSocketClient implements Lifecycle.LifecycleListener {

	private Socket socket;
	/**
	 * Means the user has been registered on the current connection, not merely that the transport
	 * is up.
	 */
	private boolean connected = false;

	// last "enter" payload, sent again once the user is registered
	private JSONObject pendingEnterPayload;
	/**
	 * Listeners in this list are detached from the socket in onDestroy.
	 */
	private ArrayList<PendingListener> pendingListeners;

	/**
	 * Holds the base URL for IO.socket; the default is used until requestServerAddress stores an
	 * address.
	 */
	private PreferenceStore serverUrlCache;
	private BackgroundWorker handler;

	public LabSocketClient() {

		pendingListeners = new ArrayList<>();
		serverUrlCache = new PreferenceStore(
				WaApplication.appContext,
				"lab_socket_cache_url", Context.MODE_PRIVATE,
				"http://ws.api.service.example:31179");

		handler = new BackgroundWorker("lab_socket_handle");

		// The socket must exist before the callback below is registered, because that callback
		// uses it.
		createSocket();

		// Each result forces a reconnect; the disconnect event clears connected, so the connect
		// handler registers the user again.
		CallbackHub.getInstance().addListener(new ResultCallback<Integer>() {
			@Override
			public void onResult(Integer integer) {
				socket.disconnect();
				socket.connect();
			}
		}, true);
	}

	private void createSocket() {

		try {
			// A malformed cached URL throws URISyntaxException, which is caught, and socket stays
			// null.
			socket = IO.socket(serverUrlCache.getString());

			socket.on("connect", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					LabChatManager.log("dev on connect");
					onConnected();
					// App start and the address request are skipped while the UI is suspended.
					if (!TalkUiManager.getInstance().isSuspended()) {
						LabChatManager.getInstance().emitAppStart();
						requestServerAddress();
					}
				}
			});
			socket.connect();

			socket.on("disconnect", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					LabChatManager.log("dev on disconnect");
					connected = false;
				}
			});
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	private void requestServerAddress() {
		int uid = AppSettings.getUid();
		if (uid == 0) {
			return;
		}
		String serverUrl = "https://chatbot.api.service.example/arena/server/address/get?uid=" + uid;
		ApiClient.getNoToken(serverUrl, new ApiClient.ResultCallback() {
			public void onResult(Exception e, String result) {
				JSONObject jsonObject = ClickGuard.parseObject(result);
				if (jsonObject == null) {
					return;
				}
				String address = jsonObject.optString("address");
				if (StringUtils.isEmpty(address)) {
					return;
				}
				serverUrlCache.saveValue("http://" + address);
			}
		});
	}

	/**
	 * cancelAll drops any queued task, so several calls within 500 ms collapse into one run after
	 * the last call.
	 */
	public void onConnected() {
		handler.cancelAll();
		handler.postDelayed(enterRoomTask, 500);

		// Reconnects only when the user is not registered on the current connection.
		if (!connected) {
			socket.connect();
		}
		requestServerAddress();
	}

	public void emitEvent(String action, JSONObject object) {
		LabChatManager.log("dev ++++ emit " + action);

		// Only this path records the payload; the acknowledged variant does not.
		if ("enter".equals(action)) {
			pendingEnterPayload = object;
		}

		socket.emit(action, object);
	}

	public void emitEvent(String action, JSONObject object, Ack ack) {
		socket.emit(action, object, ack);
	}

	@Override
	public void onStart() {
		if (socket != null) {
			LabChatManager.log("dev ++++ tryToRegisterUser start");
		}
	}

	@Override
	public void onStop() {
		if (socket != null) {
			LabChatManager.log("dev ++++ tryToRegisterUser stop ");
		}
	}

	@Override
	public void onPause() {
	}

	/**
	 * Removes the tracked listeners and forgets the "enter" payload, so a later registration
	 * re-enters no room.
	 */
	@Override
	public void onDestroy() {
		if (socket != null) {
			LabChatManager.log("dev ++++ tryToRegisterUser destroy ");
			for (PendingListener pendingListener : pendingListeners) {
				socket.off(pendingListener.event, pendingListener.listener);
			}
			pendingEnterPayload = null;
			pendingListeners.clear();
		}
	}

	public void addListener(String event, Emitter.Listener listener) {
		socket.on(event, listener);
	}

	public void disconnect() {
		if (socket == null) {
			return;
		}
		socket.disconnect();
	}

	class PendingListener {
		String event;
		Emitter.Listener listener;
	}

	// registers the user once per connection and re-enters the last room
	private Runnable enterRoomTask = new Runnable() {
		@Override
		public void run() {
			// Returning early when the user is missing or logged out leaves connected false, so a
			// later onConnected retries.
			if (connected) {
				return;
			}

			int uid = AppSettings.getUid();

			if (uid == 0 || !AppSettings.isLoggedIn()) {
				return;
			}

			// Set before registering, so a repeated run on the same connection returns at once.
			connected = true;

			LabChatManager.getInstance().registerUser(uid);

			TalkManager.getInstance().refreshAll();

			if (pendingEnterPayload != null) {
				emitEvent("enter", pendingEnterPayload);
			}
		}
	};
}
