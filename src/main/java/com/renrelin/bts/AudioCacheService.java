/*
 * Keeps an audio cache map behind an Android service and relays work to helper services through
 * intents and broadcasts. Start commands and the public methods launch FileDownloader,
 * AudioCacheSaver and AudioCacheLoader. Three receivers registered in onCreate pick up their
 * result broadcasts, update the shared cache field and rebroadcast AudioCache events to the rest
 * of the app. The AudioCacheStore methods delegate to whatever map the cache field holds; a
 * finished load replaces that map wholesale, so the forwarding status listener is attached again
 * each time. The busy save and load file names gate duplicate requests, a queued load waits until
 * a save ends, and onDestroy unregisters everything and saves the cache back to the file it was
 * last loaded from.
 */
package com.renrelin.bts;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Bound clients reach this instance through LocalBinder and call the store methods directly;
 * started clients send the action intents handled in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheStore
{
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File the current cache was loaded from; onDestroy saves back to it, and while it is empty
     * nothing is saved.
     */
    String loadedFileName = "";
    /**
     * Load to run once the current save ends; the saver receiver starts it, and loadCache or the
     * loader receiver clear it once that name is launched or loaded.
     */
    String pendingLoadFileName = "";
    /**
     * Starts as an empty map so the store methods work before any load; it is replaced by the map
     * carried in a LOADED broadcast and set to null in onDestroy, after which the store methods
     * return defaults.
     */
    AudioCacheStore cache = new AudioCacheMap();
    /**
     * Outside listener, kept apart from the map so it survives cache replacement; the listener
     * installed on each map forwards to it.
     */
    private AudioCacheStore.StatusListener listener;
    private boolean saving, loading;
    /**
     * Names of the save and load in flight, empty when none; replies whose FILENAME differs are
     * ignored, and a second request for the same name is dropped.
     */
    private String savingFileName, loadingFileName;
    private final Handler handler = new Handler();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the action string; START only makes sure the service is running, and
        // SET_ITEM is accepted and ignored.
        String action = intent.getAction();
        if (action.equals("com.renrelin.bts.AudioCache.action.START"))
        {
            // Nothing to do.
        }
        else if (action.equals("com.renrelin.bts.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.renrelin.bts.extra.FILENAME");
            if (filename == null || filename.length() == 0)
            {
                // Default cache file when the caller gives no name or an empty one; the LOAD
                // branch falls back to the same default.
                filename = "com.renrelin.bts_cache.dat";
            }
            saveCache(filename);
        }
        else if (action.equals("com.renrelin.bts.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.renrelin.bts.extra.FILENAME");
            if (filename == null || filename.length() == 0)
            {
                filename = "com.renrelin.bts_cache.dat";
            }
            loadCache(filename);
        }
        else if (action.equals("com.renrelin.bts.AudioCache.action.SET_ITEM"))
        {
            // Not handled.
        }
        else if (action.equals("com.renrelin.bts.AudioCache.action.DOWNLOAD"))
        {
            // Missing OVERWRITE and AUTOPLAY extras count as false; a missing FROM_URI makes
            // downloadAudio return false without doing anything.
            downloadAudio(
                intent.getStringExtra("com.renrelin.bts.extra.FROM_URI"),
                intent.getBooleanExtra("com.renrelin.bts.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.renrelin.bts.extra.AUTOPLAY", false));
        }
        else if (action.equals("com.renrelin.bts.AudioCache.action.DELETE"))
        {
            deleteAudio(intent.getStringExtra("com.renrelin.bts.extra.FROM_URI"));
        }
        // If the process is killed, the service is not recreated until a new start request
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Hands bound clients this service so they can use the AudioCacheStore methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind rather than onBind when clients bind again
        // later.
        return true;
    }

    @Override
    public void onCreate()
    {
        // The field initializer already made a map, so this only installs a fresh one if the field
        // was cleared or holds the shared EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap();
        }
        // Each status change in the map is rebroadcast as STATUS_CHANGE and passed on to any
        // outside listener; the loader receiver installs the same forwarding on every newly loaded
        // map.
        cache.setListener(new AudioCacheStore.StatusListener()
        {
            @Override
            public final void onStatusChanged(String file, CacheItem.Status status)
            {
                AudioCacheService.this.broadcastStatus(file, status);
                if (listener != null)
                {
                    listener.onStatusChanged(file, status);
                }
            }
        });
        // Each receiver is registered only once per instance; onDestroy unregisters it and clears
        // the field.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.renrelin.bts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.renrelin.bts.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.renrelin.bts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.renrelin.bts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.renrelin.bts.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.renrelin.bts.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.renrelin.bts.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                registerAppReceiver(saverReceiver, filter);
                // The save and load slots start empty, so the first saveCache or loadCache call
                // for any name goes ahead.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.renrelin.bts.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.renrelin.bts.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.renrelin.bts.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * On Android 13 and newer the receiver is registered as not exported, so broadcasts sent by
     * other apps do not reach it; older versions take no such flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Runs after the saver receiver is gone and savingFileName was reset, so this save is not
        // blocked by one in flight and its reply is not handled here; if no file was ever loaded,
        // loadedFileName is empty and nothing is saved.
        saveCache(loadedFileName); // Save cache to same path.

        if (cache != null)
        {
            // Detaches the forwarding listener before dropping the map, so later changes to that
            // map no longer reach broadcasts or the outside listener.
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Turns FileDownloader broadcasts into cache status updates and AudioCache broadcasts, only
     * for URIs the current map contains; any other URI is ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.renrelin.bts.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.renrelin.bts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) // Ensure valid
                {
                    String toPath = intent.getStringExtra("com.renrelin.bts.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    Intent it = new Intent();
                    it.setAction("com.renrelin.bts.AudioCache.broadcast.DOWNLOADING");
                    it.addCategory(Intent.CATEGORY_DEFAULT);
                    it.putExtra("com.renrelin.bts.extra.FROM_URI", fromUri);
                    it.putExtra("com.renrelin.bts.extra.TO_PATH", toPath);
                    sendBroadcast(it);
                }
            }
            if ("com.renrelin.bts.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.renrelin.bts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) // Ensure valid
                {
                    String toPath = intent.getStringExtra("com.renrelin.bts.extra.TO_PATH");
                    // Marks the file cached, then DOWNLOADED, and passes the downloader's path and
                    // AUTOPLAY flag on, so receivers of the DOWNLOADED broadcast know where the
                    // file is and whether the request asked for autoplay.
                    cache.setCached(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra("com.renrelin.bts.extra.AUTOPLAY", false);
                    Intent it = new Intent();
                    it.setAction("com.renrelin.bts.AudioCache.broadcast.DOWNLOADED");
                    it.addCategory(Intent.CATEGORY_DEFAULT);
                    it.putExtra("com.renrelin.bts.extra.FROM_URI", fromUri);
                    it.putExtra("com.renrelin.bts.extra.TO_PATH", toPath);
                    it.putExtra("com.renrelin.bts.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(it);
                }
            }
            else if ("com.renrelin.bts.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.renrelin.bts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) // Ensure valid
                {
                    // A cancelled download only changes the status; no AudioCache broadcast of its
                    // own goes out.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                }
            }
            else if ("com.renrelin.bts.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.renrelin.bts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) // Ensure valid
                {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.renrelin.bts.extra.ERROR_MESSAGE");
                    // With a message, the error is rebroadcast carrying it and the URI; otherwise
                    // broadcastError sends a bare ERROR whose FILE is empty.
                    if (message != null && message.length() > 0)
                    {
                        Intent it = new Intent();
                        it.setAction("com.renrelin.bts.AudioCache.broadcast.ERROR");
                        it.addCategory(Intent.CATEGORY_DEFAULT);
                        it.putExtra("com.renrelin.bts.extra.ERROR_MESSAGE", message);
                        it.putExtra("com.renrelin.bts.extra.FILE", fromUri);
                        sendBroadcast(it);
                    }
                    else
                    {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Installs the map delivered by AudioCacheLoader, but only for the load named in
     * loadingFileName; replies for any other name are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.renrelin.bts.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.renrelin.bts.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) // Ensure it's the one we need
                {
                    // Recorded as the file onDestroy will save back to.
                    loadedFileName = filename;
                    // The whole store is replaced by the map carried in the broadcast; the
                    // forwarding listener is attached to it below so its status changes reach
                    // broadcasts and the outside listener as the old map's did.
                    cache = (AudioCacheMap)intent.getParcelableExtra("com.renrelin.bts.extra.AUDIO_CACHE");
                    if (filename.equals(pendingLoadFileName))
                    {
                        pendingLoadFileName = ""; // No longer pending, it is loaded.
                    }
                    
                    cache.setListener(new AudioCacheStore.StatusListener()
                    {
                        @Override
                        public final void onStatusChanged(String file, CacheItem.Status status)
                        {
                            AudioCacheService.this.broadcastStatus(file, status);
                            if (listener != null)
                            {
                                listener.onStatusChanged(file, status);
                            }
                        }
                    });
                    Intent it = new Intent();
                    it.setAction("com.renrelin.bts.AudioCache.broadcast.LOADED");
                    it.addCategory(Intent.CATEGORY_DEFAULT);
                    it.putExtra("com.renrelin.bts.extra.FILENAME", filename);
                    sendBroadcast(it);
                    
                    // The load slot is freed only after LOADED is sent; a later loadCache for the
                    // same name then runs again instead of being dropped.
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.renrelin.bts.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.renrelin.bts.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) // Ensure it's the one we need
                {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.renrelin.bts.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.renrelin.bts.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) // Ensure it's the one we need
                {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }
    
    /**
     * Handles the end of a save for the name in savingFileName; SAVED, CANCELLED and ERROR each
     * broadcast, free the save slot and then start any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.renrelin.bts.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.renrelin.bts.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) // Ensure it's the one we need
                {
                    Intent it = new Intent();
                    it.setAction("com.renrelin.bts.AudioCache.broadcast.SAVED");
                    it.addCategory(Intent.CATEGORY_DEFAULT);
                    it.putExtra("com.renrelin.bts.extra.FILENAME", filename);
                    sendBroadcast(it);
                    
                    saving = false;
                    savingFileName = "";
                    // loadCache clears the pending name itself when it launches it; clearing it
                    // again here also drops it when loadCache skipped it, for example because that
                    // file is already loading, so it is not retried after the next save.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
                    {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.renrelin.bts.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.renrelin.bts.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) // Ensure it's the one we need
                {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
                    {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.renrelin.bts.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.renrelin.bts.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) // Ensure it's the one we need
                {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
                    {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    //***************************
    // AudioCacheStore public API
    //***************************

    @Override
    public final boolean contains(String fileName)
    {
        // Each store method below delegates to the current map; once onDestroy has set it to null
        // they do nothing or return false, NONE, an empty item or an empty string.
        return (cache != null ? cache.contains(fileName) : false);
    }

    @Override
    public final void setAttempts(String fileName, int attempts)
    {
        if (cache != null)
        {
            cache.setAttempts(fileName, attempts);
        }
    }

    @Override
    public final void setStatusAt(String fileName, int attempt, CacheItem.Status status)
    {
        if (cache != null)
        {
            cache.setStatusAt(fileName, attempt, status);
        }
    }

    @Override
    public final void setStatus(String fileName, CacheItem.Status status)
    {
        if (cache != null)
        {
            cache.setStatus(fileName, status);
        }
    }

    @Override
    public final void setFilePath(String fileName, String filePath)
    {
        if (cache != null)
        {
            cache.setFilePath(fileName, filePath);
        }
    }

    @Override
    public final void setCached(String fileName, boolean cached)
    {
        if (cache != null)
        {
            cache.setCached(fileName, cached);
        }
    }

    @Override
    public final void setPosition(String fileName, int position)
    {
        if (cache != null)
        {
            cache.setPosition(fileName, position);
        }
    }

    @Override
    public final boolean hasFile(String key)
    {
        return (cache != null ? cache.hasFile(key) : false);
    }

    @Override
    public final CacheItem.Status getStatus(String fileName)
    {
        return (cache != null ? cache.getStatus(fileName) : CacheItem.Status.NONE);
    }

    @Override
    public final CacheItem getItem(String fileName)
    {
        return (cache != null ? cache.getItem(fileName) : CacheItem.empty());
    }

    @Override
    public final String getFilePath(String fileName)
    {
        return (cache != null ? cache.getFilePath(fileName) : "");
    }

    @Override
    public final String getFileName(String filePath)
    {
        return (cache != null ? cache.getFileName(filePath) : "");
    }

    @Override
    public final String getCachePath()
    {
        return (cache != null ? cache.getCachePath() : "");
    }

    @Override
    public final String generateFilePath(String key)
    {
        return (cache != null ? cache.generateFilePath(key) : "");
    }

    @Override
    public final void setListener(StatusListener listener)
    {
        // Stored on the service, not the map, so it keeps receiving changes after a load replaces
        // the map.
        this.listener = listener;
    }

    final void broadcastStatus(String filename, CacheItem.Status status)
    {
        Intent it = new Intent();
        it.setAction("com.renrelin.bts.AudioCache.broadcast.STATUS_CHANGE");
        it.addCategory(Intent.CATEGORY_DEFAULT);
        // Status goes out as the enum constant's name, so receivers map it back with
        // CacheItem.Status.valueOf.
        it.putExtra("com.renrelin.bts.extra.STATUS", status.name());
        it.putExtra("com.renrelin.bts.extra.FILE", filename);
        sendBroadcast(it);
    }

    final void broadcastError()
    {
        Intent it = new Intent();
        it.setAction("com.renrelin.bts.AudioCache.broadcast.ERROR");
        it.addCategory(Intent.CATEGORY_DEFAULT);
        // Generic error: FILE is empty and there is no ERROR_MESSAGE, unlike the message-carrying
        // errors sent for downloads and deletes.
        it.putExtra("com.renrelin.bts.extra.FILE", "");
        sendBroadcast(it);
    }

    final void broadcastCancelled(String filename)
    {
        // Sent for both cancelled saves and cancelled loads; the FILENAME extra alone does not say
        // which.
        Intent it = new Intent();
        it.setAction("com.renrelin.bts.AudioCache.broadcast.CANCELLED");
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.putExtra("com.renrelin.bts.extra.FILENAME", filename);
        sendBroadcast(it);
    }

    final void saveCache(final String filename)
    {
        // Skips empty names, a null map and a save of the name already being saved. A save of a
        // different name still starts and takes over savingFileName: with a.dat in flight,
        // saveCache for b.dat makes later replies for a.dat no longer match, so they are ignored.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName))
        {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The map travels as a Parcelable extra, so cache must be an AudioCacheMap here.
            saveIntent.putExtra("com.renrelin.bts.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            saveIntent.putExtra("com.renrelin.bts.extra.FILENAME", filename);
            saving = true;
            savingFileName = filename;
            startService(saveIntent);
        }
    }

    final void loadCache(final String filename)
    {
        // Needs a live map even though the loaded one will replace it, so nothing loads after
        // onDestroy; a repeat request for the name already loading is dropped.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFileName))
        {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.renrelin.bts.extra.FILENAME", filename);
            loading = true;
            loadingFileName = filename;
            startService(loadIntent);
            // If the pending load is the one just launched it is cleared, so the saver receiver
            // will not start it a second time.
            if (filename.equals(pendingLoadFileName))
            {
                pendingLoadFileName = ""; // No longer pending, it is launching.
            }
        }
    }

    public final boolean downloadAudio(String fromUri, boolean overwrite, boolean autoPlay)
    {
        // Returns true when the file is already on disk or a download was started, and false for a
        // missing map or URI or when NetworkPolicy forbids the download.
        if (cache != null && fromUri != null && fromUri.length() > 0)
        {
            Intent intent;
            String toPath;
            // Without overwrite, a recorded path whose file still exists is reused: status READY,
            // an ALREADY_IN_CACHE broadcast and no network. A recorded path whose file is gone
            // falls through to a fresh download.
            if (!overwrite && cache.hasFile(fromUri))
            {
                toPath = cache.getFilePath(fromUri);
                if (new File(toPath).exists())
                {
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    intent = new Intent();
                    intent.setAction("com.renrelin.bts.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.renrelin.bts.extra.FROM_URI", fromUri);
                    intent.putExtra("com.renrelin.bts.extra.TO_PATH", toPath);
                    intent.putExtra("com.renrelin.bts.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(intent);
                    return true;
                }
            }

            // The network check comes after the cache check, so files already on disk are served
            // even when downloads are not allowed.
            if (NetworkPolicy.isAllowed())
            {
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                String cachePath = cache.getCachePath();
                // Create base path and cache filename for URI.

                File dirFile = new File(cachePath);
                // The result of mkdirs is not checked; it also returns false when the folder
                // already exists.
                dirFile.mkdirs();
                toPath = cache.generateFilePath(fromUri);
                // The generated path is stored before the downloader starts, so the TO_PATH extra
                // below and later getFilePath calls agree.
                cache.setFilePath(fromUri, toPath);

                intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.renrelin.bts.extra.FROM_URI", fromUri);
                intent.putExtra("com.renrelin.bts.extra.TO_PATH", cache.getFilePath(fromUri));
                // Asks for audio only and lists text/html as unacceptable; the downloader always
                // gets OVERWRITE false, whatever the caller passed.
                intent.putExtra("com.renrelin.bts.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.renrelin.bts.extra.AUTOPLAY", autoPlay);
                intent.putExtra("com.renrelin.bts.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.renrelin.bts.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    public final boolean deleteAudio(final String fromUri)
    {
        // Requires a live map, a non-empty URI, NetworkPolicy approval and a recorded file; once
        // these hold it returns true, even when the stored path is empty and nothing is done.
        if (cache != null && fromUri != null && fromUri.length() > 0 && NetworkPolicy.isAllowed() && cache.hasFile(fromUri))
        {
            final String path = cache.getFilePath(fromUri);
            if (path != null && path.length() > 0)
            {
                // An existing file is deleted by FileDeleteTask and the outcome arrives in the
                // callback; a missing file is just marked uncached and READY, with no broadcast.
                if (new File(path).exists())
                {
                    FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback()
                    {
                        @Override
                        public final void onDeleteFinished(boolean success)
                        {
                            if (success)
                            {
                                // Goes through the service's own setters, which do nothing if
                                // onDestroy has cleared the map before the task finishes.
                                setCached(fromUri, false);
                                setStatus(fromUri, CacheItem.Status.READY);
                                Intent it = new Intent();
                                it.setAction("com.renrelin.bts.AudioCache.broadcast.DELETED");
                                it.addCategory(Intent.CATEGORY_DEFAULT);
                                it.putExtra("com.renrelin.bts.extra.FROM_URI", fromUri);
                                it.putExtra("com.renrelin.bts.extra.TO_PATH", path);
                                sendBroadcast(it);
                            }
                            else
                            {
                                // Failure leaves the cache flags untouched and sends ERROR with a
                                // localized message naming the path.
                                String errorMessage = getString(R.string.unable_to_delete_file, path);
                                Intent it = new Intent();
                                it.setAction("com.renrelin.bts.AudioCache.broadcast.ERROR");
                                it.addCategory(Intent.CATEGORY_DEFAULT);
                                it.putExtra("com.renrelin.bts.extra.ERROR_MESSAGE", errorMessage);
                                it.putExtra("com.renrelin.bts.extra.FILE", fromUri);
                                sendBroadcast(it);
                            }
                        }
                    };
                    FileDeleteTask task = new FileDeleteTask(callback);
                    task.execute(path);
                }
                else
                {
                    cache.setCached(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }
}
