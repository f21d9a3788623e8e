/*
 * Reads tag strings from an asset file in doInBackground and hands exactly four of them to the
 * listener in onPostExecute. The retriever is released and the descriptor closed in every case.
 */
package com.elvaria.Jannifer.Lopez;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an (uncompressed) asset, which the task closes; nulls when unreadable. */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final StreamMetadataTask.Listener listener;

    AssetMetadataTask(StreamMetadataTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The descriptor's offset and length pick out the asset's byte range inside the file
            // that holds it, so only that track is read.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return StreamMetadataTask.tags(retriever);
        } catch (RuntimeException e) {
            // A failed read still yields four slots, so onPostExecute can index 0 to 3 and the
            // listener receives nulls rather than an exception.
            return new String[4];
        } finally {
            StreamMetadataTask.release(retriever);
            try {
                // Closing here makes this task the owner of the descriptor; callers must not use
                // it after execute.
                file.close();
            } catch (IOException e) {
                // Already closed
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // The tags are passed in the order the array holds them, whether they came from a
        // successful read or the all-null fallback.
        listener.onMetadataFetched(tags[0], tags[1], tags[2], tags[3]);
    }
}
