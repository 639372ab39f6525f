package com.mivorio.dev137436.app343890;

/**
 * Told of every status change in an AudioCacheMap.
 */
public interface StatusListener {
    void setStatus(String keyItem, CacheItem.Status status);
}
