package com.weltatec.blackpinksongallnew;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME_EXTRA and registers its map under that name with
 * AudioCacheService; answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
 */
public class AudioCacheLoader extends AudioCacheFileService {
    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
        try {
            AudioCacheMap map = readCacheFile(name);
            if (!cancelled) {
                AudioCacheService.registerCacheMap(name, map);
            }
            answer("LOADED", intent);
        } catch (FileNotFoundException e) {
            answer("FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            e.printStackTrace();
            answer("ERROR", intent);
        }
    }
}
