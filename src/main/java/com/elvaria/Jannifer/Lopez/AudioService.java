/*
 * Owns one MediaPlayer and walks the current Playlist. startTrack chooses an asset descriptor, a
 * downloaded cache file or a network uri, prepares it asynchronously, and onPrepared starts
 * playback; onCompletion and onError either advance the playlist or stop. Every state change goes
 * through setState, which mirrors the state into the playlist, broadcasts it and moves the
 * notification into or out of the foreground. A play request for a playlist that is not yet loaded
 * is deferred: the service fires the request's load PendingIntent, waits for onPlaylistLoaded with
 * the matching id, and gives up on the manager's failure broadcast.
 */
package com.elvaria.Jannifer.Lopez;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a Playlist with MediaPlayer. Driven by action intents (PLAY, PAUSE, STOP,
 * NEXT, PREVIOUS) and bound by the screens; reports through local broadcasts and stays in the
 * foreground with a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * isPlaying counts Preparing as playing, and hasTrack counts Playing and Paused.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.elvaria.Jannifer.Lopez.";
    private static final String CHANNEL_ID = "audio_player";
    /**
     * The name under which AudioCacheService holds the index that cachedPath consults for
     * downloaded files.
     */
    static final String CACHE_FILE = "audio_cache.dat";

    /**
     * Lets the static onPlaylistLoaded find the running service without holding it alive.
     * onDestroy clears it, so late callbacks find nothing.
     */
    private static volatile WeakReference<AudioService> instance;

    /** Track index of a deferred start, played when the awaited playlist arrives. */
    public int startIndex;
    /**
     * autoPlay and pendingPlaylistId together mark a deferred start in progress.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;
    /**
     * Used to find the requested track by title and to name it in the failure message.
     */
    private String pendingTitle;
    /**
     * Registered with the broadcaster only while pendingPlaylistId is set; setAutoPlay(false)
     * unregisters it.
     */
    private BroadcastReceiver loadFailedReceiver;

    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    /**
     * Guards every player call that needs a prepared player: position, duration, seek, resume and
     * pause.
     */
    private boolean prepared;
    private boolean streaming;
    private boolean live;
    /**
     * Counts consecutive failures and is reset by onPrepared. Once it reaches the playlist size,
     * onError stops instead of skipping.
     */
    private int errorCount;

    private LocalBroadcastManager broadcaster;
    private NotificationManager notificationManager;
    private AudioManager audioManager;
    private WifiManager.WifiLock wifiLock;
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pause();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = new WeakReference<>(this);
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "AudioService");
        // Not reference counted: each streamed track acquires the lock again, and a single release
        // in releasePlayer drops it.
        wifiLock.setReferenceCounted(false);
        // Notification channels exist only from Android O onward. The channel is silent, has no
        // badge and low importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.setSound(null, null);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Unplugging headphones pauses playback.
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(noisyReceiver);
        // Cancels any deferred start, which also unregisters its receiver, before the player is
        // released.
        setAutoPlay(false);
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The service stays alive after the last unbind while it is playing, paused or waiting for
        // a deferred start. Returning false means onRebind is not called later.
        if (state == PlaybackState.Stopped && !autoPlay) {
            stopSelf();
        }
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches no branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action) || getPreviousAction().equals(action)) {
            // Next and previous do nothing without a playlist. If the playlist has no current item
            // afterwards, startTrack stops playback.
            if (playlist != null) {
                if (getNextAction().equals(action)) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                } else {
                    playlist.previous();
                }
                startTrack(playlist.currentItem());
            }
        }
        // The service is not restarted with a null intent if the process is killed.
        return START_NOT_STICKY;
    }

    /**
     * These action strings also back the notification's control PendingIntents, so onStartCommand
     * and buildNotification must agree on them.
     */
    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    /** Swaps the playlist only: no state checking, no start or stop. */
    public void setPlaylist(Playlist p) {
        playlist = p;
        if (p != null) {
            // Only the state is pushed into the new list; neither repeatMode nor the current item
            // is touched.
            p.playbackState = state;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Arms (true) or cancels (false) the deferred start of startIndex. */
    public void setAutoPlay(boolean on) {
        // Passing true only sets the flag. Passing false also tears down a pending request.
        autoPlay = on;
        if (!on && pendingPlaylistId != null) {
            pendingPlaylistId = null;
            // The receiver is non-null here because deferStart registers it right after setting
            // pendingPlaylistId.
            broadcaster.unregisterReceiver(loadFailedReceiver);
            if (state == PlaybackState.Stopped) {
                // Drops the foreground that deferStart started, unless playback is under way.
                stopForeground(true);
            }
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getCurrentTitle() {
        if (currentItem == null || state == PlaybackState.Stopped) {
            return "";
        }
        // An empty or null title falls back to the uri.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public int getPosition() {
        // Returns -1 until the player is prepared.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // Live streams, and players that report zero or a negative duration, give -1.
        int duration = prepared && !live ? player.getDuration() : -1;
        return duration > 0 ? duration : -1;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Preparing || state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void seekTo(int ms) {
        // Seeks are ignored before preparation and on live streams.
        if (prepared && !live) {
            player.seekTo(ms);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        // Kept here as well as in the current list. A playlist passed later to setPlaylist is not
        // given this mode.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** Called by the playlist managers on their worker thread for each freshly loaded list. */
    public static void onPlaylistLoaded(final Playlist p) {
        // Posts to the main thread so the service's fields are read and changed on the thread its
        // callbacks use.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                WeakReference<AudioService> ref = instance;
                AudioService service = ref != null ? ref.get() : null;
                // Only the list whose id matches the pending request starts playback; other loads
                // are ignored.
                if (service != null && service.autoPlay && p != null && p.id != null && p.id.equals(service.pendingPlaylistId)) {
                    service.startDeferred(p);
                }
            }
        });
    }

    /** Called with the list before expansion; the expanded list reaches the service through setPlaylist. */
    public static void onPlaylistExpanded(Playlist old) {
    }

    // The path of uri's downloaded file in the shared cache, or null
    static String cachedPath(String uri) {
        // Null when AudioCacheService has no index registered under CACHE_FILE.
        AudioCacheMap map = AudioCacheService.getCache(CACHE_FILE);
        if (map != null && map.hasFile(uri)) {
            String path = map.getCachedPath(uri);
            // The index can name a file that has since gone from disk, so existence is checked
            // before the file is used.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void play(Intent intent) {
        // -1 means the caller chose no track.
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
        String id = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        // A request naming a playlist other than the current one, or arriving before any list is
        // set, waits for that list to load.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            deferStart(intent, id, index);
        } else if (playlist == null) {
            sendError(getString(R.string.error_no_playlist));
        } else if (state == PlaybackState.Paused
                && (index == -1 || AudioItem.sameItems(playlist.itemAt(index), currentItem))) {
            // Resuming the same track: if preparation had not finished when it was paused, the
            // state returns to Preparing and onPrepared starts the player.
            if (prepared) {
                player.start();
            }
            setState(prepared ? PlaybackState.Playing : PlaybackState.Preparing);
        } else {
            playIndex(index);
        }
    }

    private void playIndex(int index) {
        if (!playlist.isValidIndex(index)) {
            // For example, index -1 with current index 3 plays track 3. With no valid current
            // index it plays track 0.
            index = playlist.isValidIndex(playlist.currentIndex()) ? playlist.currentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        startTrack(playlist.itemAt(index));
    }

    // The cache's PendingIntent: play once the download's playlist has been loaded by its manager
    private void deferStart(Intent intent, String id, int index) {
        // Cancels any earlier deferred request first, so at most one failure receiver is ever
        // registered.
        setAutoPlay(false);
        pendingTitle = intent.getStringExtra(PREFIX + "extra.TITLE");
        // Goes to the foreground with the requested title while the list is loading.
        startForeground(R.id.audio_service_notification, buildNotification(pendingTitle));
        pendingPlaylistId = id;
        startIndex = index;
        setAutoPlay(true);
        String prefix = intent.getStringExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX");
        // The manager's failure actions are built from the prefix the request supplies. Either
        // action abandons the start.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        loadFailedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                deferredFailed();
            }
        };
        broadcaster.registerReceiver(loadFailedReceiver, filter);
        // Sending asks the manager to load the list. A missing extra throws NullPointerException,
        // which is treated as a failed load.
        try {
            ((PendingIntent)intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT")).send();
        } catch (PendingIntent.CanceledException | NullPointerException e) {
            deferredFailed();
        }
    }

    private void deferredFailed() {
        setAutoPlay(false);
        sendError(getString(R.string.error_playing_track, pendingTitle != null ? pendingTitle : ""));
        // The service ends only if nothing else is playing or paused.
        if (state == PlaybackState.Stopped) {
            stopSelf();
        }
    }

    private void startDeferred(Playlist p) {
        setPlaylist(p);
        int index = startIndex;
        // The title wins over the index. For example, with startIndex 2 and pendingTitle "B" found
        // at 0, track 0 plays. With no match, startIndex is kept and playIndex's fallback applies.
        if (pendingTitle != null && (!p.isValidIndex(index) || !pendingTitle.equals(p.itemAt(index).title))) {
            for (int i = 0; i < p.size(); i++) {
                if (pendingTitle.equals(p.itemAt(i).title)) {
                    index = i;
                    break;
                }
            }
        }
        // Disarmed before playing, so a repeated onPlaylistLoaded cannot restart the track.
        setAutoPlay(false);
        playIndex(index);
    }

    private void startTrack(AudioItem item) {
        // A null item, such as from an empty list, stops playback and reports it.
        if (item == null) {
            stop();
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        currentItem = item;
        prepared = false;
        live = item.source.isLiveStream();
        streaming = false;
        // The state is set before the broadcasts, because getCurrentTitle returns "" while the
        // state is Stopped.
        setState(PlaybackState.Preparing);
        Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getCurrentTitle());
        broadcaster.sendBroadcast(text);
        Intent track = broadcast("TRACK_CHANGED");
        track.putExtra(PREFIX + "extra.TRACK_INDEX", playlist.currentIndex());
        track.putExtra(PREFIX + "extra.PLAYLIST_ID", playlist.id);
        broadcaster.sendBroadcast(track);
        // One player is reused across tracks; it is created again only after releasePlayer has set
        // it to null.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);
        }
        // reset returns the player to idle, so it accepts a new data source even mid-track.
        player.reset();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The wake lock is held while the player plays.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        try {
            // Only non-live remote tracks look for a downloaded copy; a hit plays from disk
            // instead of the network.
            String cached = item.isCacheable() && !live ? cachedPath(item.uri) : null;
            if (item.isAsset()) {
                String folder = playlist.folder;
                // With a playlist folder the asset is opened at folder/uri, otherwise at uri.
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (cached != null) {
                player.setDataSource(cached);
            } else {
                // Only the network branch marks streaming and holds the Wi-Fi lock.
                streaming = true;
                wifiLock.acquire();
                player.setDataSource(this, Uri.parse(item.uri));
            }
            // Either onPrepared or onError follows on the player's callbacks.
            player.prepareAsync();
        } catch (Exception e) {
            // Setup failures go through the same path as player errors, so the playlist skips
            // ahead or stops.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void pause() {
        if (isPlaying()) {
            // Pausing before preparation only changes the state. onPrepared then does not start
            // the player because the state is no longer Preparing.
            if (prepared) {
                player.pause();
            }
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // Clears any pending deferred start before releasing the player, so a later list load
        // cannot restart playback.
        setAutoPlay(false);
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", "");
        broadcaster.sendBroadcast(text);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            // The next startTrack creates a new player.
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
        wifiLock.release();
        audioManager.abandonAudioFocus(this);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        // The player type sent is always STREAM.
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcaster.sendBroadcast(intent);
        // Stopped removes the notification. Paused leaves it posted but no longer foreground,
        // redrawn with a play button. Preparing and Playing keep the service in the foreground.
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
            notificationManager.notify(R.id.audio_service_notification, buildNotification(getCurrentTitle()));
        } else {
            startForeground(R.id.audio_service_notification, buildNotification(getCurrentTitle()));
        }
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void sendError(String message) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }

    private Notification buildNotification(String title) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        if (playlist != null && playlist.name != null) {
            // playlist.name is used as the activity class that the notification opens, and the
            // extra marks the launch as coming from the notification.
            Intent open = new Intent().setClassName(this, playlist.name).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // Controls appear only while a track is loaded: previous, play or pause depending on the
        // state, next and stop.
        if (state != PlaybackState.Stopped) {
            builder.addAction(android.R.drawable.ic_media_previous, getString(R.string.cd_prev), control(getPreviousAction()));
            if (state == PlaybackState.Paused) {
                builder.addAction(android.R.drawable.ic_media_play, getString(R.string.cd_play), control(getPlayAction()));
            } else {
                builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.cd_pause), control(getPauseAction()));
            }
            builder.addAction(android.R.drawable.ic_media_next, getString(R.string.cd_next), control(getNextAction()));
            builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.menu_stop), control(getStopAction()));
        }
        return builder.build();
    }

    private PendingIntent control(String action) {
        // Each action gets its own request code, and the intent targets this service so
        // onStartCommand receives it.
        return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, AudioService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        errorCount = 0;
        // If the user paused during preparation, the player stays prepared but silent until a play
        // request calls start.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A live stream that ends is treated as a failure: playback stops and an error is sent.
        if (live) {
            String message = getString(R.string.error_playing_track, getCurrentTitle());
            stop();
            sendError(message);
        } else if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            startTrack(playlist.currentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The message is built before startTrack changes the current item, so it names the track
        // that failed.
        String message = getString(R.string.error_playing_track, getCurrentTitle());
        prepared = false;
        // For example, with 3 tracks that all fail, the first two errors skip ahead (errorCount 1
        // and 2 are below 3) and the third stops playback.
        if (playlist != null && ++errorCount < playlist.size() && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            sendError(message);
            startTrack(playlist.currentItem());
        } else {
            errorCount = 0;
            stop();
            sendError(message);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = broadcast("POSITION_CHANGED");
        // The position is read after the seek has finished, so the broadcast reflects where
        // playback actually landed.
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition());
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Both permanent and transient losses pause playback. Ducking requests are ignored, and
        // regaining focus does not resume.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            pause();
        }
    }
}
