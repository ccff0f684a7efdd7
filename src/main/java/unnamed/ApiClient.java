/*
 * Sends HTTP requests through OkHttp and hands the body text back to callbacks. The get and post
 * helpers add the logged-in token header, then pass a mode number to enqueueWithRetry. That method
 * picks an OkHttpClient by mode and registers its Callback in pendingCalls. Depending on the mode,
 * it retries failures two seconds later, drops replies if the static token changed after queuing,
 * and delivers results on the main thread. postJsonAsync and execute take a separate path through
 * executeWithRetry, which retries timeouts. createClient builds clients whose server checks go
 * through checkServerCertificate, and cancelAll detaches callbacks from requests still in flight.
 */
package unnamed;

import cn.fenbedex.corelib.core.Logger2;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.LogUtil;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.WaApplication;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class ApiClient {
    /**
     * Each request captures a copy of this value when it is queued and compares it when it
     * finishes; the header value sent comes from AppSettings, not from here.
     */
    private static String token = "";
    /**
     * Media type of every JSON POST body built in this class.
     */
    public static final MediaType JSON_TYPE;

    static {
        JSON_TYPE =MediaType.parse("application/json; charset=utf-8");
    }

    /**
     * Called with an exception and a null body on failure, or a null exception and the body on
     * success; the body is also null when isErrorToken matched.
     */
    public interface ResultCallback {
        void onResult(Exception exception, String response);
    }

    /**
     * Changing the token while requests are queued makes token-checked requests drop their
     * replies: modes other than 1, 3, 4 and 5, and every failure on the executeWithRetry path.
     */
    public static void setToken(String newToken) {
        token = newToken;
    }

    /**
     * Builds a JSON POST, adding the token header only when logged in, and runs it on the
     * timeout-retrying path; the corelib callback gets the body, or null on failure or an
     * error-token reply.
     */
    public static void postJsonAsync(String url, String json, cn.fenbedex.corelib.core.ResultCallback<String> callback) {
        RequestBody requestBody = RequestBody.create(JSON_TYPE, json);
        Request.Builder builder = new Request.Builder().url(url).post(requestBody);
        if (AppSettings.isLoggedIn()) {
            builder.header("token", AppSettings.getToken());
        }
        execute(callback, builder.build());
    }

    //执行http请求 入口函数
    public static void execute(cn.fenbedex.corelib.core.ResultCallback<String> callback, Request request) {
        // Captures the current token so the callback can later tell whether setToken replaced it.
        executeWithRetry(callback, request, token);
    }
    //用来具体执行http请求的函数
    public static void executeWithRetry(cn.fenbedex.corelib.core.ResultCallback<String> callback, Request request, String authCredential) {
        // Boxed counter so the anonymous Callback can count its own retries; this path always uses
        // primaryClient, and its callbacks run on OkHttp's thread rather than the main thread.
        ValueHolder<Integer> retries = new ValueHolder<>();
        retries.value = 0;
        OkHttpClient client = primaryClient;
        Callback responseCallback = (new Callback() {  //重写onResponse和onFailure 用来获取HttpCall内的response和request
            public void onFailure(Call call, IOException exception) {
                // A failure after the token changed is dropped with no callback; onResponse below
                // does no such check.
                if (!token.equals(authCredential)) {
                    return;
                }
                // 超时最多重试4次
                if (exception.getClass().equals(SocketTimeoutException.class) && retries.value < 4) {
                    client.newCall(call.request()).enqueue(this);
                    Logger2.log("tom", " tom +++ retry " + retries.value);
                    ++retries.value;
                    return;
                }
                exception.printStackTrace();
                Logger2.log("tom", exception.toString());
                if(callback != null) {
                    // Failure reaches the corelib callback as null, the same value as an
                    // error-token reply.
                    callback.onResult(null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads and closes the whole body before the error-code test.
                String result = response.body().string();  //获取数据
                if(isErrorToken(result)) { //判断错误标识符
                    result = null;
                }
                if(callback != null) {
                    callback.onResult(result);
                }

            }
        });

        client.newCall(request).enqueue(responseCallback);
    }

    public static void get(String url, ResultCallback callback) {
        // Mode 0 with no retries: a failure is delivered at once, and a reply is dropped if the
        // token changed after queuing.
        ApiClient.get(url, 0, callback, 0);
    }

    public static void getUncached(String url, ResultCallback callback) {
        // Mode 1: failures are delivered without retry, and results are delivered even if the
        // token changed.
        ApiClient.get(url, 0, callback, 1);
    }

    public static void getNoToken(String url, ResultCallback callback) {
        // Mode 3 on secondaryClient, with the same delivery rules as mode 1.
        ApiClient.get(url, 0, callback, 3);
    }

    public static void getRetryOnce(String url, ResultCallback callback) {
        // Mode 2 on quaternaryClient; with maxRetries 0 it follows mode 0's rules and makes no
        // retry.
        ApiClient.get(url, 0, callback, 2);
    }

    public static void get(String url, int maxRetries, ResultCallback callback, int type) {
        // The token header is read from AppSettings at build time, independent of the static token
        // field.
        Request.Builder builder = new Request.Builder().url(url);  //网络请求设置，后面加get
        if(AppSettings.isLoggedIn()) {
            builder.header("token", AppSettings.getToken());
        }

        ApiClient.enqueue(builder.build(), maxRetries, callback, type);  //传递入入enqueue
    }

    public static void post(String url, String json, ResultCallback callback) {
        ApiClient.post(url, json, 0, callback, 0);
    }

    public static void postUncached(String url, String json, ResultCallback callback) {
        ApiClient.post(url, json, 0, callback, 1);
    }

    public static void postNoRetry(String url, String json, ResultCallback callback) {
        // Mode 4 on tertiaryClient: no retry, and delivery regardless of token changes.
        ApiClient.post(url, json, 0, callback, 4);
    }

    /**
     * Type 3, as getNoToken: the reply reaches the callback even when the token changed meanwhile
     * (the login and register calls change it).
     */
    public static void postNoToken(String url, String json, int maxRetries, ResultCallback callback) {
        // Runs on secondaryClient; maxRetries has no effect, because mode 3 reports a failure
        // without retrying.
        ApiClient.post(url, json, maxRetries, callback, 3);
    }

    public static void post(String url, String json, int maxRetries, ResultCallback callback) {
        // maxRetries counts retries after the first failure; a negative value retries without
        // limit while the token stays unchanged.
        ApiClient.post(url, json, maxRetries, callback, 0);
    }

    public static void post(String url, String json, int maxRetries, ResultCallback callback, int type) {
        RequestBody requestBody = RequestBody.create(JSON_TYPE, json);
        Request.Builder builder = new Request.Builder().url(url).post(requestBody);  //网络请求设置后面加post
        if(AppSettings.isLoggedIn()) {
            builder.header("token", AppSettings.getToken());
        }

        ApiClient.enqueue(builder.build(), maxRetries, callback, type);  //传递入入enqueue
    }

    public static void enqueue(Request request, ResultCallback callback) {
        // Mode 5 on quinaryClient for a prebuilt request; no token header is added here.
        ApiClient.enqueue(request, 0, callback, 5);
    }

    private static void enqueue(Request request, int maxRetries, ResultCallback callback, int seq) {
        ApiClient.enqueueWithRetry(request, maxRetries, callback, seq, token);
    }

    /**
     * Holds Callbacks of enqueueWithRetry requests that have not yet finished. The list is
     * synchronized because OkHttp threads remove entries while callers add them.
     */
    private static List<Callback> pendingCalls = Collections.synchronizedList(new ArrayList<>());

    //用来具体执行http请求的函数
    private static void enqueueWithRetry(Request request, int maxRetries, ResultCallback callback, int seq, String authCredential) {
        ValueHolder<Integer> retries = new ValueHolder<>();
        // Modes 0 and 1, and any other value, use the pool's next client; modes 2 to 5 each have a
        // dedicated client.
        OkHttpClient client = ClientPool.getInstance().nextClient();
        if(seq == 2) {
            client = quaternaryClient;
        }
        else if(seq == 3) {
            client = secondaryClient;
        }
        else if(seq == 4) {
            client = tertiaryClient;
        }
        else if(seq == 5) {
            client = quinaryClient;
        }
        OkHttpClient selectedClient = client;

        // A RequestTask callback receives the request and the mode, and the mode is then read back
        // from it, so its returned value decides the delivery rules below.
        if(callback instanceof RequestTask) {
            ((RequestTask)callback).setTask(request);
            ((RequestTask)callback).setResultCode(seq);
            seq = ((RequestTask)callback).getResultCode();
        }

        retries.value = 0;
        // Copied into a fresh local because seq was reassigned, and the anonymous Callback can
        // only capture an effectively final value.
        int requestType = seq;
        Callback responseCallback = new Callback() {  //重写onResponse和onFailure 用来获取HttpCall内的response和request
            @Override
            public void onFailure(Call requestCall, IOException exception) {
                // Removed on every outcome, so the list keeps only requests still in flight.
                pendingCalls.remove(this);
                // The callback is null if none was passed or if cancelAll cleared it; then nothing
                // more happens, including retries.
                if (callback == null) {
                    return;
                }

                // Modes 1, 3, 4 and 5 report a failure at once, with no retry and no token check.
                if (requestType == 1 || requestType == 3 || requestType == 4 || requestType == 5) {  //这一段用来抓取失败的情况并且返回
                    this.deliver(exception, null);
                    return;
                }

                if (!token.equals(authCredential)) {
                    return;
                }

                // 负数表示不限重试次数，重试延迟2秒
                if (maxRetries < 0 || retries.value < maxRetries) {
                    ++retries.value;
                    Log.d("abc", "重试。。");
                    Callback retryCallback = this;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            selectedClient.newCall(request).enqueue(retryCallback);
                        }
                    }, 2000);
                    return;
                }
                this.deliver(exception, null);
            }

            @Override
            public void onResponse(Call requestCall, Response response) throws IOException {
                pendingCalls.remove(this);
                // The body is read before the null-callback check, so the response is consumed
                // even after cancelAll.
                String body = response.body().string();
                if(ApiClient.isErrorToken(body)) { //如果内容有错误的头部标识，就改设为null
                    LogUtil.info("xyz: is error token");
                    body = null;
                }
                if (callback == null) {
                    return;
                }
                if (requestType == 1 || requestType == 3 || requestType == 4 || requestType == 5) {
                    this.deliver(null, body);
                }
                else {
                    // Modes other than 1, 3, 4 and 5 drop the reply silently if setToken changed
                    // the token after queuing.
                    if (!token.equals(authCredential)) {
                        return;
                    }
                    this.deliver(null, body);
                }

            }

            // Every result reaches the caller on the main thread: it is called directly if already
            // there, and otherwise posted through a main-looper Handler.
            private void deliver(Exception exception, String result) {
                if(callback == null) {  //再次判断是否已经在接口中设置内容改变
                    return;
                }
                if(Looper.myLooper() == Looper.getMainLooper()) {
                    callback.onResult(exception, result);
                }
                else {
                    new Handler(Looper.getMainLooper()).post(new BaseTask() {
                        @Override
                        public void execute() {
                            callback.onResult(exception, result);
                        }
                    });
                }
            }
        };
        // Adding the Callback before enqueue stops a fast reply from removing it before it is
        // added, which would leave a finished entry in the list.
        pendingCalls.add(responseCallback);
        selectedClient.newCall(request).enqueue(responseCallback);
    }

    /**
     * Each mode-specific client is built once when the class loads, and each gets its own builder
     * and connection pool.
     */
    private static OkHttpClient quinaryClient = ApiClient.createClient();
    private static OkHttpClient tertiaryClient = ApiClient.createClient();
    private static OkHttpClient quaternaryClient = ApiClient.createClient();
    private static OkHttpClient secondaryClient = ApiClient.createClient();
    private static OkHttpClient primaryClient = ApiClient.createClient();
    //设置一个tls协议（安全协议） ， 主机名验证， 超时设置
    public static OkHttpClient createClient() {
        // Installs a trust manager whose server check is checkServerCertificate. If the TLS
        // context cannot be created, it returns a client with OkHttp's default TLS handling and
        // the same 10 s connect and 120 s read timeouts.
        try {
            // Trust manager that delegates server checks to checkServerCertificate
            final TrustManager[] trustManagers = new TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                            ApiClient.checkServerCertificate(chain, authType);
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    }
            };

            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, new java.security.SecureRandom());
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            return new OkHttpClient.Builder()
                    .sslSocketFactory(sslSocketFactory)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();
        }
        catch(NoSuchAlgorithmException | KeyManagementException e) {
            return new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();
        }
    }

    public static void checkServerCertificate(X509Certificate[] chain, String authType) throws CertificateException {
        // Returns at once, accepting the chain, in debug builds or when DebugSettings reports
        // verified.
        if(cn.fenbedex.corelib.core.utils.BuildUtil.isDebug(WaApplication.appContext) || DebugSettings.getInstance().isVerified()) {
            return;
        }

        // A null or empty chain is rejected before anything reads chain[0].
        if(chain == null) {
            throw new CertificateException("checkServerTrusted: X509Certificate array is null");
        }

        if(chain.length < 1) {
            throw new CertificateException("checkServerTrusted: X509Certificate is empty");
        }

        // 先用系统信任库校验证书链
        try {
            // Each system trust manager must accept the chain; a CertificateException from any of
            // them propagates and fails the handshake.
            TrustManagerFactory factory = TrustManagerFactory.getInstance("X509");
            factory.init(((KeyStore)null));
            TrustManager[] systemTrustManagers = factory.getTrustManagers();
            int count = systemTrustManagers.length;
            int index = 0;
            while(index < count) {
                ((X509TrustManager)systemTrustManagers[index]).checkServerTrusted(chain, authType);
                ++index;
            }
        }
        catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        catch(KeyStoreException e) {
            e.printStackTrace();
        }

        // 只对本服务的证书做公钥固定校验
        try {
            // Only a leaf whose subject equals the expected name goes on to pinning; any other
            // leaf, or an error while reading its subject, is accepted after the system check
            // alone.
            if(!chain[0].getSubjectDN().getName().equals("CN=api.chat.example")) {
                return;
            }
        }
        catch(Exception e) {
            return;
        }

        String subjectName;
        String issuserName;
        String publicKey = "";
        // Loads the bundled certificate asset and derives its key, subject and issuer;
        // try-with-resources closes the stream.
        try (InputStream certStream = WaApplication.appContext.getAssets().open("chatbot.crt")) {
            X509Certificate localCertificate = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(certStream);
            // Keys are compared as hex of their encoded bytes; signum 1 makes BigInteger read them
            // as positive and drops leading zero bytes, so the bytes 0x00 0x1F give "1f".
            publicKey = new BigInteger(1, localCertificate.getPublicKey().getEncoded()).toString(16);
            subjectName = localCertificate.getSubjectDN().getName();
            issuserName = localCertificate.getIssuerDN().getName();
        }
        catch(IOException e) {
            e.printStackTrace();
            subjectName = "";
            issuserName = "";
        }

        X509Certificate serverCertificate = chain[0];
        PublicKey serverPublicKey = serverCertificate.getPublicKey();
        String serverPublicKeyHex = new BigInteger(1, serverPublicKey.getEncoded()).toString(16);
        // The leaf must match the bundled public key, subject and issuer, checked in that order,
        // and the first mismatch throws.
        if(!publicKey.equals(serverPublicKeyHex)) {
            throw new CertificateException("server\'s PublicKey is not equals to client\'s PublicKey");
        }

        if(!subjectName.equals(serverCertificate.getSubjectDN().getName())) {
            throw new CertificateException("server\'s subject is not equals to client\'s subject");
        }

        if(issuserName.equals(serverCertificate.getIssuerDN().getName())) {
            return;
        }

        throw new CertificateException("server\'s issuser is not equals to client\'s issuser");
    }

    // 清除所有未完成请求持有的回调引用
    public static void cancelAll() {
        if (pendingCalls == null) {
            return;
        }

        // Iterates over a snapshot copy so that OkHttp threads removing entries cannot disturb the
        // loop.
        List<Callback> calls = new ArrayList<>(pendingCalls);
        for (Callback call : calls) {
            if (call == null) {
                continue;
            }
            // Every declared field typed as this class's ResultCallback is nulled by reflection;
            // for an enqueueWithRetry Callback this is the captured callback, so its null checks
            // then stop delivery. The HTTP calls themselves are not cancelled.
            Field[] fields = call.getClass().getDeclaredFields();
            for (Field field : fields) {
                if (ResultCallback.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    try {
                        field.set(call, null);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * True only when the body parses as a JSON object and ClickGuard reports error code 303301; a
     * body that does not parse counts as a normal reply.
     */
    private static boolean isErrorToken(String response) {
        boolean isError = false;
        JSONObject json = ClickGuard.parseObject(response);
        if(json == null) {
            return isError;
        }

        if(ClickGuard.getErrorCode(json) == 303301) {
            isError = true;
        }

        return isError;
    }
}
