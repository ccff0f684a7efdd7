/*
 * A lazily created singleton: the nested holder class builds the only instance on the first
 * getInstance call, and that instance owns one SessionState.
 */
package unnamed;

public class SessionManager {

    private static final class InstanceHolder {
        static final SessionManager instance = new SessionManager();
    }

    private SessionState store = new SessionState();

    private SessionManager() {}

    public static SessionManager getInstance() {
        return InstanceHolder.instance;
    }

    public void refresh() {
    }
}
