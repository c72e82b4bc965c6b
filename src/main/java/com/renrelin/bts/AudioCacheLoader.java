package com.renrelin.bts;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map from the app file named by FILENAME; broadcasts LOADED (with AUDIO_CACHE) or ERROR.
 * A file not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.renrelin.bts.extra.FILENAME");
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                map = AudioCacheMap.read(in);
            } catch (FileNotFoundException e) {
                map = new AudioCacheMap();
            } catch (IOException | IllegalArgumentException e) {
                // A broken file is reported as ERROR.
            }
        }
        Intent it = new Intent("com.renrelin.bts.AudioCacheLoader.broadcast." + (map != null ? "LOADED" : "ERROR"));
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.putExtra("com.renrelin.bts.extra.FILENAME", filename);
        if (map != null) {
            it.putExtra("com.renrelin.bts.extra.AUDIO_CACHE", map);
        }
        sendBroadcast(it);
    }
}
