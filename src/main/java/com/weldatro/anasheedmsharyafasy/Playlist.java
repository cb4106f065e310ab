package com.weldatro.anasheedmsharyafasy;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of the audio activity, with the current index and the shuffle and repeat modes that
 * decide where next() and previous() go. The activity and AudioService share one instance while
 * the service plays it.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ExpandMode {AUTOMATIC, MANUAL}

    /**
     * MANUAL is a step the user asked for; TRACK_COMPLETED is the one AudioService gives when a
     * track ends, and only that one obeys RepeatMode.OFF and ONE_TRACK.
     */
    public enum AdvanceReason {MANUAL, TRACK_COMPLETED}

    public String id;
    public String name;
    public String title;
    public String description;
    public String subtitle;
    public String category;
    /** The assets folder of the bundled tracks: an asset's path is folder + "/" + item.uri. */
    public String folder;
    public String source;
    public String ownerClassName;
    public String sortOrder;
    public long lastModified;
    public ExpandMode expandMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private int currentIndex = -1;

    /** When an activity last handed its playlist to the service; see markSynced(). */
    private static long syncedAt = 0L;

    Playlist(String name) {
        this.name = name;
        this.id = name;
        this.folder = name;
    }

    /**
     * Rebuilds the playlist that file.load read. The context is not needed for that, since the
     * file holds every field.
     */
    public Playlist(PlaylistFile file, Context context) {
        Playlist saved = file != null ? file.playlist : null;
        if (saved == null) {
            return;
        }
        id = saved.id;
        name = saved.name;
        title = saved.title;
        description = saved.description;
        subtitle = saved.subtitle;
        category = saved.category;
        folder = saved.folder;
        source = saved.source;
        ownerClassName = saved.ownerClassName;
        sortOrder = saved.sortOrder;
        lastModified = saved.lastModified;
        expandMode = saved.expandMode;
        shuffleMode = saved.shuffleMode;
        repeatMode = saved.repeatMode;
        items = new ArrayList<>(saved.items);
        shuffleOrder = saved.shuffleOrder != null ? new ArrayList<>(saved.shuffleOrder) : null;
        currentIndex = saved.currentIndex;
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list becomes -1 (no current track), so getCurrentItem never points
     * past the end after the list shrinks.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return get(currentIndex);
    }

    public String getTrackUri(int index) {
        AudioItem item = get(index);
        return item != null ? item.uri : null;
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /** A new random order of all indexes. */
    public void shuffle() {
        List<Integer> order = indexes(size());
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** 0..count-1 in order. */
    private static List<Integer> indexes(int count) {
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            result.add(i);
        }
        return result;
    }

    /** The order next() and previous() walk: the shuffle order when shuffling, else 0..n-1. */
    private int orderAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /** Where the current track stands in that order; -1 for none. */
    private int positionOfCurrent() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        // An order made before the items changed no longer covers them, so a new one is drawn.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return shuffleOrder.indexOf(currentIndex);
    }

    /**
     * Moves to the track before the current one; a manual step, so it wraps from the first track
     * to the last.
     */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        int position = positionOfCurrent() - 1;
        if (position < 0) {
            position = size() - 1;
        }
        currentIndex = orderAt(position);
        return true;
    }

    /**
     * Moves to the next track. A track that ends under ONE_TRACK plays again; past the last track
     * it goes back to the first only for ALL_TRACKS or a manual step, else it returns false and
     * keeps the current index.
     */
    public boolean next(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        boolean completed = reason == AdvanceReason.TRACK_COMPLETED;
        if (completed && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        int position = positionOfCurrent() + 1;
        if (position >= size()) {
            if (completed && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = orderAt(position);
        return true;
    }

    public static void markSynced() {
        syncedAt = System.currentTimeMillis();
    }

    /**
     * Expanding reads the remote playlist links, so it is worth doing only with a network.
     */
    public static boolean isExpandable(Context context) {
        ConnectivityChecker.init(context);
        return ConnectivityChecker.isAvailable();
    }

    /**
     * One item per file; a title or description missing from a shorter array is left empty, a
     * missing type reads as a file.
     */
    static List<AudioItem> makeItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> result = new ArrayList<>();
        if (files == null) {
            return result;
        }
        for (int i = 0; i < files.length; i++) {
            result.add(new AudioItem(files[i] != null ? files[i].trim() : "",
                    titles != null && i < titles.length ? titles[i] : "",
                    descriptions != null && i < descriptions.length ? descriptions[i] : "",
                    AudioItem.TrackType.fromString(types != null && i < types.length ? types[i] : null)));
        }
        return result;
    }

    /**
     * Builds a playlist straight from the track arrays, without reading anything over the
     * network.
     */
    public static class Builder {

        /** DIRECT: each file is used as it is. Links are resolved only by the Expander. */
        public enum UrlMode {DIRECT}

        public String name;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public UrlMode urlMode = UrlMode.DIRECT;
        private List<AudioItem> tracks = new ArrayList<>();

        public Builder(Context context) {
            // The activity that builds a playlist owns it unless it says otherwise.
            ownerClassName = context != null ? context.getClass().getName() : null;
        }

        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks = makeItems(files, titles, descriptions, types);
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(name);
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.items = new ArrayList<>(tracks);
            playlist.lastModified = System.currentTimeMillis();
            playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Builds the playlist as the Builder does, but a track whose file is a remote .m3u or .pls
     * link becomes the stream addresses that the link lists. It runs on the manager's worker
     * thread; cancel() comes from the main thread.
     */
    public static class Expander {

        public enum State {PENDING, RUNNING, DONE, CANCELLED}

        /** Enough for any playlist link; more means the link serves something else, a stream. */
        private static final int MAX_LINK_CHARS = 65536;

        public final String id;
        public final String name;
        public String title;
        public String description;
        public String subtitle;
        public String category;
        public volatile State state = State.PENDING;
        private volatile boolean cancelled;
        private List<AudioItem> tracks = new ArrayList<>();

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            cancelled = true;
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public Expander withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks = makeItems(files, titles, descriptions, types);
            return this;
        }

        /**
         * @return the expanded playlist, or null once cancelled. A link being read is finished
         * first: cancel() takes effect between tracks.
         */
        public Playlist build() {
            if (cancelled) {
                return null;
            }
            state = State.RUNNING;
            List<AudioItem> expanded = new ArrayList<>();
            for (AudioItem track : tracks) {
                if (cancelled) {
                    return null;
                }
                expanded.addAll(expand(track));
            }
            if (cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(name);
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.subtitle = subtitle;
            playlist.category = category;
            playlist.expandMode = ExpandMode.AUTOMATIC;
            playlist.items = expanded;
            playlist.lastModified = System.currentTimeMillis();
            playlist.shuffle();
            state = State.DONE;
            return playlist;
        }

        /** A link that can't be read stays as it is, so the track is still listed. */
        private static List<AudioItem> expand(AudioItem track) {
            List<AudioItem> result = new ArrayList<>();
            String path = "";
            if (track.isRemote()) {
                try {
                    path = new URL(track.uri.trim()).getPath().toLowerCase();
                } catch (MalformedURLException e) {
                    path = "";
                }
            }
            if (path.endsWith(".m3u") || path.endsWith(".pls")) {
                try {
                    for (String stream : readLinks(track.uri.trim(), path.endsWith(".pls"))) {
                        AudioItem item = new AudioItem(stream, track.title, track.description, track.trackType);
                        result.add(item);
                    }
                } catch (IOException e) {
                    result.clear();
                }
            }
            if (result.isEmpty()) {
                result.add(track);
            }
            return result;
        }

        /**
         * m3u: every line that is not a comment is an address. pls: the FileN= entries are.
         * Relative addresses are resolved against the link.
         */
        private static List<String> readLinks(String link, boolean pls) throws IOException {
            List<String> links = new ArrayList<>();
            URL url = new URL(link);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + link);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                int read = 0;
                String line;
                while ((line = reader.readLine()) != null && read < MAX_LINK_CHARS) {
                    read += line.length() + 1;
                    // A byte order mark would otherwise stick to the first address.
                    line = line.replace("\uFEFF", "").trim();
                    String entry = null;
                    if (pls) {
                        int equals = line.indexOf('=');
                        if (equals > 0 && line.substring(0, equals).trim().toLowerCase().matches("file\\d+")) {
                            entry = line.substring(equals + 1).trim();
                        }
                    } else if (!line.startsWith("#")) {
                        entry = line;
                    }
                    if (entry != null && entry.length() > 0) {
                        try {
                            links.add(new URL(url, entry).toString());
                        } catch (MalformedURLException e) {
                            // A scheme URL does not know (rtsp, mms) is still an address.
                            links.add(entry);
                        }
                    }
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
            return links;
        }
    }

    /**
     * The playlist saved as JSON in the app's private files, with its items, current index, modes
     * and the time of the save. The manager runs load and save on its worker thread and may set
     * state to CANCELLED from the main thread.
     */
    public static class PlaylistFile {

        public enum State {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        public volatile State state = State.PENDING;
        /** When the file was saved, in ms since the epoch; 0 for a file that does not say. */
        public long timestamp;
        Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * @throws FileNotFoundException when there is no such file
         * @throws IOException when it can't be read or is not a playlist
         */
        public void load(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            try {
                String text = AudioCacheLoader.read(context, fileName);
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                timestamp = json.optLong("timestamp", 0L);
                playlist = fromJson(json);
            } catch (JSONException | IllegalArgumentException e) {
                // A bad mode name gives IllegalArgumentException from valueOf: as broken as bad JSON.
                state = State.FAILED;
                throw new IOException("Broken playlist file " + fileName, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            if (!isCancelled()) {
                state = State.DONE;
            }
        }

        /**
         * Writes to a temporary file first and renames it, so that a save cut short never leaves
         * a half-written playlist for the next load.
         */
        public void save(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            try {
                timestamp = System.currentTimeMillis();
                AudioCacheSaver.write(context, fileName, toJson(playlist, timestamp).toString());
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Cannot write playlist " + fileName, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            state = State.DONE;
        }

        static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            // put() with a null value leaves the key out, and fromJson reads a missing key as null.
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("subtitle", playlist.subtitle);
            json.put("category", playlist.category);
            json.put("folder", playlist.folder);
            json.put("source", playlist.source);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("sortOrder", playlist.sortOrder);
            json.put("lastModified", playlist.lastModified);
            json.put("expandMode", playlist.expandMode != null ? playlist.expandMode.name() : null);
            json.put("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : null);
            json.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
            json.put("currentIndex", playlist.getCurrentIndex());
            if (playlist.shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
            }
            JSONArray items = new JSONArray();
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.get(i);
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("album", item.album);
                entry.put("artist", item.artist);
                entry.put("shoutcast", item.shoutcast);
                entry.put("description", item.description);
                entry.put("trackType", item.trackType != null ? item.trackType.value : null);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        /** Only "items" is required, so a file written by hand may leave the rest out. */
        static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist(text(json, "name"));
            if (!json.isNull("id")) {
                playlist.id = text(json, "id");
            }
            if (!json.isNull("folder")) {
                playlist.folder = text(json, "folder");
            }
            playlist.title = text(json, "title");
            playlist.description = text(json, "description");
            playlist.subtitle = text(json, "subtitle");
            playlist.category = text(json, "category");
            playlist.source = text(json, "source");
            playlist.ownerClassName = text(json, "ownerClassName");
            playlist.sortOrder = text(json, "sortOrder");
            playlist.lastModified = json.optLong("lastModified", 0L);
            playlist.expandMode = json.isNull("expandMode") ? null
                    : ExpandMode.valueOf(json.getString("expandMode"));
            playlist.shuffleMode = json.isNull("shuffleMode") ? ShuffleMode.SEQUENTIAL
                    : ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = json.isNull("repeatMode") ? RepeatMode.OFF
                    : RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(text(entry, "uri"), text(entry, "title"),
                        text(entry, "description"), AudioItem.TrackType.fromString(text(entry, "trackType")));
                item.album = text(entry, "album");
                item.artist = text(entry, "artist");
                item.shoutcast = text(entry, "shoutcast");
                playlist.items.add(item);
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null && order.length() == items.length()) {
                List<Integer> shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    shuffleOrder.add(order.getInt(i));
                }
                // An order that is not a permutation of the indexes would send next() astray.
                if (shuffleOrder.containsAll(indexes(items.length()))) {
                    playlist.shuffleOrder = shuffleOrder;
                }
            }
            if (playlist.shuffleOrder == null) {
                playlist.shuffle();
            }
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        private static String text(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
