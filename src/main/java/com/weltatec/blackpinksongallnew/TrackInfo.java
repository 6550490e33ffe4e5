package com.weltatec.blackpinksongallnew;

/**
 * Where a track's tags are read from: its downloaded copy when the cache has one, else its path.
 */
final class TrackInfo {
    final String dataSource;

    TrackInfo(String dataSource) {
        this.dataSource = dataSource;
    }
}
