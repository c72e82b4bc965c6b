package com.renrelin.bts;

/** Receives the tags of a track, or null when they could not be read. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
