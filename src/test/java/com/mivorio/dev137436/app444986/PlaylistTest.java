/*
 * Builds Playlist objects with PlaylistBuilder from parallel arrays of URIs, texts and type names.
 * The tests check how remote playlist URIs are expanded into items, how the modes steer advance
 * and previous, and that PlaylistFileBuilder saves and loads a playlist unchanged. A local
 * HttpServer on a free port serves PLS, M3U and audio responses. Each test that creates one leaves
 * it in the server field so that the @After method stops it. One test cancels the builder from
 * inside a server handler during the fetch and checks that no Wi-Fi lock is left held.
 */
package com.mivorio.dev137436.app444986;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * This is the Robolectric application context, used both for the saved file and for the Wi-Fi
     * system service.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private HttpServer server;

    @After
    public void stopServer()
    {
        // server is null when a test never created one; stop(0) closes it without waiting for open
        // exchanges.
        if (server != null) server.stop(0);
    }

    private void serve(String path, String contentType, String body)
    {
        server.createContext(path, exchange -> {
            final byte[] bytes = body.getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // The length sent is the UTF-8 byte count, not the character count, so the declared
            // length matches the body written next.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private static List<String> items(Playlist playlist)
    {
        final List<String> list = new ArrayList<String>();
        // Joining uri, title and source type into strings lets whole item lists be compared with
        // assertEquals.
        for (AudioItem item : playlist.items) list.add(item.uri + "|" + item.title + "|" + item.sourceType);
        return list;
    }

    private static Playlist.PlaylistBuilder builder(Playlist.PlaylistMode mode, Playlist.RepeatMode repeat)
    {
        // Only the two modes are set here; callers still add items with fromArrays and finish with
        // create().
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("station", "Radio");
        builder.playlistMode = mode;
        builder.repeatMode = repeat;
        return builder;
    }

    // Direct URIs, which are not fetched
    static Playlist playlist(int size, Playlist.PlaylistMode mode, Playlist.RepeatMode repeat)
    {
        final String[] uris = new String[size], texts = new String[size], types = new String[size];
        for (int i = 0; i < size; i++) {
            uris[i] = "http://127.0.0.1/" + i + ".mp3";
            texts[i] = "T" + i;
            types[i] = "URI";
        }
        return builder(mode, repeat).fromArrays(uris, texts, texts, types).create();
    }

    private Playlist saveAndLoad(Playlist playlist) throws Exception
    {
        // Saving and loading use the same name, so each call replaces the file the previous call
        // wrote.
        new Playlist.PlaylistFileBuilder(playlist).save(context, "station.dat");
        return new Playlist.PlaylistFileBuilder().load(context, "station.dat").build(context);
    }

    @Test
    public void expandsRemotePlaylistsAndLoadsBackWhatItSaved() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back through getAddress() when
        // base is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // File2 has no title and is relative, so it resolves against the list URL to base +
        // "/two.mp3" and takes the entry's own text "Pls".
        serve("/list.pls", "audio/x-scpls", "[playlist]\nFile1=http://127.0.0.1/one.mp3\nTitle1=One\nFile2=two.mp3\n");
        serve("/list.m3u", "text/plain", "#EXTM3U\n#EXTINF:-1,Three\nhttp://127.0.0.1/three.mp3\n");
        // "/live" answers with an audio type rather than a playlist, and the expected list keeps
        // it as a single item of type PLAYLIST.
        serve("/live", "audio/mpeg", "ID3");
        server.start();
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();

        final Playlist.PlaylistBuilder builder = builder(Playlist.PlaylistMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        builder.playbackMode = Playlist.PlaybackMode.MANUAL;
        final Playlist playlist = builder.fromArrays(
                new String[] {"http://127.0.0.1/stream", base + "/list.pls", base + "/list.m3u", base + "/live", "tone.mp3"},
                new String[] {"Stream", "Pls", "M3u", "Live", "Tone"}, new String[] {"", "", "", "", ""},
                new String[] {"SHOUTCAST_URI", "URI", "URI", "PLAYLIST", "ASSET"}).create();

        final List<String> expected = new ArrayList<String>();
        expected.add("http://127.0.0.1/stream|Stream|SHOUTCAST_URI");
        expected.add("http://127.0.0.1/one.mp3|One|PLAYLIST");
        expected.add(base + "/two.mp3|Pls|PLAYLIST");
        expected.add("http://127.0.0.1/three.mp3|Three|PLAYLIST");
        expected.add(base + "/live|Live|PLAYLIST");
        expected.add("tone.mp3|Tone|ASSET");
        // The five entries become six items: the SHOUTCAST_URI entry and the ASSET are kept as
        // given, the PLS entry expands into two items, the M3U entry into one, and "/live" stays
        // one.
        assertEquals(expected, items(playlist));

        // Indexes count expanded items, so 3 is the M3U's "Three" track.
        playlist.setCurrentIndex(3);
        final Playlist loaded = saveAndLoad(playlist);
        assertEquals(expected, items(loaded));
        assertEquals(Playlist.PlaylistMode.SHUFFLE, loaded.playlistMode);
        assertEquals(Playlist.PlaybackMode.MANUAL, loaded.playbackMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(3, loaded.getCurrentIndex());
        loaded.advance(Playlist.AdvanceMode.MANUAL);
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        // In SHUFFLE mode the saved and loaded copies must pick the same next index, so the file
        // has to carry what decides that step.
        assertEquals(playlist.getCurrentIndex(), loaded.getCurrentIndex());
    }

    @Test
    public void releasesTheWifiLockWhenCancelledWhileFetching() throws Exception
    {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // cancel() runs while fromArrays is waiting on this response; a length of -1 sends
            // headers with no body.
            builder.cancel();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        builder.fromArrays(new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u"},
                new String[] {"M3u"}, new String[] {""}, new String[] {"URI"});
        // A count of zero shows that any lock taken for the fetch was released on the cancel path.
        assertEquals(0, shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
    }

    @Test
    public void playlistWithoutRemoteItemsKeepsItsItems() throws Exception
    {
        final Playlist playlist = playlist(2, Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // Items with only direct URIs must survive the save and load round trip unchanged.
        assertEquals(items(playlist), items(saveAndLoad(playlist)));
    }

    @Test
    public void advancesAsItsModesSay()
    {
        final Playlist p = playlist(3, Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        p.setCurrentIndex(2);
        p.advance(Playlist.AdvanceMode.AUTOMATIC);
        // With three tracks, repeat OFF and index 2 being last, an AUTOMATIC advance stays at 2.
        assertEquals(2, p.getCurrentIndex());
        p.advance(Playlist.AdvanceMode.MANUAL);
        // A MANUAL advance from the last track wraps to 0, and previous() from 0 wraps back to 2.
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.advance(Playlist.AdvanceMode.AUTOMATIC);
        // With ALL_TRACKS, an AUTOMATIC advance from 2 wraps to 0.
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.advance(Playlist.AdvanceMode.AUTOMATIC);
        // ONE_TRACK keeps the index on AUTOMATIC advance, but a MANUAL advance still moves it,
        // from 0 to 1.
        assertEquals(0, p.getCurrentIndex());
        p.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(1, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.playbackMode = Playlist.PlaybackMode.MANUAL;
        p.advance(Playlist.AdvanceMode.AUTOMATIC);
        // With playbackMode MANUAL and repeat OFF, an AUTOMATIC advance does not move the index
        // from 1.
        assertEquals(1, p.getCurrentIndex());

        // A shuffled round visits every track once
        final Playlist shuffled = playlist(5, Playlist.PlaylistMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        shuffled.setCurrentIndex(0);
        final Set<Integer> seen = new HashSet<Integer>();
        for (int i = 0; i < 5; i++) {
            seen.add(shuffled.getCurrentIndex());
            shuffled.advance(Playlist.AdvanceMode.AUTOMATIC);
        }
        assertEquals(5, seen.size());
        // Five advances from 0 must visit five different indexes and, with ALL_TRACKS, land on 0
        // again.
        assertEquals(0, shuffled.getCurrentIndex());

        final Playlist random = playlist(3, Playlist.PlaylistMode.RANDOM, Playlist.RepeatMode.OFF);
        random.setCurrentIndex(0);
        for (int i = 0; i < 10; i++) {
            final int before = random.getCurrentIndex();
            random.advance(Playlist.AdvanceMode.AUTOMATIC);
            // In RANDOM mode each of ten advances over three tracks must change the index.
            assertNotEquals(before, random.getCurrentIndex());
        }

        // Arrays of differing length give no tracks to move through
        final Playlist none = builder(Playlist.PlaylistMode.SHUFFLE, Playlist.RepeatMode.OFF)
                .fromArrays(new String[] {"a.mp3"}, new String[0], new String[0], new String[0]).create();
        none.advance(Playlist.AdvanceMode.MANUAL);
        none.previous();
        // With one URI but empty text and type arrays, there is no current track: the index is -1
        // and stays -1 through advance and previous.
        assertEquals(-1, none.getCurrentIndex());
    }
}
