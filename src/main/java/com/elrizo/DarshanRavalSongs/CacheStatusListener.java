/*
 * A callback that AudioCacheMap.setStatus fires on every status write.
 */
package com.elrizo.DarshanRavalSongs;

public interface CacheStatusListener {
    void onStatusChanged(String file, CacheItem.Status status);
}
