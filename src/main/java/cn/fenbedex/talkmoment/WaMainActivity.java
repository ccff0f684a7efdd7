/*
 * Hosts the app's main screen. onCreate wires global singletons, installs a DialogManager as the
 * root view, routes the launch intent, checks for an update and hooks account, memory and
 * fan-group events. Each intent, at creation and in onNewIntent, passes through handleIntent, a
 * chain of handlers where the first to return true stops the rest. onResume and onPause switch
 * many managers between foreground and background and each send a usage report, both using the
 * session start kept in resumeTime. The overridden finish tears down shared singletons and caches
 * before closing, and onBackPressed walks a fixed order of UI layers before offering to exit.
 */
package cn.fenbedex.talkmoment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.AppContextHolder;
import cn.fenbedex.corelib.core.Bootstrap;
import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ContextRegistry;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.ValueType;
import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.corelib.core.ui.ViewUtil;
import cn.fenbedex.corelib.core.utils.BuildUtil;
import cn.fenbedex.talkmoment.broadcast.NetWorkStateReceiver;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendManager;
import cn.fenbedex.talkmoment.card_feature.talk.TalkManager;
import cn.fenbedex.talkmoment.card_feature.talk.WaTalkModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationDetailView;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationView;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.NotificationLoadView;
import cn.fenbedex.talkmoment.chat.list.LikeFavoriteApi;
import cn.fenbedex.talkmoment.framework.media.AudioPlayer;
import unnamed.MediaPlayerWrapper;
import cn.fenbedex.talkmoment.framework.media.MediaManager;
import cn.fenbedex.talkmoment.framework.media.MediaUrlCache;
import cn.fenbedex.talkmoment.framework.media.VideoPlayer;
import cn.fenbedex.talkmoment.framework.share.ShareManager2;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.profile.ProfileApi;
import cn.fenbedex.talkmoment.home.user.ugc.FileChooser;
import cn.fenbedex.talkmoment.home.user.ugc.WeChatShareManager;
import cn.fenbedex.talkmoment.widget.CountdownRingView;
import cn.fenbedex.talkmoment.widget.MessageDialog;

import com.bugtags.library.Bugtags;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AbConfigManager;
import unnamed.ApiClient;
import unnamed.AppCache;
import unnamed.BaseDialog;
import unnamed.ConfirmDialog;
import unnamed.ChatbotUrls;
import unnamed.ClickGuard;
import unnamed.ConfigItem;
import unnamed.DebugSettings;
import unnamed.DialogManager;
import unnamed.SlidePanel;
import unnamed.Environment2;
import unnamed.EventCenter;
import com.bumptech.glide.Glide;
import unnamed.LabChatManager;
import unnamed.LifecycleHelper;
import unnamed.LoginDialog;
import cn.fenbedex.corelib.core.Logger2;
import unnamed.MediaPlayerWrapper;
import unnamed.MediaUploader;
import unnamed.ActionCallbacks;
import unnamed.PlayerManager;
import unnamed.PreferenceStore;
import unnamed.ProgressListener;
import unnamed.PushNotifier;
import unnamed.RequestTask;
import unnamed.ResourceRegistry;
import unnamed.ScriptCache;
import unnamed.SharePresenter;
import unnamed.ShareManager;
import unnamed.StatisticsCenter;
import unnamed.StatusBarUtil;
import unnamed.StringUtils;
import unnamed.ThirdPartyLoginManager;
import com.bumptech.glide.util.Util;
import unnamed.UriUtils;
import unnamed.UserManager;
import unnamed.WebpageEventBridge;

import zmcn.fenbedex.zm.R;

public class WaMainActivity extends Activity {
    /**
     * Set to true partway through finish and back to false in onResume; while it is true, onPause
     * skips pausing the root layout and the countdown rings.
     */
    private boolean isFinishing = false;
    /**
     * Root content view created in onCreate; it also owns panels and a page stack that
     * onBackPressed closes or pops before exit is offered.
     */
    private DialogManager mainLayout;
    /**
     * Remembers the last clipboard link already acted on, so the same copied text opens its group
     * at most once; it is written only when the link is inside its five-minute window.
     */
    private PreferenceStore lastClipboardCopy;
    private String versionName;
    private int versionCode;
    private ComponentCallbacks2 memoryCallbacks;
    /**
     * Wall-clock time of the latest onResume; onPause sends it as the session start, with the
     * pause time as the end.
     */
    private long resumeTime;

