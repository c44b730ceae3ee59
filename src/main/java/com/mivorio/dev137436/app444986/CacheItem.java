package com.mivorio.dev137436.app444986;

/**
 * The cache state of one audio file: its status, download progress and cached file path
 */
public final class CacheItem
{
    public enum Status
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, STREAMING, PLAYING, PAUSED, STOPPED
    }

    /**
     * One shared instance: every empty() caller gets it, so changing its fields changes it for
     * all.
     */
    private static final CacheItem EMPTY = new CacheItem();

    Status status = Status.NONE;

    boolean downloaded;

    int progress;

    String filePath = "";

    static CacheItem empty()
    {
        return EMPTY;
    }
}
