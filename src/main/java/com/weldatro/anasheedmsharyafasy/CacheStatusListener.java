package com.weldatro.anasheedmsharyafasy;

/**
 * Told by AudioCacheMap whenever the status of an entry changes.
 */
public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheItemStatus status);
}
