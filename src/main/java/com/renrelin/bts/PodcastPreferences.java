package com.renrelin.bts;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * Audio is only streamed here, so the mode is always STREAM.
     */
    static PodcastMode getPodcastMode(Context context) {
        return PodcastMode.STREAM;
    }
}
