/*
 * Runs a radio playlist screen: it shows the tracks in a RecyclerView, binds to AudioService to
 * play them and to AudioCacheService for cached copies, and controls playback by sending action
 * intents to the service. The playlist is built straight from resource arrays, or, when those
 * arrays reference remote playlists, loaded, expanded and saved as JSON by
 * Radio87644_PlaylistManager, which answers through broadcasts handled by PlaylistManagerReceiver.
 * AudioServiceReceiver turns service broadcasts into play/pause button, time text, title and
 * blinking updates, but only while the service holds a playlist with this screen's id. The
 * playlist, audioService and refreshPending fields are shared by the connection callbacks,
 * receivers and click handlers. onStart binds and registers the receivers and onStop undoes both,
 * so those callbacks arrive only between the two.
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
 * Serves as click listener for the control buttons and as item-click and context-menu listener for
 * the list; refreshAdapter passes this activity to AudioListAdapter in all three roles.
 */
public class Radio87644 extends MivorioActivity implements View.OnClickListener,
		AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

	/**
	 * Last text passed to setTrackTitle. It is saved as "StatusText" and compared with the
	 * no_track string when the service stops or sends new now-playing text.
	 */
	private String statusText;
	/**
	 * Comes from the binder in serviceConnection and is nulled in onDestroy, so most playback
	 * paths check it for null before sending intents.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Holds the result of bindService in onStart; onStop unbinds the cache connection only while
	 * it is true.
	 */
	private boolean cacheBound; 
	private CacheStore cacheHelper;
	/**
	 * Cancelled and cleared in onStop, so a running reconciliation does not outlive the visible
	 * screen.
	 */
	private CacheStateTask cacheStateTask;
	private AudioCacheService audioCacheService;
	/**
	 * Set in onCreateOptionsMenu only when the refresh action is kept; while it is null,
	 * startRefreshAnimation records the request in progressStartPending instead.
	 */
	private MenuItem refreshMenuItem;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	// Getting Track Info
	private View trackInfoView;
	/**
	 * Item whose info is being fetched; non-null means a fetch is under way, and
	 * onSaveInstanceState stores it as "GettingTrackInfo" so onCreate can detect the fetch after
	 * recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running fetch for the track info dialog; it is cancelled when the progress dialog is
	 * cancelled or the activity is destroyed, and cleared by each completion path.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Read from other threads, hence volatile. When a live stream's uri equals this value,
	 * isNewHtml returns false and the info dialog shows without fetching stream metadata.
	 */
	volatile String lastBadHtml;
	// Track Info
	boolean showingTrackInfo;
	// Saved so we can restore the dialog
	int trackInfoScrollY;
	/**
	 * These six strings fill the sections of dialog 2 in onPrepareDialog; a null or empty value
	 * hides its section. All are saved and restored across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// Playlist behavior
	private boolean playlistExpandable;
	/**
	 * When true, the next playlist installed by refreshAdapter, or the next service connection,
	 * starts track 0 and clears the flag.
	 */
	private boolean refreshPending;
	/**
	 * Records a refresh-animation request made before the menu item existed; onCreateOptionsMenu
	 * replays it, and it is saved as "StartProgressWhenActionReady".
	 */
	private boolean progressStartPending;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept; it follows
	 * playlistExpandable on a first create.
	 */
	private boolean needRefreshAction;
	// UI
	int accentColor = -1;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private SeekBar seekBar;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	// Pending Actions
	private int pendingTrackIndex = -1;
	private int pendingRingtoneType = -1;
	private static final String
		AUDIO_RESOURCE_NAME = "Radio87644/radio_playlist_444986_137436_87644";
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queueing behind it.
	 */
	private Toast toast = null;
	// Theming
	private int themeColor = -536870913;
	/**
	 * Set from a swatch other than -1 and painted as the controls bar background.
	 */
	private int toolbarSwatchColor;
	/**
	 * Recomputed by applyThemeColor from the toolbar color and themeColor, starting from
	 * themeColor when no toolbar theme is found.
	 */
	private int derivedThemeColor = -536870913;
	// Radio
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Each flag gates one context-menu entry in onContextCreate and the matching group in
	 * onContextItemSelected, so both sides must agree.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = false;
	private boolean shareActionEnabled = false;
	/**
	 * Flipped on each blinker tick to flash the time text while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Bound to the thread that creates the activity; task callbacks post dialog changes through
	 * it.
	 */
	private final Handler handler = new Handler();
	/**
	 * This screen's playlist; it is replaced by the service's instance when both have the same id,
	 * so index and state are shared with playback.
	 */
	private Playlist playlist;
	private static boolean defaultEnabled = true;
	/**
	 * Rotation read from the default display in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable queries
	 * it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Receives the audio service binding that onStart and playTrack request.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder b) {
			ServiceBinder binder= (ServiceBinder) b;
			// audioService may still be null after this, which the null checks below allow for.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateNowPlaying();
			// A paused service that holds this playlist makes the time text flash, as it would
			// after a Paused broadcast.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist == null) return;
			if (audioService == null) return;
			Playlist servicePlaylist = audioService.getPlaylist();
			// With no playlist in the service, this one is handed over with autoplay off, so
			// binding alone never starts audio.
			if (servicePlaylist == null || servicePlaylist.getItemCount() == 0) {
				// Service does not have a playlist
				audioService.setPlaylist(playlist);
				// Configure the service player type
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			} else {
				// Service has a playlist
				if (playlist.hasSameId(servicePlaylist)) {
					// Found the correct playlist
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
			}
			// If the playlist just downloaded and the refresh button
			// was pressed, start playing
			if (refreshPending) {
				playTrack(0);
				refreshPending = false;
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service binding made in onStart.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder b) {
			ServiceBinder binder= (ServiceBinder) b;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// Asks the cache service to save its records under this screen's own file name as soon
			// as it is bound.
			audioCacheService.requestSave("Radio87644_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Clears cacheHelper together with the flag; audioCacheService keeps its reference.
			cacheHelper = null;
		}
	};

	/**
	 * Each tick shows the time text if blinkVisible is true, hides it otherwise, then flips the
	 * flag; starting from false the view goes hidden, shown, hidden and so on.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position, writes it to the seek bar and time text, and reposts itself
	 * every 1000 ms only while the service reports playing, so the loop ends by itself on pause or
	 * stop.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) return;
			if (seekBar != null) {
				int position = audioService.getPosition();
				// A position of -1 from the service means none is known, shown as "0:00".
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeText(TimeFormat.format(position));
				} else {
					seekBar.setProgress(position);
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(positionUpdater, 1000);
				}
			} else {
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormat.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(positionUpdater, 1000);
				}
			}
		}
	};

	// MARK: Radio
	
	private String formatTrackLabel(AudioItem track) {
		// Builds "title (artist, album, year)" with only the parts present, and appends the uri
		// when it is shareable. For example title "Song", artist "A", no album, year "1999" gives
		// "Song (A, 1999)". A missing title falls back to the uri alone, and a null track gives an
		// empty label; the label is always wrapped in the listening_to string.
		String trackLabel = "";
		if (track != null) {
			trackLabel = track.title;
			if (trackLabel == null || trackLabel.length() <= 0) {
				trackLabel = track.uri;
				if (trackLabel == null || trackLabel.length() <= 0) {
					trackLabel = "";
				} else {
					trackLabel = track.uri;
				}
			} else {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear ) {
					trackLabel += " (";
					if (hasArtist) {
						trackLabel += artist;
						if (hasAlbum) {
							trackLabel +=  ", " + album;
						}
						if (hasYear) {
							trackLabel +=  ", " + year;
						}
					} else if (hasAlbum) {
						trackLabel += album;
						if (hasYear) {
							trackLabel +=  ", " + year;
						}
					} else if (hasYear) {
						trackLabel += year;
					}
					trackLabel += ")";
				}
				if (track.hasShareableUri()) {
					if (trackLabel.length() > 0) {
						trackLabel += " ";
					}
					trackLabel += track.uri;
				}
			}
		}
		
		// The result always comes from the listening_to format string, even when the label is
		// empty.
		return getString(R.string.listening_to, trackLabel);
	}

	/**
	 * Second step of setting a sound: writing needs external storage permission. When it is
	 * missing, this shows a rationale dialog or asks directly, using the ringtone type as request
	 * code so onRequestPermissionsResult knows which sound to set. When it is granted, it sets the
	 * sound at once and clears the pending request.
	 */
	private void saveWithPermission(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog asks again only on OK; Cancel, back or tapping outside drop
                // the pending request.
                showConfirmDialog(
                		getString(R.string.file_save_permission_request), 
                		new DialogInterface.OnClickListener() {
            				@Override
            				public final void onClick(DialogInterface dialog,
            						int which) {
            					switch (which) {
            					case Dialog.BUTTON_POSITIVE:
                                    // The type comes from the field because the listener runs
                                    // later, after saveWithPermission has returned.
                                    ActivityCompat.requestPermissions(Radio87644.this,
                                    		new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    		pendingRingtoneType);
                                    break;
            					default:
            		    			pendingRingtoneType = -1;
            		    			pendingTrackIndex = -1;            					
            					}
            				}
            			}, 
            			new DialogInterface.OnCancelListener(){
        					@Override
        					public final void onCancel(DialogInterface arg0) {
        		    			pendingRingtoneType = -1;
        		    			pendingTrackIndex = -1;
        					}
        			});
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
		} else {
			// Maps the menu groups 1, 2 and 3 to the RingtoneManager ringtone, notification and
			// alarm types; any other value sets nothing but still clears the pending request.
			switch (ringtoneType) {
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
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}
	/**
	 * Asks the playlist manager service to load the saved JSON playlist, with maxAgeMillis as its
	 * MAX_AGE_MILLISECS extra; onCreate passes one day, or 0 when track info was open. The answer
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev137436.app444986.Radio87644.PlaylistManager.action.LOAD",
				null, this, Radio87644_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app444986.PlaylistManager.extra.FILENAME", "Radio87644_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app444986.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Completion path for live-stream info: clears the fetch state at once, then on the handler
	 * closes the progress dialog, fills the fields from the metadata and shows dialog 2 scrolled
	 * to the top.
	 */
	void showStreamInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	// The track info task is done
	void prepareTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	// The track info dialog opens at its top
	void displayTrackInfo() {
		trackInfoScrollY = 0;
	}

	// This screen's share action is switched off (shareActionEnabled), so there is no share intent to update
	void updateShareIntent() {
	}

	/**
	 * Puts the mode on both this playlist and the service's, which can be different objects, and
	 * stores its name under "PLAYLIST_MODE" with a synchronous commit. The toast is skipped for a
	 * null or empty message.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.playlistMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app444986.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service is updated through its setter rather than by writing to its playlist, and the
	 * mode name is stored under "REPEAT_MODE" in the same preferences file as the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app444986.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Fills the dialog fields for a live stream. With real metadata the title gains the current
	 * song after a blank line, and the stream block lists online status, current and unique
	 * listeners, peak, maximum and bitrate on separate lines. Without it only the item title
	 * shows. Artist, album and year are cleared because this path reads no tags.
	 */
	private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		// StreamMetadata.empty() is compared by reference, so only that exact object counts as no
		// metadata.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			if (metadata.getCurrentSong().length() > 0) {
				trackInfoTitle = item.title + newline + newline + metadata.getCurrentSong();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.online != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	// MARK: AudioListAdapter listeners
	
	@Override
	public void onContextCreate(ContextMenu menu, int position) {
		// The group id chosen here selects the action in onContextItemSelected and the item id
		// carries the row position; invalid positions or a missing playlist produce an empty menu.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);					
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneMenuEnabled) {
				// The ringtone entry also needs telephony; hasTelephony counts a missing
				// TelephonyManager as present.
				if (hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public void onItemClick(int position) {
		// Negative positions, which an adapter can report for a row that is gone, are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Both buttons share one listener, so it must switch on the button id; dismissing by back or
	 * tapping outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, 
			DialogInterface.OnClickListener okCancelListener,
			DialogInterface.OnCancelListener cancelListener) {
		new androidx.appcompat.app.AlertDialog.Builder(this)
		        .setMessage(message)
		        .setPositiveButton(android.R.string.ok, okCancelListener)
		        .setNegativeButton(android.R.string.cancel, okCancelListener)
			.setOnCancelListener(cancelListener)
			.create()
	        .show();
	}
	
	private void updatePlayPauseButtons(boolean active) {
		// Playing means the caller reports activity and the service holds this playlist; one of
		// the two buttons is then visible and the other gone. The views are looked up lazily
		// because the controls come from a stub.
		boolean playing = active && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a missing cache service or an empty uri; otherwise the result depends on a file
	 * existing at the path the cache service reports for the uri.
	 */
	private boolean cachedFileExists(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	private boolean isNewHtml(String candidate) {
		// A null uri counts as not new, so no metadata fetch starts for it.
		return candidate != null && !candidate.equals(lastBadHtml);
	}
	
	private void showToast(String message) {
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
	 * First step of setting a sound on devices that need the write-settings grant: on OK it opens
	 * the system settings page for this package with request code 50, and onActivityResult
	 * continues the request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
        		getString(R.string.write_settings_permission_request), 
        		new DialogInterface.OnClickListener() {
    				@Override
    				public final void onClick(DialogInterface dialog, int which) {
    					switch (which) {
    					case Dialog.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev137436.app444986"));
							startActivityForResult(intent, 50);
    						break;
    					default:
			    			pendingRingtoneType = -1;
			    			pendingTrackIndex = -1;            					
    					}
    				}
    			}, 
    			new DialogInterface.OnCancelListener(){
					@Override
					public final void onCancel(DialogInterface arg0) {
		    			pendingRingtoneType = -1;
		    			pendingTrackIndex = -1;
					}
			});
	}

	private void syncServicePlaylist(Playlist newPlaylist) {
		// Installs a new playlist in the service while keeping its place. If the service holds a
		// different playlist with another id, it is left alone. Otherwise the service's index is
		// kept when it still points at the service's current item, or the item is searched by
		// equality and then by uri. For example, index 4 that still matches the current item
		// becomes index 4 here if valid.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.noop();
				if (!servicePlaylist.isSameAs(playlist)) {
					if (!servicePlaylist.hasSameId(newPlaylist)) {
						return;
					}
					// Restore playlist state
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						// Index invalid - try to find track in current playlist
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentIndex = newPlaylist.indexOf(item);
							if (currentIndex == -1) {
								// Index invalid - try to find track by id
								currentIndex = newPlaylist.indexOfId(item.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The player state is copied so the new list shows the same playing or paused
				// state.
				newPlaylist.playerState = audioService.getState();
			}
			// Replace the service playlist
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * The view is found lazily and cached; onStop does not clear it.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * A color of -1 means derive one: the contrast color of the toolbar theme's color. If no
	 * toolbar theme is found, themeColor keeps its previous value. The result tints the play,
	 * pause and stop icons with SRC_IN and colors the title and time text.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
        	int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
            	int swatchColor = ThemeUtils.getToolbarColor(this, themeResId);
            	themeColor = ThemeUtils.getContrastColor(swatchColor);
            }
		} else {
			this.themeColor = color;
		}
		derivedThemeColor = themeColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
        	derivedThemeColor = ThemeUtils.getDerivedColor(ThemeUtils.getToolbarColor(this, themeResId), themeColor);
        }
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Handles the playlist manager's answers; it is registered in onStart and unregistered in
	 * onStop.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app444986.Radio87644.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced: true when the service is bound and
				// has no playlist, or holds one with the old playlist's id. It then decides
				// whether the new list is pushed into the service after the sync.
				boolean servicePlaylistFound = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
				// Repeat and shuffle modes are carried from the old playlist to the loaded one, so
				// a reload keeps the user's choices.
				Playlist.RepeatMode previousRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.PlaylistMode previousPlaylistMode = getShuffleMode();
				Playlist p = Radio87644_PlaylistManager.getPlaylist();
				if (p != null) {
					playlist = p;
					p.repeatMode = previousRepeatMode;
					p.playlistMode = previousPlaylistMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					savePlaylist(); // Prevent reload from previous savefile
					if (servicePlaylistFound) {
						// Restore original playlist job
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// We have a new playlist so it's time to update the now playing info
					updateNowPlaying();
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev137436.app444986.Radio87644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No save file so let's refresh the playlist
				refreshPlaylist();
			} else if ("com.mivorio.dev137436.app444986.Radio87644.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as a load, except that no save is requested here, because
				// refreshPlaylist already asked the manager to save after expanding; the refresh
				// spinner then stops.
				boolean servicePlaylistFound = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
				Playlist.RepeatMode previousRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.PlaylistMode previousPlaylistMode = getShuffleMode();
				Playlist p = Radio87644_PlaylistManager.getPlaylist();
				if (p != null) {
					playlist = p;
					p.repeatMode = previousRepeatMode;
					p.playlistMode = previousPlaylistMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (servicePlaylistFound) {
						// Restore original playlist job
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev137436.app444986.Radio87644.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev137436.app444986.Radio87644.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name is turned back into its enum, and valueOf throws for a name it
				// does not know. Only an expansion error stops the spinner.
				String statusName = intent.getStringExtra("com.mivorio.dev137436.app444986.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the row
	 * stored by savePlaybackState. A pending refresh starts track 0 only when the service is
	 * stopped, or paused on another playlist. The flag is cleared only once the service exists, so
	 * the service connection can still act on it.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(
						this, 
						this, 
						this, 
						playlist, 
						R.layout.audio_list_row_radio87644));
			} else {
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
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
			if (refreshPending) {
				if (playlist != null) {
					if (audioService != null) {
						boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
						if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
							playTrack(0);
						}
						// Mark as not pending
						refreshPending = false;
					}
				}
			}
		}
	}

	/**
	 * Picks the mode from this playlist, else from the service, else SEQUENTIAL.
	 */
	private Playlist.PlaylistMode getShuffleMode() {
		Playlist.PlaylistMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playlistMode;
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	/**
	 * Stores the first fully visible row, or 0 when none is (-1), plus the player state and
	 * current index, in this activity's own preferences; refreshAdapter reads "listIndex" back.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * True when the service holds a playlist with this playlist's id, whether or not audio is
	 * sounding.
	 */
	private boolean isPlayingPlaylist() {
    	return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
	}

    /**
     * API 23 and later need the user's write-settings grant; older versions always allow it.
     */
    private boolean canWriteSettings() {
    	boolean canWrite = false;
    	if (Build.VERSION.SDK_INT >= 23) {
    		canWrite = Settings.System.canWrite(this);
    	} else {
        	canWrite = true;
    	}
    	return canWrite;
    }
    
    /**
     * Counts a missing TelephonyManager as telephony present; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm ==  null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;    	
    }

    /**
     * Replaces the refresh item with a progress view; before the menu exists the request is
     * remembered and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			androidx.core.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
			progressStartPending = false;
		} else {
			progressStartPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			// Clearing the action view brings back the normal refresh icon; the pending flag is
			// cleared even when no item exists.
			androidx.core.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressStartPending = false;
	}

    /**
     * Refreshes title, time and buttons from the service, but only while the service holds this
     * playlist. The title is read only when the view has not been looked up yet, which playTrack
     * and onStop force by nulling it. While the service plays, a position tick is scheduled.
     */
    private void updateNowPlaying() {
    	if (audioService != null && isPlayingPlaylist()) {
    		if (audioService.isActive()) {
    			if (trackTitleView == null) {
    				setTrackTitle(audioService.getNowPlayingText());
    			}
    			int position = audioService.getPosition();
    			if (position != -1) {
    				setTimeText(TimeFormat.format(position));
    			} else {
    				setTimeText("0:00");
    			}
    			if (audioService.isPlaying()) {
    				if (timeCurrentView != null) {
    					timeCurrentView.postDelayed(positionUpdater, 1000);
    				}
    			}
    		} else {
    			setTimeText("0:00");
    		}
			updatePlayPauseButtons(audioService.isPlaying());
    	} else {
    		updatePlayPauseButtons(false);
    	}
    }

	/**
	 * The playlist is handed to the manager before the SAVE intent, so the service finds it when
	 * the intent arrives.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app444986.Radio87644.PlaylistManager.action.SAVE",
				null, this, Radio87644_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app444986.PlaylistManager.extra.FILENAME", "Radio87644_playlist.json");
		Radio87644_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}
    
    /**
     * Kept in statusText so the title survives recreation and can be compared with no_track.
     */
    private void setTrackTitle(String text) {
    	statusText = text;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(text);
    	}
    }
    
    /**
     * Final step of setting a sound: it needs mounted external storage and a valid track. Live
     * streams are refused, and so is a ringtone on a device without telephony; otherwise
     * SetRingtoneService gets the item, the playlist folder and the type. Each refusal is shown as
     * a long toast naming the sound type.
     */
    private void setAsSound(int sourceIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    		if (playlist != null) {
    			AudioItem audioItem = null;
    			if (playlist.isValidIndex(sourceIndex)) {
    				audioItem = playlist.getItem(sourceIndex);
    			}
    			if (audioItem != null) {
    				if (audioItem.sourceType.isLiveStream()) {
            			Toast.makeText(this, getString(
            					R.string.unable_to_set_live_stream, 
            					getSoundTypeName(ringtoneType)), 
            					Toast.LENGTH_LONG).show();
    				} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    				} else {
    		    		Intent intent = new Intent(this, SetRingtoneService.class);
    		    		intent.putExtra("com.mivorio.dev137436.app444986.SetRingtoneService.AUDIO_ITEM", audioItem);
    		    		intent.putExtra("com.mivorio.dev137436.app444986.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    		    		intent.putExtra("com.mivorio.dev137436.app444986.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    		    		startService(intent);
    				}
    			} else {
        			Toast.makeText(this, 
        					R.string.error_could_not_get_selected_item, 
        					Toast.LENGTH_LONG).show();
    			}
    		} else {
    			Toast.makeText(this, 
    					R.string.error_no_playlist, 
    					Toast.LENGTH_LONG).show();
    		}
        } else {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage, 
					getSoundTypeName(ringtoneType)), 
					Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Throws for any type other than the three RingtoneManager constants, including on the
     * no-storage and live-stream paths.
     */
    private String getSoundTypeName(int ringtoneType) {
    	String name = null;
    	switch (ringtoneType) {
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
    		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
    	return name;
    }
    
    // Utility
    
	private static String getEventName() {
		// Lower-cases the fixed word and appends the suffix, giving "radio_event".
		StringBuilder appName = new StringBuilder();
		appName.append("Radio"); 
		return appName.toString().toLowerCase() + "_event";
	}

	/**
	 * Gives the manager a new, empty playlist carrying folder, modes and this activity's class,
	 * then asks it to expand the four resource arrays and save afterwards. The answer arrives as
	 * PLAYLIST_EXPANDED or ERROR, and the spinner runs until then. Repeat is set to OFF here, but
	 * the receiver restores the previous repeat mode.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app444986.Radio87644.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio87644_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = AUDIO_RESOURCE_NAME;
		builder.playbackMode = Playlist.PlaybackMode.AUTOMATIC;
		builder.playlistMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = getClass().getName();
		Radio87644_PlaylistManager.setPlaylist(builder.create());
		intent.putExtra("com.mivorio.dev137436.app444986.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio87644_track_files);
		intent.putExtra("com.mivorio.dev137436.app444986.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio87644_track_titles);
		intent.putExtra("com.mivorio.dev137436.app444986.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio87644_track_descriptions);
		intent.putExtra("com.mivorio.dev137436.app444986.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio87644_track_types);
		intent.putExtra("com.mivorio.dev137436.app444986.PlaylistManager.extra.FILENAME", "Radio87644_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app444986.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	
	// MARK: Radio

    private void playTrack(int position) {
    	// The playlist index moves even when nothing can start. The item comes from the adapter,
    	// so adapter and playlist must hold the same rows. With an item and a service, the
    	// playlist goes to the service with autoplay off and the play intent carries the index.
    	int servicePlayerType = 3;
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = null;
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = servicePlayerType;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), 
					null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev137436.app444986.extra.TRACK_INDEX", position);
				startService(intent);
				// Nulling the cached view makes the next updateNowPlaying re-read the now-playing
				// title.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBindRequested = true;
					// Before the connection exists, binding is requested and onServiceConnected
					// refreshes the display instead.
					bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio87644_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The class names of this screen's possible parents come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings request. When granted and a request is pending, it
		// re-enters saveWithPermission for the storage permission step; otherwise the pending
		// request is dropped. super runs for every code.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					saveWithPermission(pendingRingtoneType, pendingTrackIndex);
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

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands this playlist to the service and starts it at the playlist's current
			// index, or 0 without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), 
						null, this, audioService.getClass());
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev137436.app444986.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev137436.app444986.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), 
						null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), 
						null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, previous and next go to the service;
				// otherwise only the local index moves and the list redraws, with no playback.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), 
						null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getSkipAction(), 
						null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle control toggles between SEQUENTIAL and SHUFFLE, and every mode other
				// than SEQUENTIAL counts as on.
				Playlist.PlaylistMode mode = getShuffleMode();
				if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat control cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a
				// playlist it starts from OFF.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position from onContextCreate and the group id the action; an id
		// of -1 goes straight to the parent.
		int position = item.getItemId();
		boolean handled;
		if (position != -1) {
			switch (item.getGroupId()) {
			case 1:
				// With write-settings allowed the request moves to the storage permission step;
				// otherwise the write-settings grant is asked for first and onActivityResult
				// continues.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							String text = formatTrackLabel(track);
							// An empty label falls back to the app name inside the same
							// listening_to format.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));												
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
		        			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.sourceType.isLiveStream();
						// The item is stored so onPrepareDialog for the progress dialog starts the
						// fetch for it.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Groups 11 and 12 download a cacheable, non-live track, with autoplay on and
					// off; without a bound cache service the same request goes as a DOWNLOAD
					// intent.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.sourceType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true);
						} else {
							Intent intent = new Intent("com.mivorio.dev137436.app444986.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev137436.app444986.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev137436.app444986.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.sourceType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev137436.app444986.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev137436.app444986.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev137436.app444986.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null) {
					// Cancelling a download needs the bound cache service; without it the choice
					// has no effect.
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			case 14:
				// Context menu - start track immediately
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				// Context menu - start track after any download is complete
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Groups 16 and 17 pause or stop only when the row is the current track of the
			// playlist the service holds.
			case 16:
				if (audioService != null && playlist != null) {
					if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), 
							null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), 
							null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					// If the row is the current track in the service, the player is released and
					// its cache progress reset; otherwise only the progress is reset, and only
					// with a bound cache service. The list redraws after either.
					boolean isStopping = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position);
					boolean doUpdate = false;
					if (isStopping) {
						// Stop the audio service playback
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.release();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTitle(position), 0);
						}
						doUpdate = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getTitle(position), 0);
						doUpdate = true;
					}
					if (doUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Deletes the cached copy through the bound service, or with a DELETE
						// intent when unbound.
						if (audioCacheService != null) {
							audioCacheService.delete(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev137436.app444986.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev137436.app444986.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				// Unknown groups return the parent's answer directly and skip the handled flag.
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
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio87644_activity_title);
		// Info bar layout
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// Inflate the audio controls layout
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated controls with their own root id instead of the stub's id.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}
		// Restore state
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			// Restores the track info fields and refresh flags saved by onSaveInstanceState; the
			// track info dialog itself is handled by showDialog and onPrepareDialog.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Cleared on every create, so no refresh started before recreation autoplays.
		refreshPending = false;
		
		// Check for playlist save file
		if (Radio87644_PlaylistManager.isLoading(this)) {
			// Always seed need refresh here
			if (savedInstanceState == null)  {
				// Only do this for first create - otherwise we will incorrectly
				// determine after refreshing that a new version needs to be downloaded
	    		playlistExpandable =Playlist.hasPlaylistReferences(this, R.array.Radio87644_track_files, R.array.Radio87644_track_types);
	    		needRefreshAction = playlistExpandable;
			}
			if (Radio87644_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
        	// An expandable playlist is loaded from its save file, accepted up to one day old;
        	// otherwise the playlist is built straight from the resource arrays and shown at once.
        	playlistExpandable = Playlist.hasPlaylistReferences(this, R.array.Radio87644_track_files, R.array.Radio87644_track_types);
        	if (playlistExpandable) {
       			needRefreshAction = true;
    			// forceExpand is true when track info was open or being fetched at save time; for
    			// example showingTrackInfo true gives a maximum age of 0.
    			boolean forceExpand = !showingTrackInfo && !gettingTrackInfo ? false : true;
    	        long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
    			if (forceExpand) {
        	        maxAgeMillis = 0;
    			}
    			loadPlaylist(maxAgeMillis);
    		} else {
    			// Use the file references to create the playlist
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = AUDIO_RESOURCE_NAME;
				builder = builder.fromResources(this, R.array.Radio87644_track_files, R.array.Radio87644_track_titles, R.array.Radio87644_track_descriptions, R.array.Radio87644_track_types);
				builder.playbackMode = Playlist.PlaybackMode.AUTOMATIC;
				builder.playlistMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.activityClassName = getClass().getName();
				playlist = builder.create();
				refreshAdapter();
    		}			
		}
		// Volume keys then change the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Initialize ad
		LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
		SessionHelper.attach(this, ad);
		// Initialize orientation
		WindowManager winmgr = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = winmgr.getDefaultDisplay();
    	if (display != null) {
			displayRotation = display.getRotation();
    	}
		// -1 derives the tint from the toolbar theme; onToolbarSwatchReady later reapplies it with
		// the swatch's text color.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case 2: // Track info
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new androidx.appcompat.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int whichButton) {
	    					showingTrackInfo = false;
						}
					})
		        .setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
							}
					})
				.create();
			break;
		case 3: // Getting track info
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress stops the task and removes dialog 3; this only happens while
			// a task is recorded.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface arg0) {
					// Cancel the current download
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Only show share menu item if enabled
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
		    if (progressStartPending) {
		    	startRefreshAnimation();
		    }
		} else {
			refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	    if (trackInfoTask != null) {
	    	trackInfoTask.cancel(true);
	        trackInfoTask = null;
	    }
	    trackInfoItem = null;
	    audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.refresh:
			// Start refreshing the playlist
			savePlaybackState();
			refreshPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.share:
			String sharedText = "";
			if (audioService != null && audioService.isActive()) {
				AudioItem audioItem = null;
				// Get track title
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null) {
					if (trackTitle.length() > 0) {
						if (!trackTitle.equals(getString(R.string.no_track))) {
							sharedText = getString(R.string.listening_to, trackTitle);
						}
					}
				}
				// Get URI if it is a live stream
				audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (audioItem.hasShareableUri()) {
						if (sharedText.length() > 0) {
							sharedText += " ";
						}
						sharedText += audioItem.uri;
					}
				}
			} else if (playlist != null) {
				// Not playing
				if (playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					sharedText = formatTrackLabel(audioItem);
				}
			}
			String text = sharedText;
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));												
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), 
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			// handled is false so the parent also sees the shuffle items.
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
			} else {
				handled = false;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		default:
			handled = false;
			break;
		}
		// Unhandled items and those marked false are passed on to the parent.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
	    	if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// A missing title shows the track_has_no_title string.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					View trackInfoHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View trackInfoLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView trackInfoValueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (trackInfoHeadingView != null) {
							trackInfoHeadingView.setVisibility(View.VISIBLE);
						}
						if (trackInfoLineView != null) {
							trackInfoLineView.setVisibility(View.VISIBLE);
						}
						if (trackInfoValueText != null) {
							trackInfoValueText.setText(trackInfoArtist);
							trackInfoValueText.setVisibility(View.VISIBLE);
						}
					} else {
						if (trackInfoHeadingView != null) {
							trackInfoHeadingView.setVisibility(View.GONE);
						}
						if (trackInfoLineView != null) {
							trackInfoLineView.setVisibility(View.GONE);
						}
						if (trackInfoValueText != null) {
							trackInfoValueText.setVisibility(View.GONE);
						}
					}
					trackInfoHeadingView = trackInfoView.findViewById(R.id.album_heading);
					trackInfoLineView = trackInfoView.findViewById(R.id.album_line);
					trackInfoValueText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (trackInfoHeadingView != null) {
							trackInfoHeadingView.setVisibility(View.VISIBLE);
						}
						if (trackInfoLineView != null) {
							trackInfoLineView.setVisibility(View.VISIBLE);
						}
						if (trackInfoValueText != null) {
							trackInfoValueText.setText(trackInfoAlbum);
							trackInfoValueText.setVisibility(View.VISIBLE);
						}
					} else {
						if (trackInfoHeadingView != null) {
							trackInfoHeadingView.setVisibility(View.GONE);
						}
						if (trackInfoLineView != null) {
							trackInfoLineView.setVisibility(View.GONE);
						}
						if (trackInfoValueText != null) {
							trackInfoValueText.setVisibility(View.GONE);
						}
					}
					trackInfoHeadingView = trackInfoView.findViewById(R.id.year_heading);
					trackInfoLineView = trackInfoView.findViewById(R.id.year_line);
					trackInfoValueText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (trackInfoHeadingView != null) {
							trackInfoHeadingView.setVisibility(View.VISIBLE);
						}
						if (trackInfoLineView != null) {
							trackInfoLineView.setVisibility(View.VISIBLE);
						}
						if (trackInfoValueText != null) {
							trackInfoValueText.setText(trackInfoYear);
							trackInfoValueText.setVisibility(View.VISIBLE);
						}
					} else {
						if (trackInfoHeadingView != null) {
							trackInfoHeadingView.setVisibility(View.GONE);
						}
						if (trackInfoLineView != null) {
							trackInfoLineView.setVisibility(View.GONE);
						}
						if (trackInfoValueText != null) {
							trackInfoValueText.setVisibility(View.GONE);
						}
					}
					trackInfoHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					trackInfoLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					trackInfoValueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (trackInfoHeadingView != null) {
							trackInfoHeadingView.setVisibility(View.VISIBLE);
						}
						if (trackInfoLineView != null) {
							trackInfoLineView.setVisibility(View.VISIBLE);
						}
						if (trackInfoValueText != null) {
							trackInfoValueText.setText(trackInfoShoutcast);
							trackInfoValueText.setVisibility(View.VISIBLE);
						}
					} else {
						if (trackInfoHeadingView != null) {
							trackInfoHeadingView.setVisibility(View.GONE);
						}
						if (trackInfoLineView != null) {
							trackInfoLineView.setVisibility(View.GONE);
						}
						if (trackInfoValueText != null) {
							trackInfoValueText.setVisibility(View.GONE);
						}
					}
					trackInfoHeadingView = trackInfoView.findViewById(R.id.description_heading);
					trackInfoLineView = trackInfoView.findViewById(R.id.description_line);
					trackInfoValueText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (trackInfoHeadingView != null) {
							trackInfoHeadingView.setVisibility(View.VISIBLE);
						}
						if (trackInfoLineView != null) {
							trackInfoLineView.setVisibility(View.VISIBLE);
						}
						if (trackInfoValueText != null) {
							trackInfoValueText.setText(trackInfoDescription);
							trackInfoValueText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout; it is restored
								// only when a description is shown.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (trackInfoHeadingView != null) {
							trackInfoHeadingView.setVisibility(View.GONE);
						}
						if (trackInfoLineView != null) {
							trackInfoLineView.setVisibility(View.GONE);
						}
						if (trackInfoValueText != null) {
							trackInfoValueText.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {		
			// Copied to a final local so the listeners below keep the item after the field is
			// cleared.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.sourceType.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener() {
							@Override
							public void onStreamInfo(StreamMetadata metadata) {
								showStreamInfo(item, metadata);
							}
						};
						StreamInfoTask task = new StreamInfoTask(streamListener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						// A uri matching lastBadHtml gets the dialog at once with no stream
						// metadata.
						showStreamInfo(item, StreamMetadata.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(final String title, final String album,
								final String artist, final String year) {
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										// An empty tag title falls back to the item title, so a
										// file without tags still shows its playlist name.
										trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
	                if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(tagListener);
						trackInfoTask = assetTask;
						try {
							String uri = item.uri;
							String folder = playlist.folder;
							// The asset path is the folder followed by "/" and the uri, for
							// example a folder "f" and uri "a.mp3" give "f/a.mp3"; a null or empty
							// folder leaves the uri alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								// Show what is known about the track without reading its tags
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										setTrackInfo(item, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
	                } else {
	            		RemoteTrackInfoTask task = new RemoteTrackInfoTask(tagListener); 
	            		trackInfoTask = task;
	            		task.execute(new String[]{item.uri});
					}
				}
			} else if (handler != null) {
				// Without an item there is nothing to fetch, so the progress dialog is removed on
				// the handler.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
			break;
		case 2:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
			break;
		case 3:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
			break;
		default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			SessionHelper.resume();
			PlaylistStatus status = Radio87644_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Resume from pause while expanding
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// App restarted from background
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent bindIntent = new Intent("com.mivorio.dev137436.app444986.audio.action.START", 
					null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev137436.app444986.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev137436.app444986.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev137436.app444986.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev137436.app444986.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev137436.app444986.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev137436.app444986.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceFilter);				
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev137436.app444986.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev137436.app444986.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);				
			}
		}
		// Playlist Manager
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev137436.app444986.Radio87644.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev137436.app444986.Radio87644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev137436.app444986.Radio87644.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev137436.app444986.Radio87644.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev137436.app444986.Radio87644.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);				
			}
		}
		// Refetch and display current service state
		updateNowPlaying();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio87644_PlaylistManager.isSaving(this)) {
			savePlaylist();
    	}
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		if (serviceBound || serviceBindRequested) {
			// Unbinds even when only a bind was requested, because bindService registers the
			// connection when called; resetting both flags lets onStart bind again.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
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
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			View controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColor(textColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast unless the service holds this playlist. A state change drives
		 * buttons, time text and blinking: Preparing and Playing show steady text, Paused blinks,
		 * and Stopped resets to "0:00" and clears the title unless it already reads no_track. The
		 * list then redraws.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
		    if (isPlayingPlaylist()) {
		    	if ("com.mivorio.dev137436.app444986.broadcast.STATE_CHANGED".equals(action)) {
		    		String stateName = intent.getStringExtra("com.mivorio.dev137436.app444986.extra.STATE");
		    		intent.getIntExtra("com.mivorio.dev137436.app444986.extra.PLAYER_TYPE", 0);
		    		// valueOf throws for a missing or unknown state name.
		    		AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
		    		switch (state) {
		    		case Preparing:
						if (audioService != null) {
			        		setTrackTitle(audioService.getNowPlayingText());
						} 
		    			updatePlayPauseButtons(true);
						if (blinker != null) {
			    			if (timeCurrentView != null) {
				    			blinker.stop();
				    			timeCurrentView.setVisibility(View.VISIBLE);
			    			}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
		    			break;
		    		case Playing:
		    			// updateNowPlaying also restarts the one-second position ticks.
		    			updateNowPlaying();
		    			updatePlayPauseButtons(true);
		    			if (blinker != null) {
			    			if (timeCurrentView != null) {
				    			blinker.stop();
				    			timeCurrentView.setVisibility(View.VISIBLE);
			    			}
		    			}
		    			break;
		    		case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
		    			}
		    			break;
		    		case Stopped:
						if (seekBar == null) {
							// Try to find the seekbar in the loaded layout
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
		    			if (blinker != null) {
			    			if (timeCurrentView != null) {
				    			blinker.stop();
				    			timeCurrentView.setVisibility(View.VISIBLE);
			    			}
						}
		    			// Clear the title text unless it already shows "no track"
		    			boolean reset = false;
		    			if (statusText != null) {
		    				String noTrack = getString(R.string.no_track);
		    				if (!statusText.equals(noTrack)) {
		    					reset = true;
		    				}
		    			}
		    			if (reset) {
		    				setTrackTitle("");
		    			}
		    			break;
		    		default:
		    			break;
		    		}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
		    		return;
		    	}
		    	// The position from the broadcast goes to the seek bar if there is one, and always
		    	// to the time text.
		    	if ("com.mivorio.dev137436.app444986.broadcast.POSITION_CHANGED".equals(action)) {
		    		if (seekBar != null) {
			    		int newPosition = intent.getIntExtra("com.mivorio.dev137436.app444986.extra.SEEK_POSITION", 0);
			    		seekBar.setProgress(newPosition);
			    		setTimeText(TimeFormat.format(newPosition));
		    		} else {
			    		int newPosition = intent.getIntExtra("com.mivorio.dev137436.app444986.extra.SEEK_POSITION", 0);
			    		setTimeText(TimeFormat.format(newPosition));
		    		}
		    	} else if ("com.mivorio.dev137436.app444986.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		    		String text = intent.getStringExtra("com.mivorio.dev137436.app444986.extra.NOW_PLAYING_TEXT");
		    		// Empty text becomes the no_track placeholder. While stopped, a title other
		    		// than the placeholder is blanked; for example statusText "Song" gives "".
		    		if (text != null && text.length() != 0) {
		    			// We have text to show as the  title
		    			if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
		    				if (statusText != null) {
			    				String noTrack = getString(R.string.no_track);
			    				if (!statusText.equals(noTrack)) {
			    					text = "";
			    				}
		    				}
		    			}
		    		} else {
		    			text = getString(R.string.no_track);
		    		}
					setTrackTitle(text);
		    	} else if ("com.mivorio.dev137436.app444986.broadcast.TRACK_CHANGED".equals(action)) {
		    	} else if ("com.mivorio.dev137436.app444986.broadcast.ERROR".equals(action)) {
		    		String message = intent.getStringExtra("com.mivorio.dev137436.app444986.extra.ERROR_MESSAGE");
		    		// Error messages replace the title; a missing message leaves it unchanged.
		    		if (message != null) {
						setTrackTitle(message);
		    		}
		    	}
		    }
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app444986.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev137436.app444986.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * In the background, checks the cache records against this playlist. Downloaded flags are
	 * cleared when storage is unavailable or the file is missing, queued items are requested again
	 * when storage is writable, and statuses are set to match the service. It returns whether
	 * anything changed, and the field activity must be set before execute because it is used
	 * without a null check.
	 */
	final class CacheStateTask extends AsyncTask {
		Radio87644 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean somethingChanged = false;
			if (activity.playlist != null) {
				if (activity.audioCacheService != null) {
					// Loop thru all tracks in current playlist
					boolean cacheEnabled = FileUtil.isExternalStorageAvailable();
					boolean fixQueuedStatus = FileUtil.isExternalStorageWritable();
					if (activity.audioService != null) {
						boolean isPlayingPlaylist = activity.playlist.hasSameId(activity.audioService.getPlaylist());
						// When the service holds another playlist, AudioItem.empty() is used
						// instead of the service's item for the matches test.
						AudioItem playingItem = isPlayingPlaylist ? 
								activity.audioService.getCurrentItem() : 
									AudioItem.empty();
						int numTracks = activity.playlist.getItemCount();
						for (int i = 0; i < numTracks && !isCancelled(); i++) {
							AudioItem item = activity.playlist.getItem(i);
							if (item != null) {
								String path = item.uri;
								boolean samePlayingItem = item.matches(playingItem);
								if (activity.audioCacheService.hasItem(path)) {
									CacheItem cacheItem = activity.audioCacheService.getItem(path);
									// Fix download status unless the cached file can be found
									if (cacheItem.downloaded && !(cacheEnabled && activity.cachedFileExists(path))) {
										activity.audioCacheService.setDownloaded(path, false);
										somethingChanged = true;
									}
									CacheItem.Status status = cacheItem.status;
									if (fixQueuedStatus && status == CacheItem.Status.QUEUED) {
										if (item.isCacheable() && !item.sourceType.isLiveStream()) {
											activity.audioCacheService.download(item.uri, false, false);
										}
									} else if ((status == CacheItem.Status.PLAYING 
											|| status == CacheItem.Status.STREAMING)
											&& (!isPlayingPlaylist || !samePlayingItem)) {
										// Should only be playing if the playlist is playing and
										// it is the current item
										activity.audioCacheService.setStatus(path, 
												CacheItem.Status.STOPPED);
										somethingChanged = true;
									}
								}
								// The current item's status is written on every run while playing
								// or paused, so a playing playlist always reports a change and the
								// list redraws.
								if (isPlayingPlaylist && samePlayingItem) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.audioCacheService.setStatus(path, CacheItem.Status.STREAMING);
											somethingChanged = true;
										} else {
											activity.audioCacheService.setStatus(path, CacheItem.Status.PLAYING);
											somethingChanged = true;
										}
									} else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setStatus(path, CacheItem.Status.PAUSED);
										somethingChanged = true;
									}
								}
							}
						}
					} else {
						// Service not bound so ignore status
						int numTracks = activity.playlist.getItemCount();
						for (int i = 0; i < numTracks && !isCancelled(); i++) {
							AudioItem item = activity.playlist.getItem(i);
							if (item != null) {
								String path = item.uri;
								if (activity.audioCacheService.hasItem(path)
										&& activity.audioCacheService.getItem(path).downloaded
										&& !(cacheEnabled && activity.cachedFileExists(path))) {
									activity.audioCacheService.setDownloaded(path, false);
									somethingChanged = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(somethingChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean somethingChanged = (Boolean) result;
			// A cancelled task's result is ignored, so nothing redraws after onStop cancels it.
			if (!isCancelled() && somethingChanged) {
				// Refresh list
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
