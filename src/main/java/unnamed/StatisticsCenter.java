/*
 * Gives the app one front for usage statistics: it forwards page lifecycle calls and named events
 * to the analytics SDK and drives a StatisticsTracker for timed click events. Every reporting
 * method except init and clearStatistics returns early when the channel is "inner", which is
 * detected when the singleton is built. onPause stamps the tracker's session start, and onResume
 * adds the time since then to each pending click event, so paused time is later subtracted from
 * event end times. reportLegoClick opens a timed event keyed by the pool object's identity, and
 * reportLegoClickEnd closes it.
 */
package unnamed;

import cn.fenbedex.corelib.core.Logger2;
import android.content.Context;

import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.talkmoment.AppSettings;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsCenter {

    /**
     * Static and set only by the constructor, so it is correct only after getInstance has first
     * been called.
     */
    public static boolean isInnerBuild = false;
    private final boolean enabled = false;

    private Map<String, Long> durations = new HashMap<>();
    private StatisticsTracker statistics = new StatisticsTracker();

    public StatisticsCenter() {
        if ("inner".equals(AppSettings.channel)) {
            isInnerBuild = true;
        }
    }

    /**
     * Uses the initialization-on-demand holder: the instance is built on the first call, and
     * class-loading rules make that thread-safe.
     */
    public static StatisticsCenter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static final class InstanceHolder {
        static final StatisticsCenter INSTANCE = new StatisticsCenter();
    }

    public void init(Context context) {
        UMConfigure.init(context, UMConfigure.DEVICE_TYPE_PHONE, null);
        MobclickAgent.setScenarioType(context, MobclickAgent.EScenarioType.E_UM_NORMAL);
        Logger2.log("alex +++ info " + DebugSettings.getDeviceInfo(context));
    }

    public void onResume(Context context) {
        if (isInnerBuild) {
            return;
        }
        MobclickAgent.onResume(context);
        statistics.accumulateDurations();
    }

    public void onPause(Context context) {
        if (isInnerBuild) {
            return;
        }
        MobclickAgent.onPause(context);
        statistics.startSession();
    }

    /**
     * The event is logged even for the inner channel, because logging comes before the early
     * return.
     */
    public void onEvent(Context context, String eventName) {
        Logger2.log("WaStatisticsCenter::onEvent, name=" + eventName);
        if (isInnerBuild) {
            return;
        }

        MobclickAgent.onEvent(context, eventName);
        try {
            buildPayload(eventName, "");
        } catch (JSONException e) {

        }
    }

    public void buildPayload(String event,String attributes) throws JSONException {
        JSONObject info = new JSONObject();
        info.put("channel", AppSettings.channel);
        info.put("version", AppSettings.versionName);
        info.put("timestamp", System.currentTimeMillis());
        info.put("uid", AppSettings.getUid());
        info.put("event", event);
        info.put("attribute", attributes);
    }

    /**
     * Copies each entry into a JSON object; an empty map yields "{}".
     */
    public String mapToJson(Map<String, String> map) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            jsonObject.put(entry.getKey(), entry.getValue());
        }
        return jsonObject.toString();
    }

    public void onEventWithAttribute(Context context, String eventName, String attribute) {
        Logger2.log("WaStatisticsCenter::onEvent, name=" + eventName + ",attr=" + attribute);
        Map<String, String> args = new HashMap<>();
        args.put("mAction", attribute);
        if (isInnerBuild) {
            return;
        }

        MobclickAgent.onEvent(context, eventName, args);
        try {
            buildPayload(eventName, mapToJson(args));
        } catch (JSONException e) {
        }
    }

    /**
     * Ids 0 and -1 are skipped. The key is built from the hex identity hash of pool, so
     * reportLegoClickEnd must be passed the same object. A second call for the same pool replaces
     * the pending event and its start time.
     */
    public void reportLegoClick(Object pool,int uid, long legoId) {
        if(isInnerBuild){
            return;
        }
        if (legoId == 0 || legoId == -1) {
            return;
        }

        JSONObject attrs = new JSONObject();
        try{
            attrs.put("uid",uid);
            attrs.put("lego_id",legoId);
            statistics.beginEvent("LegoUserClick", Integer.toHexString(System.identityHashCode(pool)),attrs.toString());
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public void reportLegoClickEnd(Object pool) {
        if(isInnerBuild){
            return;
        }
        statistics.endEvent("LegoUserClick", Integer.toHexString(System.identityHashCode(pool)),null);
    }

    public void clearStatistics() {
        statistics.reset();
    }
}
