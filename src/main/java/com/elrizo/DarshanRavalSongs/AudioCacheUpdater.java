/*
 * Runs when a download finishes for a cache file that isn't the one in memory. It updates the
 * right map, whether that map is registered, read from disk or new, and writes it out. The intent
 * carries the downloader's extras plus the action SET_DOWNLOADED.
 */
package com.elrizo.DarshanRavalSongs;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: marks the item of KEY
 * cached at PATH in the map of AUDIO_CACHE_FILENAME, writes that file and reports SAVED,
 * CANCELLED or ERROR.
 */
public class AudioCacheUpdater extends ReportingService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action ends without a report.
        if(!"com.elrizo.DarshanRavalSongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            // the registered map, else the file's, else a new one for a file not saved yet
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // A new map is used when the file doesn't exist yet, so the first download for that
            // cache creates the file.
            if(map == null) {
                try {
                    map = AudioCacheMap.readFrom(this, filename);
                }
                catch(FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // These edits happen before the cancel check. A registered map keeps them in memory
            // even when the result is CANCELLED and nothing is written.
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            if(cancelled) {
                result = "CANCELLED";
            }
            else {
                // Any IOException, whether from a corrupt file or a failed write, leaves the
                // result at ERROR.
                map.writeTo(this, filename);
                result = "SAVED";
            }
        }
        catch(IOException e) {
            e.printStackTrace();
        }
        send(report(result, intent));
    }
}
