/*
 * Tests the cache model: a client bound to AudioCacheService through ServiceBinder and the
 * AudioCacheApi, the map's least-recently-used eviction with its file delete, and mergeFrom's rule
 * for URLs held by both maps.
 */
package com.elrizo.DarshanRavalSongs;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheModelTest {
    /**
     * The test waits for this broadcast once a status write goes through the service.
     */
    private static final String STATUS_CHANGE = Host.CACHE + "broadcast.STATUS_CHANGE";

    @Test
    public void boundClientReadsAndUpdatesItems() throws Exception {
        Host host = new Host(STATUS_CHANGE);
        // Robolectric creates and binds the service without a real process.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().bind().get();
        @SuppressWarnings("unchecked")
        AudioCacheApi api = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        String url = "http://songs.test/a.mp3";

        // Trace: progress goes to 40 and status to DOWNLOADING, then progress to 60 and the cached
        // flag to true. The asserts expect setProgress2 to leave the status as it was.
        api.setProgressAndStatus(url, 40, CacheItem.Status.DOWNLOADING);
        api.setProgress2(url, 60);
        api.setCached(url, true);

        CacheItem item = api.getItem(url);
        assertEquals(CacheItem.Status.DOWNLOADING, item.status);
        assertEquals(60, item.progress);
        // isStored is expected to follow the cached flag set just above.
        assertTrue(api.containsItem(url) && api.isStored(url));
        // Only the lookup of a.mp3 has created an item; b.mp3 is expected to be unknown.
        assertFalse(api.containsItem("http://songs.test/b.mp3"));
        // An unknown URL is expected to give an item whose url is "".
        assertEquals("", api.getItem("http://songs.test/b.mp3").url);
        Intent change = host.await(STATUS_CHANGE);
        // The broadcast carries the status by its enum name, with the URL under FILE.
        assertEquals("DOWNLOADING", change.getStringExtra(Host.EXTRA + "STATUS"));
        assertEquals(url, change.getStringExtra(Host.EXTRA + "FILE"));
    }

    @Test
    public void fullMapDropsTheLeastRecentlyUsedItemAndItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // With maxSize 2, the third URL overflows the map.
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.CacheDeleteListener() {
            @Override
            public void onDeleteResult(String file, String path, boolean success) {
                deleted.add(file + " " + success);
            }
        });
        File[] files = new File[3];
        // Trace: item 0 is put, then item 1. Reading item 0 when i is 1 reorders them to 1, 0.
        // Putting item 2 makes the size 3, so item 1 is dropped. Its cached flag and path make it
        // eligible for the file delete.
        for(int i = 0; i < 3; i++) {
            files[i] = File.createTempFile("song", ".mp3");
            String url = "http://songs.test/" + i;
            map.setPath(url, files[i].getPath());
            map.setCached(url, true);
            if(i == 1) {
                // using item 0 makes item 1 the least recently used
                map.getItem("http://songs.test/0");
            }
        }
        // The delete runs on an AsyncTask and reports on the main thread, so the test polls rather
        // than checking right away.
        Host.waitUntil("the delete", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !deleted.isEmpty();
            }
        });

        assertEquals("[http://songs.test/1 true]", deleted.toString());
        assertFalse(files[1].exists());
        // Only the dropped item's file goes; the other two files stay.
        assertTrue(files[0].exists() && files[2].exists());
        assertFalse(map.containsItem("http://songs.test/1"));
    }

    @Test
    public void mergeKeepsBothMapsItemsAndTheArgumentsWin() {
        // Trace: map holds a and b, both DOWNLOADED, and newer holds b as ERROR and c as QUEUED.
        // After the merge, a keeps its status, b takes newer's ERROR and c is added.
        AudioCacheMap map = new AudioCacheMap(10, null);
        AudioCacheMap newer = new AudioCacheMap(10, null);
        map.setStatus("a", CacheItem.Status.DOWNLOADED);
        map.setStatus("b", CacheItem.Status.DOWNLOADED);
        newer.setStatus("b", CacheItem.Status.ERROR);
        newer.setStatus("c", CacheItem.Status.QUEUED);

        map.mergeFrom(newer);

        assertEquals(CacheItem.Status.DOWNLOADED, map.getItem("a").status);
        assertEquals(CacheItem.Status.ERROR, map.getItem("b").status);
        assertEquals(CacheItem.Status.QUEUED, map.getItem("c").status);
    }
}
