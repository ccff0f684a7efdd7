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
import cn.fenbedex.talkmoment.framework.share.auto.weibo.WaWbShareActivity;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.PostJobsTest;
import cn.fenbedex.talkmoment.home.user.ugc.WaShareToGroupView;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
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

    /** K.111: forward a post into my own group (转圈): tap the group in the sheet, send; it is posted there. */
    @Test
    public void forwardPostIntoMyGroup() throws Exception {
        RecommendCard card = postOfNewUser("forward " + System.nanoTime());
        PostJobsTest.login();
        FansGroup mine = PostJobsTest.createGroup();
        WaShareToGroupView view = new WaShareToGroupView(activity, String.valueOf(card.message.groupId), card, 2, -1L, 1, null, false, null);
        AtomicReference<Integer> forwarded = new AtomicReference<>();
        view.setForwardDoneCallback((e, count) -> forwarded.set(count));
        view.setIsForward(true);
        view.playEnterAnimation();
        assertTrue("my group listed", TestSupport.waitUntil(() -> findText(view, mine.name) != null, WAIT));
        java.util.List<android.widget.ImageView> disabled = disabledImages(view);
        tap((View) findText(view, mine.name).getParent());
        View send = null;
        for (android.widget.ImageView v : disabled) if (v.isEnabled()) send = v;   // the send button turns on with a selection
        assertNotNull("send enabled", send);
        tap(send);
        assertTrue("forwarded", TestSupport.waitUntil(() -> forwarded.get() != null, WAIT));
        assertEquals(Integer.valueOf(1), forwarded.get());
        assertNotNull(findText(screen(), "转帖成功"));
    }

    static java.util.List<android.widget.ImageView> disabledImages(View root) {
        java.util.ArrayList<android.widget.ImageView> all = new java.util.ArrayList<>(), off = new java.util.ArrayList<>();
        collect(root, all);
        for (android.widget.ImageView v : all) if (!v.isEnabled()) off.add(v);
        return off;
    }

    static void collect(View v, java.util.List<android.widget.ImageView> out) {
        if (v instanceof android.widget.ImageView) out.add((android.widget.ImageView) v);
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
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
