package com.mivorio.dev137436.app444986;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.RadioStationStandIn;

@RunWith(RobolectricTestRunner.class)
public class Radio87644Test
{
    private static final List<String> TRACKS =
            Arrays.asList("Radio 87644 live", "Monday show", "Tuesday show", "Station jingle");

    private RadioStationStandIn station;

    private ScreenHost host;

    @Before
    public void setUp() throws Exception
    {
        station = RadioStationStandIn.startForStation();
        host = new ScreenHost();
    }

    @After
    public void tearDown()
    {
        station.stop();
    }

    @Test
    public void opensTitledWithTheExpandedPlaylistAndLoadsTheSavedOneOnTheNextStart()
    {
        final ActivityController<Radio87644> first = host.start(Radio87644.class);
        assertEquals(first.get().getString(R.string.Radio87644_activity_title), first.get().getTitle());
        assertEquals(TRACKS, rows(first.get()));
        assertEquals(1, station.playlistFetches.get());
        assertEquals(PlaylistStatus.SAVED, Radio87644_PlaylistManager.getStatus(first.get()));

        first.pause().stop().destroy();
        host.settle();
        final Radio87644 second = host.start(Radio87644.class).get();
        assertEquals(TRACKS, rows(second));
        assertEquals(1, station.playlistFetches.get());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsAndMenuDriveTheService()
    {
        final Radio87644 radio = host.start(Radio87644.class).get();
        final AudioService service = host.service(AudioService.class);

        row(radio, 3).performClick();
        host.wait(Duration.ofSeconds(3));
        assertTrue(service.isPlaying());
        assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        assertEquals("Station jingle", text(radio, R.id.track_title));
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

        row(radio, 0).performClick();
        host.wait(Duration.ofSeconds(1));
        assertEquals(RadioStationStandIn.STREAM_TITLE, text(radio, R.id.track_title));
        assertTrue(service.isStreaming());

        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals(radio.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        shadowOf(radio).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        assertEquals(radio.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        shadowOf(radio).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(service.isStopped());

        shadowOf(radio).clickMenuItem(R.id.refresh);
        host.settle();
        assertEquals(2, station.playlistFetches.get());
        assertEquals(TRACKS, rows(radio));
    }

    @Test
    public void trackInfoShowsTheStreamsStatusTheAssetsTagsOrTheTracksOwnText() throws Exception
    {
        final Radio87644 radio = host.start(Radio87644.class).get();

        View info = trackInfo(radio, 0);
        assertEquals("Radio 87644 live\n\n" + RadioStationStandIn.STREAM_TITLE, text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains(radio.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(text(info, R.id.shoutcast_text).contains(radio.getString(R.string.metadata_bitrate, 128)));

        // The jingle's tags, as MediaMetadataRetriever reads them from the asset
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        final AssetFileDescriptor jingle = radio.getAssets().openFd("Radio87644/radio_playlist_444986_137436_87644/jingle.wav");
        final DataSource source = DataSource.toDataSource("asset@" + jingle.getStartOffset());
        jingle.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Jingle");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Radio 87644");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        info = trackInfo(radio, 3);
        assertEquals("Jingle", text(info, R.id.title_text));
        assertEquals("Radio 87644", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());

        station.statusPageFails = true;
        info = trackInfo(radio, 0);
        assertEquals("Radio 87644 live", text(info, R.id.title_text));
        assertEquals("The station's live stream", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** Long-presses the row and chooses Track info from its context menu; gives the dialog's content */
    private View trackInfo(Radio87644 radio, int position)
    {
        row(radio, position).performLongClick();
        host.settle();
        final Dialog menu = ShadowDialog.getLatestDialog();
        shadowOf((android.app.AlertDialog) menu).clickOnItem(0);
        host.settle();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        final View content = dialog.findViewById(R.id.scrollview);
        // Robolectric prepares a managed dialog only when it creates it: remove it so the next one is prepared
        radio.removeDialog(2);
        return content;
    }

    private static View row(Radio87644 radio, int position)
    {
        return ((RecyclerView) radio.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }

    private static List<String> rows(Radio87644 radio)
    {
        final RecyclerView list = (RecyclerView) radio.findViewById(R.id.recycler);
        final List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.row_title));
        }
        return titles;
    }

    private static String text(Object parent, int id)
    {
        final View view = parent instanceof View ? ((View) parent).findViewById(id)
                : ((Radio87644) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
