package com.elvaria.Jannifer.Lopez;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A screen's list of tracks with its current index, play order and modes. Shared by the screen,
 * its playlist manager's worker thread and AudioService, so the item methods are synchronised.
 * Track types in the resource arrays: asset, remote, stream and podcast (an RSS feed, the only
 * type that is expanded, into one remote item per enclosure).
 */
public class Playlist
{
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: next button or intent; COMPLETED: the track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    private static Random random;

    public String id, name, folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String filesSource, titlesSource, descriptionsSource, trackTypesSource;

    private ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /** When the list was built from its sources; kept through saves and loads. */
    private long timestamp;
    private final List<AudioItem> items = new ArrayList<>();
    private int current = -1;
    /** Shuffled play order (item indices), built lazily. */
    private int[] order;

    private Playlist()
    {
    }

    /** True when any entry of the arrays is a feed that has to be fetched. */
    public static boolean needsExpansion(Context ctx, int trackTypesArrayRes, int trackFilesArrayRes)
    {
        String[] types = ctx.getResources().getStringArray(trackTypesArrayRes);
        String[] files = ctx.getResources().getStringArray(trackFilesArrayRes);
        for (int i = 0; i < files.length; i++)
        {
            if ("podcast".equals(typeOf(types, i, files[i])))
                return true;
        }
        return false;
    }

    /** The entry's type token; a missing or empty one follows from the file. */
    private static String typeOf(String[] types, int i, String file)
    {
        String t = i < types.length ? types[i].trim().toLowerCase(Locale.US) : "";
        return !t.isEmpty() ? t : file.startsWith("http://") || file.startsWith("https://") ? "remote" : "asset";
    }

    /** Creates the shared random source used for shuffling. */
    public static synchronized void prepare()
    {
        if (random == null)
            random = new Random();
    }

    public synchronized int size()
    {
        return items.size();
    }

    public synchronized boolean isValidIndex(int i)
    {
        return i >= 0 && i < items.size();
    }

    public synchronized AudioItem itemAt(int i)
    {
        return isValidIndex(i) ? items.get(i) : null;
    }

    /** The cache key of item i (its uri), or null. */
    public synchronized String keyAt(int i)
    {
        return isValidIndex(i) ? items.get(i).uri : null;
    }

    public synchronized int currentIndex()
    {
        return current;
    }

    public synchronized AudioItem currentItem()
    {
        return itemAt(current);
    }

    public synchronized void setCurrentIndex(int i)
    {
        if (isValidIndex(i))
            current = i;
    }

    /** True for the current track only. */
    public synchronized boolean isCurrent(int i)
    {
        return isValidIndex(i) && i == current;
    }

