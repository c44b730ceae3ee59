package com.mivorio.dev137436.app444986;

import static org.junit.Assert.assertEquals;
import static com.mivorio.dev137436.app444986.ScreenHost.assetSource;
import static com.mivorio.dev137436.app444986.ScreenHost.text;

import android.media.MediaMetadataRetriever;
import android.view.View;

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

        assertLiveStreamInfo(radio);

        // The jingle's tags, as MediaMetadataRetriever reads them from the asset
        final DataSource source = assetSource(radio, "Radio87644/radio_playlist_444986_137436_87644/jingle.wav");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Jingle");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Radio 87644");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        View info = host.trackInfo(radio, 3);
        assertEquals("Jingle", text(info, R.id.title_text));
        assertEquals("Radio 87644", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }
}
