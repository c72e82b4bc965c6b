/*
 * Closes dialog 3 on the activity it was built with, then shows a long toast saying the track info
 * could not be fetched.
 */
package com.renrelin.bts;

import android.widget.Toast;

final class TrackInfoUnavailableNotice implements Runnable {
    final Audio249363 activity;

    TrackInfoUnavailableNotice(Audio249363 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast is shown.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
