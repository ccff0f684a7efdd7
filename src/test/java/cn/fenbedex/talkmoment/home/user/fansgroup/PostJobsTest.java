package cn.fenbedex.talkmoment.home.user.fansgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.talkmoment.ProgramStart;
import cn.fenbedex.talkmoment.TestSupport;
import cn.fenbedex.talkmoment.WaMainActivity;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.UserManager;

/** Browsing and interacting with posts, on posts made through the app's own publishing call. */
@RunWith(RobolectricTestRunner.class)
public class PostJobsTest {
    static final long WAIT = 15000;
    static final Random RANDOM = new Random();

    static WaMainActivity activity;

    @Before
    public void start() {
        activity = ProgramStart.launch();
    }

    // ---- fixture: the app's own calls ----

    /**
     * Logs a new phone number in as AuthView does: vcode, login with captcha, onLoginSuccess. Returns the uid. A log-in to
     * another account than the device's asks for a restart, which the user answers (GroupJobsTest.restartAsAsked).
     */
    public static int login() throws Exception {
        int before = UserManager.getInstance().getUserId();
        String phone = "139" + (10000000 + RANDOM.nextInt(89999999));
        AtomicReference<String> sent = new AtomicReference<>();
        UserManager.getInstance().requestVerifyCode(phone, "login", (e, r) -> sent.set(r == null ? "" : r));
        assertTrue(TestSupport.waitUntil(() -> sent.get() != null, WAIT));
        String code;
        try (InputStream in = new URL("http://api.example/_local/vcode?phone=" + phone).openStream()) {
            String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            JSONObject o = new JSONObject(body);
            code = o.getJSONObject("result").getString("code");
        }
        AtomicReference<String> answer = new AtomicReference<>();
        UserManager.getInstance().loginWithCaptcha(phone, code, (e, r) -> answer.set(r == null ? "" : r));
        assertTrue(TestSupport.waitUntil(() -> answer.get() != null, WAIT));
        UserManager.getInstance().onLoginSuccess(new JSONObject(answer.get()).getJSONObject("result"));
        if (UserManager.getInstance().getUserId() != before) {
            GroupJobsTest.activity = activity;
            GroupJobsTest.restartAsAsked();
            activity = GroupJobsTest.activity;
        }
        return UserManager.getInstance().getUserId();
    }

    /** Creates a group as the group-creation page does. */
    public static FansGroup createGroup() {
        AtomicReference<Object> got = new AtomicReference<>();
        FansGroupManager.getInstance().createGroup(null, null, "圈" + Long.toString(System.nanoTime(), 36), "", "PUBLIC", "", got::set);
        assertTrue(TestSupport.waitUntil(() -> got.get() != null, WAIT));
        assertTrue("group: " + got.get(), got.get() instanceof FansGroup);
        return (FansGroup) got.get();
    }

    /** Publishes a text post into the groups, as the UGC editor does; returns its lego id. */
    public static long publish(String text, String... groupIds) {
        AtomicReference<JSONObject> got = new AtomicReference<>();
        FansGroupManager.getInstance().postMultiLego(text, new ArrayList<>(Arrays.asList(groupIds)), 0, 0, 1, null, false,
                (ArgErrorCallback<JSONObject>) (e, lego) -> got.set(lego == null ? new JSONObject() : lego));
        assertTrue(TestSupport.waitUntil(() -> got.get() != null, WAIT));
        long id = got.get().optLong("lego_id");
        assertTrue("published: " + got.get(), id > 0);
        return id;
    }

    /** The post as the app reads it back (session by lego id). */
    public static RecommendCard session(long legoId) {
        AtomicReference<RecommendCard> got = new AtomicReference<>();
        AtomicReference<Boolean> done = new AtomicReference<>();
        FansGroupManager.getInstance().fetchSessionByLego(legoId, (e, card) -> { got.set(card); done.set(true); });
        assertTrue(TestSupport.waitUntil(() -> done.get() != null, WAIT));
        return got.get();
    }

