package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.fenbedex.corelib.core.AppContextHolder;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.talkmoment.AppSettings;

/**
 * Static helpers shared by the views: click throttling, context checks, the server's
 * {err_no, result:{error:{err_code, err_msg}}} replies, network state and the keyboard.
 */
public class ClickGuard {
    private static final long CLICK_INTERVAL = 500;
    /** Touch travel in px beyond which the last gesture counts as a swipe, not a tap. */
    private static final int SWIPE_DISTANCE = 30;
    private static final Pattern URL_PATTERN = Pattern.compile("(https?://[\\w\\-.~:/?#\\[\\]@!$&'()*+,;=%]+)");
    private static final Random random = new Random();

    private static long lastClickTime;
    private static long lastScrollTime;
    private static int lastDistance;

    /** A step of runEach/runSequentially: call next.onError(null) when item is done. */
    public interface AsyncStep {
        void run(Object item, ErrorCallback next, int index);
    }

    // ---- clicks and touches ----

    /** True for a click within CLICK_INTERVAL of the last one, or ending a swipe or a pager scroll. */
    public static boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (lastDistance > SWIPE_DISTANCE || now - lastScrollTime < CLICK_INTERVAL) {
            return true;
        }
        // A second check within the same click (the same instant) is not a second click.
        if (now > lastClickTime && now - lastClickTime < CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /** A fast click, or a click on a view whose activity is gone. */
    public static boolean isFastClick(Context context) {
        return isContextDestroyed(context) || isFastClick();
    }

    public static void markClicked(View view) {
        lastClickTime = SystemClock.elapsedRealtime();
    }

    /** Records how far the finished touch travelled; isFastClick ignores the click after a swipe. */
    public static void recordDistance(int distance) {
        lastDistance = distance;
    }

    /** Taps inside view are never taken for swipes. */
    public static void guard(View view) {
        lastDistance = 0;
    }

    public static void onPagerScrollStart(View pager) {
        lastScrollTime = SystemClock.elapsedRealtime();
    }

    /** The bottom of view on screen, in px. */
    public static int getViewState(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1] + view.getHeight();
    }

    // ---- contexts ----

