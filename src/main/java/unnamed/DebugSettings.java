/*
 * Holds the app-wide debug mode as a lazily created singleton and stores the mode, a debug uid and
 * a debug weibo name in PreferenceStore entries. setMode notifies registered ModeListener objects
 * when the mode changes. The mode is read from storage once, in the constructor, and then cached
 * in a field, so later changes to the stored value made elsewhere are not read back. Debug items
 * reach the UI only after setItemHandler has been called. Static helpers check permissions and
 * build a device-info JSON. PasswordDialog sends an entered token with a random echo string, a
 * timestamp and a signature, and toggles the mode when the server echoes that string back.
 */
package unnamed;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.debug.list.WaBaseDebugItem;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import zmcn.fenbedex.zm.R;

/**
 * Singleton<br/>
 * <b>Note:</b>Configure debug settings for this application
 */
public class DebugSettings {
    private String weiboNameCache = "";
    /**
     * Cached copy of the stored version type, compared against NORMAL_MODE and DEBUG_MODE.
     */
    private int mode;
    /**
     * Listeners are notified in insertion order, and duplicates are kept, so a listener added
     * twice is called twice per change.
     */
    private List<ModeListener> listeners = new ArrayList<>();
    private PreferenceStore versionTypeSetting = new PreferenceStore(WaApplication.appContext, "version_type", 1, 0);
    private PreferenceStore debugUidSetting = new PreferenceStore(WaApplication.appContext, "debug_uid", 1, 0);
    private PreferenceStore debugWeiboNameSetting = new PreferenceStore(WaApplication.appContext, "debug_weibo_name", 0, "");

    /**
     * Receives items from dispatchItem; while it is null, those items are dropped.
     */
    DebugPanel itemHandler;

    /**
     * Never assigned here, so it holds the int default 0, which differs from DEBUG_MODE;
     * toggleMode relies on the two values being distinct.
     */
    public static int NORMAL_MODE;
    public static int DEBUG_MODE = 1;

    /**
     * Runs once, on the first getInstance call, and the field initializers above read
     * WaApplication.appContext, so that context must already be set by then.
     */
    private DebugSettings() {
        mode = versionTypeSetting.getInt();
    }

    /**
     * Drops all mode listeners and the debug item handler.
     */
    public void reset() {
        // Leaves the cached mode and all stored values unchanged.
        listeners.clear();
        itemHandler = null;
    }

    public int getMode() {
        try {
            return mode;
        } catch (Exception ex) {
            return NORMAL_MODE;
        }
    }

    /**
     * Persists the new value before updating the field, then notifies listeners with it; setting
     * the current mode again does nothing and fires no listener.
     */
    public void setMode(int mode) {
        if (this.mode != mode) {
            versionTypeSetting.saveValue(mode);

            this.mode = mode;

            // A listener that adds or removes listeners inside onModeChanged makes this for-each
            // loop throw ConcurrentModificationException.
            for (ModeListener listener : listeners) {
                listener.onModeChanged(this.mode);
            }
        }
    }

    /**
     * Flips between the two known modes only; any other stored value, for example 2, is left as it
     * is.
     */
    public void toggleMode() {
        if (mode == NORMAL_MODE) {
            setMode(DEBUG_MODE);
        } else if (mode == DEBUG_MODE) {
            setMode(NORMAL_MODE);
        }
    }

