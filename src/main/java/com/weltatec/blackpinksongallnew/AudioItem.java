package com.weltatec.blackpinksongallnew;

/**
 * One track of a player's list: its title and where it is played from.
 */
final class AudioItem {
    final String title;
    final String path;

    AudioItem(String title, String path) {
        this.title = title;
        this.path = path;
    }
}
