package com.elvaria.Jannifer.Lopez;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameter;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * What each audio screen does, driven as a user would: launched from the launcher,
 * rows tapped, buttons pressed, options and context menu entries chosen, dialogs answered, with
 * the app hosted by AppHost. MediaPlayer is Robolectric's shadow: every source lasts 10 s.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    private static final int DURATION = 10000;
    /** Context menu groups. */
    private static final int RINGTONE = 1, ALARM = 3, SHARE = 4, INFO = 6, DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12,
            CANCEL = 13, PLAY = 14, PAUSE = 16, STOP = 17, RESET = 18, DELETE = 19;

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // screen, rows once loaded, its asset row, a remote file row, its live stream row (-1: none)
        return asList(new Object[][] {
                {"Audio316149", 6, 0, 2, 3}, {"Audio316150", 3, 0, 1, 2}, {"Audio316151", 3, -1, 1, 0}});
    }

    @Parameter(0)
    public String screen;
    @Parameter(1)
    public int rows;
    @Parameter(2)
    public int asset;
    @Parameter(3)
    public int remote;
    @Parameter(4)
    public int stream;
    /** Lists with a podcast feed are expanded from it; the others come straight from the arrays. */
    private boolean feed;
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity a;
    private ShadowMediaPlayer player;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
        feed = asList(array("types")).contains("podcast");
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
        AudioCacheService.registerCache(AudioService.CACHE_FILE, null);
        DataSource.reset();
    }

    private int res(String type, String name) {
        return host.app.getResources().getIdentifier(screen + name, type, host.app.getPackageName());
    }

    private String[] array(String name) {
        return host.app.getResources().getStringArray(res("array", "_track_" + name));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static Class<? extends Activity> type(String screen) throws Exception {
        return Class.forName(R.class.getPackage().getName() + "." + screen).asSubclass(Activity.class);
    }

    private void launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(type(screen), launcher).setup();
        host.run();
        a = controller.get();
    }

    /** The screen goes away (back pressed); its bindings end. */
    private void close() throws Exception {
        controller.pause().stop().destroy();
        host.run();
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private <T extends View> T view(int id) {
        return a.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void press(int id) throws Exception {
        view(id).performClick();
        host.run();
    }

    private View row(int i) {
        RecyclerView list = view(R.id.recycler);
        list.scrollToPosition(i);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private void tap(int i) throws Exception {
        row(i).performClick();
        host.run();
    }

    private String title(int i) {
        return ((TextView) row(i).findViewById(R.id.row_title)).getText().toString();
    }

    private List<String> titles() {
        int count = ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount();
        return IntStream.range(0, count).mapToObj(this::title).collect(Collectors.toList());
    }

    private String uri(int i) {
        return ((PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter()).getItem(i).uri;
    }

    /** The options menu as the action bar holds it. */
    private Menu menu() {
        return ((Toolbar) view(R.id.action_bar)).getMenu();
    }

    private void choose(int id) throws Exception {
        assertNotNull(menu().findItem(id));
        menu().performIdentifierAction(id, 0);
        host.run();
    }

    /** The entry of this group in the row's context menu (as a long press builds it), or null. */
    private MenuItem entry(int i, int group) throws Exception {
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(a);
        row(i).createContextMenu(menu);
        MenuItem found = null;
        for (int k = 0; k < menu.size(); k++) {
            if (menu.getItem(k).getGroupId() == group) {
                assertEquals(i, menu.getItem(k).getItemId());
                found = menu.getItem(k);
            }
        }
        return found;
    }

    /** The cache entries (groups 11 to 19) the row's context menu offers. */
    private List<Integer> cacheEntries(int i) throws Exception {
        List<Integer> groups = new ArrayList<>();
        for (int group = 11; group <= 19; group++) {
            if (entry(i, group) != null) {
                groups.add(group);
            }
        }
        return groups;
    }

    private void pick(int i, int group) throws Exception {
        MenuItem item = entry(i, group);
        assertNotNull("no entry " + group + " for row " + i, item);
        assertTrue(a.onContextItemSelected(item));
        host.run();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String shared() {
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void assertPlaying(int i) {
        assertTrue(audio().isPlaying());
        assertEquals(i, audio().getPlaylist().currentIndex());
        assertEquals(title(i), text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(i == stream ? "0:00" : "0:10", text(R.id.time_total));
        assertTrue(view(R.id.seekbar).isEnabled() && (i == stream || ((SeekBar) view(R.id.seekbar)).getMax() == DURATION));
    }

    /** Drags the seek bar to ms; returns the position the service then plays at. */
    private int seek(int ms) throws Exception {
        SeekBar bar = view(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, ms, true);
        host.run();
        return audio().getPosition();
    }

    /** Runs the main looper (and what it starts) while other threads work, until done holds. */
    private void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            host.run();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    // 1. Launched: its tracks, the controls bar and its title; a feed's list is saved and loaded back
    @Test
    public void opensWithItsTracks() throws Exception {
        launch();
        assertEquals(a.getString(res("string", "_activity_title")), a.getTitle().toString());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        assertEquals(a.getString(R.string.no_track), text(R.id.track_title));
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < array("types").length; i++) {
            if (!array("types")[i].equals("podcast")) {
                expected.add(array("titles")[i]);
            }
        }
        if (feed) {
            expected.addAll(asList("remote01", "remote02")); // the feed's episodes
        }
        assertEquals(expected, titles());
        if (feed) {
            // The next launch within 24 h loads the saved list, even with the feed unreachable
            File saved = a.getFileStreamPath(screen + "_playlist.json");
            close();
            host.serve(null);
            launch();
            assertEquals(expected, titles());
            // Older than 24 h, it is expanded from the feed again
            close();
            Files.write(saved.toPath(), read(saved).replaceFirst("\"timestamp\":\\d+", "\"timestamp\":1")
                    .getBytes(StandardCharsets.UTF_8));
            host.serve(new File("stubs/content"));
            launch();
            assertEquals(expected, titles());
            assertFalse(read(saved).contains("\"timestamp\":1,"));
        }
    }

    // 2. A row's tap or the play button plays an asset, a remote file or a live stream
    @Test
    public void playsItsKindsOfTracks() throws Exception {
        launch();
        press(R.id.play); // the first row
        assertPlaying(0);
        for (int i : new int[] {remote, stream}) {
            tap(i);
            assertPlaying(i);
            assertEquals(DataSource.toDataSource(a, Uri.parse(uri(i))), player.getDataSource());
        }
    }

    // 3. Pause / resume, stop, next / previous, also while the service plays another screen's list
    @Test
    public void controlsPlayback() throws Exception {
        String other = screen.equals("Audio316150") ? "Audio316151" : "Audio316150";
        Activity playing = Robolectric.buildActivity(type(other)).setup().get();
        host.run();
        playing.findViewById(R.id.play).performClick();
        host.run();
        Playlist others = audio().getPlaylist();
        launch();
        assertEquals(a.getString(R.string.no_track), text(R.id.track_title));
        press(R.id.next); // only this screen's selection moves
        assertTrue(audio().isPlaying() && audio().getPlaylist() == others);
        press(R.id.play);
        assertPlaying(1);

        press(R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        press(R.id.play);
        assertPlaying(1);
        press(R.id.next);
        assertPlaying(2);
        press(R.id.prev);
        assertPlaying(1);
        choose(R.id.stop);
        assertTrue(audio().isStopped());
        assertEquals(a.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    // 4. The seek bar seeks a file; a live stream does not seek
    @Test
    public void seekBarSeeks() throws Exception {
        launch();
        for (int i : new int[] {remote, stream}) {
            tap(i);
            int at = i == stream ? 0 : 4000, position = seek(4000); // the clock moves on a little
            int shown = ((SeekBar) view(R.id.seekbar)).getProgress();
            assertTrue(position - at < 100 && shown - at < 100 && shown >= at);
        }
    }

    // 5. Shuffle and repeat from the buttons (with a toast) and the menu, remembered by the next launch
    @Test
    public void shuffleAndRepeatAreRemembered() throws Exception {
        launch();
        for (int t : new int[] {R.string.audio_shuffle_is_on, R.string.audio_shuffle_is_off}) {
            press(R.id.indicator_shuffle);
            assertEquals(a.getString(t), toast());
        }
        for (int t : new int[] {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off}) {
            press(R.id.indicator_repeat);
            assertEquals(a.getString(t), toast());
        }
        choose(R.id.shuffle_mode_on);
        choose(R.id.repeat_mode_single);
        tap(remote);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        close();
        launch();
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
    }

    // 6. Share what is playing (menu) and a single row (context menu)
    @Test
    public void sharesWhatIsPlayingAndARow() throws Exception {
        launch();
        tap(remote);
        choose(R.id.share);
        String text = shared();
        assertTrue(text, text.startsWith(a.getString(R.string.listening_to, title(remote))) && text.contains(uri(remote)));
        pick(stream, SHARE);
        text = shared();
        assertTrue(text, text.startsWith(a.getString(R.string.listening_to, ""))
                && text.contains(title(stream)) && text.contains(uri(stream)));
    }

    /** Chooses Track info for the row; returns the dialog's title, artist, album, year and stream texts. */
    private List<String> info(int i) throws Exception {
        pick(i, INFO);
        return infoTexts();
    }

    private List<String> infoTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> texts = new ArrayList<>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
            TextView view = dialog.findViewById(id);
            texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
        }
        dialog.dismiss();
        a.removeDialog(2); // Robolectric's showDialog prepares a dialog only when it creates it
        return texts;
    }

    // 7. Track info: an asset's and a remote file's tags, a live stream's status from its server
    @Test
    public void showsTrackInfo() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset"); // every asset file descriptor
        launch();
        for (String source : new String[] {"asset", uri(remote)}) {
            DataSource tagged = source.equals("asset") ? DataSource.toDataSource(source)
                    : DataSource.toDataSource(source, new HashMap<>());
            ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged " + source);
            ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
            ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        }
        if (asset >= 0) {
            assertEquals(asList("Tagged asset", "Artist", null, "2020", null), info(asset));
        }
        assertEquals(asList("Tagged " + uri(remote), "Artist", null, "2020", null), info(remote));
        List<String> status = info(stream);
        String nl = System.getProperty("line.separator");
        assertEquals(title(stream) + nl + nl + "remote01", status.get(0)); // the song now playing
        assertTrue(status.get(4).startsWith(a.getString(R.string.metadata_status_online) + nl
                + a.getString(R.string.metadata_current_listeners, 0, 0) + nl));
        // Without its server, a stream's info is its title alone
        host.serve(null);
        assertEquals(asList(title(stream), null, null, null, null), info(stream));
        // Turned while an asset's tags are read, before a feed's list is back: the tags still show
        if (asset >= 0) {
            List<Runnable> reads = new ArrayList<>();
            ShadowPausedAsyncTask.overrideExecutor(reads::add);
            pick(asset, INFO);
            controller.recreate();
            a = controller.get();
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            a.showDialog(3); // the restored progress dialog is made and prepared again
            host.run();
            assertEquals(asList("Tagged asset", "Artist", null, "2020", null), infoTexts());
        }
    }

    // 8. Set as ringtone through the write-settings and storage permission flow
    @Test
    public void setsARowAsRingtone() throws Exception {
        AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        String op = AppOpsManager.OPSTR_WRITE_SETTINGS;
        shadowOf(ops).setMode(op, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        launch();
        int i = asset >= 0 ? asset : remote;
        pick(i, RINGTONE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(ops).setMode(op, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(host.app).grantPermissions(request.requestedPermissions);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();
        assertEquals(a.getString(R.string.sound_set, title(i), a.getString(R.string.ringtone)), toast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));
        File ringtones = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
        assertTrue(new File(ringtones, Uri.parse(uri(i)).getLastPathSegment()).length() > 0);
        // A live stream can't be a sound
        pick(stream, ALARM);
        assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.alarm_sound)), toast());
    }

    // 9. Refresh re-expands the feed (a new episode) with the spinner, then saves
    @Test
    public void refreshReexpandsTheFeed() throws Exception {
        launch();
        if (!feed) { // a fixed list has no feed to refresh
            assertNull(menu().findItem(R.id.refresh));
            return;
        }
        File folder = Files.createTempDirectory("feed").toFile();
        for (String name : new String[] {"remote01", "remote02", "remote03"}) {
            Files.copy(new File("stubs/content/remote01.mp3").toPath(), new File(folder, name + ".mp3").toPath());
        }
        host.serve(folder);
        MenuItem refresh = menu().findItem(R.id.refresh);
        assertTrue(menu().performIdentifierAction(R.id.refresh, 0));
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(rows + 1, titles().size());
        assertEquals("remote03", title(rows));
        assertTrue(read(a.getFileStreamPath(screen + "_playlist.json")).contains("remote03.mp3"));
    }

    // 10. Offline cache: download, play from the file, reset progress, delete, cancel, download and
    // play; the cache index is saved and loaded again
    @Test
    public void cachesARowOffline() throws Exception {
        launch();
        String uri = uri(remote);
        File file = new File(cache().getCachedPath(uri)), part = new File(file.getPath() + ".part");
        assertEquals(asList(DOWNLOAD_AND_PLAY, DOWNLOAD, PLAY), cacheEntries(remote));
        pick(remote, DOWNLOAD);
        assertArrayEquals(Files.readAllBytes(new File("stubs/content", Uri.parse(uri).getLastPathSegment()).toPath()),
                Files.readAllBytes(file.toPath()));
        tap(remote); // (the rows show the cache state once redrawn)
        assertTrue(((TextView) row(remote).findViewById(R.id.row_description)).getText().toString()
                .contains(a.getString(R.string.cache_state_downloaded)));
        assertEquals(DataSource.toDataSource(file.getPath()), player.getDataSource());
        assertEquals(asList(PLAY, PAUSE, STOP, RESET, DELETE), cacheEntries(remote));
        assertTrue(seek(4000) >= 4000);
        cache().setItemProgress(uri, 4000); // a resume point (the app itself stores none)
        pick(remote, RESET);
        assertTrue(audio().getPosition() < 100);
        assertEquals(0, cache().getItem(uri).progress);
        pick(remote, DELETE);
        assertFalse(file.exists());
        assertEquals(asList(DOWNLOAD_AND_PLAY, DOWNLOAD, PLAY, PAUSE, STOP, RESET), cacheEntries(remote));

        // The file host answers slowly: the download is still running when it is cancelled
        CountDownLatch answering = host.serveSlowly();
        host.inBackground(FileDownloader.class);
        pick(remote, DOWNLOAD);
        assertTrue(answering.await(10, TimeUnit.SECONDS));
        await(() -> cache().getItem(uri).state == CacheItem.State.DOWNLOADING);
        pick(remote, CANCEL);
        host.serve(new File("stubs/content")); // (the slow answer ends)
        await(() -> cache().getItem(uri).state == CacheItem.State.CANCELLED && !part.exists());
        assertFalse(file.exists());

        choose(R.id.stop);
        pick(remote, DOWNLOAD_AND_PLAY);
        await(() -> audio().isPlaying());
        assertPlaying(remote);
        assertEquals(DataSource.toDataSource(file.getPath()), player.getDataSource());

        // A new process loads the saved cache index
        close();
        assertTrue(a.getFileStreamPath(AudioService.CACHE_FILE).exists());
        host.stop();
        AudioCacheService.registerCache(AudioService.CACHE_FILE, null);
        host = new AppHost();
        launch();
        assertTrue(cache().getItem(uri).pinned);
        assertTrue(cacheEntries(remote).contains(DELETE));
    }

    /** Sends the action of the service's notification that has this title. */
    private void notificationButton(int title) throws Exception {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification.Action action : shadowOf(manager).getNotification(R.id.audio_service_notification).actions) {
            if (action.title.toString().equals(host.app.getString(title))) {
                action.actionIntent.send();
                host.run();
                return;
            }
        }
        fail("no button " + host.app.getString(title));
    }

    // 11. With the screen gone, the service obeys its notification buttons and plays a track once
    // its download is done
    @Test
    public void serviceWorksWithoutTheScreen() throws Exception {
        launch();
        String playing = title(remote), next = title(remote + 1 < rows ? remote + 1 : 0);
        tap(remote);
        close();
        assertTrue(audio().isPlaying());
        notificationButton(R.string.cd_pause);
        assertTrue(audio().isPaused());
        notificationButton(R.string.cd_play);
        assertTrue(audio().isPlaying());
        notificationButton(R.string.cd_next);
        assertEquals(next, audio().getCurrentTitle());
        notificationButton(R.string.cd_prev);
        assertEquals(playing, audio().getCurrentTitle());
        notificationButton(R.string.menu_stop);
        assertTrue(audio().isStopped());

        launch();
        String uri = uri(remote);
        assertTrue(a.onContextItemSelected(entry(remote, DOWNLOAD_AND_PLAY)));
        close(); // the download runs and ends; a new AudioService gets the play request
        assertTrue("the download's track plays, the screen gone", audio().isPlaying());
        assertEquals(playing, audio().getCurrentTitle());
        assertEquals(DataSource.toDataSource(cache().getCachedPath(uri)), player.getDataSource());
    }
}
