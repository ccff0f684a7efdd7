package cn.fenbedex.talkmoment.home.user;

import static cn.fenbedex.talkmoment.home.user.ProfileJobsTest.editor;
import static cn.fenbedex.talkmoment.home.user.ProfileJobsTest.openProfile;
import static cn.fenbedex.talkmoment.home.user.ProfileJobsTest.valueOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.AccountJobsTest.click;
import static unnamed.AccountJobsTest.pass;
import static unnamed.AccountJobsTest.shows;
import static unnamed.AccountJobsTest.text;

import cn.fenbedex.talkmoment.TestSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.UserManager;

/** The profile editors' rules: what they refuse, and that nothing is changed then. */
@RunWith(RobolectricTestRunner.class)
public class ProfileRulesTest {

    @Test
    public void nicknameMustBeNewAndAtLeastTwoCharacters() {
        openProfile();
        String before = UserManager.getInstance().getProfile().getDisplayName();
        click(valueOf("昵称"));
        editor().setText("");
        click(text("保存"));
        assertTrue(shows("名称不得为空"));
        pass(3000);
        editor().setText(UserManager.getInstance().getDisplayName());
        click(text("保存"));
        assertTrue(shows("未修改名称哦~"));
        pass(3000);
        editor().setText("名");
        click(text("保存"));
        assertTrue(shows("用户名不能小于2个字符哦~"));
        TestSupport.waitUntil(() -> false, 500);
        assertEquals(before, UserManager.getInstance().getProfile().getDisplayName());
    }

    @Test
    public void unchangedSignatureIsNotSent() {
        openProfile();
        click(valueOf("简介"));
        click(text("保存"));
        assertTrue(shows("签名未修改哦~"));
        TestSupport.waitUntil(() -> false, 500);
        assertEquals("", UserManager.getInstance().getProfile().getDescription());
    }
}
