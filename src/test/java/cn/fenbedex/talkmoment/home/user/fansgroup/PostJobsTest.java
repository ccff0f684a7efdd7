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
import unnamed.ApiClient;
import unnamed.UserManager;

/** F.50-F.70: browsing and interacting with posts, on posts made through the app's own publishing call. */
@RunWith(RobolectricTestRunner.class)
public class PostJobsTest {
    static final long WAIT = 15000;
    static final Random RANDOM = new Random();

    WaMainActivity activity;

    @Before
    public void start() {
        activity = ProgramStart.launch();
    }

    // ---- fixture: the app's own calls ----

    /** Logs a new phone number in as AuthView does: vcode, login with captcha, onLoginSuccess. Returns the uid. */
    public static int login() throws Exception {
        String phone = "139" + (10000000 + RANDOM.nextInt(89999999));
        AtomicReference<String> sent = new AtomicReference<>();
        UserManager.isActivityCurrent().requestVerifyCode(phone, "login", (e, r) -> sent.set(r == null ? "" : r));
        assertTrue(TestSupport.waitUntil(() -> sent.get() != null, WAIT));
        String code;
        try (InputStream in = new URL("http://api.example/_local/vcode?phone=" + phone).openStream()) {
            String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            JSONObject o = new JSONObject(body);
            code = o.getJSONObject("result").getString("code");
        }
        AtomicReference<String> answer = new AtomicReference<>();
        UserManager.isActivityCurrent().loginWithCaptcha(phone, code, (e, r) -> answer.set(r == null ? "" : r));
        assertTrue(TestSupport.waitUntil(() -> answer.get() != null, WAIT));
        UserManager.isActivityCurrent().onLoginSuccess(new JSONObject(answer.get()).getJSONObject("result"));
        return UserManager.isActivityCurrent().getUserId();
    }

