/*
 * fetch() gets a 2xx connection from connect(), which follows redirects itself. It rejects
 * unwanted content types, streams the body into the .part file while asking the callback whether
 * to stop, then renames that file over the target. An IOException removes the part file before it
 * propagates, and the connection is disconnected in every case.
 */
package com.elvaria.Jannifer.Lopez;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HTTP(S). The bytes go to a sibling ".part" file that is renamed
 * to the target only once complete; the callback is told the total and the progress, and stops
 * the download by returning true.
 */
public final class FileFetcher {
    /**
     * getBufferSize is the least number of bytes between progress reports, not the read buffer
     * size, which is fixed at 16 KiB.
     */
    public interface ProgressCallback {
        int getBufferSize();
        boolean reportProgress(long bytesDownloaded);
        void setTotalBytes(long totalBytes);
    }

    static final String TEMP_SUFFIX = ".part";
    private static final int MAX_REDIRECTS = 5;

    private FileFetcher() {
    }

    public static void fetch(String uri, File to, String accept, Collection<String> unacceptableMimeTypes, ProgressCallback cb) throws IOException {
        HttpURLConnection connection = connect(uri, accept);
        File part = new File(to.getPath() + TEMP_SUFFIX);
        try {
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type);
            }
            long total = 0;
            try {
                // A missing header gives null, which parseLong rejects, so total stays 0 for an
                // unknown length.
                total = Long.parseLong(connection.getHeaderField("Content-Length"));
            } catch (NumberFormatException e) {
                // unknown length
            }
            cb.setTotalBytes(total);
            int step = cb.getBufferSize();
            File dir = part.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            boolean stop = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16 * 1024];
                long done = 0, reported = 0;
                // With a step of 65536 and full 16384-byte reads, reports come at 65536, 131072
                // and so on. A step of 0 or less reports after every read.
                for (int n; !stop && (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (done - reported >= step) {
                        reported = done;
                        stop = cb.reportProgress(done);
                    }
                }
                // A final report with the full count is sent unless the callback has already asked
                // to stop.
                stop = stop || cb.reportProgress(done);
            }
            if (stop) {
                part.delete();
                return;
            }
            // If the plain rename fails, the target is deleted and the rename tried once more.
            // Only when that also fails is the write an error.
            if (!part.renameTo(to) && !(to.delete() && part.renameTo(to))) {
                throw new IOException("Unable to write " + to);
            }
        } catch (IOException e) {
            part.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
    }

    /** Opens a GET connection with a 2xx reply, following up to MAX_REDIRECTS redirects. */
    private static HttpURLConnection connect(String uri, String accept) throws IOException {
        URL url = new URL(uri);
        for (int hop = 0; ; hop++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // The loop handles redirects so that each hop counts against MAX_REDIRECTS. A relative
            // Location is resolved against the current URL.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code / 100 == 2) {
                return connection;
            }
            connection.disconnect();
            if (code / 100 != 3 || location == null || hop >= MAX_REDIRECTS) {
                throw new IOException("HTTP " + code);
            }
            url = new URL(url, location);
        }
    }
}
