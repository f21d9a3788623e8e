/*
 * Defines the per-key operations a bound client can call: update progress, state and the pinned
 * flag; start, cancel or delete downloads; and look up an item, whether it has a file, and its
 * cache path.
 */
package com.elvaria.Jannifer.Lopez;

import android.app.PendingIntent;

/** What AudioCacheService offers its bound clients. */
public interface AudioCacheApi {
    void setItemProgress(String key, int progress);
    void setItemState(String key, CacheItem.State state);
    void setItemDownloaded(String key, boolean downloaded);
    void switchCurrentFile(String filename);
    boolean downloadItem(String key);
    /**
     * The PendingIntent is for autoplay once the download finishes; it matters only when autoplay
     * is true.
     */
    boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    void cancelDownload(String key);
    boolean deleteItem(String key);
    CacheItem getItem(String key);
    boolean isAvailable(String key);
    boolean hasFile(String key);
    String getCachedPath(String key);
}
