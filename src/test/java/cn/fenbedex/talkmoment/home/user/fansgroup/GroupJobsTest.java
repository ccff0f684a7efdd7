package cn.fenbedex.talkmoment.home.user.fansgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import cn.fenbedex.talkmoment.ProgramStart;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.TestSupport;
import cn.fenbedex.talkmoment.WaMainActivity;
import cn.fenbedex.talkmoment.chat.search.WaGroupSearchEmptyView;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.ClickGuard;
import unnamed.UserManager;

/** Jobs of the fans groups, driven through the app's own views. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

    // ---- shared steps (GroupAdminJobsTest and GroupRulesTest use them too) ----

    public static WaMainActivity activity;

    /** Starts the app and logs a new phone number in as the user does: the login prompt, a code by SMS. */
    public static int startLoggedIn() {
        freshProcess();
        activity = ProgramStart.launch();
        lastPhone = "13" + String.format("%09d", new Random().nextInt(1_000_000_000));
        unnamed.AccountJobsTest.logInWithSmsCode(activity, lastPhone);
        return UserManager.getInstance().getUserId();
    }

    static String lastPhone;

    /**
     * The tests share one JVM, and each test's clock starts again: static state that a new process
     * would not have (the group manager, the click guard's last tap times) is cleared first.
     */
    public static void freshProcess() {
        try {
            java.lang.reflect.Field instance = FansGroupManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            for (String name : new String[] {"lastClickTime", "lastScrollTime", "lastDistance"}) {
                java.lang.reflect.Field f = ClickGuard.class.getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, f.getType() == long.class ? (Object) 0L : (Object) 0);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Logs another new phone number in, in the running app. */
    static int logIn() {
        return logIn("13" + String.format("%09d", new Random().nextInt(1_000_000_000)));
    }

    /**
     * Logs this phone number in (again), as the verification-code log-in does. A log-in to another
     * account than the device's asks for a restart, which the user answers (restartAsAsked).
     */
    static int logIn(String phone) {
        lastPhone = phone;
        int before = UserManager.getInstance().getUserId();
        final String[] answer = new String[1];
        UserManager.getInstance().requestVerifyCode(phone, "login", (e, r) -> answer[0] = r == null ? "" : r);
        assertTrue("vcode sent", TestSupport.waitUntil(() -> answer[0] != null, 15000));
        String code = httpGet("http://chatbot.api.example/_local/vcode?phone=" + phone).optJSONObject("result").optString("code");
        answer[0] = null;
        UserManager.getInstance().loginWithCaptcha(phone, code, (e, r) -> answer[0] = r == null ? "" : r);
        assertTrue("logged in", TestSupport.waitUntil(() -> answer[0] != null, 15000));
        UserManager.getInstance().onLoginSuccess(ClickGuard.parseObject(answer[0]));
        assertTrue(UserManager.getInstance().isProfileComplete());
        if (UserManager.getInstance().getUserId() != before) restartAsAsked();
        return UserManager.getInstance().getUserId();
    }

    static JSONObject httpGet(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A read of the server's state with the logged-in user's token, as the app sends it. */
    public static JSONObject httpGetAs(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url.replace("https://", "http://")).openConnection();
            c.setRequestProperty("token", cn.fenbedex.talkmoment.AppSettings.getToken());
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static String unique(String prefix) {
        return prefix + Long.toString(System.nanoTime() % 1_000_000_000L, 36) + new Random().nextInt(1000);
    }

    /**
     * Creates a group by tapping the search's "create" row (WaGroupSearchEmptyView); the app then opens it, with the new
     * owner's guide over it, which the owner puts away.
     */
    static FansGroupView3 createGroup(String name) {
        View before = top();
        new WaGroupSearchEmptyView(activity, name).performClick();
        assertTrue(TestSupport.waitUntil(() -> top() != before, 15000));
        if (top() instanceof WaFansGroupGuideSettingView) putAwayGuide();
        return waitForGroupPage(name);
    }

    /** The new owner's guide, on top, put away: back folds it into its bar, back again ends it. */
    static void putAwayGuide() {
        activity.onBackPressed();
        idle(500);
        activity.onBackPressed();
        assertTrue("guide put away", TestSupport.waitUntil(() -> !(top() instanceof WaFansGroupGuideSettingView), 15000));
    }

    static FansGroupView3 waitForGroupPage(String name) {
        assertTrue("group page " + name + " on top", TestSupport.waitDrawing(activity.getWindow().getDecorView(), () -> {
            FansGroupView3 page = find(top(), FansGroupView3.class, v -> true);
            return page != null && name.equals(page.groupModel.name);
        }, 15000));
        return find(top(), FansGroupView3.class, v -> true);
    }

    /** What the user sees on top (TestSupport.top), a page as its content. */
    public static View top() {
        View top = TestSupport.top();
        return top instanceof unnamed.SwipePager ? ((unnamed.SwipePager) top).getContentView() : top;
    }

    /**
     * After a log-in to another account the app asks for a restart (检测到账号变化) over everything:
     * its 确定, then the app started again (as the splash screen starts it), on the new account.
     */
    public static void restartAsAsked() {
        assertTrue("restart asked", waitForText("检测到账号变化，请重启应用"));
        tapText("确定");
        activity = ProgramStart.launch();
        assertTrue("the app's page", TestSupport.waitUntil(() -> top() == TalkUiManager.getInstance().getFeatureContainer().getMainView(), 15000));
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, Class<T> type, Predicate<T> test) {
        if (root == null) return null;
        if (type.isInstance(root) && test.test((T) root)) return (T) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T hit = find(g.getChildAt(i), type, test);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    public static TextView findText(View root, String text) {
        return find(root, TextView.class, t -> t.getText() != null && t.getText().toString().contains(text) && t.isShown());
    }

    /** A text the user sees: on top (top()) or in a toast over it. */
    public static TextView screenText(String text) {
        TextView shown = findText(top(), text);
        return shown != null ? shown : findText(TestSupport.toast(), text);
    }

    public static boolean waitForText(String text) {
        return TestSupport.waitDrawing(activity.getWindow().getDecorView(), () -> screenText(text) != null, 15000);
    }

    /** Gives the logged-in user a name through the app's own profile call. */
    static String nameMe(String name) {
        Integer code = GroupJobsTest.<Integer>await(cb -> UserManager.getInstance().changeUserName(name, cb));
        assertEquals(Integer.valueOf(0), code);
        return name;
    }

    /** Opens a group's page as any group avatar or name does. */
    public static FansGroupView3 openGroup(String gid, String name) {
        View before = top();
        FansGroupManager.getInstance().openGroupByIdDefault(activity, gid);
        assertTrue(TestSupport.waitUntil(() -> top() != before, 15000));
        return waitForGroupPage(name);
    }

    /** Taps a view as a user does: the app's click guards want some time since the last tap (up to 800 ms). */
    static void tap(View v) {
        idle(0);
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(900));
        boolean handled = v.performClick();
        assertTrue(handled || v instanceof android.widget.CompoundButton);
    }

    /** The clickable row or button that shows this text. */
    static View clickable(View root, String text) {
        View v = find(root, TextView.class, t -> text.contentEquals(t.getText()) && t.isShown());
        assertNotNull("no view shows " + text, v);
        while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        assertNotNull("nothing to tap at " + text, v);
        return v;
    }

    public static void tapText(String text) {
        assertTrue("shows " + text + " on top", TestSupport.waitDrawing(activity.getWindow().getDecorView(), () -> find(top(), TextView.class,
                t -> text.contentEquals(t.getText()) && t.isShown()) != null, 15000));
        tap(clickable(top(), text));
    }

    /** A shown view of this class in what the user sees on top (a page, popup or dialog: top()). */
    public static <T extends View> T shown(Class<T> type) {
        return find(top(), type, View::isShown);
    }

    static unnamed.ConfirmDialog dialogSaying(String text) {
        return find(top(), unnamed.ConfirmDialog.class, d -> d.isShown() && findText(d, text) != null);
    }

    /** Runs the app's delayed tasks that are due within this time. */
    static void idle(long ms) {
        org.robolectric.shadows.ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Taps the page's join; where the app asks in its join dialog, taps the dialog's button with the given code. */
    static void joinFromPage(FansGroupView3 page, String code) {
        page.joinGroup();
        TestSupport.waitUntil(() -> page.groupModel.verified || shown(cn.fenbedex.talkmoment.home.user.JoinFansGroupDialog.class) != null, 15000);
        View dialog = shown(cn.fenbedex.talkmoment.home.user.JoinFansGroupDialog.class);
        if (dialog != null) {
            android.widget.EditText field = find(dialog, android.widget.EditText.class, v -> true);
            if (field != null) field.setText(code);
            find(dialog, TextView.class, t -> "立即加入".contentEquals(t.getText()) || "欢迎加入".contentEquals(t.getText())).performClick();
        }
    }

    /** The group as the server has it now, read with the app's own fetch. */
    static JSONObject fetchGroup(String gid) {
        final Object[] got = new Object[1];
        FansGroupManager.getInstance().fetchGroup(gid, r -> got[0] = r == null ? "none" : r);
        assertTrue(TestSupport.waitUntil(() -> got[0] != null, 15000));
        assertTrue("group fetched", got[0] instanceof JSONObject);
        return (JSONObject) got[0];
    }

    /** The logged-in user opens the app anew (another phone, or later on): it starts with the session it keeps. */
    static void reopenApp() {
        freshProcess();
        activity = ProgramStart.launch();
        assertTrue("first page", TestSupport.waitUntil(() -> shown(cn.fenbedex.talkmoment.BottomTabBar.class) != null, 15000));
    }

    /** A finger's tap (down, up): unlike performClick, it does nothing on a view that is not clickable. */
    static void touch(View v) {
        idle(0);
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(900));
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        idle(200);
    }

    static <T> T await(java.util.function.Consumer<cn.fenbedex.corelib.core.ResultCallback<T>> call) {
        final List<Object> got = new ArrayList<>();
        call.accept(got::add);
        assertTrue("answered", TestSupport.waitUntil(() -> !got.isEmpty(), 15000));
        @SuppressWarnings("unchecked") T t = (T) got.get(0);
        return t;
    }

    // ---- jobs ----

    @Test
    public void createGroupFromSearchOpensItsPage() {
        int uid = startLoggedIn();
        String name = unique("grp");
        FansGroupView3 page = createGroup(name);
        assertEquals(uid, page.groupModel.index);
        assertNotNull(findText(top(), name));
        assertTrue(fetchGroup(page.groupModel.groupId).optBoolean("is_holder"));
    }

    /**
     * A user's first visit to their own group (the one the server makes with the default name,
     * opened as the user's avatar or name opens it) shows its setup guide on top.
     */
    @Test
    public void firstVisitToMyOwnGroupShowsTheSetupGuide() {
        int uid = startLoggedIn();
        cn.fenbedex.talkmoment.home.user.profile.ProfileApi.openFansGroup(activity, uid);
        assertTrue("setup guide on top", TestSupport.waitUntil(() -> top() instanceof WaFansGroupGuideSettingView, 15000));
        putAwayGuide();
        waitForGroupPage("用户" + uid + "的圈子");
    }

    @Test
    public void groupPageShowsItsPostTabs() {
        startLoggedIn();
        String name = unique("tabs");
        String gid = createGroup(name).groupModel.groupId;
        logIn();
        FansGroupView3 page = openGroup(gid, name);
        assertNotNull(findText(page, name));
        assertNotNull(findText(page, "全部"));
        assertNotNull(findText(page, "聊天室"));
    }

    /** Another user finds the group among 推荐's categories, opens it and joins. */
    @Test
    public void openAnotherUsersGroupPageAndJoinIt() {
        startLoggedIn();
        String name = unique("join");
        String gid = createGroup(name).groupModel.groupId;
        logIn();
        reopenApp();
        tapText("推荐");
        tapText(name);
        FansGroupView3 page = waitForGroupPage(name);
        assertEquals(page, find(top(), FansGroupView3.class, v -> true));
        assertEquals(false, page.groupModel.verified);
        joinFromPage(page, "");
        assertTrue(TestSupport.waitUntil(() -> page.groupModel.verified, 15000));
        JSONObject g = fetchGroup(gid);
        assertTrue(g.optBoolean("joined"));
        assertEquals(2, g.optInt("total"));
    }

    @Test
    public void specialFollowThenLeaveFromTheGroupProfile() {
        startLoggedIn();
        String name = unique("leave");
        String gid = createGroup(name).groupModel.groupId;
        logIn();
        FansGroupView3 page = openGroup(gid, name);
        joinFromPage(page, "");
        assertTrue(TestSupport.waitUntil(() -> page.groupModel.verified, 15000));
        tap(page.getTitleBar().detailButton);
        assertTrue(TestSupport.waitUntil(() -> screenText("特别关注") != null && screenText("特别关注").isShown(), 15000));
        View row = screenText("特别关注");
        while (!(row instanceof ViewGroup) || find(row, android.widget.CompoundButton.class, v -> true) == null) row = (View) row.getParent();
        tap(find(row, android.widget.CompoundButton.class, v -> true));
        assertTrue(TestSupport.waitUntil(() -> fetchGroup(gid).optInt("topped_at") == 1, 15000));
        tapText("退出圈子");
        assertTrue(TestSupport.waitUntil(() -> dialogSaying("确认退出圈子吗?") != null, 15000));
        tap(dialogSaying("确认退出圈子吗?").getActionButton());
        assertTrue(waitForText("退出成功"));
        assertEquals(false, fetchGroup(gid).optBoolean("joined"));
    }

    @Test
    public void joiningSignsInForTheDay() {
        startLoggedIn();
        String name = unique("sign");
        String gid = createGroup(name).groupModel.groupId;
        logIn();
        FansGroupView3 page = openGroup(gid, name);
        joinFromPage(page, "");
        assertTrue(TestSupport.waitUntil(() -> page.groupModel.verified, 15000));
        // The page's sign-in counter signs the new member in; a second sign-in today is refused.
        JSONObject again = TestSupport.waitUntil(() -> false, 1000) ? null
                : GroupJobsTest.<JSONObject>await(cb -> FansGroupManager.getInstance().signIn(gid, cb));
        assertEquals(4002, again.optJSONObject("error").optInt("err_code"));
    }

    @Test
    public void searchFindsTheGroupAndTheOpenedGroupIsRecentlyViewed() {
        startLoggedIn();
        String name = unique("find");
        String gid = createGroup(name).groupModel.groupId;
        ArrayList<FansGroup> found = GroupJobsTest.<ArrayList<FansGroup>>await(cb -> FansGroupManager.searchGroups(name, cb));
        assertEquals(1, found.size());
        assertEquals(gid, found.get(0).groupId);
        String recent = cn.fenbedex.talkmoment.chat.search.WaRecentViewedArea.getPreferences(activity).getString();
        assertTrue(recent, recent.contains(gid));
    }

    /** The drawer's 我的圈子 shows the groups I host, then under 全部圈子 every group I joined (another user's too);
     *  a joined group I follow specially (特别关注) also shows under its own heading. */
    @Test
    public void myJoinedGroupsListsTheGroup() {
        startLoggedIn();
        String theirs = unique("theirs");
        String gid = GroupJobsTest.<FansGroup>await(cb -> FansGroupManager.getInstance().createGroup(null, null, theirs, "", "PUBLIC", "", cb)).groupId;
        logIn();
        String mine = unique("mine");
        await(cb -> FansGroupManager.getInstance().createGroup(null, null, mine, "", "PUBLIC", "", cb));
        assertEquals(null, GroupJobsTest.<String>await(cb -> FansGroupManager.getInstance().joinGroupDefault(gid, cb)));
        assertEquals(true, GroupJobsTest.<Object>await(cb -> FansGroupManager.getInstance().setUserTop(false, gid, cb)));
        tap(find(shown(unnamed.FansGroupView.FansGroupLayout.class), android.widget.ImageView.class, v -> v.getParent() instanceof unnamed.FansGroupView.FansGroupLayout && v.hasOnClickListeners()));
        tapText("我的圈子");
        assertTrue(TestSupport.waitUntil(() -> top() instanceof AllMyJoinedGroupsView && findText(top(), theirs) != null, 15000));
        assertNotNull(findText(top(), "特别关注的圈子（1）"));
        assertNotNull(findText(top(), "我的圈子（1）"));
        assertNotNull(findText(top(), mine));
        assertNotNull(findText(top(), "全部圈子（3）"));   // with the app's own group, which the restarted app joins
    }

    @Test
    public void groupProfilePageOpensFromTheDetailButton() {
        startLoggedIn();
        String name = unique("detail");
        FansGroupView3 page = createGroup(name);
        tap(page.getTitleBar().detailButton);
        assertTrue(TestSupport.waitUntil(() -> top() instanceof cn.fenbedex.talkmoment.home.user.fans.detail.FansGroupPageView, 15000));
    }

    /** The heart of the group page's header (its 打榜 button). */
    static View heart(FansGroupView3 page) {
        return (View) org.robolectric.util.ReflectionHelpers.getField(find(page, FansGroupEntryView.class, v -> true), "heartImage");
    }

    /** The tag chip (TopicChipView, drawn text) of this tag under root. */
    static View chip(View root, String tag) {
        return find(root, cn.fenbedex.talkmoment.home.user.fans.detail.TopicChipView.class, c -> c.isShown()
                && tag.equals(((cn.fenbedex.talkmoment.topic.rank.RankModel) org.robolectric.util.ReflectionHelpers.getField(c, "topic")).text));
    }

    /** The creator's heart asks for a tag, 去打标签 makes one; a member taps the heart, the tag, a gift and 打榜. */
    @Test
    public void tagTheGroupThenAMemberGivesAGiftOnTheTag() {
        startLoggedIn();
        String name = unique("tag");
        FansGroupView3 page = createGroup(name);
        String gid = page.groupModel.groupId;
        assertTrue("the creator's heart", heart(page).isShown() && TestSupport.onTop(heart(page)));
        tap(heart(page));
        tapText("去打标签");
        assertTrue(TestSupport.waitUntil(() -> shown(cn.fenbedex.talkmoment.home.user.fans.detail.FansTopicView.class) != null, 15000));
        View tags = shown(cn.fenbedex.talkmoment.home.user.fans.detail.FansTopicView.class);
        String tag = unique("标签");
        find(tags, android.widget.EditText.class, v -> true).setText(tag);
        assertTrue("offered as a new tag", TestSupport.waitUntil(() -> TestSupport.onTop(tags) && chip(tags, tag) != null, 15000));
        tap(chip(tags, tag));
        assertTrue("the group's tag", TestSupport.waitUntil(() -> fetchGroup(gid).optJSONArray("topics").length() == 1, 15000));

        logIn();
        FansGroupView3 member = openGroup(gid, name);
        joinFromPage(member, "");
        assertTrue(TestSupport.waitUntil(() -> member.groupModel.verified, 15000));
        tap(heart(member));
        assertTrue("the 打榜 sheet lists the tag", TestSupport.waitUntil(() -> chip(shown(cn.fenbedex.talkmoment.home.user.fans.detail.GroupSelectView.class), tag) != null, 15000));
        tap(chip(top(), tag));
        cn.fenbedex.talkmoment.topic.rank.WaGiveGiftView gifts = shown(cn.fenbedex.talkmoment.topic.rank.WaGiveGiftView.class);
        assertNotNull("the gift sheet", gifts);
        assertTrue("the gift sheet ranks the group", TestSupport.waitUntil(() -> findText(gifts, "排名 1") != null, 15000));
        touch((View) findText(gifts, "小心心").getParent());
        tap(clickable(gifts, "打榜"));
        assertTrue("beans paid", TestSupport.waitUntil(() -> TestSupport.onTop(gifts) && findText(gifts, "剩余聊豆: 4") != null, 15000));
        assertEquals(3, fetchGroup(gid).optJSONArray("topics").optJSONObject(0).optInt("score"));
    }

    /** A member given 认证妆娘 in the certified group shows, to another user, in the main page's 妆娘区 tab and its full list. */
    @Test
    public void certifiedUserShowsInTheMakeupTab() {
        int uid = startLoggedIn();
        String artist = nameMe(unique("妆娘"));
        String certified = "d706832d1e2a47fd25df58cb1b7d3b26";   // the group CertifiedUserView and HotListPage name
        FansGroupView3 page = openGroup(certified, "妆娘区");
        joinFromPage(page, "");
        assertTrue(TestSupport.waitUntil(() -> page.groupModel.verified, 15000));
        // the title as the group's 专属头衔授予 page gives it
        cn.fenbedex.talkmoment.chat.list.WaSortableUserInfoModel member = new cn.fenbedex.talkmoment.chat.list.WaSortableUserInfoModel();
        member.setUserId(uid);
        new cn.fenbedex.talkmoment.home.user.fans.detail.WaEditMemberTitleView(activity, member, certified).submitTitle("认证妆娘");
        assertTrue(TestSupport.waitUntil(() -> GroupJobsTest.<org.json.JSONArray>await(cb -> FansGroupManager.getInstance()
                .fetchAwardTitles(certified, 0, 5000, cb)).toString().contains(artist), 15000));

        freshProcess();
        activity = ProgramStart.launch();
        logIn();
        tapText("妆娘区");
        assertTrue("the artist in the tab", TestSupport.waitUntil(() -> find(shown(CertifiedUserView.class), TextView.class,
                t -> artist.contentEquals(t.getText()) && t.isShown()) != null, 15000));
        tapText("热门妆娘");
        assertTrue(TestSupport.waitUntil(() -> top() instanceof cn.fenbedex.talkmoment.card_feature.main.hot.HotListPage, 15000));
        assertTrue("the artist in 全部热门妆娘", TestSupport.waitUntil(() -> findText(top(), artist) != null, 15000));
    }

    @Test
    public void editGroupInfoSavesTheNewIntro() {
        startLoggedIn();
        String name = unique("edit");
        FansGroupView3 page = createGroup(name);
        GroupEditView edit = new GroupEditView(activity, page.groupModel);
        TalkUiManager.getInstance().showView(edit);
        TestSupport.waitUntil(() -> false, 100);
        android.widget.EditText desc = find(edit, android.widget.EditText.class, e -> !name.equals(e.getText().toString()));
        assertNotNull(desc);
        desc.setText("intro of " + name);
        android.widget.Button submit = find(edit, android.widget.Button.class, b -> "修改".contentEquals(b.getText()));
        submit.performClick();
        assertTrue(TestSupport.waitUntil(() -> ("intro of " + name).equals(fetchGroup(page.groupModel.groupId).optString("desc")), 15000));
    }

    /** The owner taps the group's name in its header and renames it: the dialog closes on the new name. */
    @Test
    public void ownerRenamesTheGroupFromItsHeader() {
        startLoggedIn();
        FansGroupView3 page = createGroup(unique("old"));
        String name = unique("new");
        tap(find(page, WaFansGroupHeaderView.class, v -> true).nameView);
        assertTrue(TestSupport.waitUntil(() -> shown(unnamed.InputDialog.class) != null, 15000));
        unnamed.InputDialog dialog = shown(unnamed.InputDialog.class);
        find(dialog, android.widget.EditText.class, v -> true).setText(name);
        tap(dialog.getActionButton());
        assertTrue("the dialog closes", TestSupport.waitDrawing(activity.getWindow().getDecorView(),
                () -> shown(unnamed.InputDialog.class) == null && findText(top(), name) != null, 15000));
        assertTrue(TestSupport.waitUntil(() -> name.equals(fetchGroup(page.groupModel.groupId).optString("name")), 15000));
    }

    @Test
    public void notificationsOfAGroupCanBeTurnedOff() {
        startLoggedIn();
        String gid = createGroup(unique("note")).groupModel.groupId;
        assertEquals(1, fetchGroup(gid).optInt("subscribe"));
        Integer errNo = GroupJobsTest.<Integer>await(cb -> FansGroupManager.setSubscribe(gid, false, cb));
        assertEquals(Integer.valueOf(0), errNo);
        assertEquals(0, fetchGroup(gid).optInt("subscribe"));
    }

    /** The group's title-bar search for a word of one post lists that post once, and the list ends. */
    @Test
    public void searchInTheGroupListsThePostOnce() {
        startLoggedIn();
        FansGroupView3 page = createGroup(unique("search"));
        String word = unique("w"), text = "find me " + word;
        PostJobsTest.publish(text, page.groupModel.groupId);
        tap(page.getTitleBar().searchButton);
        assertTrue(TestSupport.waitUntil(() -> shown(cn.fenbedex.talkmoment.chat.search.SearchBar.class) != null, 15000));
        find(shown(cn.fenbedex.talkmoment.chat.search.SearchBar.class), android.widget.EditText.class, v -> true).setText(word);
        assertTrue("the results end", TestSupport.waitDrawing(activity.getWindow().getDecorView(), () -> shown(cn.fenbedex.talkmoment.home.user.SearchPage.class) != null
                && findText(shown(cn.fenbedex.talkmoment.home.user.SearchPage.class), "~我是有底线的~") != null, 15000));
        assertEquals(1, PostJobsTest.texts(shown(cn.fenbedex.talkmoment.home.user.SearchPage.class)).stream().filter(t -> t.isShown() && text.contentEquals(t.getText())).count());
    }

    /**
     * 推荐 shows the group categories under its 圈子排行榜 heading; a category's feed (what its row's see-more opens: the rows keep
     * see-more hidden, so it is opened as its listener does) lists the posts of that category's groups; a post's 为你推荐
     * row loads more groups (not 点击重试); scrolled down, the feed ends, with each post once.
     */
    @Test
    public void rankingsShowTheGroupCategories() {
        startLoggedIn();
        String name = unique("rank");
        String gid = GroupJobsTest.<FansGroup>await(cb -> FansGroupManager.getInstance().createGroup(null, null, name, "", "PUBLIC", "", cb)).groupId;
        String text = "post of " + name;
        long lego = PostJobsTest.publish(text, gid);
        logIn();
        reopenApp();
        tapText("推荐");
        assertTrue(waitForText(name));
        assertNotNull("the ranking's heading", findText(shown(cn.fenbedex.talkmoment.FansGroupRankView.class), "圈子排行榜"));
        WaClassifyGroupView row = find(shown(cn.fenbedex.talkmoment.FansGroupRankView.class), WaClassifyGroupView.class, v -> findText(v, name) != null);
        assertEquals("其他", row.mModel.title);
        TalkUiManager.getInstance().showView(new FansGroupRankView(activity, row.mModel));
        assertTrue(TestSupport.waitUntil(() -> top() instanceof FansGroupRankView && findText(top(), text) != null, 15000));
        assertTrue("its 为你推荐 row offers the featured groups", TestSupport.waitDrawing(activity.getWindow().getDecorView(), () -> findText(top(), "推荐圈子1") != null, 15000));
        assertEquals(null, findText(top(), "点击重试"));
        cn.fenbedex.talkmoment.card_feature.recommend.recommendlist.WaRecommendView feed = find(top(),
                cn.fenbedex.talkmoment.card_feature.recommend.recommendlist.WaRecommendView.class, v -> true);
        assertTrue("the feed ends", TestSupport.waitDrawing(activity.getWindow().getDecorView(), () -> {
            if (feed.mChatListView.getScrollState() == 0) feed.mChatListView.smoothScrollToPosition(feed.mChatListView.getAdapter().getItemCount() - 1);
            return find(feed, cn.fenbedex.talkmoment.card_feature.flow.TopicFlowStateView.class, v -> findText(v, "~我是有底线的~") != null) != null;
        }, 15000));
        assertEquals(1, java.util.stream.IntStream.range(0, feed.mChatListView.getAdapter().size()).mapToObj(i -> feed.mChatListView.getAdapter().get(i))
                .filter(c -> ((cn.fenbedex.talkmoment.group.GroupCardData) c).recommendData != null && ((cn.fenbedex.talkmoment.group.GroupCardData) c).recommendData.cardId == lego).count());
    }

    /** A category with one group shows it in the first of the row's five tiles; a tap on an empty tile opens nothing. */
    @Test
    public void emptyTileOfACategoryRowOpensNothing() {
        startLoggedIn();
        String name = unique("lone");
        String gid = GroupJobsTest.<FansGroup>await(cb -> FansGroupManager.getInstance().createGroup(null, null, name, "", "PUBLIC", "", cb)).groupId;
        httpGetAs("http://chatbot.api.example/group/put?group=" + gid + "&category=" + unique("cat"));
        reopenApp();
        tapText("推荐");
        assertTrue(waitForText(name));
        WaClassifyGroupView row = find(shown(cn.fenbedex.talkmoment.FansGroupRankView.class), WaClassifyGroupView.class, v -> findText(v, name) != null);
        View empty = find(row, WaClassifyGroupView.ClassifyItemView.class, v -> v.isShown() && findText(v, name) == null);
        assertNotNull(empty);
        View before = top();
        tap(empty);
        idle(1000);
        assertEquals(before, top());
        assertNotNull(findText(row, name));
    }

    @Test
    public void miniProgramButtonGoesToWeChatAndTheGroupStays() {
        startLoggedIn();
        FansGroupView3 page = createGroup(unique("mini"));
        TextView button = findText(page, "约妆");
        assertNotNull(button);
        assertTrue(button.isShown());
        tap(button);
        idle(100);
        assertEquals(page, find(top(), FansGroupView3.class, v -> true));
    }
}
