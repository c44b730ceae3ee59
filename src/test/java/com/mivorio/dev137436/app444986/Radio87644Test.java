/*
 * Runs the shared RadioScreenJobs tests against Radio87644, passing its class,
 * RadioStationStandIn.STATION, its title resource and the four track titles it must list. Playlist
 * status is read through Radio87644_PlaylistManager.getStatus. Two checks are added. One is track
 * info whose fourth-track details come from MediaMetadataRetriever tags registered for its asset.
 * The other is SetRingtoneService given an unreachable URL, with a MediaStore provider that
 * records inserts and deletes so the test can see no row is left behind.
 */
package com.mivorio.dev137436.app444986;

import static org.junit.Assert.assertEquals;
import static com.mivorio.dev137436.app444986.ScreenHost.assetSource;
import static com.mivorio.dev137436.app444986.ScreenHost.text;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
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
        // The base class reads status through this hook; for this screen it comes from getStatus.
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
        // Index 3 is the fourth track, "Station jingle", whose info view is filled from the
        // registered tags.
        View info = host.trackInfo(radio, 3);
        assertEquals("Jingle", text(info, R.id.title_text));
        assertEquals("Radio 87644", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
        // No album tag was registered, so the album field is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void aRingtoneWhoseTrackCannotBeFetchedLeavesNoSoundListed() throws Exception
    {
        final List<Uri> sounds = new ArrayList<Uri>();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider()
        {
            @Override
            public Uri insert(Uri uri, ContentValues values)
            {
                // Inserts hand out uri/1, uri/2 and so on in order and record each one; delete
                // removes a recorded URI, so the list ends up holding only rows that were added
                // and not removed.
                sounds.add(Uri.withAppendedPath(uri, String.valueOf(sounds.size() + 1)));
                return sounds.get(sounds.size() - 1);
            }

            @Override
            public int delete(Uri uri, String selection, String[] selectionArgs)
            {
                return sounds.remove(uri) ? 1 : 0;
            }

            @Override
            public boolean onCreate() { return true; }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }

            @Override
            public String getType(Uri uri) { return null; }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
        });
        final int closedPort;
        // The socket binds a free port and is closed at the end of the try block, so a connection
        // to that port is expected to be refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        final AudioItem.ItemBuilder track = new AudioItem.ItemBuilder();
        track.uri = "http://127.0.0.1:" + closedPort + "/show.mp3";
        // The item is put under the extra key the service reads, and it carries only a URI.
        final Intent intent = new Intent().putExtra("com.mivorio.dev137436.app444986.SetRingtoneService.AUDIO_ITEM", track.build());
        // onHandleIntent is called directly on the test thread, so its work is finished before the
        // assert runs.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // An empty list means either nothing was inserted or the row that was inserted was deleted
        // again.
        assertEquals(0, sounds.size());
    }
}
