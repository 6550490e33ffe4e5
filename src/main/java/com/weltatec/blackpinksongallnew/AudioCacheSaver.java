package com.weltatec.blackpinksongallnew;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME_EXTRA to the cache file of that
 * name; answers SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends AudioCacheFileService {
    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
        AudioCacheMap map = AudioCacheService.getCacheMap(name);
        try {
            if (map == null) throw new IOException("No cache map registered as " + name);
            writeCacheFile(name, map);
            answer("SAVED", intent);
        } catch (IOException e) {
            e.printStackTrace();
            answer("ERROR", intent);
        }
    }
}
