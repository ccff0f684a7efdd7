/*
 * Checks ClickGuard's static click throttle on Robolectric's shadow clock, plus its helpers for
 * the JSON reply envelope. The throttle keeps its state in static fields, the last click and
 * scroll times and the recorded distance. quiet() resets these by reflection before and after
 * every test so no test sees another's clicks. Time moves only through
 * ShadowSystemClock.advanceBy, which makes every interval exact.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

/** ClickGuard's click throttle and the reply envelope that the views and ApiClient read through it. */
@RunWith(RobolectricTestRunner.class)
public class ClickGuardRulesTest {

    @Before
    @org.junit.After
    public void quiet() throws Exception {
        // Each test's clock starts again, the last click and scroll times of the one before stay.
        for (String name : new String[] {"lastClickTime", "lastScrollTime"}) {
            Field field = ClickGuard.class.getDeclaredField(name);
            field.setAccessible(true);
            // The fields are static, so setLong takes null as its target.
            field.setLong(null, 0L);
        }
        ClickGuard.recordDistance(0);
        // Advancing 2 s puts the first check well past the zeroed click and scroll times.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
    }

    @Test
    public void aSecondClickWithinHalfASecondIsThrottled() {
        assertFalse(ClickGuard.isFastClick());
        // A second call at the same instant counts as the same click and is not throttled.
        assertFalse("a second check inside the same click", ClickGuard.isFastClick());
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        assertTrue(ClickGuard.isFastClick());
        ShadowSystemClock.advanceBy(Duration.ofMillis(250));
        // This check comes 550 ms after the first accepted click. It passes because the throttle
        // measures from that click, not from the one refused at 300 ms.
        assertFalse("the throttled click does not restart the interval", ClickGuard.isFastClick());
    }

    @Test
    public void aSwipeOrAPagerScrollIsNoClick() {
        // A recorded movement of 100 counts as a swipe, so the click is refused; 10 is small
        // enough to count as a tap.
        ClickGuard.recordDistance(100);
        assertTrue(ClickGuard.isFastClick());
        ClickGuard.recordDistance(10);
        assertFalse(ClickGuard.isFastClick());
        // The clock moves 1 s first, so the refusal that follows comes from the pager scroll alone
        // and not from the click just accepted.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // The pager argument may be null; only the scroll start is recorded.
        ClickGuard.onPagerScrollStart(null);
        assertTrue(ClickGuard.isFastClick());
    }

    @Test
    public void aClickOnAGoneActivityIsRefused() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertFalse(ClickGuard.isFastClick(controller.get()));
        // The clock moves past the throttle interval, so the later refusal comes from the
        // destroyed activity alone.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        controller.pause().stop().destroy();
        assertTrue(ClickGuard.isFastClick(controller.get()));
    }

    @Test
    public void theEnvelopeGivesTheResultOnlyForErrNoZeroAndCarriesTheErrorCode() {
        assertEquals(1, ClickGuard.parseObject("{\"err_no\":0,\"result\":{\"a\":1}}").optInt("a"));
        // Any err_no other than 0, and text that is not JSON, both give null instead of the result
        // object.
        assertNull(ClickGuard.parseObject("{\"err_no\":1,\"result\":{\"a\":1}}"));
        assertNull(ClickGuard.parseObject("not json"));
        String accountError = "{\"err_no\":0,\"result\":{\"err_code\":303301,\"err_msg\":\"expired\"}}";
        // An err_code inside the result is reported even when err_no is 0, and isSuccess then
        // returns false.
        assertEquals(303301, ClickGuard.getErrorCode(ClickGuard.parseObject(accountError)));
        assertFalse(ClickGuard.isSuccess(accountError));
        String nested = "{\"err_no\":0,\"result\":{\"error\":{\"err_code\":7,\"err_msg\":\"bad\"}}}";
        // The message is also found when it sits one level deeper, in an "error" object.
        assertEquals("bad", ClickGuard.getErrorMessage(ClickGuard.parseObject(nested)));
        // An array result with err_no 0 counts as success.
        assertTrue(ClickGuard.isSuccess("{\"err_no\":0,\"result\":[1]}"));
    }
}
