package com.mivorio.dev137436.app444986;

/**
 * Told when the status of an item in a {@link CacheStore} is set
 */
public interface CacheListener
{
    void onStatusChanged(String path, CacheItem.Status status);
}
