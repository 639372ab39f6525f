package com.mivorio.dev137436.app343890;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a cursor, and the modes that decide which track follows the current one.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    /**
     * MANUAL is a user's skip; COMPLETED is the end of a track, where repeat modes apply.
     */
    public enum ChangeReason { MANUAL, COMPLETED }

    public enum SourceType { AUTOMATIC, USER }

    private static final Random random = new Random();

    public String id;
    public String title;
    public String name;
    public String artwork;
    public String description;
    public String category;
    public String source;
    /**
     * The assets folder that asset tracks are relative to; null for none.
     */
    public String folder;
    public SourceType sourceType = SourceType.AUTOMATIC;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public Builder.Status expansionState = Builder.Status.DONE;
    public long timestamp;
    public List<AudioItem> items = new ArrayList<>();
    public AudioService.State playerState = AudioService.State.Stopped;
    private int currentIndex = -1;

    Playlist() {
    }

    Playlist(PlaylistStorage loader, Context context) {
        id = loader.playlist.id;
        title = loader.playlist.title;
        name = loader.playlist.name;
        folder = loader.playlist.folder;
        sourceType = loader.playlist.sourceType;
        playlistMode = loader.playlist.playlistMode;
        repeatMode = loader.playlist.repeatMode;
        timestamp = loader.timestamp;
        items = loader.playlist.items;
        currentIndex = loader.playlist.currentIndex;
    }

    /**
     * Whether this screen's list is built by the playlist manager (and kept in a file) rather than
     * in place. A setting that ships on.
     */
    public static boolean isExpandable(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("playlist_expandable", true);
    }

    /**
     * Playlists are shared between the screen and the audio service without locks, so they are
     * compared and swapped on the main thread only.
     */
    public static void verifyState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are changed on the main thread only");
        }
    }

    /**
     * Two playlists are the same list when their ids match, whatever their contents.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * -1 until a track is chosen.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves the cursor to the track that follows and returns its index, or -1 when the list ends
     * there. A finished track repeats under ONE_TRACK, and the list wraps under ALL_TRACKS; a
     * manual skip always wraps. In SHUFFLE mode any other track may follow, or any track when
     * none is current.
     */
    public int next(ChangeReason reason) {
        int count = size();
        if (count == 0) {
            return -1;
        }
        if (reason == ChangeReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int index;
        if (playlistMode == PlaylistMode.SHUFFLE && count > 1) {
            index = random.nextInt(isValidIndex(currentIndex) ? count - 1 : count);
            if (isValidIndex(currentIndex) && index >= currentIndex) {
                index++;
            }
        } else {
            index = currentIndex + 1;
            if (index >= count) {
                if (reason == ChangeReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                    return -1;
                }
                index = 0;
            }
        }
        currentIndex = index;
        return index;
    }

    /**
     * Moves the cursor back one track, wrapping to the last, and returns its index.
     */
    public int previous() {
        int count = size();
        if (count == 0) {
            return -1;
        }
        currentIndex = currentIndex <= 0 ? count - 1 : currentIndex - 1;
        return currentIndex;
    }

    public static class Builder {
        public enum Status { RUNNING, CANCELLED, DONE }

        public String id;
        public String name;
        public Status status = Status.DONE;
        public ArrayList<AudioItem> items;
        public long timestamp;
        public SourceType sourceType = SourceType.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public Builder(Context context) {
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.expansionState = status;
            if (items != null) {
                playlist.items = items;
            }
            playlist.timestamp = timestamp;
            playlist.sourceType = sourceType;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's private files.
     */
    public static class PlaylistStorage {
        public enum LoadState { PENDING, RUNNING, DONE, CANCELLED, ERROR }

        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the list was built; kept in the file, so its age survives saving.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
            timestamp = playlist.timestamp;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it can't
         * be read as a playlist.
         */
        public void load(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            String text;
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                text = bytes.toString("UTF-8");
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist loaded = new Playlist();
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", null);
                loaded.sourceType = SourceType.valueOf(json.getString("sourceType"));
                loaded.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.currentIndex = json.optInt("currentIndex", -1);
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = item.optString("uri", null);
                    builder.title = item.optString("title", null);
                    builder.description = item.optString("description", null);
                    builder.type = AudioItem.Type.valueOf(item.getString("type"));
                    builder.album = item.optString("album", null);
                    builder.artist = item.optString("artist", null);
                    builder.year = item.optString("year", null);
                    loaded.items.add(builder.build());
                }
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                if (!isCancelled()) {
                    state = LoadState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.ERROR;
                throw new IOException("Unreadable playlist " + fileName, e);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("sourceType", playlist.sourceType.name());
                json.put("playlistMode", playlist.playlistMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                json.put("timestamp", timestamp);
                JSONArray array = new JSONArray();
                for (AudioItem audioItem : playlist.items) {
                    JSONObject item = new JSONObject();
                    item.put("uri", audioItem.uri);
                    item.put("title", audioItem.title);
                    item.put("description", audioItem.description);
                    item.put("type", audioItem.type.name());
                    item.put("album", audioItem.album);
                    item.put("artist", audioItem.artist);
                    item.put("year", audioItem.year);
                    array.put(item);
                }
                json.put("items", array);
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist's tracks from the four parallel resource arrays.
     */
    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        public volatile ExpandState state = ExpandState.PENDING;
        public String artwork;
        public String description;
        public String category;
        public String source;
        private final String id;
        private final String title;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Adds one track per entry; arrays of unequal length add none. Each type must name an
         * AudioItem.Type constant. Stops when cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!isCancelled()) {
                state = ExpandState.RUNNING;
            }
            if (files.length == titles.length && files.length == descriptions.length
                    && files.length == trackTypes.length) {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    builder.type = AudioItem.Type.valueOf(trackTypes[i]);
                    items.add(builder.build());
                }
            }
            return this;
        }

        /**
         * Returns null once cancelled.
         */
        public Playlist toPlaylist() {
            if (isCancelled()) {
                return null;
            }
            state = ExpandState.DONE;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.artwork = artwork;
            playlist.description = description;
            playlist.category = category;
            playlist.source = source;
            playlist.items = items;
            playlist.timestamp = System.currentTimeMillis();
            return playlist;
        }
    }
}
