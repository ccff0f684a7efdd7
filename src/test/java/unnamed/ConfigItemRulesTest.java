/*
 * ConfigItem reads and writes through one static preference provider. With no provider, reads fall
 * back to the item's default and writes are lost. The tests install PreferenceFactory's provider
 * or clear it, and @After clears it, so no provider leaks from one test into the next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.fenbedex.corelib.core.ValueType;
import cn.fenbedex.talkmoment.PreferenceFactory;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ConfigItem settings kept in the app's own store (PreferenceFactory's provider, as Bootstrap sets it). */
@RunWith(RobolectricTestRunner.class)
public class ConfigItemRulesTest {

    @After
    public void noProvider() {
        ConfigItem.clearPrefProvider();
    }

    @Test
    public void withoutAProviderReadsGiveTheDefaultAndWritesAreDropped() {
        ConfigItem.clearPrefProvider();
        ConfigItem flag = new ConfigItem(ValueType.BOOLEAN, "setting_enable_share_to_news", true);
        flag.setValue(false);
        // The item was built with true as its default, and the write to false was dropped.
        assertTrue(flag.getBoolean());
        ConfigItem.setPrefProvider(PreferenceFactory.getProvider());
        assertTrue("the dropped write left nothing stored", flag.getBoolean());
    }

    @Test
    public void valuesPersistInTheItemsTypeUntilCleared() {
        ConfigItem.setPrefProvider(PreferenceFactory.getProvider());
        ConfigItem time = new ConfigItem(ValueType.LONG, "last_update_time", 0L);
        ConfigItem counter = new ConfigItem(ValueType.INTEGER, "setting_detail_open_count", 0);
        time.setValue(1_700_000_000_123L);
        // Two increments take the counter from 0 to 2, and then a Long value of 7 replaces that.
        counter.setValue(counter.getInt() + 1);
        counter.setValue(counter.getInt() + 1);
        counter.setValue(7L);

        // Setting the provider again and building new items shows that the values were stored, not
        // only held in the earlier objects.
        ConfigItem.setPrefProvider(PreferenceFactory.getProvider());
        assertEquals(1_700_000_000_123L, new ConfigItem(ValueType.LONG, "last_update_time", 0L).getLong());
        ConfigItem again = new ConfigItem(ValueType.INTEGER, "setting_detail_open_count", 0);
        // The Long 7 reads back as the int 7, so the item's declared type governs how the value is
        // read.
        assertEquals(7, again.getInt());
        ConfigItem.clearAll(cn.fenbedex.corelib.core.AppContextHolder.application);
        // After clearAll the same item falls back to its default of 0, and an untouched key gives
        // its default false.
        assertEquals(0, again.getInt());
        assertFalse(new ConfigItem(ValueType.BOOLEAN, "share_sync_weibo", false).getBoolean());
    }
}
