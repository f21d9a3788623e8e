/*
 * Runs the same LOAD and EXPAND tests against three screens, each with its own IntentService class
 * found by name, its own action and broadcast prefix and its own playlist file. handle builds a
 * new manager for every intent, runs its handleIntent on the test thread, idles the main looper to
 * deliver the local broadcasts and returns the last one recorded. The manager's current playlist
 * is read and set through its static methods by reflection. A ContentServer is started only in the
 * feed test; stopServer stops it after each test.
 */
package com.elvaria.Jannifer.Lopez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import contentserver.ContentServer;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** LOAD and EXPAND through each screen's playlist manager, as the screens send them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.elvaria.Jannifer.Lopez.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * One day in milliseconds (86,400,000), sent as the maximum age, so a file half a day old
     * loads and one two days old is stale.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each screen name is the single parameter and appears in the test's name.
        return Arrays.asList(new Object[] {"Audio316149"}, new Object[] {"Audio316150"}, new Object[] {"Audio316151"});
    }

    private final String screen;
    private final String file;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Class<? extends IntentService> manager;
    private ContentServer server;

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
        // For example "Audio316149_playlist.json".
        file = screen + "_playlist.json";
    }

    @Before
    @SuppressWarnings("unchecked")
    public void listen() throws Exception {
        manager = (Class<? extends IntentService>) Class.forName(P + screen + "_PlaylistManager");
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(broadcast(b));
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Whole intents are kept so tests can read the STATUS extra as well as the action.
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop();
    }

    private String broadcast(String name) {
        return P + screen + ".PlaylistManager.broadcast." + name;
    }

    private Intent intent(String action) {
        return new Intent(P + screen + ".PlaylistManager.action." + action).putExtra(EXTRA + "FILENAME", file);
    }

    /** Hands the intent to a new manager's worker method, then delivers its broadcasts. */
    private Intent handle(Intent intent) {
        broadcasts.clear();
        // The controller's handleIntent calls the worker method on this thread, so the work is
        // done when it returns.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // The last broadcast is the outcome; if none was sent, get(-1) throws and the test fails.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private Intent load() {
        return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
    }

    private Playlist current() {
        return ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist");
    }

    private void writeFile(long timestamp) throws Exception {
        // Version 1 with two items and currentIndex 1, so the loaded current item is the live
        // stream and repeat is ALL_TRACKS.
        writeFile("{\"version\":1,\"timestamp\":" + timestamp + ",\"id\":\"list\",\"name\":\"owner\","
                + "\"folder\":\"list\",\"expandMode\":\"AUTOMATIC\",\"shuffleMode\":\"SHUFFLE\","
                + "\"repeatMode\":\"ALL_TRACKS\",\"currentIndex\":1,\"items\":["
                + "{\"uri\":\"a.mp3\",\"title\":\"A\",\"source\":\"ASSET\"},"
                + "{\"uri\":\"http://localhost:8316/live\",\"title\":\"Radio\",\"source\":\"LIVE_STREAM\"}]}");
    }

    private void writeFile(String json) throws Exception {
        // Written to the app's private files folder, where getFileStreamPath checks for it in the
        // error test.
        try (OutputStream out = ctx.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(json.getBytes("UTF-8"));
        }
    }

    /** Expands Audio316149's arrays (asset, asset, remote, stream, podcast) into an empty list. */
    private Intent expand() {
        // An empty list whose name "owner" must survive expansion, as the feed test checks.
        Playlist skeleton = new Playlist.PlaylistExpander("list", "owner").build();
        ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist", ClassParameter.from(Playlist.class, skeleton));
        // Every screen expands Audio316149's resource arrays, so the expected counts are the same
        // for all three.
        return intent("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio316149_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio316149_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio316149_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio316149_track_types);
    }

    @Test
    public void loadTellsMissingFreshAndStaleFilesApart() throws Exception {
        // No file has been written yet in this test, so the status is NOT_FOUND.
        Intent missing = handle(load());
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        // Half a day old against a one-day limit, so the file loads.
        writeFile(System.currentTimeMillis() - DAY / 2);
        assertEquals(broadcast("PLAYLIST_LOADED"), handle(load()).getAction());
        Playlist loaded = current();
        assertEquals(2, loaded.size());
        assertEquals(1, loaded.currentIndex());
        assertTrue(loaded.currentItem().source.isLiveStream());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

        // Two days old against a one-day limit, so the file is reported STALE.
        writeFile(System.currentTimeMillis() - 2 * DAY);
        Intent stale = handle(load());
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // A file of another version is an error; the manager is not left loading
        writeFile("{\"version\":2,\"items\":[]}");
        Intent unreadable = handle(load());
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), unreadable.getAction());
        assertEquals("ERROR_LOADING", unreadable.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandFetchesTheFeedAndSavesTheList() throws Exception {
        // Started on the fixed ContentServer.PORT rather than port 0, since the feed's address is
        // not chosen by this test.
        server = ContentServer.start(new File("stubs/content"), ContentServer.PORT);
        // The last broadcast is SAVED because SAVE_AFTER_EXPANDING is set; EXPANDED must have come
        // first.
        assertEquals(broadcast("PLAYLIST_SAVED"), handle(expand()).getAction());
        assertEquals(broadcast("PLAYLIST_EXPANDED"), broadcasts.get(0).getAction());
        Playlist expanded = current();
        assertEquals(6, expanded.size()); // four plain entries and the feed's two episodes
        // The feed's two episodes follow the four plain entries at indexes 4 and 5.
        assertEquals("http://localhost:8316/audio/remote01.mp3", expanded.keyAt(4));
        assertEquals("http://localhost:8316/audio/remote02.mp3", expanded.keyAt(5));
        assertTrue(expanded.itemAt(5).isCacheable());
        assertEquals("owner", expanded.name);

        // The saved file is fresh and loads back with the episodes
        assertEquals(broadcast("PLAYLIST_LOADED"), handle(load()).getAction());
        // The list loaded from the saved file has the same tracks as the one just expanded.
        assertTrue(current().hasSameTracks(expanded));
    }

    @Test
    public void expandWithUnreachableFeedIsAnError() {
        // No server runs in this test, so fetching the feed fails.
        Intent error = handle(expand());
        assertEquals(broadcast("ERROR"), error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        // SAVE_AFTER_EXPANDING was set, yet a failed expansion writes no file.
        assertFalse(ctx.getFileStreamPath(file).exists());
    }
}
