package cn.fenbedex.talkmoment.framework.share;

import static cn.fenbedex.talkmoment.home.user.fansgroup.PostJobsTest.find;
import static cn.fenbedex.talkmoment.home.user.fansgroup.PostJobsTest.findText;
import static cn.fenbedex.talkmoment.home.user.fansgroup.PostJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import cn.fenbedex.talkmoment.ProgramStart;
import cn.fenbedex.talkmoment.TestSupport;
import cn.fenbedex.talkmoment.WaMainActivity;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.group.GroupCombinationView;
import cn.fenbedex.talkmoment.framework.share.auto.weibo.WaWbShareActivity;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.PostJobsTest;
import cn.fenbedex.talkmoment.home.user.ugc.CreateJobsTest;
import cn.fenbedex.talkmoment.home.user.ugc.WaShareToGroupView;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import unnamed.AccountJobsTest;
import unnamed.DebugSettings;
import unnamed.WeiboShareHelper;

/** K.110-K.113: sharing posts, up to the stand-ins' answers. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {
    static final long WAIT = 15000;
    WaMainActivity activity;

    @Before
    public void start() {
        activity = ProgramStart.launch();
    }

    View screen() {
        return activity.getWindow().getDecorView();
    }

    RecommendCard postOfNewUser(String text) throws Exception {
        PostJobsTest.login();
        FansGroup group = PostJobsTest.createGroup();
        return PostJobsTest.session(PostJobsTest.publish(text, group.groupId));
    }

    /** K.110: sharing a post offers forward-to-chat and the system share (no WeChat/QQ/Weibo app here);
     *  the system share carries the post's link. */
    @Test
    public void sharePostToSystemChooser() throws Exception {
        RecommendCard card = postOfNewUser("share " + System.nanoTime());
        FansGroupManager.getInstance().shareCard(card);
        assertTrue("share sheet", TestSupport.waitUntil(() -> find(screen(), ShareDialog.class) != null, WAIT));
        ShareDialog sheet = find(screen(), ShareDialog.class);
        for (ShareMenuItem item : sheet.getShareItems()) {
            assertTrue(item.getTitle(), item.getId() != 3 && item.getId() != 8 && item.getId() != 1);
        }
        ShareMenuItem more = null;
        for (ShareMenuItem item : sheet.getShareItems()) if (item.getId() == 0) more = item;
        assertNotNull(more);
        tap(more);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(ShareManager2.getInstance().shareContent, send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(ShareManager2.getInstance().shareUrl, ShareManager2.getInstance().shareUrl.contains("lego=" + card.cardId));
    }

    /** K.111: forward a post into my other group (转圈): the card's forward button opens the sheet; tap the group, send;
     *  the group then has the original post, and the original counts the forward. */
    @Test
    public void forwardPostIntoMyGroup() throws Exception {
        AccountJobsTest.logInWithSmsCode(activity, AccountJobsTest.newPhone());
        FansGroup from = PostJobsTest.createGroup(), mine = PostJobsTest.createGroup();
        String text = "forward " + System.nanoTime();
        long lego = PostJobsTest.publish(text, from.groupId);
        tap(find(openPost(activity, lego), GroupCombinationView.ActionBar.class).transferButton);
        assertTrue("sheet on top", TestSupport.waitUntil(() -> TestSupport.onTop(WaShareToGroupView.class) && findText(TestSupport.top(), mine.name) != null, WAIT));
        WaShareToGroupView view = find(TestSupport.top(), WaShareToGroupView.class);
        Object sheet = CreateJobsTest.field(view, "contentView");
        tap((View) findText(view, mine.name).getParent());
        java.util.List<FansGroup> picked = CreateJobsTest.field(sheet, "selectedGroups");   // with my own groups, picked at the start
        assertTrue(picked.stream().anyMatch(g -> g.groupId.equals(mine.groupId)));
        int count = picked.size();
        View send = CreateJobsTest.field(sheet, "sendButton");
        assertTrue("send is on", send.isEnabled());
        tap(send);
        assertTrue("forwarded", TestSupport.waitUntil(() -> findText(screen(), "转帖成功") != null, WAIT));
        AtomicReference<java.util.List<RecommendCard>> posts = new AtomicReference<>();
        cn.fenbedex.talkmoment.home.user.SessionApi.getInstance().getGroupSessions(mine.groupId, 0, new cn.fenbedex.talkmoment.home.user.SessionApi.SessionListCallback() {
            public void onSuccess(java.util.ArrayList<RecommendCard> cards, long endTime) { posts.set(cards); }
            public void onError(String msg) { posts.set(new java.util.ArrayList<>()); }
        });
        assertTrue(TestSupport.waitUntil(() -> posts.get() != null, WAIT));
        assertEquals(1, posts.get().size());
        assertEquals(text, posts.get().get(0).message.text);
        assertEquals(count, PostJobsTest.session(lego).detail.getDuration());   // theme_status.forwards
    }

    /** K.110: with the Weibo app installed, a text post shared to 微博 from its page goes to the Weibo SDK (the stand-in
     *  sends nothing); the sheet closes and the post's page is shown again. */
    @Test
    public void shareTextPostToWeibo() throws Exception {
        android.content.pm.PackageInfo weiboApp = new android.content.pm.PackageInfo();
        weiboApp.packageName = "com.sina.weibo";
        weiboApp.applicationInfo = new android.content.pm.ApplicationInfo();
        weiboApp.applicationInfo.packageName = weiboApp.packageName;
        shadowOf(activity.getPackageManager()).installPackage(weiboApp);
        ShareManager2.releaseInstance();   // as in a new process, the share manager reads the installed apps afresh
        try {
            AccountJobsTest.logInWithSmsCode(activity, AccountJobsTest.newPhone());
            long lego = PostJobsTest.publish("weibo text " + System.nanoTime(), PostJobsTest.createGroup().groupId);
            View page = openPost(activity, lego);
            tap(CreateJobsTest.field(find(page, cn.fenbedex.talkmoment.widget.TitleBar2.class), "shareButton"));
            assertTrue("share sheet on top", TestSupport.waitUntil(() -> TestSupport.onTop(ShareDialog.class), WAIT));
            ShareMenuItem weibo = null;
            for (ShareMenuItem item : find(TestSupport.top(), ShareDialog.class).getShareItems()) if (item.getId() == 1) weibo = item;
            assertNotNull("微博 offered", weibo);
            tap(weibo);
            assertTrue("post page on top again", TestSupport.waitUntil(() -> TestSupport.top() == page, WAIT));
        } finally {
            ShareManager2.releaseInstance();
        }
    }

    /** The post's page (on top), as a notification about it opens it, once the post shows. */
    public static View openPost(android.app.Activity activity, long lego) {
        cn.fenbedex.talkmoment.TalkUiManager.isActivityCurrent().showGroupNotification(lego);
        assertTrue("post page on top", TestSupport.waitUntil(() -> find(TestSupport.top(), GroupCombinationView.ActionBar.class) != null
                && find(TestSupport.top(), GroupCombinationView.ActionBar.class).isShown(), WAIT));
        return TestSupport.top();
    }

    /** The local server's answer (its result) to a read, with the logged-in user's token as the app sends it; null if it fails. */
    public static org.json.JSONObject serverGet(String path) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://api.example" + path).openConnection();
            c.setRequestProperty("token", cn.fenbedex.talkmoment.AppSettings.getToken());
            try (java.io.InputStream in = c.getInputStream()) {
                return new org.json.JSONObject(new String(in.readAllBytes(), "UTF-8")).optJSONObject("result");
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** K.112: re-sharing a chat snippet from its history row: the share sheet opens for the snippet's
     *  chatclips link, titled from the snippet's text. (The history page itself has no opener.) */
    @Test
    public void shareChatSnippet() throws Exception {
        PostJobsTest.login();
        cn.fenbedex.talkmoment.chat.ChatPayload text = new cn.fenbedex.talkmoment.chat.ChatPayload();
        text.type = "text";
        text.text = "今天天气很好，我们去公园散步吧";
        text.summary = text.text;
        java.util.ArrayList<cn.fenbedex.talkmoment.chat.list.ChatListModel> snippet = new java.util.ArrayList<>();
        snippet.add(new cn.fenbedex.talkmoment.chat.list.ChatListModel(new cn.fenbedex.talkmoment.lab.chat.WaLabChatModel(text)));
        long shareId = System.nanoTime() % 1000000;
        ShareManager.getInstance().publishShare(shareId, snippet);
        assertTrue("share sheet", TestSupport.waitUntil(() -> find(screen(), ShareDialog.class) != null, WAIT));
        assertEquals("https://chatclips.example/share/?id=" + shareId, ShareManager2.getInstance().shareUrl);
        assertEquals("今天天气很好我们去公园散步吧", ShareManager2.getInstance().title);   // pieces joined, a comma only after the first 4 characters
    }

    /** K.113: a post queued for Weibo goes to the Weibo share activity; the stand-in SDK answers failure,
     *  the app says so and drops the task. */
    @Test
    public void autoShareToWeiboUpToStandIn() throws Exception {
        RecommendCard card = postOfNewUser("weibo " + System.nanoTime());
        DebugSettings.getInstance().setDebugWeiboName("tester");
        WeiboShareHelper.getInstance().queueShare(card.cardId);
        Intent launch = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertNotNull(launch);
        assertEquals(WaWbShareActivity.class.getName(), launch.getComponent().getClassName());
        WaWbShareActivity wb = Robolectric.buildActivity(WaWbShareActivity.class, launch).setup().get();
        shadowOf(wb).callOnActivityResult(1, Activity.RESULT_OK, new Intent());
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
        assertEquals(0, WeiboShareHelper.getInstance().pendingCount());
    }
}
