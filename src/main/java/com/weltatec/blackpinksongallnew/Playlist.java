/*
 * Holds a playlist's metadata and four parallel track arrays, plus two workers that produce one.
 * PlaylistFileStore writes a playlist as a JSON object with a save timestamp to a private app
 * file, and load followed by read turns that file back into a new Playlist. PlaylistExpander
 * starts from track arrays set on its fields, appends source tracks not present yet, and finish
 * packs the result into a Playlist. Both go through tracks and setTracks, whose array order is
 * that of TRACK_FIELDS.
 */
package com.weltatec.blackpinksongallnew;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A playlist: its metadata and its tracks, as four arrays of one length (file name, title,
 * description and track type of each track).
 */
public class Playlist {
    public String playlistId;
    public String folderName;
    public String description;
    public String artworkUrl;
    public String author;
    public String version;
    public String[] fileNames = new String[0];
    public String[] titles = new String[0];
    public String[] descriptions = new String[0];
    public String[] trackTypes = new String[0];

    /**
     * Gives the JSON key of each track array, in the same order that tracks and setTracks use for
     * indexes 0 to 3; reordering one without the others mixes up the fields.
     */
    private static final String[] TRACK_FIELDS = {"fileNames", "titles", "descriptions", "trackTypes"};

    /**
     * Hands out the playlist's own arrays, not copies.
     */
    private String[][] tracks() {
        return new String[][] {fileNames, titles, descriptions, trackTypes};
    }

    private void setTracks(String[][] tracks) {
        fileNames = tracks[0];
        titles = tracks[1];
        descriptions = tracks[2];
        trackTypes = tracks[3];
    }

    /**
     * Loads a playlist from a file of the app's files dir, or saves one to it, as JSON with the
     * time it was saved. A store is pending until its load or save starts, and active while it
     * runs.
     */
    public static class PlaylistFileStore {
        public enum AbortReason { NONE, CANCELLED, ERROR }

        /**
         * Volatile so that a CANCELLED set from another thread is seen by load between its reads.
         */
        public volatile AbortReason abortReason = AbortReason.NONE;
        /** When the loaded file was saved, in milliseconds. */
        public long timestamp;
        private volatile boolean pending = true;
        private volatile boolean active;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistFileStore() {
        }

        public PlaylistFileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file.
         */
        public void load(Context context, String name) throws IOException {
            start();
            try (InputStream in = context.openFileInput(name)) {
                // The buffer is sized from the file's length when it is opened; bytes past that
                // length are not read.
                byte[] bytes = new byte[(int) context.getFileStreamPath(name).length()];
                int read = 0;
                // A read may return fewer bytes than asked, so the loop repeats until the buffer
                // is full, the stream ends early or a cancel is seen.
                while (read < bytes.length && !isCancelled()) {
                    int count = in.read(bytes, read, bytes.length - read);
                    if (count < 0) break;
                    read += count;
                }
                // A cancelled load leaves json unset, so read returns null, and leaves timestamp
                // as it was.
                if (isCancelled()) return;
                json = new JSONObject(new String(bytes, 0, read, "UTF-8"));
                // A file without a timestamp key fails here as an ERROR; a missing file instead
                // throws FileNotFoundException from openFileInput and leaves abortReason
                // unchanged.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                abortReason = AbortReason.ERROR;
                throw new IOException("Unreadable playlist " + name, e);
            } finally {
                // Runs on success, cancel and failure alike, while pending stays false.
                active = false;
            }
        }

        /**
         * The playlist that load read.
         */
        public Playlist read(Context context) {
            if (json == null) return null;
            Playlist playlist = new Playlist();
            playlist.playlistId = json.optString("playlistId", null);
            playlist.folderName = json.optString("folderName", null);
            playlist.description = json.optString("description", null);
            playlist.artworkUrl = json.optString("artworkUrl", null);
            playlist.author = json.optString("author", null);
            playlist.version = json.optString("version", null);
            String[][] tracks = new String[TRACK_FIELDS.length][];
            for (int f = 0; f < TRACK_FIELDS.length; f++) {
                JSONArray array = json.optJSONArray(TRACK_FIELDS[f]);
                // A missing key gives an empty array; nothing is padded here, so a file with
                // uneven arrays gives a Playlist with uneven arrays.
                tracks[f] = new String[array == null ? 0 : array.length()];
                for (int i = 0; i < tracks[f].length; i++) tracks[f][i] = array.optString(i);
            }
            playlist.setTracks(tracks);
            return playlist;
        }

