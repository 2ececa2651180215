package com.renvoria.rosommotaharika;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the map that AudioCacheSaver wrote to FILENAME off the main thread and broadcasts LOADED
 * with it as AUDIO_CACHE. A file that does not exist yet loads as an empty map; one that can't be
 * read or parsed gives ERROR.
 */
public class AudioCacheLoader
    extends Service
{
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId)
    {
        final String fileName = intent.getStringExtra("com.renvoria.rosommotaharika.extra.FILENAME");
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                AudioCacheMap map = null;
                try
                {
                    File file = AudioCacheSaver.cacheFile(AudioCacheLoader.this, fileName);
                    map = file.exists()
                        ? AudioCacheMap.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                        : new AudioCacheMap();
                }
                catch (Exception e)
                {
                    // Reported as ERROR below.
                }
                final Intent result = new Intent("com.renvoria.rosommotaharika.AudioCacheLoader.broadcast." + (map != null ? "LOADED" : "ERROR"));
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.setPackage(getPackageName());
                result.putExtra("com.renvoria.rosommotaharika.extra.FILENAME", fileName);
                if (map != null)
                    result.putExtra("com.renvoria.rosommotaharika.extra.AUDIO_CACHE", map);
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        sendBroadcast(result);
                        stopSelf(startId);
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        executor.shutdown();
    }
}
