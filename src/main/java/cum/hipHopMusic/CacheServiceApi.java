package cum.hipHopMusic;

/**
 * What the audio cache service offers its clients: item lookups and item updates by key (the
 * item's remote URI).
 */
public interface CacheServiceApi {

    interface StatusListener {
        void onStatusChanged(String path, CacheItem.Status status);
    }

    /**
     * Absolute path of the cache directory, "" when the service has no cache.
     */
    String getCacheDirectory();

    boolean isTracked(String key);

    boolean isCached(String key);

    String getItemName(String key);

    String getItemPath(String key);

    CacheItem getItem(String key);

    void setItemPersistent(String key, boolean persistent);

    void setItemProgress(String key, int progress);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemStatusWithProgress(String key, int progress, CacheItem.Status status);
}
