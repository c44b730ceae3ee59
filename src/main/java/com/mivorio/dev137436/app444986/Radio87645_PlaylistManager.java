/*
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread, and
 * reports each outcome by broadcast. Progress is a PlaylistStatus that setStatus keeps both in a
 * field and in private SharedPreferences, so the static helpers can read it from any
 * ContextWrapper. The playlist lives in a static field shared with the rest of the process, and
 * EXPAND and SAVE work on it, so a LOAD or a setCurrentPlaylist call must come first. CANCEL is
 * handled in onStartCommand, which flags the running builders before the queue reaches that
 * intent.
 */
package com.mivorio.dev137436.app444986;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio87645_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives each service instance; set by a successful LOAD or EXPAND or by
   * setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Written by CANCEL on the main thread and read on the worker thread, hence volatile; nothing
   * clears it for the rest of this instance.
   */
  private volatile boolean cancelled;
  /**
   * Builder of the latest file load or save; CANCEL and onDestroy cancel it by setting its state.
   */
  private volatile Playlist.PlaylistFileBuilder playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Radio87645_PlaylistManager()
  {
    super("Radio87645_PlaylistManager");
  }
  
  /**
   * Puts the current status name into the ERROR broadcast, so setStatus must come first; the other
   * two extras are added only when non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev137436.app444986.Radio87645.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev137436.app444986.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      intent.putExtra("com.mivorio.dev137436.app444986.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev137436.app444986.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(intent);
  }
  
  /**
   * Returns the built playlist and sets FRESH only when the file loaded without error and is young
   * enough. Otherwise it returns null with the reason left in status (STALE, ERROR_LOADING or
   * NOT_FOUND); a cancelled load sets nothing, so LOADING remains.
   */
  private Playlist loadPlaylist(String fileName, long maxAge) {
    Playlist result = null;
    playlistLoader = new Playlist.PlaylistFileBuilder();
    if (playlistLoader != null) {
      try {
        long now = System.currentTimeMillis();
        playlistLoader.load(this, fileName);
        if (!playlistLoader.isCancelled()) {
          if (!playlistLoader.isError()) {
            // With the default maxAge of 86,400,000 ms, a file stamped 90,000,000 ms before now is
            // STALE; a timestamp later than now gives a negative age, also STALE.
            long age = now - playlistLoader.timestamp;
            // a non-positive maximum age accepts playlists of any age
            if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge)))
            {
              Playlist loaded = playlistLoader.build(this);
              setStatus(PlaylistStatus.FRESH);
              return loaded;
            }
            setStatus(PlaylistStatus.STALE);
            
            return result;
          }
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
      } catch (FileNotFoundException notFound) {
        // FileNotFoundException extends IOException, so this clause must stay first to report
        // NOT_FOUND instead of ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioException) {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }
  
  /**
   * A null playlist, a null or empty file name, or any exception from save ends in ERROR_SAVING
   * and an ERROR broadcast instead of PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // While status is SAVING, onDestroy leaves this builder alone so the write can finish; a
    // CANCEL intent still marks it.
    playlistLoader = new Playlist.PlaylistFileBuilder(playlist);
    if (playlistLoader == null) {
      return;
    }
    try {
      playlistLoader.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev137436.app444986.Radio87645.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev137436.app444986.PlaylistManager.extra.FILENAME", fileName);
      sendBroadcast(intent);
      
      return;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * commit writes synchronously, so the stored status is current before any broadcast that follows
   * it.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app444986.Radio87645.PlaylistManager", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus current = readStatus(contextWrapper);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper contextWrapper) {
    // EXPANDING also counts as saving, because an EXPAND with SAVE_AFTER_EXPANDING ends by calling
    // savePlaylist.
    PlaylistStatus current = readStatus(contextWrapper);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Returns UNKNOWN when nothing is stored; Enum.valueOf throws IllegalArgumentException for text
   * that matches no constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev137436.app444986.Radio87645.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  @Override
  public void onDestroy()
  {
    // A pending or running load is cancelled unless status is SAVING; a pending or running
    // expansion is cancelled in any case.
    if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && ((playlistLoader.isPending()) || (playlistLoader.isRunning())))
    {
      playlistLoader.state = Playlist.PlaylistFileBuilder.LoadState.CANCELLED;
    }
    if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning())))
    {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    boolean saveAfterExpanding = false;
    if (intent != null) {
      String action = intent.getAction();
      if ("com.mivorio.dev137436.app444986.Radio87645.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev137436.app444986.PlaylistManager.extra.FILENAME");
        long maxAge = intent.getLongExtra("com.mivorio.dev137436.app444986.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((fileName != null) && (!"".equals(fileName))) {
          Playlist playlist = loadPlaylist(fileName, maxAge);
          // A result is dropped if cancellation happened meanwhile: the flag, a cancelled loader
          // or a cancelled expander each give CANCELLED_LOADING. Because the flag is never
          // cleared, every later LOAD in this instance ends the same way.
          if ((!cancelled) && ((playlistLoader == null) || (!playlistLoader.isCancelled())) && ((playlistExpander == null) || (!playlistExpander.isCancelled()))) {
            if (playlist != null) {
              if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.mivorio.dev137436.app444986.Radio87645.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.mivorio.dev137436.app444986.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(loadedIntent);
              }
            } else {
              // PLAYLIST_NOT_LOADED carries the status loadPlaylist left, for example STALE or
              // NOT_FOUND.
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction("com.mivorio.dev137436.app444986.Radio87645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              notLoadedIntent.putExtra("com.mivorio.dev137436.app444986.PlaylistManager.extra.STATUS", status.name());
              notLoadedIntent.putExtra("com.mivorio.dev137436.app444986.PlaylistManager.extra.FILENAME", fileName);
              sendBroadcast(notLoadedIntent);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      } else if ("com.mivorio.dev137436.app444986.Radio87645.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist source = currentPlaylist;
        if (source != null) {
          String playlistId = source.playlistId;
          // The four array ids default to 0 when absent, and getStringArray throws
          // Resources.NotFoundException for an id with no array, so every EXPAND must supply all
          // four.
          int filesResId = intent.getIntExtra("com.mivorio.dev137436.app444986.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app444986.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app444986.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app444986.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.mivorio.dev137436.app444986.PlaylistManager.extra.FILENAME");
          // A null file name passes this test and is then rejected by savePlaylist with
          // ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev137436.app444986.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist expanded;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.playlistId);
            expanded = null;
          } else if (source != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The builder is stored in the field before fromArrays runs, so CANCEL or onDestroy
              // can cancel it mid-build.
              playlistExpander = new Playlist.PlaylistBuilder(source.playlistId, source.activityClassName);
              if (playlistExpander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistBuilder expander = playlistExpander;
                expander.folder = source.folder;
                expander.playbackMode = source.playbackMode;
                expander.playlistMode = source.playlistMode;
                expander.repeatMode = source.repeatMode;
                expanded = expander.fromArrays(files, titles, descriptions, trackTypes).create();
              } else {
                expanded = null;
              }
            } else {
              expanded = null;
            }
          } else {
            expanded = null;
          }
          // A cancelled expander takes precedence, so a playlist built during cancellation is
          // never published.
          if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (expanded != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.mivorio.dev137436.app444986.Radio87645.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expanded;
              expandedIntent.putExtra("com.mivorio.dev137436.app444986.PlaylistManager.extra.PLAYLIST_ID", expanded.playlistId);
              sendBroadcast(expandedIntent);
            }
            // The save runs in this same call after the EXPANDED broadcast, moving status to
            // SAVING and then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expanded, fileName);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.mivorio.dev137436.app444986.Radio87645.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev137436.app444986.PlaylistManager.extra.FILENAME"));
      } else if ("com.mivorio.dev137436.app444986.Radio87645.PlaylistManager.action.CANCEL".equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }
  
  /**
   * Runs on the main thread as each intent arrives, before it is queued for the worker, so CANCEL
   * can reach work already in progress. It sets the flag, cancels both builders and stops the
   * service; onHandleIntent does nothing for the CANCEL intent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null) {
      if ("com.mivorio.dev137436.app444986.Radio87645.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistFileBuilder.LoadState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
