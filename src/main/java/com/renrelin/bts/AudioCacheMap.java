/*
 * Keeps one CacheItem per audio key in insertion order. Setters create the item on demand through
 * item(), while getters leave the map unchanged. The map has two serialized forms: write/read, a
 * stream format for the app file that the saver and loader use, and writeToParcel/CREATOR, used to
 * pass the map in intent extras. Neither form carries the status listener.
 */
package com.renrelin.bts;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The in-memory AudioCacheStore: uri -> CacheItem. Every setter adds an unknown key. The listener
 * hears every setStatus/setStatusAt call. Methods are synchronized, since a background task and
 * the saver read and write it too.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order is the order write and writeToParcel emit entries, and read and CREATOR
     * restore that same order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * A map built by read or CREATOR starts with no listener, so one must be set again after
     * loading.
     */
    private StatusListener listener;

    /**
     * Not synchronized itself: the public callers already hold the lock, and read() calls it on a
     * map no other thread can see yet.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    @Override
    public synchronized void setAttempts(String key, int attempts) {
        item(key).attempts = attempts;
    }

    @Override
    public synchronized void setStatusAt(String key, int attempt, CacheItem.Status status) {
        // The attempt count is stored before setStatus, so the listener already sees it when
        // notified; the lock is reentrant, so the nested synchronized call does not block.
        item(key).attempts = attempt;
        setStatus(key, status);
    }

    @Override
    public synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        if (listener != null) {
            // The listener runs on the calling thread while the map is still locked.
            listener.onStatusChanged(key, status);
        }
    }

    @Override
    public synchronized void setFilePath(String key, String filePath) {
        // Null is stored as "", which keeps the length checks in hasFile and getFileName from
        // failing.
        item(key).filePath = filePath == null ? "" : filePath;
    }

    @Override
    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    @Override
    public synchronized void setPosition(String key, int position) {
        item(key).position = position;
    }

    @Override
    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.filePath.length() > 0;
    }

    @Override
    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /** The stored item itself, or a fresh empty one for an unknown key (not added). */
    @Override
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is new on each call, so changes made to it never reach the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    @Override
    public synchronized String getFileName(String filePath) {
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            // Empty paths never match, so getFileName("") returns "". When two keys share a path,
            // the first one in insertion order wins.
            if (e.getValue().filePath.length() > 0 && e.getValue().filePath.equals(filePath)) {
                return e.getKey();
            }
        }
        return "";
    }

    @Override
    public String getCachePath() {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.renrelin.bts/cache/audio";
    }

    /** The cache folder plus a name-based UUID of the key, with the uri's extension when it has one. */
    @Override
    public String generateFilePath(String key) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(key);
        return getCachePath() + "/" + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8))
                + (ext == null || ext.isEmpty() ? "" : "." + ext);
    }

    @Override
    public synchronized void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /** Writes every entry (not the listener); read() reads it back. */
    synchronized void write(DataOutputStream out) throws IOException {
        // The layout is a count, then per entry the key, status name, cached flag, path, attempts
        // and position; read() must consume the fields in exactly this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.cached);
            out.writeUTF(item.filePath);
            out.writeInt(item.attempts);
            out.writeInt(item.position);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less yields an empty map.
        for (int n = in.readInt(); n > 0; n--) {
            // A key that appears twice reuses the same item, so the later entry's fields overwrite
            // the earlier ones.
            CacheItem item = map.item(in.readUTF());
            // An unknown status name makes valueOf throw IllegalArgumentException, which the
            // loader reports as ERROR.
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.cached = in.readBoolean();
            item.filePath = in.readUTF();
            item.attempts = in.readInt();
            item.position = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            dest.writeString(e.getKey());
            e.getValue().writeToParcel(dest, flags);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--) {
                // Entries are put directly, so a repeated key replaces the earlier item whole.
                map.items.put(in.readString(), CacheItem.CREATOR.createFromParcel(in));
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
