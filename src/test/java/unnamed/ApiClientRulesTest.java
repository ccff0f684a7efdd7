package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TestSupport;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ApiClient's envelope and error paths, against the local server or a tiny server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientRulesTest {

    private HttpServer server;
    /**
     * Handler threads add to this list while the test thread reads it, so the list is
     * synchronized.
     */
    private final List<String> tokensSeen = Collections.synchronizedList(new ArrayList<>());
    /**
     * One latch per test: once it is counted down, every held and later request replies at once.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    /** One reply, kept back until release opens: {"err_no":0,"result":{"ok":1}}. */
    private String tinyServer() throws Exception {
        // Port 0 lets the system pick a free port; the chosen one is read back from
        // server.getAddress().
        return tinyServer(0);
    }

    private String tinyServer(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            // String.valueOf turns a missing header into the text "null", which is what a
            // logged-out request records.
            tokensSeen.add(String.valueOf(exchange.getRequestHeaders().getFirst("token")));
            try {
                // The handler replies after 10 s even if the latch never opens, and an interrupt
                // also falls through to the reply.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] body = "{\"err_no\":0,\"result\":{\"ok\":1}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // Each exchange gets its own pooled thread; without an executor, HttpServer runs handlers
        // on its dispatcher thread, and one held reply would block every later request.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        // The context "/" matches every path, so the "/x" path only has to be well formed.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/x";
    }

    /**
     * The fields are volatile because the callback writes them on a client thread while the test
     * thread polls them.
     */
    private static class Got implements ApiClient.ResultCallback {
        volatile boolean called;
        volatile Exception exception;
        volatile String response;
        volatile boolean onMain;

        @Override
        public void onResult(Exception exception, String response) {
            onMain = android.os.Looper.myLooper() == android.os.Looper.getMainLooper();
            this.exception = exception;
            this.response = response;
            called = true;
        }
    }

    @Before
    public void loggedOut() {
        AppSettings.setLoggedIn(false);
        ApiClient.setToken("");
    }

    @After
    public void stop() {
        // Pending RequestTasks are cancelled before the latch opens, so held replies released here
        // do not reach callbacks after the test.
        RequestTask.cancelAll();
        release.countDown();
        if (server != null) server.stop(0);
        AppSettings.setLoggedIn(false);
        AppSettings.setToken("");
        ApiClient.setToken("");
    }

    @Test
    public void aBadTokenAnswerTurnsIntoAFailure() {
        AppSettings.setLoggedIn(true);
        AppSettings.setToken("never-issued-" + new Random().nextInt(1_000_000));
        Got got = new Got();
        // The token is random and never issued, so the server's answer carries the account error
        // 303301.
        ApiClient.getUncached("http://api.service.example/message/detail?topic=t&limit=1&offset=0", got);
        assertTrue(TestSupport.waitUntil(() -> got.called, 15000));
        // A refused token is not a transport failure, so no exception arrives with the empty
        // response.
        assertNull(got.exception);
        assertNull("a 303301 answer reaches the caller as no answer", got.response);
    }

    /** A release build (not debuggable) checks the server's certificate: the local server's TLS 1.3 handshake
     *  (its auth type is not ECDHE_RSA) with a trusted certificate (the tests' trust store) gets its answer. */
    @Test
    public void aReleaseBuildGetsAnAnswerOverTls13() {
        // Only the FLAG_DEBUGGABLE bit is cleared; the other application flags are kept.
        cn.fenbedex.talkmoment.WaApplication.appContext.getApplicationInfo().flags &= ~android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
        Got got = new Got();
        ApiClient.getUncached("https://api.service.example/versions/get/by/channel?channel=x&version_code=1", got);
        assertTrue(TestSupport.waitUntil(() -> got.called, 15000));
        assertNull(got.exception);
        // The response is the assertion message, so a failure shows what came back.
        assertTrue(got.response, got.response.contains("\"channel\":\"x\""));
    }

    @Test
    public void theTokenHeaderIsSentOnlyWhenLoggedIn() throws Exception {
        String url = tinyServer();
        // The latch is opened before any request is made, so the server answers at once.
        release.countDown();
        Got out = new Got();
        ApiClient.getUncached(url, out);
        assertTrue(TestSupport.waitUntil(() -> out.called, 15000));
        AppSettings.setLoggedIn(true);
        AppSettings.setToken("tok-123");
        Got in = new Got();
        ApiClient.post(url, "{}", 0, in, 1);
        assertTrue(TestSupport.waitUntil(() -> in.called, 15000));
        // The first request, made while logged out, sent no token header. The second one, made
        // after AppSettings was set, carried "tok-123".
        assertEquals(List.of("null", "tok-123"), tokensSeen);
        assertNotNull(in.response);
    }

    @Test
    public void aNetworkErrorReachesTheCallback() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket right away gives a port with nothing listening, so
        // connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + closedPort + "/x";
        Got direct = new Got();
        ApiClient.getUncached(url, direct);
        Got delivered = new Got();
        ApiClient.get(url, delivered);
        java.util.concurrent.atomic.AtomicBoolean json = new java.util.concurrent.atomic.AtomicBoolean();
        List<String> jsonResult = Collections.synchronizedList(new ArrayList<>());
        ApiClient.postJsonAsync(url, "{}", result -> {
            jsonResult.add(result);
            json.set(true);
        });
        assertTrue(TestSupport.waitUntil(() -> direct.called && delivered.called && json.get(), 15000));
        assertNotNull(direct.exception);
        assertNotNull(delivered.exception);
        assertNull(delivered.response);
        assertTrue("retrying requests answer on the main thread", delivered.onMain);
        // postJsonAsync reports a network failure as a single null result rather than as an
        // exception.
        assertEquals(Collections.singletonList(null), jsonResult);
    }

    @Test
    public void theGenerationGuardDropsCallbacksOfAnOlderActivity() throws Exception {
        String url = tinyServer();
        // Here ApiClient.setToken marks the current generation. Switching it while both requests
        // are held shows which kinds of callback survive the switch.
        ApiClient.setToken("activity-1");
        Got guarded = new Got();
        ApiClient.get(url, guarded);
        Got unguarded = new Got();
        ApiClient.getNoToken(url, unguarded);
        // Both requests must have reached the server, and so be in flight, before the generation
        // changes.
        assertTrue(TestSupport.waitUntil(() -> tokensSeen.size() == 2, 15000));
        ApiClient.setToken("activity-2");
        release.countDown();
        assertTrue("type 3 replies reach the caller whatever the generation",
                TestSupport.waitUntil(() -> unguarded.called, 15000));
        // waitUntil returns false once 500 ms pass without the condition, so the guarded callback
        // stayed silent.
        assertFalse(TestSupport.waitUntil(() -> guarded.called, 500));

        Got current = new Got();
        // A request made under the new generation is delivered normally.
        ApiClient.get(url, current);
        assertTrue(TestSupport.waitUntil(() -> current.called, 15000));
        assertNotNull(current.response);
    }

    @Test
    public void cancelAllDropsTheCallbacksOfRequestsInFlight() throws Exception {
        String url = tinyServer();
        Got cancelled = new Got();
        ApiClient.getUncached(url, cancelled);
        // Waiting until the server has seen the request ensures cancelAll hits it while it is in
        // flight.
        assertTrue(TestSupport.waitUntil(() -> tokensSeen.size() == 1, 15000));
        ApiClient.cancelAll();
        release.countDown();
        Got later = new Got();
        // The later request proves replies are flowing again, so the silence of the cancelled
        // callback comes from cancelAll and not from the server.
        ApiClient.getUncached(url, later);
        assertTrue(TestSupport.waitUntil(() -> later.called, 15000));
        assertFalse(TestSupport.waitUntil(() -> cancelled.called, 300));
    }

    @Test
    public void aFailedRequestTaskWaitsAndIsSentAgainByRetryAll() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<String> answers = Collections.synchronizedList(new ArrayList<>());
        java.util.concurrent.atomic.AtomicInteger failures = new java.util.concurrent.atomic.AtomicInteger();
        RequestTask task = new RequestTask() {
            // onResult counts failed attempts and then hands the result to RequestTask; answers
            // collects what RequestTask then passes to onError.
            @Override
            public void onError(String response) {
                answers.add(response);
            }

            @Override
            public void onResult(Exception exception, String response) {
                if (exception != null) failures.incrementAndGet();
                super.onResult(exception, response);
            }
        };
        ApiClient.get("http://127.0.0.1:" + port + "/x", task);
        assertTrue(TestSupport.waitUntil(() -> failures.get() == 1, 15000));
        // The tiny server binds the port that refused the first attempt, so the retried task now
        // reaches it.
        tinyServer(port);
        release.countDown();
        RequestTask.retryAll();
        assertTrue(TestSupport.waitUntil(() -> answers.size() == 1, 15000));
        assertTrue(answers.get(0).contains("\"ok\":1"));
        // The count is still 1, so the retry succeeded without a second exception.
        assertEquals(1, failures.get());
    }
}
