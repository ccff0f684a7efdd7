/*
 * Checks two rules of PreferenceStore under Robolectric. Values that AppSettings saves survive a
 * fresh init, while its defaults hold until something is saved. A store caches its first read, so
 * a write through another store on the same key shows up only after readValue(true).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import cn.fenbedex.talkmoment.AppSettings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PreferenceStore, as AppSettings keeps the login state in it. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreRulesTest {

    @Test
    public void theLoginStateOutlivesARestartAndDefaultsApplyUntilSaved() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(AppSettings.isLoggedIn());
        assertTrue("the danmu switch defaults to on", AppSettings.isDanmuOn());
        AppSettings.setLoggedIn(true);
        // nanoTime makes the token differ on each run, so the equality after init cannot pass on a
        // leftover value.
        AppSettings.setToken("tok-" + System.nanoTime());
        String token = AppSettings.getToken();

        // Running init again on the same Application acts as a restart, and the assertions below
        // require the saved login flag and token to survive it.
        AppSettings.init(app);
        assertTrue(AppSettings.isLoggedIn());
        assertEquals(token, AppSettings.getToken());
    }

    @Test
    public void readsAreCachedUntilAReset() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore mine = new PreferenceStore(app, "application_sp_uid", PreferenceStore.TYPE_INT, 0);
        PreferenceStore other = new PreferenceStore(app, "application_sp_uid", PreferenceStore.TYPE_INT, 0);
        assertEquals(0, mine.getInt());
        other.saveValue(42);
        // mine still returns its cached 0, although other has already saved 42 under the same key.
        assertEquals(0, mine.getInt());
        // readValue(true) rereads storage and returns 42, and it also refreshes the cache, as the
        // next getInt shows.
        assertEquals(42, mine.readValue(true));
        assertEquals(42, mine.getInt());
    }
}
