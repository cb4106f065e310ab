package com.weldatro.anasheedmsharyafasy;

/**
 * What AudioService asks of the download cache. AudioCacheService implements it, and AudioService
 * reaches it through the cache service's LocalBinder, so the player never depends on the rest of
 * the cache service. Keys are track uris.
 */
public interface CacheController {
    /**
     * True when the track's download is on record as complete.
     */
    boolean isCached(String key);

    /**
     * The downloaded file's path, or "" when there is none.
     */
    String getItemPath(String key);

    void setItemState(String key, CacheItem.CacheItemStatus status);

    /**
     * Stores the play position, in milliseconds, where the track resumes next time.
     */
    void setItemProgress(String key, int value);

    CacheItem getItem(String key);

    boolean hasItem(String key);
}
