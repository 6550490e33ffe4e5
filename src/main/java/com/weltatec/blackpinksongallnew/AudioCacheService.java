/*
 * Runs as an Android service that keeps a map of audio items keyed by source URI and drives
 * separate loader, saver, downloader and updater services through intents. Those services report
 * back through local broadcasts, which the four inner receivers turn into state changes on the
 * active map and into this service's own broadcasts. A counter of active downloads and a set of
 * pending URIs decide when the foreground notification is removed and when a save of the map
 * starts. Change and save timestamps decide whether that save is needed. Named maps are shared
 * through a static registry, so a map can be found by its cache file name after loading, saving or
 * merging.
 */
package com.weltatec.blackpinksongallnew;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach it as an AudioCacheManager through onBind. Other components reach it through
 * the actions handled in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Starts both names as empty strings, so the equals checks against them never meet null before
     * a file has been chosen.
     */
    public AudioCacheService() {
        currentFileName = "";
        pendingFileName = "";
    }

    /**
     * Counts foreground notifications raised by download that have not yet reached
     * onDownloadFinished; onDownloadFinished clamps it at zero.
     */
    private int activeDownloads;
    /**
     * Holds URIs whose download has been handed to the downloader. It is created on first add and
     * reset to null once emptied, so every reader must allow for null.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Assigned in onCreate. Every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Compared by hasChangesSinceSave. The change time is stamped by every status change and by
     * every completed load or merge. The save time is stamped only when the saver replies SAVED.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Name of the save in flight. startSaving ignores a second request for the same name, and
     * every saver reply for that name clears it.
     */
    private String savingFileName;
    /**
     * Name of the load in flight. startLoading uses it to drop repeat requests, and the loader
     * replies clear it.
     */
    private String loadingFileName;
    /**
     * Name under which the active map is registered. Downloads record it so their replies can be
     * matched back to this map.
     */
    private String currentFileName;
    /**
     * When non-empty after a saver reply, this name is loaded next and then cleared.
     */
    private String pendingFileName;


    /**
     * Turns each removal from the map into a DELETED broadcast on success, or into an error
     * broadcast that names the path on failure.
     */
    private AudioCacheMap.RemovalListener deleteListener = new AudioCacheMap.RemovalListener() {
        @Override
        public final void onRemoved(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };


    /**
     * The map is built before onCreate with no status listener. onCreate keeps it unless it is
     * null or EMPTY_MAP, and then attaches statusChangeListener.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getCacheCapacity(), deleteListener);

    /**
     * Used by both startForeground and the progress notify, so progress updates replace the
     * foreground notification instead of adding a second one.
     */
    private static final int notificationId = R.id.audio_download_notification;
    /**
     * onCreate creates the channel with this id on Android O and later, and the builder posts to
     * it.
     */
    private static final String notificationChannelId = "audio_cache";

    /**
     * Every call raises activeDownloads by one, so every path through download that calls this
     * must end in exactly one onDownloadFinished.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(notificationId, notification);
    }

    private void updateLastChangeTime() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Passes a finished download that belongs to a different cache file to AudioCacheUpdater,
     * started as a foreground service. It returns without doing anything if the file name, key or
     * path is null or empty.
     */
    private void broadcastSetDownloaded(String fileName, String fromUri, String toUri, Intent intent) {
        if (fileName == null || fileName.isEmpty() ||
                fromUri == null || fromUri.isEmpty() ||
                toUri == null || toUri.isEmpty() ) return;

        Intent i = new Intent("com.weltatec.blackpinksongallnew.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);


        // Copies all extras of the downloader broadcast first, including the autoplay values, so
        // the three explicit puts below override any keys of the same name.
        if (intent != null) {
            i.putExtras(intent.getExtras());
        }

        i.putExtra(AUDIO_CACHE_FILENAME_EXTRA, fileName);
        i.putExtra(KEY_EXTRA, fromUri);
        i.putExtra(PATH_EXTRA, toUri);

        ContextCompat.startForegroundService(this, i);
    }

    /**
     * Static, so it outlives any one service instance. It is created lazily as a
     * ConcurrentHashMap, which rejects null keys and values; the checks in registerCacheMap keep
     * those out.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registers a map under a name, or removes the entry when the map is null. An empty or null
     * name is ignored.
     */
    public static void registerCacheMap(String name, AudioCacheMap m) {
        if (name == null || name.length() <= 0) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (m != null)
            cacheMaps.put(name, m);
        else
            cacheMaps.remove(name);
    }

    public static AudioCacheMap getCacheMap(String name) {
        return (name != null && name.length() > 0 && cacheMaps != null) ? cacheMaps.get(name) : null;
    }

    /**
     * Stores a persistent "notfound_" flag for the name in private preferences. loadFileIfFound
     * reads this flag and never requests that file again. apply() writes the flag in the
     * background.
     */
    private static void markNotFound(Context context, String name) {
        if (name == null || name.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean("notfound_" + name, true);
            editor.apply();
        }
    }

    /**
     * Stamps the change time, sends a STATUS_CHANGE broadcast carrying the state name and the key,
     * and then forwards the change to statusListener when one is set.
     */
    private AudioCacheManager.StatusListener statusChangeListener = new AudioCacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.State state) {
            updateLastChangeTime();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(STATUS_EXTRA, state.name());
            intent.putExtra(FILE_EXTRA, key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Registers the map under the name before starting the saver, because only the name travels in
     * the intent. The request is dropped when that name is already being saved.
     */
    private void startSaving(String name, AudioCacheMap m) {
        if (name == null || name.length() <= 0 || m == null || name.equals(savingFileName)) return;
        Intent i = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(name, m);
        i.putExtra(FILENAME_EXTRA, name);
        savingFileName = name;
        ContextCompat.startForegroundService(this, i);
    }

    /**
     * If no map is registered for the name, starts a fresh empty map, registers it and asks the
     * loader to fill it. Otherwise adopts the registered map, reattaches both listeners, and
     * merges the outgoing map into it if asked. In both cases the name becomes currentFileName.
     */
    private void switchCurrentFile(String fileName, boolean mergeFromCurrent) {
        AudioCacheMap m = getCacheMap(fileName);
        if (m == null) {
            cacheMap = new AudioCacheMap(getCacheCapacity(), deleteListener);
            cacheMap.statusListener = statusChangeListener;
            registerCacheMap(fileName, cacheMap);
            startLoading(fileName);
        } else {
            m.removalListener = deleteListener;
            m.statusListener = statusChangeListener;
            // The identity check keeps a map from being merged into itself when the registered map
            // is already the active one.
            if (mergeFromCurrent && cacheMap != null && m != cacheMap)
                m.mergeFrom(cacheMap);
            cacheMap = m;
        }
        currentFileName = fileName;
    }

    /**
     * Handles a MERGE_AND_DELETE load. The active map's entries are merged into the loaded map,
     * and the loaded map becomes the active map under currentFileName. Then the source file is
     * deleted, marked not found and dropped from the registry so it is never merged twice. Returns
     * false for an empty name, for the current name, or when no map is registered under the name.
     */
    private boolean mergeCachedFile(String name) {
        if (name == null || name.length() <= 0 || name.equals(currentFileName)) return false;
        AudioCacheMap cached = getCacheMap(name);
        if (cached == null) return false;

        cached.removalListener = deleteListener;
        cached.statusListener = statusChangeListener;
        if (cached != cacheMap && cacheMap != null)
            cached.mergeFrom(cacheMap);
        cacheMap = cached;
        registerCacheMap(currentFileName, cacheMap);

        // getFileStreamPath resolves the name inside the app's private files directory. The delete
        // result is ignored.
        File f = getFileStreamPath(name);
        String filePath = f.getAbsolutePath();
        if (f.exists()) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public final void onResult(boolean success) {
                }
            }).execute(filePath);
        }
        markNotFound(this, name);
        cacheMaps.remove(name);

        return true;
    }

    /**
     * Uses a strict comparison, so a change stamped in the same millisecond as a save counts as
     * saved.
     */
    private boolean hasChangesSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    private void saveCache(String name) {
        startSaving(name, cacheMap);
    }

    private void saveCacheIfChanged() {
        if (hasChangesSinceSave()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    private void updateLastSaveTime() {
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Built once and then reused. download resets its content text, and PROGRESS broadcasts set
     * the file name and the progress bar.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannelId)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String what) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(what);
    }

    /**
     * Drops the set back to null once it is empty, which matches the lazy creation in
     * addPendingDownload.
     */
    private void removePendingDownload(String what) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(what);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Example: two downloads raise the counter to 2. The first finish leaves 1 and does nothing
     * more. The second reaches 0, saves the map if it changed, and removes the foreground
     * notification. Extra finishes are clamped back to 0.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCacheIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Takes the text after the last '/', and falls back to '\' only when there is no '/'. For
     * example "a/b/song.mp3" gives "song.mp3" and "x\y.mp3" gives "y.mp3". A path with neither
     * separator is returned whole, and null gives "".
     */
    private static String getFileNameFromPath(String path) {
        if (path == null) return "";
        int lastSlash = path.lastIndexOf('/');
        if (lastSlash < 0)
            lastSlash = path.lastIndexOf('\\');
        if (lastSlash >= 0)
            path = path.substring(lastSlash + 1);
        return path;
    }


    /**
     * Optional outer listener. statusChangeListener forwards every change to it after
     * broadcasting.
     */
    private AudioCacheManager.StatusListener statusListener;

    /**
     * A fixed capacity of 1024, passed to every AudioCacheMap this service creates.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    /**
     * Falls back to CacheItem.empty() once onDestroy has cleared the map.
     */
    public final CacheItem getCacheItem(String fileName) {
        if (cacheMap != null)
            return cacheMap.getItem(fileName);
        else
            return CacheItem.empty();
    }

    /**
     * fileName must not be null. Switching to the current name does nothing. When a named file is
     * current, its map is registered and saved before the switch. When no name has been set yet,
     * the unnamed map is merged into the new one instead of being saved.
     */
    public final void setCurrentAudioCacheFile(String fileName) {
        if (fileName.length() <= 0) return;

        boolean mergeFromCurrent = false;
        if (cacheMap != null) {
            if (fileName.equals(currentFileName)) return;

            if (currentFileName != null && currentFileName.length() > 0) {
                registerCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            } else {
                mergeFromCurrent = true;
            }
        }

        switchCurrentFile(fileName, mergeFromCurrent);
    }

    // Merges the given cache file into the current cache unless it was marked as not found
    public final void loadFileIfFound(String fileName) {
        if (fileName.length() <= 0) return;
        boolean notFound = false;
        // Reads the flag written by markNotFound. The current name is skipped because its map is
        // already active. The loader is started with MERGE_AND_DELETE, so its LOADED reply goes
        // through mergeCachedFile.
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            notFound = prefs.getBoolean("notfound_" + fileName, false);
        }
        if (!notFound && !fileName.equals(currentFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(FILENAME_EXTRA, fileName);
            intent.putExtra(MERGE_AND_DELETE_EXTRA, true);
            startService(intent);
        }
    }

    /**
     * This setter and the three below do nothing once the map has been cleared in onDestroy.
     */
    public final void setAudioItemStatus(String fileName, int action, CacheItem.State status) {
        if (cacheMap != null)
            cacheMap.setStatus(fileName, action, status);
    }

    public final void setAudioItemState(String fileName, CacheItem.State state) {
        if (cacheMap != null)
            cacheMap.setState(fileName, state);
    }

    public final void setAudioItemFlag(String fileName, boolean flag) {
        if (cacheMap != null)
            cacheMap.setFlag(fileName, flag);
    }

    public final void setAudioItemPriority(String fileName, int priority) {
        if (cacheMap != null)
            cacheMap.setPriority(fileName, priority);
    }

    /**
     * Sent when download finds an existing file for the URI instead of starting a new download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toUri) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI_EXTRA, fromUri);
        intent.putExtra(TO_PATH_EXTRA, toUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true if the key is already pending, if a cached copy exists on disk, or if a
     * download was started. Returns false for a null or empty key, no map, or no network. The
     * foreground notification and counter are raised before the cache and network checks, and
     * dropped again when the call ends without starting a download.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returns before the counter is raised, so a repeated request for a URI already in flight
        // is not counted twice.
        if (isPendingDownload(fromUri)) return true;
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        startForegroundNotification(notification);

        // A null map or an empty URI goes to the else branch, which settles the counter and
        // returns false.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite set, the cached-copy check is skipped. A recorded path whose file is
            // missing on disk also falls through to a fresh download.
            if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                String path = cacheMap.getFilePath(fromUri);
                if ((new File(path)).exists()) {
                    cacheMap.setState(fromUri, CacheItem.State.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    onDownloadFinished();
                    return true;
                }
            }
        } else {
            onDownloadFinished();
            return false;
        }

        if (NetworkUtils.isAvailable()) {
            cacheMap.setState(fromUri, CacheItem.State.QUEUED);
            (new File(cacheMap.getDirectory())).mkdirs();
            String toPath = cacheMap.generateFilePath(fromUri);
            cacheMap.setFilePath(fromUri, toPath);
            Intent startIntent = new Intent(this, FileDownloader.class);
            startIntent.putExtra(FROM_URI_EXTRA, fromUri);
            startIntent.putExtra(TO_PATH_EXTRA, cacheMap.getFilePath(fromUri));
            startIntent.putExtra(ACCEPT_HEADER_EXTRA, "audio/*");
            startIntent.putExtra(AUTOPLAY_EXTRA, autoplay);
            // Records the active cache file name so the downloader's replies can be matched to
            // this map, or passed on to the updater for another file.
            startIntent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, currentFileName);
            startIntent.putExtra(TIMESTAMP_EXTRA, System.currentTimeMillis());
            if (autoplayIntent != null)
                startIntent.putExtra(AUTOPLAY_INTENT_EXTRA, autoplayIntent);
            // The downloader always receives false here. The overwrite argument only controls the
            // cached-copy check above.
            startIntent.putExtra(OVERWRITE_EXTRA, false);
            // The list of rejected MIME types sent with the request holds only text/html.
            ArrayList<String> badMimeTypes = new ArrayList<String>();
            badMimeTypes.add("text/html");
            startIntent.putStringArrayListExtra(UNACCEPTABLE_MIME_TYPES_EXTRA, badMimeTypes);
            startService(startIntent);
            // Marked pending only after the downloader is started. The receivers remove the mark
            // on DOWNLOADED, CANCELLED or ERROR, or when the updater replies.
            addPendingDownload(fromUri);

            return true;
        }

        onDownloadFinished();
        return false;
    }

    /**
     * Actions read by onStartCommand. START and SET_ITEM lead to no work there.
     */
    public static final String ACTION_LOAD_CACHE_FILE = "com.weltatec.blackpinksongallnew.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE_FILE = "com.weltatec.blackpinksongallnew.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_DOWNLOAD = "com.weltatec.blackpinksongallnew.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.weltatec.blackpinksongallnew.AudioCache.action.DELETE";
    public static final String ACTION_START_CACHE = "com.weltatec.blackpinksongallnew.AudioCache.action.START";
    public static final String ACTION_SET_ITEM = "com.weltatec.blackpinksongallnew.AudioCache.action.SET_ITEM";

    /**
     * Actions of the local broadcasts this service sends to its listeners.
     */
    public static final String BROADCAST_LOADED = "com.weltatec.blackpinksongallnew.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.weltatec.blackpinksongallnew.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.weltatec.blackpinksongallnew.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADED = "com.weltatec.blackpinksongallnew.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.weltatec.blackpinksongallnew.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_DOWNLOADING = "com.weltatec.blackpinksongallnew.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_CANCELLED = "com.weltatec.blackpinksongallnew.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.weltatec.blackpinksongallnew.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE = "com.weltatec.blackpinksongallnew.AudioCache.broadcast.STATUS_CHANGE";

    public static final String TIMESTAMP_EXTRA = "com.weltatec.blackpinksongallnew.extra.TIMESTAMP";
    public static final String FROM_URI_EXTRA = "com.weltatec.blackpinksongallnew.extra.FROM_URI";
    public static final String TO_PATH_EXTRA = "com.weltatec.blackpinksongallnew.extra.TO_PATH";
    public static final String FILENAME_EXTRA = "com.weltatec.blackpinksongallnew.extra.FILENAME";
    public static final String AUDIO_CACHE_FILENAME_EXTRA = "com.weltatec.blackpinksongallnew.extra.AUDIO_CACHE_FILENAME";
    public static final String FILE_EXTRA = "com.weltatec.blackpinksongallnew.extra.FILE";
    public static final String KEY_EXTRA = "com.weltatec.blackpinksongallnew.extra.KEY";
    public static final String PATH_EXTRA = "com.weltatec.blackpinksongallnew.extra.PATH";
    public static final String OVERWRITE_EXTRA = "com.weltatec.blackpinksongallnew.extra.OVERWRITE";
    public static final String ACCEPT_HEADER_EXTRA = "com.weltatec.blackpinksongallnew.extra.ACCEPT_HEADER";
    public static final String AUTOPLAY_EXTRA = "com.weltatec.blackpinksongallnew.extra.AUTOPLAY";
    public static final String AUTOPLAY_INTENT_EXTRA = "com.weltatec.blackpinksongallnew.extra.AUTOPLAY_INTENT";
    public static final String UNACCEPTABLE_MIME_TYPES_EXTRA = "com.weltatec.blackpinksongallnew.extra.UNACCEPTABLE_MIME_TYPES";

    public static final String ERROR_MESSAGE_EXTRA = "com.weltatec.blackpinksongallnew.extra.ERROR_MESSAGE";

    public static final String STATUS_EXTRA = "com.weltatec.blackpinksongallnew.extra.STATUS";
    /**
     * Read only by the SAVE action, where it skips the save when nothing changed since the last
     * one.
     */
    public static final String ONLY_IF_CHANGED_EXTRA = "com.weltatec.blackpinksongallnew.extra.ONLY_IF_CHANGED";
    /**
     * Marks a load as a merge into the active map. The loader replies carry it back, and the
     * receiver branches on it.
     */
    public static final String MERGE_AND_DELETE_EXTRA = "com.weltatec.blackpinksongallnew.extra.MERGE_AND_DELETE";



    final void broadcastDownloaded(String fromUri, String toUri) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI_EXTRA, fromUri);
        intent.putExtra(TO_PATH_EXTRA, toUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toUri) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI_EXTRA, fromUri);
        intent.putExtra(TO_PATH_EXTRA, toUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used when no message text is available. It carries an empty file value and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILE_EXTRA, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ERROR_MESSAGE_EXTRA, errorMessage);
        intent.putExtra(FILE_EXTRA, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toUri) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI_EXTRA, fromUri);
        intent.putExtra(TO_PATH_EXTRA, toUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * This query and the ones below return false or "" when no map exists.
     */
    public final boolean isInCache(String key) {
        return cacheMap == null ? false : cacheMap.contains(key);
    }

    public final String getCacheDirectory() {
        return cacheMap == null ? "" : cacheMap.getDirectory();
    }

    public final String getFilePath(String key) {
        return cacheMap == null ? "" : cacheMap.getFilePath(key);
    }

    public final String getFileName(String key) {
        return cacheMap == null ? "" : cacheMap.getFileName(key);
    }

    public final boolean isDownloaded(String key) {
        return cacheMap == null ? false : cacheMap.isDownloaded(key);
    }

    /**
     * Null-safe, because the set is null whenever nothing is pending.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Requests for the load already in flight are dropped. If the name was waiting in
     * pendingFileName, it is cleared because its load has now started.
     */
    final void startLoading(String name) {
        if (name == null || name.length() <= 0 || name.equals(loadingFileName)) return;
        Intent startIntent = new Intent(this, AudioCacheLoader.class);
        startIntent.putExtra(FILENAME_EXTRA, name);
        loadingFileName = name;
        startService(startIntent);
        if (name.equals(pendingFileName))
            pendingFileName = "";
    }

    public final boolean downloadFile(String serverPath) {
        return download(serverPath, false, false, null);
    }

    /**
     * Returns false when there is no map, the key is empty, the network is unavailable, or the
     * item is not downloaded. Otherwise returns true before the asynchronous delete finishes. A
     * missing or empty path is treated as already deleted. A path whose file is gone only resets
     * the flag and state, and sends no broadcast.
     */
    public final boolean deleteCachedFile(String fileKey) {
        if (cacheMap == null || fileKey == null || fileKey.length() <= 0 || !NetworkUtils.isAvailable() ||
                !cacheMap.isDownloaded(fileKey)) return false;
        final String filePath = cacheMap.getFilePath(fileKey);
        if (filePath == null || filePath.length() <= 0) return true;
        if (!(new File(filePath)).exists()) {
            cacheMap.setFlag(fileKey, false);
            cacheMap.setState(fileKey, CacheItem.State.READY);
            return true;
        }
        final String fromUri = fileKey;
        // The callback runs after the delete finishes. Only a successful delete clears the flag,
        // sets READY and broadcasts DELETED.
        new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public final void onResult(boolean success) {
                if (success) {
                    cacheMap.setFlag(fromUri, false);
                    cacheMap.setState(fromUri, CacheItem.State.READY);
                    broadcastDeleted(fromUri, filePath);
                } else {
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                }
            }
        }).execute(filePath);
        return true;
    }

    /**
     * Acts only on items that are QUEUED or DOWNLOADING. The cancel request carries the current
     * file name so that the downloader's CANCELLED reply is matched to this map.
     */
    public final void cancelDownload(String serverPath) {
        if (cacheMap == null || serverPath == null || serverPath.length() <= 0) return;
        CacheItem.State fromState = cacheMap.getState(serverPath);
        if (fromState != CacheItem.State.DOWNLOADING &&
                fromState != CacheItem.State.QUEUED) return;

        Intent startIntent = new Intent("com.weltatec.blackpinksongallnew.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
        startIntent.putExtra(FROM_URI_EXTRA, serverPath);
        startIntent.putExtra(TIMESTAMP_EXTRA, System.currentTimeMillis());
        startIntent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, currentFileName);
        startService(startIntent);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Wraps this instance, so bound clients call the AudioCacheManager methods directly.
        return new ServiceBinder<AudioCacheManager>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Uses a low-importance channel that is hidden on the lock screen and has no badge, lights
        // or vibration, so download progress stays quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(notificationChannelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces EMPTY_MAP with a real map, because the status listener is attached to whatever
        // map remains.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(getCacheCapacity(), deleteListener);
        }
        cacheMap.statusListener = statusChangeListener;

        // We keep a single instance of these broadcast receivers to be used at all times
        if (downloaderReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.weltatec.blackpinksongallnew.FileDownloader.broadcast.DOWNLOADED");
            receiverFilter.addAction("com.weltatec.blackpinksongallnew.FileDownloader.broadcast.DOWNLOADING");
            receiverFilter.addAction("com.weltatec.blackpinksongallnew.FileDownloader.broadcast.PROGRESS");
            receiverFilter.addAction("com.weltatec.blackpinksongallnew.FileDownloader.broadcast.CANCELLED");
            receiverFilter.addAction("com.weltatec.blackpinksongallnew.FileDownloader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, receiverFilter);
        }
        if (saverReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.weltatec.blackpinksongallnew.AudioCacheSaver.broadcast.SAVED");
            receiverFilter.addAction("com.weltatec.blackpinksongallnew.AudioCacheSaver.broadcast.CANCELLED");
            receiverFilter.addAction("com.weltatec.blackpinksongallnew.AudioCacheSaver.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, receiverFilter);
                // Clears any leftover save name only when the receiver is newly registered.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.weltatec.blackpinksongallnew.AudioCacheLoader.broadcast.LOADED");
            receiverFilter.addAction("com.weltatec.blackpinksongallnew.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            receiverFilter.addAction("com.weltatec.blackpinksongallnew.AudioCacheLoader.broadcast.CANCELLED");
            receiverFilter.addAction("com.weltatec.blackpinksongallnew.AudioCacheLoader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, receiverFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.weltatec.blackpinksongallnew.AudioCacheUpdater.broadcast.SAVED");
            receiverFilter.addAction("com.weltatec.blackpinksongallnew.AudioCacheUpdater.broadcast.CANCELLED");
            receiverFilter.addAction("com.weltatec.blackpinksongallnew.AudioCacheUpdater.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, receiverFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (!action.equals(ACTION_START_CACHE)) {
            if (action.equals(ACTION_SAVE_CACHE_FILE)) {
                String fileName = intent.getStringExtra(FILENAME_EXTRA);
                if ((fileName == null || fileName.length() == 0) &&
                        currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
                boolean onlyIfChanged = intent.getBooleanExtra(ONLY_IF_CHANGED_EXTRA, false);
                if (!onlyIfChanged || hasChangesSinceSave())
                    saveCache(fileName);
            } else if (action.equals(ACTION_LOAD_CACHE_FILE)) {
                String fileName = intent.getStringExtra(FILENAME_EXTRA);
                if ((fileName == null || fileName.length() == 0) &&
                        currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
                startLoading(fileName);
            } else if (action.equals(ACTION_SET_ITEM)) {

            } else if (action.equals(ACTION_DOWNLOAD)) {
                download(intent.getStringExtra(FROM_URI_EXTRA),
                        intent.getBooleanExtra(OVERWRITE_EXTRA, false),
                        intent.getBooleanExtra(AUTOPLAY_EXTRA, false),
                        intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA));
            } else if (action.equals(ACTION_DELETE)) {
                deleteCachedFile(intent.getStringExtra(FROM_URI_EXTRA));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    /**
     * Returning true makes Android call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Unregisters all receivers and clears the in-flight names. The save check must run before the
     * map is cleared, because it saves cacheMap. The listeners are detached so a map still held in
     * the registry no longer calls into this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCacheIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.removalListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Acts only on broadcasts whose cache file name matches the current one, or whose URI is
     * already in the active map. isCurrent also decides whether a finish is counted against
     * activeDownloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String fileName = intent.getStringExtra(AUDIO_CACHE_FILENAME_EXTRA);
            final boolean isCurrent = fileName != null && fileName.equals(currentFileName);

            if ("com.weltatec.blackpinksongallnew.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String toUri = intent.getStringExtra(TO_PATH_EXTRA);
                        cacheMap.setState(fromUri, CacheItem.State.DOWNLOADING);
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toUri);
                    }
                }
            }
            if ("com.weltatec.blackpinksongallnew.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
                if (fromUri != null && fromUri.length() > 0) {
                    boolean valid = false;
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        final String toUri = intent.getStringExtra(TO_PATH_EXTRA);

                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.State.DOWNLOADED);

                        if (intent.getBooleanExtra(AUTOPLAY_EXTRA, false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) { }
                            }
                        }
                        // Counts a finish only for downloads this instance is tracking, so
                        // activeDownloads is not lowered for downloads it never raised.
                        valid = isCurrent || isPendingDownload(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toUri);
                        if (valid) {
                            onDownloadFinished();
                        }
                    }
                    // A download recorded under another cache file is passed to the updater. The
                    // updater's later reply settles the pending mark and the counter.
                    if (!isCurrent) {
                        final String toUri = intent.getStringExtra(TO_PATH_EXTRA);
                        broadcastSetDownloaded(fileName, fromUri, toUri, intent);
                    }
                }
            }
            if ("com.weltatec.blackpinksongallnew.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
                if (fromUri != null && fromUri.length() > 0) {
                    String downloadName = "";
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        long totalBytes = intent.getLongExtra("com.weltatec.blackpinksongallnew.extra.TOTAL_BYTES", 0);
                        long transferredBytes = intent.getLongExtra("com.weltatec.blackpinksongallnew.extra.PROGRESS_BYTES", 0);
                        final String toUri = intent.getStringExtra(TO_PATH_EXTRA);
                        if (toUri != null) {
                            downloadName = getFileNameFromPath(toUri);
                        }

                        // Shows the target file name and the byte progress in the same
                        // notification that startForeground posted.
                        Notification notification = getNotificationBuilder()
                                .setContentText(downloadName)
                                .setProgress((int) totalBytes, (int) transferredBytes, false)
                                .build();

                        notificationManager.notify(notificationId, notification);
                    }
                }
            }
            if ("com.weltatec.blackpinksongallnew.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.State.CANCELLED);
                        // The state is set for any known URI, but the counter is lowered only for
                        // current or pending downloads, as in DOWNLOADED.
                        if (isCurrent || isPendingDownload(fromUri)) {
                            removePendingDownload(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            }
            if ("com.weltatec.blackpinksongallnew.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.State.ERROR);
                        String errorMessage = intent.getStringExtra(ERROR_MESSAGE_EXTRA);
                        // Sends the plain error broadcast when the downloader gave no message, and
                        // otherwise sends the message with the URI.
                        if (errorMessage == null || errorMessage.length() <= 0) {
                            broadcastError();
                        }  else {
                            broadcastErrorMessage(fromUri, errorMessage);
                        }
                        if (isCurrent || isPendingDownload(fromUri)) {
                            removePendingDownload(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores replies for any name other than savingFileName. Every matching reply clears
     * savingFileName and starts loading any pendingFileName. Only SAVED stamps the save time.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.weltatec.blackpinksongallnew.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(FILENAME_EXTRA);
                if (fileName == null || !fileName.equals(savingFileName)) return;
                updateLastSaveTime();
                Intent i = new Intent();
                i.setAction(BROADCAST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(FILENAME_EXTRA, fileName);
                localBroadcastManager.sendBroadcast(i);
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoading(pendingFileName);
                    pendingFileName = "";
                }
            }
            if ("com.weltatec.blackpinksongallnew.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(FILENAME_EXTRA);
                if (fileName == null || !fileName.equals(savingFileName)) return;
                broadcastCancelled(fileName);
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoading(pendingFileName);
                    pendingFileName = "";
                }
            }
            if ("com.weltatec.blackpinksongallnew.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(FILENAME_EXTRA);
                if (fileName == null || !fileName.equals(savingFileName)) return;
                broadcastError();
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoading(pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }
    /**
     * A LOADED reply with the merge flag goes to mergeCachedFile. A LOADED reply without the flag
     * is applied only for the current file: the map registered under that name becomes active and
     * the previous map is merged into it. With the merge flag, FILE_NOT_FOUND marks the name so it
     * is never retried, and ERROR is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.weltatec.blackpinksongallnew.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(FILENAME_EXTRA);
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false)) {
                        if (mergeCachedFile(fileName)) {
                            updateLastChangeTime();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        switchCurrentFile(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        updateLastChangeTime();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }
            if ("com.weltatec.blackpinksongallnew.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(FILENAME_EXTRA);
                if (fileName == null || !fileName.equals(loadingFileName)) return;
                broadcastCancelled(fileName);
                loadingFileName = "";
            }
            if ("com.weltatec.blackpinksongallnew.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(FILENAME_EXTRA);
                if (intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName == null || !fileName.equals(loadingFileName)) return;
                    broadcastError();
                    loadingFileName = "";
                }
            }
            if ("com.weltatec.blackpinksongallnew.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(FILENAME_EXTRA);
                if (!intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false)) {
                    if (fileName == null || !fileName.equals(loadingFileName)) return;
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * A SAVED reply fires any autoplay intent and broadcasts DOWNLOADED. When the URI is pending,
     * it also clears the mark and finishes the download. CANCELLED and ERROR replies only clear a
     * pending mark and lower the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.weltatec.blackpinksongallnew.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra(KEY_EXTRA);
                if (fromUri != null && fromUri.length() > 0) {
                    final String toUri = intent.getStringExtra(PATH_EXTRA);

                    if (intent.getBooleanExtra(AUTOPLAY_EXTRA, false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toUri);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(fromUri, toUri);
                    }
                }
            }
            if ("com.weltatec.blackpinksongallnew.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(KEY_EXTRA);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }
            if ("com.weltatec.blackpinksongallnew.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(KEY_EXTRA);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }
}
