package com.mivorio.dev137436.app444986;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file at a network or file URI
 */
final class RemoteTrackInfoTask extends TrackInfoTask.TagTask<String>
{
    RemoteTrackInfoTask(Listener listener)
    {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri)
    {
        // This form of setDataSource takes a network URL; the empty map adds no request headers.
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
