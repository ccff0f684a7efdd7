package unnamed;

import com.qiniu.pili.droid.shortvideo.PLShortVideoRecorder;

/**
 * The recorder of the record screen that is open, if any; RecorderEngine releases it.
 */
public class RecorderSession {
    public static PLShortVideoRecorder current;
}
