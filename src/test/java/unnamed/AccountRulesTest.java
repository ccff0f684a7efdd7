/*
 * Drives the account screens under Robolectric through the helpers of AccountJobsTest, and makes
 * each attempt fail: a wrong password, a changed SMS code, empty fields, a weak password, and a
 * phone that another account already holds. Each test first notes the state it must not lose, such
 * as the token, the uid or the empty bound phone. It then checks that the refusal text appears,
 * and that the login flag and the noted value are unchanged afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.AccountJobsTest.activity;
import static unnamed.AccountJobsTest.click;
import static unnamed.AccountJobsTest.enterPhoneAndCode;
import static unnamed.AccountJobsTest.expect;
import static unnamed.AccountJobsTest.field;
import static unnamed.AccountJobsTest.logOutAndStartAgain;
import static unnamed.AccountJobsTest.newPhone;
import static unnamed.AccountJobsTest.openLogin;
import static unnamed.AccountJobsTest.openPasswordPanel;
import static unnamed.AccountJobsTest.pass;
import static unnamed.AccountJobsTest.registerThroughApp;
import static unnamed.AccountJobsTest.shows;
import static unnamed.AccountJobsTest.start;
import static unnamed.AccountJobsTest.text;

import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TestSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account screens' rules and error paths: what the user is told, and that nothing is stored. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    @Test
    public void wrongPasswordIsRefused() {
        start();
        String phone = newPhone();
        registerThroughApp(phone, "Passw0rd1");
        // The token is read after the logout, so the assertion below compares against the
        // logged-out token rather than the one from registration.
        logOutAndStartAgain();
        String token = AppSettings.getToken();
        openPasswordPanel();
        field("请输入手机号").setText(phone);
        field("密码").setText("Wr0ngPassword");
        click(text("登录"));
        // The description passed to expect names the state that the condition checks: the error
        // text is shown and the password panel is still the top view.
        expect("refused, the password panel on top", () -> shows("手机号或密码错误") && TestSupport.onTop(LoginPanelView.class));
        assertFalse(AppSettings.isLoggedIn());
        assertEquals(token, AppSettings.getToken());
    }

    @Test
    public void wrongSmsCodeIsRefused() {
        start();
        // The uid is read before any login attempt; a refused code must leave it unchanged.
        int uid = AppSettings.getUid();
        openLogin();
        enterPhoneAndCode(newPhone());
        String code = field("请输入验证码").getText().toString();
        // Changes only the first digit so the code keeps its length but can no longer match, e.g.
        // "4821" becomes "5821", and "9821" becomes "1821" because '9' + 1 would not be a digit.
        field("请输入验证码").setText(code.charAt(0) == '9' ? "1" + code.substring(1) : (char) (code.charAt(0) + 1) + code.substring(1));
        click(text("注册/登录"));
        expect("refused, the login page on top", () -> shows("验证码错误") && TestSupport.onTop(LoginContainer.class));
        assertFalse(AppSettings.isLoggedIn());
        assertEquals(uid, AppSettings.getUid());
    }

    @Test
    public void emptyFieldsSendNothing() {
        start();
        String token = AppSettings.getToken();
        openLogin();
        field("请输入手机号").setText(newPhone());
        click(text("注册/登录"));
        assertTrue(shows("验证码不能为空"));
        pass(3000); // the toast goes (a toast shown while the last one leaves is lost with it)
        click(text("密码登录"));
        field("请输入手机号").setText(newPhone());
        click(text("登录"));
        assertTrue(shows("手机号或密码不能为空"));
        // The condition is never true, so this only lets 500 ms pass; any request the clicks had
        // sent would get time to change the login state before the checks.
        TestSupport.waitUntil(() -> false, 500);
        assertFalse(AppSettings.isLoggedIn());
        assertEquals(token, AppSettings.getToken());
    }

    @Test
    public void weakPasswordIsNotRegistered() {
        start();
        openPasswordPanel();
        click(text("注册用户"));
        enterPhoneAndCode(newPhone());
        // "short1A" has 7 characters and fails the length rule first. The next value is long
        // enough but has no upper-case letter, so it reaches the second rule.
        field("密码").setText("short1A");
        click(text("注册"));
        assertTrue(shows("密码长度至少8位"));
        field("密码").setText("alllowercase1");
        click(text("注册"));
        assertTrue(shows("密码中必须有大小写字母和数字"));
        TestSupport.waitUntil(() -> false, 500);
        assertFalse(AppSettings.isLoggedIn());
    }

    @Test
    public void phoneOfAnotherAccountIsNotBound() {
        start();
        String taken = newPhone();
        registerThroughApp(taken, "Passw0rd1");
        // a new device user, to be logged in without a phone (as after a WeChat/QQ sign-in)
        UserManager.getInstance().resetUser();
        // Finishing the activity and starting it again makes the screens load the reset device
        // user, who has no phone.
        activity.finish();
        start();
        AccountJobsTest.openBindingsWithoutPhone();
        click(text("手机号"));
        field("输入手机号码").setText(taken);
        click(text("获取验证码"));
        expect("refused", () -> shows("该手机号已注册"));
        assertTrue(shows("获取验证码"));
        // The profile's phone is still the empty string, so the refused number was not bound.
        assertEquals("", UserManager.getInstance().getProfile().getPhone());
    }
}
