package cn.fenbedex.talkmoment.card_feature.talk;

import static cn.fenbedex.talkmoment.TestSupport.onTop;
import static cn.fenbedex.talkmoment.TestSupport.top;
import static cn.fenbedex.talkmoment.home.user.profile.UserJobsTest.click;
import static cn.fenbedex.talkmoment.home.user.profile.UserJobsTest.findEdit;
import static cn.fenbedex.talkmoment.home.user.profile.UserJobsTest.findText;
import static cn.fenbedex.talkmoment.home.user.profile.UserJobsTest.loginAsAsked;
import static cn.fenbedex.talkmoment.home.user.profile.UserJobsTest.root;
import static cn.fenbedex.talkmoment.home.user.profile.UserJobsTest.shows;
import static cn.fenbedex.talkmoment.home.user.profile.UserJobsTest.toasts;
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
import cn.fenbedex.talkmoment.TestSupport;
import cn.fenbedex.talkmoment.WaMainActivity;
import cn.fenbedex.talkmoment.WaPictureSelectActivity;
import cn.fenbedex.talkmoment.chat.list.WaImagesCard;
import com.lzy.imagepicker.ui.ImageGridActivity;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationView;
import cn.fenbedex.talkmoment.card_feature.talk.private_talk.PrivateTalkView;
import cn.fenbedex.talkmoment.card_feature.talk.private_talk.WaMessageForwardView;
import cn.fenbedex.talkmoment.chat.bar.ChatInputBar;
import cn.fenbedex.talkmoment.chat.bar.VoiceRecordBar;
import cn.fenbedex.talkmoment.chat.group.ChatGroupPage;
import cn.fenbedex.talkmoment.home.user.ugc.CreateJobsTest;
import cn.fenbedex.talkmoment.home.user.ugc.EmojiPanelContainer;
import cn.fenbedex.talkmoment.chat.list.WaChatBasicCard;
import cn.fenbedex.talkmoment.chat.list.WaLabChatListView;
import cn.fenbedex.talkmoment.chat.list.WaSystemCard;
import cn.fenbedex.talkmoment.chat.group.MembersListPage;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.profile.UserJobsTest.Account;
import io.socket.client.IO;
import io.socket.client.Socket;
import org.json.JSONObject;
import unnamed.LabChatManager;
import unnamed.LabSocketClient;
import unnamed.MessageHeaderView;
import zmcn.fenbedex.zm.R;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import java.util.concurrent.TimeUnit;

