/*
 * Gives the tag-reading task it extends a data source taken from an asset descriptor.
 */
package com.mivorio.dev137436.app444986;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file, then closes its descriptor
 */
final class AssetTrackInfoTask extends TrackInfoTask.TagTask<AssetFileDescriptor>
{
    AssetTrackInfoTask(Listener listener)
    {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file)
    {
        try {
            // The offset and length pick out the asset's bytes, since an asset descriptor can
            // point into a larger file that holds many assets.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        } finally {
            // A failure to close is swallowed so it cannot hide an exception from setDataSource or
            // fail a source that was already set.
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }
}
