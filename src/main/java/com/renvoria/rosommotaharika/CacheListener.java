/*
 * Callback that AudioCacheMap calls from changeStatus, only when an item's status actually
 * changes.
 */
package com.renvoria.rosommotaharika;

/**
 * Told by an AudioCacheStore whenever an item's status changes.
 */
public interface CacheListener
{
    void onStatusChanged(String url, CacheStatus status);
}