/** Chat jobs, each driven as the app drives it, against the local API and Socket.IO server. */
@RunWith(RobolectricTestRunner.class)
// The app's singletons (chat socket, talk rooms) outlive each test's Activity in this JVM: jobs run in their numbered order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatJobsTest {

    /** Each test's clock starts again: the click guard forgets the last test's taps. */
    @Before
    public void freshClock() {
        CreateJobsTest.freshClock();
    }

    /**
     * This test's screen goes away with it: its views are detached while their Activity still stands. The app's chat
     * socket outlives it: a reconnect it began (a log-in's, about a second) lands here, with what it buffered (the
     * user's register), not in the next test.
     */
    @After
    public void closeScreen() {
        if (TalkUiManager.activity != null) {
            ((ViewGroup) TalkUiManager.activity.getWindow().getDecorView()).removeAllViews();
        }
        Object client = ReflectionHelpers.getField(LabChatManager.getInstance(), "socketClient");
        until(((Socket) ReflectionHelpers.getField(client, "socket"))::connected);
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

    /**
     * Logs in as this user (the app starts again as asked), and waits until the app's chat socket has reconnected (it
     * does on the new uid) and registered them: then they hear live messages, and the server takes theirs.
     */
    static WaMainActivity loginListening(Account user) throws Exception {
        java.lang.reflect.Field client = LabChatManager.class.getDeclaredField("socketClient"),
                socket = LabSocketClient.class.getDeclaredField("socket"), registered = LabSocketClient.class.getDeclaredField("connected");
        client.setAccessible(true);
        socket.setAccessible(true);
        registered.setAccessible(true);
        Object app = client.get(LabChatManager.getInstance());
        Socket appSocket = (Socket) socket.get(app);
        String before = appSocket.id();
        WaMainActivity activity = loginAsAsked(user.phone, null);
        assertTrue(until(() -> {
            try {
                return appSocket.connected() && !java.util.Objects.equals(before, appSocket.id()) && registered.getBoolean(app);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }));
        return activity;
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
        TalkUiManager.getInstance().showView(new TalkCardView(activity));
        assertTrue(shows(name));
        ancestor(findText(top(), name), WaTalkItem.class).performClick();
        assertTrue(until(() -> findEdit(top()) != null));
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
        assertTrue(until(() -> findEdit(top()) != null));
        findEdit(top()).setText(text);
        click("发送");
    }

    /** The send-state mark of the shown message with text (an error mark when the message has no server id). */
    static View sendState(String text) throws Exception {
        java.lang.reflect.Field icon = WaChatBasicCard.class.getDeclaredField("mSendStateIcon");
        icon.setAccessible(true);
        return (View) icon.get(ancestor(findText(top(), text), WaChatBasicCard.class));
    }

    @Test
    public void job38_privateChatSendsText() throws Exception {
        ProgramStart.launch();
        Account[] ab = friends();
        WaMainActivity activity = loginListening(ab[0]);
        // The profile page's 私聊 button opens the chat.
        TalkManager.getInstance().openPrivateTalk(activity, ab[1].uid, ab[1].name, "");
        assertTrue(shows(ab[1].name));
        String first = unique("你好"), reply = unique("回"), second = unique("再见");
        say(first);
        assertTrue(shows(first));
        Socket other = chatAs(ab[1]);
        try {
            other.emit("message", message(room(ab[1], ab[0]), ab[1].uid, reply));
            assertTrue(shows(reply));
        } finally {
            other.close();
        }
        say(second);
        assertTrue(shows(second));
        // Each own message keeps its row, with the id the server stored: no send-error mark.
        assertTrue(shows(first));
        assertEquals(View.GONE, sendState(first).getVisibility());
        assertEquals(View.GONE, sendState(second).getVisibility());
        // The server holds them for B: B's offline fetch brings both.
        assertTrue(until(() -> {
            try {
                String offline = ab[1].call("/arena/room/private/message/offline/fetch", "start_msg_id=0").toString();
                return offline.contains(first) && offline.contains(second);
            } catch (Exception e) {
                return false;
            }
        }));
    }

    /** The device's pictures: a media store holding these image files. */
    public static class MediaStoreImages extends android.content.ContentProvider {
        static java.io.File[] files = new java.io.File[0];

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            for (java.io.File f : files) cursor.addRow(new Object[]{f.getName(), f.getPath(), f.length(), 1, 1});
            return cursor;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The button of this name in the input bar of the chat on top. */
    static View inputBarButton(String button) throws Exception {
        java.lang.reflect.Field field = ChatInputBar.class.getDeclaredField(button);
        field.setAccessible(true);
        return (View) field.get(ancestor(findEdit(top()), ChatInputBar.class));
    }

    /** Taps an input bar button of the open chat; the picker it starts shows the media store, whose image at index is tapped. */
    static void pickWith(WaMainActivity activity, String button, int index) throws Exception {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        inputBarButton(button).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        WaPictureSelectActivity picker = org.robolectric.Robolectric.buildActivity(WaPictureSelectActivity.class, pick.intent).setup().get();
        org.robolectric.shadows.ShadowActivity.IntentForResult grid = Shadows.shadowOf(picker).getNextStartedActivityForResult();
        ImageGridActivity images = org.robolectric.Robolectric.buildActivity(ImageGridActivity.class, grid.intent).setup().get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        android.support.v7.widget.RecyclerView cells = ancestor(findText(images.getWindow().getDecorView(), "拍照"), android.support.v7.widget.RecyclerView.class);
        cells.getChildAt(1 + index).performClick();   // the first cell is 拍照
        Shadows.shadowOf(picker).receiveResult(grid.intent, Shadows.shadowOf(images).getResultCode(), Shadows.shadowOf(images).getResultIntent());
        Shadows.shadowOf(activity).receiveResult(pick.intent, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
    }

    @Test
    public void job38_picturesAreSent() throws Exception {
        ProgramStart.launch();
        Account[] ab = friends();
        java.io.File one = java.io.File.createTempFile("photo", ".jpg"), two = java.io.File.createTempFile("photo", ".jpg");
        java.nio.file.Files.write(one.toPath(), new byte[]{1, 2, 3});
        java.nio.file.Files.write(two.toPath(), new byte[]{4, 5, 6});
        MediaStoreImages.files = new java.io.File[]{one, two};
        org.robolectric.Robolectric.setupContentProvider(MediaStoreImages.class, "media");
        WaMainActivity activity = loginListening(ab[0]);   // A's chat socket sends the pictures
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Socket other = chatAs(ab[1]);
        java.util.List<String> got = new java.util.concurrent.CopyOnWriteArrayList<>();
        other.on("message", (args) -> got.add(args[0].toString()));
        try {
            TalkManager.getInstance().openPrivateTalk(activity, ab[1].uid, ab[1].name, "");
            assertTrue(until(() -> findEdit(top()) != null));
            // The picture button picks one; the camera button (no camera here) picks the other from the same grid.
            pickWith(activity, "pictureButton", 0);
            pickWith(activity, "cameraButton", 1);
            // Both show in A's chat, and reach B as images of the server's.
            assertTrue(until(() -> count(top(), WaImagesCard.class) == 2));
            assertTrue(until(() -> got.size() == 2));
            for (String message : got) assertTrue(message, message.contains("image.cdn.example"));
        } finally {
            other.close();
        }
    }

    static int count(View view, Class<?> type) {
        int n = type.isInstance(view) && view.isShown() ? 1 : 0;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) n += count(((ViewGroup) view).getChildAt(i), type);
        return n;
    }

    @Test
    public void job37_talkListShowsOfflineMessagesAndMarksAllRead() throws Exception {
        ProgramStart.launch();
        Account[] ab = friends();
        String text = unique("在吗");
        sendAs(ab[1], ab[0], text);
        WaMainActivity activity = loginAsAsked(ab[0].phone, null);
        TalkUiManager.getInstance().showView(new TalkCardView(activity));
        assertTrue(shows(ab[1].name));
        assertTrue(shows(text));
        assertTrue(until(() -> TalkManager.getInstance().getPrivateTalks().getUnreadCount() > 0));
        // The talk list's more icon opens the sheet.
        TalkCardView list = ancestor(findText(top(), text), TalkCardView.class);
        java.lang.reflect.Field topBar = TalkCardView.class.getDeclaredField("mTopBar"), more = MessageHeaderView.class.getDeclaredField("moreIcon");
        topBar.setAccessible(true);
        more.setAccessible(true);
        ((View) more.get(topBar.get(list))).performClick();
        click("全部标为已读");
        // The sheet goes: the talk list is on top again, and every talk is read.
        assertTrue("sheet gone, the talk list on top: " + top(), CreateJobsTest.waitFor(root(), () -> findText(top(), "全部标为已读") == null && onTop(TalkCardView.class)));
        assertTrue(until(() -> TalkManager.getInstance().getPrivateTalks().getUnreadCount() == 0));
        TalkManager.getInstance().refreshUnread();
        assertEquals(0, TalkManager.getInstance().getUnreadCount());
    }

    @Test
    public void job39_liveMessagesArrive() throws Exception {
        ProgramStart.launch();
        Account[] ab = friends();
        WaMainActivity activity = loginListening(ab[0]);
        Socket other = chatAs(ab[1]);
        try {
            String first = unique("实时"), second = unique("又来");
            // The talk list holds B's talk (their privity card); B's message shows in its row, which opens the chat,
            // where the next message arrives.
            TalkUiManager.getInstance().showView(new TalkCardView(activity));
            assertTrue(shows(ab[1].name));
            other.emit("message", message(room(ab[1], ab[0]), ab[1].uid, first));
            assertTrue(until(() -> onTop(TalkCardView.class) && findText(top(), first) != null));
            ancestor(findText(top(), ab[1].name), WaTalkItem.class).performClick();
            assertTrue(until(() -> onTop(PrivateTalkView.class) && findText(top(), first) != null));
            other.emit("message", message(room(ab[1], ab[0]), ab[1].uid, second));
            assertTrue(shows(second));
        } finally {
            other.close();
        }
    }

    /** A hosts a group that B has joined; the app logs in as A (started again as asked) and reads the group as the app does. */
    static FansGroup hostedGroup(Account a, Account b) throws Exception {
        String group = a.call("/group/by/host_uid", "auto_create=true&host_uid=" + a.uid).getString("group");
        b.call("/group/join", "group=" + group);
        loginAsAsked(a.phone, null);
        final FansGroup[] got = new FansGroup[1];
        FansGroupManager.getInstance().fetchGroupByHost(a.uid, (g) -> got[0] = g);
        assertTrue(until(() -> got[0] != null));
        return got[0];
    }

    /** The group page's 聊天室 tab: selecting it reloads the room list. */
    public static void openRoomsTab(FansGroup fansGroup) {
        ChatGroupPage page = new ChatGroupPage(TalkUiManager.activity, fansGroup);
        TalkUiManager.getInstance().showView(page);
        page.reload();
    }

    /** Presses and holds a message of the open chat; gives the press (its time and point). */
    static MotionEvent longPress(String text) {
        View content = findText(top(), text);
        WaChatBasicCard card = ancestor(content, WaChatBasicCard.class);
        int[] at = new int[2];
        content.getLocationOnScreen(at);
        float x = at[0] + content.getWidth() / 2f, y = at[1] + content.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        card.dispatchTouchEvent(down);
        return down;
    }

    /** Presses a message of the open chat, drags the finger off its bubble (to the screen's left edge) and lifts it. */
    static void slideOff(String text) {
        WaChatBasicCard card = ancestor(findText(top(), text), WaChatBasicCard.class);
        MotionEvent down = longPress(text);
        long now = down.getDownTime();
        float y = down.getY();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        card.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 1, y, 0));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        card.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 1, y, 0));
    }

    @Test
    public void job40_messageIsCopied() throws Exception {
        ProgramStart.launch();
        Account[] ab = friends();
        WaMainActivity activity = loginAsAsked(ab[0].phone, null);
        TalkManager.getInstance().openPrivateTalk(activity, ab[1].uid, ab[1].name, "");
        String text = unique("抄");
        say(text);
        assertTrue(shows(text));
        // Pressed, dragged off the bubble and lifted before the menu's time: no menu.
        slideOff(text);
        assertTrue(!TestSupport.waitUntil(() -> top().findViewById(R.id.copy) != null, 1500));
        longPress(text);
        // Back closes the menu over the chat, and leaves the chat; the next Back closes the chat.
        assertTrue(until(() -> top().findViewById(R.id.copy) != null));
        activity.onBackPressed();
        assertTrue(until(() -> onTop(PrivateTalkView.class) && top().findViewById(R.id.copy) == null));
        longPress(text);
        // The menu's 复制 item.
        assertTrue(until(() -> top().findViewById(R.id.copy) != null));
        top().findViewById(R.id.copy).performClick();
        assertTrue(toasts("复制成功"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        View chat = top();
        assertTrue(TestSupport.waitDrawing(root(), () -> TestSupport.inPlace(((unnamed.SwipePager) chat).getContentView()), 15000));
        activity.onBackPressed();
        assertTrue(TestSupport.waitDrawing(root(), () -> top() != chat, 15000));
    }

    @Test
    public void job40_ownMessageIsForwarded() throws Exception {
        ProgramStart.launch();
        Account[] ab = friends();
        Account c = Account.register("丙");
        ab[0].befriend(c);
        sendAs(c, ab[0], unique("早"));
        WaMainActivity activity = loginListening(ab[0]);   // A's chat socket sends the message
        TalkManager.getInstance().openPrivateTalk(activity, ab[1].uid, ab[1].name, "");
        String text = unique("转");
        say(text);
        assertTrue(shows(text));
        longPress(text);
        assertTrue(until(() -> top().findViewById(R.id.forward) != null));
        top().findViewById(R.id.forward).performClick();
        // 发送到: the talks, C's among them; C's row, then the confirm's 发送.
        assertTrue(until(() -> onTop(WaMessageForwardView.class) && findText(top(), c.name) != null));
        CreateJobsTest.pass(root(), 1000);   // the page slides in
        ancestor(findText(top(), c.name), WaBaseRecycleItem.class).performClick();
        assertTrue(shows("发送给 " + c.name));
        // Under the confirm's title, the message it forwards.
        assertTrue(exactText((View) findText(top(), "发送给 " + c.name).getParent(), text) != null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        exactText(top(), "发送").performClick();
        // The page slides away to B's chat; C's talk shows it as A's own message, and the server holds it for C.
        assertTrue(CreateJobsTest.waitFor(root(), () -> onTop(PrivateTalkView.class) && room(ab[0], ab[1]).equals(find(top(), PrivateTalkView.class).talkModel.mRoomId)));
        openTalkFromList(activity, c.name);
        assertTrue(shows(text));
        assertEquals(room(ab[0], c), find(top(), PrivateTalkView.class).talkModel.mRoomId);
        assertTrue(until(() -> {
            try {
                return c.call("/arena/room/private/message/offline/fetch", "start_msg_id=0").toString().contains(text);
            } catch (Exception e) {
                return false;
            }
        }));
    }

    @Test
    public void job40_ownMessageIsWithdrawn() throws Exception {
        ProgramStart.launch();
        Account[] ab = friends();
        // A has an avatar: 撤回 is offered on own messages that show one.
        ab[0].call("/profile/user/avatar/post", "avatar_url=https://image.cdn.example/avatar.png");
        WaMainActivity activity = loginListening(ab[0]);   // A's chat socket sends the message
        Socket other = chatAs(ab[1]);
        JSONObject[] withdrew = new JSONObject[1];
        other.on("message_withdrew", (args) -> withdrew[0] = (JSONObject) args[0]);
        try {
            TalkManager.getInstance().openPrivateTalk(activity, ab[1].uid, ab[1].name, "");
            String text = unique("撤");
            say(text);
            assertTrue(shows(text));
            longPress(text);
            assertTrue(until(() -> top().findViewById(R.id.withdraw) != null));
            top().findViewById(R.id.withdraw).performClick();
            // B's device hears of it; the server holds the message as withdrawn.
            assertTrue(until(() -> withdrew[0] != null));
            assertTrue(withdrew[0].toString().contains(text));
            assertEquals("withdrew", ab[1].call("/arena/room/private/message/get", "room=" + room(ab[0], ab[1]))
                    .getJSONArray("list").getJSONObject(0).getString("type"));
            // A's chat no longer shows it.
            assertTrue(until(() -> onTop(PrivateTalkView.class) && findText(top(), text) == null));
        } finally {
            other.close();
        }
    }

    /** The privity card the server sent to the two friends' talk. */
    static JSONObject privityCard(Account a, Account b) throws Exception {
        org.json.JSONArray list = b.call("/arena/room/private/message/get", "room=" + room(a, b)).getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            if ("privity_score_upgrade".equals(list.getJSONObject(i).getJSONObject("content").optString("content_type"))) return list.getJSONObject(i);
        }
        return null;
    }

    static int countText(View view, String text) {
        if (view instanceof android.widget.TextView) return view.isShown() && text.contentEquals(((android.widget.TextView) view).getText()) ? 1 : 0;
        int n = 0;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) n += countText(((ViewGroup) view).getChildAt(i), text);
        return n;
    }

    @Test
    public void job42_privityCardGreets() throws Exception {
        ProgramStart.launch();
        Account[] ab = friends();
        // Becoming friends brought the privity card to their talk; B greets first.
        long card = privityCard(ab[0], ab[1]).getLong("msg_id");
        ab[1].call("/arena/user/privity/claps/post", "uid=" + ab[1].uid + "&msg_id=" + card);
        WaMainActivity activity = loginAsAsked(ab[0].phone, null);
        Socket other = chatAs(ab[1]);
        java.util.List<String> got = new java.util.concurrent.CopyOnWriteArrayList<>();
        other.on("message", (args) -> got.add(args[0].toString()));
        try {
            openTalkFromList(activity, ab[1].name);
            // B's greeting notice, the last message; above it (the user scrolls up) the card, with B's Hi.
            assertTrue(shows(ab[1].name + "打了个招呼"));
            ancestor(findText(top(), ab[1].name + "打了个招呼"), WaLabChatListView.class).scrollToPosition(0);
            assertTrue(shows("默契度"));
            assertTrue(until(() -> countText(top(), "Hi") == 1));
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            exactText(top(), "打招呼").performClick();
            // Both have greeted: the greeting dialog shows; Back, and the card says so. B hears of it, the server holds both.
            assertTrue(shows("你与「" + ab[1].name + "」互相打了招呼"));
            CreateJobsTest.pass(root(), 1000);   // the dialog slides in
            activity.onBackPressed();
            assertTrue("greeting dialog gone, the chat on top: " + top(), CreateJobsTest.waitFor(root(), () -> !onTop(WaSystemCard.GreetingNotifyView.class)
                    && onTop(PrivateTalkView.class) && findText(top(), "已打招呼") != null));
            assertTrue(until(() -> countText(top(), "Hi") == 2));
            assertTrue(until(() -> got.stream().anyMatch((m) -> m.contains("privity_second_claps") && m.contains(ab[0].name))));
            org.json.JSONArray claps = new JSONObject(privityCard(ab[0], ab[1]).getJSONObject("content").getString("R")).getJSONArray("claps");
            assertEquals("[" + ab[1].uid + "," + ab[0].uid + "]", claps.toString());
        } finally {
            other.close();
        }
    }

    @Test
    public void job44_emojiPanelSearchesFaces() throws Exception {
        ProgramStart.launch();
        Account[] ab = friends();
        // B's post holds two pictures under a word.
        String word = unique("笑"), gif = "https://image.cdn.example/gif/" + word;
        String group = ab[1].call("/group/by/host_uid", "auto_create=true&host_uid=" + ab[1].uid).getString("group");
        ab[1].call("/group/lego/multi/post", "group=" + group + "&R=" + java.net.URLEncoder.encode("{\"text\":\"" + word + "\",\"size\":\"M\"}||{\"src\":\""
                + gif + "1.gif\"}||{\"src\":\"" + gif + "2.gif\"}", "UTF-8"));
        WaMainActivity activity = loginListening(ab[0]);   // A's chat socket sends the picture
        Socket other = chatAs(ab[1]);
        java.util.List<String> got = new java.util.concurrent.CopyOnWriteArrayList<>();
        other.on("message", (args) -> got.add(args[0].toString()));
        try {
            TalkManager.getInstance().openPrivateTalk(activity, ab[1].uid, ab[1].name, "");
            assertTrue(until(() -> findEdit(top()) != null));
            inputBarButton("emojiButton").performClick();
            // The face panel opens over the chat, with its search box.
            assertTrue(until(() -> findEdit(top()) != null && "搜索表情".equals(String.valueOf(findEdit(top()).getHint()))));
            EmojiPanelContainer panel = ancestor(findEdit(top()), EmojiPanelContainer.class);
            assertTrue(panel != null);
            CreateJobsTest.pass(root(), 1000);   // the panel slides in
            // The word finds B's two pictures: a row of the search cell and the two; the first is sent.
            findEdit(panel).setText(word);
            android.support.v7.widget.RecyclerView faces = CreateJobsTest.find(panel, android.support.v7.widget.RecyclerView.class);
            assertTrue(until(() -> faces.getChildCount() == 1 && ((ViewGroup) faces.getChildAt(0)).getChildAt(1).isShown()));
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            ((ViewGroup) faces.getChildAt(0)).getChildAt(1).performClick();
            // The panel slides away; A's chat shows the picture, and B receives it.
            assertTrue(CreateJobsTest.waitFor(root(), () -> onTop(PrivateTalkView.class) && count(top(), WaImagesCard.class) == 1));
            assertTrue(until(() -> got.stream().anyMatch((m) -> m.contains(word + "1.gif"))));
        } finally {
            other.close();
        }
    }

    @Test
    public void job45_voiceIsRecorded() throws Exception {
        ProgramStart.launch();
        Account[] ab = friends();
        WaMainActivity activity = loginListening(ab[0]);   // A's chat socket sends the voice
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TalkManager.getInstance().openPrivateTalk(activity, ab[1].uid, ab[1].name, "");
        assertTrue(until(() -> findEdit(top()) != null));
        View voiceButton = inputBarButton("voiceButton");
        assertEquals(View.VISIBLE, voiceButton.getVisibility());
        voiceButton.performClick();
        // The record bar opens over the chat; 录音 starts the recorder (the host's), its button turns to 停止.
        assertTrue(shows("录音"));
        ((View) findText(top(), "录音").getParent()).performClick();
        assertTrue(shows("停止"));
        // Robolectric's recorder writes no file: the microphone's two seconds are put where the recorder writes.
        View panel = ancestor(findText(top(), "停止"), VoiceRecordBar.RecordPanel.class);
        java.lang.reflect.Field path = panel.getClass().getSuperclass().getDeclaredField("audioPath");
        path.setAccessible(true);
        java.nio.file.Files.write(java.nio.file.Paths.get((String) path.get(panel)), "#!AMR\n".concat("voice".repeat(400)).getBytes());
        Thread.sleep(1500);   // the recording's length goes by the wall clock
        ((View) findText(panel, "停止").getParent()).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ((View) findText(panel, "发送").getParent()).performClick();
        // The voice is uploaded and sent: the chat shows its card, the server holds its address.
        assertTrue(until(() -> find(top(), VoiceRecordBar.RecordPanel.class) == null && find(top(), cn.fenbedex.talkmoment.chat.list.WaAudioCard.class) != null));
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
        ProgramStart.launch();
        Account[] ab = friends();
        String name = unique("聊天室");
        String group = ab[0].call("/group/by/host_uid", "auto_create=true&host_uid=" + ab[0].uid).getString("group");
        ab[0].call("/arena/room/expert/post", "group=" + group + "&name=" + java.net.URLEncoder.encode(name, "UTF-8"));
        FansGroup fansGroup = hostedGroup(ab[0], ab[1]);
        openRoomsTab(fansGroup);
        assertTrue(shows(name));
        ancestor(findText(top(), name), WaBaseRecycleItem.class).performClick();
        assertTrue(until(() -> findEdit(top()) != null && ancestor(findEdit(top()), PrivateTalkView.class) != null));
        assertTrue(shows(name));
    }

    @Test
    public void job47_chatRoomIsCreated() throws Exception {
        ProgramStart.launch();
        Account[] ab = friends();
        FansGroup fansGroup = hostedGroup(ab[0], ab[1]);
        openRoomsTab(fansGroup);
        // The empty list's 创建 button (not the 创建聊天室 header).
        assertTrue(until(() -> exactText(top(), "创建") != null));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        exactText(top(), "创建").performClick();
        String name = unique("新房");
        assertTrue(until(() -> findEdit(top()) != null));
        findEdit(top()).setText(name);
        click("下一步");
        assertTrue(shows(ab[1].name));
        ((View) ancestor(findText(top(), ab[1].name), android.widget.Checkable.class)).performClick();
        // The title bar's 确定（1）, counting the one member picked.
        assertTrue(until(() -> exactText(top(), "确定（1）") != null));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        exactText(top(), "确定（1）").performClick();
        // The new room opens as a chat.
        assertTrue(until(() -> findEdit(top()) != null && ancestor(findEdit(top()), PrivateTalkView.class) != null));
        assertTrue(shows(name));
        assertTrue(ab[1].answer("/arena/room/expert/under/group/list", "group=" + fansGroup.groupId).toString().contains(name));
    }

    @Test
    public void job48_chatRoomMembersAreListed() throws Exception {
        ProgramStart.launch();
        Account[] ab = friends();
        String group = ab[0].call("/group/by/host_uid", "auto_create=true&host_uid=" + ab[0].uid).getString("group");
        String room = ab[0].call("/arena/room/expert/post", "group=" + group + "&name=" + java.net.URLEncoder.encode(unique("房"), "UTF-8")).getString("room");
        ab[0].call("/arena/room/expert/members/add", "room=" + room + "&members=" + ab[1].uid);
        // A third member: the host is offered the remove cell, the last cell of the list.
        Account c = Account.register("丙");
        ab[0].call("/arena/room/expert/members/add", "room=" + room + "&members=" + c.uid);
        WaMainActivity activity = loginAsAsked(ab[0].phone, null);
        TalkUiManager.getInstance().showView(new MembersListPage(activity, room, null));
        assertTrue(shows(ab[0].name));
        assertTrue(shows(ab[1].name));
        assertTrue(shows(c.name));
        View page = top();
        assertTrue(TestSupport.waitDrawing(root(), () -> TestSupport.inPlace(((unnamed.SwipePager) page).getContentView()), 15000));
        android.support.v7.widget.RecyclerView cells = ancestor(findText(page, c.name), android.support.v7.widget.RecyclerView.class);
        assertEquals(4, cells.getChildCount());
        cn.fenbedex.talkmoment.home.user.fansgroup.PostJobsTest.tap(cells.getChildAt(3));
        // 删除成员 offers both members to pick, not the host.
        assertTrue(shows("删除成员"));
        assertTrue(shows(ab[1].name));
        assertTrue(shows(c.name));
        assertEquals(null, findText(top(), ab[0].name));
    }

    @Test
    public void job49_newMemberNotificationsAreListed() throws Exception {
        ProgramStart.launch();
        Account[] ab = friends();
        hostedGroup(ab[0], ab[1]);
        // The talk list's 新成员 row.
        WaTalkModel model = new WaTalkModel();
        model.mType = 6;
        TalkUiManager.getInstance().showPopup(new GroupNotificationView(TalkUiManager.activity, model, 0), null);
        assertTrue(shows(ab[1].name));
    }
}
