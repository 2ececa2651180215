package com.renvoria.rosommotaharika;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheSaver results for the save in progress. On SAVED, CANCELLED and ERROR alike,
 * the file waiting in pendingFileName is loaded next, so a switch started by play goes ahead even
 * when the save fails.
 */
public class AudioCacheService$AudioCacheSaverReceiver
    extends BroadcastReceiver
{
    final AudioCacheService service;
    
    
    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service)
    {
        super();
        this.service = service;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.renvoria.rosommotaharika.AudioCacheSaver.broadcast.SAVED".equals(action))
        {
            String fileName = intent.getStringExtra("com.renvoria.rosommotaharika.extra.FILENAME");
            if (fileName != null && fileName.equals(service.savingFileName))
            {
                service.broadcastSaved(fileName);
                service.saving = false;
                service.savingFileName = "";
                if (service.pendingFileName != null && service.pendingFileName.length() > 0)
                {
                    // pendingFileName is cleared here as well, because loadCache returns early
                    // without clearing it when the store is null or that file is already loading.
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        }
        else if ("com.renvoria.rosommotaharika.AudioCacheSaver.broadcast.CANCELLED".equals(action))
        {
            String fileName = intent.getStringExtra("com.renvoria.rosommotaharika.extra.FILENAME");
            if (fileName != null && fileName.equals(service.savingFileName))
            {
                service.broadcastCancelled(fileName);
                service.saving = false;
                service.savingFileName = "";
                if (service.pendingFileName != null && service.pendingFileName.length() > 0)
                {
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        }
        else if ("com.renvoria.rosommotaharika.AudioCacheSaver.broadcast.ERROR".equals(action))
        {
            String fileName = intent.getStringExtra("com.renvoria.rosommotaharika.extra.FILENAME");
            if (fileName != null && fileName.equals(service.savingFileName))
            {
                service.broadcastError();
                service.saving = false;
                service.savingFileName = "";
                if (service.pendingFileName != null && service.pendingFileName.length() > 0)
                {
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        }
    }
}
