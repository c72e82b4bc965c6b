/*
 * Drives the playlist screen and its background manager under Robolectric, and checks them through
 * the rows on screen and the broadcasts the manager sends. Each test starts the activity with
 * start(), which clears earlier broadcasts. heard() then turns each broadcast into an "ACTION
 * STATUS" string and clears them again, so each assertion sees only what was sent since the
 * previous read. The saved playlist file under the app's files directory and the manager's static
 * current playlist carry over between steps, which is why setUp resets the playlist. tracks()
 * builds the expected rows from string arrays, and rows() reads the laid-out list to compare
 * against them.
 */
package com.renrelin.bts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist: shown, loaded, expanded, saved and refreshed, through the activity and the manager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix of the manager's intent actions: requests add "action." and a name, and broadcasts
     * add "broadcast." and a name.
     */
    private static final String P = "com.renrelin.bts.Audio249363.PlaylistManager.";
    /**
     * Prefix of the manager's extra keys, such as FILENAME on requests and STATUS on broadcasts.
     */
    private static final String X = "com.renrelin.bts.PlaylistManager.extra.";
    private Host host;
    private File file;

    @Before
    public void setUp() {
        host = new Host();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // a phone, used by touch
        Audio249363_PlaylistManager.setCurrentPlaylist(null); // static: it outlives a test
        // The same name the manager() intents pass as FILENAME, so the tests can write, break and
        // check the file the manager reads and writes.
        file = new File(host.app.getFilesDir(), "Audio249363_playlist.json");
    }

    @Test
    public void firstStartExpandsAndSavesNextStartLoadsAndScrollsBack() throws Exception {
        // With no file yet, the manager reports NOT_FOUND, then expands the list, then saves it,
        // in that order.
        ActivityController<Audio249363> c = start();
        assertEquals(tracks(), rows(c.get()));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"),
                heard());
        assertTrue(file.exists());

        RecyclerView list = c.get().findViewById(R.id.recycler);
        list.getChildAt(0).performClick(); // plays the first track: it becomes current
        list.scrollToPosition(2);
        host.settle();
        assertEquals(1, first(c.get()));
        // Pausing stores the first fully visible row, the current track's index and the player
        // state in the activity's preferences.
        c.pause();
        assertEquals(1, c.get().getPreferences(0).getInt("listIndex", -1));
        assertEquals(0, c.get().getPreferences(0).getInt("currentTrack", -1));
        assertEquals("Playing", c.get().getPreferences(0).getString("playerState", null));
        // The activity is fully torn down, so the next start has only the file and the preferences
        // to go on.
        c.stop().destroy();
        host.settle();

        c = start();
        // This time the saved file is read instead of expanded, and the manager still saves once
        // after loading.
        assertEquals(Arrays.asList("PLAYLIST_LOADED null", "PLAYLIST_SAVED null"), heard());
        assertEquals(tracks(), rows(c.get()));
        // The stored first visible row, 1, is scrolled back to.
        assertEquals(1, first(c.get()));
        // Only row 0, the track clicked above, is in bold.
        assertEquals(Arrays.asList(true, false, false), bold(c.get())); // the current track
    }

    @Test
    public void staleOrBadFileIsNotShownAndTheListIsExpandedAgain() throws Exception {
        // 86,400,000 ms is one day, and adding 60,000 ms puts the timestamp one minute more than a
        // day in the past.
        long dayAndAMinute = 86400000L + 60000L;
        Files.write(file.toPath(), ("{\"timestamp\":" + (System.currentTimeMillis() - dayAndAMinute)
                + ",\"items\":[{\"title\":\"Old\",\"uri\":\"old.ogg\"}]}").getBytes("UTF-8"));
        ActivityController<Audio249363> c = start();
        // Only the first broadcast is checked; the stale file's "Old" row must not reach the
        // screen.
        assertEquals("PLAYLIST_NOT_LOADED STALE", heard().get(0));
        assertEquals(tracks(), rows(c.get()));
        c.pause().stop().destroy();
        host.settle();

        // A file cut off after its first key is not valid JSON, and the manager reports it as
        // ERROR_LOADING.
        Files.write(file.toPath(), "{\"timestamp\":".getBytes("UTF-8"));
        c = start();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"),
                heard());
        assertEquals(tracks(), rows(c.get()));
        // The rewritten file holds the expanded tracks again, among them one titled "Live tone".
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("\"title\":\"Live tone\""));
    }

    @Test
    public void refreshShowsTheSpinnerUntilTheListIsExpandedOrExpandingFails() throws Exception {
        ActivityController<Audio249363> c = start();
        // Drains the start-up broadcasts so that only the refresh's broadcasts are checked below.
        heard();
        MenuItem refresh = ((Toolbar) c.get().findViewById(android.support.v7.appcompat.R.id.action_bar))
                .getMenu().findItem(R.id.refresh);
        c.get().onOptionsItemSelected(refresh);
        // While the refresh runs, the menu item shows a progress bar in place of its icon, and the
        // bar is removed once the manager answers.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.settle();
        assertNull(refresh.getActionView());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), heard());

        c.get().onOptionsItemSelected(refresh);
        Audio249363_PlaylistManager.setCurrentPlaylist(null); // the manager gets no playlist to expand
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.settle();
        // With nothing to expand, the manager broadcasts ERROR with ERROR_EXPANDING and no save
        // follows; the rows on screen stay as they were.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), heard());
        assertNull(refresh.getActionView());
        assertEquals(tracks(), rows(c.get()));
    }

    @Test
    public void managerRefusesASaveWithNoPlaylistAndCancelsALoad() throws Exception {
        // A SAVE while the static playlist is null fails with ERROR_SAVING and writes no file.
        host.app.startService(manager("SAVE"));
        host.settle();
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), heard());
        assertFalse(file.exists());

        // CANCEL reaches the service while its LOAD of a fresh file waits on the worker thread.
        Files.write(file.toPath(), ("{\"timestamp\":" + System.currentTimeMillis() + "}").getBytes("UTF-8"));
        // An empty playlist is made current so the test can check that a cancelled load leaves it
        // in place.
        Playlist shown = new Playlist.Builder(host.app).build();
        Audio249363_PlaylistManager.setCurrentPlaylist(shown);
        Looper worker = null;
        // The manager's worker looper is found by its thread name; if several match, the last one
        // wins.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().contains("Audio249363_PlaylistManager")) {
                worker = looper;
            }
        }
        // Pausing that looper holds the LOAD on the worker, so the CANCEL arrives while the load
        // still waits.
        shadowOf(worker).pause();
        host.app.startService(manager("LOAD"));
        host.app.startService(manager("CANCEL"));
        host.settle();
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), heard());
        // The cancelled load leaves the current playlist as it was and records CANCELLED_LOADING
        // as the status.
        assertSame(shown, Audio249363_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio249363_PlaylistManager.getStatus(host.app));
    }

    private ActivityController<Audio249363> start() throws Exception {
        // Clears broadcasts first, so a heard() after a start reports only that start's
        // broadcasts.
        shadowOf(host.app).clearBroadcastIntents();
        // setup() takes the activity through create, start and resume, and host.settle() follows
        // before any check.
        ActivityController<Audio249363> c = Robolectric.buildActivity(Audio249363.class).setup();
        host.settle();
        return c;
    }

    private Intent manager(String action) {
        // For example, manager("LOAD") gives the action P + "action.LOAD", aimed at the manager
        // service class and carrying the test's file name.
        return new Intent(P + "action." + action, null, host.app, Audio249363_PlaylistManager.class)
                .putExtra(X + "FILENAME", "Audio249363_playlist.json");
    }

    /** The manager's broadcasts since the last call, as "ACTION STATUS". */
    private List<String> heard() {
        List<String> heard = new ArrayList<>();
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            if (i.getAction().startsWith(P)) {
                // For example, a broadcast whose action is P + "broadcast.PLAYLIST_SAVED" and that
                // has no STATUS extra becomes "PLAYLIST_SAVED null".
                heard.add(i.getAction().substring(P.length() + "broadcast.".length()) + " " + i.getStringExtra(X + "STATUS"));
            }
        }
        shadowOf(host.app).clearBroadcastIntents();
        return heard;
    }

    private List<String> tracks() {
        String[] titles = host.app.getResources().getStringArray(R.array.Audio249363_track_titles);
        String[] descriptions = host.app.getResources().getStringArray(R.array.Audio249363_track_descriptions);
        List<String> tracks = new ArrayList<>();
        // Pairs titles and descriptions by index, so the descriptions array must have at least as
        // many entries as the titles array.
        for (int i = 0; i < titles.length; i++) {
            tracks.add(titles[i] + " / " + descriptions[i]);
        }
        return tracks;
    }

    /** The rows laid out (all of them: the list is short). */
    private static List<String> rows(Audio249363 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText() + " / "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.track_row_description)).getText());
        }
        return rows;
    }

    private static List<Boolean> bold(Audio249363 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<Boolean> bold = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            Typeface face = ((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getTypeface();
            // Compared by identity with the shared bold default typeface, so only a title set to
            // that exact instance counts as bold.
            bold.add(face == Typeface.defaultFromStyle(Typeface.BOLD));
        }
        return bold;
    }

    private static int first(Audio249363 activity) {
        // Returns -1 when no row is completely visible.
        return ((LinearLayoutManager) ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager())
                .findFirstCompletelyVisibleItemPosition();
    }
}