    /**
     * Keyed config value with default 0, stamped with the current time whenever the version check
     * gets a response whose err_no is 0.
     */
    private ConfigItem lastUpdateTime = new ConfigItem(ValueType.LONG, "last_update_time", 0L);
    /**
     * Highest version code already offered in the update dialog, or the current code when the
     * server reports no update; it keeps the dialog from repeating for one version.
     */
    private ConfigItem lastUpdateVersion = new ConfigItem(ValueType.INTEGER, "last_update_version", 0);
    /**
     * Created on the first onResume and reused afterwards; registered for connectivity changes in
     * onResume and unregistered in onDestroy.
     */
    private NetWorkStateReceiver networkReceiver;
    private PreferenceStore  didUserEditShow;


    /**
     * True between an ACTION_DOWN key event seen by this activity and the next ACTION_UP, so
     * dispatchKeyEvent can ignore a back release whose press never reached this screen.
     */
    private boolean backKeyDown = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The debug status read once here drives app setup, the verified flag in DebugSettings and
        // WebView remote debugging below.
        boolean isDebug = BuildUtil.isDebug(this);
        AppSetup.initialize(this, isDebug);
        
        // The channel resource string is handed to ChatbotUrls; reportUsage and checkUpdate read
        // the same resource again.
        ChatbotUrls.setChannel(getResources().getString(R.string.channel));

        DebugSettings.getInstance().setVerified(isDebug);

        TalkUiManager.getInstance().initHandler();
        // The API client token is set to this activity's string form here; finish sets it back to
        // an empty string.
        ApiClient.setToken(toString());

        versionName = DeviceInfo.getVersionName();
        versionCode = DeviceInfo.getVersionCode();

        // The version name read just above goes to setGroupId and the version code to
        // setVersionCode; reportUsage reuses both fields.
        ChatbotUrls.setGroupId(versionName);
        ChatbotUrls.setVersionCode(versionCode);

        // 启动统计
        StatisticsCenter.getInstance().init(this);

        // 保持不灭屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Environment2.setMediaInterface(new MediaPlayerWrapper());

