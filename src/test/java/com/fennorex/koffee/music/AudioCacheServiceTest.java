/*
 * Runs AudioCacheService end to end under Robolectric. A local HTTP server gives audio, HTML, 404
 * and slow responses, intents reach the service through AndroidRunner, and each test waits for the
 * service's local broadcasts before checking the cache map, the files on disk and the
 * notifications. setUp starts the server and the service before each test; tearDown releases any
 * held slow response and stops the server. Services that the code starts, such as FileDownloader,
 * AudioCacheSaver and AudioCacheLoader, run only when a runner wait loop replays them.
 */
package com.fennorex.koffee.music;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action, broadcast and extra names are built by adding the suffix, such as ACTION +
     * "DOWNLOAD".
     */
    private static final String ACTION = "com.example.koffee.music.AudioCache.action.";
    private static final String BROADCAST = "com.example.koffee.music.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.koffee.music.extra.";
    /**
     * Served for every non-HTML path and compared byte for byte with the files the service writes.
     */
    private static final byte[] AUDIO = "ID3 some audio bytes".getBytes(StandardCharsets.UTF_8);

    private AndroidRunner runner;
    private HttpServer server;
    /**
     * Holds back the second half of every /slow response until a test or tearDown counts it down.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Registers every broadcast action the tests wait on; any action not listed here would
        // never be recorded.
        runner = new AndroidRunner(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "ERROR",
                BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "STATUS_CHANGE");
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes(StandardCharsets.UTF_8) : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 sends the body chunked with no set length, so a /slow client can't
            // know when the body ends. A /missing path returns 404 with the audio body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.startsWith("/slow") ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
                if (path.startsWith("/slow")) {
                    // The flush lets the downloader receive the first AUDIO.length bytes while the
                    // handler waits on the latch for up to 10 seconds.
                    out.flush();
                    slowRelease.await(10, TimeUnit.SECONDS);
                    out.write(body);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the server thread can still see it.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        // This controller is kept by the runner, so every later runner.start for AudioCacheService
        // reaches this same instance.
        controller = runner.start(AudioCacheService.class, new Intent(ACTION + "START"));
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Counting down first frees any handler blocked in await, so stop doesn't leave it
        // hanging.
        slowRelease.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void send(String action, String fromUri) {
        runner.start(AudioCacheService.class, new Intent(ACTION + action).putExtra(EXTRA + "FROM_URI", fromUri));
    }

    /**
     * Puts an item in the cache without any download: a real file in the music folder, its path in
     * the map and the in-cache flag set.
     */
    private File cachedFile(String uri, String name) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        // The path is set on the map directly, while the flag goes through the service, like any
        // bound client.
        service.cacheMap.setItemPath(uri, file.getPath());
        service.setItemFlag(uri, true);
        return file;
    }

    @Test
    public void startCreatesChannelAndListensToDownloads() throws Exception {
        NotificationManager notifications = (NotificationManager) runner.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("audio_cache"));
        assertNull(service.getItem("http://x/a.mp3"));

        // Looks like a FileDownloader progress broadcast, to show that the service listens from
        // the moment it is created.
        LocalBroadcastManager.getInstance(runner.app).sendBroadcast(
                new Intent("com.example.koffee.music.FileDownloader.broadcast.DOWNLOADING")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "FROM_URI", "http://x/a.mp3")
                        .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", ""));
        // The service updates the item's status and then sends its own DOWNLOADING broadcast.
        runner.untilReceived(BROADCAST + "DOWNLOADING", 1);
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem("http://x/a.mp3").status);
    }

    @Test
    public void downloadsTracksSendsAutoplayAndSavesCacheFile() throws Exception {
        // Gives the name the map is saved under, checked below in the SAVED broadcast and the
        // app's files.
        service.setCurrentFile("download-cache", false);
        PendingIntent autoplay = PendingIntent.getBroadcast(runner.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // One track arrives by intent with autoplay, the other by direct call, so both entry
        // points share one download queue.
        runner.start(AudioCacheService.class, new Intent(ACTION + "DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", url("one.mp3"))
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // A direct call returns true and queues the item at once, before any download has started.
        assertTrue(service.downloadItem(url("two.mp3")));
        assertEquals(CacheItem.Status.QUEUED, service.getItem(url("two.mp3")).status);

        // SAVED comes only after both downloads, so by then both items have their final state.
        runner.untilReceived(BROADCAST + "SAVED", 1);
        for (String name : Arrays.asList("one.mp3", "two.mp3")) {
            CacheItem item = service.getItem(url(name));
            assertEquals(CacheItem.Status.DOWNLOADED, item.status);
            assertTrue(item.inCache && service.isCached(url(name)));
            assertEquals(name, service.getItemFileName(url(name)));
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.path).toPath()));
        }
        assertEquals(2, runner.received(BROADCAST + "DOWNLOADING").size());
        assertEquals(2, runner.received(BROADCAST + "DOWNLOADED").size());
        // The autoplay PendingIntent is sent as a global broadcast, so it shows in the
        // application's sent broadcasts, not the runner's local ones.
        assertEquals("test.AUTOPLAY", shadowOf(runner.app).getBroadcastIntents().get(0).getAction());
        assertEquals("download-cache", runner.received(BROADCAST + "SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(runner.app.getFileStreamPath("download-cache").exists());
        // Foreground mode ends once the queue is empty.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void trackInCacheIsNotFetchedAgain() throws Exception {
        String uri = url("cached.mp3");
        File file = cachedFile(uri, "cached.mp3");
        send("DOWNLOAD", uri);

        // A cached track starts no FileDownloader and shows no foreground notification; the hit is
        // answered inside the service.
        assertNull(shadowOf(runner.app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
        runner.untilReceived(BROADCAST + "ALREADY_IN_CACHE", 1);
        assertEquals(file.getPath(), runner.received(BROADCAST + "ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));
        // A cache hit leaves the item READY, not DOWNLOADED.
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
    }

    @Test
    public void refusedDownloadsEndInErrorWithoutFile() throws Exception {
        // The text/html content type and the 404 status are each refused, so the test waits for
        // two ERROR broadcasts.
        send("DOWNLOAD", url("page.html"));
        send("DOWNLOAD", url("missing.mp3"));
        runner.untilReceived(BROADCAST + "ERROR", 2);
        for (String name : Arrays.asList("page.html", "missing.mp3")) {
            assertEquals(CacheItem.Status.ERROR, service.getItem(url(name)).status);
            // Each failed item still has a generated path, but no file was left there.
            assertFalse(new File(service.getItemPath(url(name))).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void stoppedDownloadIsCancelled() throws Exception {
        String uri = url("slow.mp3");
        send("DOWNLOAD", uri);
        runner.untilReceived(BROADCAST + "DOWNLOADING", 1);
        // The first part has arrived: the foreground notification shows its progress
        NotificationManager notifications = (NotificationManager) runner.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first half is exactly AUDIO.length bytes, so progress reaching that value means the
        // download is now blocked on the latch.
        runner.until(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS) == AUDIO.length);
        assertEquals("slow.mp3", shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getString(Notification.EXTRA_TEXT));
        // Destroys the downloader mid-transfer; the latch is released next so the held server
        // thread can finish.
        runner.stop(FileDownloader.class);
        slowRelease.countDown();
        runner.until(() -> service.getItem(uri).status == CacheItem.Status.CANCELLED);
        // A cancelled download deletes its partial file and never broadcasts DOWNLOADED.
        assertFalse(new File(service.getItemPath(uri)).exists());
        assertTrue(runner.received(BROADCAST + "DOWNLOADED").isEmpty());
    }

    @Test
    public void deleteRemovesFileAndClearsFlag() throws Exception {
        String uri = url("old.mp3");
        File file = cachedFile(uri, "old.mp3");
        send("DELETE", uri);
        runner.untilReceived(BROADCAST + "DELETED", 1);
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // Deleting clears the file and the in-cache flag but leaves the status READY.
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientSetsAndReadsItems() throws Exception {
        // onBind returns a ServiceBinder, so a same-process client gets the service object itself.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        String uri = "http://x/song.mp3";
        assertFalse(bound.isItemDownloaded(uri));
        bound.setItemSizeAndStatus(uri, 42, CacheItem.Status.QUEUED);
        bound.setItemSize(uri, 43);
        bound.setItemStatus(uri, CacheItem.Status.DOWNLOADED);

        // The later setItemSize call wins over the size given with the status.
        assertEquals(43, bound.getItem(uri).size);
        assertTrue(bound.isItemDownloaded(uri));
        // Downloaded is not the same as cached: the in-cache flag was never set for this URI.
        assertFalse(bound.isCached(uri));
        // Two status changes were set, QUEUED then DOWNLOADED, so index 1 holds the DOWNLOADED
        // one, with the URI as FILE.
        runner.untilReceived(BROADCAST + "STATUS_CHANGE", 2);
        Intent change = runner.received(BROADCAST + "STATUS_CHANGE").get(1);
        assertEquals("DOWNLOADED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(uri, change.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void savedCacheLoadsBackAndMissingFileIsAnError() throws Exception {
        runner.start(AudioCacheService.class, new Intent(ACTION + "SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "saved-cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // With ONLY_IF_CHANGED and nothing changed yet, the first save starts no saver.
        assertNull(shadowOf(runner.app).getNextStartedService());
        service.setItemSizeAndStatus("http://x/kept.mp3", 7, CacheItem.Status.DOWNLOADED);
        runner.start(AudioCacheService.class, new Intent(ACTION + "SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "saved-cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        runner.untilReceived(BROADCAST + "SAVED", 1);

        // Stopping destroys the service. Clearing the static map for this name makes the new
        // instance read the map from the file, not reuse the one in memory.
        runner.stop(AudioCacheService.class);
        AudioCacheService.putCacheMap("saved-cache", null);
        AudioCacheService fresh = runner.start(AudioCacheService.class, new Intent(ACTION + "START")).get();
        fresh.setCurrentFile("saved-cache", false);
        runner.untilReceived(BROADCAST + "LOADED", 1);
        assertEquals(7, fresh.getItem("http://x/kept.mp3").size);
        assertEquals(CacheItem.Status.DOWNLOADED, fresh.getItem("http://x/kept.mp3").status);

        // A file name with no saved file ends in ERROR.
        runner.start(AudioCacheService.class, new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "no-such-cache"));
        runner.untilReceived(BROADCAST + "ERROR", 1);
    }

    @Test
    public void mergeAndDeleteFoldsOldFileIntoCurrentMap() throws Exception {
        service.setCurrentFile("current-cache", false);
        service.setItemStatus("http://x/current.mp3", CacheItem.Status.READY);
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        old.setItemStatus("http://x/old.mp3", CacheItem.Status.DOWNLOADED);
        // The old map is written straight to the app's files, with no service involved.
        old.save(runner.app, "old-cache");

        // With MERGE_AND_DELETE the loader folds the old file's items into the current map and
        // then deletes the file.
        runner.app.startService(new Intent(runner.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old-cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        runner.untilReceived(BROADCAST + "LOADED", 1);
        runner.until(() -> !runner.app.getFileStreamPath("old-cache").exists());
        assertTrue(service.isItemDownloaded("http://x/current.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("http://x/old.mp3").status);
        // After the merge the current map is still the one registered under the current name, and
        // nothing is registered under the old name.
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("current-cache"));
        assertNull(AudioCacheService.getCacheMap("old-cache"));
        // The loader also records that the old file is gone, under the notfound_ key in the
        // service's preferences.
        assertTrue(runner.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old-cache", false));
    }

    @Test
    public void downloadForSwitchedCacheFileIsRecordedByUpdater() throws Exception {
        String uri = url("late.mp3");
        service.setCurrentFile("first-cache", false);
        send("DOWNLOAD", uri);
        // The current file changes while the download is still in flight.
        service.setCurrentFile("second-cache", false);

        runner.untilReceived(BROADCAST + "DOWNLOADED", 1);
        // The finished download is written to the cache file it started under, not to the map now
        // current.
        assertFalse(service.isItemDownloaded(uri));
        AudioCacheMap first = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        first.load(runner.app, "first-cache");
        assertTrue(first.hasFile(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(uri).status);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(first.getItemPath(uri)).toPath()));
    }

    @Test
    public void evictionDeletesLeastRecentlyUsedFileOrReportsError() throws Exception {
        // Registered before setCurrentFile, so the service picks up this capacity-2 map and
        // doesn't build its own.
        AudioCacheService.putCacheMap("small-cache", new AudioCacheMap(2, null));
        service.setCurrentFile("small-cache", false);
        File first = cachedFile("http://x/1.mp3", "1.mp3");
        File second = cachedFile("http://x/2.mp3", "2.mp3");
        // Reading item 1 makes item 2 the least recently used, so adding item 3 evicts item 2.
        service.getItem("http://x/1.mp3");
        service.setItemStatus("http://x/3.mp3", CacheItem.Status.READY);
        runner.untilReceived(BROADCAST + "DELETED", 1);
        assertEquals("http://x/2.mp3", runner.received(BROADCAST + "DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(second.exists());
        assertTrue(first.exists());

        // A folder with a file in it can't be deleted
        File folder = new File(first.getParentFile(), "folder.mp3");
        assertTrue(new File(folder, "inside").mkdirs());
        // Item 3 now points at a folder that isn't empty, so deleting it fails.
        service.cacheMap.setItemPath("http://x/3.mp3", folder.getPath());
        // Reading item 1 again leaves item 3 as the oldest, so adding item 4 evicts it.
        service.getItem("http://x/1.mp3");
        service.setItemStatus("http://x/4.mp3", CacheItem.Status.READY);
        runner.untilReceived(BROADCAST + "ERROR", 1);
        assertEquals("Unable to delete " + folder.getPath(),
                runner.received(BROADCAST + "ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // Even though the delete failed, item 3 no longer counts as downloaded, while item 1 is
        // kept.
        assertFalse(service.isItemDownloaded("http://x/3.mp3"));
        assertTrue(service.isItemDownloaded("http://x/1.mp3"));
    }

    @Test
    public void destroySavesChangedMap() throws Exception {
        service.setCurrentFile("destroy-cache", false);
        // Clearing earlier starts means the next recorded start can only come from destroy.
        shadowOf(runner.app).clearStartedServices();
        service.setItemStatus("http://x/a.mp3", CacheItem.Status.READY);
        controller.destroy();
        // A changed map makes destroy start AudioCacheSaver with the current file name.
        Intent saver = shadowOf(runner.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertEquals("destroy-cache", saver.getStringExtra(EXTRA + "FILENAME"));
    }
}
