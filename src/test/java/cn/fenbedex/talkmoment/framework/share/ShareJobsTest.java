package cn.fenbedex.talkmoment.framework.share;

import static cn.fenbedex.talkmoment.home.user.fansgroup.PostJobsTest.find;
import static cn.fenbedex.talkmoment.home.user.fansgroup.PostJobsTest.menuEntry;
import static cn.fenbedex.talkmoment.home.user.fansgroup.PostJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import cn.fenbedex.talkmoment.TestSupport;
import cn.fenbedex.talkmoment.group.GroupCombinationView;
import cn.fenbedex.talkmoment.group.WaGroupStreamCombinationCard;
import cn.fenbedex.talkmoment.framework.share.auto.weibo.WaWbShareActivity;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupView3;
import cn.fenbedex.talkmoment.home.user.fansgroup.GroupJobsTest;
import cn.fenbedex.talkmoment.home.user.fansgroup.PostJobsTest;
import cn.fenbedex.talkmoment.home.user.ugc.WaShareToGroupView;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import unnamed.DebugSettings;
import unnamed.WeiboShareHelper;

/**
 * Sharing posts, up to the stand-ins' answers. Each job runs from the start: a new user logs in at the
 * start-up prompt, opens the group with their post and taps the post card's shown controls; what the user sees is read
 * on top (GroupJobsTest.top(), TestSupport.toast()).
 */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {
    static final long WAIT = 15000;

    /** Waits, drawing the app's window, until the condition holds. */
    static boolean seen(BooleanSupplier condition) {
        return TestSupport.waitDrawing(GroupJobsTest.activity.getWindow().getDecorView(), condition, WAIT);
    }

    /** Opens the group's page, as its name does, and returns the card of the post with this text, shown on it on top. */
    static View cardOnGroupPage(FansGroup group, String text) {
        GroupJobsTest.openGroup(group.groupId, group.name);
        assertTrue("post shown on top", GroupJobsTest.waitForText(text));
        View card = GroupJobsTest.findText(GroupJobsTest.top(), text);
        while (!(card instanceof WaGroupStreamCombinationCard)) card = (View) card.getParent();
        return card;
    }

    /** The card menu's 分享: the share sheet, on top, with the titles of its items. */
    static List<String> shareSheetFrom(View card) throws Exception {
        PostJobsTest.tapCardMenu(card, "分享");
        assertTrue("share sheet on top", seen(() -> TestSupport.onTop(ShareDialog.class) && menuEntry(GroupJobsTest.top(), "分享") == null));
        List<String> titles = new ArrayList<>();
        for (ShareMenuItem item : find(GroupJobsTest.top(), ShareDialog.class).getShareItems()) titles.add(item.getTitle());
        return titles;
    }

    /** Whether the group's page is on top again, nothing over it. */
    static boolean groupPageOnTop() {
        return seen(() -> find(GroupJobsTest.top(), FansGroupView3.class) != null);
    }

    /** A post's card menu 分享 offers forward-to-chat, copy link and the system share (no WeChat/QQ/Weibo app
     *  here); 更多 closes the sheet and hands the system chooser the share's text (the post's source, as the app words it);
     *  the sheet's link is the post's. */
    @Test
    public void sharePostToSystemChooser() throws Exception {
        GroupJobsTest.startLoggedIn();
        FansGroup group = PostJobsTest.createGroup();
        String text = "share " + System.nanoTime();
        long lego = PostJobsTest.publish(text, group.groupId);
        assertEquals(List.of("转发给好友", "复制链接", "更多"), shareSheetFrom(cardOnGroupPage(group, text)));
        tap(menuEntry(GroupJobsTest.top(), "更多"));
        assertTrue("sheet gone, the group on top", groupPageOnTop());
        Intent chooser = shadowOf(GroupJobsTest.activity).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("来自「" + group.name + "」的分享", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(ShareManager2.getInstance().shareUrl, ShareManager2.getInstance().shareUrl.contains("lego=" + lego));
    }

    /** Forward a post into my other group (转圈): the card's forward button opens the group choices on top; tap the
     *  group, send; the app says so, and that group's page shows the post, as the server has it. */
    @Test
    public void forwardPostIntoMyGroup() throws Exception {
        GroupJobsTest.startLoggedIn();
        FansGroup from = PostJobsTest.createGroup(), mine = PostJobsTest.createGroup();
        String text = "forward " + System.nanoTime();
        long lego = PostJobsTest.publish(text, from.groupId);
        tap(find(cardOnGroupPage(from, text), GroupCombinationView.ActionBar.class).transferButton);
        assertTrue("group choices on top", seen(() -> TestSupport.onTop(WaShareToGroupView.class) && GroupJobsTest.findText(GroupJobsTest.top(), mine.name) != null));
        GroupJobsTest.tapText(mine.name);
        View send = org.robolectric.util.ReflectionHelpers.getField(org.robolectric.util.ReflectionHelpers.getField(
                find(GroupJobsTest.top(), WaShareToGroupView.class), "contentView"), "sendButton");
        assertTrue("send shown and on", send.isShown() && send.isEnabled());
        tap(send);
        assertTrue("forwarded", GroupJobsTest.waitForText("转帖成功"));
        assertTrue("choices gone, the group on top", groupPageOnTop());
        cardOnGroupPage(mine, text);
        assertTrue("in the group on the server", serverGet("/converse/group/session/list?group=" + mine.groupId).toString().contains(text));
        assertEquals(2, PostJobsTest.session(lego).detail.getDuration());   // theme_status.forwards: with my first group, which the sheet picks at the start
    }

    /** Another app of this package on the device, as the share manager looks it up. */
    static void install(String packageName) {
        android.content.pm.PackageInfo app = new android.content.pm.PackageInfo();
        app.packageName = packageName;
        app.applicationInfo = new android.content.pm.ApplicationInfo();
        app.applicationInfo.packageName = packageName;
        shadowOf(GroupJobsTest.activity.getPackageManager()).installPackage(app);
    }

    /** With the Weibo app installed, a text post's card menu 分享 offers 新浪微博; it goes to the Weibo SDK (the
     *  stand-in sends nothing), and the sheet closes, the group's page on top again. */
    @Test
    public void shareTextPostToWeibo() throws Exception {
        GroupJobsTest.startLoggedIn();
        install("com.sina.weibo");
        ShareManager2.releaseInstance();   // as in a new process, the share manager reads the installed apps afresh
        try {
            FansGroup group = PostJobsTest.createGroup();
            String text = "weibo text " + System.nanoTime();
            PostJobsTest.publish(text, group.groupId);
            assertTrue("新浪微博 offered", shareSheetFrom(cardOnGroupPage(group, text)).contains("新浪微博"));
            tap(menuEntry(GroupJobsTest.top(), "新浪微博"));
            assertTrue("sheet gone, the group on top", groupPageOnTop());
        } finally {
            ShareManager2.releaseInstance();
        }
    }

    /** The post's page (on top), as a notification about it opens it, once the post shows. */
    public static View openPost(android.app.Activity activity, long lego) {
        cn.fenbedex.talkmoment.TalkUiManager.getInstance().showGroupNotification(lego);
        assertTrue("post page on top", TestSupport.waitUntil(() -> find(TestSupport.top(), GroupCombinationView.ActionBar.class) != null
                && find(TestSupport.top(), GroupCombinationView.ActionBar.class).isShown(), WAIT));
        return TestSupport.top();
    }

    /** The local server's answer (its result) to a read, with the logged-in user's token as the app sends it; null if it fails. */
    public static org.json.JSONObject serverGet(String path) {
        Object result = serverResult(path);
        return result instanceof org.json.JSONObject ? (org.json.JSONObject) result : null;
    }

    /** The result (an object or a list) that the server answers this signed-in user's GET. */
    public static Object serverResult(String path) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://api.example" + path).openConnection();
            c.setRequestProperty("token", cn.fenbedex.talkmoment.AppSettings.getToken());
            try (java.io.InputStream in = c.getInputStream()) {
                return new org.json.JSONObject(new String(in.readAllBytes(), "UTF-8")).opt("result");
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Re-sharing a chat snippet from its history row: the share sheet opens on top for the snippet's
     *  chatclips link, titled from the snippet's text. (The history page itself has no opener.) */
    @Test
    public void shareChatSnippet() throws Exception {
        GroupJobsTest.startLoggedIn();
        cn.fenbedex.talkmoment.chat.ChatPayload text = new cn.fenbedex.talkmoment.chat.ChatPayload();
        text.type = "text";
        text.text = "今天天气很好，我们去公园散步吧";
        text.summary = text.text;
        java.util.ArrayList<cn.fenbedex.talkmoment.chat.list.ChatListModel> snippet = new java.util.ArrayList<>();
        snippet.add(new cn.fenbedex.talkmoment.chat.list.ChatListModel(new cn.fenbedex.talkmoment.lab.chat.WaLabChatModel(text)));
        long shareId = System.nanoTime() % 1000000;
        ShareManager.getInstance().publishShare(shareId, snippet);
        assertTrue("share sheet on top", seen(() -> TestSupport.onTop(ShareDialog.class)));
        assertEquals("https://chatclips.example/share/?id=" + shareId, ShareManager2.getInstance().shareUrl);
        assertEquals("今天天气很好我们去公园散步吧", ShareManager2.getInstance().title);   // pieces joined, a comma only after the first 4 characters
    }

    /** With auto-share on (its app present) and a Weibo name set (the debug panel's setting), a post's card menu
     *  推荐到微博 closes the menu and goes to the Weibo share activity; the Weibo app's answer (given here, as no Weibo app
     *  is present) decides what the app says: a failure shows 分享失败 and drops the task, so the post can be tapped again;
     *  a success then shows 分享成功. */
    @Test
    public void autoShareToWeibo() throws Exception {
        GroupJobsTest.startLoggedIn();
        install("sam.doe.weiboshare");
        DebugSettings.getInstance().setDebugWeiboName("tester");
        FansGroup group = PostJobsTest.createGroup();
        String text = "weibo " + System.nanoTime();
        long lego = PostJobsTest.publish(text, group.groupId);
        View card = cardOnGroupPage(group, text);
        assertEquals("分享失败", weiboAnswers(card, 2));
        assertEquals("分享成功", weiboAnswers(card, 0));
        String shared = "https://api.service.example/message/detail?room=topic_weibo_lego_id_tester";
        assertTrue("the shared card recorded on the server", TestSupport.waitUntil(() ->
                GroupJobsTest.httpGetAs(shared).optJSONArray("result").toString().contains("\"data\":\"" + lego + "\""), 5000));
    }

    /** The card menu's 推荐到微博, then the Weibo app's answer with this result code (the SDK's extra); returns the toast shown. */
    static String weiboAnswers(View card, int code) throws Exception {
        PostJobsTest.tapCardMenu(card, "推荐到微博");
        assertTrue("menu gone, the group on top", groupPageOnTop());
        Intent launch = shadowOf(GroupJobsTest.activity.getApplication()).getNextStartedActivity();
        assertNotNull(launch);
        assertEquals(WaWbShareActivity.class.getName(), launch.getComponent().getClassName());
        WaWbShareActivity wb = Robolectric.buildActivity(WaWbShareActivity.class, launch).setup().get();
        shadowOf(wb).callOnActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("_weibo_resp_errcode", code));
        assertEquals(0, WeiboShareHelper.getInstance().pendingCount());
        return ShadowToast.getTextOfLatestToast();
    }
}
