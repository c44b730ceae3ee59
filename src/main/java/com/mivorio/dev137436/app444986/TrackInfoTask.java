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
     * Reads a file's tags with {@link MediaMetadataRetriever} and gives them to the listener
     */
    abstract static class TagTask<Params> extends TrackInfoTask<Params, String[]>
    {
        private final Listener listener;

        TagTask(Listener listener)
        {
            this.listener = listener;
        }

        /**
         * Should throw a RuntimeException on failure. Only that kind is caught, and it turns into
         * null tags.
         */
        abstract void setDataSource(MediaMetadataRetriever retriever, Params file);

        @Override
        @SafeVarargs
        protected final String[] doInBackground(Params... files)
        {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first parameter is read. Executing with none throws an index error,
                // which is caught and yields null.
                setDataSource(retriever, files[0]);
                return new String[] {
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
            } catch (RuntimeException e) {
                // Any runtime failure becomes null, which onPostExecute turns into four null tags.
                return null;
            } finally {
                // Release runs on every path. Its own failure is swallowed so it cannot replace
                // the result or the caught exception.
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * @param tags Title, album, artist and year, or null if the file could not be read
         */
        @Override
        protected final void onPostExecute(String[] tags)
        {
            if (tags == null) tags = new String[4];
            listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
