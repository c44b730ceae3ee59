package com.mivorio.dev137436.app444986;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file at a network or file URI
 */
final class RemoteTrackInfoTask extends TrackInfoTask<String, String[]>
{
    private final Listener listener;

    RemoteTrackInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris)
    {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags)
    {
        report(listener, tags);
    }
}
