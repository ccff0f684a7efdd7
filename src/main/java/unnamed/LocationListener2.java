package unnamed;

/**
 * Hears one answer of LocationManager2.
 */
public interface LocationListener2 {
    /** gps tells whether the fix came from GPS rather than the network. */
    void onLocated(boolean gps, LocationInfo location);

    void onLocateFailed(int reason);
}
