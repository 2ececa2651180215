package com.renvoria.rosommotaharika;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheLoader results. Only a broadcast whose FILENAME equals the load in progress is
 * acted on, so results of superseded requests are dropped.
 */
public class AudioCacheService$AudioCacheLoaderReceiver
    extends BroadcastReceiver
{
    final AudioCacheService service;
    
    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service)
    {
        super();
        this.service = service;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.renvoria.rosommotaharika.AudioCacheLoader.broadcast.LOADED".equals(action))
        {
            String fileName = intent.getStringExtra("com.renvoria.rosommotaharika.extra.FILENAME");
            if (fileName != null && fileName.equals(service.loadingFileName))
            {
                service.loadedFileName = fileName;
                // The loaded map replaces the current store entirely. The extra must hold an
                // AudioCacheMap or the cast throws.
                service.cacheStore = (AudioCacheMap)intent.getParcelableExtra("com.renvoria.rosommotaharika.extra.AUDIO_CACHE");
                
                if (fileName.equals(service.pendingFileName))
                    service.pendingFileName = "";
                
                // The listener is attached to the new map.
                service.cacheStore.setListener(new LoaderCacheListener(this));
                service.broadcastLoaded(fileName);
                service.loading = false;
                service.loadingFileName = "";
            }
        }
        else if ("com.renvoria.rosommotaharika.AudioCacheLoader.broadcast.CANCELLED".equals(action))
        {
            String fileName = intent.getStringExtra("com.renvoria.rosommotaharika.extra.FILENAME");
            // CANCELLED and ERROR leave the current store and loadedFileName unchanged.
            if (fileName != null && fileName.equals(service.loadingFileName))
            {
                service.broadcastCancelled(fileName);
                service.loading = false;
                service.loadingFileName = "";
            }
        }
        else if ("com.renvoria.rosommotaharika.AudioCacheLoader.broadcast.ERROR".equals(action))
        {
            String fileName = intent.getStringExtra("com.renvoria.rosommotaharika.extra.FILENAME");
            if (fileName != null && fileName.equals(service.loadingFileName))
            {
                service.broadcastError();
                service.loading = false;
                service.loadingFileName = "";
            }
        }
    }
}
