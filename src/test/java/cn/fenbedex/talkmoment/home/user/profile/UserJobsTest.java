package cn.fenbedex.talkmoment.home.user.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import cn.fenbedex.talkmoment.card_feature.talk.InviteFriendsView;
import cn.fenbedex.talkmoment.card_feature.talk.TalkManager;
import cn.fenbedex.talkmoment.card_feature.talk.WaWholeRecommendFriend;
import cn.fenbedex.talkmoment.chat.search.UserSearchView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.GroupJobsTest;
import cn.fenbedex.talkmoment.home.user.ugc.CreateJobsTest;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.ProgramStart;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.TestSupport;
import cn.fenbedex.talkmoment.WaMainActivity;
import cn.fenbedex.talkmoment.card_feature.talk.WaTalkModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationView;
import java.io.InputStream;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import unnamed.UserManager;

/** Users and friends, each job driven as the app drives it, against the local API server. */
@RunWith(RobolectricTestRunner.class)
public class UserJobsTest {
    static final Random RANDOM = new Random();

    // ---- shared steps (also used by the chat job tests) ----

    public static String newPhone() {
        return "13" + String.format("%09d", RANDOM.nextInt(1000000000));
    }

    /** Waits, letting the app's posted and delayed work run (the clock moves on as the main looper idles). */
    public static boolean until(BooleanSupplier condition) {
        return TestSupport.waitUntil(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        }, 15000);
    }

    /** The uid the app is on, once its own start has answered (so that the start cannot land after a log-in). */
    static int deviceUid() {
        TestSupport.waitUntil(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return AppSettings.getUid() != 0;
        }, 5000);
        return AppSettings.getUid();
    }

    /** Logs in with a phone and its SMS code, as the log-in screen does; the server registers a new phone. Returns the uid. */
    public static int login(String phone, String name) throws Exception {
        deviceUid();
        final String[] sent = new String[1];
        UserManager.getInstance().requestVerifyCode(phone, "login", (e, r) -> sent[0] = String.valueOf(r));
        assertTrue(until(() -> sent[0] != null));
        String code;
        try (InputStream in = new URL("http://api.service.example/_local/vcode?phone=" + phone).openStream()) {
            code = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("result").getString("code");
        }
        final String[] answer = new String[1];
        UserManager.getInstance().loginWithCaptcha(phone, code, (e, r) -> answer[0] = String.valueOf(r));
        assertTrue(until(() -> answer[0] != null));
        JSONObject data = new JSONObject(answer[0]).getJSONObject("result");
        UserManager.getInstance().onLoginSuccess(data);
        if (name != null) {
            final Integer[] named = new Integer[1];
            UserManager.getInstance().changeUserName(name, (r) -> named[0] = r);
            until(() -> named[0] != null);
        }
        assertEquals(data.getInt("uid"), AppSettings.getUid());
        return data.getInt("uid");
    }

    /**
     * Logs in as login does; a log-in that moves the device to another account than its own is answered as the app asks
     * (检测到账号变化, over everything): 确定, and the app started again (GroupJobsTest.restartAsAsked). Returns the app shown.
     */
    public static WaMainActivity loginAsAsked(String phone, String name) throws Exception {
        int before = deviceUid();
        if (login(phone, name) != before) {
            // The user reads the ask while the app syncs the account's talks: 确定 ends the app with the requests in flight
            // (WaMainActivity.finish cancels them), and a sync cut short brings no talks.
            Object talks = TalkManager.getInstance().getPrivateTalks();
            assertTrue("talks synced", until(() -> ReflectionHelpers.<Boolean>getField(talks, "loaded")
                    && !ReflectionHelpers.<Boolean>getField(talks, "privateSyncing") && !ReflectionHelpers.<Boolean>getField(talks, "expertSyncing")));
            GroupJobsTest.activity = (WaMainActivity) TalkUiManager.activity;
            GroupJobsTest.restartAsAsked();
        }
        return (WaMainActivity) TalkUiManager.activity;
    }

    /** A user of another device: registered and driven through the server's own paths, not through this app. */
    public static final class Account {
        public String phone, name, token;
        public int uid;

        public JSONObject call(String path, String query) throws Exception {
            return answer(path, query).optJSONObject("result");
        }

        /** The whole answer, for a result that is not an object. */
        public JSONObject answer(String path, String query) throws Exception {
            java.net.HttpURLConnection http = (java.net.HttpURLConnection) new URL("http://api.service.example" + path + "?" + query).openConnection();
            if (token != null) http.setRequestProperty("token", token);
            try (InputStream in = http.getInputStream()) {
                JSONObject answer = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
                assertEquals(answer.toString(), 0, answer.getInt("err_no"));
                return answer;
            }
        }

        public static Account register(String prefix) throws Exception {
            Account a = new Account();
            a.phone = newPhone();
            a.name = unique(prefix);
            a.call("/user/vcode/get", "phone=" + a.phone);
            String code = a.call("/_local/vcode", "phone=" + a.phone).getString("code");
            JSONObject login = a.call("/user/login/with/captcha", "phone=" + a.phone + "&vcode=" + code);
            a.token = login.getString("token");
            a.uid = login.getInt("uid");
            a.call("/profile/user/name/post", "name=" + java.net.URLEncoder.encode(a.name, "UTF-8"));
            a.call("/group/by/host_uid", "auto_create=true&host_uid=" + a.uid);
            return a;
        }

        /** This user and other become friends (a request sent and accepted). */
        public void befriend(Account other) throws Exception {
            call("/arena/user/friend/application/send", "target_uid=" + other.uid);
            other.call("/arena/user/friend/application/accept", "source_uid=" + uid);
        }
    }

    public static TextView findText(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Whether text shows in what the user sees on top (TestSupport.top), waiting for it. */
    public static boolean shows(String text) {
        return until(() -> findText(TestSupport.top(), text) != null);
    }

    /** Whether a toast says text (toasts show over the pages and dialogs, apart from TestSupport.top). */
    public static boolean toasts(String text) {
        return until(() -> findText(TestSupport.toast(), text) != null);
    }

    public static String unique(String prefix) {
        return prefix + Long.toString(Math.abs(RANDOM.nextLong()), 36).substring(0, 6);
    }

    // ---- jobs ----

    /** Each test's clock starts again: the click guard forgets the last test's taps. */
    @Before
    public void freshClock() {
        CreateJobsTest.freshClock();
    }

    @Test
    public void personalPageShowsTheUser() throws Exception {
        ProgramStart.launch();
        String[] me = newUser("页");
        TalkUiManager.getInstance().showView(new ProfileFeedView(TalkUiManager.activity, Integer.parseInt(me[2])));
        assertTrue(shows("个人主页"));
        assertTrue(shows(me[1]));
    }

    public static View root() {
        return TalkUiManager.activity.getWindow().getDecorView();
    }

    /** Taps text in what the user sees on top. */
    public static void click(String text) {
        assertTrue("shows " + text, shows(text));
        // A user's pause between two taps (the app drops a tap that follows another within its click interval).
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        findText(TestSupport.top(), text).performClick();
    }

    public static EditText findEdit(View view) {
        if (view instanceof EditText && view.isShown()) return (EditText) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                EditText found = findEdit(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * A (phone, name, uid) of a registered user; logs in as it (the device's first, a new account after: the app starts
     * again as asked) and logs back as the caller wants.
     */
    public static String[] newUser(String prefix) throws Exception {
        String phone = newPhone(), name = unique(prefix);
        loginAsAsked(phone, name);
        int uid = AppSettings.getUid();
        // Every user has a group of their own (the profile page reads it): the app's look-up creates it.
        final boolean[] done = new boolean[1];
        FansGroupManager.getInstance().fetchGroupByHost(uid, (group) -> done[0] = true);
        assertTrue(until(() -> done[0]));
        return new String[]{phone, name, String.valueOf(uid)};
    }

    public static void befriend(String[] a, String[] b) throws Exception {
        loginAsAsked(a[0], null);
        final String[] sent = new String[1];
        ProfileApi.sendFriendRequest(Integer.parseInt(b[2]), (err) -> sent[0] = "" + err);
        assertTrue(until(() -> sent[0] != null));
        loginAsAsked(b[0], null);
        final String[] accepted = new String[1];
        ProfileApi.acceptFriendRequest(Integer.parseInt(a[2]), (err) -> accepted[0] = "" + err);
        assertTrue(until(() -> accepted[0] != null));
        assertEquals("null", accepted[0]);
    }

    @Test
    public void friendRequestIsSent() throws Exception {
        ProgramStart.launch();
        String[] b = newUser("乙");
        String[] a = newUser("甲");
        TalkUiManager.getInstance().showView(new ProfileFeedView(TalkUiManager.activity, Integer.parseInt(b[2])));
        assertTrue(shows(b[1]));
        click("加好友");
        assertTrue(toasts("请求发送成功"));
        // B sees A's application among the friend notifications.
        loginAsAsked(b[0], null);
        WaTalkModel model = new WaTalkModel();
        model.mType = 10;
        TalkUiManager.getInstance().showPopup(new GroupNotificationView(TalkUiManager.activity, model, 0), null);
        assertTrue(shows(a[1]));
    }

    @Test
    public void friendRequestIsAccepted() throws Exception {
        ProgramStart.launch();
        String[] b = newUser("乙");
        String[] a = newUser("甲");
        final String[] sent = new String[1];
        ProfileApi.sendFriendRequest(Integer.parseInt(b[2]), (err) -> sent[0] = "" + err);
        assertTrue(until(() -> sent[0] != null));
        loginAsAsked(b[0], null);
        WaTalkModel model = new WaTalkModel();
        model.mType = 10;
        TalkUiManager.getInstance().showPopup(new GroupNotificationView(TalkUiManager.activity, model, 0), null);
        assertTrue(shows(a[1]));
        click("接受");
        assertTrue(toasts("添加好友成功"));
        assertTrue(shows("已添加"));
        // The friendship holds on the server: A's page now shows B as a friend (no add-friend button).
        TalkUiManager.getInstance().showView(new ProfileFeedView(TalkUiManager.activity, Integer.parseInt(a[2])));
        assertTrue(shows(a[1]));
        assertTrue(shows("私聊"));
        TextView add = findText(TestSupport.top(), "加好友");
        assertTrue(add == null || !"加好友".contentEquals(add.getText()));
    }

    @Test
    public void friendListShowsFriends() throws Exception {
        ProgramStart.launch();
        String[] a = newUser("甲");
        String[] b = newUser("乙");
        befriend(a, b);
        loginAsAsked(a[0], null);
        ProfileApi.setFriendListVisibility(true);
        ProfileApi.openFriendList(TalkUiManager.activity, Integer.parseInt(a[2]), "我的好友");
        assertTrue(shows("我的好友"));
        assertTrue(shows(b[1]));
    }

    @Test
    public void recommendedPartnersAreListed() throws Exception {
        ProgramStart.launch();
        String[] other = newUser("荐");
        newUser("我");
        TalkUiManager.getInstance().showView(new WaWholeRecommendFriend(TalkUiManager.activity));
        assertTrue(shows("推荐的聊友"));
        assertTrue(shows(other[1]));
    }

    @Test
    public void userSearchFindsByName() throws Exception {
        ProgramStart.launch();
        String[] other = newUser("搜");
        newUser("我");
        TalkUiManager.getInstance().showView(new UserSearchView(TalkUiManager.activity, false));
        assertTrue(until(() -> findEdit(TestSupport.top()) != null));
        findEdit(TestSupport.top()).setText(other[1]);
        assertTrue(shows(other[1].substring(1)));
        assertTrue(until(() -> findText(TestSupport.top(), other[1]) != null && !(findText(TestSupport.top(), other[1]) instanceof EditText)));
    }

    @Test
    public void blockAndUnblockAUser() throws Exception {
        ProgramStart.launch();
        String[] other = newUser("黑");
        newUser("我");
        int target = Integer.parseInt(other[2]);
        final Boolean[] blocked = new Boolean[1];
        UserManager.getInstance().addBlockListener((b) -> blocked[0] = b);
        UserManager.getInstance().setUserBlocked(false, target);
        assertTrue(toasts("拉黑成功"));
        blocked[0] = null;
        UserManager.getInstance().loadBlockedUsers(target);
        assertTrue(until(() -> blocked[0] != null));
        assertTrue(blocked[0]);
        UserManager.getInstance().setUserBlocked(true, target);
        assertTrue(toasts("取消拉黑成功"));
        blocked[0] = null;
        UserManager.getInstance().loadBlockedUsers(target);
        assertTrue(until(() -> blocked[0] != null));
        assertEquals(false, blocked[0]);
    }

    /** The phone book: a contacts provider holding the given (name, phone) rows. */
    public static class PhoneBook extends ContentProvider {
        static String[][] rows = new String[0][];

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : rows) cursor.addRow(new Object[]{row[0], row[1]});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactsAreSyncedAndInvited() throws Exception {
        ProgramStart.launch();
        String[] other = newUser("通");
        newUser("我");
        String stranger = newPhone();
        PhoneBook.rows = new String[][]{{other[1], other[0]}, {"陌生人", stranger}};
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        Shadows.shadowOf(TalkUiManager.activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        TalkUiManager.getInstance().showView(new InviteFriendsView(TalkUiManager.activity));
        click("开始");
        assertTrue(shows("1位好友可邀请"));
        assertTrue(shows(other[1]));
        assertTrue(shows("加好友"));
        click("邀请");
        assertTrue(shows("已邀请"));
    }
}
