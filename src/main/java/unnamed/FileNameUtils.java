package unnamed;

import android.net.Uri;

/**
 * File names made from addresses and text.
 */
public class FileNameUtils {

    /** The last path segment of url, without its query, made safe as a file name. */
    public static String fileNameOf(String url) {
        if (url == null) {
            return "";
        }
        String name = Uri.parse(url).getLastPathSegment();
        if (StringUtils.isEmpty(name)) {
            name = md5(url);
        }
        return sanitize(name);
    }

    /** Replaces the characters a file name cannot hold with '_'. */
    public static String sanitize(String name) {
        if (name == null) {
            return "";
        }
        return name.replaceAll("[\\\\/:*?\"<>|\\s]", "_");
    }

    public static String md5(String text) {
        return ClickGuard.hash(text == null ? "" : text);
    }
}
