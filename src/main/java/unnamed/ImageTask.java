/*
 * Wraps an HttpRequest so that one image download reports start, the loaded bytes and end to a
 * single listener. onLoadStart fires on the calling thread inside start; the other callbacks
 * arrive wherever HttpRequest delivers its result. The listener field is read again at each
 * callback, so a listener set or cleared after start still decides the later calls.
 */
package unnamed;

import android.os.Handler;

/**
 * Downloads one image's bytes through an HttpRequest.
 */
public class ImageTask {
    private final HttpRequest request;
    private Listener listener;

    public interface Listener {
        void onLoadStart();

        void onImageLoaded(byte[] data);

        void onLoadEnd();
    }

    public ImageTask(String url) {
        request = new HttpRequest(url);
        request.setListener(new HttpRequest.Listener() {
            @Override
            public void onFail() {
            }

            @Override
            public void onSuccess(byte[] response) {
                Listener l = listener;
                if (l != null) {
                    l.onImageLoaded(response);
                }
            }

            @Override
            public void onFinish() {
                Listener l = listener;
                if (l != null) {
                    l.onLoadEnd();
                }
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Starts the download, with the arguments of HttpRequest.send. */
    public void start(Handler handler, boolean synchronous, Runnable afterFinish) {
        // After the HttpRequest is cancelled, neither onImageLoaded nor onLoadEnd arrives, so an
        // onLoadStart can go without a matching end.
        if (listener != null) {
            listener.onLoadStart();
        }
        request.send(handler, synchronous, afterFinish);
    }

    public HttpRequest getRequest() {
        return request;
    }
}
