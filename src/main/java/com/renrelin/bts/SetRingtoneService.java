/*
 * Handles each intent in turn on the IntentService worker thread. It picks the public directory
 * from the sound type and builds the file name, title and MediaStore values from the item. It
 * opens the source through open before anything is created. It then either lets the media store
 * place the file (Android Q and later) or writes the file itself and inserts a row for it. Finally
 * it sets the default. The locals file and uri record what exists so far, so the catch block can
 * undo exactly that.
 */
package com.renrelin.bts;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track (a bundled asset, or a remote file fetched by HTTP) into the public ringtones,
 * notifications or alarms folder, adds it to the MediaStore with the matching IS_* flag and makes
 * it the default sound of that type. Broadcasts RINGTONE_SET (with RINGTONE_TYPE and TITLE), or
 * ERROR (with RINGTONE_TYPE and ERROR_MESSAGE) when any step fails; then nothing is set and
 * neither the copy nor its MediaStore row is left behind.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Keeps these extra and action names distinct from other apps' strings.
     */
    private static final String PREFIX = "com.renrelin.bts.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String TITLE = PREFIX + "TITLE";
    public static final String ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // An intent without a type is treated as a ringtone request.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Built before the try so that both the success and the error broadcast carry the
        // requested type.
        Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtra(RINGTONE_TYPE, type);
        ContentResolver resolver = getContentResolver();
        File file = null;
        Uri uri = null;
        try {
            // Any type other than these three leaves dirName null and fails in the check below.
            String dirName = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : null;
            if (dirName == null || item == null || item.uri == null || item.uri.length() == 0) {
                throw new IOException("Nothing to set as sound type " + type);
            }
            // Example: "tracks/song.mp3" gives segment "song.mp3", dot 4, ext "mp3", and the title
            // "song" when the item has none.
            String segment = Uri.parse(item.uri).getLastPathSegment();
            segment = segment == null ? "sound" : segment;
            // dot > 0 makes a name such as ".mp3" count as a bare name with no extension.
            int dot = segment.lastIndexOf('.');
            String ext = dot > 0 ? segment.substring(dot + 1) : "";
            String title = item.title != null && item.title.length() > 0 ? item.title
                    : (dot > 0 ? segment.substring(0, dot) : segment);
            // Every character outside letters, digits, space, dot, underscore and hyphen becomes
            // "_": "Rock & Roll" with ext "mp3" gives "Rock _ Roll.mp3".
            String fileName = title.replaceAll("[^A-Za-z0-9 ._-]", "_") + (ext.length() > 0 ? "." + ext : "");
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ROOT));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/*");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // The source is opened before any file or row exists, so a missing asset or a failed
            // request leaves nothing to clean up.
            try (InputStream in = open(item, folder)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Scoped storage refuses DATA: the media store places the file and the copy
                    // goes through it.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                    // A null result skips the copy; the null check after this block then reports
                    // the failure.
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri != null) {
                        // uri is already set, so a failed copy lets the catch block delete the new
                        // row.
                        copy(in, resolver.openOutputStream(uri));
                    }
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(dirName);
                    // Fails when the directory is missing and mkdirs cannot create it.
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        throw new IOException("Cannot create " + dir);
                    }
                    // The source is open already, so a missing track never clobbers an older copy.
                    file = new File(dir, fileName);
                    // file is assigned before the copy, so a partly written file is deleted by the
                    // catch block.
                    copy(in, new FileOutputStream(file));
                    String path = file.getAbsolutePath();
                    values.put(MediaStore.MediaColumns.DATA, path);
                    Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
                    // Removes any earlier row for the same path, so running again for the same
                    // track does not leave two rows for one file.
                    resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
                    uri = resolver.insert(table, values);
                }
            }
            // Covers a null insert on either branch.
            if (uri == null) {
                throw new IOException("The media store did not take " + fileName);
            }
            // Reached only once the file and its row exist; if it throws, both are removed.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendBroadcast(result.setAction(RINGTONE_SET).putExtra(TITLE, title));
        } catch (IOException | RuntimeException e) {
            if (file != null) {
                // On the Q path file stays null; on the older path this removes a partial or
                // complete copy.
                file.delete();
            }
            if (uri != null) {
                try {
                    resolver.delete(uri, null, null);
                } catch (RuntimeException ignored) {
                    // The row is gone already.
                }
            }
            // e.toString() gives the exception's class name and its message.
            sendBroadcast(result.setAction(ERROR).putExtra(ERROR_MESSAGE, e.toString()));
        }
    }

    /**
     * Closes the output stream it is given, but not the input, which the caller's
     * try-with-resources closes.
     */
    private static void copy(InputStream in, OutputStream stream) throws IOException {
        try (OutputStream out = stream) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /** Opens the asset (relative to folder when one is given) or fetches the remote file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Non-remote items come from the bundled assets, with the path resolved against folder by
        // assetPath.
        if (!item.isRemote()) {
            return getAssets().open(item.assetPath(folder));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // A 15-second limit on connecting and on each read makes a stalled server fail with an
        // IOException rather than block the worker thread.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        int code = connection.getResponseCode();
        // Any status other than 200 is an error; the connection is closed before throwing, since
        // its stream is never handed out.
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }
}
