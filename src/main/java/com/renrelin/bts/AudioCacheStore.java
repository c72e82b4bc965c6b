package com.renrelin.bts;

/** A store of CacheItems keyed by audio uri. Unknown keys read as CacheItem.empty(). */
public interface AudioCacheStore {
    interface StatusListener {
        void onStatusChanged(String file, CacheItem.Status status);
    }

    boolean contains(String fileName);

    void setAttempts(String fileName, int attempts);

    /** Sets the status and the attempt count together. */
    void setStatusAt(String fileName, int attempt, CacheItem.Status status);

    void setStatus(String fileName, CacheItem.Status status);

    void setFilePath(String fileName, String filePath);

    void setCached(String fileName, boolean cached);

    /** Remembers a play position (ms) for the item. */
    void setPosition(String fileName, int position);

    /** True when the key is stored with a non-empty file path. */
    boolean hasFile(String key);

    CacheItem.Status getStatus(String fileName);

    CacheItem getItem(String fileName);

    String getFilePath(String fileName);

    /** The key whose item has this file path, or "" when none. */
    String getFileName(String filePath);

    /** The folder the cached files go in. */
    String getCachePath();

    /** A file path in the cache folder, unique to the key. */
    String generateFilePath(String key);

    void setListener(StatusListener listener);
}
