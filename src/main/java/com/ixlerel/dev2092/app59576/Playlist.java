package com.ixlerel.dev2092.app59576;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.ixlerel.dev2092.app59576.AudioItem.TrackType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, with the current track, the play order and the repeat mode.
 */
public class Playlist {

    /** What happens at the ends of the list. */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /** Whether tracks play in list order or in the shuffled order. */
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /** Why the list moves on. */
    public enum AdvanceReason {
        MANUAL
    }

    /** How the list was made. */
    public enum PlaylistType {
        AUTOMATIC
    }

    private static final String TAG = "Playlist";

    public String id;
    public String name;
    public String title;
    public String subtitle;
    public String description;
    public String imageUrl;
    public String thumbnailUrl;
    public String author;
    public String info;
    public String options;
    /** Address that relative remote entries are resolved against. */
    public String baseUrl;
    public String sourceUrl;
    /** Kind given to an entry whose type is empty. */
    public TrackType defaultTrackType;
    /** Asset folder of the bundled tracks; their uris are relative to it when it is set. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> tracks;
    // Track indexes in shuffled play order.
    private int[] order = new int[0];
    /**
     * -1 means no track is current; every setter leaves it at -1 or at a valid list position.
     */
    private int currentIndex = -1;

    /**
     * Keeps the list it is given. The first order is drawn while no track is current, so it covers
     * every position in random order.
     */
    Playlist(List<AudioItem> tracks) {
        this.tracks = tracks;
        shuffle();
    }

    /**
     * Called before the service's list is compared; lists share no state to bring up to date,
     * so there is nothing to do.
     */
    public static void sync() {
    }

    /**
     * True when the resource arrays hold an entry that must be expanded by the playlist manager.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Arrays of different length are compared only up to the shorter one.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // A PLAYLIST entry with an empty file does not count.
            if (typeOf(types[i], null) == TrackType.PLAYLIST && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null or empty name gives the fallback, or ASSET without one. Otherwise case and
     * surrounding spaces are ignored (" stream " gives STREAM), and a name that is no TrackType
     * throws IllegalArgumentException.
     */
    static TrackType typeOf(String name, TrackType fallback) {
        if (TextUtils.isEmpty(name)) {
            return fallback != null ? fallback : TrackType.ASSET;
        }
        return TrackType.valueOf(name.trim().toUpperCase(java.util.Locale.US));
    }

    public int size() {
        return tracks.size();
    }

