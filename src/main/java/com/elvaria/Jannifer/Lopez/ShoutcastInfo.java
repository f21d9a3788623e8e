package com.elvaria.Jannifer.Lopez;

/** A SHOUTcast server's status, as its /7.html page gives it. */
final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero when a source is connected (the stream is online). */
    final int serverStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String streamTitle;

    /** The values in the order of the 7.html fields. */
    ShoutcastInfo(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /** The one "no status" instance; callers compare with it by reference. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The current song title; "" when there is none. */
    String streamTitle() {
        return streamTitle;
    }
}
