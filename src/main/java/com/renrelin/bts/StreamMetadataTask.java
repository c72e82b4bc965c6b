package com.renrelin.bts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the /7.html page of the server of a Shoutcast stream; executed with the stream uri.
 * On failure the callback hears onError(uri, code) and then onResult(LoadResult.empty()).
 */
public class StreamMetadataTask extends TrackInfoTask<String, LoadResult> {
    /** The server did not answer, or not with 200. */
    static final int ERROR_NO_ANSWER = -1;
    /** The answer is not a 7.html page. */
    static final int ERROR_NOT_7HTML = -3;
    private static final int TIMEOUT_MS = 5000;
    /** A 7.html page is short; a server that answers with the stream is cut off here. */
    private static final int MAX_BYTES = 8192;

    public interface Callback {
        void onResult(LoadResult result);

        void onError(String uri, int code);
    }

    private final Callback callback;
    private String uri;
    private int error;

    public StreamMetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected LoadResult doInBackground(String... params) {
        uri = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast servers answer the page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_NO_ANSWER;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while (body.size() < MAX_BYTES && (n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            LoadResult result = LoadResult.parse(body.toString("UTF-8"));
            if (result == null) {
                error = ERROR_NOT_7HTML;
            }
            return result;
        } catch (IOException e) {
            error = ERROR_NO_ANSWER;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (error != 0) {
            callback.onError(uri, error);
            callback.onResult(LoadResult.empty());
        } else {
            callback.onResult(result);
        }
    }
}
