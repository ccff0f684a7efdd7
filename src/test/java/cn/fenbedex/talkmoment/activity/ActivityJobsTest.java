package cn.fenbedex.talkmoment.activity;

import static cn.fenbedex.talkmoment.home.user.ugc.CreateJobsTest.WAIT;
import static cn.fenbedex.talkmoment.home.user.ugc.CreateJobsTest.createGroup;
import static cn.fenbedex.talkmoment.home.user.ugc.CreateJobsTest.field;
import static cn.fenbedex.talkmoment.home.user.ugc.CreateJobsTest.find;
import static cn.fenbedex.talkmoment.home.user.ugc.CreateJobsTest.findText;
import static cn.fenbedex.talkmoment.home.user.ugc.CreateJobsTest.findTextContaining;
import static cn.fenbedex.talkmoment.home.user.ugc.CreateJobsTest.pass;
import static cn.fenbedex.talkmoment.home.user.ugc.CreateJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import cn.fenbedex.talkmoment.ProgramStart;
import cn.fenbedex.talkmoment.TestSupport;
import cn.fenbedex.talkmoment.VoteWebView;
import cn.fenbedex.talkmoment.WaMainActivity;
import cn.fenbedex.talkmoment.activity.detail.ActivityDetailView;
import cn.fenbedex.talkmoment.activity.detail.PrizePoolBannerView;
import cn.fenbedex.talkmoment.activity.detail.RankFirstDialog;
import cn.fenbedex.talkmoment.activity.detail.RankItemView;
import cn.fenbedex.talkmoment.activity.detail.WaRankModel;
import cn.fenbedex.talkmoment.activity.theme_select.ThemeSelectView;
import cn.fenbedex.talkmoment.activity.vote.WaVotePublishView;
import cn.fenbedex.talkmoment.activity.vote.WaVoteModel;
import cn.fenbedex.talkmoment.activity.vote.WaVoteStyleSelectView;
import cn.fenbedex.talkmoment.group.combination.activity.WaGroupStreamCombinationActivityCard;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.GroupJobsTest;
import cn.fenbedex.talkmoment.home.user.profile.UserJobsTest.Account;
import cn.fenbedex.talkmoment.home.user.ugc.CreateJobsTest;
import cn.fenbedex.talkmoment.home.user.ugc.WaEditUGCView;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Activities and votes, published from the post editor's tools box. */
@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {
    static final Random RANDOM = new Random();

    WaMainActivity activity;

    @Before
    public void start() {
        activity = ProgramStart.launch();
        CreateJobsTest.freshClock();
    }

    View screen() {
        return activity.getWindow().getDecorView();
    }

    /** A new user logs in from the start-up prompt (注册/登录, a code by SMS), on the device's own account. */
    int login() {
        unnamed.AccountJobsTest.logInWithSmsCode(activity, unnamed.AccountJobsTest.newPhone());
        return unnamed.UserManager.getInstance().getUserId();
    }

    static void editTexts(View root, ArrayList<EditText> out) {
        if (root instanceof EditText) out.add((EditText) root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) editTexts(g.getChildAt(i), out);
        }
    }

    static ArrayList<EditText> editTexts(View root) {
        ArrayList<EditText> out = new ArrayList<>();
        editTexts(root, out);
        return out;
    }

    /** Opens the post editor of the group and taps a tool of its tools box (百宝箱). */
    void tool(FansGroup group, String name) {
        new cn.fenbedex.talkmoment.home.user.ugc.UgcEntryPanel(activity, group, false).show();
        pass(screen(), 400);
        ((View) findText(TestSupport.top(), "百宝箱").getParent()).performClick();
        pass(screen(), 1200);
        View item = findText(TestSupport.top(), name);
        assertNotNull(name, item);
        item.performClick();
        pass(screen(), 600);
    }

    /** Fills the editor's activity form (活动) with a theme and sends it; the new activity as the editor's card holds it. */
    WaActivityModel publishActivity(FansGroup group) {
        tool(group, "活动");
        PublishView form = find(TestSupport.top(), PublishView.class);
        assertNotNull("activity form shown", form);
        editTexts(form).get(0).setText("活动 " + RANDOM.nextInt());
        ((View) field(field(form, "formView"), "submitButton")).performClick();
        assertTrue("form closed", waitFor(screen(), () -> find(screen(), PublishView.class) == null));
        WaEditUGCView editor = find(TestSupport.top(), WaEditUGCView.class);
        assertNotNull("the editor on top", editor);
        View card = findClass(editor, "WaActivityEditArea");
        assertNotNull("activity card", card);
        return superField(card, "mActivityModel");
    }

    static View findClass(View root, String simpleName) {
        if (root.getClass().getSimpleName().equals(simpleName)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = findClass(g.getChildAt(i), simpleName);
                if (v != null) return v;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T> T superField(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getSuperclass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The activity form sends the theme to the server; the editor then holds the activity card with the server's id. */
    @Test
    public void publishActivity() throws Exception {
        login();
        assertTrue(publishActivity(createGroup()).mId > 0);
    }

    /** The form's template entry lists the theme templates the server offers (the themes of activities). */
    @Test
    public void themeTemplates() throws Exception {
        login();
        FansGroup group = createGroup();
        publishActivity(group);
        tool(group, "活动");
        PublishView form = find(TestSupport.top(), PublishView.class);
        ((View) field(field(form, "formView"), "templateEntry")).performClick();
        pass(screen(), 600);
        ThemeSelectView templates = find(TestSupport.top(), ThemeSelectView.class);
        assertNotNull("templates shown", templates);
        assertTrue("templates listed", waitFor(screen(), () -> !((cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter) field(templates, "adapter")).isEmpty()));
    }

    /** The vote form (投票) with a topic and two options is sent; the editor holds the vote card with the server's id.
     *  The picture picked for the topic shows in its picker; the type changed to 多选 and back to 单选 (投票类型) is stored as
     *  a single-choice vote. */
    @Test
    public void publishVote() throws Exception {
        login();
        WaVotePublishView form = voteForm(createGroup());
        ImagePickView cover = find(form, ImagePickView.class);   // the topic's picture (可上传一张与投票主题相关的图片)
        android.graphics.drawable.Drawable blank = cover.getDrawable();
        Shadows.shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        cover.performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("picker started", pick);
        cn.fenbedex.talkmoment.home.user.ProfileJobsTest.choosePicture(
                org.robolectric.Robolectric.buildActivity(cn.fenbedex.talkmoment.WaPictureSelectActivity.class, pick.intent).setup().get());
        assertTrue("uploaded", waitFor(screen(), () -> cover.getUrl() != null));
        assertTrue("the picture shows in its picker", waitFor(screen(), () -> cover.isShown()
                && cover.getDrawable() instanceof android.graphics.drawable.BitmapDrawable && cover.getDrawable() != blank));
        voteType(form, "多选， 最多2项");
        voteType(form, "单选");
        WaVoteModel vote = sendVote(form);
        assertTrue(vote.mId > 0);
        AtomicReference<String> stored = new AtomicReference<>();
        unnamed.ApiClient.get("https://backend.groups.example/group/vote/get/by/id?id=" + vote.mId, (e, r) -> stored.set(String.valueOf(r)));
        assertTrue(TestSupport.waitUntil(() -> stored.get() != null, WAIT));
        org.json.JSONObject record = unnamed.ClickGuard.parseObject(stored.get());
        assertTrue("single choice on the server: " + record, record.getBoolean("single"));
        assertEquals(1, record.getInt("max_choice"));
    }

    /** Taps the form's 投票类型 row and picks the type in the list it opens on top. */
    void voteType(WaVotePublishView form, String type) {
        ((View) field(field(field(form, "editView"), "endTimeView"), "typeRow")).performClick();
        assertTrue("types on top", TestSupport.waitDrawing(screen(), () -> TestSupport.onTop(WaVoteStyleSelectView.class)
                && TestSupport.inPlace(find(TestSupport.top(), WaVoteStyleSelectView.class)) && findText(TestSupport.top(), type) != null, WAIT));
        ((View) findText(TestSupport.top(), type).getParent()).performClick();
        assertTrue("back on the form", TestSupport.waitDrawing(screen(), () -> TestSupport.onTop(form) && TestSupport.inPlace(form), WAIT));
        assertNotNull(findText(form, type));
    }

    WaVoteModel publishVote(FansGroup group) {
        return sendVote(voteForm(group));
    }

    /** Opens the vote form (投票) and fills in a topic and two options. */
    WaVotePublishView voteForm(FansGroup group) {
        tool(group, "投票");
        WaVotePublishView form = find(TestSupport.top(), WaVotePublishView.class);
        assertNotNull("vote form shown", form);
        ArrayList<EditText> fields = editTexts(form);
        assertTrue("topic and options: " + fields.size(), fields.size() >= 3);
        fields.get(0).setText("投票 " + RANDOM.nextInt());
        fields.get(1).setText("甲");
        fields.get(2).setText("乙");
        return form;
    }

    /** Sends the vote form (发起); the editor then holds the vote card. */
    WaVoteModel sendVote(WaVotePublishView form) {
        ((View) field(field(form, "editView"), "submitButton")).performClick();
        assertTrue("form closed", waitFor(screen(), () -> find(screen(), WaVotePublishView.class) == null));
        WaEditUGCView editor = find(TestSupport.top(), WaEditUGCView.class);
        assertNotNull("the editor on top", editor);
        View card = findClass(editor, "WaVoteEditArea");
        assertNotNull("vote card", card);
        return superField(card, "mVoteModel");
    }

    /** The activity posted in a group shows as a card there; the card opens its page on top, which reads 活动进行中
     *  (the status follows the activity's times); 发帖参加 posts into it, and the ranking lists the post. */
    @Test
    public void joinActivityAndRanking() throws Exception {
        login();
        FansGroup group = createGroup();
        WaActivityModel model = publishActivity(group);
        WaEditUGCView post = find(TestSupport.top(), WaEditUGCView.class);
        pass(screen(), 600);
        ((View) field(post, "sendButton")).performClick();
        assertTrue("posted", waitFor(screen(), () -> find(screen(), WaEditUGCView.class) == null));
        FansGroupManager.getInstance().openGroupByIdDefault(activity, group.groupId);
        assertTrue("activity card", waitFor(screen(), () -> find(TestSupport.top(), WaGroupStreamCombinationActivityCard.class) != null));
        pass(screen(), 600);
        ((View) superField(find(TestSupport.top(), WaGroupStreamCombinationActivityCard.class), "mActionBtn")).performClick();
        assertTrue("activity page on top", waitFor(screen(), () -> TestSupport.onTop(ActivityDetailView.class)));
        ActivityDetailView page = find(TestSupport.top(), ActivityDetailView.class);
        assertNotNull(findText(page, "活动进行中"));
        pass(screen(), 600);
        ((View) field(page, "actionButton")).performClick();
        pass(screen(), 600);
        WaEditUGCView editor = find(TestSupport.top(), WaEditUGCView.class);
        assertNotNull("the editor on top", editor);
        find(editor, WaEditUGCView.TextArea.class).editText.setText("参加 " + RANDOM.nextInt());
        pass(screen(), 600);
        ((View) field(editor, "sendButton")).performClick();
        assertTrue("sent", waitFor(screen(), () -> (int) field(editor, "submitState") == 2));
        AtomicReference<ArrayList<WaRankModel>> rank = new AtomicReference<>();
        FansGroupManager.fetchVoteRank(String.valueOf(model.mId), rank::set);
        assertTrue(TestSupport.waitUntil(() -> rank.get() != null, WAIT));
        assertEquals(1, rank.get().size());
    }

    /** When a game has ended its page on top reads 比赛已结束 and shows the ranking, most likes first; the top-ranked
     *  user claims the first prize (恭喜你) and the server pays the award to them, once. The game, its times in the past, is sent
     *  as the activity form sends it; another user enters it and likes this user's entry on the server. Each of the two
     *  entrants adds 20 beans to the prize pool (每多一个人参加，奖金池增加20聊豆): its banner and the prize read 40. */
    @Test
    public void claimFirstPrizeOfEndedGame() throws Exception {
        Account other = Account.register("乙");
        login();
        String group = createGroup().groupId;
        WaActivityModel game = new WaActivityModel();
        long day = 86400000L, now = System.currentTimeMillis();
        game.mActivityType = "game";
        game.mContent = "比赛 " + RANDOM.nextInt();
        game.mGroup = group;
        game.mStartTime = now - 3 * day;
        game.mDeadLine = now - 2 * day;
        game.mEndTime = now - day;
        AtomicReference<String> published = new AtomicReference<>();
        unnamed.ApiClient.post("https://chatbot.api.service.example/group/activity/post", game.getPublishString(), (e, r) -> published.set(String.valueOf(r)));
        assertTrue(TestSupport.waitUntil(() -> published.get() != null, WAIT));
        int id = unnamed.ClickGuard.parseObject(published.get()).getJSONObject("group_activity").getInt("id");
        other.call("/group/activity/attend", "activity_id=" + id + "&group=" + group + "&R=second");
        int me = CreateJobsTest.login();
        AtomicReference<Boolean> attended = new AtomicReference<>();
        FansGroupManager.getInstance().attendActivity(group, id, "first", (e, done) -> attended.set(done));
        assertTrue(TestSupport.waitUntil(() -> attended.get() != null, WAIT));
        org.json.JSONArray ranking = other.call("/group/activity/get/by/id", "id=" + id).getJSONArray("ranking");
        for (int i = 0; i < ranking.length(); i++) {
            if (ranking.getJSONObject(i).getInt("uid") == me) other.call("/like_center/user/like/post", "lego_id=" + ranking.getJSONObject(i).getLong("lego_id"));
        }
        int beans = beans(other, me);
        GroupJobsTest.activity = activity;
        GroupJobsTest.restartAsAsked();   // the log-in to another account asks for a restart
        activity = GroupJobsTest.activity;
        FansGroupManager.openActivityById(activity, id);
        assertTrue("first prize on top", waitFor(screen(), () -> TestSupport.onTop(RankFirstDialog.class)));
        assertNotNull(findTextContaining(TestSupport.top(), "荣获第一名, 赢得奖励 40 聊豆"));
        find(TestSupport.top(), RankFirstDialog.class).getActionButton().performClick();   // 领取
        assertTrue("the game's page on top", waitFor(screen(), () -> TestSupport.onTop(ActivityDetailView.class)));
        ActivityDetailView page = find(TestSupport.top(), ActivityDetailView.class);
        assertNotNull(findText(page, "比赛已结束"));
        assertEquals(me, ((WaRankModel) field(find(page, RankItemView.class), "model")).mUid);
        assertNotNull("prize pool banner", findText(find(page, PrizePoolBannerView.class), "40"));
        assertTrue("award paid", TestSupport.waitUntil(() -> beans(other, me) == beans + 40, WAIT));
        assertEquals(me, other.call("/group/activity/get/by/id", "id=" + id).getInt("rewarded"));
        activity.onBackPressed();
        FansGroupManager.openActivityById(activity, id);   // the page again: its claim is refused, no prize shows
        assertTrue("the game's page on top again", waitFor(screen(), () -> TestSupport.onTop(ActivityDetailView.class)
                && find(TestSupport.top(), ActivityDetailView.class) != page && find(TestSupport.top(), RankItemView.class) != null));
        assertFalse("no second prize", TestSupport.waitUntil(() -> TestSupport.onTop(RankFirstDialog.class), 2000));
        assertEquals("paid once", beans + 40, beans(other, me));
    }

    static int beans(Account reader, int uid) {
        try {
            return reader.call("/user/app/get/user/by/uid", "uid=" + uid).getJSONObject("beans").getInt("total_bean");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A vote opens (by id) as its web page for this user, with its share button over the page. */
    @Test
    public void openVote() throws Exception {
        int uid = login();
        WaVoteModel vote = publishVote(createGroup());
        FansGroupManager.openVoteDetail(activity, String.valueOf(vote.mId));
        assertTrue("vote page", waitFor(screen(), () -> find(TestSupport.top(), VoteWebView.class) != null));
        VoteWebView page = find(TestSupport.top(), VoteWebView.class);
        android.webkit.WebView web = find(page, android.webkit.WebView.class);
        assertEquals("https://app.example/group/vote.html?id=" + vote.mId + "&uid=" + uid, Shadows.shadowOf(web).getLastLoadedUrl());
        assertTrue("page in place", TestSupport.waitDrawing(screen(), () -> TestSupport.inPlace(page), WAIT));
        assertTrue("share button shown", ((View) field(field(page, "shareBar"), "shareButton")).isShown());
    }
}