    /** The track at a list position, or null. */
    public AudioItem get(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /** List position of the current track, or -1. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes the track at a list position current; an invalid position leaves none. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrent() {
        return get(currentIndex);
    }

    public boolean isCurrentAt(int index) {
        // -1 never matches, so with no current track no row is current.
        return index >= 0 && index == currentIndex;
    }

    /** Address of the track at a list position (its cache key), or null. */
    public String getUri(int index) {
        AudioItem item = get(index);
        return item != null ? item.uri : null;
    }

    /** List position of the same track, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (AudioItem.areSame(tracks.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /** List position of the first track with this address, or -1. */
    public int indexOfUri(String uri) {
        // A null uri matches nothing.
        for (int i = 0; uri != null && i < tracks.size(); i++) {
            if (uri.equals(tracks.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. Past the last one the list starts again, unless
     * repeat is OFF: then no track is current.
     */
    public void advance(AdvanceReason reason) {
        if (tracks.isEmpty()) {
            return;
        }
        // With no current track positionOf gives -1, so play starts at the first position of the
        // play order.
        int position = positionOf(currentIndex) + 1;
        // Example: 5 tracks in list order, current 4. Position 5 is past the end, so OFF clears
        // the current track and ONE_TRACK or ALL_TRACKS go back to 0; both modes wrap the same way
        // here.
        if (position < tracks.size()) {
            currentIndex = indexAt(position);
        } else {
            currentIndex = repeatMode == RepeatMode.OFF ? -1 : indexAt(0);
        }
    }

    /**
     * Moves to the previous track in play order. Before the first one the list goes round to the
     * last, unless repeat is OFF: then the first stays current. With no current track the last
     * one becomes current.
     */
    public void previous() {
        if (tracks.isEmpty()) {
            return;
        }
        int position = positionOf(currentIndex);
        // At position 0 with repeat OFF nothing changes.
        if (position > 0) {
            currentIndex = indexAt(position - 1);
        } else if (position < 0 || repeatMode != RepeatMode.OFF) {
            currentIndex = indexAt(tracks.size() - 1);
        }
    }

    /** Makes a new shuffled order, starting at the current track. */
    public void shuffle() {
        // The current track is kept out of the shuffle and put first, so a new order always starts
        // at it. Example: 4 tracks with current 2 can give [2, 0, 3, 1].
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            if (i != currentIndex) {
                indexes.add(i);
            }
        }
        Collections.shuffle(indexes, new Random());
        if (currentIndex >= 0) {
            indexes.add(0, currentIndex);
        }
        // The order holds every list position exactly once. Only this method rebuilds it, so
        // indexAt needs it redrawn whenever the track count changes.
        int[] newOrder = new int[indexes.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = indexes.get(i);
        }
        order = newOrder;
    }

    private int positionOf(int index) {
        // In list order a list position is its own play position; in shuffle mode an index that is
        // not in the order gives -1.
        if (shuffleMode != ShuffleMode.SHUFFLE || index < 0) {
            return index;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Needs 0 <= position < size.
     */
    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /** Same tracks in the same list order. */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(get(i), other.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same playlist: from the same source (its id), though perhaps another copy. */
    public boolean isSameAs(Playlist other) {
        // Two copies with the same id count as the same; without an id only the same object does.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** This very list. */
    public boolean matches(Object other) {
        // Identity only, unlike isSameAs.
        return other == this;
    }

    /**
     * Builds a playlist from a screen's four resource arrays (file, title, description and type
     * per track), expanding the entries that name a playlist file on a server.
     */
    public static class PlaylistExpander {

        /**
         * Only cancel() and expand() change the state; it is volatile so a cancel from another
         * thread stops the loops.
         */
        private static final int PENDING = 0, RUNNING = 1, DONE = 2, CANCELLED = 3;

        public String id;
        public String name;
        public String title;
        public String subtitle;
        public String description;
        public String imageUrl;
        public String thumbnailUrl;
        public String author;
        public String info;
        public String options;
        public String baseUrl;
        public String sourceUrl;
        public TrackType defaultTrackType;
        /** Asset folder of the bundled tracks. */
        public String path;
        public PlaylistType type;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;

        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile int state = PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the four arrays with these resource ids. */
        public PlaylistExpander withResources(Context context, int files, int titles,
                int descriptions, int types) {
            Resources res = context.getResources();
            return expand(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        /**
         * Adds one track per file, or the tracks a playlist file lists. Entries on a server are
         * resolved against baseUrl; those that cannot be resolved or read are left out. Stops
         * when cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // Only a pending expander starts running. A cancelled one stays cancelled, and its
            // loop adds nothing.
            if (state == PENDING) {
                state = RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                String file = files[i];
                // Shorter arrays give a null title, description or type; a null type takes
                // defaultTrackType.
                String trackTitle = i < titles.length ? titles[i] : null;
                String trackDescription = i < descriptions.length ? descriptions[i] : null;
                TrackType trackType = typeOf(i < types.length ? types[i] : null, defaultTrackType);
                // A bundled file stays relative to its asset folder; every other kind is resolved
                // to a full address.
                String uri = trackType == TrackType.ASSET ? file : resolve(file);
                // An entry whose address cannot be made is dropped.
                if (TextUtils.isEmpty(uri)) {
                    continue;
                }
                if (trackType != TrackType.PLAYLIST) {
                    tracks.add(new AudioItem(uri, trackTitle, trackDescription, trackType));
                    continue;
                }
                // A failed playlist file drops only its own remaining entries. Those read before
                // the failure stay, and later files are still expanded.
                try {
                    addListed(uri, trackDescription);
                } catch (IOException e) {
                    Log.w(TAG, "cannot read playlist " + uri, e);
                }
            }
            // A cancel during the run is kept; only an uncancelled run ends in DONE.
            if (state == RUNNING) {
                state = DONE;
            }
            return this;
        }

        private String resolve(String file) {
            try {
                // Anything containing "://" counts as absolute. Example: baseUrl ".../radio/" with
                // "list.m3u" gives ".../radio/list.m3u".
                if (file.contains("://")) {
                    return file;
                }
                // Without baseUrl a relative file gives null, and so does a malformed address,
                // since MalformedURLException is an IOException.
                return baseUrl != null ? new URL(new URL(baseUrl), file).toString() : null;
            } catch (IOException e) {
                return null;
            }
        }

        // Reads an m3u file: "#EXTINF:<seconds>,<title>" lines name the entry that follows; -1
        // seconds is a live stream.
        private void addListed(String uri, String trackDescription) throws IOException {
            URL url = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // 15 s to connect and 15 s per read, so a server that never answers fails this file
            // instead of blocking the expansion.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String entryTitle = null;
                boolean live = false;
                String line;
                // A cancel stops reading mid-file; entries already added stay.
                while (!isCancelled() && (line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // Example: "#EXTINF:-1,Radio" gives a live entry titled "Radio";
                        // "#EXTINF:120" has no comma, so the entry line itself becomes the title.
                        live = line.startsWith("#EXTINF:-1");
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Relative entries are resolved against the playlist file's own address,
                        // not baseUrl.
                        String entryUri = new URL(url, line).toString();
                        tracks.add(new AudioItem(entryUri, entryTitle != null ? entryTitle : line,
                                trackDescription, live ? TrackType.STREAM : TrackType.REMOTE));
                        // Reset, so a title or live flag never carries over to the next entry.
                        entryTitle = null;
                        live = false;
                    }
                }
            } finally {
                // Runs also when opening the stream fails.
                connection.disconnect();
            }
        }

        /** The playlist made so far, with this expander's settings. */
        public Playlist build() {
            // A copy, so further expansion does not change a built playlist. No track is current
            // in it.
            Playlist playlist = new Playlist(new ArrayList<>(tracks));
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.thumbnailUrl = thumbnailUrl;
            playlist.author = author;
            playlist.info = info;
            playlist.options = options;
            playlist.baseUrl = baseUrl;
            playlist.sourceUrl = sourceUrl;
            playlist.defaultTrackType = defaultTrackType;
            playlist.folder = path;
            // A null mode keeps the Playlist defaults, OFF and SEQUENTIAL.
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            return playlist;
        }

        /** Stops a running expansion. */
        public void cancel() {
            // Works from any state, also after DONE, and expand never undoes it.
            state = CANCELLED;
        }

        public boolean isCancelled() {
            return state == CANCELLED;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }
    }

    /**
     * Saves a playlist to an app-private file, and loads it back. The file's first line is the
     * time it was saved, so the age can be checked before the rest is parsed.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            PENDING, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
        }

        /**
         * Public and volatile: a cancel is a write of CANCELLED from another thread, which the
         * read loop sees.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded file was saved (ms since the epoch). */
        public long timestamp;

        private Playlist playlist;
        private String filename;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the save time of a file. A missing file throws FileNotFoundException, an
         * unreadable time IOException; an empty file fails.
         */
        public void load(Context context, String filename) throws IOException {
            // Example: a file starting "123\n{...}" gives timestamp 123.
            setState(LoadState.LOADING);
            this.filename = filename;
            try (BufferedReader in = open(context)) {
                String header = in.readLine();
                // An empty file does not throw; callers must check hasFailed.
                if (header == null) {
                    setState(LoadState.FAILED);
                    return;
                }
                try {
                    timestamp = Long.parseLong(header.trim());
                } catch (NumberFormatException e) {
                    // The state is left at LOADING.
                    throw new IOException("no save time in " + filename);
                }
            }
        }

        /** Parses the playlist of the file read by load; null when cancelled. */
        public Playlist createPlaylist(Context context) throws IOException {
            // Reopens the file named in the last load and skips its time line.
            StringBuilder text = new StringBuilder();
            try (BufferedReader in = open(context)) {
                in.readLine();
                String line;
                while (!isCancelled() && (line = in.readLine()) != null) {
                    text.append(line).append('\n');
                }
            }
            // Partly read text is not parsed, and the state stays CANCELLED.
            if (isCancelled()) {
                return null;
            }
            try {
                playlist = fromJson(new JSONObject(text.toString()));
            } catch (JSONException e) {
                throw new IOException("broken playlist in " + filename, e);
            }
            // LOADED only once the JSON has parsed.
            setState(LoadState.LOADED);
            return playlist;
        }

        /** Writes the playlist with the time now. */
        public void save(Context context, String filename) throws IOException {
            setState(LoadState.SAVING);
            String text;
            try {
                // Built before the file is opened. openFileOutput in MODE_PRIVATE replaces the
                // file, so a JSON failure leaves the old save untouched.
                text = toJson(playlist).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            timestamp = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The time line first, then the JSON: the layout that load and createPlaylist
                // read.
                out.write((timestamp + "\n" + text).getBytes("UTF-8"));
            }
            setState(LoadState.SAVED);
        }

        private BufferedReader open(Context context) throws IOException {
            return new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
        }

        // A cancel is never overwritten.
        private void setState(LoadState newState) {
            if (state != LoadState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.LOADING || state == LoadState.SAVING;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            // putOpt skips null values, so null fields are absent and come back null from
            // optString with a null fallback.
            JSONObject json = new JSONObject().putOpt("id", p.id).putOpt("name", p.name)
                    .putOpt("title", p.title).putOpt("subtitle", p.subtitle)
                    .putOpt("description", p.description).putOpt("imageUrl", p.imageUrl)
                    .putOpt("thumbnailUrl", p.thumbnailUrl).putOpt("author", p.author)
                    .putOpt("info", p.info).putOpt("options", p.options)
                    .putOpt("baseUrl", p.baseUrl).putOpt("sourceUrl", p.sourceUrl)
                    .putOpt("folder", p.folder);
            if (p.defaultTrackType != null) {
                json.put("defaultTrackType", p.defaultTrackType.name());
            }
            json.put("repeatMode", p.repeatMode.name());
            json.put("shuffleMode", p.shuffleMode.name());
            // Only the current index is saved; fromJson draws a new order from it.
            json.put("currentIndex", p.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.tracks) {
                items.put(new JSONObject().putOpt("uri", item.uri).putOpt("title", item.title)
                        .putOpt("description", item.description).put("type", item.type.name())
                        .putOpt("artist", item.artist).putOpt("album", item.album)
                        .putOpt("year", item.year));
            }
            return json.put("tracks", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray items = json.getJSONArray("tracks");
            List<AudioItem> tracks = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                // uri and type are required: a missing one throws JSONException, and an unknown
                // type name throws IllegalArgumentException.
                AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
                        o.optString("description", null), TrackType.valueOf(o.getString("type")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                tracks.add(item);
            }
            Playlist p = new Playlist(tracks);
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.title = json.optString("title", null);
            p.subtitle = json.optString("subtitle", null);
            p.description = json.optString("description", null);
            p.imageUrl = json.optString("imageUrl", null);
            p.thumbnailUrl = json.optString("thumbnailUrl", null);
            p.author = json.optString("author", null);
            p.info = json.optString("info", null);
            p.options = json.optString("options", null);
            p.baseUrl = json.optString("baseUrl", null);
            p.sourceUrl = json.optString("sourceUrl", null);
            p.folder = json.optString("folder", null);
            p.defaultTrackType = json.has("defaultTrackType")
                    ? TrackType.valueOf(json.getString("defaultTrackType")) : null;
            // Both modes are required; an unknown name throws IllegalArgumentException.
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            // An out-of-range index leaves no track current.
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            // After the index is set, so the saved current track comes first in the new order.
            p.shuffle();
            return p;
        }
    }
}
