package com.renrelin.bts;

/** A store of CacheItems keyed by audio uri. Unknown keys read as CacheItem.empty(). */
public interface AudioCacheStore {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean contains(String key);

    void setAttempts(String key, int attempts);

    /** Sets the status and the attempt count together. */
    void setStatusAt(String key, int attempt, CacheItem.Status status);

    void setStatus(String key, CacheItem.Status status);

    void setFilePath(String key, String filePath);

    void setCached(String key, boolean cached);

    /** Remembers a play position (ms) for the item. */
    void setPosition(String key, int position);

    /** True when the key is stored with a non-empty file path. */
    boolean hasFile(String key);

    CacheItem.Status getStatus(String key);

    CacheItem getItem(String key);

    String getFilePath(String key);

    /** The key whose item has this file path, or "" when none. */
    String getFileName(String filePath);

    /** The folder the cached files go in. */
    String getCachePath();

    /** A file path in the cache folder, unique to the key. */
    String generateFilePath(String key);

    void setListener(StatusListener listener);
}
