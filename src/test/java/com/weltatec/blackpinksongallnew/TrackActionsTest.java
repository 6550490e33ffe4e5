/*
 * Robolectric tests of the actions in a player row's dialog. Tapping a row opens an alert whose
 * items are used here as 0 track info, 1 download, 2 delete and 3 cancel. Track URLs come from a
 * string-array resource that the tests expect to resolve to the TestServer on port 8765, so the
 * server is started before the player is launched. Tags are faked by registering values with
 * ShadowMediaMetadataRetriever under the same data source the app reads.
 */
package com.weltatec.blackpinksongallnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** A row's actions in the first player, from the launcher, with its tracks served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TrackActionsTest {
    private final Services services = new Services();
    private TestServer server;
    private AudioCacheService cache;
    private ActivityController<Activity> player;
    private RecyclerView list;
    private String[] urls;

    @Before
    public void setUp() throws Exception {
        urls = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Audioplayer_1602671220_5f66cb5807_files);
        server = new TestServer(8765);
        cache = services.bindCache();
        player = services.launch(null);
        list = services.awaitTracks(player.get());
    }

    @After
    public void tearDown() {
        // The activity is torn down first, then the services, and the server last, so no request
        // is still in flight when the port closes.
        player.destroy();
        services.stopAll();
        server.close();
    }

    private void choose(int row, int action) {
        // The click must open a new dialog for the next line to hit this row's menu rather than an
        // earlier one.
        list.getChildAt(row).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    private String trackInfo(int row) {
        choose(row, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Info loads off the main thread; the wait ends when a result dialog replaces the progress
        // dialog or when a failure toast appears instead.
        services.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || ShadowToast.shownToastCount() > 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A progress dialog still on top means the toast path was taken, so null signals "no info
        // shown".
        return dialog instanceof ProgressDialog ? null : shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    private static void tag(String source, String artist) {
        // URLs are keyed with an empty header map and local paths by path alone; a key that
        // differs from the app's data source means the tags are never found.
        DataSource dataSource = source.startsWith("http") ? DataSource.toDataSource(source, new HashMap<>()) : DataSource.toDataSource(source);
        ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
    }

    private String state(int row) {
        // The row's second line holds its download state text.
        return ((TextView) list.getChildAt(row).findViewById(android.R.id.text2)).getText().toString();
    }

    @Test
    public void trackInfoShowsTheTags() {
        tag(urls[0], "Artist");
        assertEquals("Title: Track One\nArtist: Artist\nAlbum: Album\nGenre: Pop\nPath: " + urls[0], trackInfo(0));
    }

    @Test
    public void unreadableTagsLeaveTitleAndPath() {
        // A failing read for track two leaves only the lines that do not come from tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(urls[1], new HashMap<>()), new IllegalArgumentException());
        assertEquals("Title: Track Two\nPath: " + urls[1], trackInfo(1));
    }

    @Test
    public void aMissingSourceOnlyShowsTheToast() {
        // The server now answers 404 for the third track.
        server.missing.add("track3.wav");
        assertNull(trackInfo(2));
        assertEquals(player.get().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadDeleteAndCancelOnARow() {
        services.record(AudioCacheService.BROADCAST_DELETED);
        choose(0, 1);
        services.await(() -> state(0).equals("Downloaded"));
        File file = new File(cache.getFilePath(urls[0]));
        assertTrue(file.exists());
        choose(0, 2);
        services.await(() -> state(0).equals("Not downloaded"));
        assertFalse(file.exists());
        assertEquals(urls[0], services.awaitBroadcast(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.FROM_URI_EXTRA));
        // Deleting a URL that was never cached reports false.
        assertFalse(cache.deleteCachedFile(server.url("unknown.wav")));

        // Track two's body now stalls after 3144704 bytes, keeping the download in progress long
        // enough for cancel to reach it.
        server.slow = "track2.wav";
        services.record(FileDownloader.BROADCAST_PROGRESS);
        choose(1, 1);
        services.await(() -> state(1).equals("Downloading…"));
        services.awaitBroadcast(FileDownloader.BROADCAST_PROGRESS); // the transfer now waits for the server
        choose(1, 3);
        services.await(() -> state(1).equals("Download cancelled"));
        // A cancelled transfer leaves no cached copy.
        assertFalse(cache.isDownloaded(urls[1]));
    }

    @Test
    public void trackInfoOfADownloadedTrackReadsTheCopy() {
        choose(0, 1);
        services.await(() -> cache.isDownloaded(urls[0]));
        // Tags exist only on the local file, so "Local Artist" shows up only if info is read from
        // the downloaded copy rather than the URL.
        tag(cache.getFilePath(urls[0]), "Local Artist");
        assertTrue(trackInfo(0).contains("Artist: Local Artist"));
    }
}
