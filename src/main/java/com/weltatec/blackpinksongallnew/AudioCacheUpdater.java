package com.weltatec.blackpinksongallnew;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records in a cache file other than the current one what was done for it while another was
 * current. ACTION_SET_DOWNLOADED marks KEY_EXTRA as downloaded at PATH_EXTRA in the file named by
 * AUDIO_CACHE_FILENAME_EXTRA (in its registered map too, when it has one); answers SAVED,
 * CANCELLED or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheFileService {
    public static final String ACTION_SET_DOWNLOADED = "com.weltatec.blackpinksongallnew.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String name = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME_EXTRA);
        String key = intent.getStringExtra(AudioCacheService.KEY_EXTRA);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(name);
            if (map == null) {
                try {
                    map = readCacheFile(name);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
            }
            map.setFilePath(key, intent.getStringExtra(AudioCacheService.PATH_EXTRA));
            map.setFlag(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);
            writeCacheFile(name, map);
            answer("SAVED", intent);
        } catch (IOException e) {
            e.printStackTrace();
            answer("ERROR", intent);
        }
    }
}
