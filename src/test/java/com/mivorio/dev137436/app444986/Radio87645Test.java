/*
 * Runs the shared RadioScreenJobs tests against Radio87645 with a fixed local stream URL, reading
 * status through Radio87645_PlaylistManager.readStatus. The track info test covers three cases:
 * asset tags with no title, where the track's own title is kept; an asset that cannot be opened,
 * which falls back to the item's text; and a repeat request that raises an error toast. A second
 * test starts both station screens against one AudioService. It checks that each screen shows a
 * playing state only for its own playlist.
 */
package com.mivorio.dev137436.app444986;

import static com.mivorio.dev137436.app444986.ScreenHost.assetSource;
import static com.mivorio.dev137436.app444986.ScreenHost.row;
import static com.mivorio.dev137436.app444986.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.view.View;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.RadioStationStandIn;

@RunWith(RobolectricTestRunner.class)
public class Radio87645Test extends RadioScreenJobs<Radio87645>
{
    public Radio87645Test()
    {
        super(Radio87645.class, "http://127.0.0.1:8765", R.string.Radio87645_activity_title,
                Arrays.asList("Radio 87645 live", "Monday show", "Tuesday show", "Station identification"));
    }

    @Override
    PlaylistStatus status(Radio87645 screen)
    {
        // The base class reads status through this hook; for this screen it comes from readStatus.
        return Radio87645_PlaylistManager.readStatus(screen);
    }

    @Test
    public void trackInfoShowsTheStreamsStatusTheAssetsTagsOrTheTracksOwnText() throws Exception
    {
        final Radio87645 radio = host.start(Radio87645.class).get();

        assertLiveStreamInfo(radio);

        // The asset's tags, as MediaMetadataRetriever reads them from the asset
        final DataSource source = assetSource(radio, "Radio87645/radio_playlist_444986_137436_87645/station_id.wav");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Radio 87645");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        View info = host.trackInfo(radio, 3);
        // No title tag was registered, so the title is the track's own text, while artist and year
        // come from the tags.
        assertEquals("Station identification", text(info, R.id.title_text));
        assertEquals("Radio 87645", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());

        // An asset that can't be opened shows the track's own text; no track shows an error
        final AudioItem.ItemBuilder missing = new AudioItem.ItemBuilder();
        missing.uri = "missing.wav";
        missing.title = "Missing";
        missing.sourceType = AudioItem.SourceType.ASSET;
        // pendingTrackInfoItem is what dialog 3 shows, so setting it directly feeds in an asset
        // that cannot be opened.
        radio.pendingTrackInfoItem = missing.build();
        radio.showDialog(3);
        // settle() lets the dialog's work finish before trackInfoTitle and showingTrackInfo are
        // read.
        host.settle();
        assertEquals("Missing", radio.trackInfoTitle);
        assertTrue(radio.showingTrackInfo);
        radio.removeDialog(2);
        // After dialog 2 is removed, a second showDialog(3) must give no info view, only the
        // unable_to_get_track_info toast.
        radio.showDialog(3);
        host.settle();
        assertEquals(radio.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachStationShowsOnlyItsOwnPlaylistAsPlaying() throws Exception
    {
        // The other station is stopped in the finally block, so it does not outlive this test even
        // when an assert fails.
        final RadioStationStandIn otherStation = RadioStationStandIn.startForStation();
        try {
            final ActivityController<Radio87645> first = host.start(Radio87645.class);
            row(first.get(), 3).performClick();
            // Row 3 starts the station identification track, and the one-second wait gives the
            // service time to begin playing before the screen is paused and stopped.
            host.wait(Duration.ofSeconds(1));
            first.pause().stop();
            host.settle();

            // The service still plays this station's identification: the other screen plays nothing
            final ActivityController<Radio87644> second = host.start(Radio87644.class);
            // The service is still playing the first station's item, so this screen hides its
            // pause button and shows an empty track title.
            assertEquals(View.GONE, second.get().findViewById(R.id.pause).getVisibility());
            assertEquals("", text(second.get(), R.id.track_title));

            row(second.get(), 3).performClick();
            host.wait(Duration.ofSeconds(1));
            // The shared service now plays this screen's fourth track, and this screen shows its
            // pause button.
            assertEquals("Station jingle", host.service(AudioService.class).getCurrentItem().title);
            assertEquals(View.VISIBLE, second.get().findViewById(R.id.pause).getVisibility());

            second.pause().stop();
            first.restart().resume();
            host.settle();
            assertEquals(View.VISIBLE, first.get().findViewById(R.id.play).getVisibility());
            // Back on the first screen, its own track is no longer playing, so it shows play and
            // hides pause.
            assertEquals(View.GONE, first.get().findViewById(R.id.pause).getVisibility());
        } finally {
            otherStation.stop();
        }
    }
}
