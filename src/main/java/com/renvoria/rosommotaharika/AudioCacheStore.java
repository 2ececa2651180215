/*
 * Declares the per-url reads and writes of the audio cache. AudioCacheMap implements it; setters
 * track unknown urls, and only real status changes are passed to the one listener set with
 * setListener.
 */
package com.renvoria.rosommotaharika;

/**
 * The audio cache: one CacheItem per url. A setter on an url that is not held yet starts
 * tracking it.
 */
public interface AudioCacheStore
{
    CacheItem getItem(String url);

    String getCacheDirectory();

    boolean isTracked(String url);

    boolean isDownloaded(String url);

    CacheStatus getStatus(String url);

    String getFilePath(String url);

    String getDisplayName(String url);

    String createFilePath(String url);

    void setListener(CacheListener listener);

    void setItemPercent(String url, int percent);

    void setItemProgress(String url, int progress, CacheStatus status);

    void setItemStatus(String url, CacheStatus status);

    void setItemPath(String url, String filePath);

    void setItemAvailable(String url, boolean isAvailable);
}
