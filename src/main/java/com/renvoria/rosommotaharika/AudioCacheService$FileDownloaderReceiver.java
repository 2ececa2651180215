package com.renvoria.rosommotaharika;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps FileDownloader broadcasts onto item statuses. Broadcasts for urls the store does not track
 * are ignored.
 */
public class AudioCacheService$FileDownloaderReceiver
    extends BroadcastReceiver
{
    final AudioCacheService service;
    
    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service)
    {
        super();
        this.service = service;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        
        if ("com.renvoria.rosommotaharika.FileDownloader.broadcast.DOWNLOADING".equals(action))
        {
            String url = intent.getStringExtra("com.renvoria.rosommotaharika.extra.FROM_URI");
            // cacheStore is read without a null check. The receivers are unregistered in onDestroy
            // before cacheStore is set to null.
            if (url != null && url.length() > 0 && service.cacheStore.isTracked(url))
            {
                String destination = intent.getStringExtra("com.renvoria.rosommotaharika.extra.TO_PATH");
                service.cacheStore.setItemStatus(url, CacheStatus.DOWNLOADING);
                service.broadcastDownloading(url, destination);
            }
        }
        // This is a plain if rather than else if. An action can match only one of the two
        // branches, so the chain behaves the same either way.
        if ("com.renvoria.rosommotaharika.FileDownloader.broadcast.DOWNLOADED".equals(action))
        {
            String url = intent.getStringExtra("com.renvoria.rosommotaharika.extra.FROM_URI");
            if (url != null && url.length() > 0 && service.cacheStore.isTracked(url))
            {
                String destination = intent.getStringExtra("com.renvoria.rosommotaharika.extra.TO_PATH");
                // Only a DOWNLOADED result marks the file as present. CANCELLED and ERROR change
                // only the status.
                service.cacheStore.setItemAvailable(url, true);
                service.cacheStore.setItemStatus(url, CacheStatus.DOWNLOADED);
                boolean autoPlay = intent.getBooleanExtra("com.renvoria.rosommotaharika.extra.AUTOPLAY", false);
                service.broadcastDownloaded(url, destination, autoPlay);
            }
        }
        else if ("com.renvoria.rosommotaharika.FileDownloader.broadcast.CANCELLED".equals(action))
        {
            String url = intent.getStringExtra("com.renvoria.rosommotaharika.extra.FROM_URI");
            // A cancelled download sends no broadcast of its own; only the item status changes.
            if (url != null && url.length() > 0 && service.cacheStore.isTracked(url))
                service.cacheStore.setItemStatus(url, CacheStatus.CANCELLED);
        }
        else if ("com.renvoria.rosommotaharika.FileDownloader.broadcast.ERROR".equals(action))
        {
            String url = intent.getStringExtra("com.renvoria.rosommotaharika.extra.FROM_URI");
            if (url != null && url.length() > 0 && service.cacheStore.isTracked(url))
            {
                service.cacheStore.setItemStatus(url, CacheStatus.ERROR);
                String errorMessage = intent.getStringExtra("com.renvoria.rosommotaharika.extra.ERROR_MESSAGE");
                // A missing or empty message falls back to the error broadcast with an empty FILE
                // extra.
                if (errorMessage != null && errorMessage.length() > 0)
                    service.broadcastFileError(errorMessage);
                else
                    service.broadcastError();
            }
        }
    }
}
