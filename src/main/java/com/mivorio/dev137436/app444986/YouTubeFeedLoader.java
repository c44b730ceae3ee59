/*
 * Fetches video lists from the YouTube Data API and writes each video as a row in the entries
 * table through a ContentResolver. The constructor builds one API client whose root comes from the
 * feed URL. searchVideos, loadPlaylistItems and loadChannelUploads read their request parameters
 * from a feed URI's query string, run one request, and insert one row per returned item; the
 * search and playlist requests ask for up to 50 items. loadChannelUploads first looks up a
 * channel's uploads playlist and then hands it to loadPlaylistItems. Most failures are not thrown
 * but recorded through setError, which fills statusMessage and errorCode for the caller to read
 * after a load returns false.
 */
package com.mivorio.dev137436.app444986;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.api.services.youtube.model.ThumbnailDetails;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Load YouTube Data API feeds. */

public final class YouTubeFeedLoader {

    /**
     * Client shared by all three loaders. Its root URL is fixed at construction, so later feed
     * URIs only supply query parameters.
     */
    YouTube youTube;
    private Context context;

    /**
     * Starts empty and is overwritten by every setError call; it stays empty after loads that
     * record no error.
     */
    String statusMessage = "";
    /**
     * Holds the last positive code passed to setError; 0 means none has been set.
     */
    private int errorCode = 0;
    private long lastChannelId = -1;

    /** Constructor. */

    public YouTubeFeedLoader(Context context, Uri feedUrl) {

        this.context = context;

        this.statusMessage = "";
        this.errorCode = 0;

        // Setup the YouTube Data API

        YouTube.Builder builder = new YouTube.Builder(
                new com.google.api.client.http.javanet.NetHttpTransport(),
                new GsonFactory(),
                new HttpRequestInitializer() {
                    // Leaves every request unchanged; the API key is set on each request from the
                    // feed URI instead.
                    @Override
                    public final void initialize(HttpRequest request) {
                        // Do nothing
                    }
                }
        )
                .setApplicationName("com.mivorio.dev137436.app444986")
                .setRootUrl(apiRoot(feedUrl))
        ;

        youTube = builder.build();

        // Records code 50 so the status shows that the client could not be built.
        if (youTube == null) {
            setError(50);
        }

    }

    /** The API root (scheme, host and port) of a feed URL. */

    private static String apiRoot(Uri feedUrl) {
        return feedUrl.getScheme() + "://" + feedUrl.getEncodedAuthority() + "/";
    }

    /** Pick the thumbnail URL. */

    private static String pickThumbnailUrl(ThumbnailDetails thumbnails) {
        // Prefers maxres, then high, then default size, and tries no other size. Returns null when
        // thumbnails is null or none of those three exists.
        String url = null;
        if (thumbnails != null) {
            Thumbnail thumbnail = thumbnails.getMaxres();
            if (thumbnail == null) thumbnail = thumbnails.getHigh();
            if (thumbnail == null) thumbnail = thumbnails.getDefault();
            if (thumbnail != null) {
                url = thumbnail.getUrl();
            }
        }
        return url;
    }

    /** Insert an entry into the database from the YouTube API data. */

    private static void insertEntry(
            ContentResolver resolver,
            long channelId,
            String videoId, String title,
            String description, String pubDate,
            String imageUrl
    ) {

        // Prepare content values

        ContentValues values = new ContentValues();

        // Links the row to the channel row it was loaded for.
        values.put(YouTubeContract.EntriesTable.CHANNEL_ID, channelId);

        // Each null text value is stored as an empty string, so every entries column is written
        // for every row.
        if (videoId != null) {
            values.put(YouTubeContract.EntriesTable.VIDEO_ID, videoId);
        } else {
            values.put(YouTubeContract.EntriesTable.VIDEO_ID, "");
        }

        if (title != null) {
            values.put(YouTubeContract.EntriesTable.TITLE, title);
        } else {
            values.put(YouTubeContract.EntriesTable.TITLE, "");
        }

        if (description != null) {
            values.put(YouTubeContract.EntriesTable.DESCRIPTION, description);
        } else {
            values.put(YouTubeContract.EntriesTable.DESCRIPTION, "");
        }

        if (pubDate != null) {
            values.put(YouTubeContract.EntriesTable.PUBDATE, pubDate);
        } else {
            values.put(YouTubeContract.EntriesTable.PUBDATE, "");
        }

        if (imageUrl != null) {
            values.put(YouTubeContract.EntriesTable.THUMBNAIL_URL, imageUrl);
        } else {
            values.put(YouTubeContract.EntriesTable.THUMBNAIL_URL, "");
        }

        resolver.insert(YouTubeContract.EntriesTable.ENTRIES_URI, values);

    }

    /** Handle the YouTube API error by setting the application status error code to one of our choice. */

