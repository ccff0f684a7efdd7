/*
 * Tests the app's start and background work against the local stub server, reading what the app
 * sent from the server's saved state file. The checks cover the device user and token, the update
 * check, usage-time and location reports, links and intents that open pages over the login prompt,
 * mock intents, push messages, keep-alive services and network-driven autoplay. find is a
 * depth-first view search that other test classes also call. serverState and serverHasStat read
 * state.json on each call, because the file changes while the app runs. Most steps poll with
 * TestSupport.waitUntil or waitDrawing for up to fifteen seconds, since server replies and
 * animations arrive later.
 */
package cn.fenbedex.talkmoment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import androidx.test.platform.app.InstrumentationRegistry;
import cn.fenbedex.corelib.core.ValueType;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationView;
import cn.fenbedex.talkmoment.framework.push.WaGuardService;
import cn.fenbedex.talkmoment.framework.webview.WebViewContainer;
import cn.fenbedex.talkmoment.framework.push.WaJobWakeUpService;
import cn.fenbedex.talkmoment.framework.push.WaPushService;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupView2;
import cn.fenbedex.talkmoment.home.user.ugc.WaEditUGCView;
import cn.fenbedex.talkmoment.third_part.getui.GIntentService;
import com.igexin.sdk.message.GTTransmitMessage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import java.util.concurrent.TimeUnit;
import unnamed.ConfigItem;
import unnamed.GroupSettings;
import unnamed.LoginDialog;

