package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import cn.fenbedex.corelib.core.ValueType;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.ProgramStart;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.TestSupport;
import cn.fenbedex.talkmoment.WaMainActivity;
import cn.fenbedex.talkmoment.home.user.ProfileJobsTest;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** Jobs of the account, through the app's own views, against the local API server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    public static WaMainActivity activity;

    /** Starts the app as a user who allows the phone-state request, and waits for user/init's token. */
    public static WaMainActivity start() {
        forgetTaps();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // this user has seen the prompt of every version already (the server's newest depends on who else ran)
        new ConfigItem(ValueType.INTEGER, "last_update_version", 0).setValue(Integer.MAX_VALUE);
        activity = ProgramStart.launch();
        assertTrue("user/init answered", TestSupport.waitUntil(() -> !AppSettings.getToken().isEmpty(), 15000));
        return activity;
    }

    /** The app's statics outlive a test, Robolectric's clock does not: forget the taps and swipes of the last test. */
    static void forgetTaps() {
        for (String name : new String[]{"lastClickTime", "lastScrollTime"}) {
            org.robolectric.util.ReflectionHelpers.setStaticField(ClickGuard.class, name, 0L);
        }
        org.robolectric.util.ReflectionHelpers.setStaticField(ClickGuard.class, "lastDistance", 0);
    }

    public static String newPhone() {
        Random random = new Random();
        StringBuilder phone = new StringBuilder("13");
        for (int i = 0; i < 9; i++) phone.append(random.nextInt(10));
        return phone.toString();
    }

    static void collect(View view, Predicate<View> test, List<View> out, boolean laidOut) {
        if (!view.isShown() || laidOut && (view.getWidth() == 0 || view.getHeight() == 0)) return;
        if (test.test(view)) out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), test, out, laidOut);
        }
    }

    static void dump(View v, String indent, StringBuilder out) {
        if (!v.isShown()) return;
        out.append(indent).append(v.getClass().getSimpleName()).append(v.getVisibility() == View.VISIBLE ? "" : " (hidden)")
                .append(v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "").append('\n');
        if (v instanceof ViewGroup && indent.length() < 40) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ", out);
        }
    }

    /** The shown view that passes the test in what the user sees on top (TestSupport.top(); the last drawn), or null. */
    public static View find(Predicate<View> test) {
        return last(TestSupport.top(), test, true);
    }

    static View last(View root, Predicate<View> test, boolean laidOut) {
        List<View> found = new ArrayList<>();
        if (root != null) collect(root, test, found, laidOut);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    public static TextView text(String text) {
        return (TextView) find(v -> v instanceof TextView && !(v instanceof EditText)
                && text.contentEquals(((TextView) v).getText()));
    }

    /** The same, laid out yet or not. */
    public static View findShown(Predicate<View> test) {
        return last(TestSupport.top(), test, false);
    }

    /** Whether a text (a label, laid out yet or not) is in what is on top, or in the toast over it. */
    public static boolean shows(String text) {
        Predicate<View> saying = v -> v instanceof TextView && text.contentEquals(((TextView) v).getText());
        return last(TestSupport.top(), saying, false) != null || last(TestSupport.toast(), saying, false) != null;
    }

    public static EditText field(String hint) {
        return (EditText) find(v -> v instanceof EditText && ((EditText) v).getHint() != null
                && hint.contentEquals(((EditText) v).getHint()));
    }

    static String screen() {
        StringBuilder tree = new StringBuilder();
        dump(TestSupport.top(), "", tree);
        return "on top:\n" + tree;
    }

    /** Waits (at most 15 s) for what the user should see, drawing the window meanwhile (pages slide in and out). */
    public static void expect(String what, java.util.function.BooleanSupplier condition) {
        if (!TestSupport.waitDrawing(activity.getWindow().getDecorView(), condition, 15000)) throw new AssertionError(what + "; " + screen());
    }

    /** Waits (at most 15 s) until a view of this class is on top, drawing the window meanwhile (pages slide in and out). */
    public static void expectOnTop(Class<?> type) {
        expect(type.getSimpleName() + " on top", () -> TestSupport.onTop(type));
    }

    /** A tap, a second after the last one (ClickGuard drops taps closer than that). */
    public static void click(View view) {
        if (view == null) {
            throw new AssertionError("no view to tap; " + screen());
        }
        // a tap lands on the view that takes clicks: the label's clickable row, if the label itself is not
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        ClickGuard.markClicked(view);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        view.performClick();
        pass(500);
    }

    /** Lets delayed tasks of the app run (e.g. a page shown 200 ms after a dialog closes). */
    public static void pass(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** The code the server sent to the phone (the local server's test route). */
    public static String vcode(String phone) {
        try {
            HttpURLConnection connection = (HttpURLConnection)
                    new URL("http://chatbot.api.example/_local/vcode?phone=" + phone).openConnection();
            try (InputStream in = connection.getInputStream()) {
                JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                return answer.getJSONObject("result").getString("code");
            }
        } catch (Exception e) {
            throw new AssertionError("no code for " + phone, e);
        }
    }

    /** Types the phone, asks for a code (获取验证码) and types the code the SMS would bring. */
    public static void enterPhoneAndCode(String phone) {
        field("请输入手机号").setText(phone);
        click(text("获取验证码"));
        expect("code asked", () -> shows("获取验证码(60s)") || shows("获取验证码(59s)"));
        field("请输入验证码").setText(vcode(phone));
    }

    /**
     * The login prompt (UserManager.showLogin) that the started app shows a logged-out user (the
     * shell's check of its group), then its 注册/登录: the LoginContainer, on top.
     */
    public static void openLogin() {
        expect("login prompt on top", () -> TestSupport.onTop(LoginDialog.class));
        pass(500);
        click(text("注册/登录"));
        expect("login page on top", () -> TestSupport.onTop(LoginContainer.class) && text("密码登录") != null);
    }

    /** The login page's 密码登录: the password panel (LoginPanelView), on top. */
    public static void openPasswordPanel() {
        openLogin();
        click(text("密码登录"));
        expect("password panel on top", () -> TestSupport.onTop(LoginPanelView.class));
    }

    /** The login prompt that the started app shows a logged-out user, put away (Back): the app's page on top. */
    public static void putAwayLoginPrompt() {
        expect("login prompt on top", () -> TestSupport.onTop(LoginDialog.class));
        activity.onBackPressed();
        expectAppPageOnTop();
    }

    /** After a log-in or registration the login pages are gone (none of their forms is shown). */
    static void expectLoginPagesClosed() {
        expect("login pages closed", () -> findShown(v -> v instanceof AuthView) == null);
    }

    /** The app's own page (the main view) on top: no page, popup or dialog over it. */
    static void expectAppPageOnTop() {
        expect("the app's page on top", () -> TestSupport.top() == TalkUiManager.getInstance().getFeatureContainer().getMainView());
    }

    /** Job 10 as the user does it: the login prompt's 注册/登录, a code by SMS, 注册/登录; the login pages close. */
    public static void logInWithSmsCode(String phone) {
        openLogin();
        enterPhoneAndCode(phone);
        click(text("注册/登录"));
        expect("logged in", () -> UserManager.getInstance().isLoggedInWithProfile());
        expectLoginPagesClosed();
    }

    /** The same in an app that another test class started. */
    public static void logInWithSmsCode(WaMainActivity started, String phone) {
        activity = started;
        forgetTaps();
        logInWithSmsCode(phone);
    }

    /** Logs out as the user does (the drawer's 设置, 退出登录: the app closes), and starts the app again. */
    static void logOutAndStartAgain() {
        ProfileJobsTest.openSettingsFromDrawer();
        click(text("退出登录"));
        assertTrue(activity.isFinishing());
        start();
    }

    /** Job 12: the password panel's 注册用户 (the register page, on top), then phone, code, password and 注册. */
    public static void registerThroughApp(String phone, String password) {
        openPasswordPanel();
        openRegisterPage();
        register(phone, password);
    }

    static void openRegisterPage() {
        click(text("注册用户"));
        expect("register page on top", () -> TestSupport.onTop(RegisterView.class));
    }

    /** On the register page: phone, code, password and 注册; the login pages then close. */
    static void register(String phone, String password) {
        enterPhoneAndCode(phone);
        field("密码").setText(password);
        click(text("注册"));
        expect("registered", () -> UserManager.getInstance().isLoggedInWithProfile());
        expectLoginPagesClosed();
        expectAppPageOnTop();
        pass(3000); // the registration's toasts go (a toast shown while the last one leaves is lost with it)
    }

    @Test
    public void registerWithPhonePasswordAndCode() {
        start();
        int deviceUid = AppSettings.getUid();
        String phone = newPhone();
        openPasswordPanel();
        // the register page is over the password panel that opened it, and Back shows the panel again
        openRegisterPage();
        View root = activity.getWindow().getDecorView();
        assertTrue(TestSupport.waitDrawing(root, () -> TestSupport.inPlace(find(v -> v instanceof RegisterView)), 15000));
        activity.onBackPressed();
        assertTrue("password panel on top again", TestSupport.waitDrawing(root, () -> TestSupport.onTop(LoginPanelView.class), 15000));
        openRegisterPage();
        register(phone, "Passw0rd1");
        assertTrue(AppSettings.isLoggedIn());
        assertEquals(deviceUid, AppSettings.getUid());
        assertEquals(phone, UserManager.getInstance().getProfile().getPhone());
    }

    @Test
    public void logInWithPhoneAndPassword() throws Exception {
        start();
        String phone = newPhone();
        registerThroughApp(phone, "Passw0rd1");
        int accountUid = AppSettings.getUid();
        String registerToken = AppSettings.getToken();

        logOutAndStartAgain();
        assertTrue(!AppSettings.isLoggedIn());
        openLogin();
        field("请输入手机号").setText(phone);
        click(text("密码登录"));
        expect("password panel on top", () -> TestSupport.onTop(LoginPanelView.class));
        assertEquals("the phone carried over", phone, field("请输入手机号").getText().toString());
        field("密码").setText("Passw0rd1");
        click(text("登录"));
        expect("logged in", () -> shows("登录成功"));
        expectLoginPagesClosed();
        expectAppPageOnTop();
        assertTrue(AppSettings.isLoggedIn());
        assertNotEquals(registerToken, AppSettings.getToken());
        assertEquals(accountUid, AppSettings.getUid());
        assertEquals(phone, UserManager.getInstance().getProfile().getPhone());
    }

    @Test
    public void theEyeShowsAndHidesThePassword() {
        start();
        openPasswordPanel();
        field("密码").setText("Passw0rd1");
        View eye = last((View) field("密码").getParent(), v -> v instanceof android.widget.ImageView && v.hasOnClickListeners(), true);
        click(eye);
        expect("the password shown", () -> field("密码").getLayout() != null && "Passw0rd1".contentEquals(field("密码").getLayout().getText()));
        click(eye);
        expect("the password hidden", () -> field("密码").getLayout() != null && !"Passw0rd1".contentEquals(field("密码").getLayout().getText()));
    }

    /** The app's next call with these: a log-in with phone and password; the server's err_code (0 = accepted). */
    static int passwordAccepted(String phone, String password) throws Exception {
        String[] answer = {null};
        UserManager.getInstance().loginWithPassword(phone, password, (e, r) -> answer[0] = r == null ? "{}" : r);
        expect("log-in answer", () -> answer[0] != null);
        return new JSONObject(answer[0]).getJSONObject("result").optInt("err_code", 0);
    }

    @Test
    public void registerOrLogInWithSmsCode() {
        start();
        int deviceUid = AppSettings.getUid();
        String phone = newPhone();
        logInWithSmsCode(phone);
        expectAppPageOnTop();
        assertEquals(deviceUid, AppSettings.getUid());
        assertEquals(phone, UserManager.getInstance().getProfile().getPhone());
    }

    @Test
    public void resetForgottenPassword() throws Exception {
        start();
        String phone = newPhone();
        registerThroughApp(phone, "Passw0rd1");
        logOutAndStartAgain();
        openPasswordPanel();
        click(text("忘记密码"));
        expect("reset page on top", () -> TestSupport.onTop(ForgotPasswordView.class));
        enterPhoneAndCode(phone);
        field("请输入新密码").setText("N3wPassword");
        click(text("重置密码"));
        expect("reset", () -> shows("重置密码成功"));
        expectLoginPagesClosed();
        expectAppPageOnTop();
        assertEquals(0, passwordAccepted(phone, "N3wPassword"));
        assertEquals(1004, passwordAccepted(phone, "Passw0rd1"));
    }

    @Test
    public void changePasswordFromAccountSettings() throws Exception {
        start();
        String phone = newPhone();
        registerThroughApp(phone, "Passw0rd1");
        // the drawer's 设置 -> 个人资料 -> 设置密码 (the phone row)
        ProfileJobsTest.openSettingsFromDrawer();
        click(text("个人资料"));
        expectOnTop(cn.fenbedex.talkmoment.home.user.UserProfileView.class);
        click(find(v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith("已绑定手机")));
        expectOnTop(PasswordResetView.class);
        pass(61000); // the user stays a minute on the phone step before asking for the code
        click(text("获取验证码"));
        expect("code page", () -> field("输入验证码") != null);
        // resending is locked for 60 s from the request, not from the page's opening
        expect("resend locked", () -> shows("获取验证码(60s)") || shows("获取验证码(59s)"));
        field("输入验证码").setText(vcode(phone));
        field("输入新密码").setText("Chang3dPass");
        click(text("验证"));
        expect("changed", () -> shows("修改成功") && !TestSupport.onTop(PasswordResetView.class));
        assertEquals(0, passwordAccepted(phone, "Chang3dPass"));
    }

    @Test
    public void weChatAndQqLogInEndAtTheUnavailableSdks() {
        start();
        int deviceUid = AppSettings.getUid(); // the token may still change with the start's user sync
        openLogin();
        // the login page keeps its QQ/WeChat panel hidden (GONE); its icons' own handlers are run here
        ViewGroup otherLogin = (ViewGroup) ((ViewGroup) find(v -> v instanceof LoginContainer)).getChildAt(0);
        assertTrue(!otherLogin.isShown());
        for (int i = 0; i < otherLogin.getChildCount(); i++) {
            View icon = otherLogin.getChildAt(i);
            if (icon.hasOnClickListeners()) {
                icon.performClick();
                TestSupport.waitUntil(() -> false, 300);
            }
        }
        assertTrue("still on the login page", shows("密码登录"));
        assertTrue(!AppSettings.isLoggedIn());
        assertEquals(deviceUid, AppSettings.getUid());
    }

    @Test
    public void bindPhoneFromAccountBindings() throws Exception {
        start();
        openBindingsWithoutPhone();
        assertTrue(shows("绑定手机号"));
        click(text("手机号"));
        expectOnTop(PhoneBindView.class);
        String phone = newPhone();
        field("输入手机号码").setText(phone);
        click(text("获取验证码"));
        expect("code sent", () -> shows("获取验证码(60s)") || shows("获取验证码(59s)"));
        field("输入验证码").setText(vcode(phone));
        click(text("提交"));
        expect("bound", () -> shows("绑定成功"));
        expect("the bindings on top with the masked number", () -> TestSupport.onTop(AccountBindingView.class)
                && shows(phone.substring(0, 3) + "****" + phone.substring(7)));
        assertEquals(phone, ProfileJobsTest.me().getString("phone"));
    }

    @Test
    public void bindPhoneFromBindPanel() throws Exception {
        start();
        // a user without a phone (see openBindingsWithoutPhone) taps the group page's centre edit button: the bind panel
        putAwayLoginPrompt();
        UserManager.getInstance().setLoggedIn(true);
        click(org.robolectric.util.ReflectionHelpers.getField(find(v -> v instanceof FansGroupView.FansGroupLayout), "editButton"));
        expectOnTop(BindPanelView.class);
        String phone = newPhone();
        enterPhoneAndCode(phone);
        click(text("绑定"));
        expect("bound", () -> shows("绑定成功"));
        expectLoginPagesClosed();
        expectAppPageOnTop();
        assertEquals(phone, ProfileJobsTest.me().getString("phone"));
    }

    /**
     * A user logged in without a phone, as a WeChat/QQ sign-in leaves them (no tap does: those SDKs are absent), who put
     * the start-up login prompt away (Back); then the drawer's 设置, 账号信息: the bindings page, on top.
     */
    static void openBindingsWithoutPhone() {
        putAwayLoginPrompt();
        UserManager.getInstance().setLoggedIn(true);
        ProfileJobsTest.openSettingsFromDrawer();
        click(text("账号信息"));
        expectOnTop(AccountBindingView.class);
    }

    @Test
    public void viewAccountBindings() throws Exception {
        start();
        String phone = ProfileJobsTest.logInFromPrompt();
        ProfileJobsTest.openSettingsFromDrawer();
        click(text("账号信息"));
        expect("bindings on top", () -> TestSupport.onTop(AccountBindingView.class)
                && TestSupport.onTop(text(phone.substring(0, 3) + "****" + phone.substring(7))));
        assertEquals(phone, ProfileJobsTest.me().getString("phone"));
    }

    @Test
    public void logOut() {
        start();
        ProfileJobsTest.logInFromPrompt();
        ProfileJobsTest.openSettingsFromDrawer();
        click(text("退出登录"));
        assertTrue(!AppSettings.isLoggedIn());
        assertTrue(activity.isFinishing());
        assertEquals(cn.fenbedex.talkmoment.SplashActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
