package com.mivorio.dev137436.app444986;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest
{
    private static final String ACTION = "com.mivorio.dev137436.app444986.soundboard.action.";

    private static AudioService.PlayerState send(SoundboardService service, String action, Intent intent)
    {
        AudioServiceTest.send(service, ACTION + action, intent);
        return service.getState();
    }

    @Test
    public void soundboardActionsPlayRestartPauseResumeAndStopASound()
    {
        // Every source is 10 s long with no preparation delay, so PLAY reaches Playing at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        final SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        final Intent sound = new Intent().setData(Uri.parse("http://127.0.0.1/boing.mp3"));

        assertEquals(AudioService.PlayerState.Playing, send(service, "PLAY", sound));
        // The notification shows the sound's URI with the state in parentheses
        assertEquals("http://127.0.0.1/boing.mp3 (Playing)",
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
        final AudioPlayer player = service.player;
        AudioServiceTest.idleFor(3000);
        assertEquals(3000, service.getPosition());
        // Playing the same sound again restarts it on the same player at position 0
        assertEquals(AudioService.PlayerState.Playing, send(service, "PLAY", sound));
        assertSame(player, service.player);
        assertEquals(0, service.getPosition());

        final Intent none = new Intent();
        assertEquals(AudioService.PlayerState.Paused, send(service, "PAUSE", none));
        // The conditional actions change nothing when the state already differs from their
        // condition
        assertEquals(AudioService.PlayerState.Paused, send(service, "PAUSE_IF_PLAYING", none));
        assertEquals(AudioService.PlayerState.Playing, send(service, "PLAY_IF_PAUSED", sound));
        assertEquals(AudioService.PlayerState.Playing, send(service, "PLAY_IF_PAUSED", sound));
        assertEquals(AudioService.PlayerState.Paused, send(service, "PAUSE_IF_PLAYING", none));
        assertEquals(AudioService.PlayerState.Stopped, send(service, "STOP", none));
        // After STOP, PLAY_IF_PAUSED leaves the sound stopped
        assertEquals(AudioService.PlayerState.Stopped, send(service, "PLAY_IF_PAUSED", sound));
    }
}
