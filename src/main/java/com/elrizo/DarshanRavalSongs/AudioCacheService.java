/*
 * Keeps an in-memory map of audio URLs to local files and hands the real work to helper services:
 * FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and read the map under
 * a filename, and AudioCacheUpdater records downloads for a cache file that is no longer the
 * active one. Requests come in as onStartCommand actions or as AudioCacheApi calls on the bound
 * service. Four inner receivers, registered in onCreate, take the helpers' local broadcasts,
 * update item status and the download notification, and send this service's own broadcasts. The
 * code paths share the active map in cache, currentFilename, the loading and saving markers, the
 * set of pending URLs and a counter of foreground downloads. A static registry lets other
 * components look maps up by filename. The map counts as unsaved when the last status change is
 * newer than the last save.
 */
package com.elrizo.DarshanRavalSongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Capacity argument passed to each AudioCacheMap this class creates: in the field initialiser,
     * in switchCache and in onCreate.
     */
    static int getDefaultCacheSize() { return 1024; }

    LocalBroadcastManager broadcastManager;

    /**
     * Filename of the cache file the active map belongs to. Download intents carry it, so
     * FileDownloaderReceiver can tell whether a reply belongs to the map that is active now. It
     * stays empty until switchCache sets it.
     */
    String currentFilename = "";
    /**
     * Each holds the filename whose load or save is in progress, so a second request for the same
     * filename starts no second helper. Each is reset to "" when a reply for that filename
     * arrives, when its receiver is registered and in onDestroy.
     */
    private String loadingFile, savingFile;
    /**
     * Millisecond timestamps. lastUpdateTime is set on every status change and after each load.
     * lastSaveTime is set only when the saver reports SAVED. hasUnsavedChanges compares the two.
     */
    private long lastSaveTime, lastUpdateTime;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URLs whose download was started, or reported as downloading, and has not yet finished, been
     * cancelled or failed. The set is created lazily and set back to null once empty, so isPending
     * treats "no set" and "empty set" alike.
     */
    private Set<String> pendingUrls;
    /**
     * Counts downloads started in the foreground. Each finish, cancel or error for a current or
     * pending URL lowers it by one. At zero or below it is clamped to 0, the map is saved if it
     * has changed and the notification is removed, so it never stays negative.
     */
    private int activeDownloads;

    /**
     * Filename to load once the running save reports back. Each saver outcome loads it and clears
     * it, and load clears it when it starts that same file itself.
     */
    private String pendingFile = "";
    /**
     * Static registry of maps by cache filename, shared by every instance of the service and read
     * by other components through getCacheMap. putMap creates it lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> mapsByName;

    /**
     * Every call raises the counter. Because startForeground is always given the same notification
     * id, the service keeps one download notification while the counter tracks how many downloads
     * are under way.
     */
    private void startDownloadForeground(Notification notification) {
        activeDownloads ++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty key is ignored. A null map removes the key instead of storing null, which
     * ConcurrentHashMap would reject. Until the first call the registry is null, and getCacheMap
     * returns null.
     */
    public static void putMap(String key, AudioCacheMap map) {
        if(key != null && key.length() > 0) {
            if(mapsByName == null) {
                mapsByName = new ConcurrentHashMap<>();
            }
            if(map != null) {
                mapsByName.put(key, map);
            }
            else {
                mapsByName.remove(key);
            }
        }
    }

    /**
     * Writes the flag "notfound_<filename>" = true into the app-private preferences file
     * "AudioCacheService". apply() writes it to disk asynchronously. A null or empty filename
     * writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver as a foreground service for the filename. Nothing happens for a null
     * or empty filename, a null map, or a filename whose save is already running. savingFile is
     * set before the start, so a repeat request made before the reply arrives is dropped.
     * AudioCacheSaverReceiver clears it again.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if(filename != null && filename.length() > 0) {
            if(map != null) {
                if(!filename.equals(savingFile)) {
                    Intent i = new Intent(this, AudioCacheSaver.class);

                    // the saver picks the map up from the shared registry
                    putMap(filename, map);
                    i.putExtra("com.elrizo.DarshanRavalSongs.extra.FILENAME", filename);
                    savingFile = filename;

                    // On API 26 and later a service started this way has to call startForeground
                    // itself soon after it starts.
                    ContextCompat.startForegroundService(this, i);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, when the registry has not been created yet, or
     * when nothing is registered under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return (filename != null && filename.length() > 0) && mapsByName != null ? mapsByName.get(filename) : null;
    }

    /**
     * Saves the active map under currentFilename only if it has unsaved changes. It runs when the
     * last running download ends and in onDestroy.
     */
    private void saveCurrent() {
        if(hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Tells listeners the URL already has a file at toPath, so no download was started.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.DarshanRavalSongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.DarshanRavalSongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.elrizo.DarshanRavalSongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The test is strictly greater, so equal times count as saved. Both fields start at 0, so a
     * new instance reports no changes until a status change happens.
     */
    private boolean hasUnsavedChanges() {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Attached to every map this service adopts. It turns the map's delete results into a DELETED
     * broadcast, or into an ERROR broadcast whose message contains the path.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onDeleteResult(String file, String path, boolean success) {
            if(success) {
                broadcastDeleted(file, path);
            }
            else {
                broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initialisers run in the order they are written, so deleteListener is already assigned
     * here. The status listener is not attached yet; onCreate attaches it.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Attached to the active map. On each status change it marks the map unsaved by stamping
     * lastUpdateTime, broadcasts STATUS_CHANGE with the status name and the URL, then passes the
     * change on to statusListener if one is set.
     */
    private CacheStatusListener statusCallback = new CacheStatusListener() {
        @Override
        public final void onStatusChanged(String file, CacheItem.Status status) {
            lastUpdateTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.elrizo.DarshanRavalSongs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.elrizo.DarshanRavalSongs.extra.STATUS", status.name());
            intent.putExtra("com.elrizo.DarshanRavalSongs.extra.FILE", file);
            broadcastManager.sendBroadcast(intent);

            if(statusListener != null) {
                statusListener.onStatusChanged(file, status);
            }
        }
    };

    /**
     * Optional extra listener that statusCallback forwards to when it is non-null.
     */
    private CacheStatusListener statusListener;

    /**
     * Builds the notification once and reuses it, so progress updates change the same builder. It
     * uses the "audio_cache" channel, which onCreate creates on API 26 and later. setOnlyAlertOnce
     * keeps repeated updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use. Adding a URL that is already present changes nothing.
     */
    private void addPending(String url) {
        if(pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Starts a save with no check for unsaved changes. saveCurrent is the one that checks first.
     */
    final void save(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Each of these setters passes the call on to the active map and does nothing once onDestroy
     * has set cache to null.
     */
    public final void setProgress2(String url, int progress) {
        if(cache != null) {
            cache.setProgress(url, progress);
        }
    }

    public final void setProgressAndStatus(String url, int progressPercent, CacheItem.Status status) {
        if(cache != null) {
            cache.setProgressAndStatus(url, progressPercent, status);
        }
    }

    public final void setStatus(String url, CacheItem.Status status) {
        if(cache != null) {
            cache.setStatus(url, status);
        }
    }

    /**
     * Announces that fromUri is stored at toPath. It is sent after downloader and updater replies.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.elrizo.DarshanRavalSongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.DarshanRavalSongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.elrizo.DarshanRavalSongs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * If no map is registered for filename, it creates an empty map, registers it and asks the
     * loader to fill it. Otherwise it adopts the registered map, attaches this service's listeners
     * and, when mergeCurrent is set, merges the current map into it. currentFilename changes last,
     * in both cases.
     */
    final void switchCache(String filename, boolean mergeCurrent) {
        AudioCacheMap newMap = getCacheMap(filename);
        if(newMap == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = statusCallback;
            putMap(filename, cache);
            load(filename);
        }
        else {
            newMap.deleteListener = deleteListener;
            newMap.statusListener = statusCallback;

            // The identity check keeps a map from being merged into itself when the registered map
            // is already the active one.
            if(mergeCurrent && cache != null && newMap != cache) {
                newMap.mergeFrom(cache);
            }
            cache = newMap;
        }
        currentFilename = filename;
    }

    /**
     * Returns true if the URL is already pending, already has a local file, or a download was
     * started. Returns false when there is no map, the URL is null or empty, or there is no
     * connection. Example: a second call for a URL still downloading returns true at once and
     * starts no second notification or download.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent onSuccess) {
        if(isPending(url)) {
            return true;
        }

        if(cache != null && url != null && url.length() > 0) {
            // With overwrite set, this check is skipped. If the map lists a file but the file is
            // gone from disk, the code falls through and downloads it again.
            if(!overwrite && cache.hasFile(url)) {
                // check if the file already exists
                String localUri = cache.getPath(url);
                if (new File(localUri).exists()) {
                    cache.setStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyInCache(url, localUri);
                    return true;
                }
            }
            if(ConnectivityChecker.isConnected()) {
                // Enters the foreground and raises the download counter before the downloader
                // starts. The status becomes QUEUED, which reaches listeners through
                // statusCallback.
                startDownloadForeground(getNotificationBuilder().setContentText("").build());
                cache.setStatus(url, CacheItem.Status.QUEUED);

                // Creates the cache directory if it is missing. The return value is ignored, so a
                // directory that already exists is not treated as a failure.
                new File(cache.getDirectory()).mkdirs();
                // The new path is stored in the map first. The TO_PATH extra below reads it back
                // with getPath.
                String path = cache.createPath(url);
                cache.setPath(url, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.elrizo.DarshanRavalSongs.extra.FROM_URI", url);
                intent.putExtra("com.elrizo.DarshanRavalSongs.extra.TO_PATH", cache.getPath(url));
                intent.putExtra("com.elrizo.DarshanRavalSongs.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.elrizo.DarshanRavalSongs.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file that is active now, so its reply can still
                // be matched after switchCache has changed currentFilename.
                intent.putExtra("com.elrizo.DarshanRavalSongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.elrizo.DarshanRavalSongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (onSuccess != null) {
                    intent.putExtra("com.elrizo.DarshanRavalSongs.extra.AUTOPLAY_INTENT", onSuccess);
                }
                // The downloader always gets OVERWRITE false. The overwrite argument only decides
                // whether the local-copy check above is skipped.
                intent.putExtra("com.elrizo.DarshanRavalSongs.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // Lists text/html as a MIME type the downloader is told not to accept.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.elrizo.DarshanRavalSongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);

                // The URL is recorded as pending only after the downloader starts, so later calls
                // for it return early at the top.
                addPending(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty string once the map is gone after onDestroy.
     */
    public final String getCacheDirectory() {
        if(cache != null) {
            return cache.getDirectory();
        }
        else {
            return "";
        }
    }

    /**
     * Starts AudioCacheLoader for the filename unless the filename is null or empty, or that same
     * file is already loading. The reply arrives in AudioCacheLoaderReceiver, which clears
     * loadingFile.
     */
    final void load(String filename) {
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {

            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.elrizo.DarshanRavalSongs.extra.FILENAME", filename);
            loadingFile = filename;
            startService(i);

            // Starting this file here also covers the load that was waiting behind a save, so the
            // saver receiver will not load it a second time.
            if(filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Announces a deleted cache file. Both the map's delete listener and deleteCached send it.
     */
    final void broadcastDeleted(String url, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.elrizo.DarshanRavalSongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.DarshanRavalSongs.extra.FROM_URI", url);
        intent.putExtra("com.elrizo.DarshanRavalSongs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setCached(String url, boolean cached) {
        if(cache != null) {
            cache.setCached(url, cached);
        }
    }

    /**
     * Generic error with an empty FILE extra and no message. It is used for loader and saver
     * failures, and for downloader errors that carry no message.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.elrizo.DarshanRavalSongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.DarshanRavalSongs.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error that names the URL and carries a message for display.
     */
    final void broadcastErrorMessage(String url, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.elrizo.DarshanRavalSongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.DarshanRavalSongs.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.elrizo.DarshanRavalSongs.extra.FILE", url);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null URL, or when the pending set has been dropped because it became empty.
     */
    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance, which gives clients the
        // AudioCacheApi methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast method uses broadcastManager, so they all depend on onCreate having run
        // first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. This one is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map, or the shared EMPTY one, with a fresh map. In either case it
        // then attaches statusCallback, which the field initialiser did not set.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cache.statusListener = statusCallback;

        // Each receiver is registered only if it is not registered yet. onDestroy unregisters each
        // one and sets it back to null.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrizo.DarshanRavalSongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elrizo.DarshanRavalSongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elrizo.DarshanRavalSongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elrizo.DarshanRavalSongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elrizo.DarshanRavalSongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrizo.DarshanRavalSongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elrizo.DarshanRavalSongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elrizo.DarshanRavalSongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);

            // A freshly registered saver receiver means no save of this instance is in flight, so
            // the marker starts empty.
            savingFile = "";
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrizo.DarshanRavalSongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elrizo.DarshanRavalSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elrizo.DarshanRavalSongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elrizo.DarshanRavalSongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);

            // Same reset for loads: no loader reply is expected yet.
            loadingFile = "";
        }

        // Receives AudioCacheUpdater replies for downloads that belong to a cache file other than
        // the active one.
        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrizo.DarshanRavalSongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elrizo.DarshanRavalSongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elrizo.DarshanRavalSongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first, so helper replies that arrive during or after teardown are
     * not handled here. savingFile is reset before saveCurrent, so the final save is not dropped
     * as a duplicate of a save already in flight.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This has to run while cache is still set, because the save uses the active map.
        saveCurrent();

        if(cache != null) {
            // The map may stay reachable through the static registry. Detaching the listeners
            // stops it from calling back into this service after destroy.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The START action only makes sure the service exists. Unknown actions fall through.
        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it.
        String action = intent.getAction();

        if(!action.equals("com.elrizo.DarshanRavalSongs.AudioCache.action.START")) {
            if(action.equals("com.elrizo.DarshanRavalSongs.AudioCache.action.SAVE_CACHE")) {

                // Save the cache, by default under the current filename
                String filename = intent.getStringExtra("com.elrizo.DarshanRavalSongs.extra.FILENAME");
                // Falls back to the active filename when the extra is missing or empty. If both
                // are empty, startSaver ignores the request.
                if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                // With ONLY_IF_CHANGED the save happens only if there are unsaved changes. Without
                // it the save always starts.
                if(intent.getBooleanExtra("com.elrizo.DarshanRavalSongs.extra.ONLY_IF_CHANGED", false)) {
                    if(hasUnsavedChanges()) {
                        save(filename);
                    }
                }
                else {
                    save(filename);
                }
            }
            else if(action.equals("com.elrizo.DarshanRavalSongs.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.elrizo.DarshanRavalSongs.extra.FILENAME");
                if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }

                // load does nothing for an empty filename or for a file that is already loading.
                load(filename);
            }
            else if(action.equals("com.elrizo.DarshanRavalSongs.AudioCache.action.SET_ITEM")) {
                // nothing to do
            }
            else if(action.equals("com.elrizo.DarshanRavalSongs.AudioCache.action.DOWNLOAD")) {
                // The boolean result is ignored. Listeners learn the outcome through broadcasts.
                download(intent.getStringExtra("com.elrizo.DarshanRavalSongs.extra.FROM_URI"),
                        intent.getBooleanExtra("com.elrizo.DarshanRavalSongs.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.elrizo.DarshanRavalSongs.extra.AUTOPLAY", false),
                        intent.getParcelableExtra("com.elrizo.DarshanRavalSongs.extra.AUTOPLAY_INTENT"));

            }
            else if(action.equals("com.elrizo.DarshanRavalSongs.AudioCache.action.DELETE")) {
                deleteCached(intent.getStringExtra("com.elrizo.DarshanRavalSongs.extra.FROM_URI"));
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    /**
     * Starts a download without overwrite, autoplay or a success callback.
     */
    public final boolean queueDownload(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true whenever the map has a file entry for the URL, even if the path is empty or the
     * delete is still running. The real outcome arrives later as a DELETED or ERROR broadcast. If
     * the file is already gone from disk, the entry is marked not cached and READY at once, and no
     * broadcast is sent.
     */
    public final boolean deleteCached(final String url) {
        if(cache != null && url != null && url.length() > 0) {
            if (cache.hasFile(url)) {

                final String path = cache.getPath(url);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The callback clears the cached flag and resets the status only after the
                        // file is gone, so a failed delete leaves the entry unchanged.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean result) {
                                if(result) {

                                    cache.setCached(url, false);
                                    cache.setStatus(url, CacheItem.Status.READY);

                                    broadcastDeleted(url, path);
                                }
                                else {
                                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    }
                    else {
                        cache.setCached(url, false);
                        cache.setStatus(url, CacheItem.Status.READY);
                    }
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() when there is no map, not null.
     */
    public final CacheItem getItem(String url) {
        if (cache != null) {
            return cache.getItem(url);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(String url) {
        return cache != null && cache.containsItem(url);
    }

    public final boolean isStored(String url) {
        return cache != null && cache.hasFile(url);
    }

    public final String getItemPath(String url) {
        if (cache != null) {
            return cache.getPath(url);
        }
        return "";
    }

    public final String getItemFileName(String url) {
        if (cache != null) {
            return cache.getFileName(url);
        }
        return "";
    }

    /**
     * Sent after a load is adopted, or after a merge-and-delete load.
     */
    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.elrizo.DarshanRavalSongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.DarshanRavalSongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the saver or loader reports that it was cancelled.
     */
    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.elrizo.DarshanRavalSongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.DarshanRavalSongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receives the downloader's five actions. Each one is handled only for a non-empty URL, and
     * only if the download was tagged with the active cache file or the URL is already in the
     * active map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra("com.elrizo.DarshanRavalSongs.extra.AUDIO_CACHE_FILENAME");
            // whether the download was started for the cache file that is active now
            boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

            if ("com.elrizo.DarshanRavalSongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.elrizo.DarshanRavalSongs.extra.FROM_URI");
                // The test on the map lets a download started under an earlier cache file still
                // update the active map when that map contains the URL.
                if(url != null && url.length() > 0 && (isCurrent || cache.containsItem(url))) {
                    String path = intent.getStringExtra("com.elrizo.DarshanRavalSongs.extra.TO_PATH");

                    cache.setStatus(url, CacheItem.Status.DOWNLOADING);

                    // Records the URL as pending again. For a URL already in the set this changes
                    // nothing.
                    addPending(url);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.elrizo.DarshanRavalSongs.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.elrizo.DarshanRavalSongs.extra.FROM_URI", url);
                    downloadingIntent.putExtra("com.elrizo.DarshanRavalSongs.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.elrizo.DarshanRavalSongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.elrizo.DarshanRavalSongs.extra.FROM_URI");
                if(url != null && url.length() > 0 && (isCurrent || cache.containsItem(url))) {

                    String path = intent.getStringExtra("com.elrizo.DarshanRavalSongs.extra.TO_PATH");

                    // The status change goes through statusCallback, which broadcasts
                    // STATUS_CHANGE and marks the map unsaved.
                    cache.setCached(url, true);
                    cache.setStatus(url, CacheItem.Status.DOWNLOADED);

                    // The autoplay PendingIntent is sent only when AUTOPLAY is true. A cancelled
                    // PendingIntent is ignored.
                    if(intent.getBooleanExtra("com.elrizo.DarshanRavalSongs.extra.AUTOPLAY", false)) {
                        PendingIntent request = intent.getParcelableExtra("com.elrizo.DarshanRavalSongs.extra.AUTOPLAY_INTENT");
                        if(request != null) {
                            try {
                                request.send();
                            }
                            catch(PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Worked out before the URL is removed from the pending set, because isPending
                    // would be false afterwards.
                    boolean downloadStopped = isCurrent || isPending(url);

                    if(pendingUrls != null) {
                        pendingUrls.remove(url);
                        if(pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    broadcastDownloaded(url, path);

                    // Example: two downloads started set the counter to 2. The first finish lowers
                    // it to 1 and the notification stays. The second lowers it to 0, which saves
                    // the map if it changed and removes the notification through
                    // stopForeground(true).
                    if (downloadStopped) {
                        activeDownloads --;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }

                // The download was tagged with another cache file. AudioCacheUpdater gets every
                // original extra, plus the cache filename, the URL as KEY and the path as PATH, so
                // it can record the download in that file. The call is made only when all three
                // are non-empty.
                if(!isCurrent) {
                    // let the updater record the download in the cache file that requested it
                    String path = intent.getStringExtra("com.elrizo.DarshanRavalSongs.extra.TO_PATH");

                    if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && url != null && !url.isEmpty() && path != null && !path.isEmpty()) {
                        Intent updatedIntent = new Intent("com.elrizo.DarshanRavalSongs.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);

                        updatedIntent.putExtras(intent.getExtras());
                        updatedIntent.putExtra("com.elrizo.DarshanRavalSongs.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        updatedIntent.putExtra("com.elrizo.DarshanRavalSongs.extra.KEY", url);
                        updatedIntent.putExtra("com.elrizo.DarshanRavalSongs.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updatedIntent);
                    }
                }
            }
            if ("com.elrizo.DarshanRavalSongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.elrizo.DarshanRavalSongs.extra.FROM_URI");
                if(url != null && url.length() > 0 && (isCurrent || cache.containsItem(url))) {

                    // Byte counts default to 0 when the extras are missing.
                    long progress = intent.getLongExtra("com.elrizo.DarshanRavalSongs.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.elrizo.DarshanRavalSongs.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.elrizo.DarshanRavalSongs.extra.TO_PATH");

                    // show only the file name of the target path
                    String message = "";
                    // Example: "/data/files/song.mp3" gives "song.mp3". "C:\a\b.mp3" has no "/",
                    // so the backslash is used and the result is "b.mp3". A path with neither
                    // separator is shown whole.
                    if (path != null) {
                        message = path;
                        String separator = "/";
                        int lastSeparatorIndex = message.lastIndexOf(separator);
                        if (lastSeparatorIndex < 0) {
                            separator = "\\";
                            lastSeparatorIndex = message.lastIndexOf(separator);
                        }
                        if (lastSeparatorIndex >= 0) {
                            message = message.substring(lastSeparatorIndex + 1);
                        }
                    }

                    // Byte counts are narrowed to int for the progress bar. The builder is shared,
                    // so the title and the other settings stay the same.
                    Notification notification = getNotificationBuilder()
                            .setContentText(message)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // Uses the id the service was put in the foreground with, so the ongoing
                    // notification is updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.elrizo.DarshanRavalSongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.elrizo.DarshanRavalSongs.extra.FROM_URI");
                if(url != null && url.length() > 0 && (isCurrent || cache.containsItem(url))) {

                    // The status is set before the pending bookkeeping, so listeners see CANCELLED
                    // even if the URL was not pending.
                    cache.setStatus(url, CacheItem.Status.CANCELLED);

                    // Same counter handling as a finished download: the URL is removed from the
                    // pending set, and the last running download triggers the save and removes the
                    // notification.
                    if (isCurrent || isPending(url)) {
                        if(pendingUrls != null) {
                            pendingUrls.remove(url);
                            if(pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads --;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.elrizo.DarshanRavalSongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.elrizo.DarshanRavalSongs.extra.FROM_URI");
                if(url != null && url.length() > 0 && (isCurrent || cache.containsItem(url))) {

                    // The ERROR status is set first. Then the downloader's message is passed on if
                    // there is one; otherwise the generic error is sent.
                    cache.setStatus(url, CacheItem.Status.ERROR);

                    String error = intent.getStringExtra("com.elrizo.DarshanRavalSongs.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        broadcastErrorMessage(url, error);
                    }
                    else {
                        broadcastError();
                    }
                    // Same counter handling as for cancel and finish.
                    if(isCurrent || isPending(url)) {
                        if(pendingUrls != null) {
                            pendingUrls.remove(url);
                            if(pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads --;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles only replies for the filename in savingFile, so replies for any other filename are
     * ignored. Each outcome clears savingFile and then starts the load that was waiting, if there
     * is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elrizo.DarshanRavalSongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.elrizo.DarshanRavalSongs.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {

                    // The save time is stamped when the reply arrives, after any status changes
                    // made while the saver was running.
                    lastSaveTime = System.currentTimeMillis();

                    final Intent saveIntent = new Intent();
                    saveIntent.setAction("com.elrizo.DarshanRavalSongs.AudioCache.broadcast.SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra("com.elrizo.DarshanRavalSongs.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(saveIntent);

                    savingFile = "";

                    if(pendingFile != null && pendingFile.length() > 0) {
                        load(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.elrizo.DarshanRavalSongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elrizo.DarshanRavalSongs.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    // A cancelled save is reported, and the map stays unsaved because lastSaveTime
                    // is not changed.
                    broadcastCancelled(filename);

                    savingFile = "";

                    if(pendingFile != null && pendingFile.length() > 0) {
                        load(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.elrizo.DarshanRavalSongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elrizo.DarshanRavalSongs.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    // A failed save sends the generic error and likewise leaves lastSaveTime
                    // unchanged.
                    broadcastError();

                    savingFile = "";

                    if(pendingFile != null && pendingFile.length() > 0) {
                        load(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED works in two modes. With MERGE_AND_DELETE, the map loaded from another file absorbs
     * the active map, replaces it under the active filename, and the other file is deleted.
     * Without it, a load of the active file is adopted through switchCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elrizo.DarshanRavalSongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.elrizo.DarshanRavalSongs.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    if(intent.getBooleanExtra("com.elrizo.DarshanRavalSongs.extra.MERGE_AND_DELETE", false)) {
                        // A merge-and-delete of the active file itself is skipped.
                        if(!filename.equals(currentFilename)) {

                            AudioCacheMap loadedMap = AudioCacheService.getCacheMap(filename);

                            if(loadedMap != null) {
                                loadedMap.deleteListener = deleteListener;
                                loadedMap.statusListener = statusCallback;

                                // Merges the map that was active into the loaded one, then keeps
                                // the loaded map as the active map.
                                if (loadedMap != cache && cache != null) {
                                    loadedMap.mergeFrom(cache);
                                }
                                cache = loadedMap;

                                // Register the merged map under the current filename
                                putMap(currentFilename, cache);

                                // Delete file
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if(file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean result) {
                                            // the result is not used
                                        }
                                    });
                                    task.execute(path);
                                }

                                // Records the merged file as not found, and removes its old
                                // registry entry so it is no longer looked up under that name.
                                markNotFound(AudioCacheService.this, filename);

                                if (mapsByName != null) {
                                    mapsByName.remove(filename);
                                }

                                // Marks the merged map unsaved, so the next saveCurrent writes it
                                // under currentFilename.
                                lastUpdateTime = System.currentTimeMillis();

                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if(filename.equals(currentFilename)) {

                        // Adopts the loaded map and merges into it what the active map gathered in
                        // the meantime.
                        switchCache(filename, true);

                        if(filename.equals(pendingFile)) {
                            pendingFile = "";
                        }

                        lastUpdateTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // loadingFile is cleared only in this branch. The merge-and-delete branch
                        // leaves it unchanged.
                        loadingFile = "";
                    }
                }
            }
            else if ("com.elrizo.DarshanRavalSongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elrizo.DarshanRavalSongs.extra.FILENAME");
                // A cancel is reported only for the load this service is waiting on.
                if(filename != null && filename.equals(loadingFile)) {

                    broadcastCancelled(filename);

                    loadingFile = "";
                }
            }
            else if ("com.elrizo.DarshanRavalSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.elrizo.DarshanRavalSongs.extra.FILENAME");
                // In merge mode a missing file is only recorded in preferences. Otherwise it
                // counts as an error, but only for the file being loaded.
                if(intent.getBooleanExtra("com.elrizo.DarshanRavalSongs.extra.MERGE_AND_DELETE", false)) {

                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if(filename != null && filename.equals(loadingFile)) {

                        broadcastError();

                        loadingFile = "";
                    }
                }
            }
            else if ("com.elrizo.DarshanRavalSongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elrizo.DarshanRavalSongs.extra.FILENAME");
                // Loader errors in merge mode are ignored. Other errors are reported only for the
                // file being loaded.
                if(!intent.getBooleanExtra("com.elrizo.DarshanRavalSongs.extra.MERGE_AND_DELETE", false)) {
                    if(filename != null && filename.equals(loadingFile)) {
                        broadcastError();

                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies keyed by URL in the KEY extra. Only URLs still in the
     * pending set change the download counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elrizo.DarshanRavalSongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String toUri = intent.getStringExtra("com.elrizo.DarshanRavalSongs.extra.KEY");
                if(toUri != null && toUri.length() > 0) {
                    String path = intent.getStringExtra("com.elrizo.DarshanRavalSongs.extra.PATH");

                    boolean downloadStopped = false;

                    // AUTOPLAY and AUTOPLAY_INTENT are read from the updater's reply. A cancelled
                    // PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.elrizo.DarshanRavalSongs.extra.AUTOPLAY", false)) {
                        PendingIntent request = intent.getParcelableExtra("com.elrizo.DarshanRavalSongs.extra.AUTOPLAY_INTENT");
                        if (request != null) {
                            try {
                                request.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only a pending download lowers the counter, so replies for URLs that are not
                    // pending leave the foreground state as it is.
                    if (isPending(toUri)) {
                        downloadStopped = true;
                    }

                    if(downloadStopped) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(toUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(toUri, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                    else {
                        // A URL that is not pending is still announced as downloaded, with no
                        // change to the bookkeeping.
                        broadcastDownloaded(toUri, path);
                    }
                }
            }
            else if ("com.elrizo.DarshanRavalSongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String toUri = intent.getStringExtra("com.elrizo.DarshanRavalSongs.extra.KEY");
                if(toUri != null && toUri.length() > 0) {

                    // Cancel and error replies only clean up pending state and the counter, and
                    // send no broadcast of their own.
                    if (isPending(toUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(toUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads --;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.elrizo.DarshanRavalSongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String toUri = intent.getStringExtra("com.elrizo.DarshanRavalSongs.extra.KEY");
                if(toUri != null && toUri.length() > 0) {

                    if(isPending(toUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(toUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // The last running download ends here as well: the map is saved if it
                        // changed and the notification is removed.
                        activeDownloads --;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
