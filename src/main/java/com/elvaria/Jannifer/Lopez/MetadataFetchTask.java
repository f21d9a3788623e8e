/*
 * doInBackground builds the status URL from the stream's scheme, host and port and reads at most
 * 4096 bytes. It strips tags, then parses six integers and a title. onPostExecute passes the
 * result, null included, straight to the listener.
 */
package com.elvaria.Jannifer.Lopez;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its SHOUTcast v1 page scheme://host:port/7.html, whose body
 * is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * The result is null when the server has no such page (not worth asking again), and
 * ShoutcastInfo.empty() when it could not be reached (worth another try).
 */
final class MetadataFetchTask extends TrackInfoTask<String, ShoutcastInfo> {
    private static final int TIMEOUT_MS = 10000;
    private static final int MAX_BYTES = 4096;

    interface Listener {
        void onMetadataFetched(ShoutcastInfo info);
    }

    private final Listener listener;

    MetadataFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... streamUrls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrls[0]);
            // getPort() is -1 when the stream URL has no explicit port, and this constructor then
            // leaves the scheme's default port in place.
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection)status.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast v1 sends the audio itself to clients that are not browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            String type = connection.getContentType();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || type != null && type.startsWith("audio/")) {
                return null;
            }
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[MAX_BYTES];
            int length = 0;
            int read;
            // Reads until the stream ends or the buffer is full, so a longer page is cut at 4096
            // bytes.
            while (length < MAX_BYTES && (read = in.read(buffer, length, MAX_BYTES - length)) > 0) {
                length += read;
            }
            String[] fields = new String(buffer, 0, length, "UTF-8")
                    .replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (fields.length < 7) {
                return null;
            }
            int[] values = new int[6];
            for (int i = 0; i < 6; i++) {
                // A field that is not a number raises NumberFormatException, which returns null,
                // as for a missing page.
                values[i] = Integer.parseInt(fields[i].trim());
            }
            return new ShoutcastInfo(values[0], values[1], values[2], values[3], values[4], values[5],
                    Html.fromHtml(fields[6]).toString().trim());
        } catch (NumberFormatException e) {
            return null;
        } catch (IOException e) {
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        listener.onMetadataFetched(info);
    }
}
