// Stand-in for the Qiniu PLDroidShortVideo SDK (short-video recorder and upload), which no registry serves:
// audio encoder settings.
package com.qiniu.pili.droid.shortvideo;

public class PLAudioEncodeSetting {
    public PLAudioEncodeSetting setHWCodecEnabled(boolean enabled) {
        return this;
    }
}
