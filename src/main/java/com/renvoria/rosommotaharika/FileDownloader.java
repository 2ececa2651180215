/*
 * Runs downloads as a started service. onStartCommand either cancels the Download registered for
 * FROM_URI or, for a new non-empty url, registers a Download and starts its thread. Each Download
 * checks the HTTP status and content type, broadcasts DOWNLOADING, streams the body to a ".part"
 * file and renames it to TO_PATH. It then sends exactly one DOWNLOADED, CANCELLED or ERROR
 * broadcast. Broadcasts are posted to the main thread, where the downloads map is also changed,
 * and the service stops itself once that map is empty.
 */
package com.renvoria.rosommotaharika;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads FROM_URI to TO_PATH, each download on a thread of its own, and tells the outcome with
 * the FileDownloader broadcasts, which stay inside the app. The CANCEL action stops the running
 * download of its FROM_URI. The file is written next to TO_PATH and moved there only once whole.
 */
public class FileDownloader
    extends Service
{
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Running downloads by url, touched on the main thread only. */
    private final Map<String, Download> downloads = new HashMap<String, Download>();

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String url = intent.getStringExtra("com.renvoria.rosommotaharika.extra.FROM_URI");
        if ("com.renvoria.rosommotaharika.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            // A cancel for an url that is not running finds nothing and is ignored.
            Download download = downloads.get(url);
            if (download != null)
                download.cancel();
        }
        else if (url != null && url.length() > 0 && !downloads.containsKey(url))
        {
            // A second start for an url already running is ignored, so one url never has two
            // threads writing its .part file.
            Download download = new Download(intent);
            downloads.put(url, download);
            new Thread(download, "FileDownloader").start();
        }
        // Covers starts that registered nothing, such as an empty url or a cancel when nothing
        // runs, so the service doesn't linger.
        if (downloads.isEmpty())
            stopSelf();
        return START_NOT_STICKY;
    }

    private Intent broadcast(String name, String url)
    {
        // For example, name "DOWNLOADED" gives
        // "com.renvoria.rosommotaharika.FileDownloader.broadcast.DOWNLOADED".
        Intent intent = new Intent("com.renvoria.rosommotaharika.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra("com.renvoria.rosommotaharika.extra.FROM_URI", url);
        return intent;
    }

    /** The finished url, if any, is forgotten once its broadcast is out; the last one stops the service. */
    private void sendOnMainThread(final Intent intent, final String finishedUrl)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                sendBroadcast(intent);
                // A null finishedUrl marks an in-progress broadcast such as DOWNLOADING, which
                // leaves the download registered.
                if (finishedUrl != null)
                {
                    downloads.remove(finishedUrl);
                    if (downloads.isEmpty())
                        stopSelf();
                }
            }
        });
    }

    private class Download
        implements Runnable
    {
        final String url;
        final String toPath;
        final String accept;
        final boolean autoPlay;
        final boolean overWrite;
        final ArrayList<String> unacceptable;
        /**
         * volatile because cancel writes on the main thread while run reads on the download
         * thread.
         */
        volatile boolean cancelled;
        /**
         * Set by the download thread and read by cancel; it is null until openConnection returns.
         */
        volatile HttpURLConnection connection;

        Download(Intent intent)
        {
            url = intent.getStringExtra("com.renvoria.rosommotaharika.extra.FROM_URI");
            toPath = intent.getStringExtra("com.renvoria.rosommotaharika.extra.TO_PATH");
            accept = intent.getStringExtra("com.renvoria.rosommotaharika.extra.ACCEPT_HEADER");
            autoPlay = intent.getBooleanExtra("com.renvoria.rosommotaharika.extra.AUTOPLAY", false);
            overWrite = intent.getBooleanExtra("com.renvoria.rosommotaharika.extra.OVERWRITE", false);
            ArrayList<String> types = intent.getStringArrayListExtra("com.renvoria.rosommotaharika.extra.UNACCEPTABLE_MIME_TYPES");
            // Without the extra, no content type is rejected.
            unacceptable = types != null ? types : new ArrayList<String>();
        }

        /** Called on the main thread: closing the connection ends a blocked read at once. */
        void cancel()
        {
            cancelled = true;
            HttpURLConnection running = connection;
            // If cancel comes before the connection exists, the flag alone stops the read loop
            // before its first read, and the run still ends as CANCELLED.
            if (running != null)
                running.disconnect();
        }

        @Override
        public void run()
        {
            File file = new File(toPath);
            File part = new File(toPath + ".part");
            Intent result;
            try
            {
                // Without OVERWRITE, an existing target fails the download before any network use.
                if (!overWrite && file.exists())
                    throw new IOException("File already exists: " + toPath);
                connection = (HttpURLConnection)new URL(url).openConnection();
                if (accept != null)
                    connection.setRequestProperty("Accept", accept);
                // getResponseCode connects and waits for the status; e.g. a 404 fails with "HTTP
                // 404 for <url>".
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300)
                    throw new IOException("HTTP " + code + " for " + url);
                String type = connection.getContentType();
                // Only the media type before any ";" is compared, trimmed and lowercased, e.g.
                // "text/html; charset=utf-8" becomes "text/html", so list entries match only when
                // written in lowercase.
                if (type != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                    throw new IOException("Unacceptable content type " + type + " for " + url);
                // DOWNLOADING goes out only after both checks pass, with TO_PATH attached.
                Intent downloading = broadcast("DOWNLOADING", url);
                downloading.putExtra("com.renvoria.rosommotaharika.extra.TO_PATH", toPath);
                sendOnMainThread(downloading, null);
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
                {
                    byte[] buffer = new byte[8192];
                    // The flag is checked before each read, so a cancel stops the copy within one
                    // 8192-byte buffer; a disconnect during a blocked read throws instead.
                    for (int n; !cancelled && (n = in.read(buffer)) != -1; )
                        out.write(buffer, 0, n);
                }
                if (cancelled)
                    throw new IOException("Cancelled");
                // The body goes to .part first, so TO_PATH is only ever replaced by a completed
                // download; a failed rename ends in ERROR with the part removed.
                if (!part.renameTo(file))
                    throw new IOException("Unable to write " + toPath);
                result = broadcast("DOWNLOADED", url);
                result.putExtra("com.renvoria.rosommotaharika.extra.TO_PATH", toPath);
                result.putExtra("com.renvoria.rosommotaharika.extra.AUTOPLAY", autoPlay);
            }
            catch (IOException | RuntimeException e)
            {
                // Removes the partial file on every failure; a part that was never created just
                // makes delete return false.
                part.delete();
                // The flag decides, not the exception type, since a cancel can surface either as a
                // read error from disconnect or as the "Cancelled" exception.
                if (cancelled)
                    result = broadcast("CANCELLED", url);
                else
                {
                    result = broadcast("ERROR", url);
                    // Exceptions without a message fall back to toString, so ERROR_MESSAGE is
                    // never null.
                    result.putExtra("com.renvoria.rosommotaharika.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
                }
            }
            finally
            {
                if (connection != null)
                    connection.disconnect();
            }
            // Sent last with its url, so the url leaves the map only after its final broadcast,
            // and only then is a new start for it accepted.
            sendOnMainThread(result, url);
        }
    }
}
