/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the resulting playlist in a static field that other code reads through
 * getCurrentPlaylist. Each step records a PlaylistStatus both in memory and in a private
 * SharedPreferences file, so the static status queries can follow progress from outside the
 * service. Each outcome is reported as a broadcast carrying the status, filename or playlist id. A
 * CANCEL intent is handled in onStartCommand on the main thread: it sets the cancelled flag and
 * cancels the live file task and expander. onHandleIntent checks these after each step, which is
 * why they are volatile. An expand can chain into a save of the expanded playlist.
 */
package com.renrelin.bts;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intent service for loading, expanding and saving playlists.
 *
 */
public class Audio249363_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives each service instance; it is replaced only after a
     * successful load or expand here, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null; //回放列表
    /**
     * Holds the task of the latest load or save; the save path reuses this field, which is why
     * onDestroy checks the status before cancelling it.
     */
    private volatile Playlist.FileTask playlistLoader; //加载资源
    private volatile Playlist.Expander playlistExpander;//扩展资源
    /**
     * In-memory copy of the persisted status, read by broadcastError and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by a CANCEL intent and read on the worker thread.
     */
    private volatile boolean cancelled;
   
    
    /**
     * The name passed to IntentService labels its worker thread.
     */
    public Audio249363_PlaylistManager() {
        super("Audio249363_PlaylistManager");
    }
    //返回回放列表
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the load is cancelled, fails, or finds the file stale or missing. On a
     * cancel the status stays LOADING; an ERROR task state sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
    	Playlist thePlaylist = null;              
    	playlistLoader = new Playlist.FileTask();
        if (playlistLoader != null)
        {
          
                try
                {
                    // tnow is taken before the read starts, so the time spent loading does not
                    // count toward the file's age.
                    final long tnow = System.currentTimeMillis();
                    playlistLoader.load(this, filename);
                    final boolean cancelledOrFailed = playlistLoader.isCancelled() ||
                            playlistLoader.state == Playlist.FileTask.State.ERROR;
                    // For a cancelled task, onHandleIntent detects the cancellation afterwards and
                    // reports CANCELLED_LOADING.
                    if (cancelledOrFailed)
                    {
                        thePlaylist = null;
                        if (playlistLoader.state == Playlist.FileTask.State.ERROR)
                            setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    else
                    {
                        final long age = tnow - playlistLoader.timestamp;
                        // A maxAge of zero or less turns the age check off. Otherwise a negative
                        // age, with the timestamp ahead of the clock, or an age beyond maxAge is
                        // stale. Example: maxAge of one day (86,400,000 ms) and a file written two
                        // hours earlier (age 7,200,000) gives FRESH.
                        if (maxAge <= 0L || (age >= 0L && age <= maxAge)) //加载资源
                        {
                            thePlaylist = new Playlist(playlistLoader, this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                        else
                        {
                            setStatus(PlaylistStatus.STALE);
                            thePlaylist = null;
                        }
                    }
                } catch (FileNotFoundException fex)
                {
                    // FileNotFoundException is caught before its superclass IOException, so a
                    // missing file reports NOT_FOUND rather than ERROR_LOADING.
                    thePlaylist = null;
                    setStatus(PlaylistStatus.NOT_FOUND);
                } catch (IOException e)
                {
                    e.printStackTrace();
                    thePlaylist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        return thePlaylist;
    }
    
    /**
     * 读取保存的播放列表状态
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // Returns UNKNOWN when nothing is stored. The preferences name must match the one in
        // setStatus, and the stored string is an enum name, which valueOf maps back.
        PlaylistStatus result  = PlaylistStatus.UNKNOWN;
        final android.content.SharedPreferences prefs = context.getSharedPreferences("com.renrelin.bts.Audio249363.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }
    
    /**
     * 设置播放回放列表
     */
    static void setCurrentPlaylist(Playlist plist)
    {
        currentPlaylist = plist;
    }

    private void savePlaylist(Playlist plist, String filename)
    {
            try
            {
                // A missing playlist, or a null or empty filename, fails at once with ERROR_SAVING
                // and an error broadcast, and no file is opened.
                if (plist == null || filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
                else
                {
                    setStatus(PlaylistStatus.SAVING);
                    
                    // Keeping the save task in playlistLoader lets onDestroy and a CANCEL see it;
                    // onDestroy leaves it alone while the status is SAVING.
                    playlistLoader = new Playlist.FileTask(plist); //写入文件的任务
                    final Playlist.FileTask saver = playlistLoader;
                    if (saver != null)
                    {
                        saver.state = Playlist.FileTask.State.RUNNING;
                        DataOutputStream out = null;
                        try
                        {
                            // openFileOutput with MODE_PRIVATE creates or overwrites the file in
                            // the app's private storage.
                            out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                            saver.write(out);
                            saver.state = Playlist.FileTask.State.DONE;
                        } catch (IOException e)
                        {
                            saver.state = Playlist.FileTask.State.ERROR;
                            // Rethrown so that the outer catch sets ERROR_SAVING and broadcasts;
                            // the finally block still closes the stream first.
                            throw e;
                        }
                        finally
                        {
                            if (out != null)
                            {
                                try
                                {
                                    // close runs even if flush throws. An IOException from either
                                    // one also reaches the outer catch, even though the task state
                                    // is already DONE by then.
                                    out.flush();
                                }
                                finally
                                {
                                    out.close();
                                }
                            }
                        }
                        // SAVED and the PLAYLIST_SAVED broadcast come only after the stream is
                        // closed, so receivers see the complete file.
                        setStatus(PlaylistStatus.SAVED);
                        final Intent intent = new Intent();
                        intent.setAction("com.renrelin.bts.Audio249363.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.renrelin.bts.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(intent);
                    }
                }
            } catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
    }

    private void setStatus(PlaylistStatus status)
    {
        // commit writes synchronously on the calling thread, so any getStatus call after this
        // returns reads the new value.
        this.status = status;
        final android.content.SharedPreferences prefs = getSharedPreferences("com.renrelin.bts.Audio249363.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            final android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction("com.renrelin.bts.Audio249363.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is the current field, so callers set the error status before calling
        // this; null filename or id extras are left out.
        intent.putExtra("com.renrelin.bts.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
            intent.putExtra("com.renrelin.bts.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.renrelin.bts.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    /**
     * These queries read the persisted status, not the field, so they work from any component
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // While saving, playlistLoader is the save task, so it is not marked cancelled; a pending
        // or running load task is.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null &&
                    (playlistLoader.state == Playlist.FileTask.State.PENDING ||
                     playlistLoader.state == Playlist.FileTask.State.RUNNING))
                playlistLoader.state = Playlist.FileTask.State.CANCELLED;
        }
        // A pending or running expander is cancelled as the service stops.
        if (playlistExpander != null &&
                (playlistExpander.state ==  Playlist.Expander.State.PENDING ||
                 playlistExpander.state == Playlist.Expander.State.RUNNING))
            playlistExpander.cancel();
        super.onDestroy();
    }
    
  @Override
  protected void onHandleIntent(Intent intent) 
  {
      if (intent != null)
      {
          final String action = intent.getAction();
          Playlist plist;
          if ("com.renrelin.bts.Audio249363.PlaylistManager.action.LOAD".equals(action))  //加载资源
          {
              // LOADING is persisted first, so isLoadingOrExpanding reports true while the file is
              // read.
              setStatus(PlaylistStatus.LOADING);
              String filename = intent.getStringExtra("com.renrelin.bts.PlaylistManager.extra.FILENAME");
              // The default maximum age is one day.
              long maxAgeMillis = intent.getLongExtra("com.renrelin.bts.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
              if (filename == null || "".equals(filename))
              {
                  setStatus(PlaylistStatus.ERROR_LOADING);
                  broadcastError(filename, null);
              }
              else
              {
                  plist = loadPlaylist(filename, maxAgeMillis);
                  // Cancellation is tested before the null result, so a load cut short reports
                  // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED. An expander cancelled
                  // during an earlier request also counts.
                  if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                  {
                      setStatus(PlaylistStatus.CANCELLED_LOADING);
                      broadcastError(filename, null);
                  }
                  else if (plist == null)
                  {
                      final Intent bintent = new Intent();
                      bintent.setAction("com.renrelin.bts.Audio249363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                      bintent.addCategory(Intent.CATEGORY_DEFAULT);
                      // The status extra carries the reason loadPlaylist recorded, such as STALE,
                      // NOT_FOUND or ERROR_LOADING.
                      bintent.putExtra("com.renrelin.bts.PlaylistManager.extra.STATUS", this.status.name());
                      bintent.putExtra("com.renrelin.bts.PlaylistManager.extra.FILENAME", filename);
                      sendBroadcast(bintent);
                  }
                  else
                  {
                      final Intent bintent = new Intent();
                      bintent.setAction("com.renrelin.bts.Audio249363.PlaylistManager.broadcast.PLAYLIST_LOADED");
                      bintent.addCategory(Intent.CATEGORY_DEFAULT);
                      // The shared playlist is replaced before the broadcast, so receivers calling
                      // getCurrentPlaylist get the new one; the status stays FRESH from
                      // loadPlaylist.
                      currentPlaylist = plist;
                      bintent.putExtra("com.renrelin.bts.PlaylistManager.extra.FILENAME", filename);
                      sendBroadcast(bintent);
                  }
              }
          }
          else if ("com.renrelin.bts.Audio249363.PlaylistManager.action.EXPAND".equals(action))//扩展资源 
          {
              setStatus(PlaylistStatus.EXPANDING);
              // The local copy keeps this request on one playlist even if setCurrentPlaylist runs
              // in the meantime.
              final Playlist sourcePlaylist = currentPlaylist;
              if (sourcePlaylist == null)
              {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, null);
              }
              else
              {
                  final String pid = sourcePlaylist.id;
                  // All four array resource ids must be given: the 0 default names no resource,
                  // and getStringArray throws Resources.NotFoundException for an id that does not
                  // exist.
                  final int filesResId = intent.getIntExtra("com.renrelin.bts.PlaylistManager.extra.FILES_RES_ID", 0);
                  final int titlesResId = intent.getIntExtra("com.renrelin.bts.PlaylistManager.extra.TITLES_RES_ID", 0);
                  final int descriptionsResId = intent.getIntExtra("com.renrelin.bts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                  final int trackTypesResId = intent.getIntExtra("com.renrelin.bts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                  final String filename = intent.getStringExtra("com.renrelin.bts.PlaylistManager.extra.FILENAME");
                  // Saving needs SAVE_AFTER_EXPANDING set and a filename that is not empty; a null
                  // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                  boolean save = !"".equals(filename) && intent.getBooleanExtra("com.renrelin.bts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                  if (cancelled)
                  {
                      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                      broadcastError(null, sourcePlaylist.id);
                      plist = null;
                  }
                  else
                  {
                      if (sourcePlaylist == null)
                          plist = null;
                      else
                      {
                          final Resources resources = getResources();
                          if (resources == null)
                              plist = null;
                          else
                          {
                              playlistExpander = new Playlist.Expander(sourcePlaylist.id, sourcePlaylist.name);
                              if (playlistExpander != null)
                              {
                                  //xml数组资源文件的title和描述
                                  final String[] filesArray = resources.getStringArray(filesResId);
                                  final String[] titlesArray = resources.getStringArray(titlesResId);
                                  final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                  final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                  
                                  
                                  // The expanded playlist takes source, extras, details and
                                  // options from the one being expanded. expand receives the
                                  // arrays in the order files, titles, descriptions, track types,
                                  // and build returns the new Playlist.
                                  playlistExpander.source = sourcePlaylist.source;
                                  playlistExpander.extras = sourcePlaylist.extras;
                                  playlistExpander.details = sourcePlaylist.details;
                                  playlistExpander.options = sourcePlaylist.options;
                                  plist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                              }
                              else
                                  plist = null;
                          }
                      }
                  }
                  // Expander cancellation is checked before the null result, so a cancelled expand
                  // reports CANCELLED_EXPANDING. A cancel seen before expanding was reported above.
                  if (playlistExpander != null && playlistExpander.isCancelled())
                  {
                      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                      broadcastError(null, pid);
                  }
                  else if (plist == null && !cancelled)
                  {
                      setStatus(PlaylistStatus.ERROR_EXPANDING);
                      broadcastError(null, pid);
                  }
                  else if (plist != null)
                  {
                      // On success the status becomes EXPANDED and the new playlist replaces the
                      // shared one before the broadcast. An optional save then moves the status on
                      // to SAVING and then SAVED or ERROR_SAVING.
                      setStatus(PlaylistStatus.EXPANDED);
                      final Intent bintent = new Intent();
                      bintent.setAction("com.renrelin.bts.Audio249363.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                      bintent.addCategory(Intent.CATEGORY_DEFAULT);
                      currentPlaylist = plist;
                      bintent.putExtra("com.renrelin.bts.PlaylistManager.extra.PLAYLIST_ID", plist.id);
                      sendBroadcast(bintent);
                      if (save)
                          savePlaylist(plist, filename);
                  }
              }
          }
          else if ("com.renrelin.bts.Audio249363.PlaylistManager.action.SAVE".equals(action))//保存资源
          {
              // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when the current
              // playlist or the filename is missing.
              setStatus(PlaylistStatus.SAVING);
              plist = currentPlaylist;
              String filename = intent.getStringExtra("com.renrelin.bts.PlaylistManager.extra.FILENAME");
              savePlaylist(plist, filename);
          }
          else if ("com.renrelin.bts.Audio249363.PlaylistManager.action.CANCEL".equals(action))//取消资源
          {
          }
      }
  }
  
  /**
   * Runs on the main thread as each intent arrives, so a CANCEL takes effect while the worker is
   * still busy with an earlier request. Every intent, CANCEL included, still goes to super, which
   * queues it for onHandleIntent, where CANCEL does nothing.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
      if (intent != null)
      {
          final String action = intent.getAction();
          if ("com.renrelin.bts.Audio249363.PlaylistManager.action.CANCEL".equals(action))
          {
              cancelled = true;
              if (playlistLoader != null)
                  playlistLoader.state = Playlist.FileTask.State.CANCELLED;
              if (playlistExpander != null)
                  playlistExpander.cancel();
              // stopSelf asks the service to stop, after which onDestroy runs and cancels any task
              // still pending or running.
              super.stopSelf();
          }
      }
      return super.onStartCommand(intent, flags, startId);
  }


}
