/*
 * Keeps the current user's identity and profile for the app in a lazily created singleton. The
 * uid, login flag and token live in AppSettings, and the profile lives in a UserProfile. That
 * profile is rebuilt from each login or sync response and cached as JSON in a preference store, so
 * the next construction can restore it. Account actions such as device init, captcha, password and
 * third-party login, registration and password changes build JSON bodies, often AES-wrapped and
 * signed, and post them through ApiClient, leaving the response to the caller's callback. Profile
 * edits post one field, then on a non-null response update the model, answer the caller with 0 or
 * -1 and notify that field's listener list. Requests embed getUserId(), so callers set the uid
 * before syncing, and two static-style helpers map a distance score to levels 0 to 35.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import cn.fenbedex.corelib.core.AppContextHolder;
import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.utils.DeviceInfo;
import cn.fenbedex.corelib.core.utils.TextHelper;
import cn.fenbedex.corelib.core.utils.TextUtils2;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.WaCrypto;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendManager;
import cn.fenbedex.talkmoment.card_feature.talk.TalkManager;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.home.user.SettingsView;
import cn.fenbedex.talkmoment.home.user.UserBadge;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zmcn.fenbedex.zm.R;

/**
 * Extends AppContextHolder, whose inherited appContext supplies the Context used below for views,
 * crypto and device queries.
 */
public class UserManager extends AppContextHolder {

    /**
     * Written by setInitialized, including the call inside setUserId, and read back by
     * isInitialized.
     */
    private boolean initialized = false;
    private boolean dataLoaded = false;
    private boolean forceRefresh = false;
    /**
     * Claims touch handling through interceptsTouch, while leaving per-event interception to
     * ActionCallback's default and keeping the base onViewRemoved behaviour.
     */
    private ActionCallbacks.LifecycleListener defaultSlideListener = new ActionCallbacks.ActionCallback() {
        @Override
        public void onViewRemoved() {
            super.onViewRemoved();
        }

        @Override
        public boolean interceptsTouch() {
            return true;
        }
    };
    /**
     * Hands each intercept decision to the view when it implements TouchInterceptor, passing the
     * same three arguments. Any other view gets false, so this listener does not intercept for it.
     */
    private ActionCallbacks.LifecycleListener touchForwardListener = new ActionCallbacks.ActionCallback() {
        @Override
        public boolean onInterceptTouch(boolean intercept, MotionEvent event, View view) {
            if (view instanceof TouchInterceptor) {
                return ((TouchInterceptor) view).intercept(intercept, event, view);
            }
            return false;
        }

        @Override
        public void onViewRemoved() {
            super.onViewRemoved();
        }

        @Override
        public boolean interceptsTouch() {
            return true;
        }
    };
    /**
     * Records the x coordinate of DOWN and MOVE events but always returns false, so it watches
     * touches without ever intercepting them.
     */
    private ActionCallbacks.LifecycleListener touchTrackingListener = new ActionCallbacks.ActionCallback() {
        // Last x seen on a DOWN or MOVE event; other actions such as UP leave it as it was.
        float lastX;

        @Override
        public boolean onInterceptTouch(boolean intercept, MotionEvent event, View view) {
            float x = event.getX();
            int action = event.getAction();
            if (action != MotionEvent.ACTION_DOWN) {
                if (action == MotionEvent.ACTION_MOVE) {
                    lastX = x;
                }
            } else {
                lastX = x;
            }
            return false;
        }

        @Override
        public void onViewRemoved() {
            super.onViewRemoved();
        }

        @Override
        public boolean interceptsTouch() {
            return true;
        }
    };
    /**
     * Holds the raw profile JSON under the name user_info. The constructor reads it back, and
     * updateFromLogin and updateUserProfile overwrite it with each new response.
     */
    private PreferenceStore userInfoStore = new PreferenceStore(WaApplication.appContext, "user_info", 0, "");
    /**
     * Current profile. updateFromLogin, updateUserProfile and resetUser replace it with a new
     * object rather than editing it, so a reference taken from getProfile before those calls
     * points at the old profile afterwards.
     */
    private UserProfile userModel = new UserProfile();
    /**
     * Notified by setNickName only when its isSilent argument is true, from a task posted to
     * TalkUiManager.
     */
    private ArrayList<Callbacks.DescriptionCallback> nicknameListeners;
    private List<Object> pendingTasks;
    private Handler handler;
    private Runnable pendingRunnable;
    private ArrayList<Object> pendingObjects;
    /**
     * Each listener list is filled by its add method and read by the update method that posts the
     * matching field. The constructor creates every list except topicListeners, which is why
     * notifyTasteChanged checks that one for null.
     */
    private ArrayList<Callbacks.TagListCallback> tasteListeners;
    private ArrayList<Callbacks.TasteListCallback> topicListeners;
    private ArrayList<Callbacks.NameCallback> schoolListeners;
    /**
     * Receives the new name from changeUserName through onAvatar.
     */
    private ArrayList<Callbacks.AvatarCallback> idListeners;
    /**
     * Receives the new description from updateDescription through onPhone.
     */
    private ArrayList<Callbacks.PhoneCallback> descListeners;
    private ArrayList<Callbacks.CareerCallback> careerListeners;
    private ArrayList<Callbacks.Marker> stateListeners;
    /**
     * loadBlockedUsers tells these listeners whether a target is in the blocked list.
     * setUserBlocked tells them the new block state after a successful change.
     */
    private ArrayList<Callbacks.BooleanCallback> blockListeners;
    /**
     * Receives the value passed to setAvatarUrl through onSchool, on a task posted to
     * TalkUiManager.
     */
    private ArrayList<Callbacks.SchoolCallback> avatarListeners;

    /**
     * The single instance, created on the first getInstance call.
     */
    private static UserManager instance;

    // Restores the cached user info before any listener list is created.
    private UserManager() {
        // An empty cache leaves userModel as a fresh UserProfile. Malformed JSON throws in the
        // JSONObject constructor and is swallowed, with the same result.
        String storedInfo = userInfoStore.getString();
        if (!StringUtils.isEmpty(storedInfo)) {
            try {
                JSONObject storedJson = new JSONObject(storedInfo);
                userModel.fromJson(storedJson);
            } catch (JSONException ignore) {
            }
        }
        // The lists are created after the restore, so every construction starts with empty lists.
        // reset later clears them rather than recreating them.
        nicknameListeners = new ArrayList<>();
        pendingObjects = new ArrayList<>();
        avatarListeners = new ArrayList<>();
        idListeners = new ArrayList<>();
        descListeners = new ArrayList<>();
        careerListeners = new ArrayList<>();
        stateListeners = new ArrayList<>();
        blockListeners = new ArrayList<>();
        tasteListeners = new ArrayList<>();
        schoolListeners = new ArrayList<>();
    }

    /**
     * Double-checked lazy creation. The outer check skips the lock once the instance exists. The
     * inner check, under the class lock, stops two threads that both saw null from each building
     * an instance.
     */
    public static UserManager getInstance() {
        if (instance == null) {
            synchronized (UserManager.class) {
                if (instance == null) {
                    instance = new UserManager();
                }
            }
        }
        return instance;
    }

    /**
     * Same test as isLoggedInWithProfile. ensureLoggedIn uses it to find a logged-in user without
     * a phone and send them to checkLogin instead of the login dialog.
     */
    public boolean isProfileComplete() {
        if (!isLoggedIn()) {
            return false;
        }
        return userModel.hasPhone();
    }

    /**
     * The login flag is kept by AppSettings, not by a field here, so setLoggedIn and isLoggedIn
     * simply pass through to it.
     */
    public void setLoggedIn(boolean state) {
        AppSettings.setLoggedIn(state);
    }

    public boolean isLoggedIn() {
        return AppSettings.isLoggedIn();
    }

    /**
     * Clears the flag first, then tells TalkManager to log out and stops CallbackHub. The uid and
     * cached profile are left in place; resetUser is the method that clears those.
     */
    public void logout() {
        setLoggedIn(false);
        TalkManager.getInstance().logout();
        CallbackHub.getInstance().stop();
    }

    /**
     * A user without a bound phone number counts as anonymous, logged in or not.
     */
    public boolean isAnonymous() {
        return userModel == null || !userModel.hasPhone();
    }

