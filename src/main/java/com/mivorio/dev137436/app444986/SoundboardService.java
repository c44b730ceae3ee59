/*
 * Soundboard variant of AudioService that turns start intents carrying its own action strings into
 * the base class's play, pause, skip, stop, rewind and URL operations. Its playback hooks are
 * empty, so player state and the notification are left to the base class. Playing while already
 * playing restarts the sound from the beginning. Once the player is prepared, the service marks
 * itself playing, updates the notification text and enters foreground playback.
 */
package com.mivorio.dev137436.app444986;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
    /**
     * Action strings matched in onStartCommand and reported to the base class through the
     * get...Action methods.
     */
    final String PLAY = "com.mivorio.dev137436.app444986.soundboard.action.PLAY";
    final String PAUSE = "com.mivorio.dev137436.app444986.soundboard.action.PAUSE";
    final String STOP = "com.mivorio.dev137436.app444986.soundboard.action.STOP";
    final String SKIP = "com.mivorio.dev137436.app444986.soundboard.action.SKIP";
    final String REWIND = "com.mivorio.dev137436.app444986.soundboard.action.REWIND";
    final String URL = "com.mivorio.dev137436.app444986.soundboard.action.URL";

    @Override
    final int getServiceType()
    {
        return 1;
    }

    @Override
    final int getNotificationId()
    {
        return 2;
    }

    /**
     * The base class calls these hooks; this service adds no reaction to any of them.
     */
    @Override
    protected final void onUrlChanged(String url)
    {
        // nothing
    }

    @Override
    protected final void onTrackChanged(String streamTitle, long streamSize)
    {
        // nothing
    }

    @Override
    protected final void onSkipRequested()
    {
        // nothing
    }

    @Override
    protected final void onPlayRequested()
    {
        // nothing
    }

    @Override
    protected final void onStopRequested()
    {
        // nothing
    }

    @Override
    protected final void onPauseRequested()
    {
        // nothing
    }

    @Override
    public final String getPlayAction()
    {
        return PLAY;
    }

    @Override
    public final String getPauseAction()
    {
        return PAUSE;
    }

    @Override
    public final String getStopAction()
    {
        return STOP;
    }

    @Override
    public final String getSkipAction()
    {
        return SKIP;
    }

    @Override
    public final String getRewindAction()
    {
        return REWIND;
    }

    @Override
    final void play(Intent intent)
    {
        // if it's already playing, restart the sound from the beginning
        if ((playerState == PlayerState.Playing) && (player != null))
        {
            // Without seek support the sound keeps its current position, and the base play still
            // runs.
            if (player.supports(AudioPlayer.Capability.SEEK_TO))
            {
                player.seekTo(0);
            }
        }
        // Runs in every case, including a fresh start when nothing is playing.
        super.play(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer player)
    {
        setState(PlayerState.Playing);
        // For a title Bell the text becomes Bell followed by the playing string in parentheses.
        setNotificationText(getTitle() + " (" +
                getString(R.string.audio_notification_playing) + ")");
        // Foreground playback starts only once the player is prepared, not when play is requested.
        startForegroundPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent is ignored, and so are actions that match none of the branches.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (PLAY.equals(action))
            {
                play(intent);
            }
            else if (PAUSE.equals(action))
            {
                pause(true);
            }
            else if (SKIP.equals(action))
            {
                skip();
            }
            else if (STOP.equals(action))
            {
                stop();
            }
            else if (REWIND.equals(action))
            {
                rewind();
            }
            else if (URL.equals(action))
            {
                loadUrl(intent);
            }
            else if ("com.mivorio.dev137436.app444986.soundboard.action.PAUSE_IF_PLAYING".equals(action))
            {
                // These two conditional actions are matched by literal string and have no getter.
                pauseIfPlaying();
            }
            else if ("com.mivorio.dev137436.app444986.soundboard.action.PLAY_IF_PAUSED".equals(action))
            {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // intents are still pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    final void requestAudioFocus()
    {
        // Asks only when not already focused and a manager exists; focusState changes only when
        // the request is granted, so a refused request is tried again on the next call.
        if (focusState != AudioFocus.Focused && focusManager != null)
        {
            if (focusManager.request(AudioManager.STREAM_MUSIC))
            {
                focusState = AudioFocus.Focused;
            }
        }
    }
}
