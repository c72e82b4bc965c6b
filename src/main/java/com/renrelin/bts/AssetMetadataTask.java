/*
 * Reads a track's tags off the main flow: doInBackground points a MediaMetadataRetriever at the
 * asset's bytes and builds a TrackInfo from them, and onPostExecute hands that result to the
 * listener given at construction.
 */
package com.renrelin.bts;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset; executed with its AssetFileDescriptor, which it closes. */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick the asset's own bytes out of the file the descriptor
            // refers to, so the whole descriptor range is not read as one track.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Cleanup runs on success and on failure alike; an IOException while closing is
            // ignored, so the result already returned stands.
            try {
                retriever.release();
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
