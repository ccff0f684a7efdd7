package cn.fenbedex.talkmoment.framework.share;

import static cn.fenbedex.talkmoment.home.user.fansgroup.PostJobsTest.find;
import static cn.fenbedex.talkmoment.home.user.fansgroup.PostJobsTest.findText;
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
        more.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("lego=" + card.cardId));
    }

    /** K.111: forward a post into my own group (转圈): the group is preselected, send posts it there. */
    @Test
    public void forwardPostIntoMyGroup() throws Exception {
        RecommendCard card = postOfNewUser("forward " + System.nanoTime());
        PostJobsTest.login();
        PostJobsTest.createGroup();
        WaShareToGroupView view = new WaShareToGroupView(activity, String.valueOf(card.message.groupId), card, 2, -1L, 1, null, false, null);
        AtomicReference<Integer> forwarded = new AtomicReference<>();
        view.setForwardDoneCallback((e, count) -> forwarded.set(count));
        view.setIsForward(true);
        view.playEnterAnimation();
        assertTrue("own group preselected", TestSupport.waitUntil(() -> {
            View send = sendButton(view);
            return send != null && send.isEnabled();
        }, WAIT));
        sendButton(view).performClick();
        assertTrue("forwarded", TestSupport.waitUntil(() -> forwarded.get() != null, WAIT));
        assertEquals(Integer.valueOf(1), forwarded.get());
        assertNotNull(findText(screen(), "转帖成功"));
    }

    static View sendButton(View root) {
        // the sheet's only ImageView that starts disabled and turns enabled with a selection
        java.util.ArrayList<android.widget.ImageView> all = new java.util.ArrayList<>();
        collect(root, all);
        for (android.widget.ImageView v : all) if (v.getParent() instanceof android.view.ViewGroup && v.getParent().getClass().getName().endsWith("$ContentView") && v.isEnabled()) return v;
        return null;
    }

    static void collect(View v, java.util.List<android.widget.ImageView> out) {
        if (v instanceof android.widget.ImageView) out.add((android.widget.ImageView) v);
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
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
