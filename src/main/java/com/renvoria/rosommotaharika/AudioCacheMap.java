/*
 * Keeps the audio cache in memory as an insertion-ordered map from url to CacheItem and moves it
 * in two forms: toJson and fromJson for the file that AudioCacheSaver and AudioCacheLoader use,
 * and writeToParcel and CREATOR for intent extras. Readers answer an untracked url with
 * CacheItem.empty(), while every setter goes through track, which creates the item on first use.
 * Every status change passes through changeStatus, which tells the listener only when the value
 * really differs. The listener is written neither to JSON nor to the parcel, so a copy starts
 * without one.
 */
package com.renvoria.rosommotaharika;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The AudioCacheStore that the service keeps: url to CacheItem, with the directory that the
 * files are downloaded into. It travels between the services as a Parcelable and is kept on disk
 * as JSON. The listener stays with the instance.
 */
public class AudioCacheMap
    implements AudioCacheStore, Parcelable
{
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps first-tracked order, so JSON and parcel list items in that order and a
     * round trip keeps it.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private String cacheDirectory;
    private CacheListener listener;

    public AudioCacheMap()
    {
        // The default directory is this app's folder under external storage, ending in
        // "Android/data/com.renvoria.rosommotaharika/files".
        this(new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.renvoria.rosommotaharika/files").getPath());
    }

    /**
     * Private, so only fromJson and CREATOR set a directory other than the default.
     */
    private AudioCacheMap(String cacheDirectory)
    {
        this.cacheDirectory = cacheDirectory;
    }

    @Override
    public CacheItem getItem(String url)
    {
        CacheItem item = items.get(url);
        // An untracked url gets a new empty item on each call, so writing to it never changes the
        // map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory()
    {
        return cacheDirectory;
    }

    @Override
    public boolean isTracked(String url)
    {
        return items.containsKey(url);
    }

    @Override
    public boolean isDownloaded(String url)
    {
        return getItem(url).available;
    }

    @Override
    public CacheStatus getStatus(String url)
    {
        return getItem(url).status;
    }

    @Override
    public String getFilePath(String url)
    {
        return getItem(url).filePath;
    }

    @Override
    public String getDisplayName(String url)
    {
        String filePath = getFilePath(url);
        // An item with no path (the default "") gives ""; otherwise only the last name is
        // returned, e.g. "/cache/a.mp3" gives "a.mp3".
        return filePath.length() > 0 ? new File(filePath).getName() : "";
    }

    /**
     * A path in the cache directory named after the url's last segment. When a file or another
     * item already has that name, a number is added before the extension until the name is free.
     */
    @Override
    public String createFilePath(String url)
    {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = "audio";
        // dot > 0 treats a name that only starts with a dot, such as ".mp3", as having no
        // extension, so its variants are ".mp3-1", ".mp3-2".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(cacheDirectory, name);
        // Worked case: if "a.mp3" exists on disk and another url holds "a-1.mp3", the loop tries
        // a.mp3, then a-1.mp3, and returns a-2.mp3. Nothing is created or stored here; a name
        // counts as taken by the map only once setItemPath records it.
        for (int i = 1; file.exists() || isPathTaken(url, file.getPath()); i++)
            file = new File(cacheDirectory, base + "-" + i + extension);
        return file.getPath();
    }

    private boolean isPathTaken(String url, String filePath)
    {
        for (CacheItem item : items.values())
        {
            // The asking url's own item is skipped, so its recorded path is free for it again,
            // although an existing file at that path still counts as taken.
            if (!item.url.equals(url) && item.filePath.equals(filePath))
                return true;
        }
        return false;
    }

    @Override
    public void setListener(CacheListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void setItemPercent(String url, int percent)
    {
        // Percent, path and availability change silently; only a status change reaches the
        // listener.
        track(url).percent = percent;
    }

    @Override
    public void setItemProgress(String url, int progress, CacheStatus status)
    {
        CacheItem item = track(url);
        item.progress = progress;
        changeStatus(item, status);
    }

    @Override
    public void setItemStatus(String url, CacheStatus status)
    {
        changeStatus(track(url), status);
    }

    @Override
    public void setItemPath(String url, String filePath)
    {
        track(url).filePath = filePath;
    }

    @Override
    public void setItemAvailable(String url, boolean isAvailable)
    {
        track(url).available = isAvailable;
    }

    private CacheItem track(String url)
    {
        CacheItem item = items.get(url);
        if (item == null)
        {
            item = new CacheItem(url);
            items.put(url, item);
        }
        return item;
    }

    private void changeStatus(CacheItem item, CacheStatus status)
    {
        // A repeated status is ignored, so setting QUEUED twice reports once; with no listener
        // set, the change is only stored.
        if (item.status != status)
        {
            item.status = status;
            if (listener != null)
                listener.onStatusChanged(item.url, status);
        }
    }

    public String toJson()
        throws JSONException
    {
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values())
        {
            array.put(new JSONObject()
                .put("url", item.url)
                .put("filePath", item.filePath)
                .put("status", item.status.name())
                .put("percent", item.percent)
                .put("progress", item.progress)
                .put("available", item.available));
        }
        // The shape is {"cacheDirectory":...,
        // "items":[{"url","filePath","status","percent","progress","available"}, ...]}, with
        // status kept as its enum name.
        return new JSONObject().put("cacheDirectory", cacheDirectory).put("items", array).toString();
    }

    public static AudioCacheMap fromJson(String json)
        throws JSONException
    {
        JSONObject object = new JSONObject(json);
        // Every key is required. A missing key throws JSONException, and an unknown status name
        // makes valueOf throw IllegalArgumentException; the loader catches both as ERROR.
        AudioCacheMap map = new AudioCacheMap(object.getString("cacheDirectory"));
        JSONArray array = object.getJSONArray("items");
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject entry = array.getJSONObject(i);
            // Going through track means an url listed twice keeps the values of its last entry.
            CacheItem item = map.track(entry.getString("url"));
            item.filePath = entry.getString("filePath");
            item.status = CacheStatus.valueOf(entry.getString("status"));
            item.percent = entry.getInt("percent");
            item.progress = entry.getInt("progress");
            item.available = entry.getBoolean("available");
        }
        return map;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // A Parcel has no keys, so this write order must match createFromParcel field for field.
        dest.writeString(cacheDirectory);
        dest.writeInt(items.size());
        for (CacheItem item : items.values())
        {
            dest.writeString(item.url);
            dest.writeString(item.filePath);
            dest.writeString(item.status.name());
            dest.writeInt(item.percent);
            dest.writeInt(item.progress);
            // The boolean goes as 1 or 0 and is read back as != 0.
            dest.writeInt(item.available ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel source)
        {
            AudioCacheMap map = new AudioCacheMap(source.readString());
            // The item count is written right after the directory and drives how many items are
            // read.
            for (int count = source.readInt(); count > 0; count--)
            {
                CacheItem item = map.track(source.readString());
                item.filePath = source.readString();
                item.status = CacheStatus.valueOf(source.readString());
                item.percent = source.readInt();
                item.progress = source.readInt();
                item.available = source.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
