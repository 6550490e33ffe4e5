/*
 * Exercises the audio cache service through its public calls and start intents while a local
 * TestServer serves the files. Each test registers a recorder for the cache's broadcasts and for
 * two actions sent by other components, then binds a fresh service through Services; tearDown
 * destroys the services before closing the server. Waits go through Services.await, which pumps
 * queued service starts and the main looper for up to twenty seconds. Background work is therefore
 * checked through broadcasts or changed cache state rather than by timing.
 */
package com.weltatec.blackpinksongallnew;

import static com.weltatec.blackpinksongallnew.AudioCacheService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String UPDATER_SAVED = "com.weltatec.blackpinksongallnew.AudioCacheUpdater.broadcast.SAVED";
    private static final String LOADER_NOT_FOUND = "com.weltatec.blackpinksongallnew.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Services services = new Services();
    private TestServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        server = new TestServer(0);
        // The recorder is registered before binding so nothing sent while the service starts is
        // missed.
        services.record(BROADCAST_STATUS_CHANGE, BROADCAST_DOWNLOADED, BROADCAST_ALREADY_IN_CACHE, BROADCAST_DELETED,
                BROADCAST_SAVED, BROADCAST_LOADED, BROADCAST_ERROR, UPDATER_SAVED, LOADER_NOT_FOUND);
        cache = services.bindCache();
    }

    @After
    public void tearDown() {
        services.stopAll();
        server.close();
    }

    /**
     * Asserts that the request was accepted, then polls until the cache reports the URI as
     * downloaded; returns the URI for later lookups.
     */
    private String downloaded(String name) {
        String uri = server.url(name);
        assertTrue(cache.downloadFile(uri));
        services.await(() -> cache.isDownloaded(uri));
        return uri;
    }

    /**
     * Keeps only the STATUS_EXTRA values of status-change broadcasts, in the order they arrived.
     */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent i : services.broadcasts) if (i.getAction().equals(BROADCAST_STATUS_CHANGE)) statuses.add(i.getStringExtra(STATUS_EXTRA));
        return statuses;
    }

    @Test
    public void downloadsATrackIntoTheCache() throws Exception {
        String uri = downloaded("track1.wav");
        services.awaitBroadcast(BROADCAST_DOWNLOADED);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/audio/track1.wav")), Files.readAllBytes(Paths.get(cache.getFilePath(uri))));
        // Asking again for a cached URI still returns true and is answered with ALREADY_IN_CACHE
        // carrying the stored path.
        assertTrue(cache.downloadFile(uri));
        assertEquals(cache.getFilePath(uri), services.awaitBroadcast(BROADCAST_ALREADY_IN_CACHE).getStringExtra(TO_PATH_EXTRA));

        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
        String second = server.url("track2.wav");
        services.start(new Intent(ACTION_DOWNLOAD, null, app, AudioCacheService.class).putExtra(FROM_URI_EXTRA, second)
                .putExtra(AUTOPLAY_EXTRA, true).putExtra(AUTOPLAY_INTENT_EXTRA, play));
        services.await(() -> cache.isDownloaded(second));
        // The autoplay PendingIntent fires as an app-wide broadcast, which the shadow application
        // lists, and "PLAY" is expected first.
        assertEquals("PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(cache).isForegroundStopped()); // the call that found the track counts as finished
    }

    @Test
    public void savesTheCacheFileAndLoadsItBack() {
        cache.setCurrentAudioCacheFile("saved.cache");
        services.awaitBroadcast(BROADCAST_ERROR); // no such file yet
        cache.setAudioItemFlag("key", true);
        cache.setAudioItemState("key", CacheItem.State.DOWNLOADED);
        services.start(new Intent(ACTION_SAVE_CACHE_FILE, null, app, AudioCacheService.class));
        assertEquals("saved.cache", services.awaitBroadcast(BROADCAST_SAVED).getStringExtra(FILENAME_EXTRA));

        // Clearing the registered map for this name makes the rebound service read the file again;
        // until the LOADED broadcast the key is not yet known.
        AudioCacheService.registerCacheMap("saved.cache", null);
        services.stopAll();
        cache = services.bindCache();
        cache.setCurrentAudioCacheFile("saved.cache");
        assertFalse(cache.isDownloaded("key"));
        services.awaitBroadcast(BROADCAST_LOADED);
        assertTrue(cache.isDownloaded("key"));
        assertEquals(CacheItem.State.DOWNLOADED, cache.getCacheItem("key").state);
    }

    @Test
    public void mergesAnotherCacheFileAndForgetsMissingOnes() throws Exception {
        File other = app.getFileStreamPath("other.cache");
        // One JSON entry with key, path and downloaded flag, which the merge below must
        // understand.
        Files.write(other.toPath(), "[{\"key\":\"old\",\"path\":\"/old.wav\",\"downloaded\":true}]".getBytes());
        cache.loadFileIfFound("other.cache");
        cache.loadFileIfFound("none.cache");
        services.awaitBroadcast(BROADCAST_LOADED);
        services.awaitBroadcast(LOADER_NOT_FOUND); // none.cache is marked as it is heard
        // A merged file is removed from storage once its entries are taken in.
        services.await(() -> !other.exists());
        assertTrue(cache.isDownloaded("old"));
        assertEquals("/old.wav", cache.getFilePath("old"));

        // The awaits above drained the queue of started services, so any start found afterwards
        // could only come from these repeated calls, and none is expected.
        cache.loadFileIfFound("other.cache");
        cache.loadFileIfFound("none.cache");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInIt() throws Exception {
        cache.setCurrentAudioCacheFile("first.cache");
        String uri = server.url("big.bin");
        cache.downloadFile(uri);
        services.await(() -> cache.getCacheItem(uri).state == CacheItem.State.DOWNLOADING);
        // The current file is switched while the download is still in progress and the server is
        // released only afterwards, so the finished download has to be written to first.cache,
        // where it began.
        cache.setCurrentAudioCacheFile("second.cache");
        server.release.countDown();
        services.awaitBroadcast(UPDATER_SAVED);
        assertTrue(AudioCacheService.getCacheMap("first.cache").isDownloaded(uri));
        String saved = new String(Files.readAllBytes(app.getFileStreamPath("first.cache").toPath()));
        assertTrue(saved, saved.contains("\"downloaded\":true"));
    }

    @Test
    public void theLeastRecentlyUsedEntryGoesPastTheCapacity() {
        String uri = downloaded("track1.wav");
        File file = new File(cache.getFilePath(uri));
        // With the track already cached, setting priorities for capacity-many new keys gives
        // capacity plus one entries, e.g. 11 for a capacity of 10. One entry must go, and the
        // track, touched least recently, is the one deleted.
        for (int i = 0; i < AudioCacheService.getCacheCapacity(); i++) cache.setAudioItemPriority("key" + i, i);
        assertEquals(uri, services.awaitBroadcast(BROADCAST_DELETED).getStringExtra(FROM_URI_EXTRA));
        assertFalse(file.exists());
        assertFalse(cache.isInCache(uri));
    }

    @Test
    public void noNetworkNoDownload() {
        // A null active network makes the device look offline: the request is refused at once and
        // the service leaves the foreground.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.downloadFile(server.url("track1.wav")));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
