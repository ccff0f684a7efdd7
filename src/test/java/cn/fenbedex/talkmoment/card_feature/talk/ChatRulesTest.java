/*
 * Robolectric tests of chat rules, run against the server the app talks to: a blank message must
 * leave a private talk holding only system items, both on screen and in the friend's offline
 * fetch, and a non-member opening a group's rooms tab must see the join prompt instead of the
 * host's room. Each test launches the app afresh and leans on ChatJobsTest and UserJobsTest
 * helpers to register, log in, find views and wait. The before-hook resets the click-guard clock
 * and the after-hook empties the activity's decor view, so one test's screens do not linger into
 * the next.
 */
package cn.fenbedex.talkmoment.card_feature.talk;

import static cn.fenbedex.talkmoment.card_feature.talk.ChatJobsTest.ancestor;
import static cn.fenbedex.talkmoment.card_feature.talk.ChatJobsTest.friends;
import static cn.fenbedex.talkmoment.card_feature.talk.ChatJobsTest.openRoomsTab;
import static cn.fenbedex.talkmoment.card_feature.talk.ChatJobsTest.say;
import static cn.fenbedex.talkmoment.home.user.profile.UserJobsTest.findEdit;
import static cn.fenbedex.talkmoment.home.user.profile.UserJobsTest.findText;
import static cn.fenbedex.talkmoment.home.user.profile.UserJobsTest.loginAsAsked;
import static cn.fenbedex.talkmoment.home.user.profile.UserJobsTest.shows;
import static cn.fenbedex.talkmoment.home.user.profile.UserJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import cn.fenbedex.talkmoment.ProgramStart;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.TestSupport;
import cn.fenbedex.talkmoment.WaMainActivity;
import cn.fenbedex.talkmoment.card_feature.talk.private_talk.PrivateTalkView;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.profile.UserJobsTest.Account;
import cn.fenbedex.talkmoment.home.user.ugc.CreateJobsTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the chat jobs rest on: what is not sent, who may open or create chat rooms. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {

    /** Each test's clock starts again: the click guard forgets the last test's taps. */
    @Before
    public void freshClock() {
        CreateJobsTest.freshClock();
    }

    @After
    public void closeScreen() {
        // The activity is null when a test failed before the app launched, so there is nothing to
        // clear.
        if (TalkUiManager.activity != null) {
            ((ViewGroup) TalkUiManager.activity.getWindow().getDecorView()).removeAllViews();
        }
    }

    @Test
    public void blankTextIsNotSent() throws Exception {
        ProgramStart.launch();
        Account[] ab = friends();
        WaMainActivity activity = loginAsAsked(ab[0].phone, null);
        TalkManager.getInstance().openPrivateTalk(activity, ab[1].uid, ab[1].name, "");
        say("");
        // The condition never holds, so this simply waits the full 1000 ms, giving any send
        // attempt time to reach the screen and the server.
        TestSupport.waitUntil(() -> false, 1000);
        // The talk holds only the friends' privity card: nothing of A's shows, nor reached the server.
        PrivateTalkView chat = ancestor(findEdit(TestSupport.top()), PrivateTalkView.class);
        // Every adapter item must be a system item; an empty adapter would pass too.
        for (Object item : chat.getAdapter()) assertEquals("system", ((ChatListModel) item).getType());
        // Fetched as the friend from message id 0, so it returns the whole offline history.
        org.json.JSONArray sent = ab[1].call("/arena/room/private/message/offline/fetch", "start_msg_id=0").getJSONArray("message_list");
        // Exactly one message, the privity card, proves the blank text never reached the server.
        assertEquals(1, sent.length());
        assertEquals("system", sent.getJSONObject(0).getString("type"));
    }

    @Test
    public void outsidersOfAGroupSeeOnlyTheJoinPrompt() throws Exception {
        ProgramStart.launch();
        Account host = Account.register("主");
        // auto_create lets a brand-new host get a group on this call.
        String group = host.call("/group/by/host_uid", "auto_create=true&host_uid=" + host.uid).getString("group");
        host.call("/arena/room/expert/post", "group=" + group + "&name=" + java.net.URLEncoder.encode("私房", "UTF-8"));
        Account me = Account.register("外");
        loginAsAsked(me.phone, null);
        // The one-slot array lets the callback lambda hand back the group; until polls until it is
        // filled.
        final FansGroup[] got = new FansGroup[1];
        FansGroupManager.getInstance().fetchGroupByHost(host.uid, (g) -> got[0] = g);
        assertTrue(until(() -> got[0] != null));
        openRoomsTab(got[0]);
        assertTrue(shows("加入该圈子才能开放聊天室哦～"));
        // The room's name must be absent from the whole top view, not just hidden behind the
        // prompt.
        assertNull(findText(TestSupport.top(), "私房"));
    }
}
