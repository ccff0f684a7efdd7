package cn.fenbedex.talkmoment.home.user.ugc;

import static cn.fenbedex.talkmoment.home.user.ugc.CreateJobsTest.WAIT;
import static cn.fenbedex.talkmoment.home.user.ugc.CreateJobsTest.field;
import static cn.fenbedex.talkmoment.home.user.ugc.CreateJobsTest.find;
import static cn.fenbedex.talkmoment.home.user.ugc.CreateJobsTest.login;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import cn.fenbedex.talkmoment.ProgramStart;
import cn.fenbedex.talkmoment.TestSupport;
import cn.fenbedex.talkmoment.WaMainActivity;
import cn.fenbedex.talkmoment.activity.PublishView;
import cn.fenbedex.talkmoment.activity.vote.WaVotePublishView;
import cn.fenbedex.talkmoment.home.user.fansgroup.GroupJobsTest;
import cn.fenbedex.talkmoment.home.user.fansgroup.PostJobsTest;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.ApiClient;

/** The rules the content jobs rest on: what the editor and the forms refuse, and how replies are taken. */
@RunWith(RobolectricTestRunner.class)
public class CreateRulesTest {
    WaMainActivity activity;

    @Before
    public void start() {
        activity = ProgramStart.launch();
        CreateJobsTest.freshClock();
    }

    /** The app closed (its finish() resets the uploader) and opened again in the same process still uploads pictures. */
    @Test
    public void uploadsAfterTheAppIsOpenedAgain() throws Exception {
        activity.finish();
        activity = ProgramStart.launch();
        login();
        java.io.File photo = java.io.File.createTempFile("photo", ".jpg");
        java.nio.file.Files.write(photo.toPath(), "picture".repeat(100).getBytes());
        AtomicReference<String> url = new AtomicReference<>();
        unnamed.MediaUploader.getInstance().uploadImageWithResult(photo.getPath(), u -> url.set(String.valueOf(u)));
        assertTrue(TestSupport.waitUntil(() -> url.get() != null, WAIT));
        assertTrue(url.get(), url.get().startsWith("https://image.cdn.example/"));
    }

    /** The editor's send stays off while the text is empty or only the text is gone again. */
    @Test
    public void emptyPostCannotBeSent() throws Exception {
        GroupJobsTest.startLoggedIn();
        WaEditUGCView editor = CreateJobsTest.openEditor("文字");
        View send = field(editor, "sendButton");
        assertTrue("editor on top", TestSupport.onTop(send));
        assertFalse(send.isEnabled());
        find(editor, WaEditUGCView.TextArea.class).editText.setText("x");
        assertTrue(send.isEnabled());
        find(editor, WaEditUGCView.TextArea.class).editText.setText("");
        assertFalse(send.isEnabled());
    }

    /** An activity without a theme, and a vote with one option, opened from the editor's tools box, are refused with a message
     *  over the form, which stays on top. */
    @Test
    public void formsRefuseMissingFields() throws Exception {
        GroupJobsTest.startLoggedIn();
        WaEditUGCView editor = CreateJobsTest.openEditor("百宝箱");
        GroupJobsTest.tapText("活动");
        PublishView activityForm = CreateJobsTest.pageOnTop(PublishView.class);
        PostJobsTest.tap(field(field(activityForm, "formView"), "submitButton"));
        assertTrue(GroupJobsTest.waitForText("请输入活动主题"));
        assertSame(activityForm, GroupJobsTest.top());

        GroupJobsTest.activity.onBackPressed();
        CreateJobsTest.pageOnTop(WaEditUGCView.class);
        PostJobsTest.tap(field(find(editor, WaEditUGCView.ToolbarArea.class), "moreIcon"));
        GroupJobsTest.tapText("投票");
        WaVotePublishView voteForm = CreateJobsTest.pageOnTop(WaVotePublishView.class);
        java.util.ArrayList<EditText> fields = new java.util.ArrayList<>();
        collect(voteForm, fields);
        fields.get(0).setText("只有一个选项");
        fields.get(1).setText("甲");
        PostJobsTest.tap(field(field(voteForm, "editView"), "submitButton"));
        assertTrue(GroupJobsTest.waitForText("投票选项不足两个"));
        assertSame(voteForm, GroupJobsTest.top());
    }

    static void collect(View root, java.util.ArrayList<EditText> out) {
        if (root instanceof EditText) out.add((EditText) root);
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Replies of the direct kinds (postNoRetry, used by publishing) reach their callers on the main thread, where views may be touched. */
    @Test
    public void repliesArriveOnMainThread() throws Exception {
        login();
        AtomicReference<Thread> thread = new AtomicReference<>();
        ApiClient.postNoRetry("https://backend.groups.example/group/lego/moment/post", "{\"R\":\"x\"}", (e, r) -> thread.set(Thread.currentThread()));
        assertTrue(TestSupport.waitUntil(() -> thread.get() != null, WAIT));
        assertSame(Looper.getMainLooper().getThread(), thread.get());
    }
}
