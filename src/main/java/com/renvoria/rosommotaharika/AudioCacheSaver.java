/*
 * Saves a map passed in an intent. toJson runs on the calling main thread, the file write runs on
 * the single worker thread of CacheFileService, and finish then broadcasts SAVED or ERROR and
 * stops this start. The result carries FILENAME but never a map.
 */
package com.renvoria.rosommotaharika;

import android.content.Intent;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the AUDIO_CACHE map as JSON to FILENAME off the main thread and broadcasts SAVED, or
 * ERROR when it can't.
 */
public class AudioCacheSaver
    extends CacheFileService
{
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId)
    {
        final String fileName = intent.getStringExtra("com.renvoria.rosommotaharika.extra.FILENAME");
        // A missing extra leaves map null, so toJson throws below and the save ends in ERROR.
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
        // A final copy, so the worker Runnable can use the text.
        final String text = json;
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                boolean saved = false;
                // Without text (serialising failed) or a file name, the write is skipped and saved
                // stays false.
                if (text != null && fileName != null)
                {
                    // FileOutputStream replaces earlier content; try-with-resources closes the
                    // stream on both success and failure.
                    try (OutputStream out = new FileOutputStream(cacheFile(fileName)))
                    {
                        out.write(text.getBytes(StandardCharsets.UTF_8));
                        saved = true;
                    }
                    catch (Exception e)
                    {
                        // Reported as ERROR below.
                    }
                }
                finish("com.renvoria.rosommotaharika.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"), fileName, null, startId);
            }
        });
        return START_NOT_STICKY;
    }
}
