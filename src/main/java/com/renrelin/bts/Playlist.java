package com.renrelin.bts;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index, a play order (sequential or shuffled) and a repeat mode.
 * Its identity (isSame) is the owner class and the path; the id is the path.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id, name, title, path, folder, ownerClassName, source, extras, details, options;
    public ArrayList<AudioItem> items;
    public ArrayList<Integer> shuffleOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public long timestamp;
    public AudioService.State playerState = AudioService.State.Stopped;
    private int currentIndex = -1;

    private Playlist(Builder b) {
        id = path = b.path;
        name = b.name;
        ownerClassName = b.ownerClassName;
        source = b.source;
        extras = b.extras;
        details = b.details;
        options = b.options;
        items = b.items != null ? new ArrayList<>(b.items) : new ArrayList<AudioItem>();
        timestamp = b.timestamp;
        if (b.expandMode != null) {
            expandMode = b.expandMode;
        }
        if (b.shuffleMode != null) {
            shuffleMode = b.shuffleMode;
        }
        if (b.repeatMode != null) {
            repeatMode = b.repeatMode;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /**
     * Builds the playlist a FileTask loaded. Missing strings read as null; missing or unreadable
     * modes take their defaults.
     */
    public Playlist(FileTask task, Context ctx) {
        JSONObject o = task.json;
        id = str(o, "id");
        name = str(o, "name");
        title = str(o, "title");
        path = str(o, "path");
        folder = str(o, "folder");
        ownerClassName = str(o, "ownerClassName");
        source = str(o, "source");
        extras = str(o, "extras");
        details = str(o, "details");
        options = str(o, "options");
        items = new ArrayList<>();
        JSONArray a = o.optJSONArray("items");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject j = a.optJSONObject(i);
            if (j != null) {
                AudioItem item = new AudioItem();
                item.title = str(j, "title");
                item.album = str(j, "album");
                item.year = str(j, "year");
                item.genre = str(j, "genre");
                item.uri = str(j, "uri");
                item.description = str(j, "description");
                item.type = toEnum(AudioItem.Type.class, str(j, "type"), AudioItem.Type.FILE);
                items.add(item);
            }
        }
        a = o.optJSONArray("shuffleOrder");
        for (int i = 0; a != null && i < a.length(); i++) {
            shuffleOrder.add(a.optInt(i));
        }
        shuffleMode = toEnum(ShuffleMode.class, str(o, "shuffleMode"), shuffleMode);
        repeatMode = toEnum(RepeatMode.class, str(o, "repeatMode"), repeatMode);
        expandMode = toEnum(ExpandMode.class, str(o, "expandMode"), expandMode);
        playerState = toEnum(AudioService.State.class, str(o, "playerState"), playerState);
        timestamp = o.optLong("timestamp");
        setCurrentIndex(o.optInt("currentIndex", -1));
    }

    public static synchronized void sync() {
    }

    public static boolean isExpandable(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.playlist_is_expandable);
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getItemUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index out of range clears the current track (-1). */
    public void setCurrentIndex(int i) {
        currentIndex = isValidIndex(i) ? i : -1;
    }

    public boolean isCurrent(int i) {
        return i >= 0 && i == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track in play order and returns its index. Returns -1, leaving the current
     * index as it is, when a track COMPLETED at the end of the play order and repeat is not ALL_TRACKS.
     */
    public int next(AdvanceReason reason) {
        int n = size();
        if (n == 0) {
            return -1;
        }
        boolean completed = reason == AdvanceReason.COMPLETED;
        if (completed && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return currentIndex;
        }
        List<Integer> order = playOrder();
        int pos = order.indexOf(currentIndex) + 1;
        if (pos >= n) {
            if (completed && repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            pos = 0;
        }
        return currentIndex = order.get(pos);
    }

    /** Moves to the previous track in play order (from the first, or from none, to the last). */
    public int previous() {
        int n = size();
        if (n == 0) {
            return -1;
        }
        List<Integer> order = playOrder();
        int pos = order.indexOf(currentIndex) - 1;
        return currentIndex = order.get(pos < 0 ? n - 1 : pos);
    }

    public void shuffle() {
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    public boolean isSame(Playlist other) {
        return other != null && ObjectUtils.equal(ownerClassName, other.ownerClassName)
                && ObjectUtils.equal(path, other.path);
    }

    /** shuffleOrder when shuffling (reshuffled first if it does not fit the items), else 0..n-1. */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id).put("name", name).put("title", title).put("path", path).put("folder", folder)
                .put("ownerClassName", ownerClassName).put("source", source).put("extras", extras)
                .put("details", details).put("options", options);
        JSONArray a = new JSONArray();
        for (int i = 0; i < size(); i++) {
            AudioItem item = items.get(i);
            a.put(new JSONObject().put("title", item.title).put("album", item.album).put("year", item.year)
                    .put("genre", item.genre).put("uri", item.uri).put("description", item.description)
                    .put("type", nameOf(item.type)));
        }
        o.put("items", a);
        o.put("shuffleOrder", new JSONArray(shuffleOrder != null ? shuffleOrder : new ArrayList<Integer>()));
        o.put("shuffleMode", nameOf(shuffleMode)).put("repeatMode", nameOf(repeatMode))
                .put("expandMode", nameOf(expandMode)).put("playerState", nameOf(playerState));
        return o.put("currentIndex", currentIndex).put("timestamp", timestamp);
    }

    /** The string under key, or null when it is absent or JSON null. */
    private static String str(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }

    private static String nameOf(Enum<?> e) {
        return e != null ? e.name() : null;
    }

    private static <E extends Enum<E>> E toEnum(Class<E> type, String name, E fallback) {
        try {
            return name != null ? Enum.valueOf(type, name) : fallback;
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /**
     * Collects the fields of a new playlist. The context is not kept.
     */
    public static class Builder {
        public enum Status { RUNNING, CANCELLED, DONE }

        public String path, ownerClassName;
        public Status status;
        public ArrayList<AudioItem> items;
        public long timestamp;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        String name, source, extras, details, options;

        public Builder(Context ctx) {
        }

        /** The playlist's id is its path; null modes take the defaults (AUTOMATIC, SEQUENTIAL, OFF). */
        public Playlist build() {
            return new Playlist(this);
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file (UTF-8) in the app's files.
     */
    public static class FileTask {
        public enum State { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        public long timestamp;
        public volatile State state = State.PENDING;
        private final Playlist playlist;
        private JSONObject json;

        public FileTask() {
            this(null);
        }

        public FileTask(Playlist playlist) {
            this.playlist = playlist;
            if (playlist != null) {
                timestamp = playlist.timestamp;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads filename; timestamp then holds the saved playlist's timestamp. A missing file throws
         * FileNotFoundException, an unreadable one IOException (state ERROR). A cancel during the
         * read is kept (state stays CANCELLED).
         */
        public void load(Context ctx, String filename) throws IOException {
            state = State.RUNNING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = ctx.openFileInput(filename);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                json = new JSONObject(bytes.toString("UTF-8"));
            } catch (JSONException e) {
                state = State.ERROR;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.ERROR;
                throw e;
            }
            timestamp = json.optLong("timestamp");
            if (state == State.RUNNING) {
                state = State.DONE;
            }
        }

        /** Writes the playlist given to the constructor as JSON, every field included. */
        public void write(DataOutputStream out) throws IOException {
            try {
                out.write(playlist.toJson().toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the track arrays, one AudioItem per entry.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String source, extras, details, options;
        public volatile State state = State.PENDING;
        private final String id, name;
        private volatile boolean cancelled;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            cancelled = true;
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Arrays of unequal length give no items. A cancel stops the loop and leaves the builder
         * CANCELLED and unstamped; otherwise it is stamped with the current time and DONE.
         */
        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!cancelled) {
                state = State.RUNNING;
            }
            Builder b = new Builder(null);
            b.path = id;
            b.name = name;
            b.source = source;
            b.extras = extras;
            b.details = details;
            b.options = options;
            b.status = Builder.Status.RUNNING;
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                b.items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    if (cancelled) {
                        b.status = Builder.Status.CANCELLED;
                        return b;
                    }
                    AudioItem.Builder item = new AudioItem.Builder();
                    item.uri = files[i];
                    item.title = titles[i];
                    item.description = descriptions[i];
                    item.type = AudioItem.Type.valueOf(types[i]);
                    b.items.add(item.build());
                }
            }
            b.timestamp = System.currentTimeMillis();
            b.status = Builder.Status.DONE;
            state = cancelled ? State.CANCELLED : State.DONE;
            return b;
        }
    }
}
