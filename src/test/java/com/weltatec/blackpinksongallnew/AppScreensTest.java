/*
 * Robolectric tests that launch the app's screens through a Services helper and check what they
 * show and start: the first player's track list and its playlist broadcasts, the options menu with
 * its store links and share, store links on an Amazon device, the second player's list, the hidden
 * ad area, and the list's fade-in and teardown. Each launched controller is kept in launched;
 * tearDown destroys them, then calls services.stopAll.
 */
package com.weltatec.blackpinksongallnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {
    /**
     * Action prefix of the first player's broadcasts; tests append names such as PLAYLIST_SAVED.
     */
    private static final String FIRST = Audioplayer_1602671220_5f66cb5807_PlaylistManager.getActionPrefix() + "broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Services services = new Services();
    /**
     * Every controller started through launch lands here so tearDown can destroy it.
     */
    private final List<ActivityController<Activity>> launched = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<Activity> controller : launched) controller.destroy();
        services.stopAll();
    }

    private Activity launch(Intent intent) throws Exception {
        // Passing null gives the app's starting screen, the first player, as the first test
        // asserts.
        launched.add(services.launch(intent));
        return launched.get(launched.size() - 1).get();
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Only rows the RecyclerView has laid out are children, so this reads the visible titles.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    private Intent select(Activity activity, int itemId) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Asserts the activity handled the item; the returned Intent is null when nothing was
        // started, which the store-link checks rely on.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(itemId)));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void startsOnTheFirstPlayerWithItsTracks() throws Exception {
        // Recording is set up before launch so broadcasts sent while the screen starts are caught.
        services.record(FIRST + "PLAYLIST_LOADED", FIRST + "PLAYLIST_NOT_LOADED", FIRST + "PLAYLIST_SAVED");
        Activity activity = launch(null);
        assertTrue(activity instanceof Audioplayer_1602671220_5f66cb5807);
        List<String> expected = Arrays.asList(app.getResources().getStringArray(R.array.Audioplayer_1602671220_5f66cb5807_titles));
        assertEquals(expected, titles(services.awaitTracks(activity)));
        services.awaitBroadcast(FIRST + "PLAYLIST_SAVED");
        // With no saved file yet, the first run reports NOT_LOADED and then saves; actions lists
        // names without the prefix.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED"), services.actions());

        services.broadcasts.clear();
        // Clearing the current playlist makes the next launch read it again, now finding the file
        // saved above, so LOADED comes first.
        Audioplayer_1602671220_5f66cb5807_PlaylistManager.setCurrentPlaylist(null);
        Activity again = launch(null);
        assertEquals(expected, titles(services.awaitTracks(again)));
        assertEquals("PLAYLIST_LOADED", services.actions().get(0));
    }

    @Test
    public void theMenuOpensEachEntryAndShares() throws Exception {
        Activity activity = launch(null);
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(4, menu.size());
        // Share is the fourth and last menu item.
        assertEquals(app.getString(R.string.options_menu_share), menu.getItem(3).getTitle());

        Intent second = select(activity, R.id.Audioplayer_1602672203_654a0e4a54);
        assertEquals(Audioplayer_1602672203_654a0e4a54.class.getName(), second.getComponent().getClassName());
        // Without activity checks every start succeeds, so the first, market: link is the one
        // started.
        assertEquals(Uri.parse("market://details?id=com.weltatec.blackpinksongallnew"),
                select(activity, R.id.Googleplay_1602672648_0a2f4870cf).getData());

        // From here a start with no matching activity throws ActivityNotFoundException, so only
        // links with a registered resolver open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String web = "http://play.google.com/store/apps/details?id=com.weltatec.blackpinksongallnew";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // The market link has no resolver while the web link now has one, so openLink falls back
        // to it.
        assertEquals(Uri.parse(web), select(activity, R.id.Googleplay_1602672648_0a2f4870cf).getData());
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), "browser");
        // With neither link resolvable nothing starts, and the unable-to-open toast is shown.
        assertNull(select(activity, R.id.Googleplay_1602672648_0a2f4870cf));
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
        // Restores the default so later starts are not checked.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        Intent share = select(activity, R.id.share);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.weltatec.blackpinksongallnew"));
    }

    @Test
    public void onAmazonTheStoreLinkGoesToAmazon() throws Exception {
        // With the manufacturer set to Amazon, isAmazon is true and the store link becomes an amzn
        // URI carrying the package id.
        ShadowBuild.setManufacturer("Amazon");
        Activity activity = launch(null);
        assertEquals(Uri.parse("amzn://apps/com.weltatec.blackpinksongallnew"),
                select(activity, R.id.Googleplay_1602672648_0a2f4870cf).getData());

        // A context whose store sub-link has no id parameter, so no package id can be taken from
        // it; getApplicationContext returns the wrapper itself so the override is not bypassed.
        Context noId = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                Resources resources = app.getResources();
                // A Resources built on the app's assets, metrics and configuration that changes
                // only the sub-link string.
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.Googleplay_1602672648_0a2f4870cf_sublink ? "collection/topselling" : super.getString(id);
                    }
                };
            }
        };
        new Googleplay_1602672648_0a2f4870cf().runIntent(noId);
        // Without an id no store activity is started, and the toast reports the failure.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSecondPlayerListsItsOwnTracks() throws Exception {
        String second = Audioplayer_1602672203_654a0e4a54_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
        services.record(second, FIRST + "PLAYLIST_EXPANDED");
        Intent intent = select(launch(null), R.id.Audioplayer_1602672203_654a0e4a54);
        // Waits for the first player to finish expanding before the second screen is launched from
        // the intent its menu produced.
        services.awaitBroadcast(FIRST + "PLAYLIST_EXPANDED");
        Activity activity = launch(intent);
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audioplayer_1602672203_654a0e4a54_titles)),
                titles(services.awaitTracks(activity)));
        // The second player's own manager also broadcast its expansion.
        assertNotNull(services.find(second));
    }

    @Test
    public void theAdLayoutIsHiddenAndNoInterstitialShows() throws Exception {
        Activity activity = launch(null);
        View adLayout = activity.findViewById(R.id.contentAdLayout);
        assertEquals(View.GONE, adLayout.getVisibility());
        InterstitialHelperBase helper = AdManager.getInterstitialHelper(activity);
        // The helper names its provider yet stays DISABLED, so it is never loaded and show returns
        // false.
        assertEquals("appbrain", helper.getProviderName());
        assertEquals(AdState.DISABLED, helper.getState());
        assertFalse(helper.isLoaded());
        assertFalse(helper.show(activity));
    }

    @Test
    public void theListFadesInAndDropsItsAdapterWhenDestroyed() throws Exception {
        Activity activity = launch(null);
        RecyclerView list = services.awaitTracks(activity);
        assertTrue(list instanceof DetachingRecyclerView);
        assertTrue(list.getLayoutManager() instanceof ColumnGridLayoutManager);
        // One animation, the list's fade-in, was started on the list.
        assertEquals(1, shadowOf(list).getAnimations().size());
        View gone = new View(activity);
        gone.setVisibility(View.GONE);
        // An AnimationStarter on a GONE view starts nothing.
        new AnimationStarter(gone, new AlphaAnimation(0, 1)).run();
        assertTrue(shadowOf(gone).getAnimations().isEmpty());

        // Removing the controller before destroying it keeps tearDown from destroying it twice;
        // destruction clears the list's adapter.
        launched.remove(0).destroy();
        assertNull(list.getAdapter());
    }
}
