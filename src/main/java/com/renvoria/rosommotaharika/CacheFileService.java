/*
 * Base for the cache file services. A subclass reads its intent in onStartCommand, does the file
 * work on executor, and then calls finish. finish builds the result intent and posts both the
 * broadcast and stopSelf(startId) to the main looper. onDestroy shuts the executor down, which
 * lets queued tasks run but accepts no new ones.
 */
package com.renvoria.rosommotaharika;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What AudioCacheSaver and AudioCacheLoader share: a worker thread for the file, the file a
 * FILENAME names, and the result broadcast, sent on the main thread.
 */
public abstract class CacheFileService
    extends Service
{
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so saves and loads started on one service instance run one at a time in the
     * order they came.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * A bare name is a file in the app's private files folder; a path is taken as it is.
     */
    final File cacheFile(String fileName)
    {
        // For example, "saved.dat" becomes getFilesDir()/saved.dat, and "/data/x.dat" is used as
        // it is. A null name throws NullPointerException.
        return fileName.indexOf('/') >= 0 ? new File(fileName) : new File(getFilesDir(), fileName);
    }

    /**
     * Called on the worker thread: broadcasts action with FILENAME, and AUDIO_CACHE when map is
     * given, then stops this start.
     */
    final void finish(String action, String fileName, AudioCacheMap map, final int startId)
    {
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery to receivers in this app.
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
                // stopSelf(startId) stops only when startId is the latest start, so a newer
                // pending command keeps the service running.
                stopSelf(startId);
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onDestroy()
    {
        executor.shutdown();
    }
}
