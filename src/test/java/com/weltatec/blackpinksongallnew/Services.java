package com.weltatec.blackpinksongallnew;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does for the tests what a device does: each service the app starts is created once and gets
 * every later start command, and local broadcasts are recorded as they are delivered.
 */
final class Services {
    final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private int startId;

    /** Records the local broadcasts of these actions. */
    Services record(String... actions) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) filter.addAction(action);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return this;
    }

    /**
     * Creates the audio cache service as Android does for the first bind; every bindService gets
     * its binder.
     */
    AudioCacheService bindCache() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class);
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent).create();
        running.put(AudioCacheService.class.getName(), controller);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(intent.getComponent(),
                controller.get().onBind(intent));
        return controller.get();
    }

    /**
     * Starts an activity as Android does, with the audio cache ready to bind; a null intent is the
     * launcher's.
     */
    @SuppressWarnings("unchecked")
    ActivityController<Activity> launch(Intent intent) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        if (intent == null) intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (!running.containsKey(AudioCacheService.class.getName())) bindCache();
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Waits for the list of the activity to show its tracks. */
    RecyclerView awaitTracks(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        pump();
        return list;
    }

    /** Destroys the services, whose receivers would otherwise hear the next test's broadcasts. */
    void stopAll() {
        for (ServiceController<? extends Service> controller : running.values()) controller.destroy();
        running.clear();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        // A service whose last start id was stopped has been destroyed on a device.
        if (controller != null && shadowOf(controller.get()).isStoppedBySelf()
                && shadowOf(controller.get()).getStopSelfId() == lastStartIds.get(name)) {
            controller.destroy();
            controller = null;
        }
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<T>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.put(name, controller);
        }
        ShadowService shadow = shadowOf(controller.get());
        ReflectionHelpers.setField(shadow, "selfStopped", false);
        ReflectionHelpers.setField(shadow, "stopSelfId", 0);
        lastStartIds.put(name, ++startId);
        controller.withIntent(intent).startCommand(0, startId);
        T service = (T) controller.get();
        if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == 0) {
            // stopSelf() while starting: the service goes, and what it had queued with it
            controller.destroy();
            running.remove(name);
        }
        return service;
    }

    /** Starts what the app asked to start, and delivers what is posted to the main thread. */
    void pump() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            start(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out; broadcasts: " + actions());
            pump();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    Intent awaitBroadcast(String action) {
        await(() -> find(action) != null);
        return find(action);
    }

    Intent find(String action) {
        for (Intent intent : broadcasts) if (intent.getAction().equals(action)) return intent;
        return null;
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) actions.add(intent.getAction().replaceAll(".*\\.", ""));
        return actions;
    }
}
