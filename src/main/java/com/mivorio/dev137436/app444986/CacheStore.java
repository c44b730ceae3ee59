package com.mivorio.dev137436.app444986;

/**
 * A store of {@link CacheItem}s keyed by the URI of the cached audio file
 */
public interface CacheStore
{
    void setListener(CacheListener listener);

    boolean hasItem(String key);

    CacheItem getItem(String key);

    /**
     * @return <code>true</code> if the item's file has been downloaded
     */
    boolean isCached(String key);

    /**
     * Every key here is the URI of the audio file, per the interface's contract.
     */
    CacheItem.Status getStatus(String key);

    String getFilePath(String key);

    String getCacheFolder();

    String getFileName(String key);

    /**
     * @return A path in the cache folder for the file downloaded from the given URI
     */
    String createFilePath(String path);

    void setProgress(String key, int progress);

    void setProgressStatus(String key, int progress, CacheItem.Status status);

    void setStatus(String key, CacheItem.Status status);

    void setFilePath(String key, String filePath);

    void setDownloaded(String key, boolean downloaded);
}
