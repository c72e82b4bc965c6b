package com.renrelin.bts;

import android.media.MediaMetadataRetriever;

/** The tags of a track; a field is null when the track has no such tag. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    /**
     * Reads the tags of the retriever's data source. The artist falls back to the album artist,
     * the year to the first four digits of the date (e.g. "20240131T000000" gives "2024").
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (info.artist == null) {
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (info.year == null) {
            String date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
            info.year = date != null && date.matches("\\d{4}.*") ? date.substring(0, 4) : date;
        }
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value == null || value.trim().length() == 0 ? null : value.trim();
    }
}
