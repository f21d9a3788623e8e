/*
 * Tests AudioService through its start intents, using a three-item playlist of two assets and one
 * remote URL and Robolectric's MediaPlayer shadow. Because each source lasts DURATION ms and
 * prepares at once, idling the main looper for DURATION plays the current track to its end and
 * triggers what follows it. Local broadcasts are recorded as strings in events. send delivers an
 * intent and then runs the looper without moving its clock, so the service's posted work is done
 * before the test checks anything. tearDown destroys the service, unregisters the recorder and
 * registers null under AudioService.CACHE_FILE, which the downloaded-item test fills.
 */
package com.elvaria.Jannifer.Lopez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * AudioService driven through its action intents, with MediaPlayer as Robolectric's shadow: every
 * data source lasts 10 s and prepares at once.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.elvaria.Jannifer.Lopez.";
    /**
     * No server is started in this test; the shadow player takes this URI only as a data source.
     */
    private static final String REMOTE = "http://127.0.0.1:9/audio/remote01.mp3";
    /**
     * Both the shadow's reported length and the time the tests idle to reach a track's end.
     */
    private static final int DURATION = 10000;

    /** Broadcasts as "STATE_CHANGED:Playing", "NOW_PLAYING_TEXT_CHANGED:Track 1", "ERROR". */
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String name = intent.getAction().substring((P + "broadcast.").length());
            if (name.equals("STATE_CHANGED")) {
                // Checked inside the receiver, so a STATE_CHANGED with another player type fails
                // the test while the looper runs.
                assertEquals(0, intent.getIntExtra(P + "extra.PLAYER_TYPE", -1));
                name += ":" + intent.getStringExtra(P + "extra.STATE");
            } else if (name.equals("NOW_PLAYING_TEXT_CHANGED")) {
                name += ":" + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
            }
            events.add(name);
        }
    };
    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private ShadowMediaPlayer player;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The 0 means no preparation delay, so prepare completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Keeps the shadow of the most recently created MediaPlayer, so player follows the service
        // when it makes a new one for a track.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Four parallel arrays: files, titles, descriptions and source types; index 2 is the
        // remote item.
        playlist = new Playlist.PlaylistExpander("Audio316149/playlist_796731_385992_316149", P + "Audio316149")
                .addEntries(new String[] {"track01.mp3", "track02.mp3", REMOTE}, new String[] {"Track 1", "Track 2", "Remote"},
                        new String[] {"", "", ""}, new String[] {"asset", "asset", "remote"})
                .build();
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        AudioCacheService.registerCache(AudioService.CACHE_FILE, null);
    }

    /** Sends an action intent (PLAY with a track index when index != null) and runs the looper. */
    private void send(String action, Integer index) {
        // The explicit component matches how the screens address the service.
        Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
        if (index != null) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // Duration.ZERO runs tasks already due without moving the looper's clock, so no playback
        // time passes.
        idle(Duration.ZERO);
    }

    private void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    @Test
    public void assetAndRemoteItemsPlayPauseAndResume() {
        // Index 0 is an asset and index 2 the remote URL; both go through the same play, pause and
        // resume steps.
        for (int index : new int[] {0, 2}) {
            events.clear();
            send("PLAY", index);
            String title = playlist.itemAt(index).title;
            assertEquals(Arrays.asList("STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:" + title, "TRACK_CHANGED",
                    "STATE_CHANGED:Playing"), events);
            assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
            assertEquals(title, service.getCurrentTitle());
            assertEquals(DURATION, service.getDuration());
            assertEquals(index == 2, service.isStreaming());
            if (index == 2) {
                assertEquals(DataSource.toDataSource(app, Uri.parse(REMOTE)), player.getDataSource());
            }
            // Two seconds of playback, so the paused position must be at least 2000 ms and below
            // the 10000 ms length.
            idle(Duration.ofSeconds(2));
            send("PAUSE", null);
            assertTrue(service.isPaused() && service.hasTrack());
            assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
            int position = service.getPosition();
            assertTrue(position >= 2000 && position < DURATION);
            // PLAY for the paused track resumes it: the position is unchanged and no Preparing is
            // expected last.
            send("PLAY", index);
            assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
            assertEquals(position, service.getPosition());
            assertEquals("STATE_CHANGED:Playing", events.get(events.size() - 1));
            assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        }
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        send("PLAY", 0);
        send("NEXT", null);
        assertEquals(1, playlist.currentIndex());
        assertEquals("Track 2", service.getCurrentTitle());
        // Two PREVIOUS from index 1 end at 0: with repeat off, PREVIOUS at the first track stays
        // there.
        send("PREVIOUS", null);
        send("PREVIOUS", null);
        assertEquals(0, playlist.currentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, PREVIOUS at index 0 wraps to 2 and NEXT at 2 wraps back to 0.
        send("PREVIOUS", null);
        assertEquals(2, playlist.currentIndex());
        send("NEXT", null);
        assertEquals(0, playlist.currentIndex());

        // ONE_TRACK repeats a finished track, but NEXT still moves on
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        events.clear();
        // Playing track 0 to its end prepares it again under ONE_TRACK instead of moving to index
        // 1.
        idle(Duration.ofMillis(DURATION));
        assertEquals(0, playlist.currentIndex());
        assertTrue(events.contains("STATE_CHANGED:Preparing"));
        assertTrue(service.isPlaying());
        send("NEXT", null);
        assertEquals(1, playlist.currentIndex());

        // Shuffled, NEXT visits every track once before the end of the play order stops it
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffle mode is set on the playlist directly, and shuffle() builds the play order
        // the service then follows.
        playlist.shuffle();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The starting index and two NEXTs must give three different indexes, covering all three
        // tracks.
        HashSet<Integer> seen = new HashSet<>();
        seen.add(playlist.currentIndex());
        send("NEXT", null);
        seen.add(playlist.currentIndex());
        send("NEXT", null);
        seen.add(playlist.currentIndex());
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), seen);
        // With repeat off, finishing the last track of the play order stops playback.
        idle(Duration.ofMillis(DURATION));
        assertTrue(service.isStopped());
    }

    @Test
    public void endOfListStopsUnlessRepeatingAll() {
        send("PLAY", 1);
        events.clear();
        // Track 1 ends and track 2 starts, with the same event sequence as a PLAY.
        idle(Duration.ofMillis(DURATION));
        assertEquals(2, playlist.currentIndex());
        assertEquals(Arrays.asList("STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:Remote", "TRACK_CHANGED",
                "STATE_CHANGED:Playing"), events);
        events.clear();
        idle(Duration.ofMillis(DURATION));
        // Track 2 is the last, so its end stops playback and clears the now-playing text.
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped", "NOW_PLAYING_TEXT_CHANGED:"), events);
        assertTrue(service.isStopped() && !service.hasTrack());
        assertEquals("", service.getCurrentTitle());
        assertEquals(-1, service.getPosition());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
        // The service still knows the last item after stopping, though hasTrack is false.
        assertEquals(REMOTE, service.getCurrentItem().uri);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 2);
        // With ALL_TRACKS the last track's end wraps to index 0 instead of stopping.
        idle(Duration.ofMillis(DURATION));
        assertEquals(0, playlist.currentIndex());
        assertTrue(service.isPlaying());
        send("STOP", null);
        assertTrue(service.isStopped());
        // STOP releases the player, which the shadow reports as END.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void downloadedItemPlaysFromItsCachedFile() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        // A map that marks REMOTE as downloaded, with an empty file at its cached path, so only
        // that file's existence and path matter.
        map.setDownloaded(REMOTE, true);
        File file = new File(map.getCachedPath(REMOTE));
        // Either the folder was just made or it already exists.
        assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
        assertTrue(file.createNewFile());
        // Registered under CACHE_FILE, the name AudioService uses for its cache.
        AudioCacheService.registerCache(AudioService.CACHE_FILE, map);
        send("PLAY", 2);
        assertEquals(DataSource.toDataSource(file.getPath()), player.getDataSource());
        assertFalse(service.isStreaming());
        assertTrue(service.isPlaying());
    }
}
