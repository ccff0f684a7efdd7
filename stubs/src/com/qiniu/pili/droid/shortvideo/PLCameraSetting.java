// Stand-in for the Qiniu PLDroidShortVideo SDK (short-video recorder and upload), which no registry serves:
// camera settings.
package com.qiniu.pili.droid.shortvideo;

public class PLCameraSetting {
    public enum CAMERA_FACING_ID { CAMERA_FACING_BACK }

    public enum CAMERA_PREVIEW_SIZE_RATIO { RATIO_4_3 }

    public enum CAMERA_PREVIEW_SIZE_LEVEL { PREVIEW_SIZE_LEVEL_480P }

    public PLCameraSetting setCameraId(CAMERA_FACING_ID cameraId) {
        return this;
    }

    public PLCameraSetting setCameraPreviewSizeRatio(CAMERA_PREVIEW_SIZE_RATIO ratio) {
        return this;
    }

    public PLCameraSetting setCameraPreviewSizeLevel(CAMERA_PREVIEW_SIZE_LEVEL level) {
        return this;
    }
}
