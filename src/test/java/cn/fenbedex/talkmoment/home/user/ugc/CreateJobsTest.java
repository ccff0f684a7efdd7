package cn.fenbedex.talkmoment.home.user.ugc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.TestSupport;
import cn.fenbedex.talkmoment.WaMainActivity;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.framework.share.ShareJobsTest;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.GroupJobsTest;
import cn.fenbedex.talkmoment.home.user.fansgroup.PostJobsTest;
import java.io.InputStream;
import java.net.URL;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import unnamed.UserManager;

/** Creating content, through the post editor that the shell's edit button opens. */
@RunWith(RobolectricTestRunner.class)
public class CreateJobsTest {
    public static final long WAIT = 15000;
    static final Random RANDOM = new Random();

    WaMainActivity activity;

    /** The app started, a new user logged in from its start-up prompt (GroupJobsTest.startLoggedIn). */
    @Before
    public void start() {
        GroupJobsTest.startLoggedIn();
        activity = GroupJobsTest.activity;
    }

    // ---- fixture: the app's own calls ----

    /**
     * Each test starts as a new process would: the clock restarts for every test, so the click
     * guard's times of the last test (kept in statics) are dropped, and a second passes.
     */
    public static void freshClock() {
        for (String name : new String[] {"lastClickTime", "lastScrollTime", "lastDistance"}) {
            try {
                java.lang.reflect.Field f = unnamed.ClickGuard.class.getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, f.getType() == int.class ? (Object) 0 : (Object) 0L);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Logs a new phone number in as the log-in page does: vcode, log-in with captcha, onLoginSuccess. */
    public static int login() throws Exception {
        String phone = "137" + (10000000 + RANDOM.nextInt(89999999));
        AtomicReference<String> sent = new AtomicReference<>();
        UserManager.getInstance().requestVerifyCode(phone, "login", (e, r) -> sent.set(r == null ? "" : r));
        assertTrue(TestSupport.waitUntil(() -> sent.get() != null, WAIT));
        String code;
        try (InputStream in = new URL("http://api.example/_local/vcode?phone=" + phone).openStream()) {
            code = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONObject("result").getString("code");
        }
        AtomicReference<String> answer = new AtomicReference<>();
        UserManager.getInstance().loginWithCaptcha(phone, code, (e, r) -> answer.set(r == null ? "" : r));
        assertTrue(TestSupport.waitUntil(() -> answer.get() != null, WAIT));
        UserManager.getInstance().onLoginSuccess(new JSONObject(answer.get()).getJSONObject("result"));
        return UserManager.getInstance().getUserId();
    }

    /** A new group of the logged-in user, made as the group-creation page does. */
    public static FansGroup createGroup() {
        AtomicReference<Object> got = new AtomicReference<>();
        FansGroupManager.getInstance().createGroup(null, null, "圈" + Long.toString(System.nanoTime(), 36), "", "public", "", got::set);
        assertTrue(TestSupport.waitUntil(() -> got.get() != null, WAIT));
        assertTrue("group: " + got.get(), got.get() instanceof FansGroup);
        return (FansGroup) got.get();
    }

    /** Lets the given time pass on screen, frame by frame: delayed tasks run and pages slide (the click guard's 500 ms pass too). */
    public static void pass(View screen, long millis) {
        android.graphics.Canvas frame = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis; t += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            screen.draw(frame);
        }
    }

    /** Waits for the server's answer while the app's animations run on, frame by frame (pages slide by drawing). */
    public static boolean waitFor(View screen, java.util.function.BooleanSupplier condition) {
        return TestSupport.waitUntil(() -> {
            pass(screen, 50);
            return condition.getAsBoolean();
        }, WAIT);
    }

    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    public static View findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = findText(g.getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** A private view of the app's page (the buttons a user taps). */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static View findTextContaining(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = findTextContaining(g.getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** What the user sees on top (GroupJobsTest.top(): a page as its content). */
    static View top() {
        return GroupJobsTest.top();
    }

    /** The whole window, drawn while waiting (pages slide in and out as they are drawn). */
    static View window() {
        return GroupJobsTest.activity.getWindow().getDecorView();
    }

    /**
     * The app's group page (the shell, on top) and its centre edit button, then an entry of the entry panel it shows
     * (on top); returns the editor it opens, once slid in (an entry's tool may show over it).
     */
    static WaEditUGCView openEditor(String entry) throws InterruptedException {
        assertTrue("the app's group page on top", waitFor(window(), () -> GroupJobsTest.shown(unnamed.FansGroupView.FansGroupLayout.class) != null));
        PostJobsTest.tap(field(GroupJobsTest.shown(unnamed.FansGroupView.FansGroupLayout.class), "editButton"));
        assertTrue("entry panel on top", waitFor(window(), () -> top() instanceof UgcEntryPanel));
        GroupJobsTest.tapText(entry);
        assertTrue("editor in place", TestSupport.waitDrawing(window(), () -> find(window(), WaEditUGCView.class) != null
                && TestSupport.inPlace(find(window(), WaEditUGCView.class)), WAIT));
        return find(window(), WaEditUGCView.class);
    }

    /** The page of this class, once it is on top and has slid in. */
    static <T extends View> T pageOnTop(Class<T> type) {
        assertTrue(type.getSimpleName() + " on top", TestSupport.waitDrawing(window(), () -> type.isInstance(top()) && TestSupport.inPlace(top()), WAIT));
        return type.cast(top());
    }

    /** The editor's send, tapped; the editor leaves the screen and the app's group page is on top again. Returns the group posted to. */
    static String send(WaEditUGCView editor) throws InterruptedException {
        return send(editor, TalkUiManager.getInstance().getFeatureContainer().getMainView());
    }

    /** The editor's send, tapped; the editor leaves the screen, and the page it was opened from is on top again. */
    static String send(WaEditUGCView editor, View under) throws InterruptedException {
        View send = field(editor, "sendButton");
        assertTrue("editor on top, its send enabled", waitFor(window(), () -> top() == editor && send.isEnabled()));
        PostJobsTest.tap(send);
        assertTrue("editor closed", TestSupport.waitDrawing(window(), () -> find(window(), WaEditUGCView.class) == null && TestSupport.top() == under, WAIT));
        return ((FansGroup) field(editor, "fansGroup")).groupId;
    }

    // ---- jobs ----

    /** Write a text post in the editor and send it; the editor closes and the group has the post. */
    @Test
    public void writeAndPublishPost() throws Exception {
        WaEditUGCView editor = openEditor("文字");
        String text = "第一帖 " + RANDOM.nextInt();
        find(editor, WaEditUGCView.TextArea.class).editText.setText(text);
        assertTrue(groupPosts(send(editor)).contains("\"text\":\"" + text + "\""));
    }

    /** A link copied from another app is imported by 转帖; the app takes the server's share and clears the clipboard;
     *  the editor shows the link's card, and the post sent carries the link. */
    @Test
    public void importLink() throws Exception {
        String link = "https://news.example/a/" + RANDOM.nextInt(100000);
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("link", "看看 " + link));
        WaEditUGCView editor = openEditor("转帖");
        assertTrue("share saved", waitFor(window(), () -> (long) field(editor, "draftId") > 0));
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue("link card shown on top", waitFor(window(), () -> GroupJobsTest.shown(cn.fenbedex.talkmoment.group.combination.NewsCard.class) != null
                && GroupJobsTest.findText(top(), link) != null));
        assertTrue(groupPosts(send(editor)).contains("\"url\":\"" + link + "\""));
    }

    /** Under an imported link's card, delete pressed at the start of a written text (no text area before it to join)
     *  keeps the text in the editor. */
    @Test
    public void deleteAtStartUnderLinkKeepsText() throws Exception {
        String link = "https://news.example/c/" + RANDOM.nextInt(100000);
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("link", link));
        WaEditUGCView editor = openEditor("转帖");
        assertTrue("link card shown on top", waitFor(window(), () -> GroupJobsTest.shown(WaEditUGCView.LinkArea.class) != null
                && GroupJobsTest.findText(top(), link) != null));
        ViewGroup areas = field(editor, "areaLayout");
        View under = areas.getChildAt(areas.indexOfChild(GroupJobsTest.shown(WaEditUGCView.LinkArea.class)) + 1);
        assertTrue("a text area under the link", under instanceof WaEditUGCView.TextArea);
        android.widget.EditText edit = ((WaEditUGCView.TextArea) under).editText;
        String text = "链接下面 " + RANDOM.nextInt(1000);
        edit.setText(text);
        edit.requestFocus();
        edit.setSelection(0);
        edit.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DEL));
        pass(window(), 300);
        assertTrue("the text still in the editor on top", top() == editor && GroupJobsTest.findText(editor, text) != null);
    }

    /** Share-in: a text with a link shared from another app opens the editor (the share page's page) with the text and the
     *  link's card; posted into a group picked in the editor, the post carries both. */
    @Test
    public void shareTextIn() throws Exception {
        FansGroup group = createGroup();
        String link = "https://news.example/b/" + RANDOM.nextInt(100000);
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_SEND).setType("text/plain")
                .putExtra(android.content.Intent.EXTRA_TEXT, "值得一看 " + link);
        cn.fenbedex.talkmoment.WaShareActivity share = org.robolectric.Robolectric.buildActivity(cn.fenbedex.talkmoment.WaShareActivity.class, intent).setup().get();
        View page = share.getWindow().getDecorView();
        WaEditUGCView editor = find(page, WaEditUGCView.class);
        assertNotNull("editor shown", editor);
        assertTrue("text and link card shown", waitFor(page, () -> GroupJobsTest.find(editor, cn.fenbedex.talkmoment.group.combination.NewsCard.class, View::isShown) != null
                && GroupJobsTest.findText(editor, link) != null && "值得一看".equals(find(editor, WaEditUGCView.TextArea.class).getText().trim())));
        PostJobsTest.tap(GroupJobsTest.findText(editor, "发布的圈子"));
        assertTrue("my groups listed", waitFor(page, () -> GroupJobsTest.findText(editor, group.name) != null));
        PostJobsTest.tap((View) GroupJobsTest.findText(editor, group.name).getParent());
        PostJobsTest.tap(field(editor, "doneButton"));
        View send = field(editor, "sendButton");
        assertTrue("send enabled", waitFor(page, send::isEnabled));
        PostJobsTest.tap(send);
        assertTrue("share closed", waitFor(page, share::isFinishing));
        String posts = groupPosts(group.groupId);
        assertTrue(posts, posts.contains("值得一看") && posts.contains("\"url\":\"" + link + "\""));
    }

    /** Colour card: 彩笺 adds a card in the server's first board style; the post sent carries the card's text and colours. */
    @Test
    public void writeColourCard() throws Exception {
        WaEditUGCView editor = openEditor("彩笺");
        assertTrue("colour card on top", waitFor(window(), () -> GroupJobsTest.shown(WaEditUGCView.WaEditBoardArea.class) != null));
        String text = "彩笺 " + RANDOM.nextInt(1000);
        GroupJobsTest.shown(WaEditUGCView.WaEditBoardArea.class).getEditText().setText(text);
        String posts = groupPosts(send(editor));
        assertTrue(posts, posts.contains("\"text\":\"" + text + "\"") && posts.contains("\"type\":\"text_board\"") && posts.contains("\"bg_color\":\"#ff7a00\""));
    }

    /** Text typed in the editor is kept as a draft; the draft box lists it and reopens it in the editor. */
    @Test
    public void saveAndReopenDraft() throws Exception {
        String text = "草稿 " + RANDOM.nextInt();
        WaEditUGCView editor = openEditor("文字");
        find(editor, WaEditUGCView.TextArea.class).editText.setText(text);
        pass(window(), 300);
        UgcDraftStore.getInstance().loadDrafts();
        assertEquals(text, new JSONObject(UgcDraftStore.getInstance().getDraftsSortedByTime().get(0).title).optString("text"));

        find(editor, WaEditUGCView.TextArea.class).editText.setText("");
        PostJobsTest.tap(field(editor, "draftButton"));
        View item = GroupJobsTest.findText(pageOnTop(WaDraftView.class), text);
        assertNotNull("draft listed", item);
        PostJobsTest.tap((View) item.getParent());
        assertTrue("the draft in the editor, on top", TestSupport.waitDrawing(window(), () -> top() == editor
                && text.equals(find(editor, WaEditUGCView.TextArea.class).getText()), WAIT));
    }

    /** A to-do list added from the tools box (清单) is saved to the server and posted with the post;
     *  ticking its item on the post's card ticks it on the server too. */
    @Test
    public void createAndTickTodoList() throws Exception {
        WaEditUGCView editor = openEditor("百宝箱");
        assertTrue("tools box on top", waitFor(window(), () -> top() instanceof ToolsBoxPanel));
        GroupJobsTest.tapText("清单");
        assertTrue("to-do list on top", waitFor(window(), () -> top() == editor && GroupJobsTest.shown(WaTodoListView.class) != null));
        WaTodoListView list = GroupJobsTest.shown(WaTodoListView.class);
        String item = "买花 " + RANDOM.nextInt(1000);
        find(list, android.widget.EditText.class).setText(item);
        pass(window(), 600);
        String group = send(editor);
        assertTrue("list saved", list.model.id > 0);
        long lego = ShareJobsTest.serverGet("/converse/group/user/moment/session/list?group=" + group + "&uid=" + cn.fenbedex.talkmoment.AppSettings.getUid()).getJSONArray("sessions").getJSONObject(0).getLong("lego_id");

        View page = ShareJobsTest.openPost(activity, lego);
        WaTodoListView card = find(page, WaTodoListView.class);
        assertNotNull("to-do list on the post's card", card);
        View row = (View) GroupJobsTest.findText(card, item).getParent();
        PostJobsTest.tap(row);
        assertTrue("ticked on the card", waitFor(window(), () -> ((android.widget.Checkable) row).isChecked()));
        assertTrue("ticked on the server", session(lego).message.text.contains("\"content\":\"" + item + "\",\"status\":1"));
        assertTrue(TestSupport.onTop(row));
    }

    /** A post of the user's group, opened for editing from its card (修改) on its page, is sent back; the editor closes,
     *  and the server keeps the new text. */
    @Test
    public void editPost() throws Exception {
        long legoId = PostJobsTest.publish("{\"text\":\"旧的\",\"size\":\"M\"}", createGroup().groupId);
        View page = ShareJobsTest.openPost(activity, legoId);
        PostJobsTest.tapCardMenu(page, "修改");
        WaEditUGCView editor = pageOnTop(WaEditUGCView.class);
        String text = "改过的 " + RANDOM.nextInt();
        find(editor, WaEditUGCView.TextArea.class).editText.setText(text);
        send(editor, page);
        assertTrue(session(legoId).message.text.contains(text));
    }

    static cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard session(long legoId) {
        AtomicReference<cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard> got = new AtomicReference<>();
        AtomicReference<Boolean> done = new AtomicReference<>();
        FansGroupManager.getInstance().fetchSessionByLego(legoId, (e, c) -> { got.set(c); done.set(true); });
        assertTrue(TestSupport.waitUntil(() -> done.get() != null, WAIT));
        assertNotNull("post " + legoId, got.get());
        return got.get();
    }

    /** The video entry opens the recorder; with no camera (the recorder stand-in) its preview stays masked.
     *  Its local button picks a video of the device instead: the recorder closes and the video lands in the editor,
     *  which uploads it and its cover (no 重新上传); the post sent carries the uploaded video. */
    @Test
    public void recordOrPickShortVideo() throws Exception {
        WaEditUGCView editor = openEditor("视频");
        android.content.Intent started = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull("recorder started", started);
        cn.fenbedex.talkmoment.WaShortVideoActivity recorder = org.robolectric.Robolectric
                .buildActivity(cn.fenbedex.talkmoment.WaShortVideoActivity.class, started).setup().get();
        pass(recorder.getWindow().getDecorView(), 600);
        unnamed.ShortVideoRecordView record = find(recorder.getWindow().getDecorView(), unnamed.ShortVideoRecordView.class);
        assertNotNull("record view shown", record);
        assertEquals(View.VISIBLE, ((View) field(record, "maskView")).getVisibility());

        java.io.File video = pickLocalVideo(recorder, record);
        assertTrue("uploaded", waitFor(window(), ((View) field(editor, "sendButton"))::isEnabled));
        assertTrue("the editor on top, without 重新上传", top() == editor && GroupJobsTest.findText(editor, "重新上传") == null);
        String posts = groupPosts(send(editor));
        java.util.regex.Matcher source = java.util.regex.Pattern.compile("\"source\":\"(https://image.cdn.example/[^\"]+)\"").matcher(posts);
        assertTrue(posts, posts.contains("\"type\":\"video\"") && source.find());
        try (InputStream in = new URL(source.group(1)).openStream()) {
            assertTrue("the server serves the picked video", java.util.Arrays.equals(java.nio.file.Files.readAllBytes(video.toPath()), in.readAllBytes()));
        }
    }

    /** The recorder's local button picks a video of the device: the picker and the recorder close, and the video lands
     *  in the editor, on top. */
    static java.io.File pickLocalVideo(cn.fenbedex.talkmoment.WaShortVideoActivity recorder, unnamed.ShortVideoRecordView record) throws Exception {
        PostJobsTest.tap(field(record, "localButton"));
        android.content.Intent select = org.robolectric.Shadows.shadowOf(recorder).getNextStartedActivity();
        assertNotNull("video picker started", select);
        cn.fenbedex.talkmoment.WaVideoSelectActivity picker = org.robolectric.Robolectric
                .buildActivity(cn.fenbedex.talkmoment.WaVideoSelectActivity.class, select).setup().get();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = org.robolectric.Shadows.shadowOf(picker).getNextStartedActivityForResult();
        assertNotNull("device videos offered", pick);
        java.io.File video = java.io.File.createTempFile("clip", ".mp4");
        java.nio.file.Files.write(video.toPath(), ("clip" + RANDOM.nextInt()).repeat(100).getBytes());
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1,
                android.graphics.Bitmap.createBitmap(72, 128, android.graphics.Bitmap.Config.ARGB_8888));
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(video.getPath(), android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "720");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(video.getPath(), android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1280");
        org.robolectric.Shadows.shadowOf(picker).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(video)));
        assertTrue("picker and recorder closed", picker.isFinishing() && TestSupport.waitUntil(recorder::isFinishing, WAIT));
        assertTrue("video in the editor on top", waitFor(window(), () -> GroupJobsTest.shown(WaEditUGCView.VideoArea.class) != null));
        return video;
    }

    /** The recorder turned (the system recreates it, as on rotation) still hands a video picked with its local button to
     *  the editor. */
    @Test
    public void pickShortVideoAfterTurning() throws Exception {
        openEditor("视频");
        android.content.Intent started = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull("recorder started", started);
        cn.fenbedex.talkmoment.WaShortVideoActivity recorder = org.robolectric.Robolectric
                .buildActivity(cn.fenbedex.talkmoment.WaShortVideoActivity.class, started).setup().recreate().get();
        pass(recorder.getWindow().getDecorView(), 600);
        unnamed.ShortVideoRecordView record = find(recorder.getWindow().getDecorView(), unnamed.ShortVideoRecordView.class);
        assertTrue("record view shown", record != null && record.isShown());
        pickLocalVideo(recorder, record);
    }

    /** The logged-in user's posts in the group as the server lists them (their content, R, as text; the newest first, reviewed
     *  or not), read with the user's token. */
    static String groupPosts(String groupId) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL("http://backend.groups.example/converse/group/user/moment/session/list?group="
                    + groupId + "&uid=" + cn.fenbedex.talkmoment.AppSettings.getUid()).openConnection();
            c.setRequestProperty("token", cn.fenbedex.talkmoment.AppSettings.getToken());
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).replace("\\", "");
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A post with images: the image entry opens the picture picker; the image chosen in the picker's grid lands in the editor,
     *  is uploaded (no 重新上传), and the post sent carries its address. */
    @Test
    public void pickPhotos() throws Exception {
        org.robolectric.Shadows.shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WaEditUGCView editor = openEditor("图片");
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("picker started", pick);
        org.robolectric.android.controller.ActivityController<cn.fenbedex.talkmoment.WaPictureSelectActivity> picker = org.robolectric.Robolectric
                .buildActivity(cn.fenbedex.talkmoment.WaPictureSelectActivity.class, pick.intent).setup();
        org.robolectric.shadows.ShadowActivity.IntentForResult grid = org.robolectric.Shadows.shadowOf(picker.get()).getNextStartedActivityForResult();
        assertNotNull("image grid started", grid);
        java.io.File photo = java.io.File.createTempFile("photo", ".jpg");
        java.nio.file.Files.write(photo.toPath(), "picture".repeat(100).getBytes());
        com.lzy.imagepicker.bean.ImageItem item = new com.lzy.imagepicker.bean.ImageItem();
        item.path = item.b = photo.getPath();
        java.util.ArrayList<com.lzy.imagepicker.bean.ImageItem> chosen = new java.util.ArrayList<>();
        chosen.add(item);
        org.robolectric.Shadows.shadowOf(picker.get()).receiveResult(grid.intent, 1004, new android.content.Intent().putExtra("extra_result_items", chosen));
        pass(window(), 300);
        assertTrue("picker closed", picker.get().isFinishing());
        assertEquals(1, editor.getImageCount());
        assertTrue("uploaded", waitFor(window(), ((View) field(editor, "sendButton"))::isEnabled));
        assertTrue("the editor on top, without 重新上传", top() == editor && GroupJobsTest.findText(editor, "重新上传") == null);
        assertTrue(groupPosts(send(editor)).contains("https://image.cdn.example/upload/img_"));
    }
}
