/*
 * Base class for the cache and download workers. A subclass implements onHandleIntent, builds
 * results with report(action, startIntent) and posts them with send. The outcome names are turned
 * into broadcast actions that AudioCacheService and the tests listen for. The constructor's
 * foreground flag decides whether each start puts the service in the foreground.
 */
package com.elrizo.DarshanRavalSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Runs its jobs one at a time on a worker thread and reports each outcome as a local broadcast
 * under "com.elrizo.DarshanRavalSongs.<name>.broadcast.". A job still running when the service is
 * destroyed sees cancelled set.
 */
abstract class ReportingService extends IntentService {
    /**
     * Prefix of every extra key. Reports reuse the start intent's keys, so one prefix serves both
     * directions.
     */
    static final String EXTRA = "com.elrizo.DarshanRavalSongs.extra.";

    private final String name;
    private final boolean foreground;
    /**
     * volatile, because onDestroy writes it on the main thread while onHandleIntent reads it on
     * the worker.
     */
    volatile boolean cancelled;

    /**
     * foreground: the service is started with startForegroundService.
     */
    ReportingService(String name, boolean foreground) {
        super(name);
        this.name = name;
        this.foreground = foreground;
    }

    @Override
    public void onDestroy() {
        // The flag is set before super tears down the worker. A running job therefore sees it on
        // its next check, though that job may still finish after this call returns.
        cancelled = true;
        super.onDestroy();
    }

    /**
     * A service started with startForegroundService enters the foreground at once, or the
     * platform stops the app. Each service posts under an id of its own.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(foreground) {
            // name.hashCode gives the same id on every start of one service, so each start updates
            // the same notification.
            startForeground(name.hashCode(), new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.app_name))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build());
        }
        // super queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A broadcast of this service's action that carries the extras of the intent it was started
     * with.
     */
    final Intent report(String action, Intent start) {
        // Example: name "FileDownloader" with action "DOWNLOADED" gives
        // "com.elrizo.DarshanRavalSongs.FileDownloader.broadcast.DOWNLOADED".
        Intent intent = new Intent("com.elrizo.DarshanRavalSongs." + name + ".broadcast." + action);
        // An intent matches a filter only if the filter lists all of the intent's categories, so
        // receivers must include CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This copies the start intent's extras, such as FILENAME, FROM_URI and TO_PATH, so a
        // receiver knows which job the report is about.
        intent.putExtras(start);
        return intent;
    }

    final void send(Intent intent) {
        // LocalBroadcastManager delivers only within this process, on the main thread.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
