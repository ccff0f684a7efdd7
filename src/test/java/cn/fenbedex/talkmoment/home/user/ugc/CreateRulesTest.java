package cn.fenbedex.talkmoment.home.user.ugc;

import static cn.fenbedex.talkmoment.home.user.ugc.CreateJobsTest.WAIT;
import static cn.fenbedex.talkmoment.home.user.ugc.CreateJobsTest.createGroup;
import static cn.fenbedex.talkmoment.home.user.ugc.CreateJobsTest.field;
import static cn.fenbedex.talkmoment.home.user.ugc.CreateJobsTest.find;
import static cn.fenbedex.talkmoment.home.user.ugc.CreateJobsTest.findText;
import static cn.fenbedex.talkmoment.home.user.ugc.CreateJobsTest.login;
import static cn.fenbedex.talkmoment.home.user.ugc.CreateJobsTest.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import cn.fenbedex.talkmoment.ProgramStart;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.TestSupport;
import cn.fenbedex.talkmoment.WaMainActivity;
import cn.fenbedex.talkmoment.activity.PublishView;
import cn.fenbedex.talkmoment.activity.WaActivityModel;
import cn.fenbedex.talkmoment.activity.vote.WaVoteModel;
import cn.fenbedex.talkmoment.activity.vote.WaVotePublishView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.ApiClient;
import unnamed.ClickGuard;

/** The rules the content jobs rest on: what the editor and the forms refuse, and how replies and clicks are taken. */
@RunWith(RobolectricTestRunner.class)
public class CreateRulesTest {
    WaMainActivity activity;

    @Before
    public void start() {
        activity = ProgramStart.launch();
        CreateJobsTest.freshClock();
    }

    View screen() {
        return activity.getWindow().getDecorView();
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
        login();
        FansGroup group = createGroup();
        WaEditUGCView editor = new WaEditUGCView(activity, group);
        TalkUiManager.getInstance().showView(editor);
        pass(screen(), 600);
        View send = field(editor, "sendButton");
        assertFalse(send.isEnabled());
        find(editor, WaEditUGCView.TextArea.class).editText.setText("x");
        assertTrue(send.isEnabled());
        find(editor, WaEditUGCView.TextArea.class).editText.setText("");
        assertFalse(send.isEnabled());
    }

    /** An activity without a theme, and a vote with one option, are refused with a message and not sent. */
    @Test
    public void formsRefuseMissingFields() throws Exception {
        login();
        FansGroup group = createGroup();
        WaActivityModel activityModel = new WaActivityModel();
        activityModel.mGroup = group.groupId;
        AtomicReference<Object> published = new AtomicReference<>();
        PublishView activityForm = new PublishView(activity, activityModel, false, published::set);
        TalkUiManager.getInstance().showView(activityForm);
        pass(screen(), 600);
        ((View) field(field(activityForm, "formView"), "submitButton")).performClick();
        assertNotNull(findText(screen(), "请输入活动主题"));

        WaVoteModel voteModel = new WaVoteModel();
        voteModel.mGroup = group.groupId;
        WaVotePublishView voteForm = new WaVotePublishView(activity, voteModel, false, published::set);
        TalkUiManager.getInstance().showView(voteForm);
        pass(screen(), 600);
        java.util.ArrayList<EditText> fields = new java.util.ArrayList<>();
        collect(voteForm, fields);
        fields.get(0).setText("只有一个选项");
        fields.get(1).setText("甲");
        ((View) field(field(voteForm, "editView"), "submitButton")).performClick();
        assertNotNull(findText(screen(), "投票选项不足两个"));
        TestSupport.waitUntil(() -> published.get() != null, 500);
        assertEquals(null, published.get());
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

    /** A second tap within half a second is dropped, but the second check inside one tap's handler is not. */
    @Test
    public void clickGuard() {
        assertFalse(ClickGuard.isFastClick());
        assertFalse("same tap", ClickGuard.isFastClick());
        pass(screen(), 100);
        assertTrue("second tap", ClickGuard.isFastClick());
        pass(screen(), 600);
        assertFalse(ClickGuard.isFastClick());
    }
}
