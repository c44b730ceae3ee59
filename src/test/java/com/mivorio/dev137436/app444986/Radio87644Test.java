package com.mivorio.dev137436.app444986;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.mivorio.dev137436.app444986.ScreenHost.assetSource;
import static com.mivorio.dev137436.app444986.ScreenHost.text;

import android.media.MediaMetadataRetriever;
import android.view.View;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import standin.RadioStationStandIn;

@RunWith(RobolectricTestRunner.class)
public class Radio87644Test extends RadioScreenJobs<Radio87644>
{
    public Radio87644Test()
    {
        super(Radio87644.class, RadioStationStandIn.STATION, R.string.Radio87644_activity_title,
                Arrays.asList("Radio 87644 live", "Monday show", "Tuesday show", "Station jingle"));
    }

    @Override
    PlaylistStatus status(Radio87644 screen)
    {
        return Radio87644_PlaylistManager.getStatus(screen);
    }

    @Test
    public void trackInfoShowsTheStreamsStatusTheAssetsTagsOrTheTracksOwnText() throws Exception
    {
        final Radio87644 radio = host.start(Radio87644.class).get();

        final String[] status = record("status");
        View info = host.trackInfo(radio, 0);
        assertEquals("Radio 87644 live\n\n" + record("playing")[1], text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains(radio.getString(R.string.metadata_current_listeners,
                Integer.parseInt(status[1]), Integer.parseInt(status[4]))));
        assertTrue(text(info, R.id.shoutcast_text).contains(radio.getString(R.string.metadata_bitrate, Integer.parseInt(status[5]))));

        // The jingle's tags, as MediaMetadataRetriever reads them from the asset
        final DataSource source = assetSource(radio, "Radio87644/radio_playlist_444986_137436_87644/jingle.wav");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Jingle");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Radio 87644");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        info = host.trackInfo(radio, 3);
        assertEquals("Jingle", text(info, R.id.title_text));
        assertEquals("Radio 87644", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());

        // With no status record the status page answers 404
        Files.write(data, Files.readAllLines(data).stream().filter(l -> !l.startsWith("status\t")).toList());
        info = host.trackInfo(radio, 0);
        assertEquals("Radio 87644 live", text(info, R.id.title_text));
        assertEquals("The station's live stream", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
