/*
 * Tracks each item key's file path, pinned flag, download state and progress. The cache file name
 * is an MD5 of the key plus the URL's extension, placed under the app's external music folder.
 * Every setter goes through update, which creates entries on demand and notifies the status
 * listener only when a value really changed. mergeFrom folds another map in and deletes the files
 * that lose. write and read persist the index through AtomicFile.
 */
package com.elvaria.Jannifer.Lopez;

import android.content.Context;
import android.os.Environment;
import android.util.AtomicFile;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The offline cache index: item uri -> CacheItem. Thread-safe; listeners are called outside the
 * lock. All maps share one cache directory. Saved as JSON:
 * {"version":1,"items":[{"key","filePath","pinned","state","progress"}]}.
 */
public class AudioCacheMap {
    /**
     * Receives the key and path of a file that mergeFrom dropped, together with the status
     * reported by FileDeleteTask.
     */
    public interface FileRemovalListener {
        void onRemoved(String key, String path, boolean status);
    }

    /**
     * A shared instance with no delete listener. Anything written to it is visible to every user
     * of EMPTY_MAP.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    /**
     * Read at merge time, so it can be assigned after construction; read creates maps with it
     * null.
     */
    FileRemovalListener deleteListener;
    /**
     * Each caller reads it once into a local, so reassigning it concurrently cannot null it
     * between the check and the call.
     */
    StatusListener statusListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(FileRemovalListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    synchronized boolean isAvailable(String key) {
        // A null key is reported absent without a lookup.
        return key != null && items.containsKey(key);
    }

    synchronized boolean hasFile(String key) {
        CacheItem item = key == null ? null : items.get(key);
        // An entry with an empty filePath counts as having no file. The disk is not checked here;
        // AudioService.cachedPath does that.
        return item != null && item.filePath.length() > 0;
    }

    /** The final cache file of a key; an absolute path (an item's filePath) is returned as is. */
    String getCachedPath(String keyOrPath) {
        // An absolute path comes back unchanged, for example "/data/x.mp3", and null becomes "".
        // Callers therefore get a String and treat "" as "no path".
        if (keyOrPath == null || keyOrPath.length() == 0 || new File(keyOrPath).isAbsolute()) {
            return keyOrPath == null ? "" : keyOrPath;
        }
        String dir = getDirectory();
        // Without an app context or external storage there is no directory, so no cache path can
        // be formed.
        if (dir.length() == 0) {
            return "";
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(keyOrPath);
        return new File(dir, md5(keyOrPath) + (extension.length() > 0 ? "." + extension : "")).getAbsolutePath();
    }

    String getTempPath(String key) {
        String path = getCachedPath(key);
        // An empty path stays empty rather than turning into the bare suffix.
        return path.length() > 0 ? path + FileFetcher.TEMP_SUFFIX : path;
    }

    String getDirectory() {
        Context context = NetworkUtils.appContext();
        // getExternalFilesDir returns null when shared storage is unavailable, which leads to the
        // "" result.
        File music = context == null ? null : context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        return music == null ? "" : new File(music, "audio_cache").getAbsolutePath();
    }

    void setPath(String key, String path) {
        update(key, path, null, null, null);
    }

    void setState(String key, CacheItem.State state) {
        update(key, null, null, state, null);
    }

    synchronized CacheItem.State getState(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.State.NONE : item.state;
    }

    /** Pins or unpins the entry; pinning also points it at its final cache file. */
    void setDownloaded(String key, boolean downloaded) {
        // Unpinning passes a null path, so the stored filePath is left as it was.
        update(key, downloaded ? getCachedPath(key) : null, downloaded, null, null);
    }

    void setProgress(String key, int progress) {
        update(key, null, null, null, progress);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key yields CacheItem.empty() rather than null.
        return item == null ? CacheItem.empty() : item.copy();
    }

    /** Creates the entry if absent, applies the non-null values, and reports a real change. */
    private void update(String key, String path, Boolean pinned, CacheItem.State state, Integer progress) {
        // Captured inside the lock, so the listener call made after the lock sees the state as of
        // this change.
        CacheItem.State changed = null;
        synchronized (this) {
            CacheItem item = items.get(key);
            // A newly created entry is reported even when every supplied value matches the new
            // item's defaults.
            boolean change = item == null;
            if (change) {
                item = new CacheItem();
                items.put(key, item);
            }
            if (path != null && !path.equals(item.filePath)) {
                item.filePath = path;
                change = true;
            }
            if (pinned != null && pinned != item.pinned) {
                item.pinned = pinned;
                change = true;
            }
            if (state != null && state != item.state) {
                item.state = state;
                change = true;
            }
            // The Integer is unboxed against the int field, so a value equal to the stored one is
            // no change.
            if (progress != null && progress != item.progress) {
                item.progress = progress;
                change = true;
            }
            if (change) {
                changed = item.state;
            }
        }
        StatusListener listener = statusListener;
        if (changed != null && listener != null) {
            listener.onStatusChanged(key, changed);
        }
    }

    /**
     * Copies other's entries into this map; other's entry wins, except that an unpinned entry
     * never replaces a pinned one whose file exists. A different file that loses is deleted.
     */
    void mergeFrom(AudioCacheMap other) {
        // Takes a snapshot of other under its own lock and releases it before locking this, so the
        // two maps' locks are never held at the same time.
        Map<String, CacheItem> theirs = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                theirs.put(entry.getKey(), entry.getValue().copy());
            }
        }
        for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
            final String key = entry.getKey();
            CacheItem item = entry.getValue();
            String removed = null;
            synchronized (this) {
                CacheItem mine = items.get(key);
                // Mine counts as present only if its file is on disk. A recorded path whose file
                // is gone never blocks replacement or triggers a deletion.
                boolean mineExists = mine != null && mine.filePath.length() > 0 && new File(mine.filePath).exists();
                // For example, if mine is pinned with an existing file and theirs is unpinned,
                // mine is kept. The continue also skips the status notification for that key.
                if (mineExists && mine.pinned && !item.pinned) {
                    continue;
                }
                // A file is deleted only when it exists and theirs points elsewhere. If both name
                // the same path, the file is kept.
                if (mineExists && !mine.filePath.equals(item.filePath)) {
                    removed = mine.filePath;
                }
                items.put(key, item);
            }
            if (removed != null) {
                final String path = removed;
                final FileRemovalListener listener = deleteListener;
                // The delete listener is captured before the task starts, so the callback uses the
                // listener that was current when the merge ran.
                new FileDeleteTask(status -> {
                    if (listener != null) {
                        listener.onRemoved(key, path, status);
                    }
                }).execute(path);
            }
            // Fires for every adopted entry, even if it equals what was there before.
            StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, item.state);
            }
        }
    }

    /** Saves atomically to file. */
    void write(File file) throws IOException {
        String text;
        try {
            JSONArray array = new JSONArray();
            // Only the snapshot into JSON holds the lock; the disk write happens after it is
            // released.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("key", entry.getKey()).put("filePath", item.filePath)
                            .put("pinned", item.pinned).put("state", item.state.name()).put("progress", item.progress));
                }
            }
            text = new JSONObject().put("version", 1).put("items", array).toString();
        } catch (JSONException e) {
            // JSON failures are wrapped so that callers handle a single IOException type.
            throw new IOException(e);
        }
        AtomicFile atomic = new AtomicFile(file);
        // AtomicFile writes to a new file and swaps it in on finishWrite. failWrite discards that
        // file, leaving the previous index intact.
        FileOutputStream out = atomic.startWrite();
        try {
            out.write(text.getBytes("UTF-8"));
            atomic.finishWrite(out);
        } catch (IOException e) {
            atomic.failWrite(out);
            throw e;
        }
    }

    /** Reads a saved map (without listeners). A download cut off by a restart becomes QUEUED. */
    static AudioCacheMap read(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openRead falls back to AtomicFile's backup if an earlier write was cut off.
        try (InputStream in = new AtomicFile(file).openRead()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) >= 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            // The version field is not checked; only "items" is read.
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.filePath = object.getString("filePath");
                item.pinned = object.getBoolean("pinned");
                // An unknown state name makes valueOf throw IllegalArgumentException, which
                // surfaces below as an IOException.
                item.state = CacheItem.State.valueOf(object.getString("state"));
                if (item.state == CacheItem.State.DOWNLOADING) {
                    item.state = CacheItem.State.QUEUED;
                }
                item.progress = object.getInt("progress");
                // If the file repeats a key, the last entry wins.
                map.items.put(object.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // Signum 1 keeps the digest positive, and %032x pads with zeros. A digest starting
            // with zero bytes still gives 32 hex characters, so names keep a fixed length.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | IOException e) {
            // Java requires MD5 and UTF-8 to be present, so this is unchecked rather than
            // declared.
            throw new IllegalStateException(e);
        }
    }
}
