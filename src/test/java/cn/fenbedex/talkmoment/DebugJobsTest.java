/*
 * Drives the app under Robolectric through its debug entry points. A code typed into the group
 * search opens DebugPanel, whose items clear a user's records on the local server, show the A/B
 * groups and set a mock uid. A token sent in the feedback chat switches debug mode, and the
 * restart dialog after a log-in to another account is checked too. Views are found with
 * StartJobsTest.find, a depth-first search over the view tree, and clicked through tap, which
 * idles the main looper around performClick. Server replies and slide-in animations land later, so
 * assertions poll with TestSupport.waitUntil or waitDrawing. The accounts and their server calls
 * come from ChatJobsTest and UserJobsTest.
 */
package cn.fenbedex.talkmoment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import cn.fenbedex.talkmoment.card_feature.talk.ChatJobsTest;
import cn.fenbedex.talkmoment.chat.search.ChatSearchPanel;
import cn.fenbedex.talkmoment.home.user.profile.UserJobsTest;
import cn.fenbedex.talkmoment.home.user.profile.UserJobsTest.Account;
import cn.fenbedex.talkmoment.debug.list.WaBtnItem;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import cn.fenbedex.talkmoment.chat.bar.ChatInputBar;
import cn.fenbedex.talkmoment.danmu.DanmuUtils;
import unnamed.DebugPanel;
import unnamed.DebugSettings;
import unnamed.ProfileConfigView;
import unnamed.StyledButton;
import unnamed.UserHomeView;
import unnamed.GroupHeaderView;

/** The debug-mode token and the developer's debug panel. */
@RunWith(RobolectricTestRunner.class)
public class DebugJobsTest {