    /**
     * Reads the login flag first and looks at the profile only when the flag is set. A null model
     * gives false.
     */
    public boolean isLoggedInWithProfile() {
        boolean isLogged = isLoggedIn();
        if (isLogged) {
            return userModel != null && userModel.hasPhone();
        } else {
            return false;
        }
    }

    public String getAvatarUrl() {
        return userModel.getAvatar();
    }

    /**
     * A non-zero debug uid from DebugSettings overrides the stored uid everywhere getUserId is
     * used, including request bodies and URLs; 0 means no override. checkPhoneAvailable reads
     * AppSettings directly and so ignores the override.
     */
    public int getUserId() {
        int debugId = DebugSettings.getInstance().getDebugUid();
        if (debugId != 0) {
            return debugId;
        } else {
            return AppSettings.getUid();
        }
    }

    /**
     * Compares against getUserId, so the previous id may be the debug override. A change counts
     * only when old and new ids are both non-zero and differ. For example, 12 to 34 is a change,
     * while 0 to 34 (first init) and 34 to 0 (resetUser) are not.
     */
    public void setUserId(int userId, boolean isLogged) {
        int prevId = getUserId();
        boolean userIdChanged = prevId != 0 && userId != 0 && prevId != userId;
        AppSettings.setUid(userId);
        // Runs only when isLogged is false while the stored login flag is still true. initialized
        // then takes the change result, and clearEvents calls CallbackHub.start.
        if (!isLogged) {
            if (isLoggedIn()) {
                setInitialized(userIdChanged);
                clearEvents();
            }
        }
        // The new uid goes to CallbackHub.notifyValue, the same hub that refreshStatus registers
        // callbacks with.
        if (userIdChanged) {
            onUserIdChanged(userId);
        }
    }

    /**
     * Logs out and writes the new uid straight into AppSettings, which bypasses setUserId's change
     * detection, then syncs. The RequestTask given to the sync overrides onError to take the
     * response text and complete the login.
     */
    public void switchToUser(int newUid, Activity activity) {
        logout();
        AppSettings.setUid(newUid);
        syncUserInfo(new RequestTask() {
            @Override
            public void onError(String responseText) {
                JSONObject responseJson = ClickGuard.parseObject(responseText);
                // Marks the session logged in, then rebuilds the profile from the sync response
                // through onLoginSuccess, which sets the flag once more after updateFromLogin.
                setLoggedIn(true);
                onLoginSuccess(responseJson);
            }
        });
    }

