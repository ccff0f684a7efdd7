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

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import cn.fenbedex.talkmoment.ProgramStart;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaMainActivity;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationView;
import cn.fenbedex.talkmoment.card_feature.talk.private_talk.PrivateTalkView;
import cn.fenbedex.talkmoment.chat.bar.ChatInputBar;
import cn.fenbedex.talkmoment.chat.bar.VoiceRecordBar;
import cn.fenbedex.talkmoment.chat.group.ChatGroupPage;
import cn.fenbedex.talkmoment.home.user.ugc.EmojiPanelContainer;
import cn.fenbedex.talkmoment.chat.list.WaChatBasicCard;
import cn.fenbedex.talkmoment.chat.group.MembersListPage;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.profile.UserJobsTest.Account;
import io.socket.client.IO;
import io.socket.client.Socket;
import org.json.JSONObject;
import unnamed.MessageHeaderView;
import zmcn.fenbedex.zm.R;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import java.util.concurrent.TimeUnit;

/** Jobs E.37-E.49 (chat), each driven as the app drives it, against the local API and Socket.IO server. */
@RunWith(RobolectricTestRunner.class)
// The app's singletons (chat socket, talk rooms) outlive each test's Activity in this JVM: jobs run in their numbered order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatJobsTest {

    /** This test's screen goes away with it: its views are detached while their Activity still stands. */
    @After
    public void closeScreen() {
        if (TalkUiManager.activity != null) {
            ((ViewGroup) TalkUiManager.activity.getWindow().getDecorView()).removeAllViews();
        }
    }

    /** Two friends, registered on the server; the app logs in as the first. */
    public static Account[] friends() throws Exception {
        Account a = Account.register("甲"), b = Account.register("乙");
        a.befriend(b);
        return new Account[]{a, b};
    }

    static String room(Account a, Account b) {
        return "private_" + Math.min(a.uid, b.uid) + "_" + Math.max(a.uid, b.uid);
    }

    /** The other user's device: a chat socket registered as that user. */
    static Socket chatAs(Account user) throws Exception {
        Socket socket = IO.socket("http://ws.api.service.example:31179");
        socket.connect();
        assertTrue(until(socket::connected));
        socket.emit("register", new JSONObject().put("uid", user.uid));
        return socket;
    }

    static JSONObject message(String room, int from, String text) throws Exception {
        return new JSONObject().put("room", room)
                .put("content", new JSONObject().put("from", "userbot_" + from).put("data", text))
                .put("created_at", System.currentTimeMillis());
    }

    /** Sends a message as the other user, and waits until the server holds it. */
    static void sendAs(Account from, Account to, String text) throws Exception {
        Socket socket = chatAs(from);
        try {
            socket.emit("message", message(room(from, to), from.uid, text));
            assertTrue(until(() -> {
                try {
                    return from.call("/arena/room/private/message/get", "room=" + room(from, to)).toString().contains(text);
                } catch (Exception e) {
                    return false;
                }
            }));
        } finally {
            socket.close();
        }
    }

    public static <T> T ancestor(View view, Class<T> type) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (type.isInstance(v)) return type.cast(v);
        }
        return null;
    }

    /** Opens the talk list (the messages page) and taps the row of the talk with name. */
    static void openTalkFromList(WaMainActivity activity, String name) {
        TalkUiManager.isActivityCurrent().showView(new TalkCardView(activity));
        assertTrue(shows(activity, name));
        ancestor(findText(root(), name), WaTalkItem.class).performClick();
        assertTrue(until(() -> findEdit(root()) != null));
    }

    static android.widget.TextView exactText(View view, String text) {
        if (view instanceof android.widget.TextView && view.isShown() && text.contentEquals(((android.widget.TextView) view).getText())) {
            return (android.widget.TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                android.widget.TextView found = exactText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types into the open chat's input bar and taps 发送. */
    public static void say(String text) {
        assertTrue(until(() -> findEdit(root()) != null));
        findEdit(root()).setText(text);
        click("发送");
    }

    @Test
    public void job38_privateChatSendsText() throws Exception {
        WaMainActivity activity = ProgramStart.launch();
        Account[] ab = friends();
        login(ab[0].phone, null);
        // The profile page's 私聊 button opens the chat.
        TalkManager.getInstance().openPrivateTalk(activity, ab[1].uid, ab[1].name, "");
        assertTrue(shows(activity, ab[1].name));
        String text = unique("你好");
        say(text);
        assertTrue(shows(activity, text));
        // The server holds it for B: B's offline fetch brings it.
        assertTrue(until(() -> {
            try {
                return ab[1].call("/arena/room/private/message/offline/fetch", "start_msg_id=0").toString().contains(text);
            } catch (Exception e) {
                return false;
            }
        }));
    }

    @Test
    public void job37_talkListShowsOfflineMessagesAndMarksAllRead() throws Exception {
        WaMainActivity activity = ProgramStart.launch();
        Account[] ab = friends();
        String text = unique("在吗");
        sendAs(ab[1], ab[0], text);
        login(ab[0].phone, null);
        TalkUiManager.isActivityCurrent().showView(new TalkCardView(activity));
        assertTrue(shows(activity, ab[1].name));
        assertTrue(shows(activity, text));
        assertTrue(until(() -> TalkManager.getInstance().getPrivateTalks().getUnreadCount() > 0));
        // The talk list's more icon opens the sheet.
        TalkCardView list = ancestor(findText(root(), text), TalkCardView.class);
        java.lang.reflect.Field topBar = TalkCardView.class.getDeclaredField("mTopBar"), more = MessageHeaderView.class.getDeclaredField("moreIcon");
        topBar.setAccessible(true);
        more.setAccessible(true);
        ((View) more.get(topBar.get(list))).performClick();
        click("全部标为已读");
        assertTrue(until(() -> TalkManager.getInstance().getPrivateTalks().getUnreadCount() == 0));
        TalkManager.getInstance().refreshUnread();
        assertEquals(0, TalkManager.getInstance().getUnreadCount());
    }

    @Test
    public void job39_liveMessagesArrive() throws Exception {
        WaMainActivity activity = ProgramStart.launch();
        Account[] ab = friends();
        login(ab[0].phone, null);
        Socket other = chatAs(ab[1]);
        try {
            String first = unique("实时"), second = unique("又来");
            other.emit("message", message(room(ab[1], ab[0]), ab[1].uid, first));
            // The talk list gets the new talk; its row opens the chat, where the next message arrives.
            openTalkFromList(activity, ab[1].name);
            assertTrue(shows(activity, first));
            other.emit("message", message(room(ab[1], ab[0]), ab[1].uid, second));
            assertTrue(shows(activity, second));
        } finally {
            other.close();
        }
    }

    /** A hosts a group that B has joined; the app logs in as A and reads the group as the app does. */
    static FansGroup hostedGroup(Account a, Account b) throws Exception {
        String group = a.call("/group/by/host_uid", "auto_create=true&host_uid=" + a.uid).getString("group");
        b.call("/group/join", "group=" + group);
        login(a.phone, null);
        final FansGroup[] got = new FansGroup[1];
        FansGroupManager.getInstance().fetchGroupByHost(a.uid, (g) -> got[0] = g);
        assertTrue(until(() -> got[0] != null));
        return got[0];
    }

    /** The group page's 聊天室 tab: selecting it reloads the room list. */
    public static void openRoomsTab(WaMainActivity activity, FansGroup fansGroup) {
        ChatGroupPage page = new ChatGroupPage(activity, fansGroup);
        TalkUiManager.isActivityCurrent().showView(page);
        page.reload();
    }

    /** Presses and holds a message of the open chat. */
    static void longPress(String text) {
        View content = findText(root(), text);
        WaChatBasicCard card = ancestor(content, WaChatBasicCard.class);
        int[] at = new int[2];
        content.getLocationOnScreen(at);
        float x = at[0] + content.getWidth() / 2f, y = at[1] + content.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void job40_messageIsCopied() throws Exception {
        WaMainActivity activity = ProgramStart.launch();
        Account[] ab = friends();
        login(ab[0].phone, null);
        TalkManager.getInstance().openPrivateTalk(activity, ab[1].uid, ab[1].name, "");
        String text = unique("抄");
        say(text);
        assertTrue(shows(activity, text));
        longPress(text);
        // The menu's 复制 item.
        assertTrue(until(() -> root().findViewById(R.id.copy) != null));
        root().findViewById(R.id.copy).performClick();
        assertTrue(shows(activity, "复制成功"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void job44_emojiPanelSearchesFaces() throws Exception {
        WaMainActivity activity = ProgramStart.launch();
        Account[] ab = friends();
        login(ab[0].phone, null);
        TalkManager.getInstance().openPrivateTalk(activity, ab[1].uid, ab[1].name, "");
        assertTrue(until(() -> findEdit(root()) != null));
        ChatInputBar bar = ancestor(findEdit(root()), ChatInputBar.class);
        java.lang.reflect.Field emoji = ChatInputBar.class.getDeclaredField("emojiButton");
        emoji.setAccessible(true);
        ((View) emoji.get(bar)).performClick();
        // The face panel opens over the chat, with its search box.
        assertTrue(until(() -> findEdit(root()) != null && "搜索表情".equals(String.valueOf(findEdit(root()).getHint()))));
        assertTrue(ancestor(findEdit(root()), EmojiPanelContainer.class) != null);
    }

    @Test
    public void job45_voiceIsRecorded() throws Exception {
        WaMainActivity activity = ProgramStart.launch();
        Account[] ab = friends();
        login(ab[0].phone, null);
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TalkManager.getInstance().openPrivateTalk(activity, ab[1].uid, ab[1].name, "");
        assertTrue(until(() -> findEdit(root()) != null));
        ChatInputBar bar = ancestor(findEdit(root()), ChatInputBar.class);
        java.lang.reflect.Field voice = ChatInputBar.class.getDeclaredField("voiceButton");
        voice.setAccessible(true);
        View voiceButton = (View) voice.get(bar);
        assertEquals(View.VISIBLE, voiceButton.getVisibility());
        voiceButton.performClick();
        // The record bar opens over the chat; 录音 starts the recorder (the host's), its button turns to 停止.
        assertTrue(shows(activity, "录音"));
        ((View) findText(root(), "录音").getParent()).performClick();
        assertTrue(shows(activity, "停止"));
        // Robolectric's recorder writes no file: the microphone's two seconds are put where the recorder writes.
        View panel = ancestor(findText(root(), "停止"), VoiceRecordBar.RecordPanel.class);
        java.lang.reflect.Field path = panel.getClass().getSuperclass().getDeclaredField("audioPath");
        path.setAccessible(true);
        java.nio.file.Files.write(java.nio.file.Paths.get((String) path.get(panel)), "#!AMR\n".concat("voice".repeat(400)).getBytes());
        Thread.sleep(1500);   // the recording's length goes by the wall clock
        ((View) findText(panel, "停止").getParent()).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ((View) findText(panel, "发送").getParent()).performClick();
        // The voice is uploaded and sent: the chat shows its card, the server holds its address.
        assertTrue(until(() -> !panel.isShown() && find(root(), cn.fenbedex.talkmoment.chat.list.WaAudioCard.class) != null));
        assertTrue(until(() -> {
            try {
                return ab[1].call("/arena/room/private/message/offline/fetch", "start_msg_id=0").toString().replace("\\", "").contains("https://image.cdn.example/ugc/audio_");
            } catch (Exception e) {
                return false;
            }
        }));
    }

    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void job46_groupChatRoomsAreListedAndOpened() throws Exception {
        WaMainActivity activity = ProgramStart.launch();
        Account[] ab = friends();
        String name = unique("聊天室");
        String group = ab[0].call("/group/by/host_uid", "auto_create=true&host_uid=" + ab[0].uid).getString("group");
        ab[0].call("/arena/room/expert/post", "group=" + group + "&name=" + java.net.URLEncoder.encode(name, "UTF-8"));
        FansGroup fansGroup = hostedGroup(ab[0], ab[1]);
        openRoomsTab(activity, fansGroup);
        assertTrue(shows(activity, name));
        ancestor(findText(root(), name), WaBaseRecycleItem.class).performClick();
        assertTrue(until(() -> findEdit(root()) != null && ancestor(findEdit(root()), PrivateTalkView.class) != null));
        assertTrue(shows(activity, name));
    }

    @Test
    public void job47_chatRoomIsCreated() throws Exception {
        WaMainActivity activity = ProgramStart.launch();
        // The click guard keeps the last test's taps, on a clock that starts again: 创建 or 下一步 could be dropped.
        cn.fenbedex.talkmoment.home.user.ugc.CreateJobsTest.freshClock();
        Account[] ab = friends();
        FansGroup fansGroup = hostedGroup(ab[0], ab[1]);
        openRoomsTab(activity, fansGroup);
        // The empty list's 创建 button (not the 创建聊天室 header).
        assertTrue(until(() -> exactText(root(), "创建") != null));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        exactText(root(), "创建").performClick();
        String name = unique("新房");
        assertTrue(until(() -> findEdit(root()) != null));
        findEdit(root()).setText(name);
        click("下一步");
        assertTrue(shows(activity, ab[1].name));
        ((View) ancestor(findText(root(), ab[1].name), android.widget.Checkable.class)).performClick();
        // The title bar's 确定（1）, counting the one member picked.
        assertTrue(until(() -> exactText(root(), "确定（1）") != null));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        exactText(root(), "确定（1）").performClick();
        // The new room opens as a chat.
        assertTrue(until(() -> findEdit(root()) != null && ancestor(findEdit(root()), PrivateTalkView.class) != null));
        assertTrue(shows(activity, name));
        assertTrue(ab[1].answer("/arena/room/expert/under/group/list", "group=" + fansGroup.groupId).toString().contains(name));
    }

    @Test
    public void job48_chatRoomMembersAreListed() throws Exception {
        WaMainActivity activity = ProgramStart.launch();
        Account[] ab = friends();
        String group = ab[0].call("/group/by/host_uid", "auto_create=true&host_uid=" + ab[0].uid).getString("group");
        String room = ab[0].call("/arena/room/expert/post", "group=" + group + "&name=" + java.net.URLEncoder.encode(unique("房"), "UTF-8")).getString("room");
        ab[0].call("/arena/room/expert/members/add", "room=" + room + "&members=" + ab[1].uid);
        login(ab[0].phone, null);
        TalkUiManager.isActivityCurrent().showView(new MembersListPage(activity, room, null));
        assertTrue(shows(activity, ab[0].name));
        assertTrue(shows(activity, ab[1].name));
    }

    @Test
    public void job49_newMemberNotificationsAreListed() throws Exception {
        WaMainActivity activity = ProgramStart.launch();
        Account[] ab = friends();
        hostedGroup(ab[0], ab[1]);
        // The talk list's 新成员 row.
        WaTalkModel model = new WaTalkModel();
        model.mType = 6;
        TalkUiManager.isActivityCurrent().showPopup(new GroupNotificationView(activity, model, 0), null);
        assertTrue(shows(activity, ab[1].name));
    }
}