    /**
     * The decor view sits at the top of the window, so searches from it also see views added over
     * the content.
     */
    private static View root(WaMainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * isShown needs the view and every ancestor to be visible and attached. contentEquals compares
     * the text as a CharSequence, so styled text still matches.
     */
    private static boolean textShown(WaMainActivity activity, String text) {
        return StartJobsTest.find(root(activity),
                v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) != null;
    }

    /** Whether the text shows in what is on top (TestSupport.top()). */
    private static boolean textOnTop(String text) {
        // Unlike textShown, only the top view is searched, so text in views underneath does not
        // count.
        return StartJobsTest.find(TestSupport.top(),
                v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) != null;
    }

    /**
     * Every click in these tests goes through this helper, so each gets the same pause before it
     * and a frame after it.
     */
    private static void tap(View view) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);   // a tap, not a fast second click
        view.performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);   // a frame: what changed is laid out
    }

    @Test
    public void codeInSearchOpensDebugPanelThatClearsHistory() throws Exception {
        WaMainActivity first = ProgramStart.launch();
        assertTrue(TestSupport.waitUntil(() -> ProgramStart.firstPageShown(first), 15000));
        // A and B have talked; the app is A's.
        Account[] ab = ChatJobsTest.friends();
        // The smaller uid comes first, so both accounts name the same room. For example, uids 7
        // and 3 give "private_3_7".
        String room = "private_" + Math.min(ab[0].uid, ab[1].uid) + "_" + Math.max(ab[0].uid, ab[1].uid);
        String mine = UserJobsTest.unique("甲说"), theirs = UserJobsTest.unique("乙说");
        // The text is percent-encoded as UTF-8 for the form body; A and B each publish one message
        // into the shared room.
        ab[0].call("/message/publish", "room=" + room + "&data=" + java.net.URLEncoder.encode(mine, "UTF-8"));
        ab[1].call("/message/publish", "room=" + room + "&data=" + java.net.URLEncoder.encode(theirs, "UTF-8"));
        UserJobsTest.login(ab[0].phone, null);
        // A log-in to another account than the device's asks for a restart: 确定, and the app starts again.
        assertTrue(TestSupport.waitUntil(() -> TestSupport.onTop(cn.fenbedex.talkmoment.widget.MessageDialog.class) && textOnTop("检测到账号变化，请重启应用"), 15000));
        // Kept so that after the tap its getParent() shows whether the dialog left the view tree.
        View restart = TestSupport.top();
        tap(StartJobsTest.find(restart, v -> v instanceof TextView && "确定".contentEquals(((TextView) v).getText())));
        assertNull("restart dialog gone", restart.getParent());
        // A fresh launch stands for the restart the dialog asked for.
        WaMainActivity activity = ProgramStart.launch();
        assertTrue(TestSupport.waitUntil(() -> ProgramStart.firstPageShown(activity), 15000));

        GroupHeaderView header = (GroupHeaderView) StartJobsTest.find(TestSupport.top(), v -> v instanceof GroupHeaderView);
        tap(header.searchButton);
        assertTrue("search on top", TestSupport.onTop(ChatSearchPanel.class));
        View search = TestSupport.top();
        ((EditText) StartJobsTest.find(search, v -> v instanceof EditText)).setText("508508508");
        // Idling runs whatever the text change posted; after it the panel is expected on top.
        ShadowLooper.idleMainLooper();

        assertTrue("debug panel on top", TestSupport.top() instanceof DebugPanel);
        DebugPanel panel = (DebugPanel) TestSupport.top();
        // The panel opens on its list; the user scrolls down to the history item.
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) StartJobsTest.find(panel,
                v -> v instanceof android.support.v7.widget.RecyclerView);
        // A RecyclerView only has child views for positions it has laid out, so the last item must
        // be scrolled into view before find can reach it.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The wait is not asserted; assertNotNull on the item found next does the check.
        TestSupport.waitUntil(() -> textOnTop("清除该用户ID的所有记录"), 5000);
        WaBtnItem clear = (WaBtnItem) StartJobsTest.find(panel, v -> v instanceof WaBtnItem
                && StartJobsTest.find(v, t -> t instanceof TextView && "清除该用户ID的所有记录".contentEquals(((TextView) t).getText())) != null);
        assertNotNull(clear);
        View button = StartJobsTest.find(clear, v -> v instanceof unnamed.StyledButton);
        tap(button);
        assertTrue(TestSupport.waitUntil(() -> textShown(activity, "删除成功"), 15000));
        // The server holds none of A's messages; B's talk keeps B's own.
        String history = ab[1].call("/arena/room/private/message/get", "room=" + room).toString();
        assertFalse(history, history.contains(mine));
        assertTrue(history, history.contains(theirs));

        // 查看AB测试分组 shows the groups above the panel; Back shows the panel again.
        WaBtnItem abTest = (WaBtnItem) StartJobsTest.find(panel, v -> v instanceof WaBtnItem
                && StartJobsTest.find(v, t -> t instanceof TextView && "查看AB测试分组".contentEquals(((TextView) t).getText())) != null);
        tap(StartJobsTest.find(abTest, v -> v instanceof StyledButton));
        // waitDrawing keeps frames coming while it polls, so the slide-in animation can progress.
        assertTrue("AB groups on top", TestSupport.waitDrawing(root(activity), () -> TestSupport.onTop(ProfileConfigView.class), 5000));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);   // it has slid in: Back while it slides is lost
        activity.onBackPressed();
        // The same panel instance must come back, not a new panel.
        assertTrue("debug panel on top again", TestSupport.waitDrawing(root(activity), () -> TestSupport.top() == panel, 5000));
    }

    // A uid that is not a number, typed in the panel's mock uid field: the change fails, and the app goes on.
    @Test
    public void nonNumericMockUidIsRefused() {
        // The user is logged in with a new phone number before the search header is used.
        WaMainActivity activity = ProgramStart.launch();
        assertTrue(TestSupport.waitUntil(() -> ProgramStart.firstPageShown(activity), 15000));
        unnamed.AccountJobsTest.logInWithSmsCode(activity, unnamed.AccountJobsTest.newPhone());
        // isShown picks the visible header when more than one exists in the tree.
        GroupHeaderView header = (GroupHeaderView) StartJobsTest.find(TestSupport.top(), v -> v instanceof GroupHeaderView && v.isShown());
        tap(header.searchButton);
        ((EditText) StartJobsTest.find(TestSupport.top(), v -> v instanceof EditText)).setText("508508508");
        ShadowLooper.idleMainLooper();
        assertTrue("debug panel on top", TestSupport.top() instanceof DebugPanel);
        // The mock uid item is found as the WaEditItem whose visible EditText has the hint "mock
        // uid".
        View mockUid = StartJobsTest.find(TestSupport.top(), v -> v instanceof cn.fenbedex.talkmoment.debug.list.WaEditItem
                && StartJobsTest.find(v, t -> t instanceof EditText && t.isShown() && "mock uid".equals(String.valueOf(((EditText) t).getHint()))) != null);
        assertNotNull(mockUid);
        // The uid is read before the change, so the final check can show it is unchanged.
        int uid = DebugSettings.getInstance().getDebugUid();
        ((EditText) StartJobsTest.find(mockUid, v -> v instanceof EditText)).setText("abc");
        tap(StartJobsTest.find(mockUid, v -> v instanceof StyledButton && v.isShown()));
        assertTrue(TestSupport.waitUntil(() -> textShown(activity, "修改失败"), 5000));
        assertFalse(textShown(activity, "修改成功"));
        // A refused change leaves the stored debug uid as it was.
        assertEquals(uid, DebugSettings.getInstance().getDebugUid());
    }

    // A tap on the restart dialog's text is inside its card, so the dialog stays.
    @Test
    public void tapOnTheRestartDialogsTextKeepsItOpen() throws Exception {
        WaMainActivity first = ProgramStart.launch();
        assertTrue(TestSupport.waitUntil(() -> ProgramStart.firstPageShown(first), 15000));
        // A newly registered account differs from the device's, which brings up the restart
        // dialog.
        UserJobsTest.login(Account.register("甲").phone, null);
        String text = "检测到账号变化，请重启应用";
        assertTrue(TestSupport.waitUntil(() -> TestSupport.onTop(cn.fenbedex.talkmoment.widget.MessageDialog.class) && textOnTop(text), 15000));
        View restart = TestSupport.top();
        View title = StartJobsTest.find(restart, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
        int[] at = new int[2], origin = new int[2];
        title.getLocationOnScreen(at);
        restart.getLocationOnScreen(origin);
        // Centre of the title in the dialog's own coordinates, since dispatchTouchEvent on restart
        // takes local positions. For example, a title at screen (200, 900) with size 400x60 inside
        // a dialog at (0, 0) gives (400, 930).
        float x = at[0] - origin[0] + title.getWidth() / 2f, y = at[1] - origin[1] + title.getHeight() / 2f;
        // The same one-second pause tap uses, so the touch is not taken as a quick repeat.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        long t = android.os.SystemClock.uptimeMillis();
        restart.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up 50 ms apart at one point make a tap, not a drag.
        restart.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The dialog must still be attached and on top, with its text shown.
        assertTrue("restart dialog still on top", restart.getParent() != null && TestSupport.onTop(restart) && textOnTop(text));
    }

    @Test
    public void tokenTypedInChatBarSwitchesDebugMode() {
        // The same launch and log-in as the mock uid test, this time followed by the side menu.
        WaMainActivity activity = ProgramStart.launch();
        assertTrue(TestSupport.waitUntil(() -> ProgramStart.firstPageShown(activity), 15000));
        unnamed.AccountJobsTest.logInWithSmsCode(activity, unnamed.AccountJobsTest.newPhone());

        // The side menu's 意见反馈 opens the chat with the service account.
        tap(StartJobsTest.find(TestSupport.top(), v -> v instanceof UserHomeView.MenuItemView
                && DanmuUtils.getTextContent(v).contains("意见反馈")));
        // The bar is kept so the last check can see the chat return to the top.
        ChatInputBar bar = (ChatInputBar) StartJobsTest.find(TestSupport.top(), v -> v instanceof ChatInputBar);
        assertNotNull(bar);
        ((EditText) StartJobsTest.find(bar, v -> v instanceof EditText)).setText("美男子张三");
        // Sending the text in this chat brings up a dialog that asks for a token.
        tap(StartJobsTest.find(bar, v -> v instanceof TextView && "发送".contentEquals(((TextView) v).getText())));

        // The token field is found as a visible EditText with the hint 口令.
        EditText token = (EditText) StartJobsTest.find(TestSupport.top(),
                v -> v instanceof EditText && v.isShown() && "口令".equals(String.valueOf(((EditText) v).getHint())));
        assertNotNull("token dialog on top", token);
        View confirm = StartJobsTest.find(TestSupport.top(), v -> v instanceof StyledButton && v.isShown() && "确定".contentEquals(((TextView) v).getText()));
        // The mode before any token is entered, the baseline for both checks below.
        int mode = DebugSettings.getInstance().getMode();

        token.setText("not-a-token");
        tap(confirm);
        // A condition that is never true makes this wait the full 1.5 seconds, time in which a
        // wrong token would have changed the mode if it could.
        TestSupport.waitUntil(() -> false, 1500);
        assertEquals(mode, DebugSettings.getInstance().getMode());

        // The accepted token is the session token AppSettings holds, the one StartJobsTest checks
        // is not empty after start.
        token.setText(AppSettings.getToken());
        tap(confirm);
        assertTrue(TestSupport.waitUntil(() -> DebugSettings.getInstance().getMode() != mode, 15000));
        assertTrue(textShown(activity, "口令验证成功"));   // a toast
        assertTrue("the chat on top again", TestSupport.waitUntil(() -> TestSupport.onTop(bar), 5000));
    }
}
