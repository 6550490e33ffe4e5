/*
 * Holds a track's artist, album and genre, each fixed once by the constructor.
 */
package com.weltatec.blackpinksongallnew;

/**
 * The tags of a track.
 */
final class Metadata {
    final String artist;
    final String album;
    final String genre;

    Metadata(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
