/*
 * Loads a saved audio cache map on the shared single worker thread of CacheFileService. It then
 * hands the outcome to finish, which broadcasts it on the main thread and stops this start by its
 * startId.
 */
package com.renvoria.rosommotaharika;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads the map that AudioCacheSaver wrote to FILENAME off the main thread and broadcasts LOADED
 * with it as AUDIO_CACHE. A file that does not exist yet loads as an empty map; one that can't be
 * read or parsed gives ERROR.
 */
public class AudioCacheLoader
    extends CacheFileService
{
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId)
    {
        // Read on the main thread and made final for the Runnable. A missing FILENAME makes
        // cacheFile throw, which ends as ERROR.
        final String fileName = intent.getStringExtra("com.renvoria.rosommotaharika.extra.FILENAME");
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                AudioCacheMap map = null;
                try
                {
                    File file = cacheFile(fileName);
                    map = file.exists()
                        ? AudioCacheMap.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                        : new AudioCacheMap();
                }
                catch (Exception e)
                {
                    // Reported as ERROR below.
                }
                // map stays null only when reading or parsing threw, so null alone chooses ERROR;
                // an ERROR broadcast carries no AUDIO_CACHE extra.
                finish("com.renvoria.rosommotaharika.AudioCacheLoader.broadcast." + (map != null ? "LOADED" : "ERROR"), fileName, map, startId);
            }
        });
        // START_NOT_STICKY: if the process is killed, the service is not recreated with a null
        // intent.
        return START_NOT_STICKY;
    }
}
