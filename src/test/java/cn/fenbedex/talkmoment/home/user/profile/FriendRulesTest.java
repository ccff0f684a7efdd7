/*
 * Robolectric tests of the friend rules on the profile page and in the friend-request calls. Other
 * users are registered and befriended straight through the server's paths (UserJobsTest.Account),
 * so their setup never touches the device. The device's own user logs in through the app with
 * loginAsAsked, which may restart the app. Each test resets the click guard's clock first and
 * empties the window's views last.
 */
package cn.fenbedex.talkmoment.home.user.profile;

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
import cn.fenbedex.talkmoment.home.user.ugc.CreateJobsTest;
import cn.fenbedex.talkmoment.home.user.profile.UserJobsTest.Account;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the personal page and of friend requests: who sees what, and the server's refusals. */
@RunWith(RobolectricTestRunner.class)
public class FriendRulesTest {

    /**
     * Emptying the decor view keeps this test's pages from matching the next test's text searches;
     * it is skipped when no activity was ever set.
     */
    @After
    public void closeScreen() {
        if (TalkUiManager.activity != null) {
            ((ViewGroup) TalkUiManager.activity.getWindow().getDecorView()).removeAllViews();
        }
    }

    /** Each test's clock starts again: the click guard forgets the last test's taps. */
    @Before
    public void freshClock() {
        CreateJobsTest.freshClock();
    }

    @Test
    public void aStrangersMomentsAreLocked() throws Exception {
        ProgramStart.launch();
        Account stranger = Account.register("陌");
        Account me = Account.register("我");
        // The activity returned may be a new one if logging in restarted the app, so the page is
        // shown on it rather than on the one launch gave.
        WaMainActivity activity = loginAsAsked(me.phone, null);
        TalkUiManager.getInstance().showView(new ProfileFeedView(activity, stranger.uid));
        assertTrue(shows(stranger.name));
        assertTrue(shows("加为好友，就可以看到TA的动态了"));
        assertTrue(shows("加好友"));
    }

    @Test
    public void aRequestToAFriendGetsTheServersRefusal() throws Exception {
        ProgramStart.launch();
        Account friend = Account.register("友");
        Account me = Account.register("我");
        // The friendship exists on the server before the app logs in, so the app's request below
        // meets it.
        me.befriend(friend);
        loginAsAsked(me.phone, null);
        final String[] answer = new String[1];
        // "" + err turns a null error into "null", so answer[0] stays null only until the callback
        // fires.
        ProfileApi.sendFriendRequest(friend.uid, (err) -> answer[0] = "" + err);
        assertTrue(until(() -> answer[0] != null));
        assertEquals("已经是好友了", answer[0]);
    }

    @Test
    public void acceptingAnUnknownRequestFails() throws Exception {
        ProgramStart.launch();
        Account other = Account.register("他");
        Account me = Account.register("我");
        loginAsAsked(me.phone, null);
        final String[] answer = new String[1];
        ProfileApi.acceptFriendRequest(other.uid, (err) -> answer[0] = "" + err);
        assertTrue(until(() -> answer[0] != null));
        // "null" would mean the server accepted; any other text is its refusal.
        assertTrue(!"null".equals(answer[0]));
        // No friendship came of it.
        assertEquals(0, me.call("/arena/user/friend/list", "other_uid=" + me.uid).getJSONArray("list").length());
    }

    @Test
    public void withoutALoginAddFriendSendsNothing() throws Exception {
        // No login here, so the device user stays anonymous.
        WaMainActivity activity = ProgramStart.launch();
        Account other = Account.register("他");
        TalkUiManager.getInstance().showView(new ProfileFeedView(activity, other.uid));
        // An anonymous user's tap is led to log in instead: the login prompt, on top.
        UserJobsTest.click("加好友");
        assertTrue(until(() -> TestSupport.onTop(unnamed.LoginDialog.class)));
        // The wait's result is ignored: it only gives a late success toast up to 2000 ms to appear
        // before its absence is asserted.
        TestSupport.waitUntil(() -> findText(TestSupport.toast(), "请求发送成功") != null, 2000);
        assertNull(findText(TestSupport.toast(), "请求发送成功"));
        assertEquals(0, other.call("/arena/user/friend/application/list", "").getJSONArray("list").length());
    }
}
