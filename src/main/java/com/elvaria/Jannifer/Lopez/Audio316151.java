/*
 * Runs an Android screen that lists a playlist of audio tracks and controls playback through a
 * bound AudioService, with AudioCacheService bound alongside for downloads and cache state.
 * onCreate either builds a fixed playlist from resource arrays or asks Audio316151_PlaylistManager
 * to load or expand one, and that result comes back as a local broadcast to
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * undoes all of it, so service references and cached views are meant to be used between those two
 * calls. The playlist field is shared with the service: when the connection comes up, the activity
 * takes the service's copy if it is the same list, or hands its own over, and then starts any
 * requested playback. Track info, sharing, downloads and setting a track as ringtone, notification
 * or alarm sound all start from a per-row context menu, and the permission round trips carry their
 * target in pendingRequestCode and pendingTrackIndex.
 */
package com.elvaria.Jannifer.Lopez;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and the indicators, and also
 * the adapter's item-click and context-menu listener. PlaylistAdapter rows therefore call back
 * into onItemClick and onCreateContextMenu in this class, passing the row index, which the menu
 * code then carries as the menu item id.
 */
public class Audio316151 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean ready = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the parent named "material" each time the base class needs to know whether to offer up
     * navigation.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Value passed to Branding.getTitleFor() for the fallback share text
    int appId = -1;

    /**
     * Both values go back to -1 after each outcome of a permission round trip: granted, denied,
     * dialog cancelled or settings screen left without access. onActivityResult continues only
     * when neither is -1, so a cleared pair cannot reach setAsSound later.
     */
    private int pendingRequestCode = -1;   // REQ_RINGTONE, REQ_NOTIFICATION or REQ_ALARM
    private int pendingTrackIndex = -1;    // Track index to pass to setAsSound()

    private AudioCacheApi cacheApi;

    private PlayerType playerType = PlayerType.STREAM;

    // Shared Toast for showing different status messages.
    private Toast toast = null;

    // Transport controls and on-screen text use this color.
    private int activeColor = 0xDFFFFFFF;
    // Indicators use this color when not on.
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Set only from onToolbarSwatchReady, and only when the swatch supplies a main colour other
     * than -1; it is then painted straight onto the music controls layout so the controls match
     * the toolbar.
     */
    private int toolbarBackgroundColor;

    /**
     * bindRequested marks a bindService call whose connection may not have arrived yet. onStart
     * skips binding while either flag is set, and onStop unbinds when either is set, so a bind
     * still waiting for its connection is released as well.
     */
    private boolean serviceBound = false; // True when the service is bound
    private boolean bindRequested = false;

    /**
     * Each of these flags is checked twice: once when onCreateContextMenu decides whether to add
     * the entry, and again in onContextItemSelected before the action runs. The ringtone entry
     * additionally needs hasTelephony to be true.
     */
    private boolean ringtoneEnabled = true;      // True to show the Ringtone context menu item
    private boolean notificationEnabled = true;  // True to show Notification Sound context menu item
    private boolean alarmEnabled = true;         // True to show Alarm Sound item
    private boolean shareEnabled = true;         // True to show Share context menu item
    /**
     * Read only in onCreateOptionsMenu: true pins the share item to the action bar with its icon,
     * false removes the item from the inflated menu.
     */
    private boolean showShareAction = true;      // True to show share action in the options menu

    /**
     * Null until playerConnection connects, and set back to null in onDestroy. Code that uses it
     * either checks it for null directly or goes through isPlayingCurrentPlaylist, which returns
     * false while it is null.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. When it is null, the download and delete menu actions
     * send intents to AudioCacheService instead of calling it directly, while cancel-download and
     * reset-progress do nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Each receiver is created and registered with localBroadcastManager in onStart only when its
     * field is null, and unregistered and set back to null in onStop, so a non-null field also
     * records that the receiver is registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained at the start of onCreate; onStart and onStop use it to register and unregister the
     * three receivers, which relies on onCreate having run first.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * A new task is started on each cache-service connection and cancelled in onStop. The
     * background loop checks isCancelled on every item, so a cancel ends the pass early instead of
     * running through the whole list.
     */
    private CacheSyncTask cacheTask;

    // View of the track info dialog.
    private View trackInfoView;
    /**
     * onSaveInstanceState reads the live scroll value from the dialog's scroll view while the
     * dialog is showing; onPrepareDialog posts a scroll back to it, and showTrackInfo and
     * showTrackTags reset it to 0 so a new dialog opens at the top.
     */
    int trackInfoScrollY; // Save scroll position for screen rotation

    // Text shown in the track info dialog
    String trackInfoTitle;
    /**
     * Filled by applyTrackInfo for streams or by showTrackTags for file tags, saved and restored
     * across recreation, and read by onPrepareDialog. A null or empty field hides that field's
     * heading, divider and text in the dialog.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Track whose info is being fetched
    AudioItem pendingTrack;
    /**
     * pendingTrack is saved as a parcelable, so a progress dialog restored after rotation can
     * start its fetch again. currentTask is the running metadata task; it is cancelled by
     * onDestroy or by cancelling the progress dialog, and cleared once results arrive.
     */
    TrackInfoTask currentTask;

    // URI of the last stream whose metadata could not be fetched
    volatile String lastBadHtml;

    /**
     * Computed by Playlist.needsExpansion in onCreate and kept across recreation through the saved
     * bundle. Only when it is true does onStop save the playlist and onRestart reload or re-expand
     * it.
     */
    private boolean playlistExpandable;         // False if fixed playlist, true otherwise
    /**
     * Checked by playerConnection and updatePlaylistView, which call playTrack(0) when it is set
     * and then clear it; onCreate resets it to false on every creation.
     */
    private boolean startPlaybackPending;       // Start at the first track when the playlist is ready
    private boolean retainingInstance;

    /**
     * The adapter is created lazily by updatePlaylistView, so getAdapter returns null until the
     * first playlist has been shown.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem is set only when refreshNeeded is true while the menu is created.
     * startRefreshAnimation records a request in startProgressWhenReady when the item does not
     * exist yet, and onCreateOptionsMenu starts the animation from that request;
     * stopRefreshAnimation clears it.
     */
    private MenuItem refreshMenuItem;           // Used for refresh animation
    private boolean startProgressWhenReady;     // True if refresh animation should be shown
    private boolean refreshNeeded;              // True if refresh action should be shown

    // Used by the dialog and the task callbacks to determine if the dialog is visible
    boolean showingTrackInfo;

    /**
     * May be replaced by the service's own instance in playerConnection or by the manager's list
     * in PlaylistManagerReceiver. Lists are compared with sameAs rather than by reference wherever
     * the activity and the service lists meet.
     */
    private Playlist playlist;

    /**
     * These views are looked up lazily by the setters and by updateUiForService. onStop sets
     * trackTitleView and seekBar to null so they are found again on the next start, and playTrack
     * clears trackTitleView so the next title update looks it up afresh.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The last text passed to setTrackTitle, saved across recreation. Several places compare it
     * with the no_track string to tell whether a real title is currently on screen.
     */
    private String statusText;

    private boolean blinkVisible = false; // True when the blinking view should be shown next

    /**
     * Created when the activity object is constructed on the main thread, so runnables posted to
     * it by the metadata task callbacks run on the main thread and can touch dialogs.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Read from the AutoPlayTrack extra of the starting intent; -1 means none. It is used by
     * whichever runs first with both a playlist and a bound service, playerConnection or
     * updatePlaylistView, and is reset to -1 there.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Ids for the managed dialogs: showDialog passes them to onCreateDialog and onPrepareDialog,
     * and removeDialog drops the progress dialog when a fetch ends.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Also passed as the requestCode to ActivityCompat.requestPermissions, so
     * onRequestPermissionsResult can tell which sound the storage permission was requested for.
     */
    private static final int REQ_RINGTONE = 1;      // Set ringtone request code
    private static final int REQ_NOTIFICATION = 2;  // Set notification sound request code
    private static final int REQ_ALARM = 3;         // Set alarm sound request code

    /**
     * REQ_ALARM is 3 but TYPE_ALARM is 4, so request codes are never passed on as sound types;
     * checkStoragePermissionAndSet and onRequestPermissionsResult map each request code to its
     * type through a switch.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    /**
     * Request code for the system write-settings screen that requestWriteSettingsPermission opens;
     * onActivityResult matches on it to continue with the pending sound request.
     */
    private static final int MY_PERMISSIONS_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * In the context menu the group id selects the action in onContextItemSelected and the item id
     * carries the track index, so each group appears at most once per menu. MENU_GROUP_PLAY_NOW is
     * handled exactly like MENU_GROUP_PLAY.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_AUTOPLAY_DOWNLOAD = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_NOW = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Receives the AudioService binding requested by onStart or by playTrack, and joins the
     * service's playlist with the activity's before any pending playback starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service hands itself out through a ServiceBinder reference. That reference can
            // return null once the service is gone, which is why the null checks below are needed.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // updateUiForService runs before the playlist hand-off below, so its
            // isPlayingCurrentPlaylist check compares the service list with the activity's list as
            // it stands at connection time.
            updateUiForService();
            // A service that is paused on this list starts the blinking current time, just as the
            // receiver's Paused case does, since no state broadcast arrives for a pause that
            // happened earlier.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's copy of our playlist
                    if (playlist.sameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no list, or an empty one, receives the activity's list, with
                    // startIndex reset and auto-play off, so the hand-off itself does not start
                    // playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A track index from the starting intent takes priority over the
                // start-at-first-track request. Both flags are cleared here, so the pending
                // playback starts once even if the connection is made again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // These two calls on the cache service run before CacheSyncTask starts, so the task
            // works on the index that they leave behind.
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio316151_cache.dat");
            // A new task is created on every connection because an AsyncTask instance can be
            // executed only once; the activity reference is set before execute so doInBackground
            // can read it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio316151.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    // Blinks the current time while playback is paused.
    private PeriodicBlinker blinker = new PeriodicBlinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the state held in blinkVisible and then flips it. Starting from
            // false, the ticks show INVISIBLE, VISIBLE, INVISIBLE and so on; stopBlink makes the
            // view visible again afterwards.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reposts itself on the seek bar every 1000 ms while the service reports that it is
            // playing, so pausing or stopping ends the loop after one more tick;
            // updateUiForService starts the loop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the bar is still set to -1,
                    // which ProgressBar clamps to 0, and the time text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio316151.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE. Unlike getPreferences, used
     * for listIndex, a named file is shared with any other code that opens the same name.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.elvaria.Jannifer.Lopez.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Get the current shuffle mode.
     * Use the preferences, playlist value, service value, then sequential.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // getString falls back to the name of SEQUENTIAL, so the mode is set whenever preferences
        // exist, and the playlist and service fallbacks below run only when getSharedPreferences
        // returns null. valueOf throws IllegalArgumentException for a stored name that is not a
        // ShuffleMode constant.
        SharedPreferences sharedPrefs = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (sharedPrefs != null) {
            String shuffleModeName = sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Get the current repeat mode.
     * Use the preferences, playlist value, service value, then off.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Same lookup order as getShuffleMode: the stored REPEAT_MODE name, defaulting to OFF, so
        // the playlist and service fallbacks run only when no preferences object is returned.
        SharedPreferences sharedPrefs = getAudioPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (sharedPrefs != null) {
            String repeatModeName = sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Returns false while either side is null; otherwise sameAs decides. It gates the service
     * broadcasts in AudioServiceReceiver and decides whether prev and next go to the service or
     * only move the activity's own index.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlayingCurrentPlaylist;
        if (audioService == null || playlist == null) {
            isPlayingCurrentPlaylist = false;
        } else {
            Playlist playingList = audioService.getPlaylist();
            isPlayingCurrentPlaylist = playlist.sameAs(playingList);
        }
        return isPlayingCurrentPlaylist;
    }

    /**
     * Update the shuffle indicator view.
     * This is called inside setShuffleMode().
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps whatever drawable is already set and uses activeColor; SEQUENTIAL and any
        // other mode reset the shuffle icon and use inactiveColor, so the mode is shown by colour.
        ImageButton view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Update the repeat indicator view.
     * This is called inside setRepeatMode().
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS both use the plain repeat
        // icon and differ in the colour filter applied at the end.
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Change the shuffle mode.
     * @param shuffleMode new shuffle mode
     * @param toastMessage message to show. Don't show if null or empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // The activity list takes the mode and is reshuffled each time SHUFFLE is chosen;
        // switching to SEQUENTIAL only changes the field here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;

            // Shuffle the audio service playlist unless it matches the activity playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // A service list whose tracks match the activity's is left in its order, while a
                // missing activity list means the service list is shuffled. Example: the service
                // holds another screen's list and shuffle is turned on, so that list is shuffled
                // too.
                boolean shouldShuffle = playlist == null ? true : !audioServicePlaylist.hasSameTracks(playlist);
                if (shouldShuffle) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Save setting to shared prefs
        SharedPreferences sharedPrefs = getAudioPreferences();
        // Stored under PLAYLIST_MODE, so getShuffleMode returns this mode on later starts; commit
        // writes synchronously on the calling thread.
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Toast is optional - show only when user taps the shuffle indicator.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Change the repeat mode, and update the indicator view.
     * @param repeatMode new repeat mode
     * @param toastMessage message to show. Don't show if null or empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The service gets the mode through its setter and the activity list gets its field set;
        // both happen before the indicator update so getRepeatMode and the view agree.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Save setting to shared prefs
        SharedPreferences sharedPrefs = getAudioPreferences();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // We show the pause symbol only if we are playing
        // and we are playing the displayed playlist.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Update the shuffle and repeat indicators.
     */
    private void updateIndicators() {
        // Reads the modes through the same lookup as the menu and onClick, so the indicators match
        // what onPrepareOptionsMenu checks.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    } // updateIndicators()

    /**
     * Format and return the now playing text for this track.
     * @param item track
     * @return A message that looks like this: "Listening to title (album, artist, year) url".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Present parts are joined with commas inside parentheses. Example: title "T", no
                // album, artist "A", year "Y" gives "T (A, Y)"; with only a year it gives "T (Y)";
                // with none of the three it stays "T".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", ";
                            title += artist;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The title is non-empty at this point, so when hasUri is true a space and the uri
                // are appended, giving for example "T (A, Y) u".
                if (item.hasUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                // Without a title the uri alone is used, and an item with neither a title nor a
                // uri gives an empty string, which leads to the empty result below.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // A text is wrapped in listening_to; an empty one stays empty, so the share paths fall
        // back to the station name.
        text = text.length() > 0 ? getString(R.string.listening_to, text) : "";
        return text;
    } // buildNowPlayingText(AudioItem)

    /**
     * This is called by onRequestPermissionsResult after handling the dangerous
     * permission callback or after finding we already have the permission.
     */
    private void setAsSound(int trackIndex, int soundType) {
        // Check for external storage state here, so we show error only when user
        // tries to save the file.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        // The checks run in order: external storage, playlist, valid index, live stream, and
        // ringtone without telephony. The first one that fails shows a long toast and stops, and
        // only an item passing all of them reaches SetRingtoneService.
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        } else {
            AudioItem audioItem;
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.itemAt(trackIndex);
            } else {
                audioItem = null;
            }
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

            } else if (audioItem.source.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();

            } else if (!hasTelephony() && soundType == TYPE_RINGTONE) {
                // On devices without telephony you can't set the ringtone
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

            } else {
                // The service receives the item, the playlist folder and the sound type as extras;
                // SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR broadcasts.
                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.elvaria.Jannifer.Lopez.SetRingtoneService.AUDIO_ITEM", audioItem);
                setRingtoneIntent.putExtra("com.elvaria.Jannifer.Lopez.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra("com.elvaria.Jannifer.Lopez.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(setRingtoneIntent);
            }
        }
    }

    /**
     * Get the user-visible string that represents this sound type.
     * @param type must be TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM
     * @return string to use in message to user
     */
    private String getSoundTypeName(int type) {
        // Callers in this class pass the three TYPE_ constants only, so the default branch's
        // exception is not reached from here.
        int id;
        switch (type) {
            case TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private static String getEventName() {
        // Lower-cases the literal and appends the suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Give a new playlist to the service, keeping the service's current track
     * and player state when it is playing the same playlist.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        // Does nothing until the service is bound and the new list is non-null. When the service
        // has no list at all, the new list is handed over directly below without any index
        // matching.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() runs before the comparisons below.
                Playlist.prepare();
                // When the service list is not the activity's current list, it must still be
                // sameAs the new list; a service playing some other list returns here and keeps
                // its own list.
                if (!servicePlaylist.isSame(playlist)) {
                    // A different playlist in the service is left alone. This early return also
                    // skips setPlaylist and the startIndex reset.
                    if (!servicePlaylist.sameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is trusted only when it points at the item
                    // the service reports as current. Otherwise the current item is searched in
                    // the new list with indexOf and then indexOfUri, and -1 means it was not
                    // found.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.sameItems(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so the rows and the service
                // agree after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no list, held this same list, or a sameAs list; the
            // service list is replaced and startIndex reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /** Return true if the cached file for this name exists. */
    boolean isCachedFileAvailable(String fileName) {
        // False for a null or empty name or when the cache service is not bound; otherwise the
        // cache service maps the name to a path and the file's existence on disk decides.
        // CacheSyncTask calls this from its background thread.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /** Return true if this stream URI is not the last one whose metadata could not be fetched. */
    private boolean isDifferentHtml(String uri) {
        // A null uri counts as not different, so onPrepareDialog shows basic info for it instead
        // of starting a stream fetch.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Async task to synchronize the cache index with the current state of the playlist.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheConnection before execute. The task reads the activity's playlist and
         * services directly from its background thread.
         */
        Audio316151 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returns Boolean - true if we made a change that requires an adapter notify
            Playlist activityPlaylist = activity.playlist;
            boolean updateAdapter = false;
            // Without both a playlist and a bound cache service the pass does nothing and returns
            // false, so the adapter is not refreshed.
            if (activityPlaylist != null && activity.audioCacheService != null) {
                // Storage and network conditions are read once per run, so every item in the pass
                // is judged against the same values.
                boolean canStoreData = NetworkUtils.canStoreData();
                boolean isOnWifi = NetworkUtils.isOnWifi();

                if (activity.audioService != null) {
                    // When the service plays this list, rows are compared with the service's
                    // current item; otherwise they are compared with AudioItem.empty().
                    boolean isPlayingThisPlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isPlayingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so the cancel from onStop ends the
                    // pass at the next item instead of after the whole list.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.itemAt(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean uriMatches = playlistItem.isSameAs(currentItem);

                            // If not in index then user didn't queue this track for download
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // Verify the pinned state - the file may have been deleted.
                                if (cacheItem.pinned) {
                                    // Unavailable storage counts as a missing file, so a pinned
                                    // entry is then marked not downloaded and the adapter is
                                    // refreshed.
                                    boolean available = canStoreData && activity.isCachedFileAvailable(cacheItem.filePath);
                                    if (!available) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        updateAdapter = true;
                                    }
                                } else {
                                    // Unpinned DOWNLOADED entries are re-marked either way: a file
                                    // that exists is marked downloaded again, a missing one drops
                                    // to NONE, and both cases ask for an adapter refresh.
                                    if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                        boolean available = canStoreData && activity.isCachedFileAvailable(cacheItem.filePath);
                                        if (available) {
                                            activity.audioCacheService.setItemDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                                        }
                                        updateAdapter = true;
                                    }
                                }

                                CacheItem.State state = cacheItem.state;

                                // On Wi-Fi, a queued entry starts downloading, but only for
                                // cacheable items that are not live streams.
                                if (isOnWifi && state == CacheItem.State.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.source.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(playlistItem.uri);
                                    }
                                } else if (state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) {
                                    // We are no longer playing this track
                                    boolean stop = !isPlayingThisPlaylist || !uriMatches;
                                    if (stop) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.State.STOPPED);
                                        updateAdapter = true;
                                    }
                                }
                            } // if

                            // Runs for every row whether or not it is in the cache index: the
                            // current track is set to STREAMING or PLAYING while playing, PAUSED
                            // while paused, and left as it is otherwise.
                            if (isPlayingThisPlaylist && uriMatches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.State.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.State.PLAYING);
                                    }
                                    updateAdapter = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.State.PAUSED);
                                    updateAdapter = true;
                                }
                            }
                        } // if item is non-null
                    } // for
                } else {
                    // audioService is null - update cache anyway
                    int count = activity.playlist.size();
                    // Same pinned and downloaded checks as above, without any play-state updates
                    // because there is no service state to compare.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.uri;
                            // If not in index then user didn't queue this track for download
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // Verify the pinned state - the file may have been deleted.
                                if (cacheItem.pinned) {
                                    boolean available = canStoreData && activity.isCachedFileAvailable(cacheItem.filePath);
                                    if (!available) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        updateAdapter = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                        boolean available = canStoreData && activity.isCachedFileAvailable(cacheItem.filePath);
                                        if (available) {
                                            activity.audioCacheService.setItemDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                                        }
                                        updateAdapter = true;
                                    }
                                }
                            }
                        } // if item is non-null
                    } // for
                } // if audioService is non-null
            } // if playlist and cache service are non-null

            // Boxed result that onPostExecute unboxes; it holds the same value Boolean.valueOf
            // would give.
            return new Boolean(updateAdapter);
        } // doInBackground()

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // result is Boolean - true if doInBackground() had a cache change.
            Boolean updateAdapter = (Boolean) result;

            // onPostExecute runs on the main thread, so the adapter is notified there; a cancelled
            // task or a pass without changes leaves the rows as they are.
            if (!isCancelled() && updateAdapter && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }  // CacheSyncTask

    /** Broadcast receiver to handle service events */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore events unless the service is playing this playlist
            if (!isPlayingCurrentPlaylist()) {
                // Broadcasts about another list are dropped, so another screen's playback does not
                // change this screen's title, buttons or seek bar.
                return;
            }

            if ("com.elvaria.Jannifer.Lopez.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.elvaria.Jannifer.Lopez.extra.STATE");
                intent.getIntExtra("com.elvaria.Jannifer.Lopez.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for a name that is not a PlaybackState.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);
                switch (playerState) {
                    // Preparing already shows the pause button and resets the bar and time to 0
                    // before the new track has a duration.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // The title is cleared unless it already shows the no-track text, which
                        // stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing refreshes the whole panel, which also reads the duration and
                        // starts progressUpdater.
                        updateUiForService();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Paused shows the play button and starts the blinking current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Each state change redraws all rows of the list after the panel updates above.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.elvaria.Jannifer.Lopez.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0 and shows 0:00.
                    int progress = intent.getIntExtra("com.elvaria.Jannifer.Lopez.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.elvaria.Jannifer.Lopez.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.elvaria.Jannifer.Lopez.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string. While the service is stopped, a
                // non-empty text is replaced with an empty title if a real title is on screen;
                // example: statusText "Song", state Stopped, new text "Next" gives "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.elvaria.Jannifer.Lopez.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged; otherwise the error replaces it.
                String message = intent.getStringExtra("com.elvaria.Jannifer.Lopez.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        } // onReceive
    } //  AudioServiceReceiver

    /** Listens for changes on the audio cache service. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }  // AudioCacheServiceReceiver

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.elvaria.Jannifer.Lopez.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elvaria.Jannifer.Lopez.SetRingtoneService.ERROR".equals(action);
            }
        } // onReceive
    } // SetRingtoneReceiver

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvaria.Jannifer.Lopez.Audio316151.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service is given the new list
                // afterwards only if it had no list or was on the activity's old list.
                boolean shouldUpdateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
                // Keep the current modes when we replace the current list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager keeps the loaded list in a static slot; a null result leaves the
                // current list and the screen as they are.
                Playlist loadedPlaylist = Audio316151_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // adoptPlaylist may already hand the list over; the shouldUpdateService step
                    // below gives it to the service for the cases captured before the swap.
                    adoptPlaylist(playlist);
                    updatePlaylistView();
                    updateIndicators();

                    // The loaded list is saved again at once, while the expanded branch below
                    // leaves saving to the SAVE_AFTER_EXPANDING extra that startPlaylistExpand
                    // sends.
                    savePlaylist();

                    if (shouldUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateUiForService();
                    if (audioService != null && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlink();
                    }
                }
            } else if ("com.elvaria.Jannifer.Lopez.Audio316151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand immediately when saved playlist is not available
                startPlaylistExpand();
            } else if ("com.elvaria.Jannifer.Lopez.Audio316151.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldUpdateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
                // Keep the current modes when we replace the current list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio316151_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(playlist);
                    updatePlaylistView();
                    updateIndicators();

                    if (shouldUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a list came back, so the refresh animation ends with any
                // expansion result.
                stopRefreshAnimation();
            } else if ("com.elvaria.Jannifer.Lopez.Audio316151.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.elvaria.Jannifer.Lopez.Audio316151.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING gets a response, ending the refresh animation; save and
                // load errors are ignored here. valueOf throws for a status name that is not a
                // PlaylistStatus.
                String statusName = intent.getStringExtra("com.elvaria.Jannifer.Lopez.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        } // onReceive()
    } // PlaylistManagerReceiver

    /**
     * Builds the stream dialog text. Artist, album and year are set to empty strings here, so
     * those rows are hidden; only showTrackTags fills them.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        // Prepare the text that we will show in the dialog.
        String shoutcastString;
        // empty() is compared by reference, so only that exact instance counts as no stream info,
        // and it gets the same plain text as null.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            // Format text for a shoutcast/icecast stream
            String newline = System.getProperty("line.separator");

            String shoutcastTitle = shoutcastInfo.streamTitle();
            // Example: item title "Radio" and stream title "Song" give "Radio", two line
            // separators, then "Song"; an empty stream title leaves "Radio" alone.
            if (shoutcastTitle.length() > 0) {
                trackInfoTitle = item.title + newline + newline + shoutcastTitle;
            } else {
                trackInfoTitle = item.title;
            }

            int statusLabelId = R.string.metadata_status_offline;
            // A serverStatus of 0 shows the offline label; any other value shows online.
            if (shoutcastInfo.serverStatus != 0) {
                statusLabelId = R.string.metadata_status_online;
            }
            String connectedLabel = getString(statusLabelId);
            // Listener counts and bitrate fill formatted string resources, and the five labels are
            // joined one per line with the platform line separator.
            String summaryLabel = getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners));
            String peakLabel = getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners));
            String maxLabel = getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners));
            String bitRateLabel = getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
            shoutcastString = connectedLabel + newline + summaryLabel + newline + peakLabel + newline + maxLabel + newline + bitRateLabel;

        } else {
            trackInfoTitle = item.title;
            shoutcastString = "";
        }

        trackInfoShoutcast = shoutcastString;

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    } // applyTrackInfo()

    /** Prepare and show the track info dialog. */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // When info is final the task is done.
        currentTask = null;
        pendingTrack = null;

        // Posting to handler keeps the dialog changes on the main thread, whichever thread calls
        // this method.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog must be removed before showing the new one.
                    removeDialog(DIALOG_PROGRESS);
                    applyTrackInfo(item, shoutcastInfo);

                    // Clear the scroll position before showing a new dialog.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentHtml(item.uri);
                }
            });
        }
    } // showTrackInfo()

    /** Prepare and show the track info dialog with the tags read from a file. */
    void showTrackTags(final AudioItem item, final String title, final String album, final String artist, final String year) {
        // Clears the task like showTrackInfo; null tags become empty strings so onPrepareDialog
        // hides those rows.
        currentTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    // A file without a title tag shows the item's own title.
                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                    trackInfoAlbum = album != null ? album : "";
                    trackInfoArtist = artist != null ? artist : "";
                    trackInfoYear = year != null ? year : "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    } // showTrackTags()

    /**
     * Create the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Needed by onStart, which registers the receivers, so it is set at the start of creation.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio316151_activity_title);

        // Set up the transport controls
        ViewStub transportControls = findViewById(R.id.music_controls);
        if (transportControls != null) {
            transportControls.setLayoutResource(R.layout.music_controls);
            // An inflated id of NO_ID keeps the ids from the music_controls layout itself, so the
            // findViewById calls below can find play, pause and the others.
            transportControls.setInflatedId(View.NO_ID);
            // If inflation returns nothing, the stub is hidden and the findViewById calls below
            // return null, which their null checks absorb.
            if (transportControls.inflate() == null) {
                transportControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields for updatePlayPauseButtons; prev, next and the two
        // indicators are only wired to onClick.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setOnClickListener(this);
        }
        ImageButton repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // The recycler's own size does not depend on its adapter content, so RecyclerView can skip
        // re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means unset, so a default from Branding is used. It is passed to
        // Branding.getTitleFor for the fallback share text.
        if (appId == -1) {
            appId = Branding.getAppId(this);
        }

        // True when a track info dialog is being restored
        boolean restoringTrackInfo;
        // Track-info state is restored first, so the playlist branch below can tell whether a
        // dialog is coming back.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key is written as LastBad7Html in onSaveInstanceState as well; the two spellings
            // must match.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending track means a metadata fetch was running, so it counts as restoring
            // a dialog and the playlist load below passes a max age of 0.
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }

            // Restore dialog text fields
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is pushed to the view now, before any service connection can
            // update it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // getIntExtra returns -1 when the extra is absent, which matches the field's meaning
            // of no auto-play track.
            autoPlayTrackIndex = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;

        // While the manager is loading or expanding, no new load is started; its broadcast
        // delivers the list.
        if (!Audio316151_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable lists are loaded from the saved JSON file through the manager, and
            // refreshNeeded adds the refresh item to the menu.
            playlistExpandable = Playlist.needsExpansion(this, R.array.Audio316151_track_types, R.array.Audio316151_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                long maxAge;
                // 86400000 ms is 24 hours; that max age is passed on a normal start, and 0 is
                // passed when a track info dialog is showing or being restored.
                if (!showingTrackInfo && !restoringTrackInfo) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }
                startPlaylistLoad(maxAge);

            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // This id must match the one in startPlaylistExpand. sameAs comparisons
                // between the activity and the service depend on the playlist identity staying the
                // same across restarts.
                builder.key = "Audio316151/playlist_796731_385992_316151";
                builder = builder.withResources(this, R.array.Audio316151_track_files,
                        R.array.Audio316151_track_titles, R.array.Audio316151_track_descriptions, R.array.Audio316151_track_types);
                // A fixed list is built synchronously from the resource arrays with the stored
                // shuffle and repeat modes and shown at once, so no manager broadcast is needed.
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = this.getClass().getName();
                playlist = builder.build();
                updatePlaylistView();
            }
        } else {
            // On a fresh start expandability is computed again; after recreation the values
            // restored from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Audio316151_track_types, R.array.Audio316151_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already running shows the refresh animation, which waits in
            // startProgressWhenReady until the menu exists.
            if (Audio316151_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the banner ad
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.load(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the colours from the toolbar theme; onToolbarSwatchReady may later repaint with
        // the swatch's text colour.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the action bar with its icon when enabled, and removed
        // otherwise.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. If an expansion started before
        // the menu existed, startProgressWhenReady makes the animation start now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown, so the checked items follow the current modes,
        // including changes made with the indicator buttons.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any other mode keep the default repeat_mode_off item.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same layout that onCreate uses.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.load(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancel tasks.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;

        audioService = null;
        super.onDestroy();
    } // onDestroy

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // goto_current_track only shows a toast saying there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
                // The list position and state are saved before the expansion replaces the list.
                savePlaybackState();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Each repeat item needs a list; without one it is not handled and goes on to the
                // base class.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                // The service is asked first: its title wrapped in listening_to, unless that title
                // is the no-track text, followed by the current item's uri. Without a service
                // track, the activity list's current item is formatted, and with neither the app
                // title from Branding is used.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingTitle = audioService.getCurrentTitle();
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlayingTitle);
                    }

                    // Append the URI for remote tracks
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }

                } else if (playlist != null && playlist.currentIndex() != -1) {
                    // Use playlist if audio service is not available.
                    nowPlayingText = buildNowPlayingText(playlist.currentItem());
                }

                // No track playing now - substitute generic message.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, Branding.getTitleFor(this, appId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            // setShuffleMode updates both lists, the indicator and the stored mode; the item then
            // also goes on to the base class.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.stop: {
                if (audioService != null) {
                    // Stop is sent as an intent with the service's stop action.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            default:
                handled = false;
                break;
        }

        // Items not handled here go to the base class; the method returns false only when the base
        // class also declines them.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            // The platform creates a managed dialog once per id and reuses it until removeDialog,
            // so the text is filled in onPrepareDialog each time it is shown, not here.
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a rotation after
                                // closing does not bring the dialog back.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            }

            case DIALOG_PROGRESS: {
                // Indeterminate spinner shown while metadata is fetched; cancelling it cancels the
                // running task.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new
                        DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Nothing happens if no task is running; otherwise the task is
                                // cancelled with interruption and the dialog removed.
                                if (currentTask != null) {
                                    currentTask.cancel(true);
                                    currentTask = null;
                                    pendingTrack = null;
                                    removeDialog(DIALOG_PROGRESS);
                                }
                            } // onCancel()
                        });

                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;

        } // switch

        return dialog;
    }

    /**
     * Update the text views, toggle visibility of their headings.
     * Called by system every time the dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Text is applied only while showingTrackInfo is set, to the view that onCreateDialog
            // inflated.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String title = trackInfoTitle;
                        // A missing or empty title shows the no-title string instead.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(title);
                    }

                    // Hide artist if unknown
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field shows its heading, divider and text together, or hides
                    // all three with GONE so the dialog leaves no gap.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    // Hide album if unknown
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    // Hide year if unknown
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // Hide shoutcast if not shoutcast/icecast
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    // Hide the description field if it is empty.
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the dialog displays.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting runs the scroll after layout, when the scroll view holds
                                // its content and can move to the saved offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // The progress dialog starts the fetch from pendingTrack, so setting pendingTrack
            // before showDialog(DIALOG_PROGRESS) starts a fetch, and a restored progress dialog
            // starts it again.
            final AudioItem item = pendingTrack;
            if (item != null) {
                // Live streams get server stats through MetadataFetchTask; other items get tags
                // from a bundled asset or from the stream.
                if (item.source.isLiveStream()) {
                    if (isDifferentHtml(item.uri)) {
                        pendingTrack = item;
                        MetadataFetchTask.Listener callback = new MetadataFetchTask.Listener() {
                            @Override
                            public void onMetadataFetched(ShoutcastInfo info) {
                                // A null result records this uri as bad, so the next request for
                                // it skips the fetch and shows basic info.
                                if (info == null) {
                                    // Remember the stream so we don't fetch it again
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // Metadata fetch failed last time - show the basic info.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrack = item;
                    StreamMetadataTask.Listener callback = new StreamMetadataTask.Listener() {
                        @Override
                        public void onMetadataFetched(String title, String album, String artist, String year) {
                            showTrackTags(item, title, album, artist, year);
                        }
                    };
                    // Bundled assets are opened as a file descriptor under the playlist folder.
                    // Example: folder "f" and uri "a.mp3" open "f/a.mp3"; an empty folder opens
                    // the uri alone.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        currentTask = task;

                        try {
                            String file = item.uri;
                            // A dialog restored while the list still loads has no playlist yet;
                            // the list's folder is this screen's own.
                            String folder = playlist != null ? playlist.folder : "Audio316151/playlist_796731_385992_316151";
                            if (folder != null && !"".equals(folder)) {
                                file = folder + "/" + file;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            currentTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }

                    } else {
                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending track the progress dialog has nothing to wait for and is
                // removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Nothing to fetch - remove the progress dialog
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
            }
        }

    }

    /**
     * If user navigates away from this activity then preserve
     * the position so we can return to it later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Saved on each pause, so updatePlaylistView can scroll back to listIndex when the list is
        // shown again.
        savePlaybackState();
        retainingInstance = false;
    } // onPause

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Save state that might change due to rotation, playlist actions,
     * or playback actions.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // pendingTrack is saved only while a fetch is pending; onCreate treats its presence as a
        // dialog to restore.
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog shows; otherwise it
        // is not saved and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    } // onSaveInstanceState()

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio player service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the service's START action and player type 0.
            Intent bindIntent = new Intent("com.elvaria.Jannifer.Lopez.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.elvaria.Jannifer.Lopez.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the audio cache service
        if (!cacheBound) {
            // BIND_AUTO_CREATE creates the cache service if it is not running.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers listen through LocalBroadcastManager, so only broadcasts sent within this
        // app's process reach them.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elvaria.Jannifer.Lopez.broadcast.STATE_CHANGED");
            filter.addAction("com.elvaria.Jannifer.Lopez.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elvaria.Jannifer.Lopez.broadcast.POSITION_CHANGED");
            filter.addAction("com.elvaria.Jannifer.Lopez.broadcast.TRACK_CHANGED");
            filter.addAction("com.elvaria.Jannifer.Lopez.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elvaria.Jannifer.Lopez.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elvaria.Jannifer.Lopez.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elvaria.Jannifer.Lopez.Audio316151.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elvaria.Jannifer.Lopez.Audio316151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elvaria.Jannifer.Lopez.Audio316151.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elvaria.Jannifer.Lopez.Audio316151.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elvaria.Jannifer.Lopez.Audio316151.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the panel for the current service state; while audioService is null this shows
        // the no-track state.
        updateUiForService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio316151_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache task is cancelled before the services are unbound, and its loop stops at the
        // next isCancelled check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even when only the bind request was made, so a connection still pending is
        // released.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Show the playlist in the list and start any pending playback.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on the first call and then reused with the new list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio316151));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore the saved scroll position.
        SharedPreferences uiPrefs = getPreferences(Context.MODE_PRIVATE);
        if (uiPrefs != null) {
            int listIndex = uiPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            boolean isSamePlaylist;
            // Auto-play starts only when the service is stopped, or paused on a different list, so
            // a service busy with this list is not interrupted. Example: service paused on this
            // same list with AutoPlayTrack 2, so nothing is played but the index is still reset.
            if (autoPlayTrackIndex >= 0) {
                isSamePlaylist = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (startPlaybackPending) {
                isSamePlaylist = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method returns before clearing startPlaybackPending.
                return;
            }
            startPlaybackPending = false;
        }
    } // updatePlaylistView

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on return: an EXPANDED status starts a new
        // expansion, and SAVED reloads the file with a 24-hour max age.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio316151_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Give the playlist to the service and start playing the track at this index.
     */
    private void playTrack(int index) {
        // The activity list's index is set first, and the item is taken from the adapter; with no
        // adapter, no item or no service nothing is sent.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            // The service gets the whole list, and the index goes in the TRACK_INDEX extra of the
            // play intent.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.elvaria.Jannifer.Lopez.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind;
            // playerConnection refreshes the UI when it connects, so this returns early.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateUiForService();
        }
    }

    /**
     * Check storage permission only. Then call setAsSound to perform the actual action.
     */
    private void checkStoragePermissionAndSet(int reqCode, int trackIndex) {
        // The pending pair is stored first so the rationale dialog and onRequestPermissionsResult
        // can find the track after the asynchronous round trip.
        pendingRequestCode = reqCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When a rationale is advised, the request waits for OK in the dialog; Cancel or
            // dismissing the dialog clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why we need the permission, then request it.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio316151.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User tapped Cancel - don't set the sound
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    } // onClick
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    // Cancel is treated as a negative response.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);

            } else {
                // onRequestPermissionsResult() will receive the result.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        reqCode);
            }
        } else {
            // With permission already granted, the request code is mapped to its sound type and
            // set at once, then the pair is cleared.
            switch (reqCode) {
                case REQ_RINGTONE:
                    setAsSound(trackIndex, TYPE_RINGTONE);
                    break;

                case REQ_NOTIFICATION:
                    setAsSound(trackIndex, TYPE_NOTIFICATION);
                    break;

                case REQ_ALARM:
                    setAsSound(trackIndex, TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    } // checkStoragePermissionAndSet()

    /**
     * Simple dialog to tell the user why we need a permission.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        // OK and Cancel share one listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings grant, so it counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Ask the user to allow this app to modify system settings.
     */
    private void requestWriteSettingsPermission(int reqCode, int trackIndex) {
        // The pair stays set while the system settings screen is open; onActivityResult continues
        // with it.
        pendingRequestCode = reqCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // User tapped OK - open the write settings screen
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the write-settings page for this app's package.
                        permissionIntent.setData(Uri.parse("package:com.elvaria.Jannifer.Lopez"));
                        startActivityForResult(permissionIntent, MY_PERMISSIONS_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // User tapped Cancel - don't set the sound
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            } // onClick
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            // Cancel is treated as a negative response.
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, onClickListener, onCancelListener);
    } // requestWriteSettingsPermission()

    /** Save the list position and playback state in the activity preferences. */
    private void savePlaybackState() {
        // Nothing is saved without a layout manager. Example: first fully visible row 7 stores
        // listIndex 7; an empty list stores 0.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // This is -1 if we have no items - use the top of the list.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences uiPrefs = getPreferences(Context.MODE_PRIVATE);
            if (uiPrefs != null) {
                SharedPreferences.Editor ed = uiPrefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.currentIndex());
                    }

                    // commit writes synchronously, so the values are stored before the activity
                    // goes on.
                    ed.commit();
                }
            }
        }
    } // savePlaybackState

    /**
     * Asks the manager service to load the saved JSON list; the answer arrives as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.elvaria.Jannifer.Lopez.Audio316151.PlaylistManager.action.LOAD", null, this,
                Audio316151_PlaylistManager.class);
        intent.putExtra("com.elvaria.Jannifer.Lopez.PlaylistManager.extra.FILENAME", "Audio316151_playlist.json");
        intent.putExtra("com.elvaria.Jannifer.Lopez.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager receives a list built with the same key and modes as the fixed-list path in
     * onCreate, through its static slot, plus the resource array ids to fill it from.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.elvaria.Jannifer.Lopez.Audio316151.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio316151_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio316151/playlist_796731_385992_316151";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio316151_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.elvaria.Jannifer.Lopez.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio316151_track_files);
        intent.putExtra("com.elvaria.Jannifer.Lopez.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio316151_track_titles);
        intent.putExtra("com.elvaria.Jannifer.Lopez.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio316151_track_descriptions);
        intent.putExtra("com.elvaria.Jannifer.Lopez.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio316151_track_types);
        intent.putExtra("com.elvaria.Jannifer.Lopez.PlaylistManager.extra.FILENAME", "Audio316151_playlist.json");
        // The manager saves after expanding, so the receiver's expanded branch does not call
        // savePlaylist.
        intent.putExtra("com.elvaria.Jannifer.Lopez.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops this animation.
        startRefreshAnimation();
    }

    /**
     * The list travels through the manager's static slot rather than the intent; only the file
     * name is an extra.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elvaria.Jannifer.Lopez.Audio316151.PlaylistManager.action.SAVE", null, this,
                Audio316151_PlaylistManager.class);
        intent.putExtra("com.elvaria.Jannifer.Lopez.PlaylistManager.extra.FILENAME", "Audio316151_playlist.json");
        Audio316151_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The user selected this item in the list, so play it.
     */
    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    } // onItemClick

    /** Build the context menu for the list item at this index. */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // Every entry uses the track index as its item id, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.itemAt(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a non-null item.
                menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The user can't set the ringtone without telephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
            // Cache entries, each only where its handler in onContextItemSelected acts on this row.
            boolean hasFile = item != null && isCachedFileAvailable(item.uri);
            // Download entries appear for cacheable, non-live items whose file is not on disk.
            if (item != null && item.isCacheable() && !item.source.isLiveStream() && !hasFile) {
                menu.add(MENU_GROUP_AUTOPLAY_DOWNLOAD, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
            }
            // The state stays null without an item or a cache service, so no cancel entry is
            // shown.
            CacheItem.State state = item != null && audioCacheService != null ? audioCacheService.getItem(item.uri).state : null;
            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                menu.add(MENU_GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
            }
            menu.add(MENU_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
            // Pause and stop appear only for the service's current track of this list.
            if (audioService != null && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
            }
            // Reset progress needs both services and a cache index entry for the uri.
            if (audioService != null && item != null && audioCacheService != null && audioCacheService.isAvailable(item.uri)) {
                menu.add(MENU_GROUP_RESET, index, 0, R.string.audio_context_menu_reset_progress);
            }
            // Delete appears whenever the file exists.
            if (hasFile) {
                menu.add(MENU_GROUP_DELETE, index, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Handle a context menu selection. The group ID selects the action,
     * the item ID is the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 cannot be a track index, so such items belong to the base class.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info sets pendingTrack and shows the progress dialog; onPrepareDialog then starts
        // the fetch.
        if (groupId == MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.itemAt(index);
                if (audioItem != null) {
                    audioItem.source.isLiveStream();
                    pendingTrack = audioItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }

        switch (groupId) {
            case MENU_GROUP_RINGTONE:
                // Each sound entry first needs write-settings access on API 23 and later, then
                // storage permission; the request code is carried through both steps.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(REQ_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQ_RINGTONE, index);
                    }
                }
                return true;

            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(REQ_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(REQ_NOTIFICATION, index);
                    }
                }
                return true;

            case MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(REQ_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(REQ_ALARM, index);
                    }
                }
                return true;

            case MENU_GROUP_SHARE:
                // Uses the row's item, not the playing one; an item with neither title nor uri
                // falls back to the app title.
                if (shareEnabled) {
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);

                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, Branding.getTitleFor(this, appId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;

            case MENU_GROUP_AUTOPLAY_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        // Download the track, then play it with this intent.
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;
                        Intent intent = new Intent("com.elvaria.Jannifer.Lopez.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.elvaria.Jannifer.Lopez.extra.TRACK_INDEX", index);
                        intent.putExtra("com.elvaria.Jannifer.Lopez.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.elvaria.Jannifer.Lopez.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.elvaria.Jannifer.Lopez.extra.PLAYLIST_MANAGER_PREFIX", Audio316151_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.elvaria.Jannifer.Lopez.extra.TITLE", title);
                        }

                        // A nested PendingIntent that reloads the saved list through the manager
                        // rides along in the play intent.
                        Intent loadIntent = Audio316151_PlaylistManager.buildLoadIntent(this, "Audio316151_playlist.json");
                        intent.putExtra("com.elvaria.Jannifer.Lopez.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        // A null PendingIntent shows an error toast and ends the action.
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the download is a direct call; otherwise a
                        // DOWNLOAD intent carries the same uri and autoplay intent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.elvaria.Jannifer.Lopez.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.elvaria.Jannifer.Lopez.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.elvaria.Jannifer.Lopez.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.elvaria.Jannifer.Lopez.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.elvaria.Jannifer.Lopez.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.elvaria.Jannifer.Lopez.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.elvaria.Jannifer.Lopez.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;

            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancel needs the bound cache service; there is no intent path here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.itemAt(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_NOW:
                // PLAY_NOW acts exactly like PLAY.
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case MENU_GROUP_PAUSE:
                // Pause and stop check again that the row is the service's current track of this
                // list, since that may have changed after the menu opened.
                if (audioService != null && playlist != null
                        && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;

            case MENU_GROUP_RESET:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track the service seeks to 0 and the stored progress is
                    // reset; for other rows only the stored progress, keyed by keyAt(index), is
                    // reset.
                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.keyAt(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.keyAt(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case MENU_GROUP_DELETE:
                // Delete uses a direct call or a DELETE intent, as download does.
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.elvaria.Jannifer.Lopez.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.elvaria.Jannifer.Lopez.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * One Toast is reused so a new message replaces the one on screen rather than queueing behind
     * it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Return true if device has telephony, not just WiFi.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Start the refresh animation now, or when the menu item is created. */
    private void startRefreshAnimation() {
        // Without a menu item the request is kept in startProgressWhenReady, and onCreateOptionsMenu
        // starts the animation later.
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Also clears a queued start, so an expansion that ended before the menu existed does not
     * animate later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Update the seek bar, time and title views and the play and pause
     * buttons for the current state of the service.
     */
    private void updateUiForService() {
        // The seek bar is looked up on each call; without it nothing else here runs, including the
        // title and buttons.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Enabled only when the service plays this list; otherwise the panel shows the
            // no-track state.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's max is the duration, so progress values share the unit of
                    // getPosition.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is known yet, so an error message or
                    // stream text stays in place.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    int curTime = audioService.getPosition();
                    String timeString;
                    if (curTime != -1) {
                        seekBar.setProgress(curTime);
                        timeString = TimeFormatter.format(curTime);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);

                    int totalTime = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    if (totalTime != -1) {
                        timeString = TimeFormatter.format(totalTime);
                    } else {
                        timeString = "0:00";
                    }
                    setTotalTimeText(timeString);

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progressUpdater loop while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call; only user drags seek, and only
                // while this list is playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);

                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // Rows are redrawn as well.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    } // updateUiForService()

    /** Reset the seek bar and the current time. */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Set the colors of the transport controls, text and indicators.
     * @param color color to use, or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(int color) {
        // -1 means take the toolbar theme's text color. If the theme is missing, activeColor
        // keeps its previous value.
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        // inactiveColor starts as activeColor and becomes the theme accent when a toolbar theme
        // exists.
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }
        // Transport buttons, title and times use activeColor; the indicators start with
        // inactiveColor until updateIndicators recolours them.
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each code maps to its sound type and uses pendingTrackIndex stored before the request;
        // only the first grant result is checked.
        switch (requestCode) {
            case REQ_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, TYPE_RINGTONE);
                }
                break;

            case REQ_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, TYPE_NOTIFICATION);
                }
                break;

            case REQ_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, including ones passed to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    } // onRequestPermissionsResult

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    // Play hands this list to the service and plays the list's current index, or 0
                    // when there is no list.
                    if (playlist != null) {
                        index = playlist.currentIndex();
                    }
                    intent.putExtra("com.elvaria.Jannifer.Lopez.extra.TRACK_INDEX", index);
                    intent.putExtra("com.elvaria.Jannifer.Lopez.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.prev) {
                // Go to previous track.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                // Go to next track.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes, with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a
                // toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }

            }
        }
    } // onClick()

    /** Start blinking the current time while playback is paused. */
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    } // startBlink()

    /**
     * Stop the blinker and make the current time visible.
     */
    private void stopBlink() {
        // Visibility is restored after stopping, since the blinker may have left the view
        // INVISIBLE.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    } // stopBlink()

    private void setTrackTitle(String text) {
        // statusText is stored even when the view is missing, so it can be saved and restored.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    } // setTrackTitle()

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    } // setCurrentTimeText()

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    } // setTotalTimeText()

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio316151_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    } // setContentView()

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Continue setting the sound after returning from the write settings screen. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from write settings continues to the storage check only if access was granted
        // and a request is pending; otherwise the pair is dropped.
        if (requestCode == MY_PERMISSIONS_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }  // onActivityResult

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int mainColor, int textColor) {
        // -1 means no main colour; the text colour is applied either way, and -1 there makes
        // applyThemeColors use the toolbar theme.
        if (mainColor != -1) {
            toolbarBackgroundColor = mainColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarBackgroundColor);
            }
        }

        applyThemeColors(textColor);
    } // onToolbarSwatchReady()
}