        if (isDebug) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // setWebContentsDebuggingEnabled exists from API 19, hence the version guard; any
                // failure is swallowed so debug setup cannot stop onCreate.
                try {
                    WebView.setWebContentsDebuggingEnabled(true);
                } catch (Exception e) {
                }

            }
        }

        // Translucent status and layout-fullscreen flags are set only where StatusBarUtil reports
        // support, letting content draw under the status bar; both are applied before the root
        // view is attached.
        if (StatusBarUtil.canTranslucentStatus()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        if (StatusBarUtil.canLayoutFullscreen()) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

        // Attached before any intent handling; onResume, onPause and onBackPressed later work
        // through this same layout.
        mainLayout = new DialogManager(this);
        setContentView(mainLayout);

        StatusBarUtil.setup();

        // Both stores are built before handleIntent because handleClipboardLink reads
        // lastClipboardCopy; the text store defaults to an empty string, the flag store to false.
        lastClipboardCopy = new PreferenceStore(this, "last_clipboard_copy", 0, "");
        didUserEditShow = new PreferenceStore(this, "did_user_edit_show", 3, false);

        // Launch routing runs first; the update check that follows does not depend on its result.
        handleIntent();

        // false marks this as the automatic check at start rather than a click.
        checkUpdate(false);

        LifecycleHelper.getInstance().attach(this, LabChatManager.getInstance().getLifecycleListener());

        // Cleared here and set to true by the account callback below only when it forces a
        // restart.
        TalkUiManager.getInstance().setBackHandled(false);

        // On each status refresh, a logged-in user whose talk UI has already started gets a
        // non-cancelable dialog 500 ms later; its button hides the top popup, starts
        // SplashActivity and finishes this activity, so the app comes up again with the changed
        // account.
        UserManager.getInstance().refreshStatus(new ResultCallback<Integer>() {
            @Override
            public void onResult(Integer value) {
                if (!UserManager.getInstance().isLoggedIn()) {
                    return;
                }

                if (TalkUiManager.isStarted) {
                    TalkUiManager.getInstance().setBackHandled(true);

                    TalkUiManager.getInstance().postDelayed(new BaseTask() {
                        @Override
                        public void execute() {
                            new MessageDialog.DialogBuilder().
                                    setTitle("检测到账号变化，请重启应用").setCancelable(false).
                                    setButtonListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            TalkUiManager.getInstance().hideTopPopup();

                                            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                                            startActivity(intent);

                                            finish();
                                        }
                                    }).build(WaMainActivity.this).show();
                        }
                    }, 500L);
                }
            }
        });

        // Frees Glide's memory cache under pressure: TRIM_MEMORY_UI_HIDDEN clears it fully, other
        // levels are forwarded to Glide's own trim handling, and onLowMemory also clears it. Every
        // failure is ignored, and finish unregisters this object.
        memoryCallbacks = new ComponentCallbacks2() {
            @Override
            public void onTrimMemory(int level) {
                try {
                    if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                        Glide.get(WaMainActivity.this).clearMemory();

                    } else {
                        Glide.get(WaMainActivity.this).onTrimMemory(level);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {
            }

            @Override
            public void onLowMemory() {
                try {
                    Glide.get(WaMainActivity.this).clearMemory();
                } catch (Exception e) {

                }
            }
        };


        registerComponentCallbacks(memoryCallbacks);

        // Each progress call for a non-anonymous user fetches the current fan group and marks it
        // loaded, doing nothing when no group comes back; completion needs no work.
        UserManager.getInstance().enqueueEvent(new ProgressListener() {
            @Override
            public void onProgress(int p) {
                if (!UserManager.getInstance().isAnonymous()) {
                    FansGroupManager.getInstance().getCurrentGroup(new ResultCallback<FansGroup>() {
                        @Override
                        public void onResult(FansGroup value) {
                            if (value == null) {
                                return;
                            }

                            value.loaded = true;
                        }
                    });
                }
            }

            @Override
            public void onComplete() {
            }

        });

        // An anonymous session that still counts as logged in is marked not initialized.
        if (UserManager.getInstance().isAnonymous() && UserManager.getInstance().isLoggedIn()) {
            UserManager.getInstance().setInitialized(false);
        }

    }

    /**
     * Handlers run in a fixed order and the first that returns true ends routing, so a debug mock
     * command beats a clipboard link, which beats a group link in the intent data, then a typed
     * notification, then a registration request. Example: in a release build, an intent whose data
     * carries group 42, with no matching clipboard text, opens group 42 and stops.
     */
    private void handleIntent() {

        if (this.handleMockIntent()) {
            return;
        }

        if (this.handleClipboardLink()) {
            return;
        }

        if (this.handleGroupLink()) {
            return;
        }

        if (this.handleNotificationIntent()) {
            return;
        }

        if (this.handleRegistrationIntent()) {
            return;
        }

        // Reached only when every handler above has declined.
        if ("notification".equals(getIntent().getStringExtra("event"))) {
            PushNotifier.getInstance().refresh();
        }

    }

    /**
     * Debug-only hook driven by intent type "mock" plus a matching password extra; in release
     * builds or with any other type it returns false at once. Only the user and user_full commands
     * return true; the other commands act and still return false, so later handlers also see the
     * intent.
     */
    private boolean handleMockIntent() {
        Intent intent = this.getIntent();

        String mock = intent.getType();
        if (mock == null || !BuildUtil.isDebug(this)) {
            return false;
        }
        Logger2.debug("hqm: isMock");
        if (!"mock".equals(mock)) {
            return false;
        }

        Logger2.debug("hqm: isMock type equals");
        String cmd = intent.getStringExtra("cmd");
        String pwd = intent.getStringExtra("password");

        if (!"MOCK_PASSWORD".equals(pwd)) {
            return false;
        }

        Logger2.debug("hqm: passwords checked");

        // Hands the current uid and token back to the caller under result code 2 and closes this
        // activity.
        if ("get_main_user".equals(cmd)) {
            Intent intent1 = new Intent();
            intent1.putExtra("uid", AppSettings.getUid());
            intent1.putExtra("token", AppSettings.getToken());
            this.setResult(2, intent1);
            Logger2.debug("hqm: setresult:"+ intent1);
            finish();
        } else if ("user".equals(cmd)) {
            Logger2.debug("hqm: in user");
            int uid = intent.getIntExtra("uid", 0);
            String token = intent.getStringExtra("token");
            AppSettings.setToken(token);
            // A zero uid, the default when the extra is absent, skips the switch, but the token
            // has already been stored.
            if (uid != 0) {
                DebugSettings.getInstance().setDebugUid(uid);
                UserManager.getInstance().switchToUser(uid, this);
                TalkUiManager.getInstance().showDarkToast("切换成功");

            }
            return true;
        } else if ("user_full".equals(cmd)) {
            int uid = intent.getIntExtra("uid", 0);
            if (uid != 0) {
                DebugSettings.getInstance().setDebugUid(uid);
                UserManager.getInstance().switchToUser(uid, this);
                String token = intent.getStringExtra("token");
                AppSettings.setToken(token);
                // Schedules this activity to relaunch one second later through the alarm manager,
                // then ends the process so the new user starts in a fresh process.
                // FLAG_CANCEL_CURRENT makes a repeated request replace any earlier one under the
                // same request code.
                Intent intent1 = new Intent(this, WaMainActivity.class);
                PendingIntent restartIntent = PendingIntent.getActivity(this, 123456, intent1, PendingIntent.FLAG_CANCEL_CURRENT);

                AlarmManager mgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
                mgr.set(AlarmManager.RTC, System.currentTimeMillis()+1000, restartIntent);

                System.exit(0);
            }

            return true;
        } else if ("lego".equals(cmd)) {
            // The id is boxed with Long.valueOf for the detail view constructor; a missing extra
            // gives 0.
            long id = intent.getLongExtra("lego", 0);
            TalkUiManager.getInstance().showView(new GroupNotificationDetailView(this, Long.valueOf(id), false));
        } else if ("group".equals(cmd)) {
            String id = intent.getStringExtra("group");

            FansGroupManager.getInstance().openGroupByIdDefault(this, id);
        } else if ("activity".equals(cmd)) {
            int id = intent.getIntExtra("activity", 0);

            FansGroupManager.openActivityById(this, id);
        } else if ("profile".equals(cmd)) {
            int uid = intent.getIntExtra("uid", 0);
            ProfileApi.openFansGroup(this, uid);
        } else if ("chat".equals(cmd)) {
            // Switches the debug uid and token, then opens a private talk with the source user
            // described by the source_* extras.
            int uid = intent.getIntExtra("uid", 0);
            DebugSettings.getInstance().setDebugUid(uid);

            String token = intent.getStringExtra("token");
            AppSettings.setToken(token);

            TalkUiManager.getInstance().showDarkToast("已经切换到" + uid);

            int source_uid = intent.getIntExtra("source_uid", 0);
            String source_name = intent.getStringExtra("source_name");
            String source_avatar = intent.getStringExtra("source_avatar");

            TalkManager.getInstance().openPrivateTalk(this, source_uid, source_name, source_avatar);
        } else if ("chatroom".equals(cmd)) {
            int uid = intent.getIntExtra("uid", 0);
            DebugSettings.getInstance().setDebugUid(uid);

            String token = intent.getStringExtra("token");
            AppSettings.setToken(token);

            TalkUiManager.getInstance().showDarkToast("已经切换到" + uid);

            // The room avatar is read from the "group" extra, and the member list passed is empty.
            String id = intent.getStringExtra("room");
            String title = intent.getStringExtra("name");
            String avatar = intent.getStringExtra("group");
            TalkManager.getInstance().openRoomTalk(this, id, uid, title, avatar, new ArrayList<>(), "");
        }


        return false;
    }

    /**
     * Shows the unlock dialog and returns true when the needRegist extra is set; a missing extra
     * counts as false.
     */
    private boolean handleRegistrationIntent() {

        Intent intent = this.getIntent();
        if (intent == null) {
            return false;
        }

        boolean result = intent.getBooleanExtra("needRegist",false);

        if (result) {
            LoginDialog.showUnlockDialog(this);

            return result;
        }

        return false;
    }

    /**
     * Opens the fan group named by the "group" query parameter of the intent data; a missing or
     * empty value, or the literal "undefined", lets routing continue.
     */
    private boolean handleGroupLink() {
        Intent intent = this.getIntent();
        if (intent == null) {
            return false;
        }

        Uri uri = intent.getData();
        if (uri == null) {
            return false;
        }

        String id = uri.getQueryParameter("group");
        if (StringUtils.isEmpty(id) || "undefined".equals(id)) {
            return false;
        }

        FansGroupManager.getInstance().openGroupByIdDefault(this, id);

        return true;
    }

    /**
     * Reacts to copied text that starts with the app's scheme prefix. The prefix is rewritten into
     * a full scheme and host so the text parses as a hierarchical URI whose query parameters can
     * be read. Text equal to the last link already handled is ignored.
     */
    private boolean handleClipboardLink() {
        String text = ClickGuard.getClipboardText(this);

        Logger2.log("chen +++ copy " + text);
        if (StringUtils.isEmpty(text) || !text.startsWith("talkmoment:")) {
            return false;
        }

        text = text.replaceFirst("talkmoment:", "talkmoment://app.example");
        Uri uri = Uri.parse(text);

        if (text.equals(lastClipboardCopy.getString())) {
            return false;
        }

        try {
            // A missing or non-numeric time parameter throws, and the catch below turns that into
            // a false result.
            long time = Long.valueOf(uri.getQueryParameter("time"));

            Intent intent = this.getIntent();
            // When the intent carries different data, that data wins: its group is opened if
            // present, and routing stops even when there is no group, leaving the clipboard link
            // unrecorded.
            if (intent != null && intent.getData() != null && !intent.getData().equals(uri)) {
                String id = intent.getData().getQueryParameter("group");
                if (!StringUtils.isEmpty(id)) {
                    FansGroupManager.getInstance().openGroupByIdDefault(this, id);
                }
                return true;
            }

            String id = uri.getQueryParameter("group");
            // 剪贴板链接只在5分钟内有效
            if (System.currentTimeMillis() - time < 300000L) {
                lastClipboardCopy.saveValue(text);
                
                if (!StringUtils.isEmpty(id)) {
                    FansGroupManager.getInstance().openGroupByIdDefault(this, id);
                    return true;
                }
            }
        } catch (Exception e) {

        }

        return false;
    }

    /**
     * Maps the intent type to a notification card type, starting from 7. Unknown types return
     * false; group_subscribe_notify and group_main_jump open their views and return at once. For a
     * mapped type the card's last read time is loaded, a notification_read broadcast carries the
     * type, and the notification list is shown, except for group_lego_post, which shows the
     * loading view instead. Example: group_lego_like gives 8, so both the store key suffix and the
     * broadcast type are 8.
     */
    private boolean handleNotificationIntent() {
        Intent intent = this.getIntent();
        String event = intent.getType();
        if (event == null) {
            return false;
        }

        String notificationKey = null;
        if (intent.getData() != null) {
            notificationKey = intent.getData().getQueryParameter("notification_key");
        }

        int type = 7;
        switch (event) {
            case "group_member_add":
                type = 6;

                break;

            case "group_lego_audit":
            case "group_lego_forward":
                break;

            case "group_lego_post":
                TalkUiManager.getInstance().showView(new NotificationLoadView(this, event, notificationKey));
                break;

            case "group_lego_like":
                type = 8;
                break;

            case "group_lego_comment":
            case "group_lego_comment_reply":
                type = 9;
                break;

            case "group_subscribe_notify":
                TalkUiManager.getInstance().showView(new NotificationLoadView(this, event, notificationKey));
                return true;

            case "group_main_jump":
                // Passes the jump_type and jump_key query parameters of the intent data to
                // openByType.
                TalkUiManager.getInstance().openByType(this, intent.getData().getQueryParameter("jump_type"), intent.getData().getQueryParameter("jump_key"));
                return true;

            default:
                type = -1;
                break;
        }

        if (type != -1) {
            // Per-type preference holding the time that card was last read, default 0; it is
            // handed to the notification view below.
            PreferenceStore store = new PreferenceStore(WaApplication.appContext, "group_notification_card_last_read_time_" + type, 2, 0L);
            long gtm = store.getLong();

            WaTalkModel model = new WaTalkModel();
            model.mType = type;

            Intent broadIntent = new Intent("notification_read");
            broadIntent.putExtra("type", type);
            this.sendBroadcast(broadIntent);

            if (!event.equals("group_lego_post")) {
                TalkUiManager.getInstance().showViewWithListener(new GroupNotificationView(this, model, gtm), (ActionCallbacks.LifecycleListener) null);
            }
            return true;
        }

        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        FansGroupManager.requestLocation(this, false);

        // Device info is uploaded only for a non-zero uid that is not yet marked as reported.
        if (AppSettings.getUid() != 0 && !AppSettings.isReported()) {
            UserManager.getInstance().uploadDeviceInfo(AppSettings.getUid());
        }

        if (mainLayout != null) {
            mainLayout.refreshSystemUi();
        }

        TalkUiManager.getInstance().setSuspended(false);

        LabChatManager.getInstance().emitAppStart();

        PushNotifier.getInstance().setBackground(false);
        PushNotifier.getInstance().refresh();

        if (networkReceiver == null) {
            networkReceiver = new NetWorkStateReceiver();
        }

        // The receiver is registered on every resume with a filter for connectivity changes only.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(networkReceiver, filter);

        StatisticsCenter.getInstance().onResume(this);
        Bugtags.onResume(this);

        // Clears the flag set by finish, so a later onPause does its full work again.
        isFinishing = false;

        MediaManager.getInstance().startPlayer();

        if (mainLayout != null) {
            mainLayout.onResume();
        }

        // Marks the start of this foreground session; the same value is sent now as an activation
        // report and again by onPause as the session start.
        resumeTime = System.currentTimeMillis();

        try {
            reportUsage(resumeTime, 0, false);
        } catch (JSONException e) {

        }

        CountdownRingView.resumeAll();
    }

    /**
     * Posts a usage record unless this is an inner build. With endFlag false it reports the
     * session start to the activation endpoint; with endFlag true it adds end_time and uses the
     * time-length endpoint. No response callback is given.
     */
    private void reportUsage(final long startTime, final long endTime, final boolean endFlag) throws JSONException {
        StatisticsCenter.getInstance();
        if (StatisticsCenter.isInnerBuild) {
            return;
        }

        int uid = UserManager.getInstance().getUserId();
        // While the user id is still 0, the same report is retried every 2000 ms with the captured
        // times, so reports from onResume and onPause can both be waiting at once, each keeping
        // its original times.
        if (uid == 0) {
            // 用户尚未就绪，稍后重试
            TalkUiManager.getInstance().postDelayed(new BaseTask() {
                @Override
                public void execute() {
                    try {
                        reportUsage(startTime, endTime, endFlag);
                    } catch (JSONException e) {

                    }
                }
            }, 2000);

            return;
        }

        JSONObject object = new JSONObject();
        object.put("uid", uid);
        object.put("channel", getResources().getString(R.string.channel));
        object.put("version", versionName);
        object.put("version_code", versionCode);
        object.put("start_time", startTime);

        String url = "https://api.example/stats/post/user/activate/time";
        if (endFlag) {
            url = "https://api.example/stats/post/user/time/length";
            object.put("end_time", endTime);
        }

        ApiClient.post(url, object.toString(), (ApiClient.ResultCallback) null);
    }

    @Override
    protected void onPause() {
        super.onPause();

        TalkUiManager.getInstance().hideKeyboard();

        Environment2.pauseAll();

        StatisticsCenter.getInstance().onPause(this);

        PushNotifier.getInstance().setBackground(true);

        Bugtags.onPause(this);

        TalkUiManager.getInstance().setSuspended(true);

        LabChatManager.getInstance().emitAppEnd();

        // The session end is reported before the finishing check, so a pause that follows finish
        // still sends its time length.
        try {
            reportUsage(resumeTime, System.currentTimeMillis(), true);
        } catch (JSONException e) {

        }

        // Once finish has run, the content view is already an empty View, so pausing the old
        // layout and the countdown rings is skipped.
        if (isFinishing) {
            return;
        }

        if (mainLayout != null) {
            mainLayout.onPause();
        }

        CountdownRingView.pauseAll();
    }

    @Override
    protected void onDestroy() {
        // The receiver exists only after onResume has run, hence the null check before
        // unregistering.
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }

        EventCenter.getInstance().clearListeners();

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replacing the stored intent first matters because every handler reads getIntent();
        // without it routing would see the original launch intent again.
        this.setIntent(intent);
        this.handleIntent();
    }

    /**
     * Releases app-wide managers and caches before the activity closes, then swaps the content
     * view for an empty View ahead of super.finish, and clears the held activity context and
     * registry entry afterwards. Glide's per-activity requests are destroyed only on the main
     * thread, while its memory cache is cleared with errors ignored.
     */
    @Override
    public void finish() {
        // 相关清理

        try {
            // Any exception from unregistering is ignored, and the field is nulled so the
            // callbacks are not held after finish.
            this.unregisterComponentCallbacks(memoryCallbacks);
            this.memoryCallbacks = null;
        } catch (Exception e) {
        }

        AppCache.getInstance().clear();

        ThirdPartyLoginManager.getInstance().release();
        TalkManager.getInstance().release();
        // Two different share manager classes are handled: this fully qualified one is reset here
        // and released below, and the imported ShareManager is released separately.
        cn.fenbedex.talkmoment.framework.share.ShareManager.getInstance().reset();
        DebugSettings.getInstance().reset();
        ResourceRegistry.clearContext(this);
        RequestTask.cancelAll();
        ApiClient.setToken("");
        ApiClient.cancelAll();
        LikeFavoriteApi.getInstance().reset();

        RecommendManager.getInstance().release();
        UserManager.getInstance().reset();
        FansGroupManager.getInstance().reset();
        // The lab chat manager is re-initialised here rather than released.
        LabChatManager.getInstance().init();
        MediaUrlCache.getInstance().clear();
        StatisticsCenter.getInstance().clearStatistics();
        AbConfigManager.getInstance().clearResponses();
        // Set before the releases below; the onPause that follows finish reads it to skip its
        // layout work.
        isFinishing = true;

        WebpageEventBridge.release();
        SharePresenter.release();
        ShareManager.release();
        MediaManager.release();

        cn.fenbedex.talkmoment.framework.share.ShareManager.getInstance().release();
        Bootstrap.release();

        TalkUiManager.destroyInstance();


        BaseDialog.releaseAll();

        EventCenter.getInstance().clearListeners();

        MediaUploader.getInstance().reset();

        ShareManager2.releaseInstance();
        WeChatShareManager.destroyInstance();

        ScriptCache.reset();

        FileChooser.clearCallback();

        AudioPlayer.getInstance().stop();
        AudioPlayer.getInstance().clearListeners();

        // Detaches the root layout by replacing it with an empty View before the activity closes.
        this.setContentView(new View(this));

        super.finish();

        AppContextHolder.clearActivity();
        ContextRegistry.unregister(this);

        // Glide's with(Activity).onDestroy is called only on the main thread; elsewhere it is
        // skipped and only the memory cache is cleared below.
        if (Util.isOnMainThread()) {
            Glide.with(this).onDestroy();
        }

        try {
            Glide.get(this).clearMemory();
        } catch (Exception e) {

        }
    }


    /**
     * True for 3000 ms after the first exit prompt; a second back press inside that window
     * finishes the activity.
     */
    boolean backPressedOnce = false;

    /**
     * The first layer that consumes the press stops the chain: the media environment (leaving
     * video fullscreen when a player exists), the talk UI, its feature view, its full panel, the
     * root layout's panel, a half panel, then the current talk view or the root page stack, then
     * the main view. Only when none consumes it does the exit prompt appear.
     */
    @Override
    public void onBackPressed() {
        if (Environment2.handleBack()) {
            if (PlayerManager.getCurrentPlayer() != null) {
                ((VideoPlayer) PlayerManager.getCurrentPlayer()).quitFullscreen();
            }

            return;
        }

        if (TalkUiManager.getInstance().handleBackPress()) {
            return;
        }

        if (TalkUiManager.getInstance().hideFeature()) {
            return;
        }

        if (TalkUiManager.getInstance().closeFullPanel()) {
            return;
        }

        if (mainLayout.closePanel()) {
            return;
        }

        if (TalkUiManager.getInstance().dismissHalfPanel()) {
            return;
        }

        // popPage runs only if dismissCurrent returns false, and the main view and exit prompt are
        // tried only when both fail.
        if (!TalkUiManager.getInstance().dismissCurrent() && !mainLayout.popPage(true)) {
            if (mainLayout.getMainView().handleBackPress()) {
                return;
            }

            confirmExit();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();

        if (action == KeyEvent.ACTION_DOWN) {
            backKeyDown = true;

        }

        // 只处理在本页面按下的返回键
        boolean backDown = backKeyDown;
        if (action == KeyEvent.ACTION_UP) {
            backKeyDown = false;

        }

        // Example: DOWN then UP of BACK here calls onBackPressed and consumes the UP; an UP
        // arriving with no earlier DOWN goes to default dispatch. A DOWN of any key sets the flag,
        // so the check is that some press reached this screen.
        if (action == KeyEvent.ACTION_UP && backDown && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            this.onBackPressed();
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Forwards every touch to the bug-reporting SDK before normal dispatch.
        Bugtags.onDispatchTouchEvent(this, ev);
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Asks the version service for the latest build on this channel, given the current version
     * code. An error, a null body or an err_no other than 0 does nothing. A null result records
     * the current code and clears the update flag; otherwise a code that isVersionNewer accepts
     * sets the flag and, if above the last offered code, shows the dialog.
     */
    private void checkUpdate(final boolean clicked) {
        int versionCode = DeviceInfo.getVersionCode();

        System.currentTimeMillis();

        String url = "https://api.example/versions/get/by/channel?channel=" + getResources().getString(R.string.channel) + "&version_code=" + versionCode;
        ApiClient.get(url, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String result) {
                if (e != null || result == null) {
                    return;
                }

                try {
                    JSONObject object = new JSONObject(result);

                    // A missing err_no defaults to -1 and counts as failure.
                    if (object.optInt("err_no", -1) != 0) {
                        return;
                    }

                    lastUpdateTime.setValue(System.currentTimeMillis());

                    JSONObject resultObject = object.optJSONObject("result");
                    if (object.isNull("result")) {
                        lastUpdateVersion.setValue(versionCode);

                        ResourceRegistry.getInstance().setHasUpdate(false);
                        return;
                    }

                    // Example: last offered code 105, server returns 106 and isVersionNewer
                    // accepts it, so the flag is set, 106 is stored and the dialog shows; the next
                    // check returning 106 still sets the flag but stops before the dialog.
                    int code = resultObject.getInt("version_code");
                    final String updateText = resultObject.getString("des");
                    final String url = resultObject.getString("download_url");

                    if (ChatbotUrls.isVersionNewer(code)) {
                        ResourceRegistry.getInstance().setHasUpdate(true);

                        // 同一版本只提示一次
                        if (code <= lastUpdateVersion.getInt()) {
                            return;
                        }

                        lastUpdateVersion.setValue(code);
                        // The dialog is built inside a task posted to the UI manager; its button
                        // hides the feature view and opens the download URL with an ACTION_VIEW
                        // intent.
                        TalkUiManager.getInstance().post(new BaseTask() {
                            @Override
                            public void execute() {
                                ConfirmDialog dialogView = new ConfirmDialog(WaMainActivity.this);
                                dialogView.getActionButton().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        TalkUiManager.getInstance().hideFeature();

                                        Uri uri = Uri.parse(url);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                    }
                                });

                        // Padding is 32 dp on the sides and 16 dp top and bottom, both from a 16
                        // dp base.
                        int margin = ViewUtil.dp2px(WaMainActivity.this, 16);
                        LinearLayout layout = new LinearLayout(WaMainActivity.this);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        layout.setPadding(margin * 2, margin, margin * 2, margin);

                        TextView title = new TextView(WaMainActivity.this);
                        title.setText("更新提示");
                        title.setTextSize(22);
                        title.setGravity(Gravity.LEFT);
                        title.setTextColor(getResources().getColor(R.color.common_text));
                        layout.addView(title);

                        TextView content = new TextView(WaMainActivity.this);
                        content.setText(updateText);
                        content.setLineSpacing(0, 1.428f);
                        content.setTextSize(14);
                        content.setGravity(Gravity.LEFT);
                        content.setPadding(0, ViewUtil.dp2px(WaMainActivity.this, 32), 0, ViewUtil.dp2px(WaMainActivity.this, 16));
                        content.setTextColor(getResources().getColor(R.color.warm_grey));
                        layout.addView(content);

                        dialogView.setContentView(layout);

                        TalkUiManager.getInstance().showDialog(dialogView, (SlidePanel.Callback) null);
                            }
                        });
                    }

                } catch (JSONException e1) {

                }
            }
        });
    }

    /**
     * Example: the first press shows the toast and sets the flag; a second press 1 s later
     * finishes; a second press after 3 s shows the toast again because the posted task has cleared
     * the flag.
     */
    private void confirmExit() {
        if (backPressedOnce) {
            finish();
            return;
        }

        TalkUiManager.getInstance().showLargeRedToast("再按一次退出" + getResources().getString(R.string.app_name));

        backPressedOnce = true;

        TalkUiManager.getInstance().postDelayed(new BaseTask() {
            @Override
            public void execute() {
                backPressedOnce = false;
            }
        }, 3000);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Logger2.log("wuxin", "onActivityResultData requestCode=" + requestCode + ";resultCode=" + resultCode);

        // Results for request code 123432 belong to the file-chooser flow and return early; every
        // other result goes through all the handlers below: QQ login when that is the active
        // source, picture selection, the WeChat share manager for two request codes, the share
        // manager and the SSO authorize callback.
        if (requestCode == 123432) {
            if (resultCode == RESULT_OK) {
                Uri pathUri = data.getData();
                //获取文件在手机里真实路径名
                String pathStr = null;
                try
                {
                    // The content URI is resolved to a file path; a failure leaves it null and the
                    // toast below reports an invalid path, after which the value is still passed
                    // to FileChooser.
                    pathStr = UriUtils.getPath(this, pathUri);
                }
                catch (Exception e)
                {

                }
                if (StringUtils.isEmpty(pathStr))
                {
                    TalkUiManager.getInstance().showResultToast("路径无效，换个试试~");
                }
                FileChooser.handleSelectedFile(pathStr);
            }
            return;
        }

        if ("qq".equals(ThirdPartyLoginManager.getInstance().getLoginSource())) {
            Tencent.onActivityResultData(requestCode, resultCode, data, ThirdPartyLoginManager.getInstance().getQqListener());
        }

        if (resultCode == RESULT_OK && requestCode == WaPictureSelectActivity.MODE_RETURN_PATH) {
            String path = data.getStringExtra("path");
            long flag = data.getLongExtra("flag", 0L);

            // A non-zero flag is dispatched with the path as a Pair; otherwise the bare path
            // string is dispatched, so listeners receive one of two event types.
            if (flag != 0) {
                Pair<Long, String> pathpair = new Pair<>(flag, path);

                EventCenter.getInstance().dispatch(pathpair);

                return;
            }

            EventCenter.getInstance().dispatch(path);

        }

        if (requestCode == 1321431 || requestCode == 10103) {
            WeChatShareManager.getInstance(this).finish();
        }

        ShareManager2.getInstance().handleActivityResult(data);

        ThirdPartyLoginManager.getInstance().getSsoHandler().authorizeCallBack(requestCode, resultCode, data);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // All permission results are forwarded to the shared permission manager.
        PermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
