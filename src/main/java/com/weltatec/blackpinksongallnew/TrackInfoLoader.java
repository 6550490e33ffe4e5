package com.weltatec.blackpinksongallnew;

import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Resolves where a track's info is read from, on the worker thread that calls {@link #load}: its
 * downloaded copy when the cache has one, else its path, which must exist.
 */
final class TrackInfoLoader {
    interface Callback {
        void onTrackInfoLoaded(TrackInfo trackInfo);

        void onError(String errorMessage, int errorCode);
    }

    static final int ERROR_SOURCE_MISSING = -1;
    static final int ERROR_CANCELLED = -2;
    static final int ERROR_IO = -3;

    private final AudioCacheManager cacheManager;
    private volatile boolean cancelled;

    TrackInfoLoader(AudioCacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    void cancel() {
        cancelled = true;
    }

    void load(AudioItem item, Callback callback) {
        String source = item.path;
        if (cacheManager != null && cacheManager.isDownloaded(item.path)
                && new File(cacheManager.getFilePath(item.path)).exists()) {
            source = cacheManager.getFilePath(item.path);
        }
        try {
            if (source == null || !exists(source)) {
                callback.onError("Missing source " + source, ERROR_SOURCE_MISSING);
                return;
            }
        } catch (IOException e) {
            callback.onError(e.getMessage(), ERROR_IO);
            return;
        }
        if (cancelled) {
            callback.onError("Cancelled", ERROR_CANCELLED);
        } else {
            callback.onTrackInfoLoaded(new TrackInfo(source));
        }
    }

    /**
     * A network source exists when the server answers a HEAD request with 2xx; 404 and 410 say it
     * is missing, other statuses are I/O errors.
     */
    private static boolean exists(String source) throws IOException {
        if (!URLUtil.isNetworkUrl(source)) {
            return new File(source).exists();
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
        try {
            connection.setRequestMethod("HEAD");
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_FOUND || status == HttpURLConnection.HTTP_GONE) {
                return false;
            } else if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " for " + source);
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }
}
