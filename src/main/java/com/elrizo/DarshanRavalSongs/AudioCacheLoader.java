/*
 * Loads one saved audio cache file on a worker thread and hands the map to AudioCacheService
 * through its static registry. The outcome goes back as a local broadcast, which the service waits
 * for before it uses the map.
 */
package com.elrizo.DarshanRavalSongs;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map, registers it under that name and reports
 * LOADED, or FILE_NOT_FOUND, CANCELLED or ERROR.
 */
public class AudioCacheLoader extends ReportingService {

    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.readFrom(this, filename);
            // cancelled is set by onDestroy, so a map read while the service was being destroyed
            // is thrown away and never registered.
            if(cancelled) {
                result = "CANCELLED";
            }
            else {
                // registered before LOADED is sent, so that the service finds it
                AudioCacheService.putMap(filename, map);
                result = "LOADED";
            }
        }
        catch(FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch(IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Exactly one report is sent for every intent, whichever branch was taken.
        send(report(result, intent));
    }
}
