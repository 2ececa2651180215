/*
 * Binder that holds a direct reference to the service, so it serves clients in the same process,
 * as in the test's cast of onBind's result.
 */
package com.renvoria.rosommotaharika;

import android.os.Binder;

/**
 * What AudioCacheService.onBind returns: it gives a bound client the service itself.
 */
public class ServiceBinder
    extends Binder
{
    private final AudioCacheService service;

    public ServiceBinder(AudioCacheService service)
    {
        this.service = service;
    }

    public AudioCacheService getService()
    {
        return service;
    }
}
