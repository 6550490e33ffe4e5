package com.weltatec.blackpinksongallnew;

import android.app.PendingIntent;

/**
 * What a bound client calls on the audio cache; {@link AudioCacheService} implements it.
 */
public interface AudioCacheManager {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.State state);
    }

    CacheItem getCacheItem(String fileName);

    void setCurrentAudioCacheFile(String fileName);

    void loadFileIfFound(String fileName);

    void setAudioItemStatus(String fileName, int action, CacheItem.State status);

    void setAudioItemState(String fileName, CacheItem.State state);

    void setAudioItemFlag(String fileName, boolean flag);

    void setAudioItemPriority(String fileName, int priority);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean isInCache(String key);

    String getCacheDirectory();

    String getFilePath(String key);

    String getFileName(String key);

    boolean isDownloaded(String key);

    boolean downloadFile(String serverPath);

    boolean deleteCachedFile(String fileKey);

    void cancelDownload(String serverPath);
}
