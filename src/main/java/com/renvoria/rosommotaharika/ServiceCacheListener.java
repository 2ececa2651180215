/*
 * The CacheListener the service attaches to its store. Each status change first goes out as a
 * broadcast, then to service.listener as read at that moment. That field may be null, and a later
 * setListener takes effect at once.
 */
package com.renvoria.rosommotaharika;

/**
 * Broadcasts each status change of the service's store and hands it on to the listener that a
 * bound client set with AudioCacheService.setListener.
 */
public class ServiceCacheListener
    implements CacheListener
{
    final AudioCacheService service;

    public ServiceCacheListener(AudioCacheService service)
    {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String url, CacheStatus status)
    {
        service.broadcastStatusChange(url, status);
        if (service.listener != null)
            service.listener.onStatusChanged(url, status);
    }
}
