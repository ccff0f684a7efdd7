/*
 * Collects listeners and answers each of them once per refresh. refresh takes and clears the
 * waiting list under the lock, then reads the cached GPS and network fixes outside it and reports
 * the newer fix or a failure reason. No new fix is requested. A listener added while refresh runs
 * waits for the next refresh.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import cn.fenbedex.corelib.core.AppContextHolder;

/**
 * The device's last known position, handed once to each listener waiting when refresh runs.
 */
public class LocationManager2 {
    /**
     * Reason codes passed to onLocateFailed.
     */
    public static final int REASON_NO_SERVICE = 1;
    public static final int REASON_NO_PERMISSION = 2;
    public static final int REASON_NO_LOCATION = 3;

    private static LocationManager2 instance;
    private final List<LocationListener2> listeners = new ArrayList<>();

    public static synchronized LocationManager2 getInstance() {
        if (instance == null) {
            instance = new LocationManager2();
        }
        return instance;
    }

    public synchronized void addListener(LocationListener2 listener) {
        // contains compares with equals, so a listener added twice before a refresh is still
        // answered only once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Reads the newest known position from GPS or the network and answers the listeners. */
    @SuppressLint("MissingPermission")
    public void refresh() {
        List<LocationListener2> waiting;
        synchronized (this) {
            // Taking a copy and clearing the list under the lock lets the callbacks run without
            // holding it, so a listener can call addListener again from inside its callback.
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        Context context = AppContextHolder.application != null ? AppContextHolder.application : AppContextHolder.appContext;
        LocationManager manager = context == null ? null : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            fail(waiting, REASON_NO_SERVICE);
            return;
        }
        Location gps;
        Location network;
        try {
            gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            network = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            fail(waiting, REASON_NO_PERMISSION);
            return;
        }
        // On a tie GPS wins. Example: gps time 5000 and network time 5000 picks GPS; gps null with
        // a network fix picks network, and useGps is false.
        boolean useGps = gps != null && (network == null || gps.getTime() >= network.getTime());
        Location best = useGps ? gps : network;
        if (best == null) {
            fail(waiting, REASON_NO_LOCATION);
            return;
        }
        // A single LocationInfo, whose fields are final, is handed to every waiting listener.
        LocationInfo info = new LocationInfo(best);
        for (LocationListener2 listener : waiting) {
            listener.onLocated(useGps, info);
        }
    }

    private static void fail(List<LocationListener2> waiting, int reason) {
        for (LocationListener2 listener : waiting) {
            listener.onLocateFailed(reason);
        }
    }
}