    private void handleApiError(GoogleJsonResponseException e){

        // 99 is the fallback when no error detail has a recognised reason or the exception carries
        // no details.
        int loadStatusCode = 99;

        // Scans the error details in order, skips unrecognised reasons and stops at the first
        // recognised one. For example, reasons backendError then quotaExceeded give 58.
        for (GoogleJsonError.ErrorInfo error : e.getDetails() != null ? e.getDetails().getErrors() : Collections.<GoogleJsonError.ErrorInfo>emptyList()) {

            String reason = error.getReason();

            if (reason.equals("keyInvalid")) {
                loadStatusCode = 53;
                break;
            }

            if (reason.equals("playlistNotFound")) {
                loadStatusCode = 54;
                break;
            }

            if (reason.equals("playlistItemsNotAccessible")) {
                loadStatusCode = 57;
                break;
            }

            if (reason.equals("quotaExceeded")) {
                loadStatusCode = 58;
                break;
            }

            if (reason.equals("accessNotConfigured")) {
                loadStatusCode = 59;
                break;
            }

        }

        setError(loadStatusCode);

    }

    /** Set the error code and error message for the controller UI. */

    final void setError(int errorCode) {

        Resources res = context.getResources();
        String errStr = res.getString(R.string.youtube_data_error);

        statusMessage = errStr;

        // A code of 0 or less leaves the plain message and keeps the previous errorCode. A
        // positive code such as 52 gives the message followed by " (52)".
        if (errorCode > 0){

            errStr = errStr + " (" + errorCode + ")";

            statusMessage = errStr;
            this.errorCode = errorCode;

        }

    }

    /** Load data using the YouTube Search API. */

    final boolean searchVideos(Uri feedUrl, long channelId, ContentResolver resolver) {

        // Sanity check arguments

        if (feedUrl == null) return false;

        // Get the parameters from the URI

        String part = feedUrl.getQueryParameter("part");
        // A missing or empty part or fields value falls back to a default. The default fields ask
        // only for the id, date, title, description and thumbnails that the loop below reads.
        if (part == null || part.equals("")) part = "snippet";

        String fields = feedUrl.getQueryParameter("fields");
        if (fields == null || fields.equals("")) fields = "items(id/videoId,snippet/publishedAt,snippet/title,snippet/description,snippet/thumbnails)";

        String query = feedUrl.getQueryParameter("q");
        // Both a query and an API key are required; without either, code 52 is set and no request
        // is made.
        if (query == null || query.equals("")) {
            setError(52);
            return false;
        }

        String key = feedUrl.getQueryParameter("key");
        if (key == null || key.equals("")) {
            setError(52);
            return false;
        }

        // Execute the API Search request.

        boolean success = false;

        try {

            YouTube.Search.List search = youTube.new Search().list(Arrays.asList(part));

            search.setKey(key);
            search.setQ(query);
            // Asks for video results only and fetches a single page of at most 50.
            search.setType(Arrays.asList("video"));

            search.setFields(fields);
            search.setMaxResults(50L);

            SearchListResponse response = search.execute();

            // A null response returns false without recording any error.
            if (response != null) {

                List<SearchResult> items = response.getItems();

                if (items != null && !items.isEmpty()) {

                    for (SearchResult item : items) {

                        // A missing nested field throws NullPointerException here, which the
                        // Throwable handler turns into code 99. Rows inserted before that stay in
                        // the provider even though false is returned.
                        String videoId = item.getId().getVideoId();
                        String title = item.getSnippet().getTitle();
                        String description = item.getSnippet().getDescription();
                        // The publication time is stored as an RFC 3339 string, which the list
                        // adapter later parses.
                        String pubDate = item.getSnippet().getPublishedAt().toStringRfc3339();
                        String imageUrl = pickThumbnailUrl(item.getSnippet().getThumbnails());

                        insertEntry(resolver, channelId, videoId, title, description, pubDate, imageUrl);

                        success = true;

                    }

                } else {

                    // An empty result still counts as a successful load.

                    success = true;

                }

            }

        } catch (GoogleJsonResponseException e) {

            // API errors map to specific codes through handleApiError; other I/O and unexpected
            // failures all become 99.
            handleApiError(e);

            success = false;

        } catch (IOException e) {

            success = false;

            setError(99);

        } catch (Throwable e) {

            success = false;

            setError(99);

        }

        return success;

    }



    /** Use the YouTube API to read data from a playlist. */

