package com.weltatec.blackpinksongallnew;

import android.util.Log;

/**
 * The audio service's side of the playlist managers: they hand it each playlist they load or
 * expand. Playback is not part of this program, so it reports what it was handed to the log.
 */
final class AudioService {
    private static final String TAG = "AudioService";

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist playlist) {
        Log.i(TAG, "Playlist " + playlist.playlistId + " loaded: " + playlist.fileNames.length + " tracks");
    }

    static void onPlaylistExpanded(Playlist playlist) {
        Log.i(TAG, "Playlist " + playlist.playlistId + " expanded: " + playlist.fileNames.length + " tracks");
    }
}
