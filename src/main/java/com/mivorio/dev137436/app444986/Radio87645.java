/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService plus an AudioCacheService that it binds in onStart and unbinds in
 * onStop. The playlist is either built straight from resource arrays or loaded and expanded in the
 * background by Radio87645_PlaylistManager. In the background case PlaylistManagerReceiver takes
 * the finished playlist, carries over the shuffle and repeat modes, syncs it with the service and
 * rebinds the adapter. AudioServiceReceiver turns player broadcasts into button, title, time and
 * blink updates, but only while the service plays this screen's playlist. Long-pressing a row
 * opens a context menu whose group ids pick an action: the sound-setting permission chain,
 * sharing, the two-dialog track info flow, or cache operations.
 */
package com.mivorio.dev137436.app444986;

import android.Manifest;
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
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for its own control buttons and as both the row-click and
 * context-menu callback of AudioListAdapter. setupRecyclerAdapter passes this activity to the
 * adapter for all three roles.
 */
public class Radio87645 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemContextMenuListener {

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static MivorioActivity.ParentChecker sParentChecker =
            new MivorioActivity.ParentChecker();
    private static boolean sFirstLaunch = true;
    /**
     * A value of -1 means not yet resolved; onCreate fills it from AppInfo. The share actions
     * later pass it to AppInfo.getAppName when they build their fallback text.
     */
    int accentColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The vertical scroll offset of the track info dialog's ScrollView. It is captured in
     * onSaveInstanceState and reapplied in onPrepareDialog so that a recreated dialog returns to
     * the same spot.
     */
    int trackInfoScrollY;
    /**
     * These five strings are the content of the track info dialog (dialog 2). showTrackInfo writes
     * them, onPrepareDialog reads them, and the instance-state bundle carries them across
     * recreation. Empty or null values hide their section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(3), saved as
     * "GettingTrackInfo" while non-null, and cleared when the fetch ends, fails or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo and prepareTrackInfo.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * isNewTrackHtml compares stream URIs against this value. When a live stream's URI equals it,
     * onPrepareDialog shows empty metadata instead of starting a fetch. Being volatile, a write
     * from another thread is visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be on screen. The dialog's OK and cancel clear it. When
     * onCreate finds it set, it loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The last text passed to setTrackTitle. It is saved in the bundle and shown again by
     * onCreate, and the Stopped and now-playing handlers compare it with the no_track string.
     */
    private String statusText;
    /**
     * A lazily found view. Setting it to null (in playTrackAt and onStop) makes the next
     * updatePlaybackUi set the title again from the service's now-playing text.
     */
    private TextView trackTitleView;
    private int toolbarSwatchColor;
    /**
     * The options-menu refresh item; it is null until onCreateOptionsMenu runs and whenever
     * needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the playlist is expandable. Only then does the options menu keep the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made before the menu item existed; onCreateOptionsMenu starts
     * the spinner once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Neither these four flags nor shareActionVisible is assigned anywhere else in this class, so
     * they stay false. As a result onContextCreate adds only the track info item, and
     * onCreateOptionsMenu removes the share item.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean shareActionVisible = false;
    /**
     * Codes 1, 2 and 3 stand for ringtone, notification and alarm, and -1 means nothing is
     * pending. Together with pendingTrackIndex, this code survives the confirm dialog, the system
     * settings screen and the permission prompt, so the chosen row can be set as a sound
     * afterwards.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Inflated in onCreateDialog(2). onPrepareDialog fills its sections, and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Control views are looked up lazily and cached. onStop drops trackTitleView and seekBar so
     * that they are found again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;

    /**
     * The default here is replaced in onStart by the value from PodcastPreferences.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * One toast is reused, so a new message replaces the text of one still showing rather than
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * True when the track resource arrays reference playlists that must be expanded. It gates
     * background loading in onCreate, saving in onStop and reloading in onRestart, and it is kept
     * across recreation.
     */
    private boolean playlistExpandable;
    /**
     * onCreate sets it false. When it is true, the next service connection or adapter setup starts
     * row 0 and then clears it.
     */
    private boolean playOnConnect;

    /**
     * This screen's playlist. It can be replaced by the PlaylistManager result, or by the
     * service's own instance when the ids match in onServiceConnected.
     */
    private Playlist playlist;
    /**
     * Set by serviceConnection and cleared in onDestroy. Before binding completes it is null,
     * which is why most callers check it.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStore cacheState;

    private int textColor = 0xdfffffff;
    private int accentTextColor = 0xdfffffff;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * serviceBinding is set before bindService is called, so onStart cannot bind a second time
     * before onServiceConnected sets serviceBound. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    /**
     * Cancelled and dropped in onStop.
     */
    private UpdateCacheTask cacheCheckTask;

