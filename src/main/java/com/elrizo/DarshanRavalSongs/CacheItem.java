/*
 * A plain, mutable record that AudioCacheMap creates, changes and writes to its JSON file.
 */
package com.elrizo.DarshanRavalSongs;

/**
 * One song of the audio cache: where it comes from, where its file is and how far it got.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String url;
    /**
     * "" means no file; AudioCacheMap skips deleting an item with an empty path.
     */
    public String path = "";
    public boolean cached;
    public int progress;
    /**
     * A new item starts as READY, not cached, at progress 0.
     */
    public Status status = Status.READY;

    CacheItem(String url) {
        this.url = url;
    }

    /**
     * An item for no URL, given where a URL is unknown.
     */
    static CacheItem empty() {
        return new CacheItem("");
    }
}