    /**
     * Every outcome goes through callback.onError as (exception, profile). A transport failure
     * passes the exception, a non-zero err_no passes (null, null), and success passes (null,
     * profile). A missing err_no defaults to -1 and so counts as failure. The fetched profile is
     * separate from userModel and is not cached.
     */
    public void fetchUserProfile(int targetId, final ArgErrorCallback<UserProfile> callback) {
        ApiClient.get("https://chatbot.api.example/user/app/get/user/by/uid?uid=" + targetId, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String responseText) {
                if (e != null || responseText == null) {
                    callback.onError(e, null);
                } else {
                    try {
                        JSONObject jsonResult = new JSONObject(responseText);
                        int errorCode = jsonResult.optInt("err_no", -1);
                        if (errorCode != 0) {
                            callback.onError(null, null);
                            return;
                        }
                        // getJSONObject throws when result is absent or not an object, so that
                        // case reaches the catch and reports the JSONException with a null
                        // profile.
                        JSONObject resultObj = jsonResult.getJSONObject("result");
                        UserProfile profile = new UserProfile();
                        profile.fromJson(resultObj);
                        callback.onError(null, profile);
                    } catch (JSONException ignore) {
                        callback.onError(ignore, null);
                    }
                }
            }
        });
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public void setInitialized(boolean isInitialized) {
        this.initialized = isInitialized;
    }

    public void setDataLoaded(boolean isDataLoaded) {
        this.dataLoaded = isDataLoaded;
    }

    public void setForceRefresh(boolean isForceRefresh) {
        this.forceRefresh = isForceRefresh;
    }

    /**
     * Writes only to the in-memory model; userInfoStore is not touched here.
     */
    private void saveName(String newName) {
        userModel.setName(newName);
    }

    private void saveAvatar(String avatarUrl) {
        userModel.setAvatar(avatarUrl);
    }

    private void onUserIdChanged(int newUserId) {
        CallbackHub.getInstance().notifyValue(newUserId);
    }

    /**
     * Registers the callback with CallbackHub, passing false as the second argument.
     * onUserIdChanged pushes new uids through the same hub.
     */
    public void refreshStatus(ResultCallback<Integer> callback) {
        CallbackHub.getInstance().addListener(callback, false);
    }

    /**
     * Returns the live model object. Login, registration, sync and resetUser replace it, so
     * callers should re-read it instead of holding on to it.
     */
    public UserProfile getProfile() {
        return userModel;
    }

    /**
     * Builds a fresh snapshot from the current profile. The nickname comes from getDisplayName, so
     * a user with no name shows as the guest label plus uid; for example, uid 1024 gives "游客
     * 1024".
     */
    public WaUserInfoModel buildUserInfoModel() {
        WaUserInfoModel model = new WaUserInfoModel();
        model.setAvatar(getAvatarUrl());
        model.setUserId(getUserId());
        model.setNickName(getDisplayName());
        model.setDesc(userModel.getDescription());
        model.setGender(userModel.getGenderCode());
        model.setLevel(userModel.getLevel());
        model.setAvatarWidget(userModel.getAvatarWidget());
        return model;
    }

    /**
     * Rebuilds the profile from the response and stores any non-empty token. When not silent, it
     * sets the login flag and shows a non-empty welcome_msg as a toast. It then caches the whole
     * response and calls setUserId with the response uid, passing isSilent as isLogged.
     * syncUserInfo calls it silently; onLoginSuccess calls it non-silently.
     */
    public void updateFromLogin(JSONObject responseJson, boolean isSilent) {
        try {
            userModel = new UserProfile();
            userModel.fromJson(responseJson);
            String token = responseJson.optString("token");
            String welcomeMessage = responseJson.optString("welcome_msg");
            // An empty token keeps the previously stored one rather than overwriting it.
            if (!StringUtils.isEmpty(token)) {
                AppSettings.setToken(token);
            }
            if (!isSilent) {
                setLoggedIn(true);
                if (!StringUtils.isEmpty(welcomeMessage)) {
                    TalkUiManager.getInstance().showLargeDarkToast(welcomeMessage);
                }
            }
            saveName(getRawName());
            saveAvatar(userModel.getAvatar());
            userInfoStore.saveValue(responseJson.toString());
            // getInt throws when uid is missing. The catch then skips only the uid update, because
            // the profile, token, flag and cache writes above have already happened.
            setUserId(responseJson.getInt("uid"), isSilent);
        } catch (JSONException parseEx) {
            parseEx.printStackTrace();
        }
    }

    /**
     * Unlike updateFromLogin, reads the profile from the nested user object and returns before
     * touching the token when that object is absent. The welcome toast shows whatever the login
     * state is, and neither the login flag nor the uid changes here.
     */
    public void updateUserProfile(JSONObject responseJson) {
        try {
            JSONObject userJson = responseJson.optJSONObject("user");
            if (userJson == null) {
                return;
            }
            String token = responseJson.optString("token");
            String welcomeMessage = responseJson.optString("welcome_msg");
            if (!StringUtils.isEmpty(token)) {
                AppSettings.setToken(token);
            }
            if (!StringUtils.isEmpty(welcomeMessage)) {
                TalkUiManager.getInstance().showLargeDarkToast(welcomeMessage);
            }
            userModel = new UserProfile();
            userModel.fromJson(userJson);
            saveName(userModel.getDisplayName());
            saveAvatar(userModel.getAvatar());
            // Only the nested user object is cached, so the constructor's later restore hands
            // fromJson the same shape it received here.
            userInfoStore.saveValue(userJson.toString());
        } catch (JSONException parseEx) {
            parseEx.printStackTrace();
        }
    }

    /**
     * Falls back to the guest label followed by the uid when the profile has no name, so the
     * result is never an empty string.
     */
    public String getDisplayName() {
        String userName = userModel.getDisplayName();
        if (StringUtils.isEmpty(userName)) {
            return "游客 " + getUserId();
        } else {
            return userName;
        }
    }

    /**
     * Duplicates are not filtered, so a callback added twice fires twice on each change. The null
     * check matches the other add methods.
     */
    public void addIdListener(Callbacks.AvatarCallback avatarCallback) {
        if (idListeners == null) {
            idListeners = new ArrayList<>();
        }
        idListeners.add(avatarCallback);
    }

    public void addDescListener(Callbacks.PhoneCallback phoneCallback) {
        if (descListeners == null) {
            descListeners = new ArrayList<>();
        }
        descListeners.add(phoneCallback);
    }

    public void addCareerListener(Callbacks.CareerCallback careerCallback) {
        if (careerListeners == null) {
            careerListeners = new ArrayList<>();
        }
        careerListeners.add(careerCallback);
    }

    public void addTasteListener(Callbacks.TagListCallback tagListCallback) {
        if (tasteListeners == null) {
            tasteListeners = new ArrayList<>();
        }
        tasteListeners.add(tagListCallback);
    }

    public void addSchoolListener(Callbacks.NameCallback nameCallback) {
        if (schoolListeners == null) {
            schoolListeners = new ArrayList<>();
        }
        schoolListeners.add(nameCallback);
    }

    public void addStateListener(Callbacks.Marker markerCallback) {
        if (stateListeners == null) {
            stateListeners = new ArrayList<>();
        }
        stateListeners.add(markerCallback);
    }

    /**
     * ArrayList.remove drops only the first occurrence, so a callback added twice needs two
     * removals.
     */
    public void removeStateListener(Callbacks.Marker markerCallback) {
        if (stateListeners == null) {
            return;
        }
        stateListeners.remove(markerCallback);
    }

    public void addBlockListener(Callbacks.BooleanCallback booleanCallback) {
        if (blockListeners == null) {
            blockListeners = new ArrayList<>();
        }
        blockListeners.add(booleanCallback);
    }

    public void removeBlockListener(Callbacks.BooleanCallback booleanCallback) {
        if (blockListeners == null) {
            return;
        }
        blockListeners.remove(booleanCallback);
    }

    /**
     * With a uid, a background sync is fired first. A logged-in user with a uid is answered at
     * once with "". Otherwise, if isVerified is true or a telephony manager exists, a uid still
     * answers "", and no uid starts device registration using the device id, or the MAC address
     * when the id is empty. With neither condition, the callback gets "" and no request is sent.
     */
    public void initUserIdentity(final boolean isVerified, final ResultCallback<String> callback) {
        Logger2.log("devuser", "initUserId:");
        if (getUserId() != 0) {
            // The sync result is not awaited; the checks below use the uid as it stands at this
            // moment.
            syncUserInfo((ApiClient.ResultCallback)null);
        }
        if (getUserId() != 0 && isLoggedIn()) {
            if (callback != null) {
                callback.onResult("");
            }
        } else {
            if (isVerified || cn.fenbedex.talkmoment.DeviceInfo.telephonyManager != null) {
                if (getUserId() != 0) {
                    callback.onResult("");
                    return;
                } else {
                    cn.fenbedex.talkmoment.DeviceInfo.requestDeviceId(new ResultCallback<String>() {
                        @Override
                        public void onResult(String deviceId) {
                            if (TextUtils2.isEmpty(deviceId)) {
                                Logger2.log("devuser", "获取IMEI失败：");
                                initWithMacAddress(callback);
                                return;
                            }
                            // Builds the body as single-quoted JSON text. org.json's lenient
                            // parser accepts this, and postInitRequest parses it before adding
                            // more fields.
                            String postData = "{'imei':'" + deviceId + "'}";
                            Logger2.log("devuser", "获取IMEI成功：" + deviceId);
                            postInitRequest(postData, callback);
                        }
                    });
                }
            } else {
                callback.onResult("");
            }
        }
    }

    /**
     * Fallback for an empty device id. It posts the MAC address instead, or an empty string when
     * none is available, so the init request is still sent. org.json also accepts the unquoted mac
     * key.
     */
    private void initWithMacAddress(final ResultCallback<String> callback) {
        String macAddr = cn.fenbedex.talkmoment.DeviceInfo.getMacAddress();
        Logger2.log("devuser", "获取Mac地址：" + macAddr);
        String postData = "{mac:'" + (TextUtils.isEmpty(macAddr) ? "" : macAddr) + "'}";
        postInitRequest(postData, callback);
    }

    /**
     * Adds channel, version and version_code to the device body and posts it without a token. On
     * success it reads uid from the nested user object, stores the token, sets the uid
     * non-silently, signs the uid into analytics, refreshes recommendations and uploads device
     * info, then answers "". Transport errors, empty or unparseable responses, and a missing user
     * or token all answer null. A body that fails to parse here only logs, and the callback is
     * never called.
     */
    private void postInitRequest(String postData, final ResultCallback<String> callback) {
        try {
            JSONObject jsonData = new JSONObject(postData);
            jsonData.put("channel", WaApplication.getInstance().getResources().getString(R.string.channel));
            jsonData.put("version", cn.fenbedex.talkmoment.DeviceInfo.getVersionName());
            jsonData.put("version_code", cn.fenbedex.talkmoment.DeviceInfo.getVersionCode());
            Logger2.log("devuser", "请求参数：" + jsonData.toString());
            ApiClient.postNoToken("https://chatbot.api.example/user/init?version=02", jsonData.toString(), 3, new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception e, String responseText) {
                    if (e != null || TextUtils.isEmpty(responseText)) {
                        Logger2.log("devuser", "数据异常");
                        callback.onResult(null);
                    } else {
                        try {
                            JSONObject jsonResult = ClickGuard.parseObject(responseText);
                            if (jsonResult == null) {
                                callback.onResult(null);
                                return;
                            }
                            JSONObject userObj = jsonResult.getJSONObject("user");
                            // optInt gives 0 when uid is absent; setUserId then stores 0 and
                            // reports no change.
                            int userId = userObj.optInt("uid");
                            AppSettings.setToken(jsonResult.getString("token"));
                            setUserId(userId, false);
                            // The analytics profile id is the uid turned into a string.
                            MobclickAgent.onProfileSignIn("" + userId);
                            RecommendManager.getInstance().refresh();
                            uploadDeviceInfo(userId);
                            if (callback != null) {
                                callback.onResult("");
                            }
                        } catch (JSONException parseEx) {
                            parseEx.printStackTrace();
                            callback.onResult(null);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects device identifiers into a JSON string under device_info, alongside the uid. It
     * AES-encodes the whole wrapper with WaCrypto, then posts it with a sign field. Any exception
     * while collecting is swallowed, and the upload still goes out; if the failure comes before
     * device_info is attached, only the uid is sent. Only an err_no of 0 sets AppSettings'
     * reported flag, and every failure is silent.
     */
    public void uploadDeviceInfo(long uid) {
        Context context = appContext;
        JSONObject wrapperJson = new JSONObject();
        try {
            wrapperJson.put("uid", uid);
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("brand", DeviceInfo.getBrand());
            deviceInfo.put("model", DeviceInfo.getModel());
            deviceInfo.put("android_id", DeviceInfo.getAndroidId(context));
            deviceInfo.put("android_serial", DeviceInfo.getSerial());
            deviceInfo.put("bluetooth", DeviceInfo.getBluetoothAddress(context));
            deviceInfo.put("wifi_info", DeviceInfo.getWifiInfo(context));
            deviceInfo.put("wifi_ssid", DeviceInfo.getWifiSsid(context));
            String imei = DeviceInfo.getDeviceId(context);
            deviceInfo.put("IMEI", imei);
            String phoneNumber = DeviceInfo.getPhoneNumber(context);
            deviceInfo.put("phone_num", phoneNumber);
            String macAddress = cn.fenbedex.talkmoment.DeviceInfo.getMacAddress();
            deviceInfo.put("wifi_mac", macAddress);
            deviceInfo.put("umeng", DebugSettings.getDeviceInfo(context));
            // device_info holds the JSON as a string rather than a nested object, so its contents
            // arrive encoded twice.
            wrapperJson.put("device_info", deviceInfo.toString());
        } catch (Exception e) {
        }
        try {
            JSONObject finalData = new JSONObject();
            String encryptedData = WaCrypto.aesEncode(context, wrapperJson.toString());
            finalData.put("data", encryptedData);
            // The same fixed payload, encrypted with WaCrypto.encryptByPublicKey, is the sign
            // field here and in loginWithPassword, register, modifyPassword and resetPassword.
            String signPayload = "MVcyYTNuNHQ1ZDZhN3Q4YQ";
            String signature = WaCrypto.encryptByPublicKey(new String(signPayload).getBytes());
            finalData.put("sign", signature);
            ApiClient.postNoRetry("https://chatbot.api.example/profile/user/device_info/post", finalData.toString(), new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception e, String responseText) {
                    if (e == null && responseText != null) {
                        try {
                            JSONObject jsonResult = new JSONObject(responseText);
                            int status = jsonResult.getInt("err_no");
                            if (status == 0) {
                                AppSettings.setReported(true);
                            }
                        } catch (JSONException parseEx) {
                        }
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Empty names and names shorter than two characters get -3 with no request, and a transport
     * failure gives -1. A non-empty result.err_msg is shown as a red toast and the callback is
     * never called. Otherwise the caller gets 0, the model takes the name and idListeners receive
     * it.
     */
    public void changeUserName(final String newName, final ResultCallback<Integer> callback) {
        if (StringUtils.isEmpty(newName) || newName.length() < 2) {
            callback.onResult(-3);
            return;
        }
        postNickName(newName, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String responseText) {
                if (e != null || responseText == null) {
                    callback.onResult(-1);
                } else {
                    String errorMessage = new String();
                    try {
                        JSONObject resultObj = new JSONObject(responseText);
                        JSONObject innerObj = resultObj.optJSONObject("result");
                        if (innerObj != null) {
                            errorMessage = innerObj.optString("err_msg");
                        }
                    } catch (JSONException parseEx) {
                        parseEx.printStackTrace();
                    }
                    // A body that failed to parse leaves errorMessage empty, so it is treated as
                    // success.
                    if (errorMessage.length() > 0) {
                        TalkUiManager.getInstance().showRedToast(errorMessage);
                    } else {
                        callback.onResult(0);
                        userModel.setName(newName);
                        saveName(newName);
                        if (idListeners.size() != 0) {
                            Iterator it = idListeners.iterator();
                            while (it.hasNext()) {
                                Callbacks.AvatarCallback listener = (Callbacks.AvatarCallback) it.next();
                                listener.onAvatar(newName);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Null is ignored. The value goes to userModel.setAvatar, and nicknameListeners hear it only
     * when isSilent is true. onRegisterSuccess passes false, so registration notifies none of
     * them.
     */
    public void setNickName(final String nickname, boolean isSilent) {
        if (nickname == null) {
            return;
        }
        userModel.setAvatar(nickname);
        if (isSilent) {
            TalkUiManager.getInstance().post(new BaseTask() {
                @Override
                public void execute() {
                    Iterator it = nicknameListeners.iterator();
                    while (it.hasNext()) {
                        Callbacks.DescriptionCallback listener = (Callbacks.DescriptionCallback) it.next();
                        listener.onDescription(nickname);
                    }
                }
            });
        }
    }

    /**
     * Null is ignored. Otherwise the value is stored with userModel.setExtra, and each
     * avatarListener receives it through onSchool on a task posted to TalkUiManager.
     */
    public void setAvatarUrl(final String avatarUrl) {
        if (avatarUrl == null) {
            return;
        }
        userModel.setExtra(avatarUrl);
        TalkUiManager.getInstance().post(new BaseTask() {
            @Override
            public void execute() {
                Iterator it = avatarListeners.iterator();
                while (it.hasNext()) {
                    Callbacks.SchoolCallback listener = (Callbacks.SchoolCallback) it.next();
                    listener.onSchool(avatarUrl);
                }
            }
        });
    }

    /**
     * Any non-null response counts as success, whatever it contains. Only then does the model take
     * the description; the caller gets 0 before the listeners run.
     */
    public void updateDescription(final String description, final ResultCallback<Integer> callback) {
        JSONObject requestJson = new JSONObject();
        try {
            // getInstance() is this same singleton, so the uid is what getUserId reports, debug
            // override included; the other edit methods do the same.
            requestJson.put("uid", getInstance().getUserId());
            requestJson.put("descr", description);
        } catch (JSONException parseEx) {
            parseEx.printStackTrace();
        }
        String postData = requestJson.toString();
        postDescription(postData, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String responseText) {
                if (e != null || responseText == null) {
                    callback.onResult(-1);
                } else {
                    userModel.setDescription(description);
                    callback.onResult(0);
                    Iterator it = descListeners.iterator();
                    while (it.hasNext()) {
                        Callbacks.PhoneCallback listener = (Callbacks.PhoneCallback) it.next();
                        listener.onPhone(description);
                    }
                }
            }
        });
    }

    /**
     * Sends only the badge id, but on success stores the whole UserBadge and passes it to
     * careerListeners after answering 0.
     */
    public void updateCareer(final UserBadge userBadge, final ResultCallback<Integer> callback) {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("uid", getInstance().getUserId());
            requestJson.put("career_id", userBadge.getId());
        } catch (JSONException parseEx) {
            parseEx.printStackTrace();
        }
        String postData = requestJson.toString();
        postCareer(postData, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String responseText) {
                if (e != null || responseText == null) {
                    callback.onResult(-1);
                } else {
                    userModel.setCareer(userBadge);
                    callback.onResult(0);
                    Iterator it = careerListeners.iterator();
                    while (it.hasNext()) {
                        Callbacks.CareerCallback listener = (Callbacks.CareerCallback) it.next();
                        listener.onCareer(userBadge);
                    }
                }
            }
        });
    }

    /**
     * Each TopicItem's key goes into the taste array, and an empty list posts an empty array. This
     * is the only profile edit sent through ApiClient.post instead of postNoRetry.
     */
    public void updateTaste(final List<TopicItem> tags, final ResultCallback<Integer> callback) {
        JSONArray tagsArray = new JSONArray();
        for (TopicItem topic : tags) {
            tagsArray.put(topic.key);
        }
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("uid", getInstance().getUserId());
            requestJson.put("taste", tagsArray);
        } catch (JSONException parseEx) {
            parseEx.printStackTrace();
        }
        String postData = requestJson.toString();
        postTaste(postData, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String responseText) {
                if (e != null || responseText == null) {
                    callback.onResult(-1);
                } else {
                    userModel.setTaste(tags);
                    callback.onResult(0);
                    Iterator it = tasteListeners.iterator();
                    while (it.hasNext()) {
                        Callbacks.TagListCallback listener = (Callbacks.TagListCallback) it.next();
                        listener.onTagList(tags);
                    }
                }
            }
        });
    }

    /**
     * Local only: stores the topics with setExtraTaste and notifies topicListeners without sending
     * any request. It returns before notifying while that list has not been created.
     */
    public void notifyTasteChanged(List<TopicItem> topics) {
        userModel.setExtraTaste(topics);
        if (topicListeners == null) {
            return;
        }
        Iterator it = topicListeners.iterator();
        while (it.hasNext()) {
            Callbacks.TasteListCallback listener = (Callbacks.TasteListCallback) it.next();
            listener.onTasteList(topics);
        }
    }

    /**
     * Posts topic keys under topic_id_list. No local state changes; the caller only learns 0 or
     * -1.
     */
    public void followTopics(List<TopicItem> topics, final ResultCallback<Integer> callback) {
        JSONArray topicsArray = new JSONArray();
        for (TopicItem topic : topics) {
            topicsArray.put(topic.key);
        }
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("uid", getInstance().getUserId());
            requestJson.put("topic_id_list", topicsArray);
        } catch (JSONException ignore) {
        }
        String postData = requestJson.toString();
        postFollowTopics(postData, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String responseText) {
                if (e != null || responseText == null) {
                    callback.onResult(-1);
                } else {
                    callback.onResult(0);
                }
            }
        });
    }

    /**
     * Same body shape as followTopics, sent to the unfollow endpoint, and reports 0 or -1 the same
     * way.
     */
    public void unfollowTopics(List<TopicItem> topics, final ResultCallback<Integer> callback) {
        JSONArray topicsArray = new JSONArray();
        for (TopicItem topic : topics) {
            topicsArray.put(topic.key);
        }
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("uid", getInstance().getUserId());
            requestJson.put("topic_id_list", topicsArray);
        } catch (JSONException ignore) {
        }
        String postData = requestJson.toString();
        postUnfollowTopics(postData, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String responseText) {
                if (e != null || responseText == null) {
                    callback.onResult(-1);
                } else {
                    callback.onResult(0);
                }
            }
        });
    }

    /**
     * On a non-null response, stores the school in the model, answers 0, then gives the school to
     * each schoolListener through onName.
     */
    public void updateSchool(final String school, final ResultCallback<Integer> callback) {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("uid", getInstance().getUserId());
            requestJson.put("school", school);
        } catch (JSONException parseEx) {
            parseEx.printStackTrace();
        }
        String postData = requestJson.toString();
        postSchool(postData, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String responseText) {
                if (e != null || responseText == null) {
                    callback.onResult(-1);
                } else {
                    userModel.setSchool(school);
                    callback.onResult(0);
                    Iterator it = schoolListeners.iterator();
                    while (it.hasNext()) {
                        Callbacks.NameCallback listener = (Callbacks.NameCallback) it.next();
                        listener.onName(school);
                    }
                }
            }
        });
    }

    /**
     * Reports through a string rather than a code. A network error message comes back on transport
     * failure or an unparseable body; otherwise the result is whatever ClickGuard.getErrorMessage
     * extracts. The local profile is not changed.
     */
    public void updateBirthday(long birthday, final ResultCallback<String> callback) {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("uid", getInstance().getUserId());
            requestJson.put("birthday", birthday);
        } catch (JSONException parseEx) {
            parseEx.printStackTrace();
        }
        String postData = requestJson.toString();
        postBirthday(postData, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String responseText) {
                if (e != null || responseText == null) {
                    callback.onResult("网络错误，请稍后重试");
                } else {
                    JSONObject responseJson = ClickGuard.parseObject(responseText);
                    if (e != null || responseJson == null) {
                        callback.onResult("网络错误，请稍后重试");
                    } else {
                        String errorMessage = ClickGuard.getErrorMessage(responseJson);
                        callback.onResult(errorMessage);
                    }
                }
            }
        });
    }

    /**
     * Reports 0 or -1 only; the local model is not changed.
     */
    public void updateGender(String gender, final ResultCallback<Integer> callback) {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("uid", getInstance().getUserId());
            requestJson.put("gender", gender);
        } catch (JSONException parseEx) {
            parseEx.printStackTrace();
        }
        String postData = requestJson.toString();
        postGender(postData, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String responseText) {
                if (e != null || responseText == null) {
                    callback.onResult(-1);
                } else {
                    callback.onResult(0);
                }
            }
        });
    }

    public String getRawName() {
        return userModel.getDisplayName();
    }

    public String getAvatar() {
        return getAvatarUrl();
    }

    /**
     * Gives an empty string instead of calling into a null model.
     */
    public String getAvatarWidget() {
        if (userModel == null) {
            return "";
        }
        return userModel.getAvatarWidget();
    }

    /**
     * Builds its own uid and name body, while the other post helpers take a body string that is
     * already built.
     */
    public void postNickName(String name, ApiClient.ResultCallback callback) {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("uid", getUserId());
            requestJson.put("name", name);
        } catch (JSONException parseEx) {
            parseEx.printStackTrace();
        }
        ApiClient.postNoRetry("https://chatbot.api.example/profile/user/name/post", requestJson.toString(), callback);
    }

    public void postCareer(String postData, ApiClient.ResultCallback callback) {
        ApiClient.postNoRetry("https://chatbot.api.example/profile/user/career/post", postData, callback);
    }

    public void postTaste(String postData, ApiClient.ResultCallback callback) {
        ApiClient.post("https://chatbot.api.example/profile/user/taste/post", postData, callback);
    }

    public void postFollowTopics(String postData, ApiClient.ResultCallback callback) {
        ApiClient.postNoRetry("https://chatbot.api.example/topic/user/topics/follow", postData, callback);
    }

    public void postUnfollowTopics(String postData, ApiClient.ResultCallback callback) {
        ApiClient.postNoRetry("https://chatbot.api.example/topic/user/topics/unfollow", postData, callback);
    }

    public void postDescription(String postData, ApiClient.ResultCallback callback) {
        ApiClient.postNoRetry("https://chatbot.api.example/profile/user/desc/post", postData, callback);
    }

    public void postSchool(String postData, ApiClient.ResultCallback callback) {
        ApiClient.postNoRetry("https://chatbot.api.example/profile/user/school/post", postData, callback);
    }

    public void postBirthday(String postData, ApiClient.ResultCallback callback) {
        ApiClient.postNoRetry("https://chatbot.api.example/user/app/update/birthday", postData, callback);
    }

    public void postGender(String postData, ApiClient.ResultCallback callback) {
        ApiClient.postNoRetry("https://chatbot.api.example/user/app/update/gender", postData, callback);
    }

    /**
     * A non-empty profile source triggers the third-party logout first. Then the flag is cleared,
     * the uid is set to 0 and the model is replaced. Because the flag is already false, setUserId
     * skips its logged-in branch, and 0 never counts as a change. The token and cached JSON are
     * left as they are.
     */
    public void resetUser() {
        if (!TextUtils.isEmpty(userModel.getSource())) {
            ThirdPartyLoginManager.getInstance().logout();
        }
        AppSettings.setLoggedIn(false);
        setUserId(0, false);
        userModel = new UserProfile();
    }

    public void showLogin() {
        showLoginPage((ErrorCallback)null);
    }

    /**
     * The callback is stored in a static field on LoginDialog, so each call replaces any callback
     * set by an earlier one.
     */
    public void showLoginPage(final ErrorCallback callback) {
        Context appCtx = appContext;
        LoginDialog loginDialog = new LoginDialog(appCtx);
        LoginDialog.callback = callback;
        TalkUiManager.getInstance().showPopup((View) loginDialog, (ActionCallbacks.LifecycleListener) null);
    }

    /**
     * When logged out, shows the login dialog. When logged in, shows a BindPanelView built with
     * the profile's source; ensureLoggedIn uses this for users without a phone.
     */
    public void checkLogin() {
        if (!isLoggedIn()) {
            showLogin();
        } else {
            try {
                Context appCtx = appContext;
                JSONObject params = new JSONObject();
                params.put("source", getInstance().getProfile().getSource());
                BindPanelView bindPanel = new BindPanelView(appCtx, params);
                ActionCallbacks.LifecycleListener dismissListener = new ActionCallbacks.ActionCallback();
                TalkUiManager.getInstance().showViewWithListener(bindPanel, dismissListener);
            } catch (JSONException parseEx) {
                parseEx.printStackTrace();
            }
        }
    }

    /**
     * With a uid but no login flag, fires a sync that is not awaited. Whenever a postTask is
     * given, it runs right away in both branches.
     */
    public void initUserInfo(boolean isVerified, BaseTask postTask) {
        Logger2.log("devuser", "initUserInfo:");
        if (getUserId() != 0 && !isLoggedIn()) {
            syncUserInfo((ApiClient.ResultCallback)null);
            if (postTask != null) {
                postTask.run();
            }
        } else if (postTask != null) {
            postTask.run();
        }
    }

    /**
     * Non-silent update, so the welcome toast can show and setUserId runs with isLogged true,
     * which skips its reset branch. The flag is then set again, and the chat and talk managers
     * resume.
     */
    public void onLoginSuccess(JSONObject responseJson) {
        updateFromLogin(responseJson, false);
        AppSettings.setLoggedIn(true);
        LabChatManager.getInstance().resume();
        TalkManager.getInstance().initialize();
    }

    /**
     * Takes the nested user object through updateUserProfile, which leaves the uid untouched. It
     * then sets the flag and passes the model's avatar value to setNickName with isSilent false.
     */
    public void onRegisterSuccess(JSONObject responseJson) {
        updateUserProfile(responseJson);
        setLoggedIn(true);
        setNickName(userModel.getAvatar(), false);
        LabChatManager.getInstance().resume();
        TalkManager.getInstance().initialize();
    }

    /**
     * Plain JSON body that includes the current uid. Unlike password login, it is not AES-wrapped
     * or signed.
     */
    public void loginWithCaptcha(String phone, String verifyCode, ApiClient.ResultCallback callback) {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("uid", getUserId());
            jsonData.put("phone", phone);
            jsonData.put("vcode", verifyCode);
            jsonData.put("channel", WaApplication.getInstance().getResources().getString(R.string.channel));
            jsonData.put("version", cn.fenbedex.talkmoment.DeviceInfo.getVersionName());
            jsonData.put("version_code", cn.fenbedex.talkmoment.DeviceInfo.getVersionCode());
            ApiClient.postNoToken("https://chatbot.api.example/user/login/with/captcha", jsonData.toString(), 3, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * WaCrypto.toMd5 hashes the password before the body is AES-encoded into data; no uid is sent.
     * Handling the response is left to the caller's callback.
     */
    public void loginWithPassword(String phone, String password, ApiClient.ResultCallback callback) {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("phone", phone);
            jsonData.put("password", WaCrypto.toMd5(password));
            jsonData.put("channel", WaApplication.getInstance().getResources().getString(R.string.channel));
            jsonData.put("version", cn.fenbedex.talkmoment.DeviceInfo.getVersionName());
            jsonData.put("version_code", cn.fenbedex.talkmoment.DeviceInfo.getVersionCode());
            JSONObject wrapperJson = new JSONObject();
            Context appCtx = appContext;
            String encryptedData = WaCrypto.aesEncode(appCtx, jsonData.toString());
            wrapperJson.put("data", encryptedData);
            String signPayload = "MVcyYTNuNHQ1ZDZhN3Q4YQ";
            String signature = WaCrypto.encryptByPublicKey(new String(signPayload).getBytes());
            wrapperJson.put("sign", signature);
            Logger2.log("devuser", "login info:" + wrapperJson.toString());
            ApiClient.postNoToken("https://chatbot.api.example/user/app/login/with/password", wrapperJson.toString(), 3, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps checkPasswordStrength codes to toasts: 1 is too short, 2 lacks the required mix of
     * letter cases and digits, 3 contains a space. Any other code, 0 included, passes.
     */
    public boolean isPasswordValid(String password) {
        int strength = TextHelper.checkPasswordStrength(password);
        if (strength == 1) {
            TalkUiManager.getInstance().showResultToast("密码长度至少8位");
            return false;
        } else if (strength == 2) {
            TalkUiManager.getInstance().showResultToast("密码中必须有大小写字母和数字");
            return false;
        } else if (strength == 3) {
            TalkUiManager.getInstance().showResultToast("密码中不能包含空格");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Writes uid, channel and version fields into the caller's JSONObject itself, so the object
     * passed in is modified.
     */
    public void loginWithThirdParty(JSONObject requestBody, ApiClient.ResultCallback callback) {
        try {
            requestBody.put("uid", getUserId());
            requestBody.put("channel", WaApplication.getInstance().getResources().getString(R.string.channel));
            requestBody.put("version", cn.fenbedex.talkmoment.DeviceInfo.getVersionName());
            requestBody.put("version_code", cn.fenbedex.talkmoment.DeviceInfo.getVersionCode());
            ApiClient.postNoToken("https://chatbot.api.example/user/third/party/login", requestBody.toString(), 3, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An invalid password stops here after a toast and hideProgress, and the callback is never
     * called. Otherwise the body with uid, MD5 password and captcha is AES-wrapped and signed the
     * same way as password login.
     */
    public void register(String phone, String password, String captcha, ApiClient.ResultCallback callback) {
        try {
            if (!isPasswordValid(password)) {
                TalkUiManager.getInstance().hideProgress();
                return;
            }
            JSONObject jsonData = new JSONObject();
            jsonData.put("uid", getUserId());
            jsonData.put("phone", phone);
            jsonData.put("password", WaCrypto.toMd5(password));
            jsonData.put("captcha", captcha);
            jsonData.put("channel", WaApplication.getInstance().getResources().getString(R.string.channel));
            jsonData.put("version", cn.fenbedex.talkmoment.DeviceInfo.getVersionName());
            jsonData.put("version_code", cn.fenbedex.talkmoment.DeviceInfo.getVersionCode());
            JSONObject wrapperJson = new JSONObject();
            Context appCtx = appContext;
            String encryptedData = WaCrypto.aesEncode(appCtx, jsonData.toString());
            wrapperJson.put("data", encryptedData);
            String signPayload = "MVcyYTNuNHQ1ZDZhN3Q4YQ";
            String signature = WaCrypto.encryptByPublicKey(new String(signPayload).getBytes());
            wrapperJson.put("sign", signature);
            Logger2.log("devuser", "register info:" + wrapperJson.toString());
            ApiClient.postNoToken("https://chatbot.api.example/user/app/register", wrapperJson.toString(), 3, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the caller's body unchanged, without a token.
     */
    public void bindPhoneToThirdParty(JSONObject requestBody, ApiClient.ResultCallback callback) {
        ApiClient.postNoToken("https://chatbot.api.example/user/app/third/party/bind/with/phone", requestBody.toString(), 3, callback);
    }

    /**
     * The phone is URL-encoded with Uri.encode, and the uid comes straight from AppSettings. The
     * exception argument is not inspected; only whether the response parses decides between "网络错误"
     * and ClickGuard.getErrorMessage's result.
     */
    public void checkPhoneAvailable(String phone, final ResultCallback<String> callback) {
        int userId = AppSettings.getUid();
        String url = "https://chatbot.api.example/user/phone/available/check?uid=" + userId + "&phone=" + Uri.encode(phone);
        ApiClient.get(url, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String responseText) {
                JSONObject responseJson = ClickGuard.parseObject(responseText);
                if (responseJson == null) {
                    callback.onResult("网络错误");
                } else {
                    String errorMessage = ClickGuard.getErrorMessage(responseJson);
                    callback.onResult(errorMessage);
                }
            }
        });
    }

    /**
     * Posts phone and action as plain JSON without a token; handling the response is left to the
     * caller.
     */
    public void requestVerifyCode(String phone, String action, ApiClient.ResultCallback callback) {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("phone", phone);
            jsonData.put("action", action);
            ApiClient.postNoToken("https://chatbot.api.example/user/vcode/get", jsonData.toString(), 3, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same validation and wrapping as register, with action fixed to reset and no channel or
     * version fields.
     */
    public void modifyPassword(String phone, String password, String captcha, ApiClient.ResultCallback callback) {
        try {
            if (!isPasswordValid(password)) {
                TalkUiManager.getInstance().hideProgress();
                return;
            }
            JSONObject jsonData = new JSONObject();
            jsonData.put("uid", getUserId());
            jsonData.put("phone", phone);
            jsonData.put("password", WaCrypto.toMd5(password));
            jsonData.put("captcha", captcha);
            jsonData.put("action", "reset");
            JSONObject wrapperJson = new JSONObject();
            Context appCtx = appContext;
            String encryptedData = WaCrypto.aesEncode(appCtx, jsonData.toString());
            wrapperJson.put("data", encryptedData);
            String signPayload = "MVcyYTNuNHQ1ZDZhN3Q4YQ";
            String signature = WaCrypto.encryptByPublicKey(new String(signPayload).getBytes());
            wrapperJson.put("sign", signature);
            Logger2.log("devuser", "modify password info:" + wrapperJson.toString());
            ApiClient.postNoToken("https://chatbot.api.example/user/app/modify/password", wrapperJson.toString(), 3, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like modifyPassword but without uid or action, and with channel and version fields added.
     */
    public void resetPassword(String phone, String password, String captcha, ApiClient.ResultCallback callback) {
        try {
            if (!isPasswordValid(password)) {
                TalkUiManager.getInstance().hideProgress();
                return;
            }
            JSONObject jsonData = new JSONObject();
            jsonData.put("phone", phone);
            jsonData.put("password", WaCrypto.toMd5(password));
            jsonData.put("captcha", captcha);
            jsonData.put("channel", WaApplication.getInstance().getResources().getString(R.string.channel));
            jsonData.put("version", cn.fenbedex.talkmoment.DeviceInfo.getVersionName());
            jsonData.put("version_code", cn.fenbedex.talkmoment.DeviceInfo.getVersionCode());
            JSONObject wrapperJson = new JSONObject();
            Context appCtx = appContext;
            String encryptedData = WaCrypto.aesEncode(appCtx, jsonData.toString());
            wrapperJson.put("data", encryptedData);
            String signPayload = "MVcyYTNuNHQ1ZDZhN3Q4YQ";
            String signature = WaCrypto.encryptByPublicKey(new String(signPayload).getBytes());
            wrapperJson.put("sign", signature);
            Logger2.log("devuser", "reset password info:" + wrapperJson.toString());
            ApiClient.postNoToken("https://chatbot.api.example/user/app/reset/password", wrapperJson.toString(), 3, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes through syncWithLoginCheck. A transport failure or empty body shows a red toast and
     * never reaches the caller. Otherwise, with err_no 0, the result is applied silently through
     * updateFromLogin, and the caller then gets the raw response whatever err_no was. A missing
     * err_no or result throws into the catch, and the caller is never called.
     */
    public void syncUserInfo(final ApiClient.ResultCallback callback) {
        syncWithLoginCheck(new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String responseText) {
                if (e != null || TextUtils.isEmpty(responseText)) {
                    TalkUiManager.getInstance().showRedToast("哎呀，这儿出现了一点小问题");
                } else {
                    try {
                        JSONObject jsonResult = new JSONObject(responseText);
                        int status = jsonResult.getInt("err_no");
                        // Any non-zero status skips the update but still forwards the response
                        // below.
                        if (status == 0) {
                            Logger2.log("devuser", "UserInfo=" + responseText);
                            JSONObject resultObj = jsonResult.getJSONObject("result");
                            updateFromLogin(resultObj, true);
                        }
                        if (callback != null) {
                            callback.onResult(e, responseText);
                        }
                    } catch (JSONException parseEx) {
                        parseEx.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * When logged in without a token, shows an expired-login confirm whose OK opens LoginDialog's
     * unlock dialog. The sync request below is sent either way.
     */
    private void syncWithLoginCheck(final ApiClient.ResultCallback callback) {
        if (isLoggedIn() && StringUtils.isEmpty(AppSettings.getToken())) {
            TalkUiManager.getInstance().showConfirmDialog("登录信息过期，请重新登录", (SlidePanel.Callback)null)
                    .setOkClickListener(new ErrorCallback() {
                @Override
                public void onError(Exception e) {
                    LoginDialog.showUnlockDialog(AppContextHolder.appContext);
                }
            });
        }
        // The GET URL carries uid, channel, version and version_code; 3 and 0 are passed to
        // ApiClient.get as flags and timeout.
        String baseUrl = "https://chatbot.api.example/user/sync?uid=" + getUserId();
        String channel = WaApplication.getInstance().getResources().getString(R.string.channel);
        String version = cn.fenbedex.talkmoment.DeviceInfo.getVersionName();
        int versionCode = cn.fenbedex.talkmoment.DeviceInfo.getVersionCode();
        String fullUrl = baseUrl + "&channel=" + channel + "&version=" + version + "&version_code=" + versionCode;
        int flags = 3;
        int timeout = 0;
        ApiClient.get(fullUrl, flags, callback, timeout);
    }

    /**
     * Transport failures and a non-zero err_no notify nobody. On success, every block listener
     * gets one boolean saying whether targetId appeared in the list.
     */
    public void loadBlockedUsers(final int targetId) {
        String uid = "" + getUserId();
        String url = "https://chatbot.api.example/arena/room/private/blocked/user/list?uid=" + uid;
        ApiClient.get(url, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String responseText) {
                if (e != null || responseText == null) {
                } else {
                    try {
                        JSONObject jsonResult = new JSONObject(responseText);
                        int errorCode = jsonResult.optInt("err_no", -1);
                        if (errorCode != 0) {
                            return;
                        }
                        String resultStr = jsonResult.optString("result");
                        boolean isBlocked = false;
                        // Splits on runs of non-digits and compares whole numbers. For example,
                        // "[12,345]" yields "", "12" and "345", so 345 matches but 34 does not.
                        for (String part : resultStr.split("\\D+")) {
                            if (part.equals("" + targetId)) {
                                isBlocked = true;
                                break;
                            }
                        }
                        if (blockListeners != null) {
                            Iterator it = blockListeners.iterator();
                            while (it.hasNext()) {
                                Callbacks.BooleanCallback listener = (Callbacks.BooleanCallback) it.next();
                                listener.onResult(isBlocked);
                            }
                        }
                    } catch (JSONException parseEx) {
                        parseEx.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * isBlocked is the current state. false posts to block with toast 拉黑成功, and true posts to
     * unblock with 取消拉黑成功. After err_no 0 the toast shows and listeners get !isBlocked, the new
     * state; any failure is silent.
     */
    public void setUserBlocked(final boolean isBlocked, final int targetId) {
        String actionText = "拉黑成功";
        String url = "https://chatbot.api.example/arena/room/private/user/block";
        if (isBlocked) {
            url = "https://chatbot.api.example/arena/room/private/user/unblock";
            actionText = "取消拉黑成功";
        }
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("uid", getUserId());
            requestJson.put("targetId", targetId);
        } catch (JSONException parseEx) {
            parseEx.printStackTrace();
        }
        String postData = requestJson.toString();
        final String toastMessage = actionText;
        ApiClient.postNoRetry(url, postData, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String responseText) {
                if (e != null || responseText == null) {
                    return;
                }
                try {
                    JSONObject jsonResult = new JSONObject(responseText);
                    int errorCode = jsonResult.optInt("err_no", -1);
                    if (errorCode != 0) {
                        return;
                    }
                    TalkUiManager.getInstance().showDarkToast(toastMessage);
                    if (blockListeners != null) {
                        Iterator it = blockListeners.iterator();
                        while (it.hasNext()) {
                            Callbacks.BooleanCallback listener = (Callbacks.BooleanCallback) it.next();
                            listener.onResult(!isBlocked);
                        }
                    }
                } catch (JSONException parseEx) {
                    parseEx.printStackTrace();
                }
            }
        });
    }

    /**
     * Switches the container's status bar to dark before showing SettingsView. The listener
     * forwards touch interception to views that implement TouchInterceptor, the same way
     * touchForwardListener does.
     */
    public void openUserSettings() {
        DialogManager dialogManager = TalkUiManager.getInstance().getFeatureContainer();
        dialogManager.setIphoneStatusBarDark(true);
        Context appCtx = appContext;
        SettingsView settingsView = new SettingsView(appCtx);
        TalkUiManager.getInstance().showViewWithListener(settingsView, new ActionCallbacks.ActionCallback() {
            @Override
            public boolean onInterceptTouch(boolean intercept, MotionEvent event, View view) {
                if (view instanceof TouchInterceptor) {
                    return ((TouchInterceptor) view).intercept(intercept, event, view);
                }
                return false;
            }

            @Override
            public void onViewRemoved() {
                super.onViewRemoved();
            }

            @Override
            public boolean interceptsTouch() {
                return true;
            }
        });
    }

    public void enqueueEvent(ProgressListener listener) {
        CallbackHub.getInstance().addItem(listener, false);
    }

    /**
     * Calls CallbackHub.start, whereas logout calls CallbackHub.stop.
     */
    public void clearEvents() {
        CallbackHub.getInstance().start();
    }

    /**
     * Clears the listener lists and CallbackHub's normal items and drops the pending handler
     * state. The lists stay allocated, so the add methods keep working without recreating them.
     */
    public void reset() {
        if (pendingTasks != null) {
            pendingTasks.clear();
        }
        nicknameListeners.clear();
        avatarListeners.clear();
        idListeners.clear();
        descListeners.clear();
        careerListeners.clear();
        stateListeners.clear();
        blockListeners.clear();
        CallbackHub.getInstance().clearNormal();
        pendingTasks = null;
        handler = null;
        pendingRunnable = null;
        if (tasteListeners != null) {
            tasteListeners.clear();
        }
        if (schoolListeners != null) {
            schoolListeners.clear();
        }
    }

    public void addNicknameListener(Callbacks.DescriptionCallback descriptionCallback) {
        if (nicknameListeners == null) {
            nicknameListeners = new ArrayList<>();
        }
        nicknameListeners.add(descriptionCallback);
    }

    public void addAvatarListener(Callbacks.SchoolCallback schoolCallback) {
        if (avatarListeners == null) {
            avatarListeners = new ArrayList<>();
        }
        avatarListeners.add(schoolCallback);
    }

    public void removeAvatarListener(Callbacks.SchoolCallback schoolCallback) {
        if (avatarListeners == null) {
            return;
        }
        avatarListeners.remove(schoolCallback);
    }

    /**
     * Null or empty input sends nothing. Titles, not keys, are joined with commas, so A, B, C
     * gives "A,B,C". isVerified is sent as reset, and the null callback means the response is
     * ignored.
     */
    public void followTopicsMulti(ArrayList<TopicItem> topics, boolean isVerified) {
        if (topics != null && !topics.isEmpty()) {
            int uid = getInstance().getUserId();
            JSONObject requestJson = new JSONObject();
            String topicsStr = "";
            for (TopicItem topic : topics) {
                // An empty title at the start is skipped, not comma-joined: titles "" and "B" give
                // "B".
                if (TextUtils.isEmpty(topicsStr)) {
                    topicsStr = topic.title;
                } else {
                    topicsStr += "," + topic.title;
                }
            }
            try {
                requestJson.put("uid", uid);
                requestJson.put("topics", topicsStr);
                requestJson.put("reset", isVerified);
                ApiClient.postNoRetry("https://chatbot.api.example/topic/user/follow/multi", requestJson.toString(), (ApiClient.ResultCallback)null);
            } catch (JSONException parseEx) {
                parseEx.printStackTrace();
            }
        }
    }

    /**
     * Variant of loadUserBotCached with the local cache turned off.
     */
    public static void loadUserBot(Context context, int user_id, Object requestSource, BotCallback callback) {
        loadUserBotCached(context, user_id, requestSource, callback, false);
    }

    /**
     * Loads under the key userbot_ plus the uid and forwards only results whose event name equals
     * it; failures are ignored.
     */
    public static void loadUserBotCached(Context context, final int userId, final Object requestSource, final BotCallback callback, boolean useLocalCache) {
        final String eventString = "userbot_" + userId;
        ResourceLoader resourceLoader = ResourceLoader.with(context);
        resourceLoader.load(eventString).useCache(useLocalCache).start(new LoadTask.Listener() {
            @Override
            public void onLoaded(String eventName, UserProfile resource) {
                if (eventName != null) {
                    if (eventName.equals(eventString)) {
                        callback.onLoaded(resource);
                    }
                }
            }

            @Override
            public void onFailed() {
            }

            @Override
            public String getTag() {
                // The tag is requestSource's identity hash in hex, so distinct source objects get
                // distinct tags unless their hashes collide.
                return Integer.toHexString(System.identityHashCode(requestSource));
            }
        });
    }

    /**
     * True only for a logged-in user with a phone. Otherwise it opens the login dialog or the bind
     * panel and returns false, so callers should stop their action.
     */
    public boolean ensureLoggedIn() {
        if (!getInstance().isLoggedIn()) {
            getInstance().showLogin();
            return false;
        } else if (!getInstance().isProfileComplete()) {
            getInstance().checkLogin();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Level n covers distances from n(n+4) up to (n+1)(n+5), so level 1 spans 5 to 12 and level 2
     * spans 12 to 21, with each gap growing by 2. For example, 50 falls in 45 to 60 and gives 5.
     * Anything below 5, negatives included, gives 0.
     */
    public static int getLevelFromDistance(double distance) {
        if (distance < 5.0D) {
            return 0;
        } else if (distance >= 5.0D && distance < 12.0D) {
            return 1;
        } else if (distance >= 12.0D && distance < 21.0D) {
            return 2;
        } else if (distance >= 21.0D && distance < 32.0D) {
            return 3;
        } else if (distance >= 32.0D && distance < 45.0D) {
            return 4;
        } else if (distance >= 45.0D && distance < 60.0D) {
            return 5;
        } else if (distance >= 60.0D && distance < 77.0D) {
            return 6;
        } else if (distance >= 77.0D && distance < 96.0D) {
            return 7;
        } else if (distance >= 96.0D && distance < 117.0D) {
            return 8;
        } else if (distance >= 117.0D && distance < 140.0D) {
            return 9;
        } else if (distance >= 140.0D && distance < 165.0D) {
            return 10;
        } else if (distance >= 165.0D && distance < 192.0D) {
            return 11;
        } else if (distance >= 192.0D && distance < 221.0D) {
            return 12;
        } else if (distance >= 221.0D && distance < 252.0D) {
            return 13;
        } else if (distance >= 252.0D && distance < 285.0D) {
            return 14;
        } else if (distance >= 285.0D && distance < 320.0D) {
            return 15;
        } else if (distance >= 320.0D && distance < 357.0D) {
            return 16;
        } else if (distance >= 357.0D && distance < 396.0D) {
            return 17;
        } else if (distance >= 396.0D && distance < 437.0D) {
            return 18;
        } else if (distance >= 437.0D && distance < 480.0D) {
            return 19;
        } else if (distance >= 480.0D && distance < 525.0D) {
            return 20;
        } else if (distance >= 525.0D && distance < 572.0D) {
            return 21;
        } else if (distance >= 572.0D && distance < 621.0D) {
            return 22;
        } else if (distance >= 621.0D && distance < 672.0D) {
            return 23;
        } else if (distance >= 672.0D && distance < 725.0D) {
            return 24;
        } else if (distance >= 725.0D && distance < 780.0D) {
            return 25;
        } else if (distance >= 780.0D && distance < 837.0D) {
            return 26;
        } else if (distance >= 837.0D && distance < 896.0D) {
            return 27;
        } else if (distance >= 896.0D && distance < 957.0D) {
            return 28;
        } else if (distance >= 957.0D && distance < 1020.0D) {
            return 29;
        } else if (distance >= 1020.0D && distance < 1085.0D) {
            return 30;
        } else if (distance >= 1085.0D && distance < 1152.0D) {
            return 31;
        } else if (distance >= 1152.0D && distance < 1221.0D) {
            return 32;
        } else if (distance >= 1221.0D && distance < 1292.0D) {
            return 33;
        } else if (distance >= 1292.0D && distance < 1365.0D) {
            return 34;
        } else {
            // 1365 and above give 35. NaN fails every comparison above and lands here, giving 0.
            return distance >= 1365.0D ? 35 : 0;
        }
    }

    /**
     * Returns the upper bound of currentLevel's range in getLevelFromDistance, which is the
     * distance needed to reach the next level; for example, level 5 gives 60.
     */
    public int getLevelThreshold(int currentLevel) {
        switch (currentLevel) {
            case 0:
                return 5;
            case 1:
                return 12;
            case 2:
                return 21;
            case 3:
                return 32;
            case 4:
                return 45;
            case 5:
                return 60;
            case 6:
                return 77;
            case 7:
                return 96;
            case 8:
                return 117;
            case 9:
                return 140;
            case 10:
                return 165;
            case 11:
                return 192;
            case 12:
                return 221;
            case 13:
                return 252;
            case 14:
                return 285;
            case 15:
                return 320;
            case 16:
                return 357;
            case 17:
                return 396;
            case 18:
                return 437;
            case 19:
                return 480;
            case 20:
                return 525;
            case 21:
                return 572;
            case 22:
                return 621;
            case 23:
                return 672;
            case 24:
                return 725;
            case 25:
                return 780;
            case 26:
                return 837;
            case 27:
                return 896;
            case 28:
                return 957;
            case 29:
                return 1020;
            case 30:
                return 1085;
            case 31:
                return 1152;
            case 32:
                return 1221;
            case 33:
                return 1292;
            case 34:
                return 1365;
            case 35:
                // The top level has no next bound, so it gets a large sentinel. Levels outside 0
                // to 35 fall to the default of 0.
                return 9999;
            default:
                return 0;
        }
    }

    public void onSessionEnd() {
    }

    /**
     * Receives the profile loaded by loadUserBotCached, only when the event name matches the
     * requested key.
     */
    public interface BotCallback {
        void onLoaded(UserProfile resource);
    }
}
