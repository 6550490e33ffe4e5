package com.weltatec.blackpinksongallnew;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, by key (the track's URI), least recently used first. Past
 * its capacity the least recently used entry is dropped and its downloaded file deleted. The
 * members that read or change the entries are synchronized (mergeFrom through toJson and readJson):
 * the service and the cache file services reach one map from two threads.
 */
public class AudioCacheMap {
    public interface RemovalListener {
        void onRemoved(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public AudioCacheManager.StatusListener statusListener;
    public RemovalListener removalListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, RemovalListener removalListener) {
        this.capacity = capacity;
        this.removalListener = removalListener;
    }

    /**
     * The entry for the key, or an empty one when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized void setStatus(String key, int action, CacheItem.State state) {
        obtain(key).action = action;
        setState(key, state);
    }

    /**
     * A change of state is told to statusListener.
     */
    public synchronized void setState(String key, CacheItem.State state) {
        CacheItem item = obtain(key);
        if (item.state == state) return;
        item.state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public synchronized CacheItem.State getState(String key) {
        return getItem(key).state;
    }

    public synchronized void setFlag(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized void setPriority(String key, int priority) {
        obtain(key).priority = priority;
    }

    public synchronized void setFilePath(String key, String path) {
        obtain(key).filePath = path;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public synchronized String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    /**
     * A fixed folder under the external storage directory, in the app's own part of it.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.weltatec.blackpinksongallnew/files/audio").getAbsolutePath();
    }

    /**
     * A path in the directory whose name is the key's hash and the last segment of its URI, so
     * two tracks of the same name on different servers do not share a file.
     */
    public String generateFilePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        return new File(getDirectory(), String.format("%08x_%s", key.hashCode(), name == null ? "audio" : name))
                .getAbsolutePath();
    }

    /**
     * Copies the other map's entries in, replacing those of the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        readJson(other.toJson());
    }

    synchronized JSONArray toJson() {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("path", item.filePath)
                        .put("downloaded", item.downloaded).put("state", item.state.name())
                        .put("priority", item.priority).put("action", item.action));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return array;
    }

    synchronized void readJson(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.optJSONObject(i);
            CacheItem item = new CacheItem();
            item.filePath = entry.optString("path");
            item.downloaded = entry.optBoolean("downloaded");
            item.state = CacheItem.State.valueOf(entry.optString("state", CacheItem.State.READY.name()));
            item.priority = entry.optInt("priority");
            item.action = entry.optInt("action");
            put(entry.optString("key"), item);
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem item) {
        items.put(key, item);
        while (items.size() > capacity) {
            Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
            items.remove(eldest.getKey());
            CacheItem removed = eldest.getValue();
            if (removed.downloaded && removed.filePath.length() > 0) {
                boolean success = new File(removed.filePath).delete();
                if (removalListener != null) {
                    removalListener.onRemoved(eldest.getKey(), removed.filePath, success);
                }
            }
        }
    }
}
