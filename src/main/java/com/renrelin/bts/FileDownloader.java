package com.renrelin.bts;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time. The data goes to a temp file that
 * is renamed on success, so an error or a CANCEL leaves no file. Broadcasts DOWNLOADING when the
 * transfer starts, then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE).
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.renrelin.bts.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.renrelin.bts.extra.FROM_URI";

    /** The uri being downloaded (null when idle) and its cancel flag, set on the main thread. */
    private volatile String current;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /** CANCEL stops the running download of its FROM_URI at its next read; it is then queued as a no-op. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null && uri.equals(current)) {
                cancelled = true;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra(EXTRA_FROM_URI);
        String to = intent.getStringExtra("com.renrelin.bts.extra.TO_PATH");
        cancelled = false;
        current = from;
        File temp = new File(to + ".part");
        String result = "ERROR", message = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra("com.renrelin.bts.extra.ACCEPT_HEADER");
            if (accept != null) {
                conn.setRequestProperty("Accept", accept);
            }
            int code = conn.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
            }
            String type = conn.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.renrelin.bts.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type: " + type);
            }
            long length = conn.getContentLengthLong(), total = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                send(intent, "DOWNLOADING", null);
                byte[] buffer = new byte[8192];
                for (int n; !cancelled && (n = in.read(buffer)) != -1; total += n) {
                    out.write(buffer, 0, n);
                }
            }
            if (cancelled) {
                result = "CANCELLED";
            } else if (length >= 0 && total != length) {
                // A connection cut short ends the stream early without an exception.
                message = "Incomplete download: " + total + " of " + length + " bytes";
            } else if (temp.renameTo(new File(to))) {
                result = "DOWNLOADED";
            } else {
                message = "Cannot write " + to;
            }
        } catch (Exception e) {
            message = e.toString();
        } finally {
            current = null;
            if (conn != null) {
                conn.disconnect();
            }
            temp.delete();
        }
        send(intent, result, message);
    }

    private void send(Intent request, String what, String message) {
        Intent it = new Intent("com.renrelin.bts.FileDownloader.broadcast." + what);
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        it.putExtra("com.renrelin.bts.extra.TO_PATH", request.getStringExtra("com.renrelin.bts.extra.TO_PATH"));
        it.putExtra("com.renrelin.bts.extra.AUTOPLAY", request.getBooleanExtra("com.renrelin.bts.extra.AUTOPLAY", false));
        if (message != null) {
            it.putExtra("com.renrelin.bts.extra.ERROR_MESSAGE", message);
        }
        sendBroadcast(it);
    }
}
