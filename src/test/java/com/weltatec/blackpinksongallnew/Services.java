package com.weltatec.blackpinksongallnew;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
