/*
 * Tests cache files end to end. One service saves its map to the file "songs", and a fresh service
 * switches back to it and loads it. Loading merges a file into the live map and deletes the file
 * when asked. A finished download for a cache file that isn't current is recorded through
 * AudioCacheUpdater. Each worker is run explicitly, and the test waits for its broadcast before
 * checking the result.
 */
package com.elrizo.DarshanRavalSongs;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void savesTheCacheAndSwitchesBackToIt() throws Exception {
        // All three cache broadcasts are awaited in this test, so the helper listens for them from
        // the start.
        Host host = new Host(Host.CACHE + "broadcast.SAVED", Host.CACHE + "broadcast.LOADED", Host.CACHE + "broadcast.ERROR");
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        // Item a becomes cached and DOWNLOADED, and item b QUEUED, in the first service's current
        // map.
        first.get().setCached("a", true);
        first.get().setStatus("a", CacheItem.Status.DOWNLOADED);
        first.get().setStatus("b", CacheItem.Status.QUEUED);
        // SAVE_CACHE with FILENAME "songs" should lead the service to start AudioCacheSaver, which
        // the next line runs.
        first.withIntent(new Intent(Host.CACHE + "action.SAVE_CACHE").putExtra(Host.EXTRA + "FILENAME", "songs")).startCommand(0, 1);
        Host.run(AudioCacheSaver.class);
        // The SAVED broadcast must carry the same FILENAME.
        assertEquals("songs", host.await(Host.CACHE + "broadcast.SAVED").getStringExtra(Host.EXTRA + "FILENAME"));

        // as in a new process: no map is registered, so the file is read
        AudioCacheService.putMap("songs", null);
        ServiceController<AudioCacheService> second = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = second.get();
        service.switchCache("songs", true);
        // Item c is set before the loader has run. The checks below expect it to survive next to
        // the loaded items a and b.
        service.setStatus("c", CacheItem.Status.QUEUED);
        Host.run(AudioCacheLoader.class);
        assertEquals("songs", host.await(Host.CACHE + "broadcast.LOADED").getStringExtra(Host.EXTRA + "FILENAME"));
        assertTrue(service.isStored("a"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("a").status);
        assertEquals(CacheItem.Status.QUEUED, service.getItem("b").status);
        assertEquals(CacheItem.Status.QUEUED, service.getItem("c").status);

        // A file that was never saved must end in the cache's ERROR broadcast.
        second.withIntent(new Intent(Host.CACHE + "action.LOAD_CACHE").putExtra(Host.EXTRA + "FILENAME", "missing")).startCommand(0, 2);
        Host.run(AudioCacheLoader.class);
        host.await(Host.CACHE + "broadcast.ERROR");
        // Clears the registry again, because it is static and would leak into other tests.
        AudioCacheService.putMap("songs", null);
    }

    @Test
    public void mergesAnOldCacheFileAndDeletesIt() throws Exception {
        Host host = new Host(Host.CACHE + "broadcast.LOADED");
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setStatus("old song", CacheItem.Status.DOWNLOADED);
        // Writes the file "old" straight from a map, without going through any service.
        old.writeTo(app, "old");
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.setStatus("new song", CacheItem.Status.QUEUED);

        // The loader is started directly with MERGE_AND_DELETE, not through the service.
        Robolectric.buildService(AudioCacheLoader.class, new Intent().putExtra(Host.EXTRA + "FILENAME", "old")
                .putExtra(Host.EXTRA + "MERGE_AND_DELETE", true)).create().startCommand(0, 1);
        host.await(Host.CACHE + "broadcast.LOADED");
        // The delete happens after LOADED, so the test polls for it.
        Host.waitUntil("the old file's delete", () -> !app.getFileStreamPath("old").exists());

        // Both the merged item and the service's own item are expected afterwards.
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("old song").status);
        assertEquals(CacheItem.Status.QUEUED, service.getItem("new song").status);
        // The test expects the service to have stored true under "notfound_old" in its
        // "AudioCacheService" preferences.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old", false));
    }

    @Test
    public void recordsADownloadFinishedForAnotherCacheFile() throws Exception {
        Host host = new Host(Host.CACHE + "broadcast.DOWNLOADED");
        // Stands in for the autoplay target; the last check reads back its action.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        Robolectric.buildService(AudioCacheService.class).create();

        // Imitates FileDownloader's DOWNLOADED report, down to its action and category, for the
        // cache file "other" rather than the service's current one.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elrizo.DarshanRavalSongs.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(Host.EXTRA + "FROM_URI", "http://songs.test/a.mp3")
                .putExtra(Host.EXTRA + "TO_PATH", "/music/a.mp3")
                .putExtra(Host.EXTRA + "AUDIO_CACHE_FILENAME", "other")
                .putExtra(Host.EXTRA + "AUTOPLAY", true)
                .putExtra(Host.EXTRA + "AUTOPLAY_INTENT", autoplay));
        // Local broadcasts are delivered on the main looper, so it must run before the updater is
        // started.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Runs the updater that the service started for the other cache file.
        Host.run(AudioCacheUpdater.class);

        assertEquals("/music/a.mp3", host.await(Host.CACHE + "broadcast.DOWNLOADED").getStringExtra(Host.EXTRA + "TO_PATH"));
        // Reading the file back checks what was written to disk, not a map in memory.
        AudioCacheMap other = AudioCacheMap.readFrom(app, "other");
        assertTrue(other.hasFile("http://songs.test/a.mp3"));
        assertEquals("/music/a.mp3", other.getPath("http://songs.test/a.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, other.getItem("http://songs.test/a.mp3").status);
        // The autoplay PendingIntent is expected to have been sent once the download was recorded.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }
}