    static String text(long legoId) {
        return "post " + legoId;
    }

    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The first view under root showing exactly this text. */
    public static View findText(View root, String text) {
        if (root instanceof android.widget.TextView && text.equals(((android.widget.TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = findText(g.getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** What the user sees on top (TestSupport.top()). */
    static View screen() {
        return TestSupport.top();
    }

    /** The whole window, drawn as the device draws it (TestSupport.waitDrawing). */
    static View window() {
        return activity.getWindow().getDecorView();
    }

    /** Back from the page on top (the app's dismissCurrent, as its back does) once it has slid in, until it has slid out. */
    static void back() {
        View page = screen();
        assertTrue("page in place", TestSupport.waitDrawing(window(), () -> TestSupport.inPlace(((unnamed.SwipePager) page).getContentView()), WAIT));
        cn.fenbedex.talkmoment.TalkUiManager.getInstance().dismissCurrent();
        assertTrue("page closed", TestSupport.waitDrawing(window(), () -> screen() != page, WAIT));
    }

    /** Taps a drawer menu entry of the user's home (UserHomeView) by its label, the drawer opened by its button first. */
    void tapDrawerItem(String label) throws InterruptedException {
        assertTrue("the main page on top", TestSupport.waitDrawing(window(), () -> find(screen(), cn.fenbedex.talkmoment.SlideDrawerLayout.class) != null, WAIT));
        cn.fenbedex.talkmoment.SlideDrawerLayout drawer = find(screen(), cn.fenbedex.talkmoment.SlideDrawerLayout.class);
        if (!drawer.isOpen()) tap(org.robolectric.util.ReflectionHelpers.getField(find(screen(), unnamed.FansGroupView.FansGroupLayout.class), "expandButton"));
        assertTrue("the drawer open on top", TestSupport.waitDrawing(window(), () -> drawer.isOpen() && TestSupport.onTop(drawer), WAIT));
        View item = findText(find(screen(), unnamed.UserHomeView.class), label);
        assertNotNull(label, item);
        tap((View) item.getParent());
    }

    static long lastTap;

    /** A user's tap, some time after the last one: the app drops taps within 500 ms (800 ms for its debounced buttons) of the last
     *  (its clock is static, and Robolectric's clock starts again in each test). */
    public static void tap(View v) throws InterruptedException {
        long since = System.currentTimeMillis() - lastTap;   // debounced buttons go by the wall clock
        if (since < 850) Thread.sleep(850 - since);
        lastTap = System.currentTimeMillis();
        // the click guard keeps its last click/scroll/swipe in statics, which outlive Robolectric's per-test
        // clock: take the last gesture as now, then let the guard's interval pass
        unnamed.ClickGuard.guard(v);
        unnamed.ClickGuard.onPagerScrollStart(v);
        unnamed.ClickGuard.markClicked(v);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(900, java.util.concurrent.TimeUnit.MILLISECONDS);
        v.performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** Items shown by the first post list (UserStreamView) on top, once it has any (its page slides in as drawn). */
    int waitForListItems(Class<? extends cn.fenbedex.talkmoment.home.user.UserStreamView> type) {
        TestSupport.waitDrawing(window(), () -> {
            cn.fenbedex.talkmoment.home.user.UserStreamView list = find(screen(), type);
            return list != null && list.listView.getAdapter().size() > 0;
        }, WAIT);
        cn.fenbedex.talkmoment.home.user.UserStreamView list = find(screen(), type);
        assertNotNull(type.getSimpleName() + " shown", list);
        return list.listView.getAdapter().size();
    }

    /** A post of a new user in a new group; the user stays logged in. */
    long[] userGroupPost(String text) throws Exception {
        unnamed.AccountJobsTest.logInWithSmsCode(activity, "139" + (10000000 + RANDOM.nextInt(89999999)));
        int uid = UserManager.getInstance().getUserId();
        FansGroup group = createGroup();
        lastGroup = group;
        return new long[] {uid, publish(text, group.groupId)};
    }

    FansGroup lastGroup;

    // ---- jobs ----

    /** Opens the post's detail page as the app does and waits for the post to show. */
    static View openDetail(long lego) {
        Class<cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationDetailView> page =
                cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationDetailView.class;
        View before = find(screen(), page);
        cn.fenbedex.talkmoment.TalkUiManager.getInstance().showGroupNotification(lego);
        assertTrue("detail page on top", TestSupport.waitDrawing(window(), () -> find(screen(), page) != null && find(screen(), page) != before, WAIT));
        View detail = find(screen(), page);
        assertTrue("post shown", TestSupport.waitUntil(() ->
                find(detail, cn.fenbedex.talkmoment.group.WaGroupStreamCombinationCard.class).getVisibility() == View.VISIBLE, WAIT));
        return detail;
    }

    /** Types a comment in the detail page's input bar and sends it. */
    static void comment(View detail, String text) throws InterruptedException {
        CommentInputView input = find(detail, CommentInputView.class);
        find(input, android.widget.EditText.class).setText(text);
        tap(findText(input, "发送"));
    }

    /** The post card's more button in this view, then an entry of the card menu it shows (on top). */
    public static void tapCardMenu(View root, String entry) throws InterruptedException {
        View more = findTagged(root, "card_more");
        assertNotNull("card's more button", more);
        tap(more);
        assertTrue("card menu on top", TestSupport.waitUntil(() -> TestSupport.onTop(cn.fenbedex.talkmoment.widget.SheetDialog.class), WAIT));
        View item = menuEntry(TestSupport.top(), entry);
        assertNotNull("menu entry " + entry, item);
        tap(item);
    }

    public static View menuEntry(View root, String entry) {
        return all(root, cn.fenbedex.talkmoment.framework.share.ShareMenuItem.class).stream()
                .filter(v -> entry.equals(((cn.fenbedex.talkmoment.framework.share.ShareMenuItem) v).getTitle())).findFirst().orElse(null);
    }

    static View findTagged(View root, String tag) {
        if (tag.equals(root.getTag(zmcn.fenbedex.zm.R.id.image_src))) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = findTagged(((ViewGroup) root).getChildAt(i), tag);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The one confirm dialog shown, on top and saying this; its 确定 then takes it off the screen. */
    static void confirm(String text) throws InterruptedException {
        assertTrue("confirm on top", TestSupport.waitDrawing(window(), () -> TestSupport.onTop(unnamed.ConfirmDialog.class)
                && findText(TestSupport.top(), text) != null, WAIT));
        assertEquals("one confirm", 1, all(window(), unnamed.ConfirmDialog.class).stream().filter(View::isShown).count());
        tap(findText(TestSupport.top(), "确定"));
        assertTrue("confirm gone", TestSupport.waitUntil(() -> all(window(), unnamed.ConfirmDialog.class).isEmpty(), WAIT));
    }

    /** Open a post's detail page, type a comment, send it; the post then carries it. */
    @Test
    public void commentOnPostDetail() throws Exception {
        long lego = userGroupPost("detail " + System.nanoTime())[1];
        comment(openDetail(lego), "nice post");
        assertTrue("comment stored", waitForComments(lego, 1));
    }

    /** Like my comment from its row, then delete it from its menu; Back with the menu up closes only the menu, a second
     *  Back the detail page. */
    @Test
    public void likeAndDeleteComment() throws Exception {
        long lego = userGroupPost("comments " + System.nanoTime())[1];
        comment(openDetail(lego), "to be liked");
        assertTrue(waitForComments(lego, 1));
        back();
        View detail = openDetail(lego);
        View row = find(detail, unnamed.TextCommentView.class);
        assertNotNull("comment row", row);
        tap(find(row, unnamed.ImageOverlayView.class));
        assertTrue("liked", TestSupport.waitUntil(() -> session(lego).labels.get(0).hidden, WAIT));
        android.widget.TextView text = null;
        for (android.widget.TextView t : texts(row)) if (t.getText() instanceof android.text.Spanned
                && ((android.text.Spanned) t.getText()).getSpans(0, t.length(), android.text.style.ClickableSpan.class).length > 0) text = t;
        assertNotNull("comment text with its menu link", text);
        android.text.style.ClickableSpan menuLink = ((android.text.Spanned) text.getText()).getSpans(0, text.length(), android.text.style.ClickableSpan.class)[0];
        menuLink.onClick(text);
        assertTrue("menu", TestSupport.waitUntil(() -> findText(screen(), "删除") != null, WAIT));
        activity.onBackPressed();
        assertTrue("menu closed, the detail page on top", TestSupport.waitDrawing(window(), () -> TestSupport.onTop(detail), WAIT));
        Thread.sleep(850);   // the link's debounce goes by the wall clock
        menuLink.onClick(text);
        assertTrue("menu", TestSupport.waitUntil(() -> findText(screen(), "删除") != null, WAIT));
        tap(findText(screen(), "删除"));
        assertTrue("deleted", waitForComments(lego, 0));
        activity.onBackPressed();
        assertTrue("detail page closed", TestSupport.waitDrawing(window(), () -> find(screen(), detail.getClass()) == null, WAIT));
    }

    static java.util.List<View> all(View root, Class<? extends View> type) {
        java.util.List<View> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    static java.util.List<android.widget.TextView> texts(View root) {
        java.util.List<android.widget.TextView> out = new ArrayList<>();
        if (root instanceof android.widget.TextView) out.add((android.widget.TextView) root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(texts(((ViewGroup) root).getChildAt(i)));
        return out;
    }

    static boolean waitForComments(long lego, int count) {
        return TestSupport.waitUntil(() -> {
            RecommendCard card = session(lego);
            return card != null && card.labels.size() == count;
        }, WAIT);
    }

    /** Like a post (the card's like button's call), then unlike it. */
    @Test
    public void likeAndUnlikePost() throws Exception {
        long lego = userGroupPost("like " + System.nanoTime())[1];
        cn.fenbedex.talkmoment.chat.list.LikeFavoriteApi.getInstance().toggleLike(lego, false, null);
        assertTrue("liked", TestSupport.waitUntil(() -> session(lego).detail.isSelected(), WAIT));
        cn.fenbedex.talkmoment.chat.list.LikeFavoriteApi.getInstance().toggleLike(lego, true, null);
        assertTrue("unliked", TestSupport.waitUntil(() -> !session(lego).detail.isSelected(), WAIT));
    }

    /** Favourite a post from its menu's call, and report it. */
    @Test
    public void favouriteAndReportPost() throws Exception {
        long lego = userGroupPost("fav " + System.nanoTime())[1];
        AtomicReference<Object> fav = new AtomicReference<>();
        cn.fenbedex.talkmoment.chat.list.LikeFavoriteApi.getInstance().toggleFavorite(lego, false, fav::set);
        assertTrue(TestSupport.waitUntil(() -> fav.get() != null, WAIT));
        assertTrue("favourited", session(lego).detail.isMuted());
        View detail = openDetail(lego);
        tapCardMenu(detail, "举报");
        confirm("确定要举报吗？");
        assertTrue("back on the post", TestSupport.waitDrawing(window(), () -> TestSupport.onTop(detail), WAIT));
        AtomicReference<Object> report = new AtomicReference<>();
        cn.fenbedex.talkmoment.chat.list.LikeFavoriteApi.getInstance().reportLego(lego, () -> report.set(true));
        assertTrue("report answered", TestSupport.waitUntil(() -> report.get() != null, WAIT));
    }

    /** As the group's host, pin and mark a post essence, then delete it. */
    @Test
    public void pinEssenceAndDeletePost() throws Exception {
        long lego = userGroupPost("admin " + System.nanoTime())[1];
        AtomicReference<Object> top = new AtomicReference<>(), select = new AtomicReference<>();
        FansGroupManager.getInstance().setLegoTop(false, lego, lastGroup.groupId, top::set);
        FansGroupManager.getInstance().setLegoSelect(false, lego, lastGroup.groupId, select::set);
        assertTrue(TestSupport.waitUntil(() -> top.get() != null && select.get() != null, WAIT));
        RecommendCard card = session(lego);
        assertTrue("pinned", card.detail.getRoleInfo().getToppedAt() > 0);
        assertTrue("essence", card.detail.getRoleInfo().getSelectedAt() > 0);
        View detail = openDetail(lego);
        tapCardMenu(detail, "删除");
        confirm("确定要删除吗");
        assertTrue("post page closed", TestSupport.waitDrawing(window(), () -> !all(window(), detail.getClass()).contains(detail), WAIT));
        assertEquals(null, session(lego));
    }

    /**
     * Members' posts wait in the host's 待选 tab; PICK on one publishes it, DISS on the other drops it: both leave 待选 and
     * stay gone once it has loaded again (its spinner stopped), and the picked one shows under 全部.
     */
    @Test
    public void reviewPickPost() throws Exception {
        GroupJobsTest.activity = activity;
        GroupJobsTest.logIn();
        String host = GroupJobsTest.lastPhone;
        FansGroup group = createGroup();
        login();
        String picked = "audit " + System.nanoTime(), dissed = "diss " + System.nanoTime();
        long lego = publish(picked, group.groupId), other = publish(dissed, group.groupId);
        GroupJobsTest.logIn(host);
        FansGroupView3 page = GroupJobsTest.openGroup(group.groupId, group.name);
        GroupJobsTest.tapText("待选");
        cn.fenbedex.talkmoment.home.user.UnauditPostListFragment waiting = find(page, cn.fenbedex.talkmoment.home.user.UnauditPostListFragment.class);
        android.support.v4.widget.SwipeRefreshLayout spinner = find(waiting, android.support.v4.widget.SwipeRefreshLayout.class);
        // The tab loads again when tapped: the user waits for its spinner to stop, or that page puts back a card audited meanwhile.
        assertTrue("wait for review", TestSupport.waitUntil(() -> !spinner.isRefreshing() && shows(waiting.listView, lego) && shows(waiting.listView, other), WAIT));
        for (String[] audit : new String[][] {{picked, "PICK"}, {dissed, "DISS"}}) {
            View card = findText(waiting, audit[0]);
            while (!(card instanceof cn.fenbedex.talkmoment.group.WaGroupStreamCombinationCard)) card = (View) card.getParent();
            GroupJobsTest.tap(GroupJobsTest.clickable(card, audit[1]));
            assertTrue(TestSupport.waitUntil(() -> findText(TestSupport.toast(), audit[1] + "成功") != null, WAIT));
            assertTrue(audit[0] + " left 待选", TestSupport.waitDrawing(window(), () -> findText(waiting, audit[0]) == null, WAIT));
        }
        assertTrue("published", GroupJobsTest.httpGetAs("http://chatbot.api.example/converse/group/session/list?group=" + group.groupId)
                .getJSONObject("result").getJSONArray("sessions").toString().contains("\"lego_id\":" + lego));
        GroupJobsTest.tapText("全部");
        GroupJobsTest.tapText("待选");
        assertTrue("待选 loaded again", TestSupport.waitDrawing(window(), () -> TestSupport.onTop(waiting) && !spinner.isRefreshing(), WAIT));
        assertTrue("both gone from 待选", !shows(waiting.listView, lego) && !shows(waiting.listView, other));
        GroupJobsTest.tapText("全部");
        cn.fenbedex.talkmoment.home.user.UserPostListFragment all = find(page, cn.fenbedex.talkmoment.home.user.UserPostListFragment.class);
        assertTrue("the picked post under 全部", TestSupport.waitDrawing(window(), () -> shows(all.listView, lego) && !shows(all.listView, other), WAIT));
    }

    /**
     * Stop recommending a group from a recommended post's card menu (不再推荐, then the group's
     * entry): the app confirms with a toast. The recommend list is opened as a category's 查看更多
     * opens it (this shell has no home feed), on the whole feed.
     */
    @Test
    public void stopRecommendingGroup() throws Exception {
        String text = "unlike " + System.nanoTime();
        long[] up = userGroupPost(text);
        AtomicReference<String> audited = new AtomicReference<>();
        FansGroupManager.getInstance().auditLegoPost(activity, lastGroup.groupId, up[1], (int) up[0], "PICK", audited::set);
        assertTrue("audited", TestSupport.waitUntil(() -> audited.get() != null, WAIT));
        WaFansGroupPage.ClassifyGroup feed = new WaFansGroupPage.ClassifyGroup();
        feed.title = "推荐";
        feed.groupCount = Integer.MIN_VALUE;
        cn.fenbedex.talkmoment.TalkUiManager.getInstance().showView(new FansGroupRankView(activity, feed));
        assertTrue("post recommended", TestSupport.waitDrawing(window(), () -> findText(TestSupport.top(), text) != null, WAIT));
        View card = findText(TestSupport.top(), text);
        while (!(card instanceof cn.fenbedex.talkmoment.group.WaGroupStreamCombinationCard)) card = (View) card.getParent();
        tapCardMenu(card, "不再推荐");
        assertTrue("choices on top", TestSupport.waitDrawing(window(), () -> TestSupport.onTop(cn.fenbedex.talkmoment.widget.ListPopup.class), WAIT));
        tap(findText(TestSupport.top(), "不再推荐该圈子的帖子"));
        assertTrue("toast", TestSupport.waitUntil(() -> findText(TestSupport.toast(), "设置成功，刷新后生效") != null, WAIT));
    }

    /** The post screenshot's QR code link for the group. */
    @Test
    public void screenshotQrCode() throws Exception {
        long lego = userGroupPost("qr " + System.nanoTime())[1];
        View detail = openDetail(lego);
        tapCardMenu(detail, "帖子截图");
        assertTrue("saving", TestSupport.waitUntil(() -> findText(TestSupport.toast(), "正在保存...") != null, WAIT));
        assertTrue("saved", TestSupport.waitUntil(() -> findText(TestSupport.toast(), "已保存到相册") != null, WAIT));
        assertTrue("the poster's share sheet on top (not the card menu)", TestSupport.waitDrawing(window(),
                () -> TestSupport.onTop(cn.fenbedex.talkmoment.framework.share.ShareDialog.class) && menuEntry(TestSupport.top(), "帖子截图") == null, WAIT));
        AtomicReference<String> url = new AtomicReference<>();
        FansGroupManager.fetchQrCode(lastGroup.groupId, url::set);
        assertTrue(TestSupport.waitUntil(() -> url.get() != null, WAIT));
        assertTrue(url.get(), url.get().contains(lastGroup.groupId));
    }

    /** 随机投稿 shows delivered posts (this shell's drawer drops the entry, so it is opened as the entry does). */
    @Test
    public void randomPosts() throws Exception {
        userGroupPost("random " + System.nanoTime());
        cn.fenbedex.talkmoment.TalkUiManager.getInstance().showViewWithListener(
                new cn.fenbedex.talkmoment.home.user.RandomPostView(activity), new unnamed.ActionCallbacks.ActionCallback());
        assertTrue(waitForListItems(cn.fenbedex.talkmoment.home.user.RandomPostListFragment.class) > 0);
    }

    /** 我评论的 lists the post I commented on, its card showing the comment; 我收藏的 the one I favourited. */
    @Test
    public void myCommentsAndFavourites() throws Exception {
        long lego = userGroupPost("mine " + System.nanoTime())[1];
        AtomicReference<Object> fav = new AtomicReference<>();
        cn.fenbedex.talkmoment.chat.list.LikeFavoriteApi.getInstance().toggleFavorite(lego, false, fav::set);
        assertTrue(TestSupport.waitUntil(() -> fav.get() != null, WAIT));
        tapDrawerItem("我收藏的");
        assertEquals(1, waitForListItems(cn.fenbedex.talkmoment.home.user.FavoritesFeedView.class));
        back();
        comment(openDetail(lego), "mine");
        assertTrue(waitForComments(lego, 1));
        back();
        tapDrawerItem("我评论的");
        assertEquals(1, waitForListItems(cn.fenbedex.talkmoment.home.user.CommentsFeedView.class));
        assertTrue("the card's comment preview", TestSupport.waitUntil(() -> texts(find(screen(), cn.fenbedex.talkmoment.home.user.CommentsFeedView.class))
                .stream().anyMatch(t -> t.isShown() && t.getText().toString().endsWith("：mine")), WAIT));
    }

    /** 我投稿的 lists my post; 我赞过的 the post I liked. */
    @Test
    public void myPostsAndLikes() throws Exception {
        long lego = userGroupPost("my post " + System.nanoTime())[1];
        tapDrawerItem("我投稿的");
        assertEquals(1, waitForListItems(cn.fenbedex.talkmoment.home.user.SubmissionListFragment.class));
        back();
        cn.fenbedex.talkmoment.chat.list.LikeFavoriteApi.getInstance().toggleLike(lego, false, null);
        TestSupport.waitUntil(() -> session(lego).detail.isSelected(), WAIT);
        tapDrawerItem("我赞过的");
        assertEquals(1, waitForListItems(cn.fenbedex.talkmoment.home.user.LikedPostListFragment.class));
    }

    /** 我投稿的 shows a page of 20; at its end the footer's load more brings the next post, not the first page again. */
    @Test
    public void myPostsLoadTheNextPage() throws Exception {
        long oldest = userGroupPost("oldest " + System.nanoTime())[1];
        for (int i = 0; i < 20; i++) publish("newer " + i + " " + System.nanoTime(), lastGroup.groupId);
        tapDrawerItem("我投稿的");
        assertEquals(20, waitForListItems(cn.fenbedex.talkmoment.home.user.SubmissionListFragment.class));
        cn.fenbedex.talkmoment.home.user.UserStreamView list = find(screen(), cn.fenbedex.talkmoment.home.user.SubmissionListFragment.class);
        list.listView.scrollToPosition(list.listView.getAdapter().getItemCount() - 1);
        assertTrue("the list's footer", TestSupport.waitDrawing(window(), () -> find(find(list, cn.fenbedex.talkmoment.card_feature.flow.TopicFlowStateView.class), android.widget.TextView.class) != null, WAIT));
        tap(find(find(list, cn.fenbedex.talkmoment.card_feature.flow.TopicFlowStateView.class), android.widget.TextView.class));
        assertTrue("the next page", TestSupport.waitUntil(() -> shows(list.listView, oldest), WAIT));
        assertEquals(21, list.listView.getAdapter().size());
    }

    /** A liked post's heat page lists the like. */
    @Test
    public void postHeat() throws Exception {
        long lego = userGroupPost("heat " + System.nanoTime())[1];
        cn.fenbedex.talkmoment.chat.list.LikeFavoriteApi.getInstance().toggleLike(lego, false, null);
        assertTrue(TestSupport.waitUntil(() -> session(lego).detail.isSelected(), WAIT));
        RecommendCard card = session(lego);
        WaHeatView heat = new WaHeatView(activity, card, 1, 0, 0, 0);
        cn.fenbedex.talkmoment.TalkUiManager.getInstance().showView(heat);
        assertTrue("like listed", TestSupport.waitUntil(() -> {
            cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView<?> list = find(heat, cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView.class);
            return TestSupport.onTop(heat) && list != null && list.getAdapter().size() == 1;
        }, WAIT));
    }

    /** A long press on a post card, 知道了, then the panel's send: an empty danmu is refused, a typed one goes to the server
     *  and shows on the card; then it is deleted. */
    @Test
    public void postAndDeleteDanmu() throws Exception {
        long lego = userGroupPost("danmu " + System.nanoTime())[1];
        View detail = openDetail(lego);
        cn.fenbedex.talkmoment.group.WaGroupStreamCombinationCard card = find(detail, cn.fenbedex.talkmoment.group.WaGroupStreamCombinationCard.class);
        assertTrue("post in place", TestSupport.waitDrawing(window(), () -> TestSupport.inPlace(card), WAIT));
        int[] at = new int[2];
        card.getLocationOnScreen(at);
        long t = android.os.SystemClock.uptimeMillis();
        card.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, at[0] + card.getWidth() / 2f, at[1] + card.getHeight() / 2f, 0));
        assertTrue("etiquette on top", TestSupport.waitDrawing(window(), () -> findText(screen(), "知道了") != null, WAIT));
        tap(findText(screen(), "知道了"));
        assertTrue("danmu editor on top", TestSupport.waitDrawing(window(), () -> TestSupport.onTop(cn.fenbedex.talkmoment.danmu.DanmuEditLayout.class), WAIT));
        View send = org.robolectric.util.ReflectionHelpers.getField(find(screen(), cn.fenbedex.talkmoment.danmu.DanmuThemeChoosePanel.class), "sendButton");
        assertTrue("send shown on top", TestSupport.waitDrawing(window(), () -> send.isShown() && TestSupport.onTop(send), WAIT));
        tap(send);
        assertTrue("empty refused", TestSupport.waitUntil(() -> findText(TestSupport.toast(), "弹幕还没有内容呀，点击弹幕编辑吧") != null, WAIT));
        find(find(screen(), cn.fenbedex.talkmoment.danmu.DanmuEditItem.class), android.widget.EditText.class).setText("flying words");
        tap(send);
        assertTrue("shown on the post", TestSupport.waitDrawing(window(), () -> TestSupport.onTop(detail)
                && texts(detail).stream().anyMatch(v -> v.isShown() && "flying words".equals(v.getText().toString())), WAIT));
        RecommendCard post = session(lego);
        assertEquals(1, post.danmus.size());
        assertEquals("flying words", post.danmus.get(0).text);
        AtomicReference<Boolean> deleted = new AtomicReference<>();
        cn.fenbedex.talkmoment.danmu.DanmuMenuManager.getInstance().deleteDanmu(post.danmus.get(0), e -> deleted.set(true));
        assertTrue(TestSupport.waitUntil(() -> deleted.get() != null, WAIT));
        assertEquals(0, session(lego).danmus.size());
    }

    /** A video post's play link is extracted and kept in the media_data table. */
    @Test
    public void videoLinkExtractedAndCached() throws Exception {
        String video = "https://video.cdn.example/" + System.nanoTime() + ".mp4";
        long lego = userGroupPost("watch " + video)[1];
        String page = "https://web.example/lego/" + lego;
        cn.fenbedex.talkmoment.framework.media.MediaUrlCache.getInstance().findMedia(page, null, false, lego);
        assertTrue("cached", TestSupport.waitUntil(() -> {
            java.util.List<cn.fenbedex.talkmoment.framework.media.WaMediaDataEntity> rows =
                    cn.fenbedex.talkmoment.framework.media.WaMediaDataEntity.queryByUrl(page);
            return rows != null && !rows.isEmpty() && video.equals(rows.get(0).mVideoUrl);
        }, WAIT));
    }

    /** Search inside a group from its search panel: typing a word lists the group's post that has it. */
    @Test
    public void searchPostsInGroup() throws Exception {
        String word = "w" + Long.toString(System.nanoTime(), 36);
        userGroupPost("find me " + word);
        cn.fenbedex.talkmoment.TalkUiManager.getInstance().showView(
                new cn.fenbedex.talkmoment.chat.search.ChatSearchPanel(activity, lastGroup, false));
        assertTrue("search panel", TestSupport.waitUntil(() -> find(screen(), cn.fenbedex.talkmoment.chat.search.SearchBar.class) != null, WAIT));
        find(find(screen(), cn.fenbedex.talkmoment.chat.search.SearchBar.class), android.widget.EditText.class).setText(word);
        assertEquals(1, waitForListItems(cn.fenbedex.talkmoment.home.user.SearchPage.class));
    }

    /** The recommendation feed (opened from a group category's "see more") lists the newest posts. */
    @Test
    public void browseRecommendationFeed() throws Exception {
        long lego = userGroupPost("recommend " + System.nanoTime())[1];
        WaFansGroupPage.ClassifyGroup category = new WaFansGroupPage.ClassifyGroup();
        category.title = "推荐";
        category.groupCount = Integer.MIN_VALUE;   // no topic: the plain recommendation list
        cn.fenbedex.talkmoment.TalkUiManager.getInstance().showView(new FansGroupRankView(activity, category));
        assertTrue("my post recommended", TestSupport.waitUntil(() -> {
            cn.fenbedex.talkmoment.card_feature.recommend.recommendlist.WaRecommendView feed =
                    find(screen(), cn.fenbedex.talkmoment.card_feature.recommend.recommendlist.WaRecommendView.class);
            return feed != null && shows(feed.mChatListView, lego);
        }, WAIT));
    }

    /** The my-groups feed (home pager page, no opener in this shell) lists the post of the group I joined. */
    @Test
    public void browseMyGroupsFeed() throws Exception {
        long lego = userGroupPost("square " + System.nanoTime())[1];
        cn.fenbedex.talkmoment.card_feature.task.WaLikeView feed =
                new cn.fenbedex.talkmoment.card_feature.task.WaLikeView(activity, cn.fenbedex.talkmoment.card_feature.task.WaLikeView.MY_GROUP_URL);
        cn.fenbedex.talkmoment.TalkUiManager.getInstance().showView(feed);
        assertTrue("my group's post", TestSupport.waitUntil(() -> TestSupport.onTop(feed) && shows(find(feed, cn.fenbedex.talkmoment.group.WaGroupStreamListView.class), lego), WAIT));
    }

    /** Whether a post list holds the post. */
    static boolean shows(cn.fenbedex.talkmoment.group.WaGroupStreamListView list, long lego) {
        if (list == null) return false;
        for (int i = 0; i < list.getAdapter().size(); i++) {
            Object item = list.getAdapter().get(i);
            if (item instanceof cn.fenbedex.talkmoment.group.GroupCardData
                    && ((cn.fenbedex.talkmoment.group.GroupCardData) item).recommendData != null
                    && ((cn.fenbedex.talkmoment.group.GroupCardData) item).recommendData.cardId == lego) return true;
        }
        return false;
    }

    /** A post's attached file: its page names the publisher; 开始下载 hands the file to the system
     *  download manager, and once that reports it done the page offers to open it. */
    @Test
    public void downloadAttachedFile() throws Exception {
        int uid = login();
        AtomicReference<Integer> named = new AtomicReference<>();
        String name = "pub" + (System.nanoTime() % 100000);
        UserManager.getInstance().changeUserName(name, named::set);
        assertTrue(TestSupport.waitUntil(() -> named.get() != null, WAIT));
        String url = "https://image.cdn.example/files/" + System.nanoTime() + "/notes.txt";
        cn.fenbedex.talkmoment.home.user.ugc.UgcFile file = new cn.fenbedex.talkmoment.home.user.ugc.UgcFile(new JSONObject()
                .put("src", url).put("fileType", "txt").put("fileName", "notes" + System.nanoTime() + ".txt")
                .put("publisherUid", uid).put("size", 2048).put("uploadTime", System.currentTimeMillis()).toString());
        cn.fenbedex.talkmoment.home.user.ugc.FileItemView page = new cn.fenbedex.talkmoment.home.user.ugc.FileItemView(activity, file);
        cn.fenbedex.talkmoment.TalkUiManager.getInstance().showView(page);
        assertTrue("publisher", TestSupport.waitUntil(() -> TestSupport.onTop(page) && findText(page, "发布者：" + name) != null, WAIT));
        tap(findText(page, "开始下载"));
        assertNotNull(findText(page, "下载中..."));
        android.app.DownloadManager downloads = (android.app.DownloadManager) activity.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        org.robolectric.shadows.ShadowDownloadManager shadow = org.robolectric.Shadows.shadowOf(downloads);
        assertEquals(1, shadow.getRequestCount());
        assertEquals(url, org.robolectric.Shadows.shadowOf(shadow.getRequest(0)).getUri().toString());
        activity.sendBroadcast(new android.content.Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        assertTrue("open offered", TestSupport.waitUntil(() -> TestSupport.onTop(page) && findText(page, "用其他应用打开") != null, WAIT));
    }

    /** A download of a post's attached file that the download manager reports failed offers 开始下载 again, not 用其他应用打开. */
    @Test
    public void failedDownloadOffersDownloadAgain() throws Exception {
        int uid = login();
        cn.fenbedex.talkmoment.home.user.ugc.UgcFile file = new cn.fenbedex.talkmoment.home.user.ugc.UgcFile(new JSONObject()
                .put("src", "https://image.cdn.example/files/" + System.nanoTime() + "/gone.txt").put("fileType", "txt")
                .put("fileName", "gone" + System.nanoTime() + ".txt").put("publisherUid", uid).put("size", 2048)
                .put("uploadTime", System.currentTimeMillis()).toString());
        cn.fenbedex.talkmoment.home.user.ugc.FileItemView page = new cn.fenbedex.talkmoment.home.user.ugc.FileItemView(activity, file);
        cn.fenbedex.talkmoment.TalkUiManager.getInstance().showView(page);
        assertTrue("file page on top", TestSupport.waitUntil(() -> TestSupport.onTop(page) && findText(page, "开始下载") != null, WAIT));
        tap(findText(page, "开始下载"));
        assertNotNull(findText(page, "下载中..."));
        android.app.DownloadManager downloads = (android.app.DownloadManager) activity.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        org.robolectric.shadows.ShadowDownloadManager shadow = org.robolectric.Shadows.shadowOf(downloads);
        org.robolectric.Shadows.shadowOf(shadow.getRequest(0)).setStatus(android.app.DownloadManager.STATUS_FAILED);
        activity.sendBroadcast(new android.content.Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        assertTrue("download offered again", TestSupport.waitUntil(() -> TestSupport.onTop(page) && findText(page, "开始下载") != null, WAIT));
        assertTrue(findText(page, "用其他应用打开") == null);
    }

    /** A link opens the in-app web page; the page's JS bridge gets the uid back and opens a post. */
    @Test
    public void webPageAndJsBridge() throws Exception {
        long[] up = userGroupPost("web " + System.nanoTime());
        String url = "https://web.example/groupworld/index.html?lego=" + up[1];
        cn.fenbedex.talkmoment.TalkUiManager.getInstance().openByType(activity, "url", url);
        assertTrue("web page", TestSupport.waitUntil(() -> find(screen(), cn.fenbedex.talkmoment.framework.webview.WebViewContainer.class) != null, WAIT));
        android.webkit.WebView web = find(find(screen(), cn.fenbedex.talkmoment.framework.webview.WebViewContainer.class), android.webkit.WebView.class);
        org.robolectric.shadows.ShadowWebView shadow = org.robolectric.Shadows.shadowOf(web);
        assertEquals(url, shadow.getLastLoadedUrl());
        cn.fenbedex.talkmoment.framework.webview.WebViewContainer bridge =
                (cn.fenbedex.talkmoment.framework.webview.WebViewContainer) shadow.getJavascriptInterface("wa_interface");
        bridge.onJsEvent("get_uid", "{\"token\":\"7\",\"callback\":\"onUid\"}");
        assertTrue("uid handed back", TestSupport.waitUntil(() -> ("javascript:onUid(7, " + up[0] + ")").equals(shadow.getLastLoadedUrl()), WAIT));
        int pages = all(screen(), cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationDetailView.class).size();
        bridge.onJsEvent("open_lego", String.valueOf(up[1]));
        assertTrue("post opened", TestSupport.waitUntil(() -> all(screen(),
                cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationDetailView.class).size() > pages, WAIT));
    }

    /** Tapping the second image of a post shows the images full screen, on the second one. */
    @Test
    public void imagesFullScreen() throws Exception {
        login();
        ArrayList<String> images = new ArrayList<>(Arrays.asList("https://image.cdn.example/a.jpg", "https://image.cdn.example/b.jpg"));
        unnamed.ShareManager.getInstance().showImageList(images, 1);
        assertTrue("full screen", TestSupport.waitUntil(() -> find(screen(), unnamed.ImageDetailView.class) != null, WAIT));
        unnamed.PhotoGalleryPager pager = find(screen(), unnamed.ImageDetailView.class).getDetailContentView();
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // the server has no such image: once its load fails, the shown page's spinner stops
        View page = (View) cn.fenbedex.talkmoment.home.user.ugc.CreateJobsTest.<java.util.List<?>>field(pager, "items").get(1);
        View spinner = cn.fenbedex.talkmoment.home.user.ugc.CreateJobsTest.field(page, "loadingView");
        assertTrue("spinner stopped", TestSupport.waitDrawing(screen(), () -> page.isShown() && spinner.getVisibility() != View.VISIBLE, WAIT));
    }
}
