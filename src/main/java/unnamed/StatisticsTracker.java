/*
 * Times events in memory and posts finished ones to a statistics endpoint. beginEvent stores a
 * pending record under the event name joined with an id. endEvent removes that record, writes the
 * start time and the adjusted end time into its attribute JSON, and hands the result to sendEvent.
 * startSession and accumulateDurations bracket intervals whose length is added to the elapsed time
 * of every pending record.
 */
package unnamed;

import cn.fenbedex.corelib.core.Logger2;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsTracker {

    private final String baseUrl = "https://chatbot.api.example";
    private long sessionStart = System.currentTimeMillis();
    private HashMap<Object, PendingEvent> pendingEvents = new HashMap<>();

    public void startSession() {
        sessionStart = System.currentTimeMillis();
    }

    // Adds the time since the last startSession() to every pending event
    public void accumulateDurations() {
        // Each pending event receives the whole interval, even one that began partway through it.
        long cur = System.currentTimeMillis();
        for (Map.Entry<Object, PendingEvent> entry : pendingEvents.entrySet()) {
            PendingEvent event = entry.getValue();
            long duration = cur - sessionStart;
            event.addElapsed(duration);
        }
    }

    /**
     * Only "LegoUserClick" maps to a path; for any other name the path stays empty and nothing is
     * sent. The post is made once, with no retry.
     */
    public void sendEvent(String name, String params) {
        String path = "";
        switch (name) {
            case "LegoUserClick":
                path = "/stats/user/session/click/post";
                break;
        }

        if (StringUtils.isEmpty(path)) {
            return;
        }

        String url = baseUrl + path;

        ApiClient.postNoRetry(url, params, null);
    }

    public void beginEvent(String eventName, Object eventId,String attrs) {
        PendingEvent evt = new PendingEvent();
        evt.startTime = System.currentTimeMillis();
        evt.attributes = attrs;
        pendingEvents.put(eventName + eventId, evt);

        Logger2.log("alex lego statistics", "event " + eventName + " start " + attrs);
    }

    /**
     * Example: an event started at 1000 with 300 ms accumulated and ended at 5000 gives time_start
     * 1000 and time_end 4700. An unknown key, or a second end for the same key, does nothing.
     */
    public void endEvent(String eventName, Object evtId,String attr) {
        PendingEvent evt = pendingEvents.remove(eventName + evtId);
        if (evt == null) {
            return;
        }

        try {
            JSONObject json = new JSONObject(evt.attributes);
            long startTime = evt.startTime;
            long endTime = System.currentTimeMillis() - evt.elapsed;
            json.put("time_start", startTime);
            json.put("time_end", endTime);
            sendEvent(eventName,json.toString());
            Logger2.log("alex lego statistics", "event " + eventName + " end " + json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void reset() {
        pendingEvents.clear();
        sessionStart = 0;
    }

    private class PendingEvent {

        long startTime;
        String attributes;
        long elapsed;

        void addElapsed(long dur) {
            elapsed += dur;
        }
    }
}
