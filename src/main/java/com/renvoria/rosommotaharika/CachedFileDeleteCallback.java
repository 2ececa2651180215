/*
 * Carries one item's url and path from deleteItem into DeleteFileTask. On the main thread it turns
 * the task's boolean into store updates and a DELETED or ERROR broadcast.
 */
package com.renvoria.rosommotaharika;

/**
 * Tells the service how the DeleteFileTask that deleteItem started for one item ended.
 */
public class CachedFileDeleteCallback
{
    private final AudioCacheService service;
    private final String url;
    private final String filePath;

    public CachedFileDeleteCallback(AudioCacheService service, String url, String filePath)
    {
        this.service = service;
        this.url = url;
        this.filePath = filePath;
    }

    /**
     * A deleted file leaves the item unavailable and READY, as deleteItem does for a file that
     * has gone; a failure leaves the item as it was.
     */
    public void onDeleteFinished(boolean deleted)
    {
        if (deleted)
        {
            service.setItemAvailable(url, false);
            service.setItemStatus(url, CacheStatus.READY);
            service.broadcastDeleted(url, filePath);
        }
        else
            service.broadcastErrorMessage(filePath, "Unable to delete file " + filePath);
    }
}
