/*
 * AsyncTask that deletes on its background thread and reports through onPostExecute on the main
 * thread, where the callback can safely change the store.
 */
package com.renvoria.rosommotaharika;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files given to execute off the main thread, then tells the callback on the main
 * thread whether every one of them went.
 */
public class DeleteFileTask
    extends AsyncTask<String, Void, Boolean>
{
    private final CachedFileDeleteCallback callback;

    public DeleteFileTask(CachedFileDeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... filePaths)
    {
        // Starts true, so an empty path list counts as success. The non-short-circuit &= keeps
        // deleting the rest after one failure.
        boolean deleted = true;
        for (String filePath : filePaths)
            deleted &= new File(filePath).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        callback.onDeleteFinished(deleted);
    }
}
