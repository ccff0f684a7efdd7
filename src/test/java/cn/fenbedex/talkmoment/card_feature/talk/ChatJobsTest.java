package cn.fenbedex.talkmoment.card_feature.talk;

import static cn.fenbedex.talkmoment.home.user.profile.UserJobsTest.click;
import static cn.fenbedex.talkmoment.home.user.profile.UserJobsTest.findEdit;
import static cn.fenbedex.talkmoment.home.user.profile.UserJobsTest.findText;
import static cn.fenbedex.talkmoment.home.user.profile.UserJobsTest.login;
import static cn.fenbedex.talkmoment.home.user.profile.UserJobsTest.root;
import static cn.fenbedex.talkmoment.home.user.profile.UserJobsTest.shows;
import static cn.fenbedex.talkmoment.home.user.profile.UserJobsTest.unique;
import static cn.fenbedex.talkmoment.home.user.profile.UserJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import cn.fenbedex.talkmoment.ProgramStart;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaMainActivity;
import cn.fenbedex.talkmoment.home.user.profile.UserJobsTest;
import io.socket.client.IO;
import io.socket.client.Socket;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs E.37-E.49 (chat), each driven as the app drives it, against the local API and Socket.IO server. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    static String[][] friends() throws Exception {
        String[] a = UserJobsTest.newUser("甲");
        String[] b = UserJobsTest.newUser("乙");
        UserJobsTest.befriend(a, b);
        return new String[][]{a, b};
    }

    static int uid(String[] user) {
        return Integer.parseInt(user[2]);
    }

    static <T> T ancestor(View view, Class<T> type) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (type.isInstance(v)) return type.cast(v);
        }
        return null;
    }

    /** Types into the open chat's input bar and taps 发送. */
    static void say(String text) {
        assertTrue(until(() -> findEdit(root()) != null));
        findEdit(root()).setText(text);
        click("发送");
    }

    @Test
    public void privateChatSendsText() throws Exception {
        WaMainActivity activity = ProgramStart.launch();
        String[][] ab = friends();
        login(ab[0][0], null);
        TalkManager.getInstance().openPrivateTalk(activity, uid(ab[1]), ab[1][1], "");
        assertTrue(shows(activity, ab[1][1]));
        String text = unique("你好");
        say(text);
        assertTrue(shows(activity, text));
        // The server holds it: B's next offline fetch brings it into B's talk list.
        login(ab[1][0], null);
        TalkUiManager.isActivityCurrent().showView(new TalkCardView(activity));
        assertTrue(shows(activity, ab[0][1]));
        assertTrue(shows(activity, text));
    }

    @Test
    public void talkListShowsRoomsAndMarksAllRead() throws Exception {
        WaMainActivity activity = ProgramStart.launch();
        String[][] ab = friends();
        login(ab[1][0], null);
        String text = unique("在吗");
        TalkManager.getInstance().openPrivateTalk(activity, uid(ab[0]), ab[0][1], "");
        say(text);
        login(ab[0][0], null);
        TalkUiManager.isActivityCurrent().showView(new TalkCardView(activity));
        assertTrue(shows(activity, ab[1][1]));
        assertTrue(shows(activity, text));
        assertTrue(until(() -> TalkManager.getInstance().getPrivateTalks().getUnreadCount() > 0));
        // The talk list's more icon opens the sheet.
        TalkCardView list = ancestor(findText(root(), text), TalkCardView.class);
        list.showMarkAllReadPopup();
        click("全部标为已读");
        assertTrue(until(() -> TalkManager.getInstance().getPrivateTalks().getUnreadCount() == 0));
        TalkManager.getInstance().refreshUnread();
        assertEquals(0, TalkManager.getInstance().getUnreadCount());
    }

    @Test
    public void liveMessageArrivesInTheOpenChat() throws Exception {
        WaMainActivity activity = ProgramStart.launch();
        String[][] ab = friends();
        login(ab[0][0], null);
        TalkManager.getInstance().openPrivateTalk(activity, uid(ab[1]), ab[1][1], "");
        assertTrue(shows(activity, ab[1][1]));
        // B, on another device, writes into the room over the chat socket.
        Socket other = IO.socket("http://ws.api.service.example:31179");
        try {
            other.connect();
            assertTrue(until(other::connected));
            other.emit("register", new JSONObject().put("uid", uid(ab[1])));
            String room = "private_" + Math.min(uid(ab[0]), uid(ab[1])) + "_" + Math.max(uid(ab[0]), uid(ab[1]));
            String text = unique("实时");
            other.emit("message", new JSONObject().put("room", room)
                    .put("content", new JSONObject().put("from", "userbot_" + uid(ab[1])).put("data", text))
                    .put("created_at", System.currentTimeMillis()));
            assertTrue(shows(activity, text));
        } finally {
            other.close();
        }
    }
}
