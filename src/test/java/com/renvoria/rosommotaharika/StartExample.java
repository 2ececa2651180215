/*
 * Runs AudioCacheService through three commands in order, waiting on the host after each. It then
 * destroys the service, flushes once more and prints every broadcast action with its extras. The
 * controller built here is not in the host's map, so runUntil waits only for services started
 * through startService; otherwise it returns after one step.
 */
package com.renvoria.rosommotaharika;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the audio cache service in its host, Robolectric: loads the cache, downloads the url
 * given with -Durl=..., saves the cache, prints every broadcast and destroys the service.
 * mvn -B -q test -Dtest=StartExample -Durl=http://127.0.0.1:8000/song.mp3
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
    @Test
    public void run() throws Exception
    {
        ServiceHost host = new ServiceHost();
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        // Delivered in this order with start ids 1, 2 and 3.
        String[] actions = { "LOAD_CACHE", "DOWNLOAD", "SAVE_CACHE" };
        for (int i = 0; i < actions.length; i++)
        {
            Intent intent = new Intent("com.renvoria.rosommotaharika.AudioCache.action." + actions[i]);
            // Every intent carries FROM_URI, the cache actions as well as DOWNLOAD.
            intent.putExtra("com.renvoria.rosommotaharika.extra.FROM_URI", System.getProperty("url", ""));
            controller.withIntent(intent).startCommand(0, i + 1);
            host.runUntil(host::isIdle, 60000);
        }
        controller.destroy();
        // Runs work posted during onDestroy before the broadcasts are read.
        host.runUntil(host::isIdle, 60000);
        for (Intent intent : shadowOf(host.app).getBroadcastIntents())
        {
            System.out.println(intent.getAction());
            Bundle extras = intent.getExtras();
            // getExtras gives null for an intent with no extras, so an empty set stands in and
            // only the action is printed.
            for (String key : extras != null ? extras.keySet() : new java.util.HashSet<String>())
                System.out.println("    " + key + " = " + extras.get(key));
        }
    }
}
