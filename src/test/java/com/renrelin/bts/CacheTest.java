/*
 * Exercises AudioCacheService, AudioCacheMap and FileDownloader against an HttpServer started
 * fresh for each test on a free loopback port. A Host delivers started-service intents and runs
 * the loopers, and record turns the cache's or downloader's broadcasts into short strings with the
 * server base stripped, so tests can compare whole event sequences. The hits counter and the
 * release latch are shared with the server handler: hits shows whether a repeated download reached
 * the network, and release lets /slow.ogg finish.
 */
package com.renrelin.bts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The audio cache service (issue #7): downloads from a loopback server, delete, save and load. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix of every extra name the services read and write in these tests.
     */
    private static final String X = "com.renrelin.bts.extra.";
    /**
     * Served as the body of every path; filled from a fixed seed so each run serves the same 20000
     * bytes.
     */
    private final byte[] data = new byte[20000];
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Kept closed so /slow.ogg stalls mid-body until the cancel step or stop counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Host host;

    /** Serves data as audio; /page.html as HTML; /slow.ogg stalls after 100 bytes until released;
     * /cut.ogg promises all of data but hangs up after 100 bytes; /missing.ogg is 404. */
    @Before
    public void serve() throws Exception {
        new Random(7).nextBytes(data);
        // Port 0 lets the system pick a free port, and base is built from the port it picked.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            String path = ex.getRequestURI().getPath();
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/ogg");
            // For /slow.ogg a length of 0 makes the response chunked, with no promised size; every
            // other path declares all 20000 bytes, which /cut.ogg then fails to send.
            ex.sendResponseHeaders(path.equals("/missing.ogg") ? 404 : 200, path.equals("/slow.ogg") ? 0 : data.length);
            if (path.equals("/slow.ogg") || path.equals("/cut.ogg")) {
                ex.getResponseBody().write(data, 0, 100);
                // Flushing the first 100 bytes lets the client see the download begin before the
                // stall or the hang-up.
                ex.getResponseBody().flush();
                if (path.equals("/cut.ogg")) {
                    ex.close();
                    return;
                }
                try {
                    // On timeout the handler goes on and sends the rest anyway.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return;
                }
            }
            // /slow.ogg resumes at byte 100, so its whole body still equals data; other paths send
            // everything from byte 0.
            ex.getResponseBody().write(data, path.equals("/slow.ogg") ? 100 : 0, data.length - (path.equals("/slow.ogg") ? 100 : 0));
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new Host();
    }

    @After
    public void stop() {
        // Frees a handler still waiting on /slow.ogg before the server is stopped.
        release.countDown();
        server.stop(0);
    }

    /** Records the broadcasts of these actions: "uri STATUS" for status changes, else "ACTION uri|message". */
    private List<String> record(String prefix, String... actions) {
        List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(prefix + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // A status broadcast becomes "FILE STATUS"; any other becomes its action without
                // the prefix plus the error message, or FROM_URI when there is none, so DOWNLOADED
                // for base/tone.ogg is recorded as "DOWNLOADED /tone.ogg".
                String status = i.getStringExtra(X + "STATUS"), message = i.getStringExtra(X + "ERROR_MESSAGE");
                seen.add((status != null ? i.getStringExtra(X + "FILE") + " " + status : i.getAction().replace(prefix, "")
                        + " " + (message != null ? message : i.getStringExtra(X + "FROM_URI"))).replace(base, ""));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        return seen;
    }

    private void start(String action, String uri) {
        // Every start carries FILENAME saved.dat; the SAVE_CACHE step writes that file, which load
        // reads back.
        host.app.startService(new Intent("com.renrelin.bts.AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", uri).putExtra(X + "FILENAME", "saved.dat"));
    }

    @Test
    public void downloadsCancelsDeletesSavesAndLoadsThroughTheService() throws Exception {
        // Setting up the activity binds the cache service, and settling lets it load its default
        // cache file.
        Robolectric.buildActivity(Audio249363.class).setup();
        host.settle();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertEquals("Audio249363_cache.dat", cache.loadedFileName);
        assertTrue("NetworkPolicy needs an up non-loopback interface", NetworkPolicy.isAllowed());
        List<String> seen = record("com.renrelin.bts.AudioCache.broadcast.", "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED");
        String tone = base + "/tone.ogg", page = base + "/page.html", slow = base + "/slow.ogg";

        start("DOWNLOAD", tone);
        assertTrue(host.waitFor(() -> seen.contains("DOWNLOADED /tone.ogg"), 10000));
        // A first download goes QUEUED, DOWNLOADING, DOWNLOADED, with each status broadcast
        // followed by its plain broadcast in this order.
        assertEquals(List.of("/tone.ogg QUEUED", "/tone.ogg DOWNLOADING", "DOWNLOADING /tone.ogg", "/tone.ogg DOWNLOADED",
                "DOWNLOADED /tone.ogg"), seen);
        File file = new File(cache.getFilePath(tone));
        assertEquals(cache.generateFilePath(tone), file.getPath());
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        assertTrue(cache.getItem(tone).cached);
        seen.clear();
        start("DOWNLOAD", tone);
        assertTrue(host.waitFor(() -> seen.contains("ALREADY_IN_CACHE /tone.ogg"), 10000));
        assertEquals(List.of("/tone.ogg READY", "ALREADY_IN_CACHE /tone.ogg"), seen);
        // The second DOWNLOAD of a cached file only reports READY and ALREADY_IN_CACHE, and hits
        // stays 1, so the server was not asked again.
        assertEquals(1, hits.get());

        seen.clear();
        // An HTML answer is refused by its content type; the ERROR broadcast names the uri in FILE
        // and no file is left behind.
        cache.downloadAudio(page, false, false);
        assertTrue(host.waitFor(() -> seen.contains("/page.html ERROR"), 10000));
        Intent error = shadowOf(host.app).getBroadcastIntents().stream()
                .filter(i -> i.getAction().equals("com.renrelin.bts.AudioCache.broadcast.ERROR")).findFirst().get();
        assertEquals(page, error.getStringExtra(X + "FILE"));
        assertEquals("java.io.IOException: Unacceptable content type: text/html; charset=utf-8",
                error.getStringExtra(X + "ERROR_MESSAGE"));
        assertFalse(new File(cache.getFilePath(page)).exists());
        seen.clear();
        cache.downloadAudio(slow, false, false);
        // Waits until /slow.ogg is held after its first 100 bytes, so the CANCEL arrives while the
        // download is running.
        assertTrue(host.waitFor(() -> cache.getStatus(slow) == CacheItem.Status.DOWNLOADING, 10000));
        host.app.startService(new Intent("com.renrelin.bts.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(X + "FROM_URI", slow));
        // deliver hands the CANCEL to the downloader now, without idling the looper the download
        // runs on.
        host.deliver();
        // Only after the cancel is the server released, and the status must still end CANCELLED
        // with no file.
        release.countDown();
        assertTrue(host.waitFor(() -> cache.getStatus(slow) == CacheItem.Status.CANCELLED, 10000));
        assertFalse(new File(cache.getFilePath(slow)).exists());

        seen.clear();
        start("DELETE", tone);
        assertTrue(host.waitFor(() -> seen.contains("DELETED /tone.ogg"), 10000));
        assertEquals(List.of("/tone.ogg READY", "DELETED /tone.ogg"), seen);
        assertFalse(file.exists());
        // DELETE removes the file but keeps the entry: the item is no longer cached yet still has
        // a file path.
        assertTrue(cache.contains(tone) && !cache.getItem(tone).cached && cache.hasFile(tone));

        start("SAVE_CACHE", null);
        // SAVE_CACHE has no uri, so its SAVED broadcast is recorded with null.
        assertTrue(host.waitFor(() -> seen.contains("SAVED null"), 10000));
        AudioCacheService other = load("saved.dat");
        // A second service loading saved.dat must agree on status and path for all three uris, the
        // failed and cancelled ones included.
        for (String uri : new String[] {tone, page, slow}) {
            assertEquals(cache.getStatus(uri), other.getStatus(uri));
            assertEquals(cache.getFilePath(uri), other.getFilePath(uri));
        }
        // The position is set on the loaded copy only; the last load shows it reaches saved.dat
        // once that copy is destroyed and settled.
        other.setPosition(tone, 1234);
        // A delete still running when the service is destroyed ends quietly.
        Files.write(file.toPath(), data);
        assertTrue(other.deleteAudio(tone));
        other.onDestroy();
        host.settle();
        assertFalse(file.exists());
        assertEquals(1234, load("saved.dat").getItem(tone).position);
    }

    private AudioCacheService load(String name) throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.loadCache(name);
        // Loading runs in the background, so the service is returned only once loadedFileName
        // names the file.
        assertTrue(host.waitFor(() -> name.equals(service.loadedFileName), 10000));
        return service;
    }

    @Test
    public void mapAddsUnknownKeysOnSetAndTellsTheListener() {
        AudioCacheMap map = new AudioCacheMap();
        List<String> heard = new ArrayList<>();
        map.setListener((file, status) -> heard.add(file + " " + status));
        // An unknown key reads as NONE with an empty path and counts as neither contained nor
        // having a file.
        assertEquals(CacheItem.Status.NONE, map.getStatus("a"));
        assertEquals("", map.getFilePath("a"));
        assertFalse(map.contains("a") || map.hasFile("a"));
        map.setStatus("a", CacheItem.Status.QUEUED);
        map.setStatusAt("b", 3, CacheItem.Status.ERROR);
        map.setPosition("c", 500);
        // setStatus, setStatusAt and setPosition each add their key, but only the two status
        // changes reach the listener.
        assertEquals(List.of("a QUEUED", "b ERROR"), heard);
        assertTrue(map.contains("a") && map.contains("c") && !map.hasFile("a"));
        assertEquals(3, map.getItem("b").attempts);
        assertEquals(500, map.getItem("c").position);

        String uri = "http://127.0.0.1/x/tone.ogg", path = map.generateFilePath(uri);
        // A generated path lies in the cache directory, keeps the .ogg extension, is the same on
        // every call for a uri, and differs for another uri with the same file name.
        assertTrue(path.startsWith(map.getCachePath() + "/") && path.endsWith(".ogg"));
        assertEquals(path, map.generateFilePath(uri));
        assertNotEquals(path, map.generateFilePath("http://127.0.0.1/y/tone.ogg"));
        map.setFilePath(uri, path);
        assertTrue(map.hasFile(uri));
        // getFileName maps a stored path back to its uri, and an unknown path gives an empty
        // string.
        assertEquals(uri, map.getFileName(path));
        assertEquals("", map.getFileName(map.getCachePath() + "/other.ogg"));

        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // The parcel must be rewound to 0 before CREATOR can read back what was written.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        assertEquals(CacheItem.Status.ERROR, copy.getStatus("b"));
        assertEquals(500, copy.getItem("c").position);
        assertEquals(uri, copy.getFileName(path));
    }

    @Test
    public void downloaderReportsErrorsAndLeavesNoFile() throws Exception {
        // A 404 fails before any DOWNLOADING broadcast, while /cut.ogg starts and then fails with
        // 100 of its declared 20000 bytes.
        assertEquals(List.of("ERROR java.io.IOException: HTTP 404 Not Found"), fetch("/missing.ogg"));
        assertEquals(List.of("DOWNLOADING /cut.ogg", "ERROR Incomplete download: 100 of 20000 bytes"), fetch("/cut.ogg"));
    }

    /** Downloads a path with the downloader alone; returns its broadcasts once it ended, leaving no file. */
    private List<String> fetch(String path) throws Exception {
        List<String> seen = record("com.renrelin.bts.FileDownloader.broadcast.", "DOWNLOADING", "DOWNLOADED", "ERROR");
        // Each call uses a new temp directory, so an empty listing shows the downloader removed
        // its partial a.ogg.
        File dir = Files.createTempDirectory("cache").toFile();
        host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(X + "FROM_URI", base + path)
                .putExtra(X + "TO_PATH", dir + "/a.ogg"));
        // The first broadcast that is not DOWNLOADING ends the download either way.
        assertTrue(host.waitFor(() -> seen.stream().anyMatch(s -> !s.startsWith("DOWNLOADING")), 10000));
        assertEquals(0, dir.list().length);
        return seen;
    }
}
