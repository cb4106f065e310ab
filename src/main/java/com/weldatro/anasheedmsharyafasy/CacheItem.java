package com.weldatro.anasheedmsharyafasy;

/**
 * One entry of the download cache index, keyed there by the track uri. filename is the bare name
 * of the cached file (the activity looks it up in the cache folder), path its full path.
 */
public class CacheItem {
    /**
     * Every state either side writes: the download states set by AudioCacheService, the play
     * states set by the activity and AudioService.
     */
    public enum CacheItemStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
    }

    public boolean downloaded;
    public CacheItemStatus status = CacheItemStatus.NONE;
    public String filename = "";
    public String path = "";
    /**
     * The saved play position in ms.
     */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.status = status;
        item.filename = filename;
        item.path = path;
        item.progress = progress;
        return item;
    }
}
