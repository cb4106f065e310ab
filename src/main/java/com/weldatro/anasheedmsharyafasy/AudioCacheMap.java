package com.weldatro.anasheedmsharyafasy;

import android.os.Environment;

import com.weldatro.anasheedmsharyafasy.CacheItem.CacheItemStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache index, keyed by track uri. It is used from the main thread, from the
 * activity's CacheSyncTask and from the saver's worker thread, so every access holds its lock;
 * listeners are called after the lock is released.
 */
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onDeleted(String key, String filePath, boolean deleted);
    }

    /**
     * A shared stand-in for "no cache": with capacity 0 nothing stays in it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile CacheStatusListener statusListener;
    public volatile CacheDeleteListener deleteListener;

    private final int capacity;
    // Insertion order, so the first entry is the oldest one, the one evicted past capacity.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The app's audio cache folder on external storage. The map has no context, so the folder is
     * built from the storage root the way Android names an app's external cache.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.weldatro.anasheedmsharyafasy/cache/audio").getAbsolutePath();
    }

    /**
     * The file for a uri: its last segment, kept to safe characters, after the uri's hash, so the
     * same uri always gives the same file and two tracks with one name do not share it.
     */
    public String createPath(String uri) {
        String name = "";
        if (uri != null) {
            name = uri;
            int query = name.indexOf('?');
            if (query >= 0) {
                name = name.substring(0, query);
            }
            name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
            if (name.length() > 64) {
                name = name.substring(name.length() - 64);
            }
        }
        String hash = String.format("%08x", (uri != null) ? uri.hashCode() : 0);
        return new File(getDirectory(), hash + "_" + name).getAbsolutePath();
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * The live entry, or an empty one (not stored) for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return item != null && item.downloaded;
    }

    public synchronized String getPath(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null && item.path != null) ? item.path : "";
    }

    public synchronized String getFileName(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null && item.filename != null) ? item.filename : "";
    }

    public synchronized CacheItemStatus getStatus(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null && item.status != null) ? item.status : CacheItemStatus.NONE;
    }

    // The setters below add the entry when it is missing: a download or a play position is the
    // first thing known about a track.

    public void setCached(String key, boolean value) {
        if (key != null && key.length() > 0) {
            synchronized (this) {
                obtain(key).downloaded = value;
            }
            trim();
        }
    }

    public void setPath(String key, String path) {
        if (key != null && key.length() > 0) {
            synchronized (this) {
                CacheItem item = obtain(key);
                item.path = (path != null) ? path : "";
                item.filename = new File(item.path).getName();
            }
            trim();
        }
    }

    public void setProgress(String key, int value) {
        if (key != null && key.length() > 0) {
            synchronized (this) {
                obtain(key).progress = value;
            }
            trim();
        }
    }

    public void setStatus(String key, CacheItemStatus status) {
        if (key != null && key.length() > 0 && status != null) {
            boolean changed;
            synchronized (this) {
                CacheItem item = obtain(key);
                changed = item.status != status;
                item.status = status;
            }
            trim();
            CacheStatusListener listener = statusListener;
            if (changed && listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    public void setProgressAndStatus(String key, int value, CacheItemStatus status) {
        setProgress(key, value);
        setStatus(key, status);
    }

    /**
     * Takes in the other map's entries, which are the newer ones: a new key is copied whole; for a
     * known key the other's file replaces this one's only when it has one, and its status only
     * when it has one, so entries made while this map was loading do not wipe a download.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // Copied under the other's lock, then merged under this one's, so no two locks are held.
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                CacheItem theirs = entry.getValue();
                CacheItem mine = items.get(entry.getKey());
                if (mine == null) {
                    items.put(entry.getKey(), theirs);
                } else {
                    if (theirs.path != null && theirs.path.length() > 0) {
                        mine.path = theirs.path;
                        mine.filename = theirs.filename;
                        mine.downloaded = theirs.downloaded;
                    }
                    if (theirs.status != null && theirs.status != CacheItemStatus.NONE) {
                        mine.status = theirs.status;
                    }
                    if (theirs.progress > 0) {
                        mine.progress = theirs.progress;
                    }
                }
            }
        }
        trim();
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Drops the oldest entries past capacity. Their files are deleted here, on the caller's
     * thread: the map has no context to hand the work to, and it happens only past 1024 entries.
     */
    private void trim() {
        List<String> keys = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        synchronized (this) {
            while (items.size() > capacity) {
                String key = items.keySet().iterator().next();
                CacheItem item = items.remove(key);
                keys.add(key);
                paths.add(item.path);
            }
        }
        for (int i = 0; i < keys.size(); i++) {
            String path = paths.get(i);
            // Only an entry with a file on disk has anything to delete or to report.
            if (path != null && path.length() > 0 && new File(path).exists()) {
                boolean deleted = new File(path).delete();
                CacheDeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(keys.get(i), path, deleted);
                }
            }
        }
    }

    /**
     * The saved form that AudioCacheSaver writes and AudioCacheLoader reads: the entries oldest
     * first, so eviction order survives a reload.
     */
    public synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("key", entry.getKey());
            object.put("downloaded", item.downloaded);
            object.put("status", (item.status != null) ? item.status.name() : CacheItemStatus.NONE.name());
            object.put("filename", (item.filename != null) ? item.filename : "");
            object.put("path", (item.path != null) ? item.path : "");
            object.put("progress", item.progress);
            array.put(object);
        }
        JSONObject root = new JSONObject();
        root.put("version", 1);
        root.put("items", array);
        return root.toString();
    }

    public static AudioCacheMap fromJson(String json, int capacity) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            String key = object.optString("key", "");
            if (key.length() > 0) {
                CacheItem item = new CacheItem();
                item.downloaded = object.optBoolean("downloaded", false);
                try {
                    item.status = CacheItemStatus.valueOf(object.optString("status", "NONE"));
                } catch (IllegalArgumentException e) {
                    // a state this version does not know
                    item.status = CacheItemStatus.NONE;
                }
                item.filename = object.optString("filename", "");
                item.path = object.optString("path", "");
                item.progress = object.optInt("progress", 0);
                map.items.put(key, item);
            }
        }
        map.trim();
        return map;
    }
}
