/*
 * A plain mutable record of one cached url, whose public fields AudioCacheMap writes directly. A
 * new item has an empty path, status NONE, zero percent and progress, and is not available.
 */
package com.renvoria.rosommotaharika;

/**
 * One entry of the audio cache: where an url's file lives and how far its download is.
 */
public class CacheItem
{
    public String url;
    public String filePath = "";
    public CacheStatus status = CacheStatus.NONE;
    public int percent;
    public int progress;
    public boolean available;

    public CacheItem(String url)
    {
        this.url = url;
    }

    /**
     * What the store answers for an url it does not hold.
     */
    public static CacheItem empty()
    {
        return new CacheItem("");
    }
}
