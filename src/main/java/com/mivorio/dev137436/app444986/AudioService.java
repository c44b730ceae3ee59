package com.mivorio.dev137436.app444986;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.IOException;

/**
 * The app's background player. It plays the items of its {@link Playlist} (or a single URL given as
 * an intent's data) and tells the screens what it does through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
    /**
     * Preparing lasts from prepareAsync to onPrepared; every release ends in Stopped.
     */
    enum PlayerState
    {
        Preparing, Playing, Paused, Stopped
    }

    enum AudioFocus
    {
        NoFocus, Focused
    }

    static final String ACTION_PLAY = "com.mivorio.dev137436.app444986.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.mivorio.dev137436.app444986.audio.action.PAUSE";
    static final String ACTION_STOP = "com.mivorio.dev137436.app444986.audio.action.STOP";
    static final String ACTION_SKIP = "com.mivorio.dev137436.app444986.audio.action.SKIP";
    static final String ACTION_PREVIOUS = "com.mivorio.dev137436.app444986.audio.action.PREVIOUS";
    static final String ACTION_REWIND = "com.mivorio.dev137436.app444986.audio.action.REWIND";
    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev137436.app444986.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev137436.app444986.extra.PLAYER_TYPE";
    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev137436.app444986.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev137436.app444986.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev137436.app444986.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev137436.app444986.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev137436.app444986.broadcast.ERROR";
    static final String EXTRA_STATE = "com.mivorio.dev137436.app444986.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev137436.app444986.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev137436.app444986.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app444986.extra.ERROR_MESSAGE";
    /**
     * Notifications need a channel on Android 8 and later.
     */
    private static final String CHANNEL_ID = "audio";

    /**
     * The kind of screen the service plays for, sent with each state change
     */
    int playerType;
    /**
     * Changed through setState, which broadcasts every change.
     */
    PlayerState playerState = PlayerState.Stopped;
    /**
     * Null before the first track and after any release; isActive reads this, not the state.
     */
    AudioPlayer player;
    AudioFocus focusState = AudioFocus.NoFocus;
    FocusManager focusManager;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean autoPlay;
    private String nowPlayingText = "";
    private String notificationText = "";

    /**
     * Asks for the audio focus, and pauses the playback when another app takes it
     */
    final class FocusManager implements AudioManager.OnAudioFocusChangeListener
    {
        private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        /**
         * @return <code>true</code> if the focus was granted for the given stream type
         */
        boolean request(int streamType)
        {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandon()
        {
            audioManager.abandonAudioFocus(this);
        }

        @Override
        public void onAudioFocusChange(int focusChange)
        {
            // Focus losses (permanent, transient, can-duck) are negative and gains positive. A
            // regained focus does not resume. pause(false) skips onPauseRequested, since no user
            // asked.
            if (focusChange < 0)
            {
                focusState = AudioFocus.NoFocus;
                pause(false);
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        playerType = getServiceType();
        focusManager = new FocusManager();
        // Channels exist from Android 8 on. LOW importance posts without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or an unknown action does nothing.
        if (intent != null)
        {
            final String action = intent.getAction();
            // Actions come from the overridable getters, so a subclass can rename them without
            // changing this dispatch.
            if (getPlayAction().equals(action))
                play(intent);
            else if (getPauseAction().equals(action))
                pause(true);
            else if (getStopAction().equals(action))
                stop();
            else if (getSkipAction().equals(action))
                skip();
            else if (getPreviousAction().equals(action))
                previous();
            else if (getRewindAction().equals(action))
                rewind();
        }
        // The system does not recreate the service after killing it; playback resumes only on a
        // new command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // release also broadcasts Stopped and drops focus and the notification; it is skipped when
        // no track was loaded.
        if (player != null)
            release();
        super.onDestroy();
    }

    /**
     * The player type of the state broadcasts until a screen sets {@link #playerType}
     */
    int getServiceType()
    {
        return 3;
    }

    /**
     * The id of the playback notification
     */
    int getNotificationId()
    {
        return 4;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    /**
     * The action that moves to the next track
     */
    public String getSkipAction()
    {
        return ACTION_SKIP;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    /**
     * The action that plays the current track again from its start
     */
    public String getRewindAction()
    {
        return ACTION_REWIND;
    }

    /**
     * Called when a track starts loading from the given URL; a live stream's title is fetched
     */
    protected void onUrlChanged(final String url)
    {
        // Only live streams name their tracks; other tracks keep their item title.
        if (!currentItem.sourceType.isLiveStream())
            return;
        new IcyMetadataTask(new IcyMetadataTask.MetadataListener()
        {
            @Override
            public void onMetadata(String title, String name)
            {
                // A title arriving after the track changed is dropped; -1 marks the size as
                // unknown.
                if (currentItem != null && url.equals(currentItem.uri))
                    onTrackChanged(title, -1);
            }
        }, 10000).execute(url);
    }

    /**
     * Called when a live stream names the track it plays
     *
     * @param streamSize The size of the stream in bytes, -1 if unknown
     */
    protected void onTrackChanged(String streamTitle, long streamSize)
    {
        // Empty titles are ignored so the shown text is not blanked.
        if (streamTitle == null || streamTitle.length() == 0)
            return;
        setNowPlayingText(streamTitle);
        setNotificationText(streamTitle);
    }

    /**
     * Called on the skip action; subclasses add to it
     */
    protected void onSkipRequested()
    {
    }

    /**
     * Called on the play action; subclasses add to it
     */
    protected void onPlayRequested()
    {
    }

    /**
     * Called on the stop action; subclasses add to it
     */
    protected void onStopRequested()
    {
    }

    /**
     * Called on the pause action; subclasses add to it
     */
    protected void onPauseRequested()
    {
    }

    /**
     * Plays the intent's URL, else the playlist's TRACK_INDEX, else the current track; the track
     * already loaded goes on playing, or resumes when paused
     */
    void play(Intent intent)
    {
        onPlayRequested();
        // Without PLAYER_TYPE the last type stays.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        AudioItem item = currentItem;
        // A URL wins over TRACK_INDEX, and the index is ignored without a playlist.
        if (intent.getData() != null)
        {
            item = urlItem(intent.getData());
        }
        else if (playlist != null && intent.hasExtra(EXTRA_TRACK_INDEX))
        {
            playlist.setCurrentIndex(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            item = playlist.getCurrentItem();
        }
        // equals also compares titles, so the same URL under a new title restarts. A null item
        // goes to startTrack, which ignores it. An unchanged track that is playing or preparing is
        // left alone.
        if (player == null || item == null || !item.equals(currentItem))
        {
            startTrack(item);
        }
        else if (playerState == PlayerState.Paused)
        {
            setState(PlayerState.Playing);
            // No prepare is needed: the paused player is still prepared.
            startForegroundPlayback();
        }
    }

    /**
     * Takes the intent's URL as the current track; it starts at once when auto play is on
     */
    final void loadUrl(Intent intent)
    {
        if (intent.getData() == null)
            return;
        if (autoPlay)
        {
            startTrack(urlItem(intent.getData()));
        }
        else
        {
            // With the player released, the next play() sees no player and starts this URL.
            release();
            currentItem = urlItem(intent.getData());
        }
    }

    private static AudioItem urlItem(Uri uri)
    {
        final AudioItem.ItemBuilder builder = new AudioItem.ItemBuilder();
        // The URL doubles as the title until a live stream names its track.
        builder.uri = builder.title = uri.toString();
        return builder.build();
    }

    final void pause(boolean requested)
    {
        if (requested)
            onPauseRequested();
        // Pausing while preparing or stopped does nothing, though the hook above already ran.
        if (playerState != PlayerState.Playing)
            return;
        player.pause();
        setState(PlayerState.Paused);
        // false keeps the notification shown while paused; release removes it.
        stopForeground(false);
    }

    final void pauseIfPlaying()
    {
        if (playerState == PlayerState.Playing)
            pause(true);
    }

    final void playIfPaused(Intent intent)
    {
        if (playerState == PlayerState.Paused)
            play(intent);
    }

    final void stop()
    {
        onStopRequested();
        // Releasing first broadcasts Stopped and gives up focus before the service ends.
        release();
        stopSelf();
    }

    /**
     * Stops the playback and gives up the player, the audio focus and the notification
     */
    public final void release()
    {
        // The current item is kept, so getTitle and play still see it after a release.
        releasePlayer();
        focusManager.abandon();
        focusState = AudioFocus.NoFocus;
        stopForeground(true);
        setState(PlayerState.Stopped);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    /**
     * Plays the playlist's next track
     */
    final void skip()
    {
        onSkipRequested();
        // An empty playlist leaves the current track as it is.
        if (playlist != null && playlist.getItemCount() > 0)
        {
            playlist.advance(Playlist.AdvanceMode.MANUAL);
            startTrack(playlist.getCurrentItem());
        }
    }

    private void previous()
    {
        if (playlist != null && playlist.getItemCount() > 0)
        {
            playlist.previous();
            startTrack(playlist.getCurrentItem());
        }
    }

    /**
     * Goes back to the start of the current track
     */
    final void rewind()
    {
        // Preparing is excluded because MediaPlayer rejects seekTo before onPrepared; live players
        // never seek.
        if ((playerState == PlayerState.Playing || playerState == PlayerState.Paused)
                && player.supports(AudioPlayer.Capability.SEEK_TO))
            player.seekTo(0);
    }

    void requestAudioFocus()
    {
        // A refused request leaves NoFocus.
        focusState = focusManager.request(AudioManager.STREAM_MUSIC) ? AudioFocus.Focused : AudioFocus.NoFocus;
    }

    private void startTrack(AudioItem item)
    {
        if (item == null)
            return;
        // The old player goes before the new one is made, so only one player exists at a time.
        releasePlayer();
        currentItem = item;
        // Live streams get a player that cannot seek.
        player = new AudioPlayer(!item.sourceType.isLiveStream());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try
        {
            if (item.isAsset())
            {
                // Asset paths are relative to the playlist's folder when it has one, e.g. folder
                // "music" and uri "a.mp3" open "music/a.mp3".
                final String folder = playlist != null ? playlist.folder : null;
                final AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer allows closing the descriptor as soon as setDataSource returns.
                fd.close();
            }
            else
            {
                player.setDataSource(item.uri);
            }
            // currentItem is already set, so onUrlChanged and the receivers see the new track. The
            // listeners are set before prepareAsync so onPrepared cannot be missed.
            setNowPlayingText(item.title);
            sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
            setState(PlayerState.Preparing);
            onUrlChanged(item.uri);
            player.prepareAsync();
        }
        catch (IOException e)
        {
            // A failed setDataSource takes the player-error path: release, then an ERROR
            // broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    @Override
    public void onPrepared(MediaPlayer player)
    {
        // The state must be Playing before setNotificationText, which posts only while playing or
        // paused.
        setState(PlayerState.Playing);
        setNotificationText(getNowPlayingText());
        startForegroundPlayback();
    }

    /**
     * Plays the prepared or paused track, with a notification, as a foreground service
     */
    final void startForegroundPlayback()
    {
        // Used both after prepare and on resume; each call reposts the foreground notification.
        requestAudioFocus();
        startForeground(getNotificationId(), buildNotification());
        player.start();
    }

    /**
     * Moves on as the playlist's modes say: to the track it advances to, or the same one when
     * repeating one track; else the playback stops
     */
    @Override
    public void onCompletion(MediaPlayer player)
    {
        if (playlist != null && playlist.getItemCount() > 0)
        {
            // An index that advance leaves unchanged means no next track, unless one track
            // repeats; that track then restarts with a new player.
            final int index = playlist.getCurrentIndex();
            playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
            if (playlist.getCurrentIndex() != index || playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK)
            {
                startTrack(playlist.getCurrentItem());
                return;
            }
        }
        // With the playlist finished or absent, the playback stops and the service ends.
        release();
        stopSelf();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra)
    {
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        final String message = getString(R.string.audio_error, getTitle());
        release();
        sendBroadcast(newBroadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer player)
    {
        // Sent once the seek has landed, with the real position in milliseconds.
        sendBroadcast(newBroadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition()));
    }

    final void setState(PlayerState state)
    {
        playerState = state;
        // Broadcast on every call, even when the state is unchanged, always with the player type.
        sendBroadcast(newBroadcast(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = text;
        sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    final void setNotificationText(String text)
    {
        notificationText = text;
        // Posted only while the foreground notification is up; otherwise the text waits for the
        // next buildNotification.
        if (isPlaying() || isPaused())
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(getNotificationId(), buildNotification());
    }

    private Notification buildNotification()
    {
        return new NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.ic_launcher_icon)
                .setContentTitle(getString(R.string.app_name)).setContentText(notificationText).build();
    }

    private Intent newBroadcast(String action)
    {
        // setPackage keeps the broadcasts inside this app.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
    }

    final Playlist getPlaylist()
    {
        return playlist;
    }

    final void setPlaylist(Playlist playlist)
    {
        // The playback is not restarted; the new list applies from the next skip, previous,
        // completion or TRACK_INDEX.
        this.playlist = playlist;
    }

    final void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    final void setRepeatMode(Playlist.RepeatMode mode)
    {
        // The mode lives on the playlist, so it is ignored while there is none.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    final Playlist.PlaylistMode getPlaylistMode()
    {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    final PlayerState getState()
    {
        return playerState;
    }

    /**
     * @return The position in the current track in milliseconds, -1 when no track is playing or paused
     */
    final int getPosition()
    {
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    final boolean isPlaying()
    {
        return playerState == PlayerState.Playing;
    }

    final boolean isPaused()
    {
        return playerState == PlayerState.Paused;
    }

    final boolean isStopped()
    {
        return playerState == PlayerState.Stopped;
    }

    /**
     * @return <code>true</code> while a live stream plays
     */
    final boolean isStreaming()
    {
        // currentItem is set whenever the state is Playing, since startTrack sets it before
        // preparing.
        return isPlaying() && currentItem.sourceType.isLiveStream();
    }

    /**
     * @return <code>true</code> if a track is loaded: preparing, playing or paused
     */
    final boolean isActive()
    {
        return player != null;
    }

    /**
     * @return The item played last, which the playlist's current index may no longer name
     */
    final AudioItem getCurrentItem()
    {
        return currentItem;
    }

    final String getTitle()
    {
        return currentItem != null ? currentItem.title : "";
    }

    final String getNowPlayingText()
    {
        return nowPlayingText;
    }
}
