/*
 * Runs MediaMetadataRetriever on the first parameter in the background and turns its tags into a
 * TrackInfo through TrackInfo.read. The listener receives that TrackInfo, or null when the
 * retriever fails with a RuntimeException.
 */
package com.renrelin.bts;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote file; executed with its http(s) uri. */
public class RemoteMetadataTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public RemoteMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with a header map takes a network uri; the map is empty, so no extra
            // headers are sent.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs in finally, so the retriever is freed on failure too; the catch is there
                // because release declares IOException.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
