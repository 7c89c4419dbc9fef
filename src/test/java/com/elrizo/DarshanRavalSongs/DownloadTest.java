/*
 * Drives AudioCacheService end to end against a local HTTP server: queueing, downloading through
 * FileDownloader, caching, notifications, autoplay, errors and deletion. Each test makes a Host
 * first, which resets the local broadcast manager and records the broadcasts the test waits on.
 * The server's /b.mp3 handler blocks on a latch, which holds one download open while the test
 * checks the state in between. Song bodies are recomputed from their path, so file contents can be
 * compared byte for byte without storing them.
 */
package com.elrizo.DarshanRavalSongs;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.service.notification.StatusBarNotification;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads from a server on this machine that serves each path's own bytes, as audio unless the
 * path ends in .html; /b.mp3 waits until the test lets it go.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the /b.mp3 request on its server thread until a test, or stop, counts it down.
     */
    private final CountDownLatch releaseB = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // Port 0 asks for any free port; the chosen one is read back when base is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                if(path.equals("/b.mp3")) {
                    releaseB.await();
                }
            }
            catch(InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] body = bytes(path);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A cached pool gives each request its own thread, so a blocked /b.mp3 does not hold up
        // /a.mp3.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Releasing the latch first lets a still-blocked handler thread finish instead of waiting
        // forever after the test.
        releaseB.countDown();
        server.stop(0);
    }

    /**
     * The 100000 bytes are a pure function of the path, each byte being the path's hash plus its
     * index, truncated, so the server and the assertions produce the same array.
     */
    private static byte[] bytes(String path) {
        byte[] body = new byte[100000];
        for(int i = 0; i < body.length; i++) {
            body[i] = (byte) (path.hashCode() + i);
        }
        return body;
    }

    private static Intent download(String url) {
        return new Intent(Host.CACHE + "action.DOWNLOAD").putExtra(Host.EXTRA + "FROM_URI", url);
    }

    @Test
    public void downloadsSongsIntoTheCache() throws Exception {
        // The Host must exist before the service is created, because its constructor replaces the
        // broadcast manager the service would register with.
        Host host = new Host(Host.CACHE + "broadcast.DOWNLOADED", Host.CACHE + "broadcast.ALREADY_IN_CACHE", "com.elrizo.DarshanRavalSongs.FileDownloader.broadcast.PROGRESS");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        String a = base + "/a.mp3", b = base + "/b.mp3";

        // Only a carries the autoplay flag and PendingIntent, so exactly one autoplay broadcast is
        // expected later.
        controller.withIntent(download(a).putExtra(Host.EXTRA + "AUTOPLAY", true).putExtra(Host.EXTRA + "AUTOPLAY_INTENT", autoplay)).startCommand(0, 1);
        controller.withIntent(download(b)).startCommand(0, 2);
        // b stays QUEUED until a FileDownloader started for it actually runs.
        assertEquals(CacheItem.Status.QUEUED, service.getItem(b).status);
        // The two starts the service requested are run in order, one per queued url, so a and b
        // download side by side while b is held by the server.
        Host.run(FileDownloader.class);
        Host.run(FileDownloader.class);

        // a is done, b is still running: the notification shows a's progress
        assertEquals(a, host.await(Host.CACHE + "broadcast.DOWNLOADED").getStringExtra(Host.EXTRA + "FROM_URI"));
        Host.waitUntil("b downloading", () -> service.getItem(b).status == CacheItem.Status.DOWNLOADING);
        StatusBarNotification[] shown = ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
        assertEquals(R.id.audio_download_notification, shown[0].getId());
        // 100000 is the full length of a's body as built by bytes().
        assertEquals(100000, shown[0].getNotification().extras.getInt(Notification.EXTRA_PROGRESS));
        // The service keeps its foreground state while b is still unfinished.
        assertFalse(shadowOf(service).isForegroundStopped());
        releaseB.countDown();
        // The count of 2 includes a's earlier broadcast, since Host never forgets what it
        // received.
        host.await(Host.CACHE + "broadcast.DOWNLOADED", 2);

        for(String url : new String[] {a, b}) {
            CacheItem item = service.getItem(url);
            assertEquals(CacheItem.Status.DOWNLOADED, item.status);
            assertTrue(item.cached);
            assertEquals(service.getCacheDirectory(), new File(item.path).getParent());
            // Cutting base off the url leaves the path, such as "/a.mp3", which is what the server
            // hashed.
            assertArrayEquals(bytes(url.substring(base.length())), Files.readAllBytes(new File(item.path).toPath()));
        }
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "test.AUTOPLAY".equals(i.getAction())).count());
        // Foreground ends only once both downloads are done.
        assertTrue(shadowOf(service).isForegroundStopped());

        controller.withIntent(download(a)).startCommand(0, 3);
        // A repeat request for a cached url is answered with ALREADY_IN_CACHE and the stored path,
        // with no new download.
        assertEquals(service.getItemPath(a), host.await(Host.CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(Host.EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aPageOrNoConnectionIsNoDownload() throws Exception {
        Host host = new Host(Host.CACHE + "broadcast.ERROR");
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String page = base + "/page.html";

        // True means the url was accepted into the queue, not that it downloaded.
        assertTrue(service.queueDownload(page));
        Host.run(FileDownloader.class);
        host.await(Host.CACHE + "broadcast.ERROR");
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertFalse(new File(service.getItemPath(page)).exists());

        // Setting the active network to null stands for having no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.queueDownload(base + "/c.mp3"));
        // A refused download leaves the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesACachedSong() throws Exception {
        Host host = new Host(Host.CACHE + "broadcast.DELETED", Host.CACHE + "broadcast.ERROR");
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        File song = new File(service.getCacheDirectory(), "song.mp3");
        File folder = new File(service.getCacheDirectory(), "folder.mp3");
        // Creates the cache directory, which may not exist yet for a new service.
        song.getParentFile().mkdirs();
        // The folder gets a child file so that deleting it fails, as java.io.File cannot delete a
        // non-empty directory.
        assertTrue(song.createNewFile() && folder.mkdir() && new File(folder, "x").createNewFile());
        for(File file : new File[] {song, folder}) {
            // Each file's name serves as its url key, mapped to its real path and marked cached.
            service.cache.setPath(file.getName(), file.getPath());
            service.setCached(file.getName(), true);
            // Both deletes go through onStartCommand; one is expected to broadcast DELETED and the
            // other ERROR.
            controller.withIntent(new Intent(Host.CACHE + "action.DELETE").putExtra(Host.EXTRA + "FROM_URI", file.getName())).startCommand(0, 1);
        }

        assertEquals(song.getPath(), host.await(Host.CACHE + "broadcast.DELETED").getStringExtra(Host.EXTRA + "TO_PATH"));
        assertFalse(song.exists());
        assertFalse(service.isStored("song.mp3"));
        // After deletion the item is back to READY and no longer stored.
        assertEquals(CacheItem.Status.READY, service.getItem("song.mp3").status);
        // a folder that holds a file can't be deleted
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                host.await(Host.CACHE + "broadcast.ERROR").getStringExtra(Host.EXTRA + "ERROR_MESSAGE"));

        // deleting needs no connection
        assertTrue(song.createNewFile());
        // The song is recreated and marked cached again so it can be deleted a second time.
        service.setCached("song.mp3", true);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(service.deleteCached("song.mp3"));
        // Waiting for 2 counts the first deletion's broadcast as well.
        host.await(Host.CACHE + "broadcast.DELETED", 2);
        assertFalse(song.exists());
    }
}
