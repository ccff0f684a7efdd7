// Stand-in for the Qiniu PLDroidShortVideo SDK (short-video recorder and upload), which no registry serves:
// microphone settings (the app keeps the defaults).
package com.qiniu.pili.droid.shortvideo;

public class PLMicrophoneSetting {
}
