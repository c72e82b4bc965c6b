package com.renrelin.bts;

import android.os.Parcel;
import android.os.Parcelable;

/** The cache state of one audio uri: its status, its local file and a remembered play position. */
public class CacheItem implements Parcelable {
    public enum Status {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED}

    public Status status = Status.NONE;
    /** True when the file at filePath holds the whole download. */
    public boolean cached;
    public String filePath = "";
    public int attempts;
    public int position;

    /** A fresh item: status NONE, not cached, no file. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status.name());
        dest.writeInt(cached ? 1 : 0);
        dest.writeString(filePath);
        dest.writeInt(attempts);
        dest.writeInt(position);
    }

    public static final Creator<CacheItem> CREATOR = new Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(Parcel in) {
            CacheItem item = new CacheItem();
            item.status = Status.valueOf(in.readString());
            item.cached = in.readInt() != 0;
            item.filePath = in.readString();
            item.attempts = in.readInt();
            item.position = in.readInt();
            return item;
        }

        @Override
        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}
