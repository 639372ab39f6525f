package com.mivorio.dev137436.app343890;

import android.app.PendingIntent;

/**
 * What a cache client may ask of the audio cache; AudioCacheService implements it.
 */
public interface AudioCacheCallback {

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean enqueue(String keyItem);

    boolean delete(String keyItem);

    CacheItem getItem(String keyItem);

    boolean isCached(String keyItem);

    String getFilePath(String keyItem);

    void setStatus(String keyItem, CacheItem.Status status);

    void setKeep(String keyItem, boolean keep);

    void setProgress2(String keyItem, int progress2);
}
