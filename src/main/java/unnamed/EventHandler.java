/*
 * Declares one callback that receives an event type, its sender, an int flag and extra arguments.
 */
package unnamed;

public interface EventHandler {

    //-------------------------------------------------------------------------------------------
    //
    //      protocol
    //
    //-------------------------------------------------------------------------------------------
    void handle(int type, Object sender, int alert, Object... args);
}
