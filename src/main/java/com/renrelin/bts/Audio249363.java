/*
 * Shows a list of audio tracks, plays them through a bound AudioService and keeps each track's
 * cached-download state in step through a bound AudioCacheService. The list either comes straight
 * from four resource arrays or is loaded and expanded by the playlist manager service, whose
 * results arrive as broadcasts and replace the activity's playlist, which is then handed to the
 * player. onStart binds both services and registers three broadcast receivers, and onStop undoes
 * all of it, so service references, receivers and cached views are only live between those two
 * calls. Player state comes back through broadcasts plus a one-second progress poll that drives
 * the seek bar, play/pause buttons and blinking time. Context-menu actions set a track as a system
 * sound after a two-step permission flow, share it, open a track-info dialog, or start, cancel and
 * delete cached downloads.
 */
package com.renrelin.bts;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for its own player buttons and as the adapter's track-click and
 * context-menu callback, so list rows and control buttons all route into this one object.
 */
public class Audio249363 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean initialized = true;
    /**
     * Used by isParentReachable to decide whether up-navigation has a parent to reach.
     */
    private static AndromoActivity.ParentFinder parentLookup = new AndromoActivity.ParentFinder();

    private int toolbarColor;
    /**
     * Last text given to setStatusText, kept even when the title view is missing so that
     * onSaveInstanceState and the no_track comparisons in AudioServiceReceiver see it.
     */
    private String statusText;

    // Streaming playback
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart creates and registers it and onStop unregisters
     * and clears it, which also stops a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the bind request in onStart until onStop unbinds, whether or not the connection
     * has arrived yet.
     */
    private boolean cacheBound;
    /**
     * Set when the cache service connects; every use checks for null, and several actions fall
     * back to sending intents to the service instead.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The reconcile task started for each cache connection; onStop cancels it so its result is not
     * applied after the activity stops.
     */
    private CacheStateTask cacheTask;
    /**
     * Inflated once in onCreateDialog for dialog 2 and read by updateTrackInfoViews and
     * onSaveInstanceState to fill the dialog and capture its scroll position.
     */
    private View trackInfoView;

    // Track metadata
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info was asked for: set by context-menu group 6, read by onPrepareDialog for
     * dialog 3, cleared once the result dialog is shown or the fetch is cancelled, and kept across
     * recreation.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Read by isNewHtml to decide whether a live stream's metadata is fetched; volatile so a write
     * from any thread is seen by the main-thread read.
     */
    volatile String lastBad7HtmlUri;

    /**
     * True when the playlist is managed by the playlist manager service; then onStop saves it and
     * onRestart may reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the player exist; onServiceConnected and
     * showPlaylist each act on it and then clear it.
     */
    private boolean startPlaybackPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu exists; onCreateOptionsMenu replays
     * it and onSaveInstanceState keeps it.
     */
    private boolean refreshProgressVisible;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; only expandable playlists set
     * it.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up; updateTrackInfoViews does nothing when it is false,
     * and both dialog buttons clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's list; after onServiceConnected it may be the very object the player holds, so
     * changes to it then also change the player's list.
     */
    private Playlist playlist;
    private AudioCacheStore cacheHolder;

    // Player UI
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means the label resource has not been resolved yet; onCreate fills it for the share
     * fallback text.
     */
    int appNameRes = -1;
    /**
     * -1 means no sound request is waiting. The values 1, 2 and 3 stand for ringtone, notification
     * and alarm and double as permission request codes and context-menu group ids.
     */
    private int pendingRingtoneType = -1;
    /**
     * Track position waiting for a sound request; always set and cleared together with
     * pendingRingtoneType.
     */
    private int pendingTrackIndex = -1;
    private PodcastMode podcastMode = PodcastMode.STREAM;
    /**
     * One Toast is kept and reused so a new message replaces the one on screen rather than
     * queueing after it.
     */
    private Toast toast = null;
    /**
     * Starting tints, replaced by applyControlTint in onCreate and again when the toolbar swatch
     * arrives.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; serviceStarted
     * covers the gap between asking to bind and the connection arriving.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareItemVisible = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so the runnables posted to it run there even
     * when posted from a background callback.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;

    /**
     * Player binding: on connect it shares or adopts a playlist with the service, refreshes the
     * controls and runs any pending start of playback.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // A local binder, so the service object itself is obtained and its methods are called
            // directly in this process.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;

            // The seek bar, title and buttons can only show real values once the service is
            // present.
            updateSeekBar();

            // A player that is already paused shows the blinking time straight away instead of
            // waiting for the next state broadcast.
            if (audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A player with no list gets this one, starting from the beginning of the track
                // and without resuming a saved position.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                } else {
                    // When the player already holds an equal list, the activity and adapter adopt
                    // the player's object so current index and player state are shared instead of
                    // copied; a different list is left playing untouched.
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Runs only after the playlist hand-over above, so track 0 is resolved against the
                // list the player now holds.
                if (startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference, and onStop still
            // unbinds because serviceStarted stays true.
            serviceBound = false;
        }
    };
    /**
     * Cache binding: on connect it points the cache service at this activity's cache file and
     * starts the reconcile task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();

            AudioCacheService cache = audioCacheService;
            if ("Audio249363_cache.dat".length() > 0) {
                // A service with no file loaded loads this activity's file. One holding another
                // file saves that file first and records this name in pendingLoadFileName; one
                // already holding this file clears any pending name.
                if ((cache.loadedFileName == null) || (cache.loadedFileName.length() == 0)) {
                    cache.loadCache("Audio249363_cache.dat");
                } else {
                    if (!"Audio249363_cache.dat".equals(cache.loadedFileName)) {
                        cache.pendingLoadFileName = "Audio249363_cache.dat";
                        cache.saveCache(cache.loadedFileName);
                    } else {
                        cache.pendingLoadFileName = "";
                    }
                }
            }
            // Reconciles the list's cache entries with storage and the player, now that the cache
            // service is here.
            cacheTask = new CacheStateTask();
            cacheTask.activity = Audio249363.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheHolder = null;
        }
    };
    /**
     * The runnable flips the current-time view between visible and hidden on each call;
     * startBlinking and stopBlinking post and remove it through the timer's handler and running
     * flag.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Toggled after applying, so the next call shows the opposite state; a paused
                // player thus makes the time flash.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the player's position once a second and reposts itself only while the player is
     * playing, so the poll ends by itself on pause or stop, and also when onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the player has none yet, and the text shows 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item as the title followed by a parenthesised list of whichever
     * of album, year and genre are non-empty, plus the uri for remote items, wrapped in the
     * listening_to string. An item with title "Song", no album, year "1999" and genre "Rock" gives
     * "Song (1999, Rock)". Without a title only the uri is used.
     */
    private String describeTrack(AudioItem source) {
        String name = "";
        if (source != null) {
            if ((source.title != null) && (source.title.length() > 0)) {
                String album = source.album;
                String year = source.year;
                String genre = source.genre;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;

                name = source.title;

                // The comma separators are added only between parts that exist, so no leading or
                // trailing comma appears whichever of the three are missing.
                if (hasAlbum || hasYear || hasGenre) {
                    name += " (";
                    if (hasAlbum) {
                        name += album;
                        if (hasYear) {
                            name += ", ";
                            name += year;
                        }
                        if (hasGenre) {
                            name += ", ";
                            name += genre;
                        }
                    } else if (hasYear) {
                        name += year;
                        if (hasGenre) {
                            name += ", ";
                            name += genre;
                        }
                    } else if (hasGenre) {
                        name += genre;
                    }
                    name += ")";
                }

                // Remote items also get their uri after a space, so the shared text carries a link
                // to the stream.
                if (source.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += source.uri;
                }
            } else {
                name = "";
                if ((source.uri != null) && (source.uri.length() > 0)) {
                    name = source.uri;
                }
            }
        }

        return getString(R.string.listening_to, name);
    }

    /**
     * Records the request so that asynchronous permission callbacks can finish it, then checks
     * storage write access. When access is missing it shows a rationale dialog or asks directly,
     * using requestCode as the permission request code so onRequestPermissionsResult can map it
     * back; with access it sets the sound at once and clears the pending state.
     */
    private void setTrackAsSoundWithPermission(int requestCode, int trackIndex) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;

        // Any result but PERMISSION_GRANTED means storage write access is still needed.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // True when the user has refused before without blocking future prompts, so an
            // explanation is shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType still holds requestCode here, so the
                                        // permission result comes back under the same 1, 2 or 3
                                        // code.
                                        ActivityCompat.requestPermissions(Audio249363.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRingtoneType);
                                        break;

                                    // Declining, or any other button, drops the pending request so
                                    // a later permission result cannot act on it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 are the context-menu groups for ringtone, notification and alarm,
            // turned here into RingtoneManager types.
            switch (requestCode) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing on the maximum age it may
     * have. onCreate passes one day, or 0 while track info is showing or pending.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.renrelin.bts.Audio249363.PlaylistManager.action.LOAD",
                null, this, Audio249363_PlaylistManager.class
        );
        intent.putExtra(
                "com.renrelin.bts.PlaylistManager.extra.FILENAME",
                "Audio249363_playlist.json"
        );
        intent.putExtra(
                "com.renrelin.bts.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis
        );
        // The manager answers by broadcast, and PlaylistManagerReceiver then installs the loaded
        // list or, on PLAYLIST_NOT_LOADED, expands it again.
        startService(intent);
    }

    /**
     * Fills the fields read by updateTrackInfoViews. With stream info the title gets the current
     * song after a blank line and the shoutcast text lists status, listeners, peak, maximum and
     * bitrate on separate lines; without it only the item's title is kept and the shoutcast
     * section is empty. For "Radio X" playing "Track A" the title becomes "Radio X", two line
     * separators, then "Track A".
     */
    private void setTrackInfo(AudioItem item, LoadResult info) {
        // Compared by reference, so the result returned by LoadResult.empty() counts as no info.
        if (info != null && info != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(info.streamStatus != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // These three are always cleared, so their dialog sections stay hidden for every track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state first so that cancelling the progress dialog later finds no task. The
     * rest is posted to the main thread because fetch callbacks may call in from elsewhere; the
     * fields and showingTrackInfo must be set before showDialog(2), since onPrepareDialog fills
     * the views from them and skips the fill when the flag is false.
     */
    private void showTrackInfoDialog(final AudioItem item, final LoadResult info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Drops the progress dialog completely, so the next showDialog(3) builds a
                    // fresh one.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps whichever drawable is already set; the other modes
     * reset the drawable and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and the player's list, shuffling each when turning
     * shuffle on, then updates the indicator, stores the mode and shows the message if one is
     * given. Stored mode is what getShuffleMode reads back later.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When both references are the same object, playlist.shuffle() has already run and
                // the size check passes, so its own order is copied instead of shuffling twice. A
                // player list of 10 items with an activity order of 8 entries is shuffled on its
                // own.
                boolean orderCopied;
                if (playlist != null) {
                    // Reuse the activity's shuffle order when it fits the service playlist
                    if (playlist.shuffleOrder != null
                            && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                            || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        orderCopied = true;
                    } else {
                        orderCopied = false;
                    }
                } else {
                    orderCopied = false;
                }
                if (!orderCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.renrelin.bts.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode called right afterwards, such as
                // by onPrepareOptionsMenu or the next click, sees the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            toastMessage(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; the other modes use the plain repeat
     * drawable, tinted active for ALL_TRACKS and inactive for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the player and the activity's list, redraws the indicator and stores it
     * under REPEAT_MODE for getRepeatMode; commit makes the stored value readable at once.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.renrelin.bts.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            toastMessage(message);
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by the button value; the cancel
     * listener covers back presses and outside touches, which press no button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveHandler, DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveHandler)
                .setNegativeButton(android.R.string.cancel, positiveHandler)
                .setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * Pause is shown only when the player is playing this activity's list; otherwise play is
     * shown, so exactly one of the two buttons is visible. Button references are looked up once
     * and then kept.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and the cached file exists
     * on disk. This touches the file system and is called from CacheStateTask's background thread.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * A null uri is never new. Otherwise the uri is new when it differs from lastBad7HtmlUri.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBad7HtmlUri);
    }

    /**
     * Records the request, then offers to open the system screen where the user can grant this app
     * permission to change system settings; onActivityResult under request code 50 picks the
     * request back up.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package uri selects this app's entry on the settings screen.
                                intent.setData(Uri.parse("package:com.renrelin.bts"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded or expanded list to the player while keeping the player on its
     * current track. If the activity's old list differs from the player's list, the new list is
     * accepted only when it is the same list as the player's; otherwise the method returns and the
     * player keeps its own. The current track's index is then looked up in the new list and set as
     * current.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                boolean unchanged;
                // The same object, or equal field by field, means the player already plays the
                // activity's list and no index search is needed.
                if (playlist == servicePlaylist) {
                    unchanged = true;
                } else if (playlist != null) {
                    unchanged = ObjectUtils.equal(servicePlaylist.ownerClassName, playlist.ownerClassName)
                            && ObjectUtils.equal(servicePlaylist.path, playlist.path)
                            && ObjectUtils.equal(servicePlaylist.expandMode, playlist.expandMode)
                            && ObjectUtils.equal(servicePlaylist.folder, playlist.folder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode)
                            && ObjectUtils.equal(servicePlaylist.timestamp, playlist.timestamp)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.title, playlist.title)
                            && ObjectUtils.equal(servicePlaylist.items, playlist.items)
                            && ObjectUtils.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder);
                } else {
                    unchanged = false;
                }
                if (!unchanged) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The player's own index is trusted only if the item there is the item it is
                    // playing; otherwise the new list is searched, first by item equality and then
                    // by uri ignoring case. A playing "a.mp3" that moved from position 3 to 5 and
                    // no longer compares equal is found at 5 by uri.
                    if (index == -1 || !AudioItem.sameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Find the service's current track in the new playlist, first by item, then by uri
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = -1;
                            if (newPlaylist.items != null && item != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (item.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = item.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the player's state into the new list so that saveListPosition stores it.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the player had no list at all, in which case the new list is
            // simply installed.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty and null messages are ignored; the reused toast's text is replaced and shown again.
     */
    private void toastMessage(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means derive the tint from the toolbar theme's primary text color; any other
     * value is used directly. The inactive tint comes from the theme's secondary text color,
     * checked against the active one, and falls back to the active tint when the theme has none.
     * Transport controls and times get the active tint and the shuffle and repeat indicators the
     * inactive one until their update methods retint them.
     */
    private void applyControlTint(int color) {
        if (color == -1) {
            // With color -1 and no toolbar theme, activeTint keeps its previous value.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
        } else {
            activeTint = color;
        }
        inactiveTint = activeTint;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeId), activeTint);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeTint);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeTint);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeTint);
        }
    }

    /**
     * Needs mounted external storage and a valid track. It refuses live streams, and refuses
     * ringtones on devices without telephony, then starts SetRingtoneService with the item, the
     * playlist folder and the RingtoneManager type. Each refusal is reported by a long toast
     * naming the reason.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track;
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                } else {
                    track = null;
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.renrelin.bts.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.renrelin.bts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.renrelin.bts.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes the index current in the activity's list, then, if the player is present and the
     * adapter's list has an item there, installs the activity's list in the player and sends a
     * play intent carrying the index. When the player is absent nothing plays and nothing is
     * bound.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter's list, which after onServiceConnected may be the
        // player's object rather than the activity's.
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeOnStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renrelin.bts.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view makes the next updateSeekBar look the view up again and set
            // the player's now-playing text.
            trackTitleView = null;
            // With no binding yet, one is made, and serviceStarted blocks a second bind from
            // onStart before the connection arrives.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, and every caller in this class passes one of those three.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * The text is stored even when the view cannot be found, so it survives to
     * onSaveInstanceState; the view is looked up lazily and kept.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Gives the manager a list that names the path, modes and owning class but has no items, then
     * sends EXPAND with the resource array ids to fill it. The list is passed through the
     * manager's static setCurrentPlaylist, so that call must come before the service starts. The
     * result arrives as PLAYLIST_EXPANDED, and the manager is told to save it afterwards; the
     * spinner shown here is hidden by that broadcast or by ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renrelin.bts.Audio249363.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio249363_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio249363/playlist_730190_548695_249363";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio249363_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.renrelin.bts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio249363_track_files);
        intent.putExtra("com.renrelin.bts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio249363_track_titles);
        intent.putExtra("com.renrelin.bts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio249363_track_descriptions);
        intent.putExtra("com.renrelin.bts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio249363_track_types);
        intent.putExtra("com.renrelin.bts.PlaylistManager.extra.FILENAME", "Audio249363_playlist.json");
        intent.putExtra("com.renrelin.bts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its list, restores the
     * scroll position saved by saveListPosition, and then acts on a pending playback request.
     */
    private void showPlaylist() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (startPlaybackPending && playlist != null && audioService != null) {
                boolean same = playlist.isSame(audioService.getPlaylist());
                // Reads as stopped, or paused on a different list; a player paused on this same
                // list is left paused.
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrackAt(0);
                }
                startPlaybackPending = false;
            }
        }
    }

    /**
     * The stored value wins and defaults to OFF when absent, so the fallbacks below run only if no
     * preferences object is returned. valueOf throws if the stored name is not a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.renrelin.bts.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same rule as getRepeatMode: the stored PLAYLIST_MODE name, defaulting to SEQUENTIAL, and
     * valueOf throws on an unknown name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.renrelin.bts.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, the player state and the current track in the activity's
     * own preferences, separate from the mode preferences. When no row is fully visible the
     * position returned is -1 and 0 is stored instead.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the player is bound and plays a list equal to the activity's; every control
     * that talks to the player about "this" list checks it first.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Before API 23 this permission is granted at install, so the check only matters on newer
     * systems.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Removes the next pending tick and makes the time visible so it is not left hidden mid-blink.
     * With no current-time view it does nothing and the timer stays marked running.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
            blinkTimer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager is treated as a phone.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts a progress bar in place of the refresh icon; if the menu is not built yet the request
     * is remembered and onCreateOptionsMenu replays it.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new ProgressBar(this));
            refreshProgressVisible = false;
        } else {
            refreshProgressVisible = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshProgressVisible = false;
    }

    /**
     * Used when playback stops, so the bar and the time both return to the start.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the seek bar up again, since onStop clears the field. The bar is enabled only
     * while the player plays this list; once the player is prepared it gets the duration as its
     * maximum, the current position and total time, and the one-second poll starts if playing. The
     * listener forwards user drags to the player only while this list is playing, but always
     * updates the time text.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 means the player does not know it, for example for a live
                    // stream, and the total shows 0:00.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The list is passed through the manager's static field before the service is started, so the
     * SAVE action finds it there; PLAYLIST_SAVED is ignored by PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renrelin.bts.Audio249363.PlaylistManager.action.SAVE", null, this,
                Audio249363_PlaylistManager.class);
        intent.putExtra("com.renrelin.bts.PlaylistManager.extra.FILENAME", "Audio249363_playlist.json");
        Audio249363_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The running flag stops a second post while blinking is already under way; the first toggle
     * comes after one interval.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * Both indicators follow the stored modes rather than the list's, since the stored values win
     * in getShuffleMode and getRepeatMode.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * A negative index, meaning no valid row, is ignored.
     */
    @Override
    public final void onClickTrackItem(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the track position, which is
     * how onContextItemSelected decodes them. Ringtone needs a phone; notification, alarm and
     * share depend on their flags; track info is offered only for a non-null item.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio249363_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentLookup.canReach(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. The grant is judged by
     * canWriteSettings rather than resultCode; with it, the stored request continues to the
     * storage-permission step, and without it the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setTrackAsSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the current index with player type 0 after installing this list; pause and stop
     * go straight to the player. Previous and next go through the player only when it plays this
     * list, and otherwise just move the list's current index and redraw. Repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The list is installed before the intent so the track index refers to this
                    // list's positions; with no list, index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.renrelin.bts.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.renrelin.bts.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track position and the group id the action, as set up by
     * onCreateTrackContextMenu and the adapter. Groups 1 to 3 first need permission to change
     * system settings and then storage access; 4 shares; 6 opens track info; 11 and 12 download,
     * with and without autoplay; 13 cancels a running download; 14 and 15 play; 16 and 17 pause
     * and stop the current track; 18 rewinds it; 19 deletes the cached copy.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // The write-settings check comes first; only once it passes does the
                        // storage-permission step run, and the outer break ends the switch either
                        // way.
                        if (canWriteSettings()) {
                            setTrackAsSoundWithPermission(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsSoundWithPermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsSoundWithPermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                String description = describeTrack(track);
                                // Falls back to the app's label when the description is empty.
                                String text = description.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getLabel(this, appNameRes))
                                        : description;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            pendingTrackInfoItem = track;
                            // Showing dialog 3 runs onPrepareDialog, which starts the metadata
                            // fetch for pendingTrackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Case 11 passes true where the intent path sets AUTOPLAY true,
                                // and case 12 passes false in both, so a bound and an unbound
                                // cache service get the same request.
                                audioCacheService.downloadAudio(track.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.renrelin.bts.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renrelin.bts.extra.FROM_URI", track.uri);
                                intent.putExtra("com.renrelin.bts.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(track.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.renrelin.bts.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renrelin.bts.extra.FROM_URI", track.uri);
                            intent.putExtra("com.renrelin.bts.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            AudioCacheService service = audioCacheService;
                            String uri = track.uri;
                            if (service.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.Status state = service.cache.getStatus(uri);
                                // Only a download in progress is cancelled; the cancel intent goes
                                // to FileDownloader through the cache service's context.
                                if (state == CacheItem.Status.DOWNLOADING) {
                                    Intent intent = new Intent("com.renrelin.bts.FileDownloader.action.CANCEL", null,
                                            service.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.renrelin.bts.extra.FROM_URI", uri);
                                    service.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 14:
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // For the playing track the player seeks to 0 as well; for any other track
                        // only its saved cache position is reset. The list is redrawn only when
                        // something changed.
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setResumeOnStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getItemUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getItemUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteAudio(track.uri);
                                break;
                            }
                            Intent intent = new Intent("com.renrelin.bts.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renrelin.bts.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: controls are inflated and wired first, then the list view is set up,
        // saved state is restored, the playlist source is chosen, and the tint is applied last
        // over the inflated controls.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio249363_activity_title);
        // The controls stub must be inflated before the buttons below are looked up. With
        // View.NO_ID the inflated root keeps the id from its own layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameRes == -1) {
            appNameRes = AppInfo.getLabelRes(this);
        }
        boolean trackInfoPending;
        // Restores what onSaveInstanceState stored; trackInfoPending is true when an info fetch
        // was under way or its dialog was showing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7HtmlUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshProgressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        // Reset here, so the only start of playback comes from the play button or a track click.
        startPlaybackPending = false;
        // When the manager is idle, an expandable list is loaded from its saved file and arrives
        // by broadcast; otherwise the list is built right here from the track arrays. While the
        // manager is busy its pending result will arrive by broadcast instead.
        if (!Audio249363_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio249363/playlist_730190_548695_249363";
                builder.status = Playlist.Builder.Status.RUNNING;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio249363_track_files);
                String[] titles = resources.getStringArray(R.array.Audio249363_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio249363_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio249363_track_types);
                builder.items = null;
                builder.status = Playlist.Builder.Status.RUNNING;
                loadTracks:
                {
                    // The four arrays must all exist and have the same length; otherwise items
                    // stays null and the list is built empty.
                    if (files != null && titles != null && descriptions != null && types != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == types.length) {
                        builder.items = new ArrayList<>(files.length);
                        int length = files.length;
                        for (int i = 0; i < length; i++) {
                            // A CANCELLED status leaves the block before the timestamp and DONE
                            // status are set.
                            if (builder.status == Playlist.Builder.Status.CANCELLED) {
                                break loadTracks;
                            }
                            String file = files[i];
                            // valueOf throws if a type string in the resource array names no
                            // AudioItem.Type constant.
                            AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = file;
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = type;
                            AudioItem item = itemBuilder.build();
                            builder.items.add(item);
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.status = Playlist.Builder.Status.DONE;
                }
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                showPlaylist();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the flags are worked out here; after recreation they were
                // restored above.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio249363_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The hardware volume keys control playback volume here.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
        // The rotation at creation time is kept in displayRotation.
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Gives the controls theme-based tints until onToolbarSwatchReady supplies the toolbar's
        // colors.
        applyControlTint(-1);
    }

    /**
     * Managed dialogs: each id is built once here and reused by later showDialog calls until
     * removeDialog discards it. Dialog 2 shows track info, dialog 3 shows an indeterminate
     * progress message while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait also cancels the fetch and removes the dialog, but only if a
                // fetch is still running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Pins the share action with its icon or removes it; keeps the refresh item only for
     * expandable lists and then replays a spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareItemVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressVisible) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any running info fetch so its result is not delivered to a destroyed activity, and
     * drops the player reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Share uses the player's now-playing text and remote uri when the player is prepared,
     * otherwise the description of the list's current track, and falls back to the app label.
     * Refresh saves the scroll position and expands again. The shuffle entries report not handled,
     * so the superclass also sees them; repeat entries act only when a list exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getLabel(this, appNameRes))
                        : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the scroll position, player state and current track for showPlaylist to restore
        // later.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For dialog 2 it fills the views; for dialog 3 it starts the fetch
     * that ends in showTrackInfoDialog. Live streams use the stream metadata task, assets read
     * from an asset file descriptor, and other items use the remote task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            updateTrackInfoViews();
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose uri matches lastBad7HtmlUri skips the network and shows the dialog
                    // with an empty result.
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamMetadataTask task = new StreamMetadataTask(new StreamInfoCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfoDialog(item, LoadResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoDialogListener(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String path = item.assetPath(playlist.folder);
                            // openFd also throws IOException for assets stored compressed, which
                            // ends in the same fallback path.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                // The fallback is posted so it runs after the current dialog
                                // preparation finishes.
                                uiHandler.post(new ItemInfoFallback(this, item));
                            }
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (uiHandler != null) {
                // Reached when the activity was recreated or the request was cleared before
                // preparation.
                uiHandler.post(new TrackInfoUnavailableNotice(this));
            }
        }
    }

    /**
     * Fills the info dialog's views from the trackInfo fields.
     */
    void updateTrackInfoViews() {
        // Each section, made of heading, divider line and text, is shown only when its field is
        // non-empty and hidden otherwise. An empty title shows track_has_no_title instead.
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleView = trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleView.setText(trackInfoTitle);
                } else {
                    titleView.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Restore the saved scroll position once the layout is done
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Static wrapper around the private instance method, callable with an explicit activity.
     */
    static void showTrackInfoDialog(Audio249363 activity, AudioItem item, LoadResult info) {
        activity.showTrackInfoDialog(item, info);
    }

    /**
     * Ends the fetch, as showTrackInfoDialog does.
     */
    static void clearTrackInfo(Audio249363 activity) {
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
    }

    /**
     * Resets the saved scroll so the next info dialog opens at the top.
     */
    static void prepareTrackInfoDialog(Audio249363 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void updateTrackInfoViews(Audio249363 activity) {
        activity.updateTrackInfoViews();
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; any repeat mode
     * not listed checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId;
                switch (mode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from setTrackAsSoundWithPermission and set the pending track as the
     * matching sound when the first result is a grant. The pending request is cleared afterwards
     * for every code, including those handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array means the request was interrupted, and it is treated
                // as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable list, an EXPANDED status expands again and a SAVED status reloads the file
     * when it is more than a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio249363_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is about to be recreated for a configuration change; onPause
        // clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match those read in onCreate. The scroll position is read from the live dialog
     * only while it is showing; otherwise the last stored value is written only if it was captured
     * earlier.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7HtmlUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        podcastMode = PodcastPreferences.getPodcastMode(this);
        // Binds once per start. onStop clears both flags so the next start binds again.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            // The same player type 0 that the play button sends.
            Intent intent = new Intent("com.renrelin.bts.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renrelin.bts.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache binding is requested once per start; onStop unbinds it and clears the flag.
        if (!cacheBound) {
            cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if it is not already registered; onStop unregisters it
        // and sets it back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renrelin.bts.broadcast.STATE_CHANGED");
            filter.addAction("com.renrelin.bts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renrelin.bts.broadcast.POSITION_CHANGED");
            filter.addAction("com.renrelin.bts.broadcast.TRACK_CHANGED");
            filter.addAction("com.renrelin.bts.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renrelin.bts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renrelin.bts.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renrelin.bts.Audio249363.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renrelin.bts.Audio249363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renrelin.bts.Audio249363.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renrelin.bts.Audio249363.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renrelin.bts.Audio249363.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls in case the player is already bound from an earlier start.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio249363_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A requested bind is undone even before its connection arrives or after the service
        // disconnected. Unbinding resets both flags so onStart binds again.
        if (serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing seekBar also ends the progress poll, which stops reposting once the field is
        // null; both views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A color of -1 means the swatch has no color, and the control bar's background is left as it
     * is; the text color always goes to applyControlTint, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlTint(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.renrelin.bts.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renrelin.bts.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both replace the activity's list, apply the stored modes over the list's
     * own and sync the player; EXPANDED also hides the spinner. NOT_LOADED falls back to expanding
     * from resources, SAVED is ignored, and an ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.renrelin.bts.Audio249363.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The player is updated only when it exists and its list is absent or equal to the
                // old one; a player busy with another list is left alone.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio249363_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    showPlaylist();
                    updateModeIndicators();
                    // A loaded list is saved again at once; an expanded one is not, because the
                    // expand request already asked the manager to save it.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // With a new list in place, the controls are refreshed and blinking resumes if
                    // the player is paused on it.
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.renrelin.bts.Audio249363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.renrelin.bts.Audio249363.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio249363_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    showPlaylist();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.renrelin.bts.Audio249363.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renrelin.bts.Audio249363.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, by clearing the refresh spinner. valueOf
                // throws if the status string names no PlaylistStatus constant.
                String status = intent.getStringExtra("com.renrelin.bts.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);
                    switch (managerStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the player is playing this activity's list. State changes
     * update the buttons, seek bar, blinking and title, then redraw the list so each row can show
     * its state. Position broadcasts move the bar, text changes update the title, and errors
     * replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.renrelin.bts.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.renrelin.bts.extra.STATE");
                    switch (AudioService.State.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            // Buttons show pause while preparing, before any sound plays.
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is blanked on stop unless it already shows no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;
                        case Playing:
                            // A full refresh rather than a progress update, because the duration
                            // is known only once playback begins, and it restarts the one-second
                            // poll.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.renrelin.bts.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.renrelin.bts.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.renrelin.bts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.renrelin.bts.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text arriving while the player is
                    // stopped blanks the title unless it shows no_track, matching the Stopped
                    // handling above.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.State.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setStatusText(nowPlaying);
                } else if (!"com.renrelin.bts.broadcast.TRACK_CHANGED".equals(action)
                        && "com.renrelin.bts.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.renrelin.bts.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread and reads the activity's fields directly, returning whether any
     * cache entry changed so onPostExecute can redraw the list. With the player bound it also
     * fixes play statuses; without it only the cached flags are checked.
     */
    final class CacheStateTask extends AsyncTask {
        Audio249363 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                boolean storageAvailable;
                // Read-only storage still counts, since reading is enough to play a cached file.
                if (!"mounted".equals(externalStorageState) && !"mounted_ro".equals(externalStorageState)) {
                    storageAvailable = false;
                } else {
                    storageAvailable = true;
                }
                boolean online = Connectivity.isOnline();
                if (activity.audioService != null) {
                    boolean currentPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    if (currentPlaylist) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the player holds another list, currentPlaylist is false, so every
                        // PLAYING or STREAMING entry is reset whatever this placeholder item
                        // holds.
                        playingItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    changed = false;
                    for (int n = 0; n < count && !isCancelled(); n++) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem;
                            if (playingItem != null && item.uri != null && playingItem.uri != null) {
                                isPlayingItem = AudioItem.normalizeUri(item.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(playingItem.uri));
                            } else {
                                isPlayingItem = false;
                            }
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An entry stays marked cached only while storage is readable and
                                // its file exists.
                                if (cacheItem.cached && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                    activity.audioCacheService.setCached(uri, false);
                                    changed = true;
                                }
                                CacheItem.Status state = cacheItem.status;
                                // Queued downloads start only when online, and only for
                                // downloadable items that are not live streams.
                                if (online && state == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
                                        && (!currentPlaylist || !isPlayingItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing item's entry is written from the player's state each
                            // run, so it reads STREAMING, PLAYING or PAUSED even if it was never
                            // in the cache.
                            if (currentPlaylist && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int n = 0; n < count && !isCancelled(); n++) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).cached
                                    && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                activity.audioCacheService.setCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * A task cancelled by onStop never redraws; otherwise the list is redrawn only when some
         * entry changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
