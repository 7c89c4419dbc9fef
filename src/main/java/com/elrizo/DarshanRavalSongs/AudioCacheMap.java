/*
 * Holds every known song of one cache by URL in an access-ordered LinkedHashMap, which keeps the
 * least recently used item first. When a put grows the map past maxSize, that item is dropped and
 * its file is deleted through a FileDeleteTask. Setters create a missing item on first use, and
 * readers go through items.get, so any read or write counts as a use. Cache files are written and
 * read as a JSON array in that same order, so the order of use survives a save and reload. A
 * status listener and a delete listener report changes outward.
 */
package com.elrizo.DarshanRavalSongs;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by URL, least recently used first. Its methods are synchronized, since the
 * saver, loader and updater use maps on their worker threads.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onDeleteResult(String file, String path, boolean success);
    }

    /**
     * With maxSize 0, every item put into this map is dropped again at once, so it never holds any
     * item.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called from setStatus while the map's lock is held.
     */
    CacheStatusListener statusListener;
    /**
     * Called on the main thread once a dropped item's file delete finishes. It may be null, in
     * which case the file is still deleted.
     */
    CacheDeleteListener deleteListener;

    private final int maxSize;

    /**
     * Adding one item more than maxSize drops the least recently used one and deletes its file.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        // LinkedHashMap calls this after every put of a new key, so at most one item is dropped
        // per put. With maxSize 2, putting a third URL drops the first one.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if(size() > maxSize) {
                deleteFile(eldest.getValue());
                return true;
            }
            return false;
        }
    };

    public AudioCacheMap(int size, CacheDeleteListener deleteListener) {
        this.maxSize = size;
        this.deleteListener = deleteListener;
    }

    private void deleteFile(final CacheItem item) {
        // Only an item marked cached that has a path has a file to remove. A merely queued item is
        // dropped without touching the disk.
        if(item.cached && item.path.length() > 0) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onDeleted(boolean result) {
                    if(deleteListener != null) {
                        deleteListener.onDeleteResult(item.url, item.path, result);
                    }
                }
            }).execute(item.path);
        }
    }

    /**
     * The item of url, added when the map doesn't hold it yet.
     */
    private CacheItem item(String url) {
        // items.get also moves an existing item to the most recently used end.
        CacheItem item = items.get(url);
        if(item == null) {
            item = new CacheItem(url);
            // This put can push the map past maxSize and drop the least recently used item.
            items.put(url, item);
        }
        return item;
    }

    synchronized void setStatus(String url, CacheItem.Status status) {
        // The listener is told even when the status hasn't changed.
        item(url).status = status;
        if(statusListener != null) {
            statusListener.onStatusChanged(url, status);
        }
    }

    synchronized void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    synchronized void setProgressAndStatus(String url, int progress, CacheItem.Status status) {
        item(url).progress = progress;
        // This nested call re-enters the lock this thread already holds, and notifies the listener
        // once.
        setStatus(url, status);
    }

    synchronized void setCached(String url, boolean cached) {
        item(url).cached = cached;
    }

    synchronized void setPath(String url, String path) {
        item(url).path = path;
    }

    /**
     * A path in the cache folder named after the URL's last segment, numbered when a file or
     * another item already has that name.
     */
    synchronized String createPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if(name == null || name.length() == 0) {
            name = "song";
        }
        // dot > 0 keeps a leading dot in the base. ".mp3" has no extension here and becomes
        // ".mp3-1".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // isTaken ignores the item of url itself, but a file already on disk always forces a new
        // number, even when it is that item's own file.
        for(int i = 1; file.exists() || isTaken(file.getPath(), url); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getPath();
    }

    private boolean isTaken(String path, String url) {
        // This scans every item, so it is linear in the cache size.
        for(CacheItem item : items.values()) {
            if(path.equals(item.path) && !url.equals(item.url)) {
                return true;
            }
        }
        return false;
    }

    synchronized String getPath(String url) {
        CacheItem item = items.get(url);
        // An unknown URL gives "", and getFileName then gives "" as well.
        return item != null ? item.path : "";
    }

    synchronized String getFileName(String url) {
        return new File(getPath(url)).getName();
    }

    /**
     * The app's folder on shared storage, as the map is handed no Context.
     */
    String getDirectory() {
        // Only builds the path; nothing here creates the folder.
        return new File(Environment.getExternalStorageDirectory(), "DarshanRavalSongs").getPath();
    }

    synchronized boolean hasFile(String url) {
        CacheItem item = items.get(url);
        // Uses get rather than containsKey, so this check also counts as a use.
        return item != null && item.cached;
    }

    synchronized boolean containsItem(String url) {
        return items.containsKey(url);
    }

    synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // A known URL returns the map's own live item, so changing its fields changes the map. An
        // unknown URL gives a fresh item with url "" that is not added.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Puts other's items into this map. Where both hold a URL, other's item wins.
     */
    synchronized void mergeFrom(AudioCacheMap other) {
        synchronized(other) {
            // The CacheItem objects are shared with other, not copied. Each put counts as a use,
            // so other's items end up most recently used. If the total exceeds maxSize, this map's
            // least recently used items are dropped and their files deleted.
            items.putAll(other.items);
        }
    }

    /**
     * A cache file is the app's private file of that name: a JSON array of the items, least
     * recently used first.
     */
    synchronized void writeTo(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // values() walks in access order, so the array starts with the least recently used
            // item.
            for(CacheItem item : items.values()) {
                array.put(new JSONObject().put("url", item.url).put("path", item.path).put("cached", item.cached)
                        .put("progress", item.progress).put("status", item.status.name()));
            }
        }
        catch(JSONException e) {
            // Wrapping the JSONException lets callers handle a single exception type.
            throw new IOException(e);
        }
        // MODE_PRIVATE without append replaces any earlier file of that name.
        try(OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    /**
     * A missing file throws FileNotFoundException.
     */
    static AudioCacheMap readFrom(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try(InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the file, which ends the loop.
            for(int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        // The map takes the default size and has no delete listener. If the file holds more items
        // than that size, the earliest ones are dropped while reading, and a cached one still has
        // its file deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for(int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // Items are put in file order, so the order of use is rebuilt. A repeated URL
                // updates the same item and moves it to the end.
                CacheItem item = map.item(o.getString("url"));
                item.path = o.getString("path");
                item.cached = o.getBoolean("cached");
                item.progress = o.getInt("progress");
                item.status = CacheItem.Status.valueOf(o.getString("status"));
            }
        }
        catch(JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
