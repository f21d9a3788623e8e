/*
 * Tests a playlist's play order and how its adapter draws rows, under Robolectric. The helper
 * builds three rows, with the middle one at a local HTTP URL, and each test picks the kinds of the
 * rows. The first test walks `advance` and `previous` through each repeat mode and then shuffle.
 * The second binds two rows while the list is paused and a cache map marks the remote row as
 * downloading. That map is registered globally for the test and unregistered when it ends.
 */
package com.elvaria.Jannifer.Lopez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The play order of a playlist and how its rows show play and cache state. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist playlist(String... types) {
        String[] files = {"a.mp3", "http://localhost:8316/audio/remote01.mp3", "c.mp3"};
        String[] titles = {"A", "B", "C"};
        return new Playlist.PlaylistExpander("list", "owner")
                .addEntries(files, titles, new String[0], types).build();
    }

    @Test
    public void advanceAndPreviousFollowRepeatAndShuffle() {
        Playlist p = playlist("asset", "remote", "asset");
        assertEquals(0, p.currentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        // With two advances done the list sits on index 2, so with repeat off a completed track
        // reports false and stays at 2.
        assertFalse("repeat off ends at the last track", p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.currentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // `ONE_TRACK` reports true yet keeps index 2, so the track replays.
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.currentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // `ALL_TRACKS` wraps forward from 2 to 0, and `previous` wraps back from 0 to 2.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.currentIndex());
        p.previous();
        assertEquals(2, p.currentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(1);
        Set<Integer> played = new LinkedHashSet<>();
        // The do-while records each index before advancing, so start index 1 comes first in the
        // ordered set. Three distinct entries show shuffle reaches every track before advance
        // returns false.
        do {
            played.add(p.currentIndex());
        } while (p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, played.size());
        assertEquals(1, (int) played.iterator().next());
        assertEquals("a.mp3", p.keyAt(0)); // rows keep their order
    }

    @Test
    public void rowsShowTheMarkerAndTheCacheState() {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.setTheme(R.style.AppTheme);
        Playlist p = playlist("asset", "remote", "stream");
        p.playbackState = AudioService.PlaybackState.Paused;
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setState(p.keyAt(1), CacheItem.State.DOWNLOADING);
        // The map is registered under `AudioService.CACHE_FILE` before the adapter is built, and
        // cleared at the end so later tests start without it.
        AudioCacheService.registerCache(AudioService.CACHE_FILE, cache);

        PlaylistAdapter adapter = new PlaylistAdapter(ctx, i -> { }, (m, i) -> { }, p, R.layout.audio_list_row_audio316149);
        assertTrue(adapter.getItem(2).source.isLiveStream());
        PlaylistAdapter.ViewHolder row0 = adapter.onCreateViewHolder(new FrameLayout(ctx), 0);
        PlaylistAdapter.ViewHolder row1 = adapter.onCreateViewHolder(new FrameLayout(ctx), 0);
        adapter.onBindViewHolder(row0, 0);
        adapter.onBindViewHolder(row1, 1);
        // Row 0 is the current, paused track, so only it shows the state icon.
        assertEquals(View.VISIBLE, row0.stateIcon.getVisibility());
        assertEquals(View.INVISIBLE, row1.stateIcon.getVisibility());
        assertEquals("B", row1.title.getText().toString());
        assertEquals(ctx.getString(R.string.cache_state_downloading), row1.description.getText().toString());
        // The asset row has no cache state, so its description is hidden.
        assertEquals(View.GONE, row0.description.getVisibility());
        AudioCacheService.registerCache(AudioService.CACHE_FILE, null);
    }
}
