package com.weltatec.blackpinksongallnew;

/**
 * Receives a track's tags on the main thread; null when the track has none.
 */
interface MetadataListener {
    void onMetadata(Metadata metadata);
}
