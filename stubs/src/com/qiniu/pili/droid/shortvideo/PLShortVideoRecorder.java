// Stand-in for the Qiniu PLDroidShortVideo SDK (short-video recorder and upload), which no registry serves.
// There is no camera device here: prepare reports an error, no section can start, and joining the
// (no) sections fails.
package com.qiniu.pili.droid.shortvideo;

import android.opengl.GLSurfaceView;

public class PLShortVideoRecorder {
    /** The error code reported when the camera cannot be opened. */
    static final int ERROR_SETUP_CAMERA_FAILED = 4;
    /** The error code reported when there is nothing to join. */
    static final int ERROR_NO_VIDEO_TRACK = 13;

    private PLRecordStateListener listener;

    public void setRecordStateListener(PLRecordStateListener listener) {
        this.listener = listener;
    }

    public void prepare(GLSurfaceView preview, PLCameraSetting cameraSetting, PLMicrophoneSetting microphoneSetting,
                        PLVideoEncodeSetting videoEncodeSetting, PLAudioEncodeSetting audioEncodeSetting,
                        PLFaceBeautySetting faceBeautySetting, PLRecordSetting recordSetting) {
        if (listener != null) {
            listener.onError(ERROR_SETUP_CAMERA_FAILED);
        }
    }

    public void setWatermark(PLWatermarkSetting watermarkSetting) {
    }

    public void switchCamera() {
    }

    public boolean beginSection() {
        return false;
    }

    public boolean endSection() {
        return false;
    }

    public boolean deleteLastSection() {
        return false;
    }

    public void concatSections(PLVideoSaveListener saveListener) {
        saveListener.onSaveVideoFailed(ERROR_NO_VIDEO_TRACK);
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
