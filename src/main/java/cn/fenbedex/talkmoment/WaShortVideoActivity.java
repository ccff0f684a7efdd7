/*
 * Hosts the short-video recorder page. start() stores the callback in a static field and then
 * launches the activity. onCreate requests permissions 8, 15 and 3 in a chain and shows
 * ShortVideoRecordView with that callback only after all three are granted; any denial finishes
 * the activity. When the record page is removed, the activity finishes on the UI thread. finish
 * releases RecorderEngine and clears RecorderSession.current and the finish callback. The static
 * instance points to the live activity from onCreate until onDestroy.
 */
package cn.fenbedex.talkmoment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.ui.RootLayout;

import unnamed.ActionCallbacks;
import unnamed.PageStack;
import unnamed.RecorderEngine;
import unnamed.RecorderSession;
import unnamed.ResourceRegistry;
import unnamed.ShortVideoCallback;
import unnamed.ShortVideoRecordView;
import unnamed.StatusBarUtil;

public class WaShortVideoActivity extends Activity {

    private ShortVideoContentView contentView;
    /**
     * Static because start() has to hand the callback over before the activity exists. It is
     * cleared in onDestroy, not in finish, and only when the activity is finishing, so an instance
     * recreated by the system (e.g. on rotation) still gets it.
     */
    private static ShortVideoCallback pendingConfig;
    public static void start(Context context, ShortVideoCallback callback) {
        pendingConfig = callback;
        Intent intent = new Intent(context, WaShortVideoActivity.class);
        context.startActivity(intent);
    }

    /**
     * Set from outside the activity. notifyFinish passes null to it, and does nothing when no
     * callback is set. finish clears it, so a later notifyFinish does nothing until a new callback
     * is registered.
     */
    private static ResultCallback finishCallback;
    public static void setFinishCallback(ResultCallback callback) {
        finishCallback = callback;
    }
    public static void notifyFinish() {
        if (finishCallback == null) {
            return;
        }

        finishCallback.onResult(null);
    }

    /**
     * Assigned in onCreate and reset to null in onDestroy.
     */
    public static WaShortVideoActivity instance;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        if(StatusBarUtil.canTranslucentStatus()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        if (StatusBarUtil.canLayoutFullscreen()) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // Any exception from requesting fullscreen is swallowed, and setup continues without it.
        try{
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }catch (Exception e){

        }
        StatusBarUtil.setStatusBarColor(this,Color.WHITE);

        contentView = new ShortVideoContentView(this);
        setContentView(contentView);

        // the three permissions are requested one after another before the recorder is shown
        PermissionManager.getInstance().requestPermission(8, new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted() {
                PermissionManager.getInstance().requestPermission(15, new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        PermissionManager.getInstance().requestPermission(3, new PermissionManager.PermissionCallback() {
                            @Override
                            public void onGranted() {
                                // The recorder receives pendingConfig as it is when the last
                                // permission is granted.
                                contentView.showPage(new ShortVideoRecordView(WaShortVideoActivity.this,pendingConfig), new ActionCallbacks.ActionCallback(){
                                    @Override
                                    public void onViewRemoved() {
                                        super.onViewRemoved();
                                        // runOnUiThread runs finish at once when already on the UI
                                        // thread and queues it otherwise.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                finish();
                                            }
                                        });
                                    }
                                });
                            }

                            @Override
                            public void onDenied() {
                                finish();
                            }
                        }, WaShortVideoActivity.this);
                    }

                    @Override
                    public void onDenied() {
                        finish();
                    }
                }, WaShortVideoActivity.this);
            }

            @Override
            public void onDenied() {
                finish();
            }

        }, this);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The stored intent is what getIntent returns afterwards.
        setIntent(intent);
    }
    @Override
    protected void onPause() {
        super.onPause();


        // Hides the soft keyboard when the activity pauses.
        InputMethodManager imm = (InputMethodManager) contentView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first pops a recorder page, and falls back to the default handling only when
        // nothing is popped.
        if (contentView.consumeBackPress()) return;

        super.onBackPressed();
    }

    @Override
    public void finish() {

        super.finish();
        // Clean-up runs after super.finish on every call. Whatever finishes the activity releases
        // the recorder engine and clears the shared session.
        finishCallback = null;
        ResourceRegistry.clearContext(this);

        RecorderEngine.release();
        RecorderSession.current = null;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) pendingConfig = null;
        instance = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwards the system's answer to PermissionManager, which holds the chained callbacks
        // registered in onCreate.
        PermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    public boolean consumeBackPress() {
        return contentView.consumeBackPress();
    }

    class ShortVideoContentView extends RootLayout {

        private PageStack pageContainer;

        public ShortVideoContentView(@NonNull Context context) {
            super(context, StatusBarUtil.canTranslucentStatus());

            pageContainer = new PageStack(context);
            addView(pageContainer);
        }

        public void showPage(View pageView, final ActionCallbacks.LifecycleListener lifecycleListener) {
            pageContainer.addPage(pageView,lifecycleListener);
        }

        public boolean consumeBackPress() {
            return pageContainer.popPage();
        }

    }

    /**
     * Not a pure query: each call runs popTo(0) on the page stack and returns that call's result.
     */
    public boolean hasOverlay() {
        boolean ret=contentView.pageContainer.popTo(0);
        return ret;
    }
}
