package unnamed;

/**
 * The settings the host app starts the core library with (see Bootstrap).
 */
public class AppSettings {
    private static Config config;

    /** What the host app tells the library about itself. */
    public static class Config {
        public String channel;
        public int versionCode;
        public String versionName;
    }

    public static void init(Config value) {
        config = value;
    }

    public static Config getConfig() {
        return config;
    }
}
