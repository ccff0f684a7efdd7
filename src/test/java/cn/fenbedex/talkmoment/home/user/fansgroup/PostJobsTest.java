package cn.fenbedex.talkmoment.home.user.fansgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.talkmoment.ProgramStart;
import cn.fenbedex.talkmoment.TestSupport;
import cn.fenbedex.talkmoment.WaMainActivity;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.ApiClient;
import unnamed.UserManager;

/** F.50-F.70: browsing and interacting with posts, on posts made through the app's own publishing call. */
@RunWith(RobolectricTestRunner.class)
public class PostJobsTest {
    static final long WAIT = 15000;
    static final Random RANDOM = new Random();

    WaMainActivity activity;

    @Before
    public void start() {
        activity = ProgramStart.launch();
    }

    // ---- fixture: the app's own calls ----

    /** Logs a new phone number in as AuthView does: vcode, login with captcha, onLoginSuccess. Returns the uid. */
    public static int login() throws Exception {
        String phone = "139" + (10000000 + RANDOM.nextInt(89999999));
        AtomicReference<String> sent = new AtomicReference<>();
        UserManager.isActivityCurrent().requestVerifyCode(phone, "login", (e, r) -> sent.set(r == null ? "" : r));
        assertTrue(TestSupport.waitUntil(() -> sent.get() != null, WAIT));
        String code;
        try (InputStream in = new URL("http://api.example/_local/vcode?phone=" + phone).openStream()) {
            String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            JSONObject o = new JSONObject(body);
            code = o.getJSONObject("result").getString("code");
        }
        AtomicReference<String> answer = new AtomicReference<>();
        UserManager.isActivityCurrent().loginWithCaptcha(phone, code, (e, r) -> answer.set(r == null ? "" : r));
        assertTrue(TestSupport.waitUntil(() -> answer.get() != null, WAIT));
        UserManager.isActivityCurrent().onLoginSuccess(new JSONObject(answer.get()).getJSONObject("result"));
        return UserManager.isActivityCurrent().getUserId();
    }

    /** Creates a group as the group-creation page does. */
    public static FansGroup createGroup() {
        AtomicReference<Object> got = new AtomicReference<>();
        FansGroupManager.getInstance().createGroup(null, null, "圈" + Long.toString(System.nanoTime(), 36), "", "public", "", got::set);
        assertTrue(TestSupport.waitUntil(() -> got.get() != null, WAIT));
        assertTrue("group: " + got.get(), got.get() instanceof FansGroup);
        return (FansGroup) got.get();
    }

    /** Publishes a text post into the groups, as the UGC editor does; returns its lego id. */
    public static long publish(String text, String... groupIds) {
        AtomicReference<JSONObject> got = new AtomicReference<>();
        FansGroupManager.getInstance().postMultiLego(text, new ArrayList<>(Arrays.asList(groupIds)), 0, 0, 1, null, false,
                (ArgErrorCallback<JSONObject>) (e, lego) -> got.set(lego == null ? new JSONObject() : lego));
        assertTrue(TestSupport.waitUntil(() -> got.get() != null, WAIT));
        long id = got.get().optLong("lego_id");
        assertTrue("published: " + got.get(), id > 0);
        return id;
    }

    /** The post as the app reads it back (session by lego id). */
    public static RecommendCard session(long legoId) {
        AtomicReference<RecommendCard> got = new AtomicReference<>();
        AtomicReference<Boolean> done = new AtomicReference<>();
        FansGroupManager.getInstance().fetchSessionByLego(legoId, (e, card) -> { got.set(card); done.set(true); });
        assertTrue(TestSupport.waitUntil(() -> done.get() != null, WAIT));
        return got.get();
    }

    static String text(long legoId) {
        return "post " + legoId;
    }

    static <T extends View> T find(View root, Class<T> type) {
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

    // ---- jobs ----

    @Test
    public void publishAndReadBack() throws Exception {
        login();
        FansGroup group = createGroup();
        long lego = publish("hello " + System.nanoTime(), group.groupId);
        RecommendCard card = session(lego);
        assertNotNull(card);
        assertEquals(lego, card.cardId);
    }
}
