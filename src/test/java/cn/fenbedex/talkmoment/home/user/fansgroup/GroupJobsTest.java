package cn.fenbedex.talkmoment.home.user.fansgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import cn.fenbedex.talkmoment.ProgramStart;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.TestSupport;
import cn.fenbedex.talkmoment.WaMainActivity;
import cn.fenbedex.talkmoment.chat.search.WaGroupSearchEmptyView;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.ClickGuard;
import unnamed.UserManager;

/** Jobs I.82-I.91 and I.100-I.104 of the fans groups, driven through the app's own views. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

    // ---- shared steps (GroupAdminJobsTest and GroupRulesTest use them too) ----

    static WaMainActivity activity;

    /** Starts the app and logs a new phone number in with a verification code, as AuthView does. */
    static int startLoggedIn() {
        activity = ProgramStart.launch();
        String phone = "13" + String.format("%09d", new Random().nextInt(1_000_000_000));
        final String[] answer = new String[1];
        UserManager.isActivityCurrent().requestVerifyCode(phone, "login", (e, r) -> answer[0] = r == null ? "" : r);
        assertTrue("vcode sent", TestSupport.waitUntil(() -> answer[0] != null, 15000));
        String code = httpGet("http://chatbot.api.example/_local/vcode?phone=" + phone).optJSONObject("result").optString("code");
        answer[0] = null;
        UserManager.isActivityCurrent().loginWithCaptcha(phone, code, (e, r) -> answer[0] = r == null ? "" : r);
        assertTrue("logged in", TestSupport.waitUntil(() -> answer[0] != null, 15000));
        UserManager.isActivityCurrent().onLoginSuccess(ClickGuard.parseObject(answer[0]));
        assertTrue(UserManager.isActivityCurrent().isProfileComplete());
        return UserManager.isActivityCurrent().getUserId();
    }

    static JSONObject httpGet(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static String unique(String prefix) {
        return prefix + Long.toString(System.nanoTime() % 1_000_000_000L, 36) + new Random().nextInt(1000);
    }

    /** Creates a group by tapping the search's "create" row (WaGroupSearchEmptyView); the app then opens it. */
    static FansGroupView3 createGroup(String name) {
        new WaGroupSearchEmptyView(activity, name).performClick();
        return waitForGroupPage(name);
    }

    static FansGroupView3 waitForGroupPage(String name) {
        TestSupport.waitUntil(() -> false, 3000);
        StringBuilder sb = new StringBuilder();
        dump(activity.getWindow().getDecorView(), "", sb);
        System.out.println("TOP " + top() + "\n" + sb);
        assertTrue("group page " + name + " opens", TestSupport.waitUntil(() -> {
            View top = TalkUiManager.isActivityCurrent().getTopFeatureView();
            FansGroupView3 page = find(top, FansGroupView3.class, v -> true);
            return page != null && name.equals(page.groupModel.name);
        }, 15000));
        return find(TalkUiManager.isActivityCurrent().getTopFeatureView(), FansGroupView3.class, v -> true);
    }

    static void dump(View v, String ind, StringBuilder out) {
        out.append(ind).append(v.getClass().getName()).append(v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "").append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ", out);
    }

    static View top() {
        return TalkUiManager.isActivityCurrent().getTopFeatureView();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> type, Predicate<T> test) {
        if (root == null) return null;
        if (type.isInstance(root) && test.test((T) root)) return (T) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T hit = find(g.getChildAt(i), type, test);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    static TextView findText(View root, String text) {
        return find(root, TextView.class, t -> t.getText() != null && t.getText().toString().contains(text));
    }

    static TextView screenText(String text) {
        return findText(activity.getWindow().getDecorView(), text);
    }

    static boolean waitForText(String text) {
        return TestSupport.waitUntil(() -> screenText(text) != null, 15000);
    }

    // ---- jobs ----

    @Test
    public void createGroupFromSearchOpensItsPage() {
        int uid = startLoggedIn();
        String name = unique("grp");
        FansGroupView3 page = createGroup(name);
        assertEquals(uid, page.groupModel.index);
        assertNotNull(findText(top(), name));
    }
}
