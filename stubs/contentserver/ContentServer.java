/*
 * Unlike a real Shoutcast v1 server, this radio has no source client. /live replays the first
 * audio file in the folder over a plain HTTP response, and /7.html reports counts taken only from
 * those replays.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's outside servers, on 127.0.0.1: the podcast host (/podcast/feed.xml, an
 * RSS 2.0 feed of the folder's audio files), the file host (/audio/NAME) and a Shoutcast v1 radio
 * (/live, an endless loop of the first audio file; /7.html, its status from the real listeners).
 */
public final class ContentServer {
    public static final int PORT = 8316;
    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE = 32; // kbit/s, as the files in stubs/content
    private static final byte[] NOT_FOUND = "Not found".getBytes(StandardCharsets.UTF_8);

    private final File folder;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Set<String> uniqueListeners = new HashSet<>();
    private int listeners;
    private int peakListeners;

    private ContentServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    /** Starts serving folder on port (0 = any free port). */
    public static ContentServer start(File folder, int port) throws IOException {
        return new ContentServer(folder, port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** args: [folder (default stubs/content)] [port (default PORT)]; runs until killed. */
    public static void main(String[] args) throws Exception {
        ContentServer s = start(new File(args.length > 0 ? args[0] : "stubs/content"),
                args.length > 1 ? Integer.parseInt(args[1]) : PORT);
        System.out.println("Content server on http://localhost:" + s.getPort() + "/");
    }

    private static String type(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        switch (ext) {
            case "mp3": return "audio/mpeg";
            case "ogg": return "audio/ogg";
            case "m4a": return "audio/mp4";
            default: return null;
        }
    }

    private static String base(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The folder's audio files, sorted by name. */
    private File[] audioFiles() {
        File[] files = folder.listFiles(f -> f.isFile() && type(f.getName()) != null);
        files = files == null ? new File[0] : files;
        Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
        return files;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            File[] files = audioFiles();
            if (!"GET".equals(ex.getRequestMethod())) {
                send(ex, 404, "text/plain", NOT_FOUND);
            } else if (path.startsWith("/audio/")) {
                String name = path.substring(7);
                for (File f : files) {
                    if (f.getName().equals(name)) {
                        send(ex, 200, type(name), Files.readAllBytes(f.toPath()));
                        return;
                    }
                }
                send(ex, 404, "text/plain", NOT_FOUND);
            } else if (path.equals("/podcast/feed.xml")) {
                send(ex, 200, "application/rss+xml; charset=utf-8", feed(ex, files));
            } else if (path.equals("/live") && files.length > 0) {
                live(ex, files[0]);
            } else if (path.equals("/7.html") && files.length > 0) {
                String body;
                synchronized (this) {
                    // In the Shoutcast v1 status line, the second field is the stream status and
                    // the sixth is the bitrate. Here they are fixed at 1 and at the BITRATE
                    // constant instead of coming from a connected source, and the song title is
                    // always the first file's name.
                    body = "<html><body>" + listeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                            + uniqueListeners.size() + "," + BITRATE + "," + base(files[0].getName()) + "</body></html>";
                }
                send(ex, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", NOT_FOUND);
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    private byte[] feed(HttpExchange ex, File[] files) {
        String host = ex.getRequestHeaders().getFirst("Host");
        String root = "http://" + (host != null ? host : "localhost:" + getPort());
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n"
                + "<title>Test Podcast</title>\n<description>Audio files of the local content server</description>\n"
                + "<link>" + esc(root) + "/</link>\n");
        for (File f : files) {
            String name = f.getName();
            sb.append("<item><title>").append(esc(base(name))).append("</title><description>Audio file ")
                    .append(esc(name)).append("</description><pubDate>")
                    .append(rfc822.format(new Date(f.lastModified()))).append("</pubDate><guid isPermaLink=\"false\">")
                    .append(esc(name)).append("</guid><enclosure url=\"").append(esc(root)).append("/audio/")
                    .append(esc(name)).append("\" length=\"").append(f.length()).append("\" type=\"")
                    .append(type(name)).append("\"/></item>\n");
        }
        return sb.append("</channel></rss>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Loops the file's audio frames at about BITRATE until the client goes away. */
    private void live(HttpExchange ex, File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        int start = 0; // skip an ID3v2 tag, so only audio frames are looped
        if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            start = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | data[9] & 0x7f);
        }
        ex.getResponseHeaders().set("Content-Type", type(file.getName()));
        ex.sendResponseHeaders(200, 0);
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(ex.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            OutputStream out = ex.getResponseBody();
            int chunk = BITRATE * 1000 / 8 / 4, pos = start; // a quarter second of audio
            while (!Thread.currentThread().isInterrupted()) {
                for (int left = chunk; left > 0; ) {
                    int n = Math.min(left, data.length - pos);
                    out.write(data, pos, n);
                    left -= n;
                    pos = pos + n < data.length ? pos + n : start;
                }
                out.flush();
                Thread.sleep(250);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }
}
