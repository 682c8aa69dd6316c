/*
 * AudioCacheService is tested against a real HttpServer on a free local port: /missing.mp3 answers
 * 404, /page.mp3 answers HTML, /slow.mp3 holds back after its first 1000 bytes, and every other
 * path serves the full audio array. setUp starts and binds the service as the episode screens do,
 * then waits for the loader's FILE_NOT_FOUND about the absent cache file, so each test begins with
 * an empty list of collected broadcasts. Tests call service methods or send start intents and then
 * await broadcasts; await runs AppHost.runUntil, which also delivers any service starts the app
 * queued, and removes the broadcast it returns, so awaiting one action twice finds successive
 * broadcasts.
 */
package com.BrimeVik.Joyce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** AudioCacheService as the episode screens drive it, against an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Common prefix of the cache service's broadcast actions.
     */
    private static final String A = "com.BrimeVik.Joyce.AudioCache.broadcast.";
    /**
     * Filled in setUp with i cast to byte, so the values run 0 to 127, then -128 to -1, and
     * repeat; a downloaded file is compared with it byte for byte.
     */
    private static final byte[] AUDIO = new byte[40000];
    /**
     * Filled from the main looper by the receiver that AppHost.collect registers, and searched by
     * await.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final AppHost host = new AppHost();
    /**
     * /slow.mp3 waits on this latch after its first 1000 bytes until a test or tearDown counts it
     * down, which keeps a download in progress for as long as needed.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written from the server's threads and read from the test thread, hence a copy-on-write list.
     */
    private final List<String> acceptHeaders = new CopyOnWriteArrayList<>();
    private BroadcastReceiver receiver;
    private Application app;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port; base is built from the actual port once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // A cached pool gives each exchange its own thread, so a held /slow.mp3 does not block
        // other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            if (path.equals("/missing.mp3")) {
                // A length of -1 sends headers with no body.
                exchange.sendResponseHeaders(404, -1);
            } else if (path.equals("/page.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                // Exactly seven bytes, the length of <html/>, under an HTML content type, so only
                // the type tells it apart from audio.
                exchange.sendResponseHeaders(200, 7);
                exchange.getResponseBody().write("<html/>".getBytes());
            } else {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, AUDIO.length);
                OutputStream body = exchange.getResponseBody();
                // The first 1000 bytes are flushed before any wait, so the client sees progress
                // and sends DOWNLOADING while /slow.mp3 is still held.
                body.write(AUDIO, 0, 1000);
                body.flush();
                if (path.equals("/slow.mp3")) {
                    try {
                        // Waits at most 20 s; if the latch is not released by then, the rest of
                        // the body is sent anyway.
                        release.await(20, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                body.write(AUDIO, 1000, AUDIO.length - 1000);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Every test runs with shared external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // The cache service's six broadcasts, plus the saver's SAVED and the loader's
        // FILE_NOT_FOUND, all land in one list.
        for (String action : new String[] {"DOWNLOADED", "DOWNLOADING", "STATUS_CHANGE", "ERROR", "DELETED", "LOADED"}) {
            filter.addAction(A + action);
        }
        filter.addAction("com.BrimeVik.Joyce.AudioCacheSaver.broadcast.SAVED");
        filter.addAction("com.BrimeVik.Joyce.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        // An intent that carries categories matches only a filter that lists each of them, so this
        // lets broadcasts sent with CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = AppHost.collect(broadcasts, filter);
        // The registry of cache maps is static: start, like a new process, without the maps that
        // earlier tests' screens registered.
        Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
        maps.setAccessible(true);
        maps.set(null, null);
        startCacheService();
        // Waiting here keeps the startup load's FILE_NOT_FOUND out of the tests, and the clear
        // below drops whatever else startup sent.
        await("com.BrimeVik.Joyce.AudioCacheLoader.broadcast.FILE_NOT_FOUND", null);
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        // Releasing first means a still-held /slow.mp3 handler thread does not sit out its 20 s
        // wait.
        release.countDown();
        server.stop(0);
        if (controller != null) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Drops the static map for audio_cache.dat so the next test's service builds its own.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    /** Started and bound as the episode screens do, then switched to the shared cache file. */
    private void startCacheService() {
        Intent start = new Intent("com.BrimeVik.Joyce.AudioCache.action.START", null, app, AudioCacheService.class);
        // host.create registers this service's binder for every otherwise unmatched bindService,
        // and startCommand(0, 1) runs it as a started service.
        controller = host.create(AudioCacheService.class, start).startCommand(0, 1);
        // The instance is read through the binder's reference, as a bound screen gets it.
        service = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceReference.get();
        service.switchFile("audio_cache.dat");
    }

    /** The first broadcast of the action (and STATUS, if given) not awaited before. */
    private Intent await(String action, String status) throws Exception {
        // A one-element array lets the lambda hand the match back out.
        Intent[] found = new Intent[1];
        // The condition is rechecked after every looper round, so broadcasts sent from the
        // download thread show up as soon as the main looper delivers them.
        assertTrue("timed out", host.runUntil(() -> {
            for (Intent intent : broadcasts) {
                // With a status given, the intent's STATUS extra must equal it too; with null, any
                // intent of the action matches.
                if (action.equals(intent.getAction()) && (status == null || status.equals(intent.getStringExtra("com.BrimeVik.Joyce.extra.STATUS")))) {
                    found[0] = intent;
                    // The loop returns right after removing the match, so the for-each iterator
                    // never steps over the changed list.
                    broadcasts.remove(intent);
                    return true;
                }
            }
            return false;
        }));
        return found[0];
    }

    private String download(String name) {
        String key = base + "/" + name;
        // downloadFile must accept the request; its outcome is read later through broadcasts.
        assertTrue(service.downloadFile(key, false));
        return key;
    }

    @Test
    public void downloadEndsDownloadedWithTheFileAtItsPathAndPlays() throws Exception {
        String key = base + "/episode1.mp3";
        // An immutable broadcast PendingIntent with a test-only action; the shadow application
        // records the broadcast when it is sent.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // The PendingIntent is handed to startDownload along with the key, and its broadcast is
        // expected once the download ends.
        assertTrue(service.startDownload(key, false, true, play));
        Intent downloaded = await(A + "DOWNLOADED", null);
        // The autoplay intent is sent once the download has ended.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The DOWNLOADED broadcast carries the key under FROM_URI and the local path under
        // TO_PATH.
        assertEquals(key, downloaded.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI"));
        String path = service.getFilePath(key);
        assertEquals(path, downloaded.getStringExtra("com.BrimeVik.Joyce.extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getState(key));
        assertTrue(service.isDownloaded(key));
        // The whole 40000-byte body reached the file, including the 39000 bytes sent after the
        // flush.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", acceptHeaders.get(0));

        // Asked for again, it is already in the cache: nothing is queued, the notification stays gone.
        assertTrue(service.startDownload(key, false, false, null));
        // The second call returns true as well, yet the foreground notification stays stopped.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelEndsCancelled() throws Exception {
        String key = download("slow.mp3");
        // Waits for progress from the first 1000 bytes, so the cancel reaches a download that is
        // running.
        await(A + "DOWNLOADING", null);
        service.cancelDownload(key);
        // Any start intent the cancel queued is delivered before the held response is released.
        assertTrue("timed out", host.runUntil(() -> shadowOf(app).peekNextStartedService() == null));
        // Releasing the held response lets the transfer go on, after which the CANCELLED status is
        // awaited.
        release.countDown();
        await(A + "STATUS_CHANGE", "CANCELLED");
        assertEquals(CacheItem.CacheState.CANCELLED, service.getState(key));
        // The partly written file is removed as well, not just marked.
        assertFalse(new File(service.getFilePath(key)).exists());
    }

    @Test
    public void notFoundAndHtmlAnswersEndInError() throws Exception {
        // Each download's ERROR broadcast is awaited before the next download starts, so each
        // error is matched to its own key.
        String missing = download("missing.mp3");
        // Relayed as the episode screens read it: the key under FROM_URI, with the message.
        Intent error = await(A + "ERROR", null);
        assertEquals(missing, error.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI"));
        // The message names the HTTP status code.
        assertTrue(error.getStringExtra("com.BrimeVik.Joyce.extra.ERROR_MESSAGE").contains("404"));
        // A STATUS_CHANGE to ERROR follows the ERROR broadcast itself.
        await(A + "STATUS_CHANGE", "ERROR");
        assertEquals(CacheItem.CacheState.ERROR, service.getState(missing));

        String page = download("page.mp3");
        error = await(A + "ERROR", null);
        assertEquals(page, error.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI"));
        // An HTML answer with status 200 fails too, and its message names the content type.
        assertTrue(error.getStringExtra("com.BrimeVik.Joyce.extra.ERROR_MESSAGE").contains("text/html"));
        await(A + "STATUS_CHANGE", "ERROR");
        assertEquals(CacheItem.CacheState.ERROR, service.getState(page));
        assertFalse(service.isDownloaded(page));
        // No file is left at the path for a rejected body.
        assertFalse(new File(service.getFilePath(page)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String key = download("episode1.mp3");
        await(A + "DOWNLOADED", null);
        File file = new File(service.getFilePath(key));
        assertTrue(file.exists());

        // Sent as a start intent with the key under FROM_URI, as app code would send it; await's
        // runUntil delivers it to the running service.
        app.startService(new Intent("com.BrimeVik.Joyce.AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra("com.BrimeVik.Joyce.extra.FROM_URI", key));
        Intent deleted = await(A + "DELETED", null);
        assertEquals(key, deleted.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(key));
        // After deletion the item stays known to the map, in state READY rather than NONE.
        assertEquals(CacheItem.CacheState.READY, service.getState(key));
    }

    @Test
    public void failedDeleteReportsTheKeyWhereTheEpisodesReadIt() throws Exception {
        String key = base + "/episode2.mp3";
        // File.delete does not remove a non-empty directory, so making the item's path this folder
        // forces the delete to fail.
        File folder = new File(app.getFilesDir(), "busy");
        assertTrue(new File(folder, "inside").mkdirs());
        // Pinned with a path set, the item counts as downloaded without any transfer.
        service.setPinned(key, true);
        service.cacheMap.setPath(key, folder.getAbsolutePath());

        // deleteCachedFile returns true here even though the delete fails; the failure arrives as
        // an ERROR broadcast.
        assertTrue(service.deleteCachedFile(key));
        Intent error = await(A + "ERROR", null);
        assertEquals(key, error.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI"));
        assertTrue(error.getStringExtra("com.BrimeVik.Joyce.extra.ERROR_MESSAGE").contains(folder.getAbsolutePath()));
        // After the failure the item is still counted as downloaded.
        assertTrue(service.isDownloaded(key));
    }

    @Test
    public void savedMapLoadsBackInANewService() throws Exception {
        String paused = base + "/a.mp3";
        String cancelled = base + "/b.mp3";
        // 4200 is the progress the new service must read back from the file.
        service.setProgress(paused, 4200);
        service.setState(paused, CacheItem.CacheState.PAUSED);
        // Starts a save of the current map; the SAVED broadcast marks its end.
        AudioCacheService.saveCache(app, service);
        // A short pause so the next change comes after the save has begun.
        Thread.sleep(2);
        // Changed while that save runs: still unsaved once it has ended.
        service.setState(cancelled, CacheItem.CacheState.CANCELLED);
        // The first SAVED is the save started above.
        await("com.BrimeVik.Joyce.AudioCacheSaver.broadcast.SAVED", null);
        // Destroying the service saves once more; the second SAVED is that save, which holds the
        // CANCELLED item.
        controller.destroy();
        controller = null;
        await("com.BrimeVik.Joyce.AudioCacheSaver.broadcast.SAVED", null);

        // A new process: nothing of the map is left in memory.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        startCacheService();
        // Just after start the new map is still empty; its contents arrive in the background, and
        // LOADED marks the end.
        assertEquals(CacheItem.CacheState.NONE, service.getState(paused));
        await(A + "LOADED", null);
        assertEquals(CacheItem.CacheState.PAUSED, service.getState(paused));
        assertEquals(4200, service.getProgress(paused));
        assertEquals(CacheItem.CacheState.CANCELLED, service.getState(cancelled));
        // The cancelled item was never given progress, so it reads 0.
        assertEquals(0, service.getProgress(cancelled));
    }

    @Test
    public void mergingAPodcastCacheFileAddsItsItems() throws Exception {
        String own = base + "/own.mp3";
        String podcast = base + "/podcast.mp3";
        AudioCacheMap podcastMap = new AudioCacheMap(null);
        podcastMap.updateProgress(podcast, 1500, CacheItem.CacheState.PAUSED);
        // The podcast's map is written straight into the app's files under that name, before any
        // merge is asked for.
        AudioCacheSaver.writeCacheMap(app, "Podcast34903_cache.dat", podcastMap);
        // An item the service already has, to show that merging keeps it.
        service.setState(own, CacheItem.CacheState.STOPPED);

        service.mergeCache("Podcast34903_cache.dat");
        Intent loaded = await(A + "LOADED", null);
        // LOADED names the merged file under FILENAME.
        assertEquals("Podcast34903_cache.dat", loaded.getStringExtra("com.BrimeVik.Joyce.extra.FILENAME"));
        assertEquals(CacheItem.CacheState.PAUSED, service.getState(podcast));
        assertEquals(1500, service.getProgress(podcast));
        assertEquals(CacheItem.CacheState.STOPPED, service.getState(own));
        File merged = app.getFileStreamPath("Podcast34903_cache.dat");
        // The merged file is deleted once its items are taken in; runUntil polls until it is gone.
        assertTrue("timed out", host.runUntil(() -> !merged.exists()));
    }
}
