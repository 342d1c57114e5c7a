/*
 * Robolectric records calls to startService without running them; ServiceRunner drains those
 * records and delivers each intent to one controller per service class. A controller is made on
 * first need, or earlier by start or bind. services is keyed by class name and shared by all
 * three, so a screen bound to a service and later commands reach the same instance, and startId
 * rises across every start. await alternates pump, a main looper idle and short sleeps, so threads
 * that post back to the main thread can make progress.
 */
package com.elmezo.Baqarasudaysibedon;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the services the app starts the way Android does (Robolectric only records a start), one
 * instance each, and waits for what they do off the main thread.
 */
final class ServiceRunner {
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Every start run, in order. */
    final List<Intent> started = new ArrayList<>();
    private int startId;

    <T extends Service> ServiceController<T> start(Class<T> type, Intent intent) {
        // Pre-increment, so the first start gets id 1.
        ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, ++startId);
        services.put(type.getName(), controller);
        return controller;
    }

    /** Creates the service that a bind with that action reaches, as the system does for a screen. */
    <T extends Service> ServiceController<T> bind(Class<T> type, String action) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action, null, app, type);
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        services.put(type.getName(), controller);
        // The service's own binder is registered for this intent, so the app's bindService
        // connects to this very instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
            controller.get().onBind(intent));
        return controller;
    }

    /** Runs the services started so far. */
    @SuppressWarnings("unchecked")
    void pump() {
        Intent intent;
        // Each call removes one recorded start; the loop also takes starts that the delivered
        // commands record in turn.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            started.add(intent);
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                try {
                    // A service not yet created is built from the component's class name.
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, controller);
            }
            // withIntent swaps in the new intent before onStartCommand, as a repeated start would
            // on a device.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs the started services and the main looper until the condition holds, 15 s at most. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 15000 ms from now; a condition that already holds returns after one
        // round.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            pump();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Sleeping gives background threads time to progress between rounds.
            Thread.sleep(10);
        }
    }
}
