package unnamed;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * The app's names for Glide's disk cache strategies.
 */
public final class CacheStrategy {
    public static final DiskCacheStrategy ALL = DiskCacheStrategy.ALL;
    public static final DiskCacheStrategy CACHE_ALL = DiskCacheStrategy.ALL;
    public static final DiskCacheStrategy cacheAll = DiskCacheStrategy.ALL;
    public static final DiskCacheStrategy DEFAULT = DiskCacheStrategy.ALL;
    public static final DiskCacheStrategy STANDARD = DiskCacheStrategy.ALL;
    public static final DiskCacheStrategy AVATAR = DiskCacheStrategy.ALL;
    public static final DiskCacheStrategy SELECTED = DiskCacheStrategy.ALL;
    public static final DiskCacheStrategy primary = DiskCacheStrategy.ALL;
    public static final DiskCacheStrategy secondary = DiskCacheStrategy.ALL;
    public static final DiskCacheStrategy DATA = DiskCacheStrategy.DATA;
    public static final DiskCacheStrategy RESOURCE = DiskCacheStrategy.RESOURCE;
}
