/*
 * Checks that the shared EventCenter instance delivers a dispatched event once to a listener added
 * twice, and stops delivering after removeListener.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class EventCenterTest {

    @Test
    public void dispatchReachesEachListenerOnceAndStopsAfterRemoval() {
        List<Object> got = new ArrayList<>();
        BusListener listener = got::add;
        EventCenter center = EventCenter.getInstance();
        center.addListener(listener);
        // Adding the same listener again must not double delivery: "hello" arrives once.
        center.addListener(listener);
        center.dispatch("hello");
        center.removeListener(listener);
        center.dispatch("gone");
        // The list holds only "hello", so "gone" was never delivered after the removal.
        assertEquals(List.of("hello"), got);
    }
}