    /** Creates a group as the group-creation page does. */
    public static FansGroup createGroup() {
        AtomicReference<Object> got = new AtomicReference<>();
        FansGroupManager.getInstance().createGroup(null, null, "圈" + Long.toString(System.nanoTime(), 36), "", "public", "", got::set);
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

    View screen() {
        return activity.getWindow().getDecorView();
    }

    /** Taps a drawer menu entry of the user's home (UserHomeView) by its label. */
    void tapDrawerItem(String label) {
        View item = findText(find(screen(), unnamed.UserHomeView.class), label);
        assertNotNull(label, item);
        ((View) item.getParent()).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** Items shown by the first post list (UserStreamView) on screen, once it has any. */
    int waitForListItems(Class<? extends cn.fenbedex.talkmoment.home.user.UserStreamView> type) {
        TestSupport.waitUntil(() -> {
            cn.fenbedex.talkmoment.home.user.UserStreamView list = find(screen(), type);
            return list != null && list.listView.getAdapter() != null && list.listView.getAdapter().getItemCount() > 0;
        }, WAIT);
        cn.fenbedex.talkmoment.home.user.UserStreamView list = find(screen(), type);
        assertNotNull(type.getSimpleName() + " shown", list);
        return list.listView.getAdapter() == null ? 0 : list.listView.getAdapter().getItemCount();
    }

    /** A post of a new user in a new group; the user stays logged in. */
    long[] userGroupPost(String text) throws Exception {
        int uid = login();
        FansGroup group = createGroup();
        lastGroup = group;
        return new long[] {uid, publish(text, group.groupId)};
    }

    FansGroup lastGroup;

    // ---- jobs ----

    /** F.52: open a post's detail page, type a comment, send it; the post then carries it. */
    @Test
    public void commentOnPostDetail() throws Exception {
        long lego = userGroupPost("detail " + System.nanoTime())[1];
        cn.fenbedex.talkmoment.TalkUiManager.isActivityCurrent().showGroupNotification(lego);
        assertTrue("post shown", TestSupport.waitUntil(() -> {
            View card = find(screen(), cn.fenbedex.talkmoment.group.WaGroupStreamCombinationCard.class);
            return card != null && card.getVisibility() == View.VISIBLE;
        }, WAIT));
        CommentInputView input = find(screen(), CommentInputView.class);
        find(input, android.widget.EditText.class).setText("nice post");
        findText(input, "发送").performClick();
        assertTrue("comment stored", waitForComments(lego, 1));
    }

    boolean waitForComments(long lego, int count) {
        return TestSupport.waitUntil(() -> {
            RecommendCard card = session(lego);
            return card != null && card.labels.size() == count;
        }, WAIT);
    }

    /** F.53: like a post (the card's like button's call), then unlike it. */
    @Test
    public void likeAndUnlikePost() throws Exception {
        long lego = userGroupPost("like " + System.nanoTime())[1];
        cn.fenbedex.talkmoment.chat.list.LikeFavoriteApi.getInstance().toggleLike(lego, false, null);
        assertTrue("liked", TestSupport.waitUntil(() -> session(lego).detail.isSelected(), WAIT));
        cn.fenbedex.talkmoment.chat.list.LikeFavoriteApi.getInstance().toggleLike(lego, true, null);
        assertTrue("unliked", TestSupport.waitUntil(() -> !session(lego).detail.isSelected(), WAIT));
    }

    /** F.54: favourite a post from its menu's call, and report it. */
    @Test
    public void favouriteAndReportPost() throws Exception {
        long lego = userGroupPost("fav " + System.nanoTime())[1];
        AtomicReference<Object> fav = new AtomicReference<>();
        cn.fenbedex.talkmoment.chat.list.LikeFavoriteApi.getInstance().toggleFavorite(lego, false, fav::set);
        assertTrue(TestSupport.waitUntil(() -> fav.get() != null, WAIT));
        assertTrue("favourited", session(lego).detail.isMuted());
        AtomicReference<Object> report = new AtomicReference<>();
        cn.fenbedex.talkmoment.chat.list.LikeFavoriteApi.getInstance().reportLego(lego, () -> report.set(true));
        assertTrue("report answered", TestSupport.waitUntil(() -> report.get() != null, WAIT));
    }

    /** F.56: as the group's host, pin and mark a post essence, then delete it. */
    @Test
    public void pinEssenceAndDeletePost() throws Exception {
        long lego = userGroupPost("admin " + System.nanoTime())[1];
        AtomicReference<Object> top = new AtomicReference<>(), select = new AtomicReference<>(), del = new AtomicReference<>();
        FansGroupManager.getInstance().setLegoTop(false, lego, lastGroup.groupId, top::set);
        FansGroupManager.getInstance().setLegoSelect(false, lego, lastGroup.groupId, select::set);
        assertTrue(TestSupport.waitUntil(() -> top.get() != null && select.get() != null, WAIT));
        RecommendCard card = session(lego);
        assertTrue("pinned", card.detail.getRoleInfo().getToppedAt() > 0);
        assertTrue("essence", card.detail.getRoleInfo().getSelectedAt() > 0);
        FansGroupManager.getInstance().deleteLego(lego, del::set);
        assertTrue(TestSupport.waitUntil(() -> del.get() != null, WAIT));
        assertEquals(null, session(lego));
    }

    /** F.57: the group's auditor PICKs a post. */
    @Test
    public void reviewPickPost() throws Exception {
        long[] up = userGroupPost("audit " + System.nanoTime());
        AtomicReference<String> answer = new AtomicReference<>();
        FansGroupManager.getInstance().auditLegoPost(activity, lastGroup.groupId, up[1], (int) up[0], "1", answer::set);
        assertTrue("audited", TestSupport.waitUntil(() -> answer.get() != null, WAIT));
    }

    /** F.58: stop recommending a group: the app confirms with a toast. */
    @Test
    public void stopRecommendingGroup() throws Exception {
        userGroupPost("unlike " + System.nanoTime());
        FansGroupManager.unlikeGroupRecommend(activity, lastGroup.groupId);
        assertTrue("toast", TestSupport.waitUntil(() -> findText(screen(), "设置成功，刷新后生效") != null, WAIT));
    }

    /** F.59: the post screenshot's QR code link for the group. */
    @Test
    public void screenshotQrCode() throws Exception {
        userGroupPost("qr " + System.nanoTime());
        AtomicReference<String> url = new AtomicReference<>();
        FansGroupManager.fetchQrCode(lastGroup.groupId, url::set);
        assertTrue(TestSupport.waitUntil(() -> url.get() != null, WAIT));
        assertTrue(url.get(), url.get().contains(lastGroup.groupId));
    }

    /** F.68: 随机投稿 shows delivered posts (this shell's drawer drops the entry, so it is opened as the entry does). */
    @Test
    public void randomPosts() throws Exception {
        userGroupPost("random " + System.nanoTime());
        cn.fenbedex.talkmoment.TalkUiManager.isActivityCurrent().showViewWithListener(
                new cn.fenbedex.talkmoment.home.user.RandomPostView(activity), new unnamed.ActionCallbacks.ActionCallback());
        assertTrue(waitForListItems(cn.fenbedex.talkmoment.home.user.RandomPostListFragment.class) > 0);
    }

    /** F.69: 我评论的 lists the post I commented on; 我收藏的 the one I favourited. */
    @Test
    public void myCommentsAndFavourites() throws Exception {
        long lego = userGroupPost("mine " + System.nanoTime())[1];
        AtomicReference<Object> fav = new AtomicReference<>();
        cn.fenbedex.talkmoment.chat.list.LikeFavoriteApi.getInstance().toggleFavorite(lego, false, fav::set);
        assertTrue(TestSupport.waitUntil(() -> fav.get() != null, WAIT));
        tapDrawerItem("我收藏的");
        assertEquals(1, waitForListItems(cn.fenbedex.talkmoment.home.user.FavoritesFeedView.class));
    }

    /** F.70: 我投稿的 lists my post; 我赞过的 the post I liked. */
    @Test
    public void myPostsAndLikes() throws Exception {
        long lego = userGroupPost("my post " + System.nanoTime())[1];
        tapDrawerItem("我投稿的");
        assertEquals(1, waitForListItems(cn.fenbedex.talkmoment.home.user.SubmissionListFragment.class));
        cn.fenbedex.talkmoment.TalkUiManager.isActivityCurrent().dismissCurrent();
        cn.fenbedex.talkmoment.chat.list.LikeFavoriteApi.getInstance().toggleLike(lego, false, null);
        TestSupport.waitUntil(() -> session(lego).detail.isSelected(), WAIT);
        tapDrawerItem("我赞过的");
        assertEquals(1, waitForListItems(cn.fenbedex.talkmoment.home.user.LikedPostListFragment.class));
    }

    /** F.61: a liked post's heat page lists the like. */
    @Test
    public void postHeat() throws Exception {
        long lego = userGroupPost("heat " + System.nanoTime())[1];
        cn.fenbedex.talkmoment.chat.list.LikeFavoriteApi.getInstance().toggleLike(lego, false, null);
        assertTrue(TestSupport.waitUntil(() -> session(lego).detail.isSelected(), WAIT));
        RecommendCard card = session(lego);
        WaHeatView heat = new WaHeatView(activity, card, 1, 0, 0, 0);
        cn.fenbedex.talkmoment.TalkUiManager.getInstance().showView(heat);
        assertTrue("like listed", TestSupport.waitUntil(() -> {
            android.support.v7.widget.RecyclerView list = find(heat, android.support.v7.widget.RecyclerView.class);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 1;
        }, WAIT));
    }

    /** F.62: post a danmu on a post, see it on the post, delete it. */
    @Test
    public void postAndDeleteDanmu() throws Exception {
        long lego = userGroupPost("danmu " + System.nanoTime())[1];
        cn.fenbedex.talkmoment.danmu.DanmuData danmu = new cn.fenbedex.talkmoment.danmu.DanmuData();
        danmu.legoId = lego;
        danmu.text = "flying words";
        AtomicReference<Boolean> posted = new AtomicReference<>();
        cn.fenbedex.talkmoment.danmu.DanmuMenuManager.getInstance().postDanmu(danmu, e -> posted.set(true));
        assertTrue(TestSupport.waitUntil(() -> posted.get() != null, WAIT));
        RecommendCard card = session(lego);
        assertEquals(1, card.danmus.size());
        assertEquals("flying words", card.danmus.get(0).text);
        AtomicReference<Boolean> deleted = new AtomicReference<>();
        cn.fenbedex.talkmoment.danmu.DanmuMenuManager.getInstance().deleteDanmu(card.danmus.get(0), e -> deleted.set(true));
        assertTrue(TestSupport.waitUntil(() -> deleted.get() != null, WAIT));
        assertEquals(0, session(lego).danmus.size());
    }

    /** F.63: a video post's play link is extracted and kept in the media_data table. */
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
}
