/*
 * Starts a system file picker from the activity that hosts TalkUiManager's container, keeps the
 * caller's callback in a static field, and reports the picked path later through
 * handleSelectedFile, which rejects files over 20 MB. handleSelectedFile has to be called after
 * openFileChooser for the stored callback to get the path. downloadFile enqueues a DownloadManager
 * download into the public Downloads directory and reports the saved path from a completion
 * broadcast. getOpenIntent builds a VIEW intent that opens a local file in another app, typed by
 * its MIME type.
 */
package cn.fenbedex.talkmoment.home.user.ugc;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.StoragePaths;

public class FileChooser {

    /**
     * The one callback shared by openFileChooser and handleSelectedFile. A second openFileChooser
     * call replaces it, so only the latest caller hears the result.
     */
    public static ResultCallback<String> pendingCallback = null;

    public static void openFileChooser(ResultCallback<String> callback) {
        // Without a container or its context there is no activity to launch from, so the call
        // returns before storing the callback.
        if (TalkUiManager.getInstance().container == null
                || TalkUiManager.getInstance().container.getContext() == null) {
            return;
        }

        // Stored before launching so it is already in place when a result comes back. It stays set
        // even when no picker app exists.
        pendingCallback = callback;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            // The container's context must be an Activity for this cast. Only
            // ActivityNotFoundException is caught below.
            Activity activity = (Activity) TalkUiManager.getInstance().container.getContext();
            // 123432 is the request code for the chosen file result
            activity.startActivityForResult(
                    Intent.createChooser(intent, "Select a File to Upload"),
                    123432);
        } catch (ActivityNotFoundException ex) {
            // No app can pick a file
        }
    }

    public static void handleSelectedFile(String path) {
        // A null path skips the size check and reaches the callback as null.
        if (path != null) {
            File file = new File(path);
            long size = file.length();
            // 20 * 1024 * 1024 = 20,971,520 bytes. A 21 MB file fails here, shows a toast, and the
            // callback receives null instead of the path. File.length gives 0 for a missing file,
            // so a nonexistent path passes.
            if (size > 20 * 1024 * 1024) {
                TalkUiManager.getInstance().showResultToast("目前只支持20M以内的文件");
                if (pendingCallback != null) {
                    pendingCallback.onResult(null);
                }

                return;
            }
        }

        // The callback is not cleared after delivery. It stays until clearCallback or the next
        // openFileChooser.
        if (pendingCallback != null) {
            pendingCallback.onResult(path);
        }
    }

    /**
     * After this, handleSelectedFile reports to no one.
     */
    public static void clearCallback() {
        pendingCallback = null;
    }

    /**
     * Saves into the public Downloads directory under info.fileName. Any exception during setup
     * ends the call and the callback receives null, as it does when the download fails.
     */
    public static void downloadFile(Context context, final UgcFile file, final ResultCallback<String> callback) {
        try {
            final DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            DownloadManager.Request request;
            request = new DownloadManager.Request(Uri.parse(file.fileUrl));

            //设置download到手机中的目录，Dowload/
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file.info.fileName);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setVisibleInDownloadsUi(true);
            request.setTitle(file.info.fileName);

            // The returned id is the only way to tell this download's completion broadcast from
            // the broadcasts of other downloads.
            final long downloadId = downloadManager.enqueue(request);

            IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // Each call registers its own receiver on the given context. The receiver stays
            // registered until the completion broadcast for its own id arrives.
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (referenceId == downloadId) {
                        boolean failed = false;
                        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                // Only STATUS_FAILED counts as failure. A null or empty cursor
                                // leaves failed false, so the path is still reported.
                                failed = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                                        == DownloadManager.STATUS_FAILED;
                            }
                            cursor.close();
                        }
                        // The reported path is built from StoragePaths.getDownloadDir() plus the
                        // file name, not read from the download record.
                        callback.onResult(failed
                                ? null : StoragePaths.getDownloadDir() + File.separator + file.info.fileName);
                        // Unregistering after the matching broadcast means each receiver handles
                        // exactly one completion.
                        context.unregisterReceiver(this);
                    }
                }
            }, intentFilter);
        } catch (Exception ex) {
            callback.onResult(null);
        }
    }

    /**
     * An intent to open the file at path with another app, typed by its extension; null when the
     * file does not exist.
     */
    public static Intent getOpenIntent(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        // The extension is taken from the file URI string and lowercased for the lookup. For
        // example, "/sdcard/report.PDF" gives "PDF", then "pdf", then "application/pdf".
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), type != null ? type : "*/*");
        // NEW_TASK lets the intent be started from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
