/*
 * Tests AudioCacheService by creating it with Robolectric, sending it action intents or calling
 * its methods, and then starting by hand each service it asked for, which works on its own worker
 * thread. Every AudioCache and FileDownloader broadcast is recorded in actions as a short name.
 * await spins the main looper until an expected state shows. The files come from stubs/content
 * through a ContentServer started on port 0 and addressed through getPort(). tearDown destroys the
 * cache service and every worker, unregisters the recorder, registers null for both index names
 * and stops the server, so each test begins from the same static state.
 */
package com.elvaria.Jannifer.Lopez;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The offline cache through AudioCacheService's intents and API, with the services it starts run
 * on their own worker threads and FileDownloader fetching from the content server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.elvaria.Jannifer.Lopez.";
    /**
     * Index file names; tearDown registers null under both so that no map registered in one test
     * is seen by the next.
     */
    private static final String INDEX = "test_cache.dat", SCREEN_INDEX = "Audio316149_cache.dat";

    private final List<String> actions = new ArrayList<>();
    /**
     * Every worker that runNextStarted builds is kept here for tearDown to destroy; a test that
     * destroys one itself must remove it first, or it is destroyed twice.
     */
    private final List<IntentServiceController<?>> started = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the package prefix and ".broadcast", so
            // "com.elvaria.Jannifer.Lopez.AudioCache.broadcast.DOWNLOADED" is recorded as
            // "AudioCache.DOWNLOADED".
            actions.add(intent.getAction().substring(P.length()).replace(".broadcast", ""));
        }
    };
    private ContentServer server;
    private String base;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed in, so the URLs are built from the port the server reports rather than
        // a fixed one.
        server = ContentServer.start(new File("stubs/content"), 0);
        base = "http://127.0.0.1:" + server.getPort();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.CANCELLED");
        filter.addAction(P + "FileDownloader.broadcast.ERROR");
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An intent's categories must all be in a filter for it to match, so the default category
        // is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Created only after the recorder is registered, so broadcasts sent while the service is
        // created are recorded too.
        startCacheService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        for (IntentServiceController<?> c : started) {
            c.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        AudioCacheService.registerCache(INDEX, null);
        AudioCacheService.registerCache(SCREEN_INDEX, null);
        if (server != null) {
            server.stop();
        }
    }

    private void startCacheService() {
        // Only created, not started; command and the explicit startCommand calls deliver the
        // intents.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    /** Sends AudioCacheService an action intent with one extra, as the screens do. */
    private void command(String action, String extra, String value) {
        // Every command uses start id 1; the overwrite download and the cancel pass 2 themselves.
        controller.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value))
                .startCommand(0, 1);
    }

    /** Starts the next service AudioCacheService asked for; it works on its own thread. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private IntentServiceController<?> runNextStarted() throws Exception {
        // Takes the oldest start request still pending, in the order the cache service made them.
        Intent intent = shadowOf(app).getNextStartedService();
        Class<? extends IntentService> type = (Class) Class.forName(intent.getComponent().getClassName());
        IntentServiceController<?> c = Robolectric.buildIntentService(type, intent).create();
        // IntentService.onStartCommand queues the intent to the service's worker thread instead of
        // handling it here, so the work runs beside the test thread as on a device.
        c.get().onStartCommand(intent, 0, 1);
        started.add(c);
        return c;
    }

    /** Runs the main looper (broadcasts, AsyncTask results) until done holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds with a 10 ms sleep each, so a state that never comes fails the test
        // after roughly ten seconds.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out; state so far not reached");
    }

    private CacheItem.State state(String key) {
        return service.getItem(key).state;
    }

    @Test
    public void downloadLandsInCacheAndDeleteRemovesIt() throws Exception {
        String url = base + "/audio/remote01.mp3";
        command("DOWNLOAD", "FROM_URI", url);
        // Runs the FileDownloader the DOWNLOAD command asked for.
        runNextStarted();
        await(() -> actions.contains("AudioCache.DOWNLOADED"));
        File file = new File(service.getCachedPath(url));
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/remote01.mp3").toPath()), Files.readAllBytes(file.toPath()));
        assertFalse(new File(file.getPath() + ".part").exists());
        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.State.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertEquals(file.getPath(), item.filePath);
        // The exact list also proves no ERROR or CANCELLED broadcast came between the two.
        assertEquals("[AudioCache.DOWNLOADING, AudioCache.DOWNLOADED]", actions.toString());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asked again, the cached file is kept and no download shows; with OVERWRITE it is fetched anew
        command("DOWNLOAD", "FROM_URI", url);
        assertTrue(shadowOf(service).isForegroundStopped());
        // One byte replaces the file, so the byte comparison further down can only pass if the
        // file was fetched again.
        Files.write(file.toPath(), new byte[] {1});
        controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.OVERWRITE", true)).startCommand(0, 2);
        runNextStarted();
        // The first DOWNLOADING and DOWNLOADED sit at indexes 0 and 1, so a DOWNLOADED past index
        // 1 can only come from this second fetch.
        await(() -> actions.lastIndexOf("AudioCache.DOWNLOADED") > 1);
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/remote01.mp3").toPath()), Files.readAllBytes(file.toPath()));

        // DELETE needs no worker: the test waits for the DELETED broadcast without starting any
        // service.
        command("DELETE", "FROM_URI", url);
        await(() -> actions.contains("AudioCache.DELETED"));
        assertFalse(file.exists());
        assertFalse(service.getItem(url).pinned);
        assertEquals(CacheItem.State.READY, state(url));
    }

    @Test
    public void httpErrorEndsAsErrorAndCancelAsCancelled() throws Exception {
        // No such file in stubs/content, so the server answers with an HTTP error.
        String missing = base + "/audio/missing.mp3";
        command("DOWNLOAD", "FROM_URI", missing);
        runNextStarted();
        await(() -> state(missing) == CacheItem.State.ERROR);
        assertFalse(new File(service.getCachedPath(missing)).exists());
        assertTrue(actions.contains("AudioCache.ERROR"));

        String live = base + "/live";
        command("DOWNLOAD", "FROM_URI", live);
        IntentServiceController<?> downloader = runNextStarted();
        // Cancels only once the download has begun, so the cancel meets a running downloader.
        await(() -> state(live) == CacheItem.State.DOWNLOADING);
        // The cancel reaches the downloader as a new start request, which the next line picks up.
        service.cancelDownload(live);
        // the cancel reaches the running downloader, which then stops itself
        Intent cancel = shadowOf(app).getNextStartedService();
        downloader.get().onStartCommand(cancel, 0, 2);
        // Taken out of started so tearDown does not destroy it a second time.
        started.remove(downloader);
        downloader.destroy();
        await(() -> state(live) == CacheItem.State.CANCELLED);
        assertFalse(new File(service.getCachedPath(live)).exists());
        // end the endless stream so the downloader's thread finishes within this test
        int before = actions.size();
        // Stopping the server ends the live response; set to null so tearDown does not stop it
        // again.
        server.stop();
        server = null;
        // Looks only at broadcasts after the cancel, so the FileDownloader broadcast counted is
        // the one sent when the stream ended.
        await(() -> actions.subList(before, actions.size()).toString().contains("FileDownloader."));
        assertFalse(new File(service.getCachedPath(live) + ".part").exists());
        // the cancel's queued copy, taken by the worker once the download has ended, changes nothing
        ((FileDownloader) downloader.get()).onHandleIntent(cancel);
        // Delivers any broadcast the late cancel sent before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.State.CANCELLED, state(live));
    }

    @Test
    public void savedIndexIsLoadedBack() throws Exception {
        String key = base + "/audio/remote02.mp3";
        service.switchCurrentFile(INDEX);
        runNextStarted();
        // ERROR is the expected outcome here and only marks that the loader has finished.
        await(() -> actions.contains("AudioCache.ERROR")); // the loader finds no file yet
        service.setItemState(key, CacheItem.State.PAUSED);
        service.setItemProgress(key, 4200);
        // SAVE_CACHE starts a worker that writes the index to INDEX.
        command("SAVE_CACHE", "FILENAME", INDEX);
        runNextStarted();
        await(() -> actions.contains("AudioCache.SAVED"));

        // a new process: nothing registered, the index is read from its file
        controller.destroy();
        AudioCacheService.registerCache(INDEX, null);
        // Drops start requests left from before, so the next runNextStarted builds the new loader.
        shadowOf(app).clearStartedServices();
        startCacheService();
        service.switchCurrentFile(INDEX);
        runNextStarted();
        await(() -> actions.contains("AudioCache.LOADED"));
        assertEquals(CacheItem.State.PAUSED, state(key));
        assertEquals(4200, service.getItem(key).progress);
    }

    @Test
    public void screenIndexIsMergedIntoSharedOneAndRemoved() throws Exception {
        String mine = base + "/audio/remote01.mp3", theirs = base + "/audio/remote02.mp3";
        service.switchCurrentFile(INDEX);
        runNextStarted();
        await(() -> actions.contains("AudioCache.ERROR"));
        service.setItemState(mine, CacheItem.State.QUEUED);
        // A map for the screen's own index, written where the app keeps its private files, which
        // is where mergeAndDelete is expected to read it.
        AudioCacheMap screen = new AudioCacheMap(null);
        screen.setProgress(theirs, 7);
        File screenFile = app.getFileStreamPath(SCREEN_INDEX);
        screen.write(screenFile);

        service.mergeAndDelete(SCREEN_INDEX);
        runNextStarted();
        // Waits for both the file's removal and the reload, since either may come first.
        await(() -> !screenFile.exists() && actions.contains("AudioCache.LOADED"));
        assertEquals(7, service.getItem(theirs).progress);
        // The merge keeps what the shared index already held alongside what came from the
        // screen's.
        assertEquals(CacheItem.State.QUEUED, state(mine));
        assertNull(AudioCacheService.getCache(SCREEN_INDEX));
    }
}
