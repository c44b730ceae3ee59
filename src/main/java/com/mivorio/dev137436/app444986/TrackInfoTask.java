package com.mivorio.dev137436.app444986;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's info for the track info dialog in the background
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    /**
     * Gets a file's tags; each is null when the file has none or can't be read
     */
    interface Listener
    {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /**
     * @return Title, album, artist and year of the retriever's data source
     */
    static String[] readTags(MediaMetadataRetriever retriever)
    {
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
    }

    static void release(MediaMetadataRetriever retriever)
    {
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
    }

    /**
     * Gives the tags to the listener; null tags (the file could not be read) as four nulls
     */
    static void report(Listener listener, String[] tags)
    {
        if (tags == null) tags = new String[4];
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
