package cn.fenbedex.talkmoment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import unnamed.MediaUploader;
import unnamed.UriUtils;

/**
 * Lets the user pick a video of the device. The path and a cover image made from it go to the
 * handler that the caller registered under the launch's "time_stamp"; without one (the recorder's
 * local button) the video goes to the uploader's listener, as a recorded one does.
 */
public class WaVideoSelectActivity extends Activity {
    private static final int REQUEST_PICK_VIDEO = 1;
    private long timeStamp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        timeStamp = getIntent().getLongExtra("time_stamp", 0L);

        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        try {
            startActivityForResult(pick, REQUEST_PICK_VIDEO);
        } catch (ActivityNotFoundException e) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_VIDEO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            String path = null;
            try {
                path = UriUtils.getPath(this, data.getData());
            } catch (Exception e) {
            }
            if (path != null && timeStamp == 0) {
                // The recorder starts this page without a time stamp: it waits for a video through
                // the uploader's listener, which makes the cover.
                MediaUploader.getInstance().extractVideoCover(path);
            } else if (path != null) {
                FansGroupManager.getInstance().updateRoomHandler(timeStamp, path, saveCover(path));
            }
        }
        finish();
    }

    /**
     * The video's first frame as a JPEG in the app's data folder, or "" if none can be made.
     */
    private String saveCover(String videoPath) {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
        if (bitmap == null) {
            return "";
        }
        File file = new File(StoragePaths.getDataDir(), "video_cover_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (Exception e) {
            return "";
        }
    }
}
