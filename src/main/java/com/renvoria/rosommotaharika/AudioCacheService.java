/*
 * Runs an Android service that holds a per-URL audio cache table. Lookups and updates on the table
 * are forwarded to cacheStore. The service drives three helper services by intent: FileDownloader
 * fetches files, AudioCacheLoader reads a table from a file and AudioCacheSaver writes one. Their
 * results come back as broadcasts to the three nested receivers registered in onCreate, which
 * update the table and the in-flight flags and rebroadcast AudioCache events to the rest of the
 * app. Switching tables through play is ordered: the current table is saved first, and the pending
 * file is loaded only when the save result arrives.
 */
package com.renvoria.rosommotaharika;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService
    extends Service
    implements AudioCacheStore
{
    private final Handler handler = new Handler();
    
    /**
     * True while a load request is outstanding. It is set together with loadingFileName in
     * loadCache and cleared by the loader receiver on any matching result, or by onCreate and
     * onDestroy.
     */
    boolean loading;
    /**
     * Name of the file being loaded, or empty. loadCache skips a repeat request for the same name,
     * and the loader receiver ignores results for any other name, so stale broadcasts are dropped.
     */
    String loadingFileName;
    /**
     * Each receiver field doubles as the guard against double registration: it is filled once in
     * onCreate and nulled after unregistering in onDestroy.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File whose table is currently in cacheStore. Empty means nothing has been loaded yet; play
     * then loads directly instead of saving first, and the final save in onDestroy returns early.
     */
    String loadedFileName = "";
    /**
     * Backing table for every AudioCacheStore method. The loader receiver replaces it wholesale
     * and onDestroy sets it to null, which is why each forwarder tests it for null.
     */
    AudioCacheStore cacheStore = new AudioCacheMap();
    /**
     * saving and savingFileName mirror the loading pair, for AudioCacheSaver requests.
     */
    boolean saving;
    String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * File that play wants next while the current table is still being saved. The saver receiver
     * loads it once that save ends, whatever its outcome.
     */
    String pendingFileName = "";
    
    
    
    /**
     * Each AudioCacheStore method below forwards to cacheStore. Once cacheStore is null, the
     * getters return empty strings, false, CacheItem.empty() or CacheStatus.NONE, and the setters
     * do nothing.
     */
    @Override
    public final CacheItem getItem(String url)
    {
        return cacheStore != null ? cacheStore.getItem(url) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory()
    {
        return cacheStore != null ? cacheStore.getCacheDirectory() : "";
    }

    @Override
    public final boolean isTracked(String url)
    {
        return cacheStore != null ? cacheStore.isTracked(url) : false;
    }

    @Override
    public final boolean isDownloaded(String url)
    {
        return cacheStore != null ? cacheStore.isDownloaded(url) : false;
    }

    @Override
    public final CacheStatus getStatus(String url)
    {
        return cacheStore != null ? cacheStore.getStatus(url) : CacheStatus.NONE;
    }

    @Override
    public final String getFilePath(String url)
    {
        return cacheStore != null ? cacheStore.getFilePath(url) : "";
    }

    @Override
    public final String getDisplayName(String url)
    {
        return cacheStore != null ? cacheStore.getDisplayName(url) : "";
    }

    @Override
    public final String createFilePath(String url)
    {
        return cacheStore != null ? cacheStore.createFilePath(url) : "";
    }
    
    /**
     * Kept on the service itself; setListener stores it here and does not pass it on to
     * cacheStore.
     */
    CacheListener listener;
    @Override
    public final void setListener(CacheListener listener)
    {
        this.listener = listener;
    }

    @Override
    public final void setItemPercent(String url, int percent)
    {
        if (cacheStore != null)
            cacheStore.setItemPercent(url, percent);
    }

    @Override
    public final void setItemProgress(String url, int progress, CacheStatus status)
    {
        if (cacheStore != null)
            cacheStore.setItemProgress(url, progress, status);
    }

    @Override
    public final void setItemStatus(String url, CacheStatus status)
    {
        if (cacheStore != null)
            cacheStore.setItemStatus(url, status);
    }

    @Override
    public final void setItemPath(String url, String filePath)
    {
        if (cacheStore != null)
            cacheStore.setItemPath(url, filePath);
    }

    @Override
    public final void setItemAvailable(String url, boolean isAvailable)
    {
        if (cacheStore != null)
            cacheStore.setItemAvailable(url, isAvailable);
    }
    
    public AudioCacheService()
    {
        super();
    }
    
    /**
     * Returns true when the file was reported as already cached or a download was handed to
     * FileDownloader. Returns false on a null or empty URL, a missing store, or no network.
     */
    public final boolean startDownload(String url, boolean overWrite, boolean autoPlay)
    {
        if (cacheStore == null || url == null || url.length() == 0)
            return false;

        // An already downloaded file is reported instead of being fetched again
        if (!overWrite && cacheStore.isDownloaded(url))
        {
            String filePath = cacheStore.getFilePath(url);
            File file = new File(filePath);
            // Only a file that still exists counts as a hit. Example: with overWrite false and an
            // item marked downloaded whose file was removed from disk, this test fails and the
            // call falls through to a fresh download.
            if (file.exists())
            {
                cacheStore.setItemStatus(url, CacheStatus.READY);
                Intent intent = new Intent();
                intent.setAction("com.renvoria.rosommotaharika.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.renvoria.rosommotaharika.extra.FROM_URI", url);
                intent.putExtra("com.renvoria.rosommotaharika.extra.TO_PATH", filePath);
                intent.putExtra("com.renvoria.rosommotaharika.extra.AUTOPLAY", autoPlay);
                sendBroadcast(intent);
                return true;
            }
        }

        if (NetworkUtil.isNetworkAvailable())
        {
            // The item is QUEUED before the helper starts; FileDownloaderReceiver moves it to
            // DOWNLOADING once the downloader reports progress.
            cacheStore.setItemStatus(url, CacheStatus.QUEUED);
            String directory = cacheStore.getCacheDirectory();
            File destDir = new File(directory);
            // The mkdirs result is not checked, so a directory that cannot be created only shows
            // up later, through the downloader's own result.
            destDir.mkdirs();
            // The new path is stored on the item before the intent is built, so the TO_PATH read
            // back through getFilePath is the path just created.
            String filePath = cacheStore.createFilePath(url);
            cacheStore.setItemPath(url, filePath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.renvoria.rosommotaharika.extra.FROM_URI", url);
            intent.putExtra("com.renvoria.rosommotaharika.extra.TO_PATH", cacheStore.getFilePath(url));
            intent.putExtra("com.renvoria.rosommotaharika.extra.ACCEPT_HEADER", "audio/*");
            // The autoplay flag travels through the downloader and back in its DOWNLOADED
            // broadcast, where the receiver reads it again.
            intent.putExtra("com.renvoria.rosommotaharika.extra.AUTOPLAY", autoPlay);
            intent.putExtra("com.renvoria.rosommotaharika.extra.OVERWRITE", false);
            ArrayList<String> items = new ArrayList<String>();
            items.add("text/html");
            intent.putStringArrayListExtra("com.renvoria.rosommotaharika.extra.UNACCEPTABLE_MIME_TYPES", items);
            startService(intent);
            return true;
        }
        return false;
    }

    /**
     * Only an item in DOWNLOADING state gets a CANCEL intent to FileDownloader; QUEUED and all
     * other states are left alone. No status changes here: CANCELLED is set by the receiver when
     * the downloader reports back.
     */
    public final void cancelDownload(String url)
    {
        if (cacheStore != null && url != null && url.length() > 0)
        {
            CacheStatus status = cacheStore.getStatus(url);
            if (status != CacheStatus.QUEUED)
            {
                if (status == CacheStatus.DOWNLOADING)
                {
                    // The CANCEL action goes to FileDownloader itself, and FROM_URI tells it which
                    // transfer to stop.
                    Intent intent = new Intent("com.renvoria.rosommotaharika.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
                    intent.putExtra("com.renvoria.rosommotaharika.extra.FROM_URI", url);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns false for a bad URL, a missing store, no network, or an item not marked downloaded;
     * otherwise it returns true, even when the stored path is empty and nothing is done. The
     * result is not the outcome of the deletion itself.
     */
    public final boolean deleteItem(String url)
    {
        boolean success = cacheStore != null && url != null && url.length() > 0;
        if (success)
        {
            // Deletion also requires NetworkUtil to report a network.
            success = NetworkUtil.isNetworkAvailable();
            if (success)
            {
                if (cacheStore.isDownloaded(url))
                {
                    String filePath = cacheStore.getFilePath(url);
                    if (filePath != null && filePath.length() > 0)
                    {
                        File file = new File(filePath);
                        if (file.exists())
                        {
                            // An existing file is removed asynchronously. CachedFileDeleteCallback
                            // receives the service, URL and path so the table can be updated when
                            // the task finishes.
                            DeleteFileTask task = new DeleteFileTask(new CachedFileDeleteCallback(this, url, filePath));
                            task.execute(filePath);
                        }
                        else
                        {
                            // The file is already gone, so the table is brought in line directly
                            // without starting a task.
                            cacheStore.setItemAvailable(url, false);
                            cacheStore.setItemStatus(url, CacheStatus.READY);
                        }
                    }
                }
                else
                    success = false;
            }
        }
        return success;
    }

    /**
     * Sends an AudioCache ERROR broadcast with an empty FILE extra, for failures not tied to a
     * file. The two variants below use the same action but fill FILE, and ERROR_MESSAGE as well.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.renvoria.rosommotaharika.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvoria.rosommotaharika.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastFileError(String filePath)
    {
        Intent intent = new Intent();
        intent.setAction("com.renvoria.rosommotaharika.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvoria.rosommotaharika.extra.FILE", filePath);
        sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filePath, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.renvoria.rosommotaharika.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvoria.rosommotaharika.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.renvoria.rosommotaharika.extra.FILE", filePath);
        sendBroadcast(intent);
    }

    /**
     * broadcastLoaded, broadcastSaved and broadcastCancelled report table-file events by FILENAME;
     * the loader and saver receivers call them.
     */
    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.renvoria.rosommotaharika.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvoria.rosommotaharika.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.renvoria.rosommotaharika.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvoria.rosommotaharika.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.renvoria.rosommotaharika.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvoria.rosommotaharika.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Re-sends the downloader's progress start with the source URL and destination path;
     * FileDownloaderReceiver calls it.
     */
    final void broadcastDownloading(String url, String destination)
    {
        Intent downloading = new Intent();
        downloading.setAction("com.renvoria.rosommotaharika.AudioCache.broadcast.DOWNLOADING");
        downloading.addCategory(Intent.CATEGORY_DEFAULT);
        downloading.putExtra("com.renvoria.rosommotaharika.extra.FROM_URI", url);
        downloading.putExtra("com.renvoria.rosommotaharika.extra.TO_PATH", destination);
        sendBroadcast(downloading);
    }

    final void broadcastStatusChange(String fileName, CacheStatus status)
    {
        Intent intent = new Intent();
        intent.setAction("com.renvoria.rosommotaharika.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, so receivers must compare it against CacheStatus
        // names.
        intent.putExtra("com.renvoria.rosommotaharika.extra.STATUS", status.name());
        intent.putExtra("com.renvoria.rosommotaharika.extra.FILE", fileName);
        sendBroadcast(intent);
    }

    /**
     * Carries the autoplay flag so listeners can decide whether to start playback of the finished
     * file.
     */
    final void broadcastDownloaded(String url, String filePath, boolean autoPlay)
    {
        Intent success = new Intent();
        success.setAction("com.renvoria.rosommotaharika.AudioCache.broadcast.DOWNLOADED");
        success.addCategory(Intent.CATEGORY_DEFAULT);
        success.putExtra("com.renvoria.rosommotaharika.extra.FROM_URI", url);
        success.putExtra("com.renvoria.rosommotaharika.extra.TO_PATH", filePath);
        success.putExtra("com.renvoria.rosommotaharika.extra.AUTOPLAY", autoPlay);
        sendBroadcast(success);
    }

    final void broadcastDeleted(String url, String filePath)
    {
        Intent success = new Intent();
        success.setAction("com.renvoria.rosommotaharika.AudioCache.broadcast.DELETED");
        success.addCategory(Intent.CATEGORY_DEFAULT);
        success.putExtra("com.renvoria.rosommotaharika.extra.FROM_URI", url);
        success.putExtra("com.renvoria.rosommotaharika.extra.TO_PATH", filePath);
        sendBroadcast(success);
    }

    /**
     * Starts AudioCacheLoader unless a load of the same name is already in flight. A different
     * name overwrites loadingFileName, so the earlier load's result will then be ignored by the
     * receiver. Requires a non-empty path and a live store.
     */
    final void loadCache(String filePath)
    {
        if (filePath == null || filePath.length() == 0 || cacheStore == null)
            return;
        
        if (!filePath.equals(loadingFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.renvoria.rosommotaharika.extra.FILENAME", filePath);
            loading = true;
            loadingFileName = filePath;
            startService(intent);
            // Loading the pending file satisfies the pending request, so it is cleared here to
            // keep the saver receiver from loading it a second time.
            if (filePath.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    /**
     * Sends the whole table to AudioCacheSaver as a parcelable extra and skips a repeat request
     * for the name already being saved. The cast requires cacheStore to be an AudioCacheMap; any
     * other AudioCacheStore would throw ClassCastException here.
     */
    private void saveCache(String filePath)
    {
        if (filePath == null || filePath.length() == 0 || cacheStore == null)
            return;
        
        if (!filePath.equals(savingFileName))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.renvoria.rosommotaharika.extra.AUDIO_CACHE", (AudioCacheMap)cacheStore);
            intent.putExtra("com.renvoria.rosommotaharika.extra.FILENAME", filePath);
            saving = true;
            savingFileName = filePath;
            startService(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them had unbound.
        return true;
    }

    /**
     * Ensures a usable table with a ServiceCacheListener. It then registers each of the three
     * receivers at most once, guarded by its field, and resets the in-flight flags that the
     * receiver tracks.
     */
    @Override
    public void onCreate()
    {
        // EMPTY is compared by identity, so the shared empty instance is swapped for a new map
        // before the listener below is attached.
        if (cacheStore == null || cacheStore == AudioCacheMap.EMPTY)
            cacheStore = new AudioCacheMap();
        cacheStore.setListener(new ServiceCacheListener(this));
        
        if (downloaderReceiver == null)
        {
            IntentFilter downloadedFilter = new IntentFilter("com.renvoria.rosommotaharika.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction("com.renvoria.rosommotaharika.FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter.addAction("com.renvoria.rosommotaharika.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("com.renvoria.rosommotaharika.FileDownloader.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            registerAppReceiver(downloaderReceiver, downloadedFilter);
        }
        
        if (saverReceiver == null)
        {
            IntentFilter savedFilter = new IntentFilter("com.renvoria.rosommotaharika.AudioCacheSaver.broadcast.SAVED");
            savedFilter.addAction("com.renvoria.rosommotaharika.AudioCacheSaver.broadcast.CANCELLED");
            savedFilter.addAction("com.renvoria.rosommotaharika.AudioCacheSaver.broadcast.ERROR");
            savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            registerAppReceiver(saverReceiver, savedFilter);
            saving = false;
            savingFileName = "";
        }
        
        if (loaderReceiver == null)
        {
            IntentFilter loadedFilter = new IntentFilter("com.renvoria.rosommotaharika.AudioCacheLoader.broadcast.LOADED");
            loadedFilter.addAction("com.renvoria.rosommotaharika.AudioCacheLoader.broadcast.CANCELLED");
            loadedFilter.addAction("com.renvoria.rosommotaharika.AudioCacheLoader.broadcast.ERROR");
            loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            registerAppReceiver(loaderReceiver, loadedFilter);
            loading = false;
            loadingFileName = "";
        }
    }

    /**
     * From API 33 the receiver is registered as not exported, so only broadcasts from this app
     * reach it; older releases use the two-argument form, which has no such flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Receivers are unregistered and the flags cleared first, so the final save of loadedFileName
     * is not blocked by an old savingFileName. Its SAVED result is not handled, because the saver
     * receiver is already gone. The store is then detached from its listener and dropped.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        saveCache(loadedFileName);
        if (cacheStore != null)
            cacheStore.setListener(null);
        cacheStore = null;
    }
    
    /**
     * Dispatches on the intent action. START and SET_ITEM only ensure the service is created.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless
     * start intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The action is dereferenced directly, so every start intent must carry one.
        String action = intent.getAction();
        if (action.equals("com.renvoria.rosommotaharika.AudioCache.action.START"))
        {
            // nothing to do
        }
        else if (action.equals("com.renvoria.rosommotaharika.AudioCache.action.SAVE_CACHE"))
        {
            String filePath = intent.getStringExtra("com.renvoria.rosommotaharika.extra.FILENAME");
            // SAVE_CACHE and LOAD_CACHE fall back to the same default file name when FILENAME is
            // missing or empty, so a save and a later load without a name pair up.
            if (filePath == null || filePath.length() == 0)
                filePath = "com.renvoria.rosommotaharika_cache.dat";
            saveCache(filePath);
        }
        else if (action.equals("com.renvoria.rosommotaharika.AudioCache.action.LOAD_CACHE"))
        {
            String filePath = intent.getStringExtra("com.renvoria.rosommotaharika.extra.FILENAME");
            if (filePath == null || filePath.length() == 0)
                filePath = "com.renvoria.rosommotaharika_cache.dat";
            loadCache(filePath);
        }
        else if (action.equals("com.renvoria.rosommotaharika.AudioCache.action.SET_ITEM"))
        {
            // nothing to do
        }
        else if (action.equals("com.renvoria.rosommotaharika.AudioCache.action.DOWNLOAD"))
        {
            startDownload(
                intent.getStringExtra("com.renvoria.rosommotaharika.extra.FROM_URI"),
                intent.getBooleanExtra("com.renvoria.rosommotaharika.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.renvoria.rosommotaharika.extra.AUTOPLAY", false));
        }
        else if (action.equals("com.renvoria.rosommotaharika.AudioCache.action.DELETE"))
        {
            deleteItem(intent.getStringExtra("com.renvoria.rosommotaharika.extra.FROM_URI"));
        }
        
        return START_NOT_STICKY;
    }

    // Switches to another cache file; the current one is saved first and the new one loaded afterwards
    public final void play(String filePath)
    {
        // Null or empty names are ignored.
        if (filePath == null || filePath.length() <= 0)
            return;
        
        // With nothing loaded there is no table to keep, so the file is loaded at once.
        if (loadedFileName == null || loadedFileName.length() == 0)
        {
            loadCache(filePath);
            return;
        }
        
        // Example: with a.dat loaded, play("b.dat") stores b.dat as pending and saves a.dat. When
        // the saver reports SAVED, CANCELLED or ERROR for a.dat, the saver receiver calls
        // loadCache("b.dat").
        if (!filePath.equals(loadedFileName))
        {
            pendingFileName = filePath;
            saveCache(loadedFileName);
            return;
        }
        
        // The same file is already loaded, so any switch requested earlier is abandoned and a save
        // still in progress will not be followed by a load.
        pendingFileName = "";
    }

    /**
     * Applies AudioCacheLoader results only when FILENAME equals the service's loadingFileName. On
     * LOADED it swaps in the parceled table and records it as loaded. Every matching outcome
     * clears the loading flags after its broadcast.
     */
    public static class AudioCacheLoaderReceiver
        extends BroadcastReceiver
    {
        final AudioCacheService service;
        
        public AudioCacheLoaderReceiver(AudioCacheService service)
        {
            super();
            this.service = service;
        }
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.renvoria.rosommotaharika.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.renvoria.rosommotaharika.extra.FILENAME");
                if (fileName != null && fileName.equals(service.loadingFileName))
                {
                    service.loadedFileName = fileName;
                    // Replaces the table object outright. The forwarders, saveCache and the
                    // downloader receiver all work on this new instance from here on.
                    service.cacheStore = (AudioCacheMap)intent.getParcelableExtra("com.renvoria.rosommotaharika.extra.AUDIO_CACHE");
                    
                    if (fileName.equals(service.pendingFileName))
                        service.pendingFileName = "";
                    
                    // The new table gets a LoaderCacheListener built from this receiver, not the
                    // ServiceCacheListener attached in onCreate.
                    service.cacheStore.setListener(new LoaderCacheListener(this));
                    service.broadcastLoaded(fileName);
                    service.loading = false;
                    service.loadingFileName = "";
                }
            }
            else if ("com.renvoria.rosommotaharika.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.renvoria.rosommotaharika.extra.FILENAME");
                if (fileName != null && fileName.equals(service.loadingFileName))
                {
                    service.broadcastCancelled(fileName);
                    service.loading = false;
                    service.loadingFileName = "";
                }
            }
            else if ("com.renvoria.rosommotaharika.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.renvoria.rosommotaharika.extra.FILENAME");
                if (fileName != null && fileName.equals(service.loadingFileName))
                {
                    service.broadcastError();
                    service.loading = false;
                    service.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the file named in savingFileName. Each of SAVED,
     * CANCELLED and ERROR clears the saving flags and then loads pendingFileName if play queued
     * one, so a switch goes ahead even when the save failed.
     */
    public static class AudioCacheSaverReceiver
        extends BroadcastReceiver
    {
        final AudioCacheService service;
        
        
        public AudioCacheSaverReceiver(AudioCacheService service)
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
                        // loadCache already clears pendingFileName when it matches. The explicit
                        // reset after it also covers loadCache returning early, for example on a
                        // null store.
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

    /**
     * Maps FileDownloader broadcasts onto item statuses and ignores URLs the table does not track.
     * DOWNLOADING and DOWNLOADED are re-sent as AudioCache broadcasts; CANCELLED only updates the
     * status.
     */
    public static class FileDownloaderReceiver
        extends BroadcastReceiver
    {
        final AudioCacheService service;
        
        public FileDownloaderReceiver(AudioCacheService service)
        {
            super();
            this.service = service;
        }
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.renvoria.rosommotaharika.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String url = intent.getStringExtra("com.renvoria.rosommotaharika.extra.FROM_URI");
                // cacheStore is used without a null check. This depends on onDestroy unregistering
                // this receiver before it nulls the store.
                if (url != null && url.length() > 0 && service.cacheStore.isTracked(url))
                {
                    String destination = intent.getStringExtra("com.renvoria.rosommotaharika.extra.TO_PATH");
                    service.cacheStore.setItemStatus(url, CacheStatus.DOWNLOADING);
                    service.broadcastDownloading(url, destination);
                }
            }
            else if ("com.renvoria.rosommotaharika.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String url = intent.getStringExtra("com.renvoria.rosommotaharika.extra.FROM_URI");
                if (url != null && url.length() > 0 && service.cacheStore.isTracked(url))
                {
                    String destination = intent.getStringExtra("com.renvoria.rosommotaharika.extra.TO_PATH");
                    // The item becomes available and DOWNLOADED before the rebroadcast, so getters
                    // called from a listener of DOWNLOADED already see the final state.
                    service.cacheStore.setItemAvailable(url, true);
                    service.cacheStore.setItemStatus(url, CacheStatus.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra("com.renvoria.rosommotaharika.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(url, destination, autoPlay);
                }
            }
            else if ("com.renvoria.rosommotaharika.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String url = intent.getStringExtra("com.renvoria.rosommotaharika.extra.FROM_URI");
                if (url != null && url.length() > 0 && service.cacheStore.isTracked(url))
                    service.cacheStore.setItemStatus(url, CacheStatus.CANCELLED);
            }
            else if ("com.renvoria.rosommotaharika.FileDownloader.broadcast.ERROR".equals(action))
            {
                String url = intent.getStringExtra("com.renvoria.rosommotaharika.extra.FROM_URI");
                if (url != null && url.length() > 0 && service.cacheStore.isTracked(url))
                {
                    // The status becomes ERROR. A non-empty ERROR_MESSAGE is passed on through
                    // broadcastFileError; otherwise the generic broadcastError is sent.
                    service.cacheStore.setItemStatus(url, CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.renvoria.rosommotaharika.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        service.broadcastFileError(errorMessage);
                    else
                        service.broadcastError();
                }
            }
        }
    }
}