    public void addListener(ModeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ModeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Initialization-on-demand holder: the JVM creates INSTANCE once, on first access to this
     * class, and class-initialization locking covers concurrent first calls.
     */
    private static final class SingletonHolder {
        static final DebugSettings INSTANCE = new DebugSettings();
    }

    /**
     * 单例
     */
    public static DebugSettings getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Uses the public constructor that takes one Context. It returns null when that constructor is
     * missing or inaccessible, when the class cannot be instantiated, or when the constructor
     * throws; other exceptions propagate.
     */
    public static <T> T createInstance(Class<T> clazz, Context context) {
        try {
            Constructor<T> ctor = clazz.getConstructor(Context.class);
            return ctor.newInstance(context);
        } catch (InvocationTargetException e) {
            Logger2.log("yang +++ exception " + e);
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            Logger2.log("yang +++ exception " + e);
            e.printStackTrace();
        } catch (InstantiationException e) {
            Logger2.log("yang +++ exception " + e);
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Logger2.log("yang +++ exception " + e);
            e.printStackTrace();
        }
        return null;
    }

    public boolean isDebugMode() {
        return mode == DEBUG_MODE;
    }

    public void setDebugUid(int uid) {
        debugUidSetting.saveValue(uid);
    }

    public int getDebugUid() {
        return debugUidSetting.getInt();
    }

    public void setItemHandler(DebugPanel itemHandler) {
        this.itemHandler = itemHandler;
    }

    public void setDebugWeiboName(String weiboUniqueName) {
        debugWeiboNameSetting.saveValue(weiboUniqueName);
    }

    public String getDebugWeiboName() {
        return debugWeiboNameSetting.getString();
    }

    public void dispatchItem(WaBaseDebugItem httpDebugItem) {
        if (itemHandler == null) {
            return;
        }

        itemHandler.showItem(httpDebugItem);
    }

    public interface ModeListener {
        void onModeChanged(int mode);
    }

    // ***************** 调试密码相关          ****************
    private boolean verified;

    /**
     * On API 23 and above it calls Context.checkSelfPermission through reflection and treats any
     * reflection failure as not granted; below that it asks PackageManager about this package.
     */
    public static boolean hasPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Class<?> contextCompat = Class.forName("android.content.Context");
                Method checkSelfPermission = contextCompat.getMethod("checkSelfPermission", String.class);
                int result = (int) checkSelfPermission.invoke(context, permission);
                if (result == PackageManager.PERMISSION_GRANTED) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception ex) {
                // 反射调用失败时视为未授权
            }
        } else if (context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return false;
    }

    // 返回的json MAC-地址，设备id
    public static String getDeviceInfo(Context context) {
        // device_id falls back in order: the telephony device id if READ_PHONE_STATE is granted,
        // else the MAC address, else ANDROID_ID. Any exception returns null rather than partial
        // JSON.
        try {
            JSONObject json = new JSONObject();
            android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            String device_id = null;
            if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                device_id = tm.getDeviceId();
            }
            String mac = getMacAddress(context);

            // org.json's put removes the key when the value is null, so an unavailable MAC leaves
            // no "mac" entry, while an empty string is stored as is.
            json.put("mac", mac);

            if (TextUtils.isEmpty(device_id)) {
                device_id = mac;
            }

            if (TextUtils.isEmpty(device_id)) {
                device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }

            json.put("device_id", device_id);

            return json.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Below API 23 only WifiManager is asked; from API 23 the network interface is read first, and
     * WifiManager is the fallback when that yields null or empty.
     */
    public static String getMacAddress(final Context context) {
        if (context == null) {
            return "";
        }
        String macAddress;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            macAddress = getWifiMacAddress(context);
        } else {
            macAddress = readInterfaceMac();
            if (TextUtils.isEmpty(macAddress)) {
                macAddress = getWifiMacAddress(context);
            }
        }
        return macAddress;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static String readInterfaceMac() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            NetworkInterface networkInterface;
            while (interfaces.hasMoreElements()) {
                networkInterface = interfaces.nextElement();
                // Only wlan0 and eth0 are considered. The first of them found decides the result,
                // so an empty hardware address there returns null without checking the other.
                if (!"wlan0".equals(networkInterface.getName()) && !"eth0".equals(networkInterface.getName())) {
                    continue;
                }

                byte[] macBytes = networkInterface.getHardwareAddress();
                if (macBytes == null || macBytes.length == 0) {
                    return null;
                }

                StringBuilder mac = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two uppercase hex digits and a colon; for example, bytes
                    // 0x0A and 0x1B give "0A:1B:", which becomes "0a:1b" after the trailing colon
                    // is cut and the case lowered.
                    mac.append(String.format("%02X:", b));
                }

                if (mac.length() > 0) {
                    mac.deleteCharAt(mac.length() - 1);
                }

                return mac.toString().toLowerCase(Locale.getDefault());
            }
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * 获取 Wi-Fi 的 Mac 地址
     */
    private static String getWifiMacAddress(final Context context) {
        // Returns "" without ACCESS_WIFI_STATE or on any throw; otherwise it returns what the
        // connection info reports, which can be null.
        if (context == null) {
            return "";
        }

        String macAddress;
        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
                macAddress = wm.getConnectionInfo().getMacAddress();
            } else {
                return "";
            }
        } catch (Throwable e) {
            return "";
        }
        return macAddress;
    }

    /**
     * PasswordDialog does not touch this flag; a successful check changes the mode instead.
     */
    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    /**
     * The dialog is shown through TalkUiManager with empty panel callbacks, so showing, hiding and
     * dragging trigger nothing here.
     */
    public void showTokenDialog(final Context context) {
        ConfirmDialog passwordDialog = new PasswordDialog(context);

        TalkUiManager.getInstance().showDialog(passwordDialog, new SlidePanel.Callback() {
            @Override
            public void onHidden() {
            }

            @Override
            public void onShown() {
            }

            @Override
            public void onDragStart() {
            }
        });
    }

    class PasswordDialog extends ConfirmDialog {

        /**
         * Pixel sizes are converted from dp once, when the dialog is constructed.
         */
        private int padding = UiUtils.dpToPx(16);
        private EditText inputView;
        private TextView titleView;
        private StyledButton confirmButton;
        private int width = UiUtils.dpToPx(280);

        public PasswordDialog(@NonNull Context context) {
            super(context);

            titleView = new TextView(context);
            titleView.setText("请输入口令");
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextColor(getResources().getColor(R.color.dialog_title_text));
            titleView.setTextSize(16.0f);

            addView(titleView);

            inputView = new EditText(context);
            inputView.setTextColor(getResources().getColor(R.color.greenblue));
            inputView.setPadding(padding, 0, padding, 0);
            inputView.setGravity(Gravity.CENTER);
            inputView.setHint("口令");
            inputView.setTextSize(16.0f);
            inputView.setSingleLine(true);
            inputView.setImeOptions(EditorInfo.IME_ACTION_DONE);

            inputView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
            addView(inputView);

            confirmButton = new StyledButton(context);
            confirmButton.setText("确定");
            confirmButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The token enters the signed string raw but goes into the URL through
                    // Uri.encode; echostr and the signature are appended without encoding.
                    String token = inputView.getText().toString();

                    // A five-character random echo that the server must return in result for the
                    // check to pass; it and the millisecond timestamp change the signed input on
                    // each request.
                    String echostr = TokenUtils.randomString(5);
                    long timestamp = System.currentTimeMillis();   // 签名的时间戳。单位：毫秒
                    // The signed input is plain concatenation: token "abc", timestamp 1000 and
                    // echostr "xYz12" give "abc1000xYz12".
                    String signature = TokenUtils.sign(token + timestamp + echostr);

                    String url = "https://service.example/authorizer/check/token?token="
                            + Uri.encode(token) + "&echostr=" + echostr + "&mTimestamp=" + timestamp
                            + "&signature=" + signature;

                    ApiClient.get(url, new ApiClient.ResultCallback() {
                        @Override
                        public void onResult(Exception e, String data) {
                            // A network error or a missing body ends silently, with no toast.
                            if (e != null || data == null) {
                                return;
                            }

                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                // optInt yields 0 when err_no is absent, so a body without it
                                // passes this step.
                                int err_no = jsonObject.optInt("err_no");
                                if (err_no != 0) {
                                    // Toasts and mode changes are posted as tasks through
                                    // TalkUiManager rather than run inside the callback.
                                    TalkUiManager.getInstance().post(new BaseTask() {
                                        @Override
                                        public void execute() {
                                            TalkUiManager.getInstance().showRedToast("口令验证错误");
                                        }
                                    });
                                    return;
                                }

                                // getString throws JSONException when result is missing, which is
                                // caught below; a result that differs from echostr ends without
                                // any message.
                                String s = jsonObject.getString("result");
                                if (s.equals(echostr)) {
                                    TalkUiManager.getInstance().post(new BaseTask() {
                                        @Override
                                        public void execute() {
                                            TalkUiManager.getInstance().showResultToast("口令验证成功");

                                            // This toggles rather than enables, so a successful
                                            // check while already in debug mode switches back to
                                            // normal mode.
                                            DebugSettings.getInstance().toggleMode();

                                            TalkUiManager.getInstance().hideFeature();
                                        }
                                    });
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    });
                }
            });

            addView(confirmButton);
        }

        @Override
        protected void onMeasure(int i, int i1) {
            UiUtils.measureExact(titleView, width, UiUtils.dpToPx(40));
            UiUtils.measureExact(inputView, width, UiUtils.dpToPx(50));

            confirmButton.measure(0, 0);

            int height = titleView.getMeasuredHeight() + inputView.getMeasuredHeight() + confirmButton.getMeasuredHeight() + padding;

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
            // Stacks the children top to bottom, each centred horizontally. Title and input are as
            // wide as the dialog, so they sit at x 0, and the extra padding from onMeasure ends up
            // below the button.
            int top = 0;

            UiUtils.layoutAt(titleView, (getMeasuredWidth() - titleView.getMeasuredWidth()) / 2, top);
            top += titleView.getMeasuredHeight();

            UiUtils.layoutAt(inputView, (getMeasuredWidth() - inputView.getMeasuredWidth()) / 2, top);
            top += inputView.getMeasuredHeight();

            UiUtils.layoutAt(confirmButton, (getMeasuredWidth() - confirmButton.getMeasuredWidth()) / 2, top);
        }
    }
}
