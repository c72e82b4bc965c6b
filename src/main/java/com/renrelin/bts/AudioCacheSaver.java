/*
 * Runs one save request at a time on the IntentService worker. MODE_PRIVATE replaces any earlier
 * contents of the file, and the FILENAME extra is echoed in the broadcast so a receiver can tell
 * which save finished.
 */
package com.renrelin.bts;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Writes the AUDIO_CACHE map to the app file named by FILENAME; broadcasts SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.renrelin.bts.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.renrelin.bts.extra.AUDIO_CACHE");
        // Starting from ERROR means a missing map or a null or empty name skips the write but
        // still broadcasts a result.
        String result = "ERROR";
        if (map != null && filename != null && filename.length() > 0) {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
                map.write(out);
                result = "SAVED";
            } catch (IOException e) {
                // Reported as ERROR below.
            }
        }
        // The action ends in SAVED or ERROR, so receivers register for each outcome separately.
        Intent it = new Intent("com.renrelin.bts.AudioCacheSaver.broadcast." + result);
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.putExtra("com.renrelin.bts.extra.FILENAME", filename);
        sendBroadcast(it);
    }
}
