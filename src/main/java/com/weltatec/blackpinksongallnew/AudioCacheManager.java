package com.weltatec.blackpinksongallnew;

/**
 * What a bound client calls on the audio cache; {@link AudioCacheService} implements it.
 */
public interface AudioCacheManager {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.State state);
    }

    CacheItem getCacheItem(String fileName);

    void setCurrentAudioCacheFile(String fileName);

    String getFilePath(String key);

    boolean isDownloaded(String key);

    boolean downloadFile(String serverPath);

    boolean deleteCachedFile(String fileKey);

    void cancelDownload(String serverPath);
}
