/*
 * Item states, from NONE (the default of a new CacheItem) onward. They are saved and parcelled by
 * name, so renaming a constant breaks stored maps.
 */
package com.renvoria.rosommotaharika;

/**
 * State of one cache item. The name travels in the STATUS extra of a STATUS_CHANGE broadcast.
 */
public enum CacheStatus
{
    NONE,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    READY,
    CANCELLED,
    ERROR
}
