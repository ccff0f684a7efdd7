package unnamed;

import cn.fenbedex.talkmoment.StoragePaths;

/**
 * Where the short-video recorder keeps its section files and writes the joined video.
 */
public class VideoPathConfig {
    private static final String videoDir = StoragePaths.getExternalDir() + "/Android/data/cn.fenbedex.talkmoment/short_video";
    public static final String cacheDir = videoDir + "/cache";
    public static final String filePath = videoDir + "/record.mp4";
}
