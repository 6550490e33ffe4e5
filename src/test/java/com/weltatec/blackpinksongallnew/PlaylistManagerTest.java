/*
 * Runs one set of tests against two playlist manager services, each given as a row of class,
 * action prefix and lambdas for its differently named static calls. Tests send start intents whose
 * action names and extras are built from the prefix and a shared extra prefix, then wait for
 * broadcasts recorded by Services. The loaded playlist is static state: tests set it before saving
 * or expanding, and save() resets it to null so that a following load can only fill it from the
 * file. Status checks read the status each manager keeps in its shared preferences.
 */
package com.weltatec.blackpinksongallnew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** Both managers, through the calls and intents the players use. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Unlike actions and broadcasts, extras use this one prefix for both managers.
     */
    private static final String EXTRA = "com.weltatec.blackpinksongallnew.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row holds, in order, the service class, its action prefix, a load-intent factory,
        // the getter and setter of the loaded playlist, a function returning three status flags
        // and a status reader. The second class answers loading and saving with combined checks
        // that also count expanding.
        return Arrays.asList(new Object[][] {
            {Audioplayer_1602672203_654a0e4a54_PlaylistManager.class, Audioplayer_1602672203_654a0e4a54_PlaylistManager.getActionPrefix(),
                (BiFunction<Context, String, Intent>) Audioplayer_1602672203_654a0e4a54_PlaylistManager::createLoadIntent,
                (Supplier<Playlist>) Audioplayer_1602672203_654a0e4a54_PlaylistManager::getLoadedPlaylist,
                (Consumer<Playlist>) Audioplayer_1602672203_654a0e4a54_PlaylistManager::setLoadedPlaylist,
                (Function<ContextWrapper, Boolean[]>) c -> new Boolean[] {Audioplayer_1602672203_654a0e4a54_PlaylistManager.isLoading(c),
                    Audioplayer_1602672203_654a0e4a54_PlaylistManager.isSaving(c), Audioplayer_1602672203_654a0e4a54_PlaylistManager.isExpanding(c)},
                (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1602672203_654a0e4a54_PlaylistManager::readStatus},
            {Audioplayer_1602671220_5f66cb5807_PlaylistManager.class, Audioplayer_1602671220_5f66cb5807_PlaylistManager.getActionPrefix(),
                (BiFunction<Context, String, Intent>) Audioplayer_1602671220_5f66cb5807_PlaylistManager::createLoadIntent,
                (Supplier<Playlist>) Audioplayer_1602671220_5f66cb5807_PlaylistManager::getCurrentPlaylist,
                (Consumer<Playlist>) Audioplayer_1602671220_5f66cb5807_PlaylistManager::setCurrentPlaylist,
                (Function<ContextWrapper, Boolean[]>) c -> new Boolean[] {Audioplayer_1602671220_5f66cb5807_PlaylistManager.isLoadingOrExpanding(c),
                    Audioplayer_1602671220_5f66cb5807_PlaylistManager.isSavingOrExpanding(c), Audioplayer_1602671220_5f66cb5807_PlaylistManager.isExpanding(c)},
                (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1602671220_5f66cb5807_PlaylistManager::getStatus},
        });
    }

    private final Class<? extends IntentService> manager;
    private final String prefix;
    private final BiFunction<Context, String, Intent> loadIntent;
    private final Supplier<Playlist> loaded;
    private final Consumer<Playlist> setLoaded;
    private final Function<ContextWrapper, Boolean[]> loadingSavingExpanding;
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Services services = new Services();

    /**
     * Parameters arrive in row order from managers().
     */
    public PlaylistManagerTest(Class<? extends IntentService> manager, String prefix, BiFunction<Context, String, Intent> loadIntent,
                               Supplier<Playlist> loaded, Consumer<Playlist> setLoaded,
                               Function<ContextWrapper, Boolean[]> loadingSavingExpanding, Function<ContextWrapper, PlaylistStatus> status) {
        this.manager = manager;
        this.prefix = prefix;
        this.loadIntent = loadIntent;
        this.loaded = loaded;
        this.setLoaded = setLoaded;
        this.loadingSavingExpanding = loadingSavingExpanding;
        this.status = status;
    }

    @Before
    public void setUp() {
        // Failures seen below arrive as ERROR, with the kind given in the STATUS extra.
        for (String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            services.record(prefix + "broadcast." + event);
        }
    }

    private Intent action(String name, String filename) {
        return new Intent(prefix + "action." + name, null, app, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Both managers are given the resource arrays named for the second one, with saving requested
     * after the expansion.
     */
    private Intent expand(String filename) {
        return action("EXPAND", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1602671220_5f66cb5807_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1602671220_5f66cb5807_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1602671220_5f66cb5807_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1602671220_5f66cb5807_track_types);
    }

    private Intent await(String event) {
        return services.awaitBroadcast(prefix + "broadcast." + event);
    }

    /**
     * Titles, descriptions and types are copies of the file names, so every array has the same
     * length and content but is a separate object.
     */
    private static Playlist playlist(String... fileNames) {
        Playlist playlist = new Playlist();
        playlist.playlistId = "list";
        playlist.folderName = "folder";
        playlist.author = "author";
        playlist.fileNames = fileNames;
        playlist.titles = fileNames.clone();
        playlist.descriptions = fileNames.clone();
        playlist.trackTypes = fileNames.clone();
        return playlist;
    }

    /**
     * Playlist is compared field by field, arrays by content, so a copy read back from a file
     * matches the original.
     */
    private static void assertSame(Playlist expected, Playlist actual) {
        assertEquals(expected.playlistId, actual.playlistId);
        assertEquals(expected.folderName, actual.folderName);
        assertEquals(expected.author, actual.author);
        assertArrayEquals(expected.fileNames, actual.fileNames);
        assertArrayEquals(expected.titles, actual.titles);
        assertArrayEquals(expected.descriptions, actual.descriptions);
        assertArrayEquals(expected.trackTypes, actual.trackTypes);
    }

    /**
     * Clearing the record after the wait keeps this SAVED out of later waits, and nulling the
     * playlist makes a later load prove it read the file.
     */
    private void save(Playlist playlist, String filename) {
        setLoaded.accept(playlist);
        app.startService(action("SAVE", filename));
        await("PLAYLIST_SAVED");
        services.broadcasts.clear();
        setLoaded.accept(null);
    }

    @Test
    public void loadsASavedPlaylist() {
        Playlist saved = playlist("a.mp3", "b.mp3");
        save(saved, "saved.json");
        app.startService(loadIntent.apply(app, "saved.json"));
        assertEquals("list", await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A load that just succeeded leaves the stored status FRESH.
        assertEquals(PlaylistStatus.FRESH, status.apply(app));
        assertSame(saved, loaded.get());
    }

    @Test
    public void aMissingOrOldFileIsNotLoaded() throws Exception {
        app.startService(loadIntent.apply(app, "none.json"));
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        save(playlist("a.mp3"), "old.json");
        // Sleeping 20 ms and allowing 10 ms of age makes the file saved above at least 20 ms old,
        // so it counts as STALE.
        Thread.sleep(20);
        app.startService(action("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // save() reset the playlist to null, and the stale file did not replace it.
        assertEquals(null, loaded.get());
    }

    @Test
    public void expandsWithTheResourceTracksAndSaves() {
        String[] files = app.getResources().getStringArray(R.array.Audioplayer_1602671220_5f66cb5807_files);
        // The playlist starts with one of the resource tracks, the second one.
        setLoaded.accept(playlist(files[1]));
        app.startService(expand("expanded.json"));
        assertEquals("list", await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        await("PLAYLIST_SAVED");
        Playlist expanded = loaded.get();
        // With one track already present, the expanded count must still equal the resource count
        // while holding every resource file.
        assertEquals(files.length, expanded.fileNames.length);
        assertTrue(Arrays.asList(expanded.fileNames).containsAll(Arrays.asList(files)));
        // The first log line under the AudioService tag reports the playlist id and the track
        // count.
        assertEquals("Playlist list expanded: " + files.length + " tracks",
                ShadowLog.getLogsForTag("AudioService").get(0).msg);

        // Loading the saved expansion back shows it was written after expanding.
        app.startService(loadIntent.apply(app, "expanded.json"));
        await("PLAYLIST_LOADED");
        assertSame(expanded, loaded.get());
    }

    @Test
    public void failuresAreReportedWithTheirStatus() {
        // Expanding with no loaded playlist fails as ERROR_EXPANDING.
        setLoaded.accept(null);
        app.startService(expand("x.json"));
        assertEquals("ERROR_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        services.broadcasts.clear();
        setLoaded.accept(playlist("a.mp3"));
        // An empty file name makes the save fail as ERROR_SAVING.
        app.startService(action("SAVE", ""));
        assertEquals("ERROR_SAVING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void afterACancelTheInstanceReportsCancelled() {
        setLoaded.accept(playlist("a.mp3"));
        // The service is built directly so one instance receives all three commands with start ids
        // 1, 2 and 3; the cancel sent first is expected to affect both the load and the expansion
        // that follow it.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(manager).create();
        controller.withIntent(action("CANCEL", null)).startCommand(0, 1);
        controller.withIntent(loadIntent.apply(app, "saved.json")).startCommand(0, 2);
        assertEquals("CANCELLED_LOADING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        services.broadcasts.clear();
        controller.withIntent(expand("x.json")).startCommand(0, 3);
        assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void statusCallsAnswerFromTheStoredStatus() {
        app.startService(loadIntent.apply(app, "none.json"));
        await("PLAYLIST_NOT_LOADED");
        assertEquals(PlaylistStatus.NOT_FOUND, status.apply(app));
        assertArrayEquals(new Boolean[] {false, false, false}, loadingSavingExpanding.apply(app));
        // The preferences file has the action prefix's name minus its last character; STATUS is
        // written there directly, bypassing the services.
        String prefs = prefix.substring(0, prefix.length() - 1);
        app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        // EXPANDING answers true to all three checks for both managers.
        assertArrayEquals(new Boolean[] {true, true, true}, loadingSavingExpanding.apply(app));
        app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "SAVING").commit();
        // SAVING answers true only to the saving check.
        assertArrayEquals(new Boolean[] {false, true, false}, loadingSavingExpanding.apply(app));
    }
}
