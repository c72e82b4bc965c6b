/*
 * Drives Audio249363 and AudioService under Robolectric, where Host's media decoder reports every
 * source as 3000 ms long. Activity tests set up the activity, click rows, buttons and menu items
 * and read the views; service tests build a Playlist directly and send PLAY and PAUSE intents with
 * a track index. Each helper that acts ends with host.settle, so service intents and broadcasts
 * are handled before the next assertion, and advance also moves the main looper's clock so
 * playback time passes.
 */
package com.renrelin.bts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The player: the activity's controls, then the service's rules (advance, resume, errors). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final Host host = new Host();
    /**
     * The same instance Host answers the activity's binds with, so the tests read the service the
     * activity controls.
     */
    private final AudioService service = host.service(AudioService.class);
    private Audio249363 activity;

    @Test
    public void playsTheListFromTheControls() throws Exception {
        start();
        row(0).performClick();
        host.settle();
        assertEquals("Bundled tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // The decoder's 3000 ms is shown as 0:03.
        assertEquals("0:03", text(R.id.time_total));
        advance(1200);
        // 1200 ms shows as 0:01, since partial seconds are dropped.
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        advance(600);
        assertEquals("the elapsed time blinks", View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        // Resuming keeps the position, so at least the 1200 ms played before the pause.
        assertTrue("resumed", service.isPlaying() && service.getCurrentPosition() >= 1200);

        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Calls the listener as if the user dragged the bar to 2000, with fromUser true.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.settle();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.next);
        assertEquals("Downloaded tone", text(R.id.track_title));
        // Share sends the current title and its uri as EXTRA_TEXT of the next started activity.
        activity.onOptionsItemSelected(menu().findItem(R.id.share));
        assertEquals("Listening to Downloaded tone http://localhost:8000/tone.ogg",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        activity.onOptionsItemSelected(menu().findItem(R.id.stop));
        host.settle();
        // Stop clears the title and returns the bar and elapsed time to zero.
        assertEquals("", text(R.id.track_title));
        assertEquals(0, bar.getProgress());
        assertEquals("0:00", text(R.id.time_current));
    }

    /** The buttons cycle the modes with toasts; the menu shows and sets them; a restart keeps them. */
    @Test
    public void modesToggleAndSurviveARestart() throws Exception {
        ActivityController<Audio249363> controller = start();
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        // Each click moves repeat to its next mode, and the third returns it to off.
        for (String toast : toasts) {
            click(R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        activity.onOptionsItemSelected(menu().findItem(R.id.repeat_mode_single));
        // The menu item sets ONE_TRACK on the service directly, not through the indicator.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        controller.pause().stop().destroy();
        start();
        MenuBuilder menu = menu();
        // The new activity's menu checks the modes set before the restart.
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    /** A stop before the services connect still unbinds them, and the next start binds again. */
    @Test
    public void aStopBeforeTheServicesConnectUnbindsThem() throws Exception {
        ActivityController<Audio249363> controller = Robolectric.buildActivity(Audio249363.class).create().start().stop();
        // Starting and stopping before any settle leaves no bound connections.
        assertEquals(List.of(), shadowOf(host.app).getBoundServiceConnections());
        activity = controller.start().resume().visible().get();
        host.settle();
        // After settling, both the player and the cache service are bound.
        assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());
        row(0).performClick();
        host.settle();
        assertTrue(service.isPlaying());
    }

    @Test
    public void aFailingSourceShowsItsErrorAndStops() throws Exception {
        start();
        // The exception is tied to the uri of row 1, so only that track fails to load.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/tone.ogg"), new IOException());
        row(1).performClick();
        host.settle();
        assertEquals("Unable to play Downloaded tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertTrue(service.isStopped());
    }

    /** OFF stops after the last track, ONE_TRACK repeats, ALL_TRACKS wraps, SHUFFLE follows its order. */
    @Test
    public void aFinishedTrackAdvancesByTheModes() throws Exception {
        Playlist list = playlist("tone.ogg", "tone.ogg", "tone.ogg");
        send(service.getPlayAction(), 1);
        // With repeat off, starting at track 1 plays track 2 next, then stops after it.
        assertEquals(Arrays.asList(2, -1), finishTracks(2));
        assertTrue(service.isStopped());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 1);
        // ONE_TRACK keeps index 1 twice; ALL_TRACKS from 1 goes to 2 and then wraps to 0.
        assertEquals(Arrays.asList(1, 1), finishTracks(2));
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(Arrays.asList(2, 0), finishTracks(2));

        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        list.setCurrentIndex(-1);
        // With no current track, index -1 starts at the first entry of shuffleOrder, which is 2.
        send(service.getPlayAction(), -1);
        assertEquals("no current track: the first in play order", 2, list.getCurrentIndex());
        // Each end follows the order 2, 0, 1 and, under ALL_TRACKS still set, wraps back to 2.
        assertEquals(Arrays.asList(0, 1, 2), finishTracks(3));
    }

    @Test
    public void playResumesThePausedTrackUnlessToldToRestart() throws Exception {
        playlist("tone.ogg", "tone.ogg");
        send(service.getPlayAction(), 0);
        advance(1000);
        send(service.getPauseAction(), 0);
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying() && service.getCurrentPosition() >= 1000);

        send(service.getPauseAction(), 0);
        service.startPosition = 500;
        service.setResumeOnStart(false);
        // With resume off, PLAY restarts from startPosition 500, below the 1000 already played.
        send(service.getPlayAction(), 0);
        assertTrue("restarted at startPosition", service.getCurrentPosition() < 1000);
        advance(1000);
        send(service.getPauseAction(), 0);
        send(service.getPlayAction(), 0);
        // 500 plus 1000 more played gives at least 1500, so this PLAY resumed.
        assertTrue("the restart held for one PLAY", service.getCurrentPosition() >= 1500);
        send(service.getPauseAction(), 0);
        // A PLAY for another index starts that track from the beginning.
        send(service.getPlayAction(), 1);
        assertEquals("another track starts", 1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.getCurrentPosition() < 1000);
    }

    /** A missing asset and a decoder error both stop the player, then broadcast ERROR. */
    @Test
    public void errorsStopThenBroadcast() throws Exception {
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.renrelin.bts.broadcast.ERROR");
        filter.addAction("com.renrelin.bts.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("com.renrelin.bts.extra.STATE");
                // Records the STATE extra of a state change, or the ERROR_MESSAGE of an error.
                heard.add(state != null ? state : intent.getStringExtra("com.renrelin.bts.extra.ERROR_MESSAGE"));
            }
        }, filter);
        playlist("missing.ogg", "tone.ogg");
        send(service.getPlayAction(), 0);
        // The missing source stops the player first, and the error follows with the item's title.
        assertEquals(Arrays.asList("Stopped", "Unable to play track 0"), heard);

        heard.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
            // Each source now fails 1000 ms in, so after 1500 ms track 1 has been prepared and
            // played before the error stops it.
            info.scheduleErrorAtOffset(1000, 1, 0);
            return info;
        });
        send(service.getPlayAction(), 1);
        advance(1500);
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped", "Unable to play track 1"), heard);
    }

    private ActivityController<Audio249363> start() throws Exception {
        ActivityController<Audio249363> controller = Robolectric.buildActivity(Audio249363.class).setup();
        activity = controller.get();
        host.settle();
        return controller;
    }

    private Playlist playlist(String... uris) {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.path = "test";
        builder.items = new ArrayList<>();
        for (String uri : uris) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = uri;
            // Titles follow the position, "track 0", "track 1", and the error messages repeat
            // them.
            item.title = "track " + builder.items.size();
            builder.items.add(item.build());
        }
        Playlist list = builder.build();
        service.setPlaylist(list);
        return list;
    }

    private void send(String action, int index) throws Exception {
        host.app.startService(new Intent(action, null, host.app, AudioService.class)
                .putExtra("com.renrelin.bts.extra.TRACK_INDEX", index));
        host.settle();
    }

    /** Lets count tracks play to their end; the index after each, or -1 once stopped. */
    private List<Integer> finishTracks(int count) throws Exception {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Advances by what is left of the 3000 ms track; a negative position counts as 0.
            advance(3000 - Math.max(service.getCurrentPosition(), 0));
            indexes.add(service.isStopped() ? -1 : service.getPlaylist().getCurrentIndex());
        }
        return indexes;
    }

    private void advance(int ms) throws Exception {
        // Runs the main looper's work scheduled within ms of fake time, then settle lets services
        // and the other loopers catch up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.settle();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private View row(int position) {
        // getChildAt counts laid-out children, so position only reaches rows that are on screen.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private MenuBuilder menu() {
        // A fresh menu on each call, so the checks read what onPrepareOptionsMenu sets at that
        // moment.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }
}
