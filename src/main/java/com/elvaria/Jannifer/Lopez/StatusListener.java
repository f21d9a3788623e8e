package com.elvaria.Jannifer.Lopez;

/** Told when an entry of an AudioCacheMap changes. */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.State status);
}
