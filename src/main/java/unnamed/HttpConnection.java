/*
 * Collects the method, headers and body of one request. open then copies them onto a live
 * HttpURLConnection and, for a POST that has a body, writes that body out. open has to run before
 * the response is read, because an HttpURLConnection accepts no request settings once it is
 * connected.
 */
package unnamed;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings of one HttpRequest (method, headers, body) and, once it is open, its connection.
 */
public class HttpConnection {
    public static final byte METHOD_GET = 1;
    public static final byte METHOD_POST = 2;

    private byte method = METHOD_GET;
    /**
     * LinkedHashMap sends headers in the order they were first set; setting the same key again
     * replaces its value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private byte[] body;
    /**
     * Zero or less means the whole body array is sent.
     */
    private int bodyLength;
    private HttpURLConnection connection;

    /** 1 for GET, 2 for POST. */
    public void setMethod(byte method) {
        this.method = method;
    }

    public void setHeader(String key, String value) {
        headers.put(key, value);
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public void setBodyLength(int bodyLength) {
        this.bodyLength = bodyLength;
    }

    /** The open connection; null before the request is sent. */
    public HttpURLConnection getConnection() {
        return connection;
    }

    void open(HttpURLConnection connection) throws java.io.IOException {
        this.connection = connection;
        connection.setRequestMethod(method == METHOD_POST ? "POST" : "GET");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        // A GET never sends a body, and neither does a POST whose body was never set.
        if (method == METHOD_POST && body != null) {
            connection.setDoOutput(true);
            // Fixed-length streaming sets Content-Length up front. Example: a 100-byte body with
            // bodyLength 40 declares and writes only the first 40 bytes.
            connection.setFixedLengthStreamingMode(bodyLength > 0 ? bodyLength : body.length);
            java.io.OutputStream out = connection.getOutputStream();
            try {
                out.write(body, 0, bodyLength > 0 ? bodyLength : body.length);
            } finally {
                out.close();
            }
        }
    }
}
