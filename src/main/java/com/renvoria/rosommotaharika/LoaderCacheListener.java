/*
 * Builds the ServiceCacheListener for the service that owns the given loader receiver, so a loaded
 * map reports to the same broadcasts and client listener as the map it replaces.
 */
package com.renvoria.rosommotaharika;

/**
 * The listener that the loader receiver attaches to a freshly loaded map. It tells the same
 * service as ServiceCacheListener.
 */
public class LoaderCacheListener
    extends ServiceCacheListener
{
    public LoaderCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver)
    {
        super(receiver.service);
    }
}
