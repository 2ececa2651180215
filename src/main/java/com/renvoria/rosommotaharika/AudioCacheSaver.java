package com.renvoria.rosommotaharika;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the AUDIO_CACHE map as JSON to FILENAME off the main thread and broadcasts SAVED, or
 * ERROR when it can't.
 */
public class AudioCacheSaver
    extends Service
{
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * A bare name is a file in the app's private files folder; a path is taken as it is.
     */
    static File cacheFile(Context context, String fileName)
    {
        return fileName.indexOf('/') >= 0 ? new File(fileName) : new File(context.getFilesDir(), fileName);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId)
    {
        final String fileName = intent.getStringExtra("com.renvoria.rosommotaharika.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.renvoria.rosommotaharika.extra.AUDIO_CACHE");
        String json = null;
        try
        {
            // The map is read here, on the main thread that changes it.
            json = map.toJson();
        }
        catch (Exception e)
        {
            // Reported as ERROR below.
        }
        final String text = json;
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                boolean saved = false;
                if (text != null && fileName != null)
                {
                    try (OutputStream out = new FileOutputStream(cacheFile(AudioCacheSaver.this, fileName)))
                    {
                        out.write(text.getBytes(StandardCharsets.UTF_8));
                        saved = true;
                    }
                    catch (Exception e)
                    {
                        // Reported as ERROR below.
                    }
                }
                final Intent result = new Intent("com.renvoria.rosommotaharika.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.setPackage(getPackageName());
                result.putExtra("com.renvoria.rosommotaharika.extra.FILENAME", fileName);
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
