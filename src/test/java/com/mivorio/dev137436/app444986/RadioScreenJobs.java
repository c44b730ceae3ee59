package com.mivorio.dev137436.app444986;

import static com.mivorio.dev137436.app444986.ScreenHost.row;
import static com.mivorio.dev137436.app444986.ScreenHost.rows;
import static com.mivorio.dev137436.app444986.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.RadioStationStandIn;

/**
 * The jobs the two radio station screens do alike (one screen written twice with other names),
 * tried on a screen by its test with its station, title and tracks (the last one an asset)
 */
abstract class RadioScreenJobs<T extends Activity>
{
    private final Class<T> screen;

    private final String address;

    private final int title;

    private final List<String> tracks;

    /**
     * Started for each test at this screen's address, serving the copied data file
     */
    RadioStationStandIn station;

    /** The station's data, a copy of the stand-in's data file that a test may edit */
    Path data;

    ScreenHost host;

    RadioScreenJobs(Class<T> screen, String address, int title, List<String> tracks)
    {
        this.screen = screen;
        this.address = address;
        this.title = title;
        this.tracks = tracks;
    }

    /** The status the screen's playlist manager keeps */
    abstract PlaylistStatus status(T screen);

    @Before
    public void setUp() throws Exception
    {
        data = Files.createTempFile("station", ".tsv");
        Files.copy(RadioStationStandIn.DATA, data, StandardCopyOption.REPLACE_EXISTING);
        station = RadioStationStandIn.startForStation(address, data);
        host = new ScreenHost();
    }

    @After
    public void tearDown() throws Exception
    {
        station.stop();
        Files.delete(data);
    }

    /** The fields of the station data's first record of this kind */
    String[] record(String kind) throws IOException
    {
        for (String line : Files.readAllLines(data)) {
            // The kind must be followed by a tab, so "status" does not match a longer kind. Gives
            // null when no record matches, and callers that index it then throw
            if (line.startsWith(kind + "\t")) return line.split("\t");
        }
        return null;
    }

    /**
     * The live stream's track info (row 0): the stream's title under the track's and the status
     * page's figures; with no status record in the station's data, the track's own text
     */
    void assertLiveStreamInfo(T radio) throws IOException
    {
        final String[] status = record("status");
        View info = host.trackInfo(radio, 0);
        // The track name, a blank line, then the playing record's second field, e.g. "Radio 87644
        // live\n\n" followed by that field
        assertEquals(tracks.get(0) + "\n\n" + record("playing")[1], text(info, R.id.title_text));
        // Status fields 1 and 4 fill the listeners line and field 5 the bitrate line; each must
        // parse as an int
        assertTrue(text(info, R.id.shoutcast_text).contains(radio.getString(R.string.metadata_current_listeners,
                Integer.parseInt(status[1]), Integer.parseInt(status[4]))));
        assertTrue(text(info, R.id.shoutcast_text).contains(radio.getString(R.string.metadata_bitrate, Integer.parseInt(status[5]))));

        // With no status record the status page answers 404
        Files.write(data, Files.readAllLines(data).stream().filter(l -> !l.startsWith("status\t")).toList());
        info = host.trackInfo(radio, 0);
        assertEquals(tracks.get(0), text(info, R.id.title_text));
        assertEquals("The station's live stream", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /**
     * The playlist is fetched once on first start and saved; the next start loads the saved one,
     * so the fetch count stays at 1
     */
    @Test
    public void opensTitledWithTheExpandedPlaylistAndLoadsTheSavedOneOnTheNextStart()
    {
        final ActivityController<T> first = host.start(screen);
        assertEquals(first.get().getString(title), first.get().getTitle());
        assertEquals(tracks, rows(first.get()));
        assertEquals(1, station.playlistFetches.get());
        assertEquals(PlaylistStatus.SAVED, status(first.get()));

        // Destroying and settling makes the second start a new activity rather than a resumed one
        first.pause().stop().destroy();
        host.settle();
        final T second = host.start(screen).get();
        assertEquals(tracks, rows(second));
        assertEquals(1, station.playlistFetches.get());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsAndMenuDriveTheService() throws Exception
    {
        final T radio = host.start(screen).get();
        final AudioService service = host.service(AudioService.class);

        row(radio, 3).performClick();
        host.wait(Duration.ofSeconds(3));
        assertTrue(service.isPlaying());
        assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        assertEquals(tracks.get(3), text(radio, R.id.track_title));
        assertEquals("0:02", text(radio, R.id.time_current));

        radio.findViewById(R.id.pause).performClick();
        host.settle();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        radio.findViewById(R.id.play).performClick();
        host.settle();
        assertTrue(service.isPlaying());
        radio.findViewById(R.id.stop).performClick();
        host.settle();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());

        // Row 0 is the live stream: its title comes from the playing record, not the row's text
        row(radio, 0).performClick();
        host.wait(Duration.ofSeconds(1));
        assertEquals(record("playing")[1], text(radio, R.id.track_title));
        assertTrue(service.isStreaming());

        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals(radio.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        shadowOf(radio).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        assertEquals(radio.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // A bare view carrying the indicator's id, handed to the screen's onClick, which tells the
        // indicators apart by id
        final View indicator = new View(radio);
        indicator.setId(R.id.indicator_repeat);
        ((View.OnClickListener) radio).onClick(indicator);
        // From single-track repeat, the repeat indicator moves on to repeating all tracks
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        shadowOf(radio).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(service.isStopped());

        shadowOf(radio).clickMenuItem(R.id.refresh);
        host.settle();
        // Refresh fetches the playlist again, the second fetch of this test
        assertEquals(2, station.playlistFetches.get());
        assertEquals(tracks, rows(radio));
        // The refreshed playlist keeps the shuffle mode, which the indicator turns off
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        indicator.setId(R.id.indicator_shuffle);
        ((View.OnClickListener) radio).onClick(indicator);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
    }
}