    /**
     * Builds the event name from constant parts: "Radio" lowercased plus "_event" gives
     * "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Formats one item into the listening_to string resource. With title "Song", artist "A", no
     * album and year "1999", headLine becomes "Song (A, 1999)". If the item also has a shareable
     * URI, that URI follows after a space. A null item formats an empty headline.
     */
    private String buildNowPlayingText(AudioItem item) {
        String headLine = "";
        if (item != null) {
            headLine = item.title;
            // When the title is missing, the URI is used as the headline (or "" if it too is
            // empty). The artist, album, year and URI suffix are not added in that case.
            if (headLine == null || headLine.length() <= 0) {
                headLine = item.uri;
                if (headLine == null || headLine.length() <= 0)
                    headLine = "";
                else
                    headLine = item.uri;
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only if at least one of artist, album or year is
                // non-empty. The present values are joined with ", " in that fixed order.
                if (hasArtist || hasAlbum || hasYear) {
                    headLine = headLine + " (";
                    if (hasArtist) {
                        headLine = headLine + artist;
                        if (hasAlbum)
                            headLine = headLine + ", " + album;
                        if (hasYear)
                            headLine = headLine + ", " + year;
                    } else if (hasAlbum) {
                        headLine = headLine + album;
                        if (hasYear)
                            headLine = headLine + ", " + year;
                    } else if (hasYear) {
                        headLine = headLine + year;
                    }
                    headLine = headLine + ")";
                }
                // A single space separates the details from the URI; the space is left out when
                // the headline is empty.
                if (item.hasShareableUri()) {
                    if (headLine.length() > 0)
                        headLine = headLine + " ";
                    headLine = headLine + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{
                headLine
        });
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON playlist file and passes maxAge in
     * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast that
     * PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev137436.app444986.Radio87645.PlaylistManager.action.LOAD", null, this, Radio87645_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app444986.PlaylistManager.extra.FILENAME", "Radio87645_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app444986.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives the fetched stream metadata for a live-stream item. The loader state is cleared at
     * once. Everything else is posted to the handler, so the dialog work runs on the thread that
     * created the activity: the progress dialog is removed, the dialog fields are filled and
     * dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog rather than just dismissing it, so the next
                    // showDialog(3) creates a fresh instance.
                    removeDialog(3);
                    String text;
                    String newLine = System.getProperty("line.separator");
                    // With no metadata, or the exact instance returned by StreamMetadata.empty(),
                    // the dialog shows only the item title and the trackInfoShoutcast section
                    // stays hidden.
                    if (info == null || info == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        text = "";
                    } else {
                        // The current song goes under the title, separated by a blank line (two
                        // line separators).
                        if (info.getCurrentSong().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + info.getCurrentSong();
                        else
                            trackInfoTitle = item.title;
                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate. Each number is
                        // formatted through its own string resource.
                        text = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                newLine +
                                getString(R.string.metadata_current_listeners, new Object[]{
                                        Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)
                                }) +
                                newLine +
                                getString(R.string.metadata_peak_listeners, new Object[]{
                                        Integer.valueOf(info.peakListeners)
                                }) +
                                newLine +
                                getString(R.string.metadata_max_listeners, new Object[]{
                                        Integer.valueOf(info.maxListeners)
                                }) +
                                newLine +
                                getString(R.string.metadata_bitrate, new Object[]{
                                        Integer.valueOf(info.bitrate)
                                });
                    }
                    // Stream metadata has no artist, album or year, so these are blanked.
                    // Otherwise values from an earlier file track would remain visible.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = text;
                    trackInfoDescription = item.description;
                    // Opens the new info at the top rather than at the scroll position of a
                    // previous dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog reads the fields set above, so they must be assigned before
                    // this call.
                    showDialog(2);
                    isNewTrackHtml(item.uri);
                }

            });
    }

    // The track info task is done
    void prepareTrackInfo() {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
    }

    // The track info dialog opens at its top
    void displayTrackInfo() {
        trackInfoScrollY = 0;
    }

    // This screen's share action is switched off (shareMenuEnabled), so there is no share intent to update
    void updateShareIntent() {
    }

    /**
     * Records the code and row first, because the permission answer arrives later in
     * onRequestPermissionsResult. If permission is already granted the sound is set immediately.
     * If a rationale is due, a confirm dialog asks first. Otherwise the system prompt is shown
     * directly.
     */
    private void checkStoragePermission(final int permissionRequestCode, final int trackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showConfirmDialog(getString(R.string.file_save_permission_request), new android.content.DialogInterface.OnClickListener() {

                    // showConfirmDialog sends both OK and Cancel to this listener. Only
                    // BUTTON_POSITIVE goes on to the system prompt; any other button drops the
                    // pending request.
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio87645.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, Radio87645.this.permissionRequestCode);
                                return;

                            default:
                                Radio87645.this.permissionRequestCode = -1;
                                Radio87645.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new android.content.DialogInterface.OnCancelListener() {

                    // Dismissing the dialog with back or an outside touch also drops the pending
                    // request.
                    public void onCancel(DialogInterface dialog) {
                        Radio87645.this.permissionRequestCode = -1;
                        Radio87645.this.pendingTrackIndex = -1;
                    }
                });
            else
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, permissionRequestCode);
        else {
            // Maps codes 1, 2 and 3 to the RingtoneManager ringtone, notification and alarm types;
            // any other code does nothing.
            switch (permissionRequestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // The request is finished synchronously here, so the pending state is reset at once.
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * The mode is written both to this screen's playlist and to the service's playlist, which can
     * be a different object. It is then saved under PLAYLIST_MODE in the shared "AudioActivity"
     * preferences. commit() writes synchronously on the calling thread.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String announcement) {
        if (playlist != null)
            playlist.playlistMode = mode;
        Playlist audioServicePlaylist = null;
        if (audioService != null)
            audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null)
            audioServicePlaylist.playlistMode = mode;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev137436.app444986.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (announcement != null && announcement.length() > 0)
            showToast(announcement);
    }

    /**
     * Works like setPlaylistMode, but the service is updated through its own setRepeatMode. The
     * mode is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String announcement) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev137436.app444986.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (announcement != null && announcement.length() > 0)
            showToast(announcement);
    }

    /**
     * One click listener serves both buttons, so callers tell them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). A separate cancel listener covers dismissal.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener onClickListener, android.content.DialogInterface.OnCancelListener onCancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button is shown only when the service is playing and its playlist has this
     * playlist's id; otherwise the play button is shown. The two buttons are always in opposite
     * visibility states.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * Needs a bound cache service and a non-empty URI, and then checks for the file at the path
     * the cache service derives from that URI. UpdateCacheTask calls it from its background
     * thread.
     */
    private boolean isCachedFilePresent(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Returns false for null and for the URI stored in lastBadHtml. While lastBadHtml is null, any
     * non-null URI counts as new.
     */
    private boolean isNewTrackHtml(String candidate) {

        return candidate != null && !candidate.equals(lastBadHtml);
    }

    /**
     * Stores the request, then offers to open the system write-settings screen for this package.
     * That screen returns to onActivityResult with request code 50, which continues to
     * checkStoragePermission if the permission was granted. Declining or cancelling clears the
     * request.
     */
    private void requestWriteSettingsPermission(final int permissionRequestCode, final int trackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new android.content.DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app444986"));
                        startActivityForResult(intent, 50);
                        return;

                    default:
                        Radio87645.this.permissionRequestCode = -1;
                        Radio87645.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new android.content.DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                Radio87645.this.permissionRequestCode = -1;
                Radio87645.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands a freshly loaded playlist to the service, carrying over the service's current track and player state.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.noop();
                // If the service's playlist and ours are not the same by isSameAs, the new
                // playlist is handed over only when its id matches the service's playlist.
                // Otherwise the method returns early and the service keeps playing its own list.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.hasSameId(newPlaylist))
                        return;
                    // The service's index is trusted only if it points at the item the service
                    // actually has current. Otherwise the current item is looked up in the new
                    // list, first by equality and then by its URI as id. If nothing is current the
                    // result is -1.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1)
                                serviceIndex = newPlaylist.indexOfId(currentItem.uri);
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index not found in the new list (such as -1) is not applied, and the new
                    // playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(serviceIndex))
                        newPlaylist.setCurrentIndex(serviceIndex);
                }
                // Copies the service's player state so that the new playlist, which
                // savePlaybackState persists, reflects what is actually playing.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the ids match or when the service had no playlist yet. The value 3 is
            // the same player type that this class sends as the PLAYER_TYPE extra.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null and empty texts are ignored. The toast is created once and only its text changes
     * afterwards.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * An argument of -1 means the text color is taken from the contrast of the themed toolbar
     * color; otherwise the given color is used. If the toolbar theme attribute resolves to 0, the
     * previous textColor is kept (initially 0xdfffffff). The accent text color starts as the text
     * color and is then derived from the toolbar color. Finally the play, pause and stop icons and
     * the title and time texts are tinted.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int toolbarStyleResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarStyleResId != 0) {
                int toolbarColor = ThemeUtils.getToolbarColor(this, toolbarStyleResId);
                this.textColor = ThemeUtils.getContrastColor(toolbarColor);
            }
        } else {
            this.textColor = textColor;
        }
        this.accentTextColor = this.textColor;
        int toolbarColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarColor != 0) {
            toolbarColor = ThemeUtils.getToolbarColor(this, toolbarColor);
            this.accentTextColor = ThemeUtils.getDerivedColor(toolbarColor, this.textColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(this.textColor);
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(this.textColor);
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Each guard shows a long toast and stops: external storage not mounted, no playlist, no item
     * at the position, a live stream, or a ringtone on a device without telephony. When all pass,
     * SetRingtoneService receives the item, the playlist folder and the sound type.
     * getSoundTypeName throws for types other than the three RingtoneManager constants, and this
     * class passes only those.
     */
    private void setAsSound(int position, int soundType) {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mounted)
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    if (item.sourceType.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{
                                getSoundTypeName(soundType)
                        }), Toast.LENGTH_LONG).show();
                    else if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app444986.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev137436.app444986.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app444986.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{
                    getSoundTypeName(soundType)
            }), Toast.LENGTH_LONG).show();
    }

    /**
     * Also keeps the text in statusText so that onSaveInstanceState can carry it across
     * recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Moves the playlist's current index and reads the row's item from the adapter. It then hands
     * the playlist to the service with auto-play off and sends the play action with TRACK_INDEX.
     * trackTitleView is cleared so the title is refreshed. If the service is not bound, binding
     * starts and onServiceConnected refreshes the UI; otherwise the UI is refreshed immediately.
     * recyclerView must already exist, which onCreate ensures.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem) adapter.getItem(position);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app444986.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position >= 0) {

            playTrackAt(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each menu item uses the row position as its item id and the action as its group id.
     * onContextItemSelected decodes both. The track info item (group 6) is added only when the row
     * has an item.
     */
    @Override
    public final void onContextCreate(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneDevice())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Takes the mode from this screen's playlist first, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode playlistMode = null;
        if (playlistMode == null)
            if (playlist != null)
                playlistMode = playlist.playlistMode;
            else if (audioService != null)
                playlistMode = audioService.getPlaylistMode();
            else
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        return playlistMode;
    }

    private String getSoundTypeName(int soundType) {
        String typeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeName;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) as listIndex in this
     * activity's preferences, where setupRecyclerAdapter reads it back. With a playlist it also
     * stores the player state name and current index. onPause and the refresh action call it.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        AudioService.PlayerState playerState = playlist.playerState;
                        editor.putString("playerState", playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds an empty playlist with this screen's folder and modes and registers it as the
     * manager's current playlist. It then asks the manager to expand it from the four resource
     * arrays and save it to the JSON file afterwards. The local variable shadows the field, so
     * this.playlist changes only when PLAYLIST_EXPANDED arrives. Until then the refresh spinner
     * runs.
     */
    private void loadDefaultPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app444986.Radio87645.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio87645_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio87645/radio_playlist_444986_137436_87645";
        builder.playbackMode = Playlist.PlaybackMode.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = getClass().getName();
        Playlist playlist = builder.create();
        Radio87645_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev137436.app444986.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87645_track_files);
        intent.putExtra("com.mivorio.dev137436.app444986.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87645_track_titles);
        intent.putExtra("com.mivorio.dev137436.app444986.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87645_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app444986.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87645_track_types);
        intent.putExtra("com.mivorio.dev137436.app444986.PlaylistManager.extra.FILENAME", "Radio87645_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app444986.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter once and later only swaps in the current playlist. The saved listIndex
     * is restored so the list reopens at the same row. With playOnConnect set, row 0 is played if
     * the service is stopped, or paused on a different playlist (&& binds tighter than ||).
     * playOnConnect is then cleared.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                int layoutResId = R.layout.audio_list_row_radio87645;
                AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, layoutResId);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            if (playOnConnect && playlist != null && audioService != null) {
                boolean serviceHasPlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !serviceHasPlaylist)
                    playTrackAt(0);
                playOnConnect = false;
            }
        }
    }

    /**
     * If the menu has not been created yet, the request is remembered in startProgressWhenReady
     * and honoured by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner action view and cancels any deferred spinner request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * Below API 23 no runtime write-settings permission exists, so this returns true; from API 23
     * it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 ? true : Settings.System.canWrite(this);
    }

    /**
     * Counts the device as a phone when TelephonyManager is unavailable or reports any phone type
     * other than NONE. setAsSound and onContextCreate use it to decide whether a ringtone is
     * allowed.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Does nothing beyond showing the play button unless the service is bound and plays this
     * playlist. The title is set only while trackTitleView is null, because setTrackTitle caches
     * the view, so only the first call after a reset sets it. While the service is playing,
     * progressRunnable is scheduled one second later and then reschedules itself.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            boolean hasTrack = audioService.isActive();
            if (hasTrack) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormat.format(position));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
            } else {
                setTimeText("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        } else
            updatePlayPauseButtons(false);
    }

    /**
     * The manager reads the playlist through its static setter, so setCurrentPlaylist must come
     * before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app444986.Radio87645.PlaylistManager.action.SAVE", null, this, Radio87645_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app444986.PlaylistManager.extra.FILENAME", "Radio87645_playlist.json");
        Radio87645_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Compares playlist ids and is false when either the service or this playlist is missing. Most
     * UI updates and broadcast handling depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.hasSameId(servicePlaylist);
        }
        return result;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio87645_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The possible parent activity class names come from the activity_000_classes string array.
     */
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
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen. The result code is not used; the
     * permission is checked again directly. If it is granted and a request is pending, the chain
     * continues to the storage permission. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50)
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                    checkStoragePermission(permissionRequestCode, pendingTrackIndex);
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    /**
     * Dispatches by view id. Play hands this playlist to the service and asks it to play the
     * playlist's current index (0 without a playlist). Pause and stop only send actions, and only
     * when the service is bound.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = 0;
                    if (playlist != null)
                        position = playlist.getCurrentIndex();
                    intent.putExtra("com.mivorio.dev137436.app444986.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev137436.app444986.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else
                if (id == R.id.pause) {
                    if (audioService != null)
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                } else
                    if (id == R.id.stop) {
                        if (audioService != null)
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    } else
                        if (id == R.id.prev) {
                            if (isPlayingThisPlaylist())
                                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                            else
                                if (playlist != null) {
                                    playlist.previous();
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null)
                                        adapter.notifyDataSetChanged();
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                        } else
                            if (id == R.id.next) {
                                if (isPlayingThisPlaylist())
                                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                                else
                                    if (playlist != null) {
                                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null)
                                            adapter.notifyDataSetChanged();
                                    } else {
                                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                    }
                            } else
                                if (id == R.id.indicator_shuffle) {
                                    Playlist.PlaylistMode newMode;
                                    if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                                        newMode = Playlist.PlaylistMode.SHUFFLE;
                                        setPlaylistMode(newMode, getString(R.string.audio_shuffle_is_on));
                                    } else {
                                        newMode = Playlist.PlaylistMode.SEQUENTIAL;
                                        setPlaylistMode(newMode, getString(R.string.audio_shuffle_is_off));
                                    }
                                } else
                                    if (id == R.id.indicator_repeat) {
                                        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                                        // Without a playlist the mode counts as OFF, so the first
                                        // tap selects ONE_TRACK.
                                        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                                        switch (repeatMode) {
                                            case OFF:
                                                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                                                setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                                                break;

                                            case ONE_TRACK:
                                                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                                                setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                                                break;

                                            case ALL_TRACKS:
                                                repeatMode = Playlist.RepeatMode.OFF;
                                                setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                                                break;

                                            default:
                                                break;
                                        }
                                    }
        }
    }

    /**
     * The item id carries the row position set in onContextCreate, and -1 falls through to the
     * superclass. Every known group returns true even when a guard skips its work; unknown groups
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 run the same chain. Without write-settings permission,
                // requestWriteSettingsPermission runs first and later resumes into
                // checkStoragePermission with the same code. The codes match those that
                // checkStoragePermission and onRequestPermissionsResult map to sound types.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings())
                            checkStoragePermission(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            checkStoragePermission(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            checkStoragePermission(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }
                    break;

                // Shares buildNowPlayingText for the row as plain text. If that text is empty, a
                // listening_to line with the app name is used instead.
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String text = buildNowPlayingText(track);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, new Object[]{
                                            AppInfo.getAppName(this, accentColor)
                                    });
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                // Stores the item and shows the progress dialog; onPrepareDialog(3) then reads
                // pendingTrackInfoItem to start the matching fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.sourceType.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Groups 11 and 12 download a cacheable, non-live item, with 11 also asking for
                // autoplay. A bound cache service is called directly. Without one, a DOWNLOAD
                // intent carries the URI and the AUTOPLAY flag to AudioCacheService.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable()) {
                            boolean isInternetLink = audioItem.sourceType.isLiveStream();
                            if (!isInternetLink) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev137436.app444986.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev137436.app444986.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev137436.app444986.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable()) {
                            boolean isInternetLink = audioItem.sourceType.isLiveStream();
                            if (!isInternetLink) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev137436.app444986.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev137436.app444986.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev137436.app444986.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;

                // A download can only be cancelled through the bound cache service. Without it
                // this does nothing.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                    playTrackAt(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                // Groups 16 and 17 pause or stop only when the row is the current item of the
                // playlist the service is playing; for any other row they do nothing.
                case 16:
                    if (audioService != null && playlist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean isPlayingThisPlaylist = playlist.hasSameId(audioPlaylist);
                        boolean isCurrentItem = isPlayingThisPlaylist && playlist.isCurrent(position);
                        if (isPlayingThisPlaylist && isCurrentItem) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean isPlayingThisPlaylist = playlist.hasSameId(audioPlaylist);
                        boolean isCurrentItem = isPlayingThisPlaylist && playlist.isCurrent(position);
                        if (isPlayingThisPlaylist && isCurrentItem) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                // For the playing row the service's player is released and the row's cache
                // progress reset to 0. For other rows only the progress is reset, which needs the
                // cache service. The list is redrawn only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean isPlayingThisPlaylist = playlist.hasSameId(audioPlaylist);
                        boolean isCurrentItem = isPlayingThisPlaylist && playlist.isCurrent(position);
                        if (isPlayingThisPlaylist && isCurrentItem) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.release();
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getTitle(position), 0);
                            refresh = true;
                        } else
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTitle(position), 0);
                                refresh = true;
                            }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when the service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev137436.app444986.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev137436.app444986.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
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

    /**
     * Inflates the radio controls into the ViewStub, wires the buttons, sets up the list and
     * restores the track info state. It then chooses how to get the playlist: load or expand it
     * through the manager, build it directly from resources, or, if the manager is already
     * loading, only restore the flags and spinner. It ends by setting the volume stream, recording
     * the display rotation and applying the toolbar colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio87645_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps the id from its own root.
            stub.setInflatedId(ViewStub.NO_ID);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        // recyclerView is used without null checks from here on, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1)
            accentColor = AppInfo.getAccentColor(this);
        // True when the bundle shows that a track info fetch was pending at save time.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        playOnConnect = false;
        // When the manager is idle, the playlist source is decided here; when it is already
        // loading, the running job's broadcast will deliver the playlist.
        if (!Radio87645_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasPlaylistReferences(this, R.array.Radio87645_track_files, R.array.Radio87645_track_types);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 0 when a track info dialog is showing or was pending, and one day
                // (DateUtils.DAY_IN_MILLIS) otherwise.
                long maxAge = 0;
                if (!showingTrackInfo && !gettingTrackInfo)
                    maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                // Without playlist references the playlist is built synchronously from the four
                // resource arrays, so the adapter can be set up right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio87645/radio_playlist_444986_137436_87645";
                builder = builder.fromResources(this, R.array.Radio87645_track_files, R.array.Radio87645_track_titles, R.array.Radio87645_track_descriptions, R.array.Radio87645_track_types);
                builder.playbackMode = Playlist.PlaybackMode.AUTOMATIC;
                builder.playlistMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.activityClassName = getClass().getName();
                playlist = builder.create();
                setupRecyclerAdapter();
            }
        } else {
            // A fresh start recomputes whether the playlist is expandable. A recreated activity
            // keeps the values it restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasPlaylistReferences(this, R.array.Radio87645_track_files, R.array.Radio87645_track_types);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner again if an expansion was still running when the activity was
            // recreated.
            if (Radio87645_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        SessionHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        // Stored in displayRotation.
        if (d != null)
            displayRotation = d.getRotation();
        // The -1 argument derives the colors from the theme; onToolbarSwatchReady applies them
        // again once a swatch color is known.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs: 3 is an indeterminate progress dialog shown during a fetch,
     * and 2 is the track info view. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    // Cancelling the progress dialog stops the task and removes the dialog, but
                    // only while a task is recorded.
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills this view and onSaveInstanceState
                // reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    // OK and cancel both clear showingTrackInfo, so a later save no longer records
                    // the dialog as open.
                    public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is removed because shareActionVisible is false. The refresh item is kept only
     * when the playlist is expandable, and a spinner requested earlier is started now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running info fetch and drops the service reference after the superclass has
     * finished.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Share builds its text from the service's now-playing text when the service is active,
     * skipping the no_track text, and appends a shareable URI. Otherwise it uses the playlist's
     * current item. If both give nothing, the app-name line is used.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.share) {
            String shareText = "";
            if (audioService != null && audioService.isActive()) {
                String trackName = audioService.getNowPlayingText();
                if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                    shareText = getString(R.string.listening_to, new Object[]{
                            trackName
                    });
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (shareText.length() > 0)
                        shareText = shareText + " ";
                    shareText = shareText + audioItem.uri;
                }
            } else
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(audioItem);
                    }
                }
            if (shareText.length() == 0)
                shareText = getString(R.string.listening_to, new Object[]{
                        AppInfo.getAppName(this, accentColor)
                });
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            handled = true;
        } else
            if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
            } else
                if (id == R.id.refresh) {
                    // Saves the scroll position and player state before expanding the playlist
                    // again from resources.
                    savePlaybackState();
                    loadDefaultPlaylist();
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    handled = true;
                } else
                    if (id == R.id.shuffle_mode_on) {
                        // handled stays false for both shuffle items, so the superclass also
                        // receives them.
                        setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        handled = false;
                    } else
                        if (id == R.id.shuffle_mode_off) {
                            setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                            handled = false;
                        } else
                            if (id == R.id.repeat_mode_off) {
                                if (playlist != null) {
                                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                    handled = true;
                                }
                            } else
                                if (id == R.id.repeat_mode_single) {
                                    if (playlist != null) {
                                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                        handled = true;
                                    }
                                } else
                                    if (id == R.id.repeat_mode_all) {
                                        if (playlist != null) {
                                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                            handled = true;
                                        }
                                    } else
                                        if (id == R.id.goto_current_track) {
                                            // This item always answers with the no_current_track
                                            // toast.
                                            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                                            handled = true;
                                        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving in onPause means the scroll row and player state are stored whenever the screen
        // leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each section (title, artist, album, year, trackInfoShoutcast, description) is
     * shown when its field has text, and its heading, line and text are hidden otherwise. An empty
     * title falls back to track_has_no_title. For dialog 3 the fetch for pendingTrackInfoItem
     * starts here, so it runs each time the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else
            if (id == 3) {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // A live stream is fetched with StreamInfoTask unless its URI equals
                    // lastBadHtml, in which case empty metadata is shown at once.
                    if (item.sourceType.isLiveStream()) {
                        if (isNewTrackHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            Radio87645StreamInfoListener listener = new Radio87645StreamInfoListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoLoader = task;
                            task.execute(new String[]{
                                    item.uri
                            });
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        Radio87645TrackInfoListener listener = new Radio87645TrackInfoListener(this, item);
                        // For bundled assets the task reads through an AssetFileDescriptor. A
                        // failed open clears the loader state and posts
                        // Radio87645TrackInfoWithoutTags instead.
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(listener);
                            trackInfoLoader = assetTrackInfoTask;
                            try {
                                String uri = item.uri;
                                // Asset paths are relative to the playlist folder: folder "f" and
                                // URI "x.mp3" open "f/x.mp3". With a null or empty folder, the URI
                                // is used as it is.
                                if (playlist.folder != null && !"".equals(playlist.folder))
                                    uri = playlist.folder + "/" + uri;
                                AssetFileDescriptor fd = getAssets().openFd(uri);
                                assetTrackInfoTask.execute(new AssetFileDescriptor[]{
                                        fd
                                });
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoLoader = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                    handler.post(new Radio87645TrackInfoWithoutTags(this, item));
                            }
                        } else {
                            // Items that are neither live streams nor assets are read from their
                            // URI by RemoteTrackInfoTask.
                            RemoteTrackInfoTask urlTrackInfoTask = new RemoteTrackInfoTask(listener);
                            trackInfoLoader = urlTrackInfoTask;
                            urlTrackInfoTask.execute(new String[]{
                                    item.uri
                            });
                        }
                    }
                } else if (handler != null)
                    handler.post(new Radio87645TrackInfoFailed(this));
            }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the first grant result is checked. The row comes from pendingTrackIndex, stored when
     * the request was made. The pending state is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the playlist is expandable, the manager's stored status decides what happens: EXPANDED
     * expands from resources again, SAVED loads the file with a one-day max age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            SessionHelper.resume();
            PlaylistStatus playlistStatus = Radio87645_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                loadDefaultPlaylist();
            else
                if (playlistStatus == PlaylistStatus.SAVED)
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys mirror the reads in onCreate. The scroll offset is taken from the live view only
     * while dialog 2 is showing; otherwise the earlier value in trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services once, registers the three receivers (each only while its field is null)
     * and refreshes the UI. If the service has not connected yet, the refresh just shows the play
     * button.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev137436.app444986.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app444986.extra.PLAYER_TYPE", 3);
            // The START action with player type 3 is the intent used to bind AudioService.
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            // Records whether binding was accepted, so onStop unbinds only what was actually
            // bound.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev137436.app444986.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev137436.app444986.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev137436.app444986.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev137436.app444986.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev137436.app444986.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, broadcastFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev137436.app444986.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.mivorio.dev137436.app444986.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, broadcastFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev137436.app444986.Radio87645.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.mivorio.dev137436.app444986.Radio87645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.mivorio.dev137436.app444986.Radio87645.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.mivorio.dev137436.app444986.Radio87645.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.mivorio.dev137436.app444986.Radio87645.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, broadcastFilter);
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving. It then cancels the cache
     * task, unbinds both services and unregisters the receivers. The fields are nulled so onStart
     * binds and registers again. Cached views are dropped and the spinner is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio87645_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // With trackTitleView null, the next updatePlaybackUi sets the title from the service
        // again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls background unchanged, but the text colors are still
        // applied.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            View musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(toolbarSwatchColor);
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Created while the activity is constructed, so runnables posted to it run on that thread, the
     * main thread.
     */
    private final Handler handler = new Handler();
    private boolean blinkVisible = false;
    /**
     * Toggles the time view between visible and invisible on each tick. blinkVisible starts false,
     * so the first tick hides the text. The receiver and connection handlers start it when
     * playback pauses and stop it, leaving the text visible, when playback prepares, plays or
     * stops.
     */
    private Blinker blinkHandler = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }

        }
    });
    private int displayRotation = -1;
    /**
     * Refreshes the time, and the seek bar once the Stopped handler has found it, every second.
     * Each run schedules the next only while the service is playing, so the loop ends by itself
     * after a pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null)
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setTimeText(TimeFormat.format(position));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
        }
    };
    /**
     * On connect it records the service and refreshes the UI, and starts blinking if this playlist
     * is paused. It then reconciles playlists: an empty service receives this playlist; a service
     * with the same id becomes the owner, and this screen and the adapter adopt the service's
     * instance so both share one object. A service playing a different playlist is left alone.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused && blinkHandler != null)
                blinkHandler.start();

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.getItemCount() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.hasSameId(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                if (playOnConnect) {
                    playTrackAt(0);
                    playOnConnect = false;
                }
            }
        }


        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Keeps the cache service reference and asks it to save under "Radio87645_cache.dat" as soon
     * as it connects.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestSave("Radio87645_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheState = null;
        }
    };

    /**
     * Compares each playlist row's cache entry with the files on storage and the service's player
     * state in the background. It returns true when any entry changed, and onPostExecute then
     * redraws the list. All state is read through radio, which must be set before execute().
     */
    final class UpdateCacheTask extends AsyncTask {
        Radio87645 radio;

        @Override
        protected final Object doInBackground(Object params[]) {
            boolean changed;
            // Without a playlist or a bound cache service there is nothing to compare, and the
            // result is false.
            if (radio.playlist != null && radio.audioCacheService != null) {
                // Cache entries count as present only when external storage is available; queued
                // downloads start only when it is writable.
                boolean cacheEnabled = FileUtil.isExternalStorageAvailable();
                boolean autoDownload = FileUtil.isExternalStorageWritable();
                if (radio.audioService != null) {
                    boolean playingThisPlaylist = radio.playlist.hasSameId(radio.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (playingThisPlaylist)
                        currentItem = radio.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int count = radio.playlist.getItemCount();
                    changed = false;
                    int i = 0;
                    // The loop stops at the item count or as soon as the task is cancelled.
                    do {
                        if (i >= count || isCancelled())
                            break;
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean itemIsCurrent = item.matches(currentItem);
                            if (radio.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(fromUri);
                                // For example, an entry marked downloaded whose file is missing,
                                // or whose storage is unavailable, is marked not downloaded, and
                                // the change is reported.
                                if (cacheItem.downloaded && !(cacheEnabled && radio.isCachedFilePresent(fromUri))) {
                                    radio.audioCacheService.setDownloaded(fromUri, false);
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.sourceType.isLiveStream()) {
                                        radio.audioCacheService.download(item.uri, false, false);
                                    }
                                } else
                                if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!playingThisPlaylist || !itemIsCurrent)) {
                                    radio.audioCacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused. In other states the entry
                            // is left as it is.
                            if (playingThisPlaylist && itemIsCurrent) {
                                boolean playing = radio.audioService.isPlaying();
                                if (playing) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(fromUri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        radio.audioCacheService.setStatus(fromUri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else {
                                    boolean paused = radio.audioService.isPaused();
                                    if (paused) {
                                        radio.audioCacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        i++;
                    } while (true);
                } else {
                    // Without the audio service only the downloaded flags are checked.
                    int count = radio.playlist.getItemCount();
                    changed = false;
                    for (int i = 0; i < count; ) {
                        if (isCancelled())
                            break;
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (radio.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(fromUri);
                                if (cacheItem.downloaded && !(cacheEnabled && radio.isCachedFilePresent(fromUri))) {
                                    radio.audioCacheService.setDownloaded(fromUri, false);
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }


        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean value = (Boolean) result;
            if (!isCancelled() && value.booleanValue() && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev137436.app444986.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app444986.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Does nothing unless the service plays this playlist. STATE_CHANGED must carry the name of a
     * PlayerState constant, because valueOf throws for null or unknown names. After any state
     * change the rows are redrawn.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev137436.app444986.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev137436.app444986.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app444986.extra.PLAYER_TYPE", 0);
                    AudioService.PlayerState newState = AudioService.PlayerState.valueOf(stateName);
                    switch (newState) {
                        // Preparing shows the title and the pause button, stops the blinking with
                        // the time visible, and resets the progress to 0:00.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinkHandler != null && timeCurrentView != null) {
                                blinkHandler.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setTimeText("0:00");
                            break;

                        // Stopped also looks up the seek bar, which progressRunnable uses
                        // afterwards. It resets progress, shows the play button and blanks the
                        // title unless it already shows no_track.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkHandler != null && timeCurrentView != null) {
                                blinkHandler.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;

                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkHandler != null && timeCurrentView != null) {
                                blinkHandler.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Pausing starts the blink, which keeps running until another state stops
                        // it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHandler != null)
                                blinkHandler.start();
                            break;

                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev137436.app444986.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev137436.app444986.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev137436.app444986.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormat.format(position));
                    }
                } else if ("com.mivorio.dev137436.app444986.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev137436.app444986.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. While the service is stopped and the
                    // title is not already no_track, the title is blanked, as the Stopped branch
                    // does.
                    if (text == null || text.length() == 0)
                        text = getString(R.string.no_track);
                    else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    setTrackTitle(text);
                } else if ("com.mivorio.dev137436.app444986.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing message changes nothing.
                    String msg = intent.getStringExtra("com.mivorio.dev137436.app444986.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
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
     * Handles the manager's results. LOADED and EXPANDED swap in the new playlist, while
     * NOT_LOADED falls back to expanding from resources. An ERROR whose STATUS extra is
     * ERROR_EXPANDING only hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app444986.Radio87645.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced, so it tests the old playlist: the
                // service counts as having it when the service has no playlist or one with the
                // same id.
                boolean serviceHasPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                // The modes are read from the old playlist and copied onto the new one, so a
                // reload keeps the user's shuffle and repeat choices.
                Playlist.PlaylistMode newPlaylistMode = getPlaylistMode();
                Playlist.RepeatMode newRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist newPlaylist = Radio87645_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.playlistMode = newPlaylistMode;
                    syncWithServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    // Only the loaded path saves the result back to the JSON file.
                    savePlaylist();
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Restarts the blink when the reloaded playlist turns out to be paused in the
                    // service.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused && blinkHandler != null)
                        blinkHandler.start();

                }
            } else if ("com.mivorio.dev137436.app444986.Radio87645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                loadDefaultPlaylist();
            else if ("com.mivorio.dev137436.app444986.Radio87645.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same swap as for LOADED, without saving and without a UI refresh. It always
                // ends by hiding the spinner that loadDefaultPlaylist started.
                boolean serviceHasPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                Playlist.PlaylistMode newPlaylistMode = getPlaylistMode();
                Playlist.RepeatMode newRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist newPlaylist = Radio87645_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.playlistMode = newPlaylistMode;
                    syncWithServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev137436.app444986.Radio87645.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.mivorio.dev137436.app444986.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws if the status string names no PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