        public void save(Context context, String name) throws IOException {
            start();
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                // org.json's put drops a key whose value is null, so a null field is left out of
                // the file, and read later gets null back through optString's fallback.
                JSONObject json = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("playlistId", playlist.playlistId)
                        .put("folderName", playlist.folderName)
                        .put("description", playlist.description)
                        .put("artworkUrl", playlist.artworkUrl)
                        .put("author", playlist.author)
                        .put("version", playlist.version);
                String[][] tracks = playlist.tracks();
                for (int f = 0; f < TRACK_FIELDS.length; f++) {
                    json.put(TRACK_FIELDS[f], new JSONArray(Arrays.asList(tracks[f])));
                }
                // MODE_PRIVATE replaces any earlier content of the file.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                abortReason = AbortReason.ERROR;
                throw new IOException("Unwritable playlist " + name, e);
            } finally {
                active = false;
            }
        }

        /**
         * Called first by both load and save, so isPending turns false and isActive true before
         * any I/O.
         */
        private void start() {
            pending = false;
            active = true;
        }

        public boolean isCancelled() {
            return abortReason == AbortReason.CANCELLED;
        }

        public boolean hasError() {
            return abortReason == AbortReason.ERROR;
        }

        public boolean isActive() {
            return active;
        }

        public boolean isPending() {
            return pending;
        }
    }

    /**
     * Builds a playlist from the tracks copied in and, appended to them, each track of the
     * resource arrays whose file name is not among them yet.
     */
    public static class PlaylistExpander {
        public String playlistId;
        public String folderName;
        public String description;
        public String artworkUrl;
        public String author;
        public String version;
        public String[] fileNames;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean started;
        /**
         * Four growing lists in TRACK_FIELDS order, filled by expand and read by finish.
         */
        private final List<List<String>> tracks = new ArrayList<>();

        public PlaylistExpander(String playlistId, String folderName) {
            this.playlistId = playlistId;
            this.folderName = folderName;
        }

        public PlaylistExpander expand(String[] allFiles, String[] allTitles, String[] allDescriptions,
                                       String[] allTrackTypes) {
            started = true;
            running = true;
            // kept is read from the public fields at call time; a null field counts as no tracks.
            String[][] kept = {fileNames, titles, descriptions, trackTypes};
            String[][] all = {allFiles, allTitles, allDescriptions, allTrackTypes};
            for (String[] field : kept) {
                tracks.add(new ArrayList<>(field == null ? new ArrayList<String>() : Arrays.asList(field)));
            }
            // Copied arrays shorter than the file names are padded, so the four stay one length.
            for (int f = 1; f < kept.length; f++) {
                while (tracks.get(f).size() < tracks.get(0).size()) tracks.get(f).add("");
            }
            // allFiles sets the bound, and a shorter source array gives "" for that field.
            // Example: kept file names {a}, allFiles {a, b}, allTitles {A, B}, allDescriptions
            // {x}, allTrackTypes {t, u} appends b, B, "" and u. A name repeated in allFiles is
            // appended once, since its first copy is then already contained.
            for (int i = 0; i < allFiles.length && !cancelled; i++) {
                if (tracks.get(0).contains(allFiles[i])) continue;
                for (int f = 0; f < all.length; f++) {
                    tracks.get(f).add(i < all[f].length ? all[f][i] : "");
                }
            }
            // Cleared also when the loop stopped on a cancel.
            running = false;
            return this;
        }

        /**
         * The expanded playlist, or null once cancelled.
         */
        public Playlist finish() {
            // A cancel wins even after expand has finished.
            if (cancelled) return null;
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.folderName = folderName;
            playlist.description = description;
            playlist.artworkUrl = artworkUrl;
            playlist.author = author;
            playlist.version = version;
            String[][] arrays = new String[tracks.size()][];
            // finish needs expand to have run first, because setTracks reads four arrays.
            for (int f = 0; f < arrays.length; f++) arrays[f] = tracks.get(f).toArray(new String[0]);
            playlist.setTracks(arrays);
            return playlist;
        }

        public void cancel() {
            // Volatile so an expand on another thread stops at its next source track.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean hasStarted() {
            return started;
        }
    }
}
