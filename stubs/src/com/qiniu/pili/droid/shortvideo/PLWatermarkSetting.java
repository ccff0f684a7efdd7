// Stand-in for the Qiniu PLDroidShortVideo SDK (short-video recorder and upload), which no registry serves:
// the watermark drawn on the video.
package com.qiniu.pili.droid.shortvideo;

public class PLWatermarkSetting {
    public PLWatermarkSetting setResourceId(int resourceId) {
        return this;
    }

    public PLWatermarkSetting setPosition(float x, float y) {
        return this;
    }

    public PLWatermarkSetting setAlpha(int alpha) {
        return this;
    }
}
