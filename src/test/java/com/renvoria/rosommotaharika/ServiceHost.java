/*
 * Drives Android services under Robolectric the way the platform would. Each step idles the main
 * looper, drains the queue of intents passed to startService, routes each one to a controller kept
 * per service class name, then destroys and drops every service that stopped itself. runUntil
 * repeats step until the caller's condition holds or time runs out. The running map is the shared
 * state: isIdle reads it, and it becomes true only once every started service has called stopSelf.
 */
package com.renvoria.rosommotaharika;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, as Android would do it: each intent handed to startService
 * reaches onStartCommand of its service, created on first use and destroyed once it stops itself,
 * and the main looper runs what the worker threads post to it.
 */
final class ServiceHost
{
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Counts up across all services, so every startCommand gets a distinct id, starting at 1.
     */
    private int startId;

    /** Runs the services and the main looper until done holds; false when timeoutMillis passes first. */
    boolean runUntil(BooleanSupplier done, long timeoutMillis) throws Exception
    {
        // The deadline is taken once. It is checked only after step and the condition, so even a
        // zero timeout runs one step and tests the condition once.
        long end = System.currentTimeMillis() + timeoutMillis;
        for (;;)
        {
            step();
            if (done.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            // Worker threads get time here to post to the main looper before the next idle. A
            // 60000 ms timeout allows roughly 6000 rounds.
            Thread.sleep(10);
        }
    }

    @SuppressWarnings("unchecked")
    private void step() throws Exception
    {
        // Runs work already posted to the main looper first, so results from workers land before
        // new intents are delivered.
        shadowOf(Looper.getMainLooper()).idle();
        // Each call pops one queued intent, and the loop ends when the queue is empty. Services
        // started from inside onStartCommand are therefore handled in the same pass.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            // Expects explicit intents: the component class name is both the map key and the class
            // loaded by reflection.
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null)
            {
                // A service is created only on its first intent; later intents reuse the same
                // instance.
                controller = Robolectric.buildService((Class<? extends Service>)Class.forName(name), intent).create();
                running.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            // Runs what onStartCommand posted before the next intent is delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Removing through the iterator lets entries be dropped while iterating over the map.
        for (Iterator<ServiceController<? extends Service>> i = running.values().iterator(); i.hasNext(); )
        {
            ServiceController<? extends Service> controller = i.next();
            if (shadowOf(controller.get()).isStoppedBySelf())
            {
                controller.destroy();
                i.remove();
            }
        }
    }

    /** True when every service that was started has stopped itself. */
    boolean isIdle()
    {
        return running.isEmpty();
    }

    /** The broadcasts sent so far with this action. */
    List<Intent> broadcasts(String action)
    {
        List<Intent> found = new ArrayList<>();
        // Holds every broadcast since the application started. Calling equals on action means a
        // broadcast without an action simply doesn't match.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
        {
            if (action.equals(intent.getAction()))
                found.add(intent);
        }
        return found;
    }
}
