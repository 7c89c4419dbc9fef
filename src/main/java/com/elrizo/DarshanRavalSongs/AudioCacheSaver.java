/*
 * Saves the cache map registered under a filename on a foreground worker, then broadcasts the
 * result to AudioCacheService. It needs the service to have registered the map before the saver is
 * started.
 */
package com.elrizo.DarshanRavalSongs;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name and reports
 * SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends ReportingService {

    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is kept when no map is registered under the name, and also when the write fails.
        String result = "ERROR";
        // The flag is checked only before writing; once the write has started, it runs to the end.
        if(cancelled) {
            result = "CANCELLED";
        }
        else if(map != null) {
            try {
                map.writeTo(this, filename);
                result = "SAVED";
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
        send(report(result, intent));
    }
}
