/*
 * The background step reads the title, album, artist and year of one path or URL, and
 * onPostExecute hands them to the listener in that order. A source that cannot be read still
 * reaches the listener, with four nulls.
 */
package com.elvaria.Jannifer.Lopez;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of an audio file or URL; all four are null when they cannot be read. */
final class StreamMetadataTask extends TrackInfoTask<String, String[]> {
    /**
     * Any of the four values may be null.
     */
    interface Listener {
        void onMetadataFetched(String title, String album, String artist, String year);
    }

    private final Listener listener;

    StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The check ignores case. Web addresses use the overload with a headers map, since the
            // one-argument form takes a local path.
            if (uris[0].matches("(?i)https?://.*")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return tags(retriever);
        } catch (RuntimeException e) {
            return new String[4];
        } finally {
            // The return value is computed before this runs, so the tags are read before the
            // retriever is freed.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onMetadataFetched(tags[0], tags[1], tags[2], tags[3]);
    }

    /** Title, album, artist (else album artist) and year (else the date's first 4 characters). */
    static String[] tags(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (artist == null) {
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        if (year == null && date != null && date.length() >= 4) {
            year = date.substring(0, 4);
        }
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), artist, year};
    }

    /**
     * Swallows release errors so that the finally block cannot replace the result with an
     * exception.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing more to free
        }
    }
}
