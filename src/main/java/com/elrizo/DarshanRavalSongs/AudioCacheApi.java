/*
 * Lets a client bound to the cache service start, queue and delete downloads, look up items, paths
 * and the cache folder, and write an item's status, progress and cached flag. Every call is keyed
 * by the song's URL.
 */
package com.elrizo.DarshanRavalSongs;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService may call.
 */
public interface AudioCacheApi {
    /**
     * onSuccess is a PendingIntent the caller hands over, so the service can fire it later on the
     * caller's behalf.
     */
    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent onSuccess);
    boolean queueDownload(String url);
    boolean deleteCached(String url);
    CacheItem getItem(String url);
    boolean containsItem(String url);
    boolean isStored(String url);
    String getItemPath(String url);
    String getItemFileName(String url);
    String getCacheDirectory();
    void setStatus(String url, CacheItem.Status status);
    void setProgress2(String url, int progress);
    void setProgressAndStatus(String url, int progressPercent, CacheItem.Status status);
    void setCached(String url, boolean cached);
}