    final boolean loadPlaylistItems(Uri feedUrl, long channelId, ContentResolver resolver){

        // Sanity check arguments

        if (feedUrl == null) return false;

        // Get the parameters from the URI

        String part = feedUrl.getQueryParameter("part");
        if (part == null || part.equals("")) part = "snippet";

        String fields = feedUrl.getQueryParameter("fields");
        // Same parameter handling as searchVideos, except that the required identifier is
        // playlistId and the default fields take the video id from snippet/resourceId.
        if (fields == null || fields.equals("")) fields = "items(snippet/resourceId/videoId,snippet/publishedAt,snippet/title,snippet/description,snippet/thumbnails)";

        String playlistId = feedUrl.getQueryParameter("playlistId");
        if (playlistId == null || playlistId.equals("")) {
            setError(52);
            return false;
        }

        String key = feedUrl.getQueryParameter("key");
        if (key == null || key.equals("")) {
            setError(52);
            return false;
        }

        // Execute the API Playlist request.

        boolean success = false;

        try {

            YouTube.PlaylistItems.List request = youTube.new PlaylistItems().list(Arrays.asList(part));

            request.setPlaylistId(playlistId);
            request.setKey(key);

            request.setFields(fields);
            request.setMaxResults(50L);

            PlaylistItemListResponse response = request.execute();

            if (response != null) {

                List<PlaylistItem> playlistItems = response.getItems();

                if (playlistItems != null && !playlistItems.isEmpty()) {

                    for (PlaylistItem item : playlistItems) {

                        // The video id is read from the snippet's resourceId.
                        String videoId = item.getSnippet().getResourceId().getVideoId();
                        String title = item.getSnippet().getTitle();
                        String description = item.getSnippet().getDescription();
                        String pubDate = item.getSnippet().getPublishedAt().toStringRfc3339();
                        String imageUrl = pickThumbnailUrl(item.getSnippet().getThumbnails());

                        insertEntry(resolver, channelId, videoId, title, description, pubDate, imageUrl);

                        success = true;
                    }

                } else {

                    // An empty playlist still counts as a successful load.

                    success = true;

                }

            }

        } catch (GoogleJsonResponseException e) {

            handleApiError(e);

            success = false;

        } catch (IOException e) {

            success = false;

            setError(99);

        } catch (Throwable e) {

            success = false;

            setError(99);

        }

        return success;

    }

    /** Use the YouTube API to read a list of videos for a given channel. */

    final boolean loadChannelUploads(Uri feedUrl, long channelId, ContentResolver resolver){

        // Sanity check arguments

        if (feedUrl == null) return false;

        // Get the parameters from the URI

        String part = feedUrl.getQueryParameter("part");
        // By default the request asks only for each channel's uploads playlist id.
        if (part == null || part.equals("")) part = "contentDetails";

        String fields = feedUrl.getQueryParameter("fields");
        if (fields == null || fields.equals("")) fields = "items/contentDetails/relatedPlaylists/uploads";

        String forUsername = feedUrl.getQueryParameter("forUsername");
        String forId = feedUrl.getQueryParameter("id");

        // At least one of forUsername and id must be non-empty; when both are given, both are set
        // on the request.
        if ((forUsername == null || forUsername.equals("")) &&
                (forId == null || forId.equals(""))) {
            setError(52);
            return false;
        }

        String key = feedUrl.getQueryParameter("key");
        if (key == null || key.equals("")) {
            setError(52);
            return false;
        }

        // Execute the API Channel request.

        boolean success = false;

        try {

            YouTube.Channels.List channels = youTube.new Channels().list(Arrays.asList(part));

            if (forUsername != null && !forUsername.equals("")) {
                channels.setForUsername(forUsername);
            }

            if (forId != null && !forId.equals("")) {
                channels.setId(Arrays.asList(forId));
            }

            channels.setKey(key);

            channels.setFields(fields);

            ChannelListResponse response = channels.execute();

            if (response != null) {

                List<Channel> items = response.getItems();

                if (items != null && !items.isEmpty()) {

                    // Only the first returned channel is used.
                    String uploadId = items.get(0).getContentDetails().getRelatedPlaylists().getUploads();

                    if (uploadId != null && !uploadId.equals("")) {

                        // Yes there are uploads for this channel - load the list of uploads using the playlist.

                        String playlistUrl = apiRoot(feedUrl) + "youtube/v3/playlistItems?&playlistId=" + uploadId;
                        playlistUrl += "&key=" + key;

                        // The URI carries only playlistId and key. For example, uploadId U1 and
                        // key K give the root followed by
                        // youtube/v3/playlistItems?&playlistId=U1&key=K. loadPlaylistItems reads
                        // just those query parameters, applies its own part and fields defaults,
                        // and sends the request through the client built in the constructor.
                        Uri playlistUri = Uri.parse(playlistUrl);
                        if (playlistUri != null) {

                            // This method's result is exactly the playlist load's result, and any
                            // playlist error is already recorded by loadPlaylistItems.
                            success = loadPlaylistItems(playlistUri, channelId, resolver);

                        }

                    } else {

                        // Code 56 is set when the first channel's uploads id is null or empty, and
                        // code 55 when no channel is returned.
                        setError(56);

                    }

                } else {

                    setError(55);

                }

            }

        } catch (GoogleJsonResponseException e) {

            // success is still false at this point, so unlike the other loaders nothing needs
            // resetting.
            handleApiError(e);

        } catch (IOException e) {

            setError(99);

        } catch (Throwable e) {

            setError(99);

        }

        return success;

    }
}