    /** True when context is gone or belongs to a finishing or destroyed activity. */
    public static boolean isContextDestroyed(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == null || base == context) {
                break;
            }
            context = base;
        }
        if (context == null) {
            return true;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return activity.isFinishing() || activity.isDestroyed();
        }
        return false;
    }

    private static Context appContext() {
        if (AppContextHolder.application != null) {
            return AppContextHolder.application;
        }
        return AppContextHolder.appContext;
    }

    // ---- strings ----

    public static boolean isAllEmpty(String[] values) {
        for (String value : values) {
            if (!StringUtils.isEmpty(value)) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasEmpty(String[] values) {
        for (String value : values) {
            if (StringUtils.isEmpty(value)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isHttpUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** The first http(s) address in text, or null. */
    public static String extractUrl(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = URL_PATTERN.matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** MD5 of text as lowercase hex. */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    /** A random int from min to max inclusive. */
    public static int randomInt(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    // ---- JSON and server replies ----

    private static Object parse(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            return new JSONTokener(text).nextValue();
        } catch (JSONException e) {
            return null;
        }
    }

    public static boolean isJson(String text) {
        Object value = parse(text);
        return value instanceof JSONObject || value instanceof JSONArray;
    }

    public static boolean isJsonObject(String text) {
        return parse(text) instanceof JSONObject;
    }

    public static boolean isJsonArray(String text) {
        return parse(text) instanceof JSONArray;
    }

    private static JSONObject parseRoot(String response) {
        Object value = parse(response);
        if (!(value instanceof JSONObject)) {
            return null;
        }
        JSONObject root = (JSONObject) value;
        if (root.optInt("err_no", -1) != 0) {
            return null;
        }
        return root;
    }

    /** The "result" object of a reply with err_no 0, or null. */
    public static JSONObject parseObject(String response) {
        JSONObject root = parseRoot(response);
        return root == null ? null : root.optJSONObject("result");
    }

    /** The "result" array of a reply with err_no 0, or null. */
    public static JSONArray parseArray(String response) {
        JSONObject root = parseRoot(response);
        return root == null ? null : root.optJSONArray("result");
    }

    /** The "result" part of a reply with err_no 0 as text, or null. */
    public static String getResponseData(String response) {
        JSONObject root = parseRoot(response);
        if (root == null || root.isNull("result")) {
            return null;
        }
        return root.opt("result").toString();
    }

    /** err_no is 0 and the result carries no error. */
    public static boolean isSuccess(String response) {
        JSONObject root = parseRoot(response);
        if (root == null) {
            return false;
        }
        JSONObject result = root.optJSONObject("result");
        return result == null || getErrorCode(result) == 0;
    }

    private static JSONObject errorOf(JSONObject result) {
        if (result == null) {
            return null;
        }
        JSONObject error = result.optJSONObject("error");
        if (error == null && result.has("err_code")) {
            error = result;
        }
        return error;
    }

    /** err_code of the result's error, 0 when there is none. */
    public static int getErrorCode(JSONObject result) {
        JSONObject error = errorOf(result);
        return error == null ? 0 : error.optInt("err_code");
    }

    /** err_msg of the result's error, or null when err_code is 0. */
    public static String getErrorMessage(JSONObject result) {
        JSONObject error = errorOf(result);
        if (error == null || error.optInt("err_code") == 0) {
            return null;
        }
        return error.optString("err_msg");
    }

    public static String getErrorMessage(String result) {
        Object value = parse(result);
        return value instanceof JSONObject ? getErrorMessage((JSONObject) value) : null;
    }

    /** Whether the result lists any picker, pickee or liker sessions. */
    public static boolean hasSessions(String response) {
        JSONObject result = parseObject(response);
        if (result == null) {
            return false;
        }
        String[] keys = {"picker_sessions", "pickee_sessions", "liker_sessions"};
        for (String key : keys) {
            JSONArray sessions = result.optJSONArray(key);
            if (sessions != null && sessions.length() > 0) {
                return true;
            }
        }
        return false;
    }

    // ---- network ----

    public static boolean isNetworkAvailable() {
        return isNetworkAvailable(appContext());
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkUnavailable(Context context) {
        return !isNetworkAvailable(context);
    }

    /** 1 for wifi, 0 for a mobile network, -1 when offline. */
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0;
    }

    /** Data-saving mode is on and the device is not on wifi. */
    public static boolean isDataSaving(Context context) {
        return AppSettings.isFlux() && getNetworkType(context) != 1;
    }

    /** The stored group-settings flag (1 enables). */
    public static int readFlag(Context context) {
        return context.getSharedPreferences("group_settings", Context.MODE_PRIVATE).getInt("enabled", 0);
    }

    // ---- keyboard, clipboard, toasts ----

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(View view) {
        if (view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void copyToClipboard(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        }
    }

    public static String getClipboardText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null || !clipboard.hasPrimaryClip() || clipboard.getPrimaryClip().getItemCount() == 0) {
            return null;
        }
        CharSequence text = clipboard.getPrimaryClip().getItemAt(0).getText();
        return text == null ? null : text.toString();
    }

    public static void showTip(String text) {
        Context context = appContext();
        if (context != null && !StringUtils.isEmpty(text)) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    /** A toast that shows view at gravity, offset by x and y. */
    public static void showToast(Context context, View view, int duration, int gravity, int x, int y) {
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(duration);
        toast.setGravity(gravity, x, y);
        toast.show();
    }

    public static Bitmap getBitmap(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    // ---- async steps ----

    /** Starts step for every item at once; done is told after each has called its next. */
    public static void runEach(AsyncStep step, ErrorCallback done, List<?> items) {
        if (items.isEmpty()) {
            done.onError(null);
            return;
        }
        final int[] remaining = {items.size()};
        ErrorCallback next = new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                remaining[0]--;
                if (remaining[0] == 0) {
                    done.onError(null);
                }
            }
        };
        for (int i = 0; i < items.size(); i++) {
            step.run(items.get(i), next, i);
        }
    }

    /** Runs step on one item after another; the first error, or the end, goes to done. */
    public static void runSequentially(AsyncStep step, ErrorCallback done, List<?> items) {
        runFrom(0, step, done, items);
    }

    private static void runFrom(int index, AsyncStep step, ErrorCallback done, List<?> items) {
        if (index >= items.size()) {
            done.onError(null);
            return;
        }
        step.run(items.get(index), new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                if (e != null) {
                    done.onError(e);
                    return;
                }
                runFrom(index + 1, step, done, items);
            }
        }, index);
    }
}
