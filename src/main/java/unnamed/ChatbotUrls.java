package unnamed;

/**
 * Channel and version of the running app, the recommend endpoints, and image addresses sized for
 * the image CDN (which takes the w and h query parameters).
 */
public class ChatbotUrls {
    private static final String API_HOST = "https://chatbot.api.example";
    private static final String IMAGE_HOST = "http://image.cdn.example/";
    private static final int SMALL_SIZE = 200;
    private static final int LARGE_SIZE = 640;

    private static String channel = "";
    private static String groupId = "";
    private static int versionCode;

    public static String getChannel() {
        return channel;
    }

    public static void setChannel(String value) {
        channel = value == null ? "" : value;
    }

    /** The version name shown to the user. */
    public static String getGroupId() {
        return groupId;
    }

    public static void setGroupId(String value) {
        groupId = value;
    }

    public static void setVersionCode(int code) {
        versionCode = code;
    }

    /** Whether code is later than the running version. */
    public static boolean isVersionNewer(int code) {
        return code > versionCode;
    }

    public static String getRecommendUrl() {
        return API_HOST + "/chat/recommend/card/list";
    }

    public static String getCategoryUrl() {
        return API_HOST + "/chat/recommend/card/list/by/topic";
    }

    /** An address on the image host for a bare path; full addresses stay as they are. */
    public static String getFullUrl(String path) {
        if (StringUtils.isEmpty(path) || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return IMAGE_HOST + (path.startsWith("/") ? path.substring(1) : path);
    }

    public static String smallImageUrl(String url) {
        return sized(url, SMALL_SIZE);
    }

    public static String largeImageUrl(String url) {
        return sized(url, LARGE_SIZE);
    }

    private static String sized(String url, int size) {
        url = getFullUrl(url);
        if (StringUtils.isEmpty(url) || url.contains("w=")) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + "w=" + size + "&h=" + size;
    }
}
