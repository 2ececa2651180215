/*
 * Robolectric tests that drive AudioCacheService through intents and direct calls, against a local
 * HTTP server. setUp starts the server on a free port and picks the response by path suffix:
 * song.mp3 gives 20000 bytes of 7, missing.mp3 gives 404, page.mp3 is labelled text/html, and
 * slow.mp3 trickles 100 bytes every 100 ms. Asynchronous results are awaited through
 * host.runUntil, and results are checked through AudioCache broadcasts counted by action suffix.
 */
package com.renvoria.rosommotaharika;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final String EXTRA = "com.renvoria.rosommotaharika.extra.";
    private static final String BROADCAST = "com.renvoria.rosommotaharika.AudioCache.broadcast.";
    /**
     * The name that a LOAD_CACHE with an empty FILENAME is expected to report, and that destroy
     * saves to.
     */
    private static final String DEFAULT_FILE = "com.renvoria.rosommotaharika_cache.dat";

    /**
     * host's broadcasts, runUntil, isIdle and app are how every test observes the service.
     */
    private final ServiceHost host = new ServiceHost();
    /**
     * Filled with 7 in setUp, so a downloaded file can be compared byte for byte.
     */
    private final byte[] song = new byte[20000];
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception
    {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        Arrays.fill(song, (byte)7);
        // Port 0 lets the system pick a free port, which is read back for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool, so slow.mp3's long response doesn't hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean found = !path.endsWith("missing.mp3");
            exchange.getResponseHeaders().add("Content-Type", path.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // For slow.mp3, 10000000 is declared as the length, while at most 600 × 100 = 60000
            // bytes are sent, so the client never reaches the end on its own; -1 sends the 404
            // with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, path.endsWith("slow.mp3") ? 10000000 : found ? song.length : -1);
            try (OutputStream out = exchange.getResponseBody())
            {
                // slow.mp3 trickles for a minute, far longer than a test waits.
                for (int i = 0; found && i < (path.endsWith("slow.mp3") ? 600 : 1); i++)
                {
                    // Whole song in one write for normal paths; slow.mp3 writes 100-byte slices
                    // with a 100 ms pause after each.
                    out.write(song, 0, path.endsWith("slow.mp3") ? 100 : song.length);
                    out.flush();
                    if (path.endsWith("slow.mp3"))
                        Thread.sleep(100);
                }
            }
            catch (Exception e)
            {
                // The client went away.
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/";
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    private void send(String action, String extra, String value)
    {
        Intent intent = new Intent("com.renvoria.rosommotaharika.AudioCache.action." + action);
        // startCommand(0, 0) passes flags 0 and startId 0.
        controller.withIntent(intent.putExtra(EXTRA + extra, value)).startCommand(0, 0);
    }

    private void await(BooleanSupplier done) throws Exception
    {
        // The test fails whenever runUntil returns false; 10000 is passed as its limit.
        assertTrue(host.runUntil(done, 10000));
    }

    private int count(String broadcast)
    {
        // Counts only broadcasts whose action is the AudioCache prefix plus this suffix, e.g.
        // "DOWNLOADED".
        return host.broadcasts(BROADCAST + broadcast).size();
    }

    private File privateFile(String name)
    {
        // The same private files folder that CacheFileService.cacheFile uses for a bare name.
        return new File(host.app.getFilesDir(), name);
    }

    @Test
    public void boundClientSetsItemsAndIsToldOfEachStatusChange()
    {
        // onBind's ServiceBinder hands back the very service, so the client's calls go straight to
        // its store.
        AudioCacheService client = ((ServiceBinder)service.onBind(new Intent())).getService();
        List<String> told = new ArrayList<>();
        client.setListener((url, status) -> told.add(url + " " + status));
        client.setItemPath("u", "/cache/a.mp3");
        client.setItemStatus("u", CacheStatus.QUEUED);
        // The repeat doesn't change the status, so told ends with one entry only.
        client.setItemStatus("u", CacheStatus.QUEUED);
        assertTrue(client.isTracked("u"));
        assertEquals(CacheStatus.QUEUED, client.getItem("u").status);
        assertEquals("a.mp3", client.getDisplayName("u"));
        assertEquals(Arrays.asList("u QUEUED"), told);
        // A status broadcast carries the status name in STATUS and the url in FILE.
        Intent change = host.broadcasts(BROADCAST + "STATUS_CHANGE").get(0);
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("u", change.getStringExtra(EXTRA + "FILE"));
    }

    /**
     * After destroy, the service is expected to drop its store. The later ERROR is ignored, and
     * readers give the empty-item defaults and an empty directory.
     */
    @Test
    public void destroyedServiceGivesEmptyDefaults()
    {
        service.setItemStatus("u", CacheStatus.READY);
        controller.destroy();
        service.setItemStatus("u", CacheStatus.ERROR);
        assertFalse(service.isTracked("u"));
        assertEquals(CacheStatus.NONE, service.getStatus("u"));
        assertEquals("", service.getItem("u").url);
        assertEquals("", service.getCacheDirectory());
    }

    @Test
    public void mapComesBackWholeFromParcel()
    {
        AudioCacheMap map = new AudioCacheMap();
        map.setItemPath("u", "/c/a.mp3");
        map.setItemProgress("u", 7, CacheStatus.DOWNLOADING);
        map.setItemPercent("u", 40);
        map.setItemAvailable("u", true);
        // v exists only through a status, so its other fields travel with their defaults.
        map.setItemStatus("v", CacheStatus.ERROR);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        CacheItem item = copy.getItem("u");
        assertEquals(Arrays.asList("/c/a.mp3", CacheStatus.DOWNLOADING, 40, 7, true),
            Arrays.asList(item.filePath, item.status, item.percent, item.progress, item.available));
        assertEquals(CacheStatus.ERROR, copy.getStatus("v"));
        // The directory is part of the parcel, so the copy keeps it, not just by both using the
        // default.
        assertEquals(map.getCacheDirectory(), copy.getCacheDirectory());
    }

    @Test
    public void createFilePathSkipsNamesThatAreTaken() throws Exception
    {
        File directory = new File(service.getCacheDirectory());
        directory.mkdirs();
        assertTrue(new File(directory, "a.mp3").createNewFile());
        // a.mp3 exists on disk and a-1.mp3 is held by another url, so createFilePath has to go on
        // to a-2.mp3.
        service.setItemPath("other", new File(directory, "a-1.mp3").getPath());
        assertEquals(new File(directory, "a-2.mp3").getPath(), service.createFilePath("http://host/x/a.mp3"));
    }

    @Test
    public void downloadEndsDownloadedAndRepeatIsAlreadyInCache() throws Exception
    {
        String url = base + "song.mp3";
        send("DOWNLOAD", "FROM_URI", url);
        await(() -> count("DOWNLOADED") == 1);
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(url));
        assertTrue(service.isDownloaded(url));
        // The file at the item's path holds exactly the 20000 served bytes.
        assertArrayEquals(song, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));

        // No await follows: the repeat is expected to answer ALREADY_IN_CACHE and set READY right
        // away, without downloading again.
        send("DOWNLOAD", "FROM_URI", url);
        assertEquals(1, count("ALREADY_IN_CACHE"));
        assertEquals(CacheStatus.READY, service.getStatus(url));
    }

    @Test
    public void httpErrorAndHtmlPageEndInError() throws Exception
    {
        // Both a 404 and an HTML content type are expected to end in ERROR with no file left at
        // the item's path.
        for (String url : new String[] { base + "missing.mp3", base + "page.mp3" })
        {
            send("DOWNLOAD", "FROM_URI", url);
            await(() -> service.getStatus(url) == CacheStatus.ERROR);
            assertFalse(new File(service.getFilePath(url)).exists());
        }
        assertEquals(2, count("ERROR"));
        // An empty url is refused, with false, before any download starts.
        assertFalse(service.startDownload("", false, false));
    }

    @Test
    public void cancelStopsSlowDownloadAndLeavesNoFile() throws Exception
    {
        String url = base + "slow.mp3";
        assertTrue(service.startDownload(url, false, false));
        // Waits for DOWNLOADING so the cancel hits a read that is running; slow.mp3 would
        // otherwise take about a minute.
        await(() -> service.getStatus(url) == CacheStatus.DOWNLOADING);
        service.cancelDownload(url);
        await(() -> service.getStatus(url) == CacheStatus.CANCELLED);
        // Neither the target nor its .part may remain after a cancel.
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(new File(service.getFilePath(url) + ".part").exists());
        assertFalse(service.isDownloaded(url));
    }

    @Test
    public void deleteIntentRemovesDownloadedFile() throws Exception
    {
        File file = File.createTempFile("song", ".mp3");
        service.setItemPath("u", file.getPath());
        service.setItemAvailable("u", true);
        // DELETE goes through DeleteFileTask, so the test waits for DELETED before checking the
        // file and the item.
        send("DELETE", "FROM_URI", "u");
        await(() -> count("DELETED") == 1);
        assertFalse(file.exists());
        assertFalse(service.isDownloaded("u"));
        assertEquals(CacheStatus.READY, service.getStatus("u"));
    }

    @Test
    public void deleteOfMissingGoneAndUndeletableFiles() throws Exception
    {
        // An untracked url gives false.
        assertFalse(service.deleteItem("never"));

        service.setItemPath("gone", new File(host.app.getCacheDir(), "gone.mp3").getPath());
        service.setItemAvailable("gone", true);
        // A tracked item whose file is already gone gives true, and it is unavailable and READY at
        // once, with nothing to await.
        assertTrue(service.deleteItem("gone"));
        assertFalse(service.isDownloaded("gone"));
        assertEquals(CacheStatus.READY, service.getStatus("gone"));

        // A directory that holds a file can't be deleted.
        File directory = Files.createTempDirectory("stuck").toFile();
        assertTrue(new File(directory, "x").createNewFile());
        service.setItemPath("stuck", directory.getPath());
        service.setItemAvailable("stuck", true);
        // A directory that holds a file can't be deleted, so the task fails: ERROR carries the
        // path message and the item stays available.
        service.deleteItem("stuck");
        await(() -> count("ERROR") == 1);
        Intent error = host.broadcasts(BROADCAST + "ERROR").get(0);
        assertEquals("Unable to delete file " + directory, error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isDownloaded("stuck"));
    }

    @Test
    public void savedItemsLoadIntoAFreshService() throws Exception
    {
        service.setItemPath("u", "/c/a.mp3");
        service.setItemStatus("u", CacheStatus.DOWNLOADED);
        service.setItemAvailable("u", true);
        send("SAVE_CACHE", "FILENAME", "saved.dat");
        // Waits for SAVED before destroy, so the file is complete before a new service reads it.
        await(() -> count("SAVED") == 1);
        controller.destroy();

        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // A new service starts with its own empty store, so the item comes only from saved.dat.
        send("LOAD_CACHE", "FILENAME", "saved.dat");
        await(() -> count("LOADED") == 1);
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus("u"));
        assertEquals("/c/a.mp3", service.getFilePath("u"));
        assertTrue(service.isDownloaded("u"));
        // The loaded map tells its changes too.
        service.setItemStatus("u", CacheStatus.READY);
        List<Intent> changes = host.broadcasts(BROADCAST + "STATUS_CHANGE");
        assertEquals("READY", changes.get(changes.size() - 1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadWithoutNameUsesDefaultFileAndDestroySavesIt() throws Exception
    {
        // An empty FILENAME is expected to fall back to DEFAULT_FILE, as the LOADED broadcast
        // reports.
        send("LOAD_CACHE", "FILENAME", "");
        await(() -> count("LOADED") == 1);
        assertEquals(DEFAULT_FILE, host.broadcasts(BROADCAST + "LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        service.setItemStatus("u", CacheStatus.READY);
        // Destroy is expected to save the current store to the default file; isIdle waits for that
        // write.
        controller.destroy();
        await(host::isIdle);
        String saved = new String(Files.readAllBytes(privateFile(DEFAULT_FILE).toPath()));
        assertEquals(CacheStatus.READY, AudioCacheMap.fromJson(saved).getStatus("u"));
    }

    @Test
    public void playSavesCurrentFileThenLoadsTheOther() throws Exception
    {
        AudioCacheMap other = new AudioCacheMap();
        other.setItemStatus("v", CacheStatus.READY);
        // Written with toJson into the private files folder, so the loader finds it by the bare
        // name "other.dat".
        Files.write(privateFile("other.dat").toPath(), other.toJson().getBytes());
        // first.dat doesn't exist yet, so this load gives an empty map and one LOADED.
        service.play("first.dat");
        await(() -> count("LOADED") == 1);
        service.setItemStatus("u", CacheStatus.READY);

        // Switching files is expected to save first.dat (one SAVED) and then load other.dat, so u
        // stays only in first.dat and v is now tracked.
        service.play("other.dat");
        await(() -> count("LOADED") == 2);
        assertEquals(1, count("SAVED"));
        assertTrue(AudioCacheMap.fromJson(new String(Files.readAllBytes(privateFile("first.dat").toPath()))).isTracked("u"));
        assertTrue(service.isTracked("v"));
        assertFalse(service.isTracked("u"));
    }

    @Test
    public void corruptFileGivesErrorAndKeepsStore() throws Exception
    {
        // "not json" makes fromJson throw, so the load ends in ERROR.
        Files.write(privateFile("bad.dat").toPath(), "not json".getBytes());
        service.setItemStatus("u", CacheStatus.READY);
        send("LOAD_CACHE", "FILENAME", "bad.dat");
        await(() -> count("ERROR") == 1);
        // A failed load leaves the current store in place and sends no LOADED.
        assertTrue(service.isTracked("u"));
        assertEquals(0, count("LOADED"));
    }
}