    public synchronized int indexOf(AudioItem it)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).isSameAs(it))
                return i;
        }
        return -1;
    }

    public synchronized int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (TextUtils.equals(items.get(i).uri, uri))
                return i;
        }
        return -1;
    }

    /** The same list by identity, though perhaps another copy of it. */
    public boolean sameAs(Playlist other)
    {
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean isSame(Object other)
    {
        return this == other;
    }

    public boolean hasSameTracks(Playlist other)
    {
        int n = size();
        if (other == null || other.size() != n)
            return false;
        for (int i = 0; i < n; i++)
        {
            if (!TextUtils.equals(keyAt(i), other.keyAt(i)))
                return false;
        }
        return true;
    }

    /** Makes a new random play order starting at the current track; rows keep their order. */
    public synchronized void shuffle()
    {
        prepare();
        int n = items.size();
        order = new int[n];
        for (int i = 0; i < n; i++)
            order[i] = i;
        for (int i = n - 1; i > 0; i--)
        {
            int j = random.nextInt(i + 1), t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        for (int i = 0; i < n; i++)
        {
            if (order[i] == current)
            {
                order[i] = order[0];
                order[0] = current;
                break;
            }
        }
    }

    /** Position of item i in the play order, or -1. */
    private int position(int i)
    {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return i;
        if (order == null || order.length != items.size())
            shuffle();
        for (int p = 0; p < order.length; p++)
        {
            if (order[p] == i)
                return p;
        }
        return -1;
    }

    private int trackAt(int position)
    {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /** Steps back in the play order; ALL_TRACKS wraps from the first track to the last. */
    public synchronized void previous()
    {
        int n = items.size();
        if (n == 0)
            return;
        int p = position(current) - 1;
        if (p < 0)
            p = repeatMode == RepeatMode.ALL_TRACKS ? n - 1 : 0;
        current = trackAt(p);
    }

    /**
     * Steps on in the play order and tells whether there is a next track: ONE_TRACK repeats the
     * current one when it completed, ALL_TRACKS wraps at the end, OFF ends there.
     */
    public synchronized boolean advance(AdvanceReason reason)
    {
        int n = items.size();
        if (n == 0)
            return false;
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(current))
            return true;
        int p = position(current) + 1;
        if (p >= n)
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            p = 0;
        }
        current = trackAt(p);
        return true;
    }

    private synchronized JSONObject toJson() throws JSONException
    {
        JSONArray array = new JSONArray();
        for (AudioItem it : items)
        {
            array.put(new JSONObject().put("uri", it.uri).put("title", it.title)
                    .put("description", it.description).put("album", it.album).put("artist", it.artist)
                    .put("year", it.year).put("source", it.source.name()));
        }
        return new JSONObject().put("version", 1).put("timestamp", timestamp).put("id", id)
                .put("name", name).put("folder", folder).put("expandMode", expandMode.name())
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("currentIndex", current).put("filesSource", filesSource)
                .put("titlesSource", titlesSource).put("descriptionsSource", descriptionsSource)
                .put("trackTypesSource", trackTypesSource).put("items", array);
    }

    private static Playlist fromJson(JSONObject o, long timestamp) throws JSONException
    {
        Playlist p = new Playlist();
        p.timestamp = timestamp;
        p.id = o.optString("id", null);
        p.name = o.optString("name", null);
        p.folder = o.optString("folder", null);
        p.expandMode = ExpandMode.valueOf(o.getString("expandMode"));
        p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
        p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
        p.filesSource = o.optString("filesSource", null);
        p.titlesSource = o.optString("titlesSource", null);
        p.descriptionsSource = o.optString("descriptionsSource", null);
        p.trackTypesSource = o.optString("trackTypesSource", null);
        JSONArray array = o.getJSONArray("items");
        for (int k = 0; k < array.length(); k++)
        {
            JSONObject j = array.getJSONObject(k);
            AudioItem it = new AudioItem(j.getString("uri"), j.optString("title", null),
                    j.optString("description", null), AudioItem.Source.valueOf(j.getString("source")));
            it.album = j.optString("album", null);
            it.artist = j.optString("artist", null);
            it.year = j.optString("year", null);
            p.items.add(it);
        }
        int i = o.optInt("currentIndex", 0);
        p.current = p.isValidIndex(i) ? i : p.items.isEmpty() ? -1 : 0;
        return p;
    }

    /**
     * Builds a playlist from the resource arrays: plain entries as they are, podcast feeds fetched
     * and expanded (on the caller's thread; cancel() may come from another thread).
     */
    public static class PlaylistExpander
    {
        public String key, playlistId;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String filesSource, titlesSource, descriptionsSource, trackTypesSource;

        private final List<AudioItem> items = new ArrayList<>();
        /** Feeds were asked for and none could be had. */
        private boolean failed;
        private volatile boolean running, done, cancelled;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context ctx)
        {
            playlistId = ctx.getClass().getName();
        }

        public PlaylistExpander(String id, String name)
        {
            key = id;
            playlistId = name;
        }

        /** Adds the plain entries of the four arrays; feeds are skipped, nothing is fetched. */
        public PlaylistExpander withResources(Context ctx, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
        {
            android.content.res.Resources r = ctx.getResources();
            return add(r.getStringArray(filesRes), r.getStringArray(titlesRes), r.getStringArray(descriptionsRes),
                    r.getStringArray(typesRes), false);
        }

        /** Adds the entries, fetching and expanding each podcast feed. */
        public PlaylistExpander addEntries(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            return add(files, titles, descriptions, trackTypes, true);
        }

        private PlaylistExpander add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand)
        {
            running = true;
            int feeds = 0, expanded = 0;
            for (int i = 0; i < files.length && !cancelled; i++)
            {
                String type = typeOf(types, i, files[i]);
                String title = i < titles.length ? titles[i] : "";
                String description = i < descriptions.length ? descriptions[i] : "";
                if ("podcast".equals(type))
                {
                    if (!expand)
                        continue;
                    feeds++;
                    try
                    {
                        items.addAll(readFeed(files[i]));
                        expanded++;
                    }
                    catch (IOException | XmlPullParserException e)
                    {
                        Log.w("Playlist", "cannot expand " + files[i], e);
                    }
                }
                else
                {
                    items.add(new AudioItem(files[i], title, description, "stream".equals(type) ? AudioItem.Source.LIVE_STREAM
                            : "remote".equals(type) ? AudioItem.Source.REMOTE : AudioItem.Source.ASSET));
                }
            }
            failed |= feeds > 0 && expanded == 0;
            running = false;
            done = true;
            return this;
        }

        /** One remote item per enclosure of the RSS feed at url; the channel title is the album. */
        private List<AudioItem> readFeed(String url) throws IOException, XmlPullParserException
        {
            List<AudioItem> list = new ArrayList<>();
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            try (InputStream in = c.getInputStream())
            {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                String album = null, title = null, description = null;
                List<String> urls = null;
                for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next())
                {
                    if (cancelled)
                        throw new IOException("cancelled");
                    String tag = parser.getName();
                    if (e == XmlPullParser.START_TAG && "item".equals(tag))
                    {
                        title = description = null;
                        urls = new ArrayList<>();
                    }
                    else if (e == XmlPullParser.START_TAG && "title".equals(tag))
                    {
                        if (urls != null)
                            title = parser.nextText();
                        else if (album == null)
                            album = parser.nextText();
                    }
                    else if (e == XmlPullParser.START_TAG && "description".equals(tag) && urls != null)
                        description = parser.nextText();
                    else if (e == XmlPullParser.START_TAG && "enclosure".equals(tag) && urls != null)
                        urls.add(parser.getAttributeValue(null, "url"));
                    else if (e == XmlPullParser.END_TAG && "item".equals(tag) && urls != null)
                    {
                        for (String u : urls)
                        {
                            AudioItem it = new AudioItem(u, title, description, AudioItem.Source.REMOTE);
                            it.album = album;
                            list.add(it);
                        }
                        urls = null;
                    }
                }
            }
            finally
            {
                c.disconnect();
            }
            return list;
        }

        /** The playlist, or null when every feed asked for failed. */
        public Playlist build()
        {
            if (failed)
                return null;
            Playlist p = new Playlist();
            p.id = key;
            p.folder = key;
            p.name = playlistId;
            p.expandMode = expandMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.filesSource = filesSource;
            p.titlesSource = titlesSource;
            p.descriptionsSource = descriptionsSource;
            p.trackTypesSource = trackTypesSource;
            p.items.addAll(items);
            p.current = items.isEmpty() ? -1 : 0;
            p.timestamp = System.currentTimeMillis();
            return p;
        }

        public void cancel()
        {
            cancelled = true;
            HttpURLConnection c = connection;
            if (running && c != null)
                c.disconnect();
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public boolean isRunning()
        {
            return running;
        }

        public boolean isDone()
        {
            return done;
        }
    }

    /** Loads a playlist from, or saves one to, a JSON file in the app's private files. */
    public static class PlaylistFile
    {
        public enum FileState { IDLE, LOADING, LOADED, SAVING, SAVED, ERROR, CANCELLED }

        /** Set to CANCELLED from other threads; load and save never overwrite that. */
        public volatile FileState state = FileState.IDLE;
        /** The playlist's build time in ms since the epoch, valid after load(). */
        public long lastModified;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile()
        {
        }

        /** Takes a snapshot of p for save(). */
        public PlaylistFile(Playlist p)
        {
            try
            {
                json = p.toJson();
            }
            catch (JSONException e)
            {
                state = FileState.ERROR;
            }
        }

        private void setState(FileState s)
        {
            if (state != FileState.CANCELLED)
                state = s;
        }

        public void load(Context ctx, String fileName) throws IOException
        {
            setState(FileState.LOADING);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = ctx.openFileInput(fileName))
            {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    bytes.write(buffer, 0, n);
                JSONObject o = new JSONObject(bytes.toString("UTF-8"));
                if (o.optInt("version") != 1 || !o.has("items"))
                {
                    setState(FileState.ERROR);
                    return;
                }
                lastModified = o.optLong("timestamp", ctx.getFileStreamPath(fileName).lastModified());
                playlist = fromJson(o, lastModified);
                setState(FileState.LOADED);
            }
            catch (JSONException | IllegalArgumentException e)
            {
                setState(FileState.ERROR);
                throw new IOException(e);
            }
            catch (IOException e)
            {
                setState(FileState.ERROR);
                throw e;
            }
        }

        /** Writes a temporary file and renames it over fileName, so no half file is left. */
        public void save(Context ctx, String fileName) throws IOException
        {
            setState(FileState.SAVING);
            File tmp = ctx.getFileStreamPath(fileName + ".tmp");
            try (OutputStream out = ctx.openFileOutput(tmp.getName(), Context.MODE_PRIVATE))
            {
                if (json == null)
                    throw new IOException("no playlist to save");
                out.write(json.toString().getBytes("UTF-8"));
            }
            catch (IOException e)
            {
                setState(FileState.ERROR);
                throw e;
            }
            if (!tmp.renameTo(ctx.getFileStreamPath(fileName)))
            {
                setState(FileState.ERROR);
                throw new IOException("cannot rename " + tmp);
            }
            setState(FileState.SAVED);
        }

        /** The playlist that was loaded, or null. */
        public Playlist build(Context ctx)
        {
            return playlist;
        }

        public boolean isCancelled()
        {
            return state == FileState.CANCELLED;
        }

        public boolean hasError()
        {
            return state == FileState.ERROR;
        }

        public boolean isLoading()
        {
            return state == FileState.LOADING;
        }

        public boolean isSaving()
        {
            return state == FileState.SAVING;
        }
    }
}
