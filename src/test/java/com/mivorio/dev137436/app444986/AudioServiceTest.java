/*
 * Exercises AudioService under Robolectric, where ShadowMediaPlayer stands in for the platform
 * player and the main looper's clock is advanced by hand. Intents go straight to onStartCommand
 * through send(), which then idles the looper so posted work runs. broadcasts() turns the sent
 * broadcasts into a compact string and clears them, so each assertion checks only what the last
 * step sent. Track ends come from idling 10 seconds, the length every data source gets in
 * giveMediaInfo.
 */
package com.mivorio.dev137436.app444986;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Field initializers run once for each test, so each test gets the application of its own
     * Robolectric environment.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private HttpServer server;

    @Before
    public void giveMediaInfo()
    {
        // The host's MediaPlayer plays any data source as 10 seconds of audio, prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    @After
    public void stopServer()
    {
        if (server != null) server.stop(0);
    }

    static void idleFor(long millis)
    {
        // Advances the main looper's fake clock and runs every task due by then. The shadow
        // player's position moves with that clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void send(AudioService service, String action, Intent intent)
    {
        service.onStartCommand(intent.setAction(action), 0, 0);
        // Zero advances no time but runs the tasks posted while handling the intent, such as
        // player preparation and broadcasts.
        idleFor(0);
    }

    // The broadcasts sent since the last call, as "ACTION extra values"
    private String broadcasts()
    {
        final List<String> list = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Keeps only the text after the last dot, so a prefixed action becomes, for example,
            // "STATE_CHANGED".
            String text = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            final Bundle extras = intent.getExtras();
            for (String key : extras != null ? extras.keySet() : new HashSet<String>()) {
                // PLAYER_TYPE extras are left out; every other extra value is appended after a
                // space.
                text += key.endsWith("PLAYER_TYPE") ? "" : " " + extras.get(key);
            }
            list.add(text);
        }
        shadowOf(app).clearBroadcastIntents();
        return String.join(", ", list);
    }

    private Intent play(int index)
    {
        return new Intent().putExtra(AudioService.EXTRA_TRACK_INDEX, index);
    }

    @Test
    public void boundServicePlaysPausesResumesMovesAndStops()
    {
        // Bound as the screens bind it; the host gives bindService the service's binder
        final Intent bindIntent = new Intent("com.mivorio.dev137436.app444986.audio.action.START", null, app, AudioService.class);
        final AudioService created = Robolectric.buildService(AudioService.class, bindIntent).create().get();
        // Robolectric's bindService does not call onBind itself; this hands it the binder to
        // deliver for this exact intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                new ComponentName(app, AudioService.class), created.onBind(bindIntent));
        final AudioService[] bound = new AudioService[1];
        app.bindService(bindIntent, new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                // The binder is a ServiceBinder holding a reference to the service, which is how
                // the screens reach the instance.
                bound[0] = (AudioService) ((ServiceBinder<?>) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
            }
        }, Context.BIND_AUTO_CREATE);
        // Runs the posted onServiceConnected, which fills bound[0].
        idleFor(0);
        final AudioService service = bound[0];
        assertSame(created, service);

        service.setPlaylist(PlaylistTest.playlist(3, Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF));
        shadowOf(app).clearBroadcastIntents();
        send(service, service.getPlayAction(), play(1));
        assertEquals("NOW_PLAYING_TEXT_CHANGED T1, TRACK_CHANGED, STATE_CHANGED Preparing, STATE_CHANGED Playing", broadcasts());
        assertTrue(service.player.isPlaying());
        assertEquals(AudioService.AudioFocus.Focused, service.focusState);
        assertEquals("T1", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
        // Two seconds of fake clock while playing move the position by exactly 2000 ms.
        idleFor(2000);
        assertEquals(2000, service.getPosition());

        send(service, service.getPauseAction(), new Intent());
        assertEquals("STATE_CHANGED Paused", broadcasts());
        assertFalse(service.player.isPlaying());
        // Playing the index already loaded resumes from 2000 ms instead of restarting the track.
        send(service, service.getPlayAction(), play(1));
        assertEquals("STATE_CHANGED Playing", broadcasts());
        assertEquals(2000, service.getPosition());

        send(service, service.getSkipAction(), new Intent());
        assertEquals("NOW_PLAYING_TEXT_CHANGED T2, TRACK_CHANGED, STATE_CHANGED Preparing, STATE_CHANGED Playing", broadcasts());
        // Skipping from the last track, index 2, wraps to index 0 even with repeat OFF.
        send(service, service.getSkipAction(), new Intent());
        assertEquals("http://127.0.0.1/0.mp3", service.getCurrentItem().uri);
        send(service, service.getPreviousAction(), new Intent());
        // Going back from index 0 wraps to 2, then to 1, which the next assertions check.
        send(service, service.getPreviousAction(), new Intent());
        assertEquals("http://127.0.0.1/1.mp3", service.getCurrentItem().uri);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        broadcasts();

        send(service, service.getStopAction(), new Intent());
        assertEquals("STATE_CHANGED Stopped", broadcasts());
        assertFalse(service.isActive());
        // After a stop the service reports position -1, and it must have called stopSelf.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void tracksEndAsRepeatAndShuffleModesSay()
    {
        final AudioService service = Robolectric.buildService(AudioService.class).create().get();
        final Playlist playlist = PlaylistTest.playlist(3, Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        service.setPlaylist(playlist);
        send(service, service.getPlayAction(), play(2));
        final AudioPlayer first = service.player;
        // Ten seconds ends the track. ONE_TRACK must start index 2 again on a new AudioPlayer
        // instance.
        idleFor(10000);
        assertTrue(service.isPlaying());
        assertTrue(first != service.player);
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of the last track, index 2, moves on to index 0.
        idleFor(10000);
        assertEquals("http://127.0.0.1/0.mp3", service.getCurrentItem().uri);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service, service.getPlayAction(), play(2));
        // With OFF, the end of the last track leaves the service stopped.
        idleFor(10000);
        assertTrue(service.isStopped());

        final Playlist shuffled = PlaylistTest.playlist(5, Playlist.PlaylistMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        service.setPlaylist(shuffled);
        send(service, service.getPlayAction(), play(0));
        final Set<String> played = new HashSet<String>();
        // Five track ends in shuffle mode with ALL_TRACKS must reach all five URIs, each the
        // playlist's own current item object.
        for (int i = 0; i < 5; i++) {
            played.add(service.getCurrentItem().uri);
            assertSame(shuffled.getCurrentItem(), service.getCurrentItem());
            idleFor(10000);
        }
        assertEquals(5, played.size());
    }

    @Test
    public void liveStreamTitleBecomesTheNowPlayingText() throws Exception
    {
        server = IcyMetadataTaskTest.startIcyServer();

        final AudioService service = Robolectric.buildService(AudioService.class).create().get();
        final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        // A one-track playlist whose type is SHOUTCAST_URI, which makes the service treat the URL
        // as a live stream.
        service.setPlaylist(new Playlist.PlaylistBuilder("station", "Radio").fromArrays(new String[] {url},
                new String[] {"Station"}, new String[] {""}, new String[] {"SHOUTCAST_URI"}).create());
        send(service, service.getPlayAction(), play(0));
        assertTrue(service.isStreaming());
        assertFalse(service.player.supports(AudioPlayer.Capability.SEEK_TO));
        // The title is fetched on a background thread. The loop polls for up to about 5 seconds,
        // idling the looper so the result is applied.
        for (int i = 0; i < 500 && service.getNowPlayingText().equals("Station"); i++) {
            Thread.sleep(10);
            idleFor(0);
        }
        assertEquals("Seventeen Letters", service.getNowPlayingText());
        assertTrue(broadcasts().contains("NOW_PLAYING_TEXT_CHANGED Seventeen Letters"));
    }

    @Test
    public void unplayableTrackStopsAndReportsTheError()
    {
        // The shadow player throws IOException when given track 0's data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/0.mp3"), new IOException());
        final AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(PlaylistTest.playlist(2, Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF));
        shadowOf(app).clearBroadcastIntents();
        send(service, service.getPlayAction(), play(0));
        // Only a stop and an error follow; the service does not move on to track 1.
        assertEquals("STATE_CHANGED Stopped, ERROR Unable to play T0", broadcasts());
        assertFalse(service.isActive());
    }
}
