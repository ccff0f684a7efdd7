package cn.fenbedex.talkmoment;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The program starts as Android starts it and shows its first page, with a uid from the server's user/init. */
@RunWith(RobolectricTestRunner.class)
public class WaMainActivityStartTest {

    @Test
    public void firstPageShowsAndDeviceGetsUid() {
        WaMainActivity activity = ProgramStart.launch();
        assertTrue("first page shown", TestSupport.waitUntil(() -> ProgramStart.firstPageShown(activity), 10000));
        assertTrue("uid from user/init", TestSupport.waitUntil(() -> AppSettings.getUid() != 0, 10000));
    }
}
