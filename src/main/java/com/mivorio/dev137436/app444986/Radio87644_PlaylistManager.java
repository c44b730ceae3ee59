/*
 * IntentService that loads, expands and saves a playlist on its worker thread, driven by the LOAD,
 * EXPAND, SAVE and CANCEL actions in Config. Every status change goes through setStatus, which
 * also writes it to a private preferences file, so the static isLoading, isSaving and isExpanding
 * helpers can read it from any context. Results are reported as broadcasts, and a loaded or
 * expanded playlist is kept in a static field that SAVE and EXPAND read. CANCEL is handled in
 * onStartCommand on the main thread, so it can reach tasks that are running while onHandleIntent
 * is busy.
 */
package com.mivorio.dev137436.app444986;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio87644_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance. It is replaced by a successful LOAD or EXPAND,
     * or by setPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the main thread by onStartCommand and onDestroy, and read on the worker thread.
     * The only assignment sets it to true, so once cancelled, this instance reports cancellation
     * for later LOAD and EXPAND intents too.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the stored status; broadcasts send this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFileBuilder fileTask;
    private volatile Playlist.PlaylistBuilder expandTask;

    public Radio87644_PlaylistManager() {
        super("Radio87644_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the file loaded without cancel or error and is fresh enough. For
     * example, with the default maxAge of 86,400,000 ms, a file saved 25 hours before the start
     * time gives a difference of 90,000,000 ms, so the status is STALE and null is returned. A
     * maxAge of zero or less turns the age check off. When the check is on, a timestamp later than
     * the start time also counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        fileTask = new Playlist.PlaylistFileBuilder();
        if (fileTask != null) {
            try {
                long startTimeMillSecs = System.currentTimeMillis();
                fileTask.load(this, filename);

                // A cancel without an error leaves the status at LOADING and returns null. The
                // caller then detects the cancel through fileTask.isCancelled.
                if (!fileTask.isCancelled() && !fileTask.isError()) {
                    long lastModDiffMillSecs = startTimeMillSecs - fileTask.timestamp;

                    if (maxAge > 0 && (lastModDiffMillSecs < 0 || lastModDiffMillSecs > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileTask.build(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (fileTask.isError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to produce NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A missing key gives UNKNOWN. A stored name that matches no constant makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(Config.PLAYLIST_MANAGER_PREF_FILE, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(Config.STATUS_PREF)) {
            String statusName = sharedPreferences.getString(Config.STATUS_PREF, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename falls straight through to ERROR_SAVING and an
     * error broadcast. A successful save broadcasts PLAYLIST_SAVED and returns early. Any
     * exception from save ends on the error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // nothing to save; reported as an error below
        } else {
            setStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistFileBuilder(playlist);

            if (fileTask == null) {
                return;
            }

            try {
                fileTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(Config.PLAYLIST_SAVED_BROADCAST_ACTION);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Config.EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // commit writes synchronously, so the new status is stored before this call returns, ahead
        // of any broadcast that follows.
        final SharedPreferences sharedPreferences = getSharedPreferences(Config.PLAYLIST_MANAGER_PREF_FILE, MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(Config.STATUS_PREF, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure occurred. Filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Config.ERROR_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Config.EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(Config.EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(Config.EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as saving as well as loading, so all three helpers return true while an
     * expansion runs.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A running or pending load is stopped by setting its state directly. The expand task is
     * cancelled whatever the status is.
     */
    @Override
    public void onDestroy() {
        // Don't cancel the save task.
        if (status != PlaylistStatus.SAVING
            && fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
            fileTask.state = Playlist.PlaylistFileBuilder.LoadState.CANCELLED;
        }
        
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread and handles one intent at a time.
     */
    @SuppressWarnings("SpellCheckingInspection")
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (Config.LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;

                final String filename = intent.getStringExtra(Config.EXTRA_FILENAME);
                // When the extra is missing, the one-day default applies.
                final long maxAge = intent.getLongExtra(Config.EXTRA_MAX_AGE_MS, Config.DEFAULT_MAX_AGE_MS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    
                    // Checked after loadPlaylist returns, because the load blocks; a cancel that
                    // arrives during it is seen here.
                    if (this.cancelled || (fileTask != null && fileTask.isCancelled())
                        || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // The status stays FRESH from loadPlaylist. currentPlaylist is replaced
                        // before the broadcast, so receivers that call getPlaylist get the new
                        // playlist.
                        if (playlist != null) {
                            Intent replyIntent = new Intent();
                            replyIntent.setAction(Config.PLAYLIST_LOADED_BROADCAST_ACTION);
                            replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            replyIntent.putExtra(Config.EXTRA_FILENAME, filename);
                            sendBroadcast(replyIntent);
                        }
                    } else {
                        // The status in this reply tells why nothing loaded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent replyIntent = new Intent();
                        replyIntent.setAction(Config.PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        replyIntent.putExtra(Config.EXTRA_STATUS, status.name());
                        replyIntent.putExtra(Config.EXTRA_FILENAME, filename);
                        sendBroadcast(replyIntent);
                    }
                }
            } else if (Config.EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // EXPAND needs a playlist that is already loaded or set; without one it reports
                // ERROR_EXPANDING with no id.
                Playlist thisPlaylist = Radio87644_PlaylistManager.currentPlaylist;
                if (thisPlaylist != null) {
                    final String playlistId = thisPlaylist.playlistId;
                    // All four extras must name string-array resources.
                    final int filesRes = intent.getIntExtra(Config.EXTRA_FILES_RES_ID, 0);
                    final int titlesRes = intent.getIntExtra(Config.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsRes = intent.getIntExtra(Config.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesRes = intent.getIntExtra(Config.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Config.EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty filename. A null filename passes this
                    // test, and savePlaylist then reports it as ERROR_SAVING.
                    final boolean saveExpanded = (!"".equals(filename) && intent.getBooleanExtra(Config.EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, thisPlaylist.playlistId);
                    } else if (thisPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new builder takes its id, activity class, folder and modes from
                            // the current playlist; only the track arrays come from resources.
                            expandTask = new Playlist.PlaylistBuilder(thisPlaylist.playlistId, thisPlaylist.activityClassName);
                            if (expandTask != null) {
                                final String[] files = resources.getStringArray(filesRes);
                                final String[] titles = resources.getStringArray(titlesRes);
                                final String[] descriptions = resources.getStringArray(descriptionsRes);
                                final String[] types = resources.getStringArray(trackTypesRes);
                                expandTask.folder = thisPlaylist.folder;
                                expandTask.playbackMode = thisPlaylist.playbackMode;
                                expandTask.playlistMode = thisPlaylist.playlistMode;
                                expandTask.repeatMode = thisPlaylist.repeatMode;
                                playlist = expandTask.fromArrays(files, titles, descriptions, types).create();
                            }
                        }
                    }
                    
                    // expandTask can be cancelled from onStartCommand or onDestroy while create
                    // runs.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent replyIntent = new Intent();
                            replyIntent.setAction(Config.PLAYLIST_EXPANDED_BROADCAST_ACTION);
                            replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast, and the optional
                            // save runs afterwards, so receivers get EXPANDED before SAVED or an
                            // error.
                            currentPlaylist = playlist;
                            replyIntent.putExtra(Config.EXTRA_PLAYLIST_ID, playlist.playlistId);
                            sendBroadcast(replyIntent);
                        }
                        
                        if (saveExpanded) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Config.SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static playlist; if none is held, the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(Config.EXTRA_FILENAME));
            } else if (Config.CANCEL_ACTION.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * CANCEL is acted on here because onHandleIntent would only see it after the running task
     * finishes. The intent is still passed to super, which queues it, and onHandleIntent then does
     * nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && Config.CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;

            if (fileTask != null) {
                // The load task is stopped by setting its state field directly.
                fileTask.state = Playlist.PlaylistFileBuilder.LoadState.CANCELLED;
            }

            if (expandTask != null) {
                expandTask.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Action, broadcast, preference and extra names shared by the service and its callers.
     */
    public static final class Config {
        static final String LOAD_ACTION = "com.mivorio.dev137436.app444986.Radio87644.PlaylistManager.action.LOAD";
        static final String EXPAND_ACTION = "com.mivorio.dev137436.app444986.Radio87644.PlaylistManager.action.EXPAND";
        static final String CANCEL_ACTION = "com.mivorio.dev137436.app444986.Radio87644.PlaylistManager.action.CANCEL";
        static final String SAVE_ACTION = "com.mivorio.dev137436.app444986.Radio87644.PlaylistManager.action.SAVE";

        static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.mivorio.dev137436.app444986.Radio87644.PlaylistManager.broadcast.PLAYLIST_LOADED";
        static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.mivorio.dev137436.app444986.Radio87644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.mivorio.dev137436.app444986.Radio87644.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.mivorio.dev137436.app444986.Radio87644.PlaylistManager.broadcast.PLAYLIST_SAVED";
        static final String ERROR_BROADCAST_ACTION = "com.mivorio.dev137436.app444986.Radio87644.PlaylistManager.broadcast.ERROR";

        /**
         * Private preferences file; in this service it only holds the STATUS key.
         */
        static final String PLAYLIST_MANAGER_PREF_FILE = "com.mivorio.dev137436.app444986.Radio87644.PlaylistManager";
        static final String STATUS_PREF = "STATUS";

        static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app444986.PlaylistManager.extra.PLAYLIST_ID";
        static final String EXTRA_FILENAME = "com.mivorio.dev137436.app444986.PlaylistManager.extra.FILENAME";
        static final String EXTRA_MAX_AGE_MS = "com.mivorio.dev137436.app444986.PlaylistManager.extra.MAX_AGE_MILLISECS";
        static final String EXTRA_STATUS = "com.mivorio.dev137436.app444986.PlaylistManager.extra.STATUS";
        static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app444986.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

        static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app444986.PlaylistManager.extra.FILES_RES_ID";
        static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app444986.PlaylistManager.extra.TITLES_RES_ID";
        static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app444986.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app444986.PlaylistManager.extra.TRACK_TYPES_RES_ID";

        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. This fits in an int, so nothing overflows
         * before the value is widened to long.
         */
        static final long DEFAULT_MAX_AGE_MS = 24 * 60 * 60 * 1000;
    }
}
