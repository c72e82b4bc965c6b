/*
 * Robolectric tests for the track info feature of Audio249363 and the stream-metadata code behind
 * it. Each UI test writes a saved playlist, sets up the activity, long-presses a row, picks Track
 * info and reads the rows of the dialog that follows. Network peers are either a local HttpServer
 * or a separate ShoutcastServer process launched with the java launcher. The fake server counts
 * hits and can hold every answer behind a latch. stop() shuts both down after each test. The last
 * tests call StreamMetadataTask and LoadResult.parse directly.
 */
package com.renrelin.bts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info: long press a track, pick Track info, read the dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Host host = new Host();
    /**
     * Counted before the gate wait, so a test can see that a request arrived while its answer is
     * still held.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * A count of 0 lets await return at once. A test swaps in a count-1 latch to hold every
     * response until countDown. It is volatile so the server's handler thread sees the swap.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private ActivityController<Audio249363> controller;
    private Process stub;
    private HttpServer fake;

    @After
    public void stop() {
        // Each of these stays null in tests that never start it.
        if (stub != null) {
            stub.destroy();
        }
        if (fake != null) {
            fake.stop(0);
        }
    }

    /** A server on a free loopback port answering every path with this status and text, once gate opens. */
    private String fake(int status, String text) throws Exception {
        // Port 0 makes the system pick a free port. Backlog 0 means the default.
        fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fake.createContext("/", x -> {
            hits.incrementAndGet();
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
            // The length is counted in chars but written as bytes, so the text must be ASCII. For
            // example, "gone" is 4 both ways.
            x.sendResponseHeaders(status, text.length());
            x.getResponseBody().write(text.getBytes());
            x.close();
        });
        fake.start();
        // The URL ends in "/", so callers can append a path such as "tone.ogg" or "stream".
        return "http://localhost:" + fake.getAddress().getPort() + "/";
    }

    private static AudioItem item(String uri, String title, boolean live) {
        AudioItem.Builder b = new AudioItem.Builder();
        b.uri = uri;
        b.title = title;
        b.description = title + " notes";
        b.type = live ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.FILE;
        return b.build();
    }

    /** Starts the app on a saved playlist of these items, as it finds one left by an earlier run. */
    private Audio249363 start(AudioItem... items) throws Exception {
        Playlist.Builder b = new Playlist.Builder(host.app);
        b.path = "Audio249363/playlist_730190_548695_249363";
        b.ownerClassName = Audio249363.class.getName();
        b.items = new ArrayList<>(Arrays.asList(items));
        b.timestamp = System.currentTimeMillis();
        // The playlist is written before setup, so the activity loads it when it is created.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio249363_playlist.json", 0))) {
            new Playlist.FileTask(b.build()).write(out);
        }
        controller = Robolectric.buildActivity(Audio249363.class).setup();
        host.settle();
        return controller.get();
    }

    /** Long-presses a row and picks Track info; returns the progress dialog. */
    private Dialog ask(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        ((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        // Track info must be the first item of the context menu.
        assertEquals("Track info", menu.getItem(0).getTitle());
        controller.get().onContextItemSelected(menu.getItem(0));
        return ShadowDialog.getLatestDialog();
    }

    /** Asks for a row's info and returns the info dialog's rows: title, artist, album, year, stream, description. */
    private List<String> info(int row) throws Exception {
        Dialog progress = ask(row);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Waits up to 10 s for the fetch to finish and the info dialog to be shown.
        assertTrue(host.waitFor(() -> controller.get().showingTrackInfo, 10000));
        Dialog d = ShadowDialog.getLatestDialog();
        List<String> rows = new ArrayList<>();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView v = d.findViewById(id);
            // A hidden row reads as null, so comparing the lists checks visibility as well as
            // text.
            rows.add(v.getVisibility() == View.VISIBLE ? v.getText().toString() : null);
        }
        // Closed with OK, then the screen turns: Robolectric prepares a managed dialog only when
        // it first creates it, so each new info dialog is shown by a fresh activity.
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        controller.recreate();
        host.settle();
        return rows;
    }

    @Test
    public void liveStreamShowsTheServersCounts() throws Exception {
        // Port 0 lets the server pick a port. It serves tone.ogg, so its reported title is
        // "tone.ogg".
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ShoutcastServer.java", "0",
                "src/main/assets/tone.ogg").start();
        // The first stdout line is "listening on PORT". readLine blocks until the server is ready.
        String port = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine().replace("listening on ", "");
        try (InputStream listener = new URL("http://localhost:" + port + "/").openStream()) {
            // Reading one byte from "/" makes the server count this connection as a listener. It
            // stays open through the asserts, so current, peak and unique are all 1. Max 32 and
            // 128 kbps are the server's defaults.
            listener.read();
            start(item("tone.ogg", "Tone", false), item("http://localhost:" + port + "/", "Live", true));
            String n = System.lineSeparator();
            assertEquals(Arrays.asList("Live" + n + n + "tone.ogg", null, null, null, "Online" + n
                    + "Listeners: 1 (1 unique)" + n + "Peak listeners: 1" + n + "Max listeners: 32" + n
                    + "Bitrate: 128 kbps", "Live notes"), info(1));
        }
    }

    @Test
    public void failedStreamShowsTitleAndIsNotAskedAgain() throws Exception {
        // Every request gets 404, so the info dialog can show only the item's own title and
        // description.
        start(item(fake(404, "gone"), "Live", true));
        List<String> plain = Arrays.asList("Live", null, null, null, null, "Live notes");
        assertEquals(plain, info(0));
        // info() turned the screen: the failed stream is remembered in the instance state.
        assertEquals(plain, info(0));
        // One hit proves the second info request never reached the server.
        assertEquals(1, hits.get());
    }

    @Test
    public void tagsOfAssetAndRemoteFiles() throws Exception {
        // Asset descriptors become the string "asset@offset", so metadata can be registered for
        // that exact data source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String asset = "asset@" + host.app.getAssets().openFd("tone.ogg").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset), MediaMetadataRetriever.METADATA_KEY_DATE, "20240131T000000");
        String remote = fake(200, "") + "tone.ogg";
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Bob");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Best");
        // Padded with spaces; the expected year is "1999", trimmed.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, " 1999 ");
        start(item("tone.ogg", "Tone", false), item(remote, "Remote", false), item("gone.ogg", "Gone", false));
        // The asset has no year key, so its year "2024" is taken from the first four characters of
        // the date. No album means a null row.
        assertEquals(Arrays.asList("Tone", "Ann", null, "2024", null, "Tone notes"), info(0));
        assertEquals(Arrays.asList("Remote", "Bob", "Best", "1999", null, "Remote notes"), info(1));
        // gone.ogg has no registered metadata, so only title and description show.
        assertEquals(Arrays.asList("Gone", null, null, null, null, "Gone notes"), info(2));
        // Called directly, the activity answers dialog id 3 with a toast instead of a dialog.
        controller.get().showDialog(3);
        host.settle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        gate = new CountDownLatch(1);
        // The reply is a valid seven-field body, so only the cancel keeps the info dialog from
        // showing.
        Audio249363 a = start(item(fake(200, "1,1,1,1,1,1,t"), "Live", true));
        Dialog progress = ask(0);
        // Captured before cancelling, so the same task can be checked after it ends.
        AsyncTask<?, ?, ?> task = a.trackInfoTask;
        // One hit means the task is blocked inside its request, held by the gate.
        assertTrue(host.waitFor(() -> hits.get() == 1, 5000));
        progress.cancel();
        host.settle();
        // Released after the cancel, so the task completes its request as a cancelled task.
        gate.countDown();
        assertTrue(host.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED, 10000));
        host.settle();
        assertTrue(task.isCancelled());
        assertFalse(a.showingTrackInfo);
        // No dialog was shown after the progress dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    /**
     * Collects callback calls in order: an error as "uri code", a result as the LoadResult itself.
     * The waitFor result is ignored, so on a 10 s timeout the list is returned short and the
     * assert fails.
     */
    private List<Object> fetch(String uri) throws Exception {
        List<Object> heard = new ArrayList<>();
        new StreamMetadataTask(new StreamMetadataTask.Callback() {
            public void onResult(LoadResult result) {
                heard.add(result);
            }

            public void onError(String u, int code) {
                heard.add(u + " " + code);
            }
        }).execute(uri);
        host.waitFor(() -> heard.size() == 2, 10000);
        return heard;
    }

    @Test
    public void errorCodes() throws Exception {
        int closed;
        // Binding and then closing frees the port, so connecting to it is refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        String uri = "http://localhost:" + closed + "/";
        // A refused connection reports -1 before an empty result arrives.
        assertEquals(Arrays.asList(uri + " -1", LoadResult.empty()), fetch(uri));
        // A 200 answer whose body lacks seven fields reports -3.
        uri = fake(200, "<html><body>Server busy, try later</body></html>") + "stream";
        assertEquals(Arrays.asList(uri + " -3", LoadResult.empty()), fetch(uri));
    }

    @Test
    public void parsesSevenHtml() {
        // The fields come from the text between the body tags. The title is everything after the
        // sixth comma, so its own commas are kept.
        LoadResult r = LoadResult.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "3,1,7,100,2,128,Band - Song, live</body></html>\n");
        assertEquals(Arrays.asList(3, 1, 7, 100, 2, 128, "Band - Song, live"), Arrays.asList(r.currentListeners,
                r.streamStatus, r.peakListeners, r.maxListeners, r.uniqueListeners, r.bitrate, r.getSongTitle()));
        // An empty seventh field gives an empty title, not null.
        assertEquals("", LoadResult.parse("<body>0,0,0,0,0,0,</body>").getSongTitle());
        // Six fields, or a field that is not a number, make parse return null.
        assertNull(LoadResult.parse("<body>1,1,2,3,4,5</body>"));
        assertNull(LoadResult.parse("<body>1,1,two,3,4,5,t</body>"));
    }
}
