package com.mivorio.dev137436.app444986;

import android.media.MediaPlayer;

/**
 * The {@link MediaPlayer} of {@link AudioService}'s current track, knowing what it can do with that track
 */
class AudioPlayer extends MediaPlayer
{
    enum Capability
    {
        SEEK_TO
    }

    private final boolean seekable;

    /**
     * @param seekable <code>false</code> for a live stream, which has no position to seek to
     */
    AudioPlayer(boolean seekable)
    {
        this.seekable = seekable;
    }

    final boolean supports(Capability capability)
    {
        // SEEK_TO holds only for seekable players. Example: a live stream's player gives false.
        return capability == Capability.SEEK_TO && seekable;
    }
}
