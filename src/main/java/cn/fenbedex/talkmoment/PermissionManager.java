/*
 * Routes runtime permission requests through one shared instance, which maps small integer tags to
 * Android permission names and keeps one pending callback per tag. requestPermission stores the
 * callback under its tag. It then either calls onGranted at once, if the permission is already
 * held, or asks the system with the tag as the request code. The activity must forward its
 * permission results to onRequestPermissionsResult. There the request code picks the stored
 * callback, which gets onGranted or onDenied before its entry is removed. A second request with
 * the same tag before the answer replaces the first callback, which then never runs.
 */
package cn.fenbedex.talkmoment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import java.util.HashMap;

import cn.fenbedex.corelib.core.AppContextHolder;

public class PermissionManager extends AppContextHolder {

    /**
     * Tags 1 and 100 have no name here, so requestPermission never asks the system for them,
     * although onRequestPermissionsResult still handles both codes. Tag 14 is given as a literal
     * permission string.
     */
    private PermissionManager(){
        permissionNames.put(3, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionNames.put(4, Manifest.permission.MEDIA_CONTENT_CONTROL);
        permissionNames.put(5, Manifest.permission.ACCESS_COARSE_LOCATION);
        permissionNames.put(6, Manifest.permission.ACCESS_FINE_LOCATION);
        permissionNames.put(8, Manifest.permission.CAMERA);
        permissionNames.put(7, Manifest.permission.READ_PHONE_STATE);
        permissionNames.put(12, Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionNames.put(13, Manifest.permission.GET_ACCOUNTS);
        permissionNames.put(14, "android.permission.ACCESS_NOTIFICATION_POLICY");
        permissionNames.put(15, Manifest.permission.RECORD_AUDIO);
        permissionNames.put(2, Manifest.permission.READ_CONTACTS);
    }

    private static PermissionManager instance;

    /**
     * The single instance is created on first use, so the tag map and the pending callbacks are
     * shared by all callers.
     */
    public static PermissionManager getInstance(){
        if(instance == null){
            synchronized (PermissionManager.class){
                instance = new PermissionManager();
            }
        }
        return instance;
    }

    private PermissionCallback pendingCallback = null;

    /**
     * Tag to permission name, filled once in the constructor and read by requestPermission.
     */
    private HashMap<Integer, String> permissionNames = new HashMap<>();

    /**
     * One pending callback per tag. An entry is removed after an immediate grant or after a
     * handled result.
     */
    private HashMap<Integer, PermissionCallback> callbacks = new HashMap<>();

    public void requestPermission(int tag, PermissionCallback callback){
        requestPermission(tag, callback, null);
    }

    /**
     * A static check against the given context; it does not touch the tag map or the stored
     * callbacks.
     */
    public static boolean hasPermission(Context context, @NonNull String permission) {
        int result = ActivityCompat.checkSelfPermission(context, permission);

        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Subclasses must supply onGranted; onDenied does nothing unless overridden.
     */
    public abstract static class PermissionCallback {
        public abstract void onGranted();

        public  void onDenied(){

        }
    }

    /**
     * The callback is stored before any check. It therefore stays stored even when the method
     * returns early for an unmapped tag or a missing activity, and runs only if a result with this
     * tag as the request code arrives later.
     */
    public void requestPermission(int tag, PermissionCallback callback, Activity requestingActivity){

        String permissionName = permissionNames.get(tag);
        callbacks.put(tag, callback);

        if(TextUtils.isEmpty(permissionName)) {
            return;
        }

        int checkUid = Process.myUid();
        int checkPid = Process.myPid();
        if(permissionName.equals(Manifest.permission.ACCESS_FINE_LOCATION) || permissionName.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            checkUid = Process.myUid();
            checkPid = Process.myPid();
        }

        // activity comes from the base class and stands in when the caller passes no activity.
        // With neither available, nothing is asked.
        Activity current = activity;

        if(null == requestingActivity){
            requestingActivity = current;
        }

        if (requestingActivity == null) {
            return;
        }

        // Uses this process's pid and uid. When the permission is missing, the tag becomes the
        // request code, so the system's answer returns to onRequestPermissionsResult under the
        // same number. When it is already held, the callback runs synchronously on this thread and
        // its entry is removed.
        if (requestingActivity.checkPermission(permissionName, checkPid, checkUid) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    requestingActivity,
                    new String[]{permissionName},
                    tag
            );
        } else {
            if (callback != null) {
                callback.onGranted();

                if(callbacks != null) {
                    callbacks.remove(tag);
                }
            }

        }
    }

    /**
     * An empty result array, as the system gives for a cancelled request, matters only for tag 7.
     * That callback gets onDenied, so a device-id request waiting on it still gets an answer. The
     * other tags keep their stored callbacks in this case.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){

        if(grantResults == null || grantResults.length == 0){
            if(requestCode==7){
                if(callbacks.get(7) != null) {
                    callbacks.get(7).onDenied();
                }
                callbacks.remove(7);
            }
            return;
        }

        // The single-permission cases look only at the first result. If no callback is stored for
        // a code, get returns null and the call on it throws; the catch below logs that, and the
        // removal at the end is skipped.
        try {
            switch (requestCode) {
                // Code 1 calls onGranted without looking at the results.
                case 1:
                    callbacks.get(1).onGranted();
                    break;

                // Denials of storage writes, storage reads and the camera also show a toast; the
                // other tags deny without one.
                case 3:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        callbacks.get(3).onGranted();

                    } else {
                        TalkUiManager.getInstance().showResultToast("写外置存储的权限未授权");
                        callbacks.get(3).onDenied();
                    }
                    break;

                case 12:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        callbacks.get(12).onGranted();
                    } else {
                        TalkUiManager.getInstance().showResultToast("读外置存储的权限未授权");
                        callbacks.get(12).onDenied();
                    }
                    break;
                case 8:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        callbacks.get(8).onGranted();
                    } else {
                        callbacks.get(8).onDenied();
                        TalkUiManager.getInstance().showResultToast("相机未授权无法打开相机");
                    }
                    break;
                case 2:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        callbacks.get(2).onGranted();
                    } else {
                        callbacks.get(2).onDenied();
                    }
                    break;
                case 7:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        callbacks.get(7).onGranted();
                    } else {
                        callbacks.get(7).onDenied();
                    }
                    break;
                case 5:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        callbacks.get(5).onGranted();
                    } else {
                        callbacks.get(5).onDenied();
                    }
                    break;

                // Code 100 expects one or two results. If all are granted, onGranted runs. If any
                // is denied while the system would still show a rationale for every permission,
                // onDenied runs. Otherwise the method returns before the removal, so the callback
                // stays stored without being told. Any other length calls nothing.
                case 100: {
                    if (grantResults.length == 2) {
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                            callbacks.get(100).onGranted();
                        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0]) && ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[1])) {
                            callbacks.get(100).onDenied();
                        } else {
                            return;
                        }
                    }

                    if (grantResults.length == 1) {
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            callbacks.get(100).onGranted();
                        }else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
                            callbacks.get(100).onDenied();
                        } else {
                            return;
                        }
                    }
                    break;
                }

                case 13:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        callbacks.get(13).onGranted();
                    } else {
                        callbacks.get(13).onDenied();
                    }
                    break;
                case 15:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        callbacks.get(15).onGranted();
                    } else {
                        callbacks.get(15).onDenied();
                    }
                    break;
            }

            // Also reached for codes the switch does not list, which just drops any entry stored
            // under them.
            callbacks.remove(requestCode);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
