/*
 * Drives the FileDownloader service with start intents against a local TestServer and checks what
 * it reports through local broadcasts. The tests cover the order of events, where files land, and
 * how refused types, HTTP errors and missing extras end. They also cover when an existing file is
 * kept and how cancel intents are matched by URI and timestamp. Services records the broadcasts,
 * and its await pumps started services and the main looper until a condition holds or twenty
 * seconds pass.
 */
package com.weltatec.blackpinksongallnew;

import static com.weltatec.blackpinksongallnew.FileDownloader.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Services services = new Services();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer(0);
        services.record(BROADCAST_DOWNLOADING, BROADCAST_PROGRESS, BROADCAST_DOWNLOADED, BROADCAST_ERROR,
                BROADCAST_CANCELLED);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * A null target folder leaves the path extra null rather than omitting it.
     */
    private Intent request(String uri, File to) {
        return new Intent(app, FileDownloader.class).putExtra(EXTRA_FROM_URI, uri)
                .putExtra(EXTRA_TO_PATH, to == null ? null : to.getPath());
    }

    @Test
    public void downloadsIntoAFolderUnderTheGuessedName() throws Exception {
        // The target is a folder, so the file name is taken from the URL and the broadcast carries
        // the full path.
        app.startService(request(server.url("track1.wav"), app.getFilesDir()));
        Intent done = services.awaitBroadcast(BROADCAST_DOWNLOADED);
        File saved = new File(app.getFilesDir(), "track1.wav");
        assertEquals(saved.getAbsolutePath(), done.getStringExtra(EXTRA_TO_PATH));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/audio/track1.wav")), Files.readAllBytes(saved.toPath()));
        Intent progress = services.find(BROADCAST_PROGRESS);
        // With one PROGRESS broadcast, its bytes so far and its total both equal the saved length.
        assertEquals(saved.length(), progress.getLongExtra(EXTRA_PROGRESS_BYTES, 0));
        assertEquals(saved.length(), progress.getLongExtra(EXTRA_TOTAL_BYTES, 0));
        // actions() keeps only the part after the last dot of each action, so this is the exact
        // sequence, one broadcast each.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), services.actions());
    }

    @Test
    public void refusedTypeOrErrorStatusEndsInError() {
        ArrayList<String> refused = new ArrayList<>(Arrays.asList("text/html"));
        app.startService(request(server.url("page.html"), new File(app.getFilesDir(), "page"))
                .putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, refused));
        assertTrue(services.awaitBroadcast(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));
        // Clearing the record keeps the first ERROR from satisfying the next wait.
        services.broadcasts.clear();
        app.startService(request(server.url("missing.wav"), new File(app.getFilesDir(), "missing")));
        assertTrue(services.awaitBroadcast(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE).contains("404"));
        assertNull(services.find(BROADCAST_DOWNLOADED));
        // A failed request leaves no file at the target path.
        assertFalse(new File(app.getFilesDir(), "missing").exists());
    }

    @Test
    public void missingParametersEndInError() {
        app.startService(request(server.url("track1.wav"), null));
        assertEquals(app.getString(R.string.error_invalid_parameters),
                services.awaitBroadcast(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void presentFileIsKeptWithoutARequest() throws Exception {
        File present = new File(app.getFilesDir(), "present.wav");
        Files.write(present.toPath(), new byte[] {1, 2, 3});
        // the server has no such file: a request would end in ERROR
        app.startService(request(server.url("present.wav"), present).putExtra(EXTRA_OVERWRITE, false));
        services.awaitBroadcast(BROADCAST_DOWNLOADED);
        // With overwrite off and the file present, DOWNLOADED is the only event, with no
        // DOWNLOADING or PROGRESS.
        assertEquals(Arrays.asList("DOWNLOADED"), services.actions());
        assertEquals(3, present.length());
    }

    @Test
    public void cancelStopsTheRunningTransferUnlessItIsOlder() {
        String uri = server.url("big.bin");
        File to = new File(app.getFilesDir(), "big.bin");
        // The download carries timestamp 2000; a cancel only applies when its timestamp is newer,
        // so 1000 is ignored and 3000 stops it.
        app.startService(request(uri, to).putExtra(EXTRA_TIMESTAMP, 2000L));
        services.awaitBroadcast(BROADCAST_PROGRESS);
        app.startService(new Intent(ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(EXTRA_FROM_URI, uri).putExtra(EXTRA_TIMESTAMP, 1000L));
        // One pump runs the cancel without waiting, which is enough to show that it produced no
        // CANCELLED.
        services.pump();
        assertNull(services.find(BROADCAST_CANCELLED));
        app.startService(new Intent(ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(EXTRA_FROM_URI, uri).putExtra(EXTRA_TIMESTAMP, 3000L));
        assertNotNull(services.awaitBroadcast(BROADCAST_CANCELLED));
        server.release.countDown();
        // After release the test expects a second CANCELLED and never DOWNLOADED, with no file
        // left behind.
        services.await(() -> services.broadcasts.stream().filter(i -> i.getAction().equals(BROADCAST_CANCELLED)).count() == 2);
        assertNull(services.find(BROADCAST_DOWNLOADED));
        assertFalse(to.exists());
    }

    @Test
    public void aCancelIsNeverTakenForADownload() {
        // A cancel for a URI that nothing is fetching, sent before any download, must not disturb
        // the next request.
        app.startService(new Intent(ACTION_CANCEL, null, app, FileDownloader.class).putExtra(EXTRA_FROM_URI, server.url("big.bin")));
        app.startService(request(server.url("track1.wav"), app.getFilesDir()));
        services.awaitBroadcast(BROADCAST_DOWNLOADED);
        app.startService(new Intent(ACTION_CANCEL, null, app, FileDownloader.class));
        // A cancel without a URI is still answered with CANCELLED, carrying no URI, and raises no
        // ERROR for the missing download extras.
        assertNull(services.awaitBroadcast(BROADCAST_CANCELLED).getStringExtra(EXTRA_FROM_URI));
        assertNull(services.find(BROADCAST_ERROR));
    }
}
