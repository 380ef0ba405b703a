/*
 * Stands in for the Android framework in Robolectric tests. Service starts that the code under
 * test records are replayed through one ServiceController per service class. Local broadcasts for
 * the chosen actions are collected in arrival order. until() ties these together: on each round it
 * starts pending services and runs queued main-looper work, until the test's condition is met.
 */
package com.fennorex.koffee.music;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does Android's part for the tests: starts the services that the code started, one instance per
 * class, records local broadcasts and idles the main looper until a condition holds.
 */
class AndroidRunner {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every matching local broadcast in arrival order, never cleared, so counts cover the whole
     * test.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    /**
     * Shared by all service classes, so start ids run 1, 2, 3 across every start in the test.
     */
    private int startId;

    AndroidRunner(String... actions) throws Exception {
        // A new application each test: LocalBroadcastManager must not keep the last one's receivers
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only if each of its categories is in the filter, so this admits
        // broadcasts that carry CATEGORY_DEFAULT as well as those with no category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> ServiceController<T> start(Class<T> cls, Intent intent) {
        ServiceController<T> controller = (ServiceController<T>) services.get(cls);
        // The service is created once per class; later starts reuse that instance, like a running
        // Android service.
        if (controller == null) {
            controller = Robolectric.buildService(cls, intent).create();
            services.put(cls, controller);
        }
        return controller.withIntent(intent).startCommand(0, ++startId);
    }

    void stop(Class<?> cls) {
        // The class must have been started through this runner, since remove returns null
        // otherwise; once removed, a later start creates a new instance.
        services.remove(cls).destroy();
    }

    /**
     * Each service start recorded so far reaches its service.
     */
    @SuppressWarnings("unchecked")
    void startRecorded() throws ClassNotFoundException {
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop ends once the recorded
        // starts are used up. Each intent must name its component class.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            start((Class<Service>) Class.forName(intent.getComponent().getClassName()), intent);
        }
    }

    /**
     * Starts recorded services and idles the main looper until the condition holds, 10 s at most.
     */
    void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Starts and looper work come first in each round because the condition often waits on
        // broadcasts that they produce. The short sleep gives download and save threads time to
        // run.
        while (!condition.call() && System.currentTimeMillis() < end) {
            startRecorded();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // The condition is checked once more, so a late success still passes and only a real
        // timeout fails.
        assertTrue("timed out", condition.call());
    }

    List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    void untilReceived(final String action, final int count) throws Exception {
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Counts at least, not exactly, so extra broadcasts of the same action don't fail
                // the wait.
                return received(action).size() >= count;
            }
        });
    }
}
