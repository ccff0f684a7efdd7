/*
 * Contract for objects that free resources they hold when released.
 */
package unnamed;

public interface Releasable {
    void release();
}
