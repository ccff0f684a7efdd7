package unnamed;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A plain HTTP request over HttpURLConnection. Subclasses set it up in configure and see the
 * response code and headers; the listener gets the body or the failure, then onFinish.
 */
public class HttpRequest {
    private final String url;
    private Listener listener;
    private volatile boolean cancelled;
    private HttpURLConnection connection;

    public interface Listener {
        void onFail();

        void onSuccess(byte[] response);

        void onFinish();
    }

    public HttpRequest(String url) {
        this.url = url;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Sets method, headers and body before the request goes out. */
    protected void configure(HttpConnection connection) {
    }

    public void onResponseCode(HttpConnection connection, int responseCode) {
    }

    public void onHeaders(HttpConnection connection) {
    }

    /**
     * Sends the request on a worker thread, or on this one when synchronous. With a handler the
     * listener is called on its thread. afterFinish, if any, runs after onFinish.
     */
    public void send(final Handler handler, boolean synchronous, final Runnable afterFinish) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                execute(handler, afterFinish);
            }
        };
        if (synchronous) {
            task.run();
        } else {
            new Thread(task, "HttpRequest").start();
        }
    }

    /** Stops the request; the listener hears nothing more. */
    public void cancel() {
        cancelled = true;
        HttpURLConnection open = connection;
        if (open != null) {
            open.disconnect();
        }
    }

    private void execute(Handler handler, Runnable afterFinish) {
        HttpConnection settings = new HttpConnection();
        byte[] data = null;
        try {
            configure(settings);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            settings.open(connection);
            int code = connection.getResponseCode();
            onResponseCode(settings, code);
            onHeaders(settings);
            if (code >= 200 && code < 300) {
                data = readAll(connection.getInputStream());
            }
        } catch (IOException e) {
            data = null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        final byte[] body = data;
        Runnable deliver = new Runnable() {
            @Override
            public void run() {
                Listener l = listener;
                if (cancelled || l == null) {
                    return;
                }
                if (body != null) {
                    l.onSuccess(body);
                } else {
                    l.onFail();
                }
                l.onFinish();
                if (afterFinish != null) {
                    afterFinish.run();
                }
            }
        };
        if (handler != null) {
            handler.post(deliver);
        } else {
            deliver.run();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
