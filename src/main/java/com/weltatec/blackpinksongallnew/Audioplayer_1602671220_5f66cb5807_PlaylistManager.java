/*
 * Runs playlist loading, expansion and saving as queued background work in an IntentService, and
 * reports each outcome to the app through local broadcasts. Each request intent names an action,
 * and onHandleIntent handles it on the service's worker thread. The playlist it loads or expands
 * is kept in a static field that other components read and replace. Every status change is written
 * to SharedPreferences so that the static query methods can report progress without a reference to
 * the service. A cancel request is caught in onStartCommand instead, on the main thread, where it
 * sets flags that the running work checks.
 */
package com.weltatec.blackpinksongallnew;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602671220_5f66cb5807_PlaylistManager extends IntentService {
    /**
     * Action names are this prefix plus a suffix, and extra keys use the shorter prefix below, so
     * a receiver must match on the full strings defined here.
     */
    private static final String ACTION_PREFIX = "com.weltatec.blackpinksongallnew.Audioplayer_1602671220_5f66cb5807.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.weltatec.blackpinksongallnew.PlaylistManager.";
    /**
     * Name of the preferences file holding the last status under STATUS_KEY; getStatus and
     * putStatus must use the same name and key.
     */
    private static final String STATUS_SHARED_PREFS_NAME = "com.weltatec.blackpinksongallnew.Audioplayer_1602671220_5f66cb5807.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Static, so it outlives any one service instance; loads and expansions replace it, and
     * setCurrentPlaylist lets other code replace it too.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set from the main thread in onStartCommand and read on the worker thread, hence volatile; it
     * is never reset, so every later request to this instance also sees the cancellation.
     */
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistFileStore fileStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the value last stored in preferences; broadcasts read it to fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1602671220_5f66cb5807_PlaylistManager() {
        super("Audioplayer_1602671220_5f66cb5807_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a file of any age loads; without
     * this extra, onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1602671220_5f66cb5807_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, cancelled, in error or too old, and the
     * status then tells these cases apart.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        fileStore = new Playlist.PlaylistFileStore();
        if (fileStore != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the computed
                // age.
                long now = System.currentTimeMillis();
                fileStore.load(this, filename);
                if (!(fileStore.isCancelled() || fileStore.hasError())) {
                    // For example, a file stamped 3,600,000 ms before now against a one-day limit
                    // of 86,400,000 ms gives age 3,600,000 and counts as fresh; a stamp later than
                    // now gives a negative age and counts as stale, unless the limit is 0 or less.
                    long age = now - fileStore.timestamp;
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = fileStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent sends
                        // its loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the last stored status; if nothing has been stored yet it returns UNKNOWN, and the
     * stored text must be a PlaylistStatus constant name, as putStatus writes it, or valueOf
     * throws.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(STATUS_SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS_KEY)) {
                String statusName = sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename or a null playlist is reported as ERROR_SAVING with no attempt to
     * write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ( playlist != null && filename != null && !"".equals(filename) ) {
            setStatus(PlaylistStatus.SAVING);
            fileStore = new Playlist.PlaylistFileStore(playlist);
            if (fileStore != null) {
                try {
                    fileStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // The saved broadcast only goes out after save returns without an IOException.
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the preferences must change together: broadcasts read the field, and the
     * static queries read the preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(STATUS_SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a status is readable through getStatus before
                // any broadcast that follows it.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the error status first; filename
     * and playlist ID are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if ( filename != null ) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if ( playlistId != null ) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status, so they work from any context without a reference to
     * the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file store in the middle of a save is left alone, so the write is not aborted;
        // otherwise an active or pending load is marked as cancelled.
        if ( status != PlaylistStatus.SAVING ) {
            if (fileStore != null) {
                if ( fileStore.isActive() || fileStore.isPending() ) {
                    fileStore.abortReason = Playlist.PlaylistFileStore.AbortReason.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if ( expander.hasStarted() || expander.isRunning() ) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when the intent has no max-age
                // extra.
                final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist that loaded just
                    // before a cancel is still reported as cancelled and is not made current.
                    if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(i);
                    } else if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        localBroadcastManager.sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current playlist, so a load or setCurrentPlaylist call
                // must come first, or the request fails with ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if ( playlist != null ) {
                    String originalPlaylistId = playlist.playlistId;
                    Playlist expandedPlaylist = null;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.folderName);
                                if (expander != null) {
                                    // A resource ID missing from the intent defaults to 0, and
                                    // getStringArray throws for an ID that does not exist.
                                    String[] filenames = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.description = playlist.description;
                                    expander.artworkUrl = playlist.artworkUrl;
                                    expander.author = playlist.author;
                                    expander.version = playlist.version;
                                    // Playlist fields that are not built from the arrays are
                                    // copied onto the expander before expand, so the finished
                                    // playlist keeps them.
                                    expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).finish();
                                }
                            }
                        }
                    }
                    // An expander cancel made from onStartCommand during expand is caught here and
                    // reported as CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (expandedPlaylist == null && !cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast and before the current
                        // playlist is replaced; saving, when asked for, comes last and moves the
                        // status on from EXPANDED.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                        localBroadcastManager.sendBroadcast(i);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or filename ends in ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ( ACTION_CANCEL.equals(intent.getAction()) ) {
                cancelled = true;
                if (fileStore != null) {
                    // Marking the file store lets a load in progress stop.
                    fileStore.abortReason = Playlist.PlaylistFileStore.AbortReason.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent still goes on to super, which queues it, and onHandleIntent
                // then ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
