package com.elvaria.Jannifer.Lopez;

/**
 * One entry of the offline cache index: the entry's file, whether it is downloaded and kept,
 * its state and its saved progress (resume position).
 */
public class CacheItem {
    public enum State { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public String filePath = "";
    public boolean pinned;
    public State state = State.NONE;
    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.filePath = filePath;
        item.pinned = pinned;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
