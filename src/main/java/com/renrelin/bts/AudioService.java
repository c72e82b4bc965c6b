package com.renrelin.bts;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Clients bind it for the getters and drive
 * it with start intents (play, pause, stop, prev, next). Every change of state, track, position
 * or an error is broadcast with category DEFAULT.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.renrelin.bts.audio.action.";
    private static final String BROADCAST = "com.renrelin.bts.broadcast.";
    private static final String EXTRA = "com.renrelin.bts.extra.";

    /** Where the track started by the next PLAY begins, in ms. */
    public int startPosition;
    private boolean resumeOnStart = true;
    /** The position the track being prepared seeks to once it is ready. */
    private int pendingPosition;
    private MediaPlayer player;
    private Playlist playlist;
    private State state = State.Stopped;

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int current = playlist != null ? playlist.getCurrentIndex() : -1;
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", current));
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                startTrack(playlist.previous(), 0);
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                startTrack(playlist.next(Playlist.AdvanceReason.MANUAL), 0);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        player.release();
        player = null;
        super.onDestroy();
    }

    /**
     * Resumes the paused current track when it is the one asked for (unless setResumeOnStart(false)
     * came before), otherwise starts the track from startPosition. -1 (no current track) starts
     * the first track in play order; any other index outside the playlist is ignored.
     */
    private void play(int index) {
        boolean resume = resumeOnStart;
        resumeOnStart = true;
        if (playlist != null && index == -1) {
            index = playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        if (resume && state == State.Paused && playlist.isCurrent(index)) {
            player.start();
            setState(State.Playing);
        } else {
            startTrack(index, startPosition);
        }
    }

    /** Makes the track at index current and prepares it; it plays from position once prepared. */
    private void startTrack(int index, int position) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        pendingPosition = position;
        player.reset();
        try {
            if (item.isAsset()) {
                try (AssetFileDescriptor fd = getAssets().openFd(item.assetPath(playlist.folder))) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            fail(item);
            return;
        }
        setState(State.Preparing);
        Intent textChanged = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        textChanged.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        send(textChanged);
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        if (isPrepared()) {
            player.stop();
        }
        player.reset();
        setState(State.Stopped);
    }

    /** Stops (reset is valid in the error state too), then broadcasts ERROR naming the track. */
    private void fail(AudioItem item) {
        player.reset();
        setState(State.Stopped);
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, item.title));
        send(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (pendingPosition > 0) {
            mp.seekTo(pendingPosition);
        }
        mp.start();
        setState(State.Playing);
    }

    /** Moves on by the playlist's repeat and shuffle modes, or stops when it says so. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        int next = playlist != null ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1;
        if (next == -1) {
            stop();
        } else {
            startTrack(next, 0);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = getCurrentItem();
        fail(item != null ? item : AudioItem.empty());
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The playlist's playerState takes the service's state. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /** false makes the next PLAY restart the paused current track instead of resuming it. */
    public void setResumeOnStart(boolean resumeOnStart) {
        this.resumeOnStart = resumeOnStart;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    /** True when the current track is a live stream or a remote file. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && (item.type.isLiveStream() || item.isRemote());
    }

    /** The position in ms, or -1 when no track is prepared. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The length in ms, or -1 when no track is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** Seeks the prepared track and broadcasts POSITION_CHANGED; does nothing otherwise. */
    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", ms);
            send(intent);
        }
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /** The current track's title, or the "no track" text. */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return item != null ? item.title : getString(R.string.no_track);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }
}