/** The app's start, its session and what it does in the background. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /** The group the app's main page shows (FansGroupView's default). */
    private static final String APP_GROUP = "497189206bbead2ef2c057f2f8faf4aa";

    /**
     * A nonzero uid means the user/init answer has been stored; tests that read
     * AppSettings.getUid() start from here.
     */
    private static WaMainActivity startWithUid() {
        WaMainActivity activity = ProgramStart.launch();
        assertTrue("uid from user/init", TestSupport.waitUntil(() -> AppSettings.getUid() != 0, 15000));
        return activity;
    }

    /**
     * A page opened by the intent while the login prompt that the started app shows a logged-out
     * user is up shows above it, with the prompt behind; Back from the page shows the prompt again.
     */
    private static void opensOverLoginPrompt(WaMainActivity activity, Intent intent, Class<?> page) {
        // The page is expected over the login prompt that a logged-out start shows, so the prompt
        // is awaited first.
        View root = activity.getWindow().getDecorView();
        assertTrue("login prompt", TestSupport.waitUntil(() -> TestSupport.onTop(LoginDialog.class), 15000));
        // callActivityOnNewIntent hands the intent to the running activity's onNewIntent, as a
        // second launch would.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent);
        // inPlace on the top view waits for the page to finish sliding in, and the LoginDialog
        // must still be in the tree behind it.
        assertTrue("page on top, login prompt behind", TestSupport.waitDrawing(root, () -> TestSupport.onTop(page)
                && TestSupport.inPlace(TestSupport.top()) && find(root, v -> v instanceof LoginDialog) != null, 15000));
        // After Back the prompt must be on top again.
        activity.onBackPressed();
        assertTrue("login prompt on top again", TestSupport.waitDrawing(root, () -> TestSupport.onTop(LoginDialog.class), 5000));
    }

    /**
     * Pre-order and depth-first: the root is tested before its children, and children go in index
     * order. The first match wins, so a container that matches hides any match inside it. Returns
     * null when nothing matches.
     */
    static View find(View root, java.util.function.Predicate<View> test) {
        if (test.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The local server's state as it saved it (stubs/server/data/state.json). */
    private static JSONObject serverState() {
        try {
            // The path is relative to the working directory in which the tests run.
            return new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data/state.json").toPath()),
                    StandardCharsets.UTF_8));
        } catch (Exception e) {
            // A missing, half-written or malformed file yields an empty object, so polling callers
            // see "not yet" and try again instead of failing.
            return new JSONObject();
        }
    }

    private static boolean serverHasStat(String path, int uid) {
        JSONObject records = serverState().optJSONObject("records");   // one read: the server rewrites the file
        JSONArray stats = records == null ? null : records.optJSONArray("/stats");
        // The null check sits in the loop condition, so a state without "/stats" returns false.
        for (int i = 0; stats != null && i < stats.length(); i++) {
            JSONObject r = stats.optJSONObject(i);
            // A record counts only when both its path and its uid match.
            if (path.equals(r.optString("path")) && r.optInt("uid") == uid) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startGivesDeviceUserAndReportsDevice() {
        startWithUid();
        // A token must be stored alongside the uid.
        assertFalse(AppSettings.getToken().isEmpty());
        // isReported turns true once the device info has been uploaded.
        assertTrue("device info uploaded", TestSupport.waitUntil(AppSettings::isReported, 15000));
    }

    @Test
    public void startChecksForNewVersion() {
        ProgramStart.launch();
        // Reads the stored last_update_time, which defaults to 0; a positive value means the
        // version check has run and stored a time.
        ConfigItem lastUpdateTime = new ConfigItem(ValueType.LONG, "last_update_time", 0L);
        assertTrue(TestSupport.waitUntil(() -> lastUpdateTime.getLong() > 0, 15000));
    }

    @Test
    public void resumeAndPauseReportUsageTime() {
        WaMainActivity activity = startWithUid();
        // The uid is captured once so the lambdas below compare records against a fixed value.
        int uid = AppSettings.getUid();
        // At resume the uid was not there yet: the report is tried again two seconds later.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(TestSupport.waitUntil(() -> serverHasStat("/stats/post/user/activate/time", uid), 15000));
        // Pausing the activity is what should send the usage-length report checked next.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        assertTrue(TestSupport.waitUntil(() -> serverHasStat("/stats/post/user/time/length", uid), 15000));
    }

    @Test
    public void resumeReportsLocation() {
        Application app = RuntimeEnvironment.getApplication();
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(31.2304);
        location.setLongitude(121.4737);
        location.setTime(System.currentTimeMillis());
        // The last known network location is set before launch, so the app reads it when it
        // resumes.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        WaMainActivity activity = startWithUid();
        // The location is checked on the logged-in user's record.
        unnamed.AccountJobsTest.logInWithSmsCode(activity, unnamed.AccountJobsTest.newPhone());
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pause then resume makes a resume after the log-in, so the report goes out under the
        // logged-in uid.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
        String uid = String.valueOf(AppSettings.getUid());
        assertTrue(TestSupport.waitUntil(() -> {
            JSONObject users = serverState().optJSONObject("users");
            JSONObject user = users == null ? null : users.optJSONObject(uid);
            // The server keeps lat as a string, and startsWith tolerates extra digits after 31.23.
            return user != null && user.optJSONObject("location") != null
                    && user.optJSONObject("location").optString("lat").startsWith("31.23");
        }, 15000));
    }

    @Test
    public void groupLinkOpensGroupPage() {
        WaMainActivity activity = startWithUid();
        // A talkmoment view link naming the group that opens FansGroupView2.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("talkmoment://app.example/open?group=" + APP_GROUP));
        opensOverLoginPrompt(activity, link, FansGroupView2.class);
    }

    // A 'talkmoment:' link copied to the clipboard opens its group only within five minutes.
    @Test
    public void clipboardLinkOpensGroupOnlyWhenFresh() {
        WaMainActivity activity = startWithUid();
        android.content.ClipboardManager clipboard =
                (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();

        // Six minutes ago, past the five-minute limit.
        long stale = System.currentTimeMillis() - 6 * 60 * 1000;
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("link", "talkmoment:/open?group=" + APP_GROUP + "&time=" + stale));
        // A plain intent to the activity, so only the clipboard can lead to the group.
        instrumentation.callActivityOnNewIntent(activity, new Intent(activity, WaMainActivity.class));
        // A condition that is never true makes this a fixed 1.5-second wait, time in which a stale
        // link would have opened if it could.
        TestSupport.waitUntil(() -> false, 1500);
        assertFalse(TalkUiManager.getInstance().getTopFeatureView() instanceof FansGroupView2);

        // The same link stamped with the current time falls within the limit.
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("link",
                "talkmoment:/open?group=" + APP_GROUP + "&time=" + System.currentTimeMillis()));
        instrumentation.callActivityOnNewIntent(activity, new Intent(activity, WaMainActivity.class));
        assertTrue(TestSupport.waitUntil(() -> TestSupport.onTop(FansGroupView2.class), 15000));
    }

    // The debug 'mock' intent acts only with its password.
    @Test
    public void mockIntentNeedsPassword() {
        WaMainActivity activity = startWithUid();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // A mock intent asking for the group page, first with a wrong password.
        Intent mock = new Intent(activity, WaMainActivity.class).setType("mock")
                .putExtra("cmd", "group").putExtra("group", APP_GROUP).putExtra("password", "wrong");
        instrumentation.callActivityOnNewIntent(activity, mock);
        // A fixed 1.5-second wait, as in the clipboard test.
        TestSupport.waitUntil(() -> false, 1500);
        assertFalse(TalkUiManager.getInstance().getTopFeatureView() instanceof FansGroupView2);

        // The copied intent differs only in its password extra.
        instrumentation.callActivityOnNewIntent(activity, new Intent(mock).putExtra("password", "MOCK_PASSWORD"));
        assertTrue(TestSupport.waitUntil(() -> TestSupport.onTop(FansGroupView2.class), 15000));
    }

    // A build that is not debuggable ignores the 'mock' intent, password and all: no uid and token handed back.
    @Test
    public void mockIntentIgnoredWhenNotDebuggable() {
        // The flag is cleared before launch, so the app starts as a build that is not debuggable.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        WaMainActivity activity = ProgramStart.launch();
        Intent mock = new Intent(activity, WaMainActivity.class).setType("mock")
                .putExtra("cmd", "get_main_user").putExtra("password", "MOCK_PASSWORD");
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, mock);
        ShadowLooper.idleMainLooper();
        // The activity neither finishes nor sets a result intent, which shows the request got no
        // answer.
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void tappedNotificationOpensNotificationList() {
        WaMainActivity activity = startWithUid();
        // Type group_member_add stands for a tapped notification of that kind.
        Intent tapped = new Intent(activity, WaMainActivity.class).setType("group_member_add");
        opensOverLoginPrompt(activity, tapped, GroupNotificationView.class);
    }

    // A tapped notification may jump to any web page; one outside the app's hosts gets no token from the page's bridge.
    @Test
    public void notificationWebPageOutsideAppGetsNoToken() {
        WaMainActivity activity = startWithUid();
        // The target page is passed URL-encoded as jump_key, with type group_main_jump.
        Intent tapped = new Intent(activity, WaMainActivity.class).setDataAndType(Uri.parse("talkmoment://app.example/open"
                + "?jump_type=url&jump_key=" + Uri.encode("https://news.site.org/today.html")), "group_main_jump");
        assertTrue("login prompt", TestSupport.waitUntil(() -> TestSupport.onTop(LoginDialog.class), 15000));
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, tapped);
        assertTrue("page on top", TestSupport.waitUntil(() -> TestSupport.onTop(WebViewLayout.class), 15000));
        android.webkit.WebView web = (android.webkit.WebView) find(TestSupport.top(), v -> v instanceof android.webkit.WebView);
        // The object the page registered under the name "wa_interface".
        WebViewContainer bridge = (WebViewContainer) shadowOf(web).getJavascriptInterface("wa_interface");
        assertEquals("", bridge.getToken());
    }

    // One Back on the post editor holding text asks whether to keep the draft, with the editor still under the question.
    @Test
    public void backOnEditorWithTextAsksOnce() throws Exception {
        // GroupJobsTest starts the app with a logged-in user and keeps the activity in its static
        // field.
        cn.fenbedex.talkmoment.home.user.fansgroup.GroupJobsTest.startLoggedIn();
        WaMainActivity activity = cn.fenbedex.talkmoment.home.user.fansgroup.GroupJobsTest.activity;
        View root = activity.getWindow().getDecorView();
        assertTrue("the app's group page", TestSupport.waitDrawing(root, () -> TestSupport.top() instanceof unnamed.FansGroupView
                && find(TestSupport.top(), v -> v instanceof unnamed.FansGroupView.FansGroupLayout && v.isShown()) != null, 15000));
        // editButton is read by reflection from the group layout that is shown.
        cn.fenbedex.talkmoment.home.user.fansgroup.PostJobsTest.tap(org.robolectric.util.ReflectionHelpers.getField(
                find(TestSupport.top(), v -> v instanceof unnamed.FansGroupView.FansGroupLayout && v.isShown()), "editButton"));
        cn.fenbedex.talkmoment.home.user.fansgroup.GroupJobsTest.tapText("文字");
        // A one-element array lets the lambda store the editor it finds, since a captured local
        // must stay unchanged.
        WaEditUGCView[] editor = new WaEditUGCView[1];
        assertTrue("editor in place", TestSupport.waitDrawing(root, () -> (editor[0] = (WaEditUGCView) find(TestSupport.top(),
                v -> v instanceof WaEditUGCView)) != null && TestSupport.inPlace(editor[0]), 15000));
        ((WaEditUGCView.TextArea) find(editor[0], v -> v instanceof WaEditUGCView.TextArea)).editText.setText("草稿");
        activity.onBackPressed();
        assertTrue("asked", TestSupport.waitDrawing(root, () -> find(TestSupport.top(),
                v -> v instanceof android.widget.TextView && "是否保存草稿吗？".contentEquals(((android.widget.TextView) v).getText())) != null, 5000));
        // A never-true condition keeps frames coming for 1.5 seconds, so a second Back or a close
        // animation would have time to act.
        TestSupport.waitDrawing(root, () -> false, 1500);
        // The editor must still be attached and in place under the question.
        assertTrue("editor still open", editor[0].isAttachedToWindow() && TestSupport.inPlace(editor[0]));
    }

    @Test
    public void pushMessageShowsNotification() {
        ProgramStart.launch();
        GIntentService service = Robolectric.buildService(GIntentService.class).create().get();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        // A payload that is not JSON shows no notification.
        service.onReceiveMessageData(service, message("not json"));
        assertEquals(0, shadowOf(manager).size());

        service.onReceiveMessageData(service,
                message("{\"title\":\"圈子有新动态\",\"desc\":\"快来看看\",\"push\":\"group_main_jump\"}"));
        // The notification is looked up under id 3.
        Notification notification = shadowOf(manager).getNotification(3);
        assertNotNull(notification);
        assertEquals("圈子有新动态", shadowOf(notification).getContentTitle().toString());
        assertEquals("快来看看", shadowOf(notification).getContentText().toString());
    }

    private static GTTransmitMessage message(String payload) {
        // Only the payload changes between calls; it is sent as UTF-8 bytes.
        return new GTTransmitMessage("app", "task", "msg", payload.getBytes(StandardCharsets.UTF_8), "zmcn.fenbedex.zm", null);
    }

    @Test
    public void startStartsKeepAliveServices() {
        ProgramStart.launch();
        Application app = RuntimeEnvironment.getApplication();
        List<String> started = new ArrayList<>();
        // Each call takes the next started-service intent off the shadow's queue until it is
        // empty.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getClassName());
        }
        assertTrue(started.contains(WaPushService.class.getName()));
        assertTrue(started.contains(WaGuardService.class.getName()));
        assertTrue(started.contains(WaJobWakeUpService.class.getName()));

        // The push service binds the guard service when started.
        WaPushService push = Robolectric.buildService(WaPushService.class).create().startCommand(0, 1).get();
        // The push service's start is expected to leave a bound service connection.
        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
        // The test destroys the service itself once the binding has been checked.
        push.onDestroy();
    }

    @Test
    public void networkChangeSwitchesAutoplay() {
        WaMainActivity activity = ProgramStart.launch();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Wi-Fi connected, then a connectivity broadcast.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling lets the broadcast's receiver run before the setting is read.
        ShadowLooper.idleMainLooper();
        assertTrue(GroupSettings.getInstance().isEnabled());

        // A mobile connection must turn autoplay off again.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertFalse(GroupSettings.getInstance().isEnabled());
    }
}
