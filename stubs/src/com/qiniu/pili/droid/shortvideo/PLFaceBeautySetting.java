// Stand-in for the Qiniu PLDroidShortVideo SDK (short-video recorder and upload), which no registry serves:
// beauty filter levels.
package com.qiniu.pili.droid.shortvideo;

public class PLFaceBeautySetting {
    public PLFaceBeautySetting(float beautyLevel, float whiten, float redden) {
    }
}
