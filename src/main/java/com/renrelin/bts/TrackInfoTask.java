package com.renrelin.bts;

import android.os.AsyncTask;

/**
 * Base of the track info lookups (stream metadata and tags). Each task reports to its listener in
 * onPostExecute, on the main thread; a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
