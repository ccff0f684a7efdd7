package cn.fenbedex.talkmoment.home.user;

import static cn.fenbedex.talkmoment.home.user.ProfileJobsTest.editor;
import static cn.fenbedex.talkmoment.home.user.ProfileJobsTest.openProfile;
import static cn.fenbedex.talkmoment.home.user.ProfileJobsTest.valueOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.AccountJobsTest.activity;
import static unnamed.AccountJobsTest.click;
import static unnamed.AccountJobsTest.expect;
import static unnamed.AccountJobsTest.find;
import static unnamed.AccountJobsTest.pass;
import static unnamed.AccountJobsTest.putAwayLoginPrompt;
import static unnamed.AccountJobsTest.shows;
import static unnamed.AccountJobsTest.start;
import static unnamed.AccountJobsTest.text;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import cn.fenbedex.talkmoment.AutoScrollBanner;
import cn.fenbedex.talkmoment.SlideDrawerLayout;
import cn.fenbedex.talkmoment.TestSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import unnamed.FansGroupView;
import unnamed.UserManager;

/** The profile editors' rules: what they refuse, and that nothing is changed then; and where the side menu is swiped open. */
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

    /** A finger drawn from one point of the window to another in a third of a second. */
    static void swipe(int x0, int y0, int x1, int y1) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void sideMenuSwipesOpenBelowTheBannerOfTheScrolledRankList() {
        start();
        putAwayLoginPrompt();
        SlideDrawerLayout drawer = (SlideDrawerLayout) find(v -> v instanceof SlideDrawerLayout);
        click(text("推荐"));
        expect("the rank list's banner", () -> find(v -> v instanceof AutoScrollBanner) != null);
        swipe(160, 400, 160, 200); // the list up, its banner with it
        TestSupport.waitDrawing(activity.getWindow().getDecorView(), () -> false, 1000);
        swipe(40, 160, 260, 160); // right, across the list below the banner
        expect("the drawer open on top", () -> drawer.isOpen() && TestSupport.onTop(drawer));
    }

    /** The side menu swiped open, then at once swiped back shut (a shorter slide than the opening's): it stays shut, and
     *  its avatar button then opens it. */
    @Test
    public void sideMenuSwipedBackWhileOpeningOpensFromItsButton() {
        start();
        putAwayLoginPrompt();
        View menu = ReflectionHelpers.getField(find(v -> v instanceof FansGroupView), "headerBar");
        click(text("推荐"));
        expect("the rank list's banner", () -> find(v -> v instanceof AutoScrollBanner) != null);
        swipe(160, 400, 160, 200); // the list up, its banner with it
        TestSupport.waitDrawing(activity.getWindow().getDecorView(), () -> false, 1000);
        swipe(20, 160, 200, 160); // right, past 40% of the width: the menu slides open
        swipe(200, 160, 130, 160); // back left before it is open: it slides shut
        TestSupport.waitDrawing(activity.getWindow().getDecorView(), () -> false, 1500);
        assertFalse("the menu shut", TestSupport.inPlace(menu));
        ProfileJobsTest.openDrawer();
        expect("the menu in place", () -> TestSupport.inPlace(menu));
    }
}
