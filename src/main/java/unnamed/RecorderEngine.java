package unnamed;

/**
 * Releases the camera, microphone and encoders of the open recording session.
 */
public class RecorderEngine {

    public static void release() {
        if (RecorderSession.current != null) {
            RecorderSession.current.destroy();
        }
    }
}
