package unnamed;

/**
 * A share handed to the Weibo share activity, which reports back through these hooks.
 */
public class ShareCallback {

    /** 1 shared, 2 failed, 3 cancelled. */
    public void onProgress(int code) {
    }

    /** The share could not start; error tells why. */
    public void onFinish(String error) {
    }
}
