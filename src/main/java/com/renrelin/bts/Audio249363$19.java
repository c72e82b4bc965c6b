package com.renrelin.bts;

import android.widget.Toast;

final class Audio249363$19 implements Runnable {
    final Audio249363 this$0;

    Audio249363$19(Audio249363 audio249363) {
        this$0 = audio249363;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast is shown. A duration of 1 is Toast.LENGTH_LONG.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
