/*
 * Describes a track by its display fields, uri and Type. The uri alone decides where the track
 * comes from: http or https means remote, anything else is an asset path. Matching works at two
 * levels: sameItem compares normalized uris without regard to case, while equals and hashCode
 * compare every field exactly. The Parcel constructor and writeToParcel must keep the same field
 * order.
 */
package com.renrelin.bts;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    /**
     * One shared instance with all strings empty and type FILE. Its fields are public and mutable,
     * so a change to it is seen by every caller of empty().
     */
    private static final AudioItem EMPTY = new Builder().build();

    public String title = "";
    public String album = "";
    public String year = "";
    public String genre = "";
    public String uri = "";
    public String description = "";
    public Type type = Type.FILE;

    public enum Type {
        FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public AudioItem() {
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        album = in.readString();
        year = in.readString();
        genre = in.readString();
        uri = in.readString();
        description = in.readString();
        type = Type.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        String lowerUri = uri != null ? uri.toLowerCase() : "";
        return lowerUri.startsWith("http://") || lowerUri.startsWith("https://");
    }

    public boolean isAsset() {
        // Any uri without an http or https scheme counts as an asset, including one with another
        // scheme.
        return !isRemote();
    }

    /**
     * Assets are opened relative to the playlist folder when one is set. Example: folder "f" and
     * uri "a.mp3" give "f/a.mp3".
     */
    public String assetPath(String folder) {
        // A null or empty folder leaves the uri unchanged.
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    public boolean isDownloadable() {
        // A live stream is never downloadable, even when its uri is remote.
        return isRemote() && !type.isLiveStream();
    }

    /**
     * Two items are the same track when their normalized uris match, ignoring case.
     */
    public static boolean sameItem(AudioItem a, AudioItem b) {
        // Returns false when either item is null, including when both are.
        return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * Trims the uri and drops a trailing slash, so "http://h/" and " http://h" compare equal.
     */
    public static String normalizeUri(String uri) {
        String trimmed = uri != null ? uri.trim() : "";
        return trimmed.endsWith("/") ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Unlike sameItem, this compares with case and without trimming, so two items can be
        // sameItem yet not equal.
        return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year) && ObjectUtils.equal(genre, other.genre)
                && ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(title, album, year, genre, uri, description, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(genre);
        dest.writeString(uri);
        dest.writeString(description);
        // The type travels by its name and is restored with valueOf in the Parcel constructor.
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * build() sets only the uri, title, description and type; album, year and genre stay "".
     */
    public static class Builder {
        public String uri = "";
        public String title = "";
        public String description = "";
        public Type type = Type.FILE;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }
}
