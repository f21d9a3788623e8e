/*
 * Shows a list of audio tracks, starts playback by sending intents to a bound audio service, and
 * keeps a seek bar, time labels, play and pause buttons and shuffle and repeat indicators in step
 * with that service's local broadcasts. The list is built in one of two ways. When the track
 * resources need no expansion it is built straight from string-array resources. Otherwise a
 * playlist manager service loads, expands and saves it as a JSON file and reports back through
 * broadcasts, and the new list is handed over through that manager's static current-playlist slot.
 * onStart binds the audio and cache services and registers three receivers, and onStop undoes all
 * of that, so service fields and receivers are only live between those two calls. A long-press
 * menu offers track info, setting a track as a system sound after permission checks, sharing, and
 * download controls. A background task reconciles cache entries with the files on disk and with
 * the service's current track.
 */
package com.elvaria.Jannifer.Lopez;

import android.Manifest;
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
import android.media.RingtoneManager;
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
 * The activity is its own click and context-menu listener for the playlist adapter, so
 * refreshPlaylistView passes this three times when it creates the adapter.
 */
public class Audio316149
		extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Joined to "Audio316149/" to form the expander key, and used as the asset folder when the
	 * track-info dialog needs an asset path before any playlist exists.
	 */
	private static final String PLAYLIST_PREF_NAME = "playlist_796731_385992_316149";
	
	private static boolean sEnabled = true;
	/**
	 * Static, so one checker serves every instance of this screen; isParentReachable queries it
	 * with the "material" argument.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/** Set when a non-configuration instance is retained, cleared again in onPause(). */
	private boolean retainingInstance;

	/**
	 * True when Playlist.needsExpansion reports that the track resources must be expanded. It then
	 * routes loading through the playlist manager, makes onStop save the list and makes onRestart
	 * reload or re-expand it. It is kept in the saved state because while a load is already
	 * running onCreate only recomputes it for a fresh start.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or playlist refresh starts track 0 and then clears
	 * the flag; onCreate always resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
	 * playlists and survives recreation through the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a refresh-animation request made before the menu's refresh item existed;
	 * onCreateOptionsMenu replays it once refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	
	/**
	 * Only colors other than -1 from onToolbarSwatchReady are stored here, so a failed swatch
	 * keeps the previous background.
	 */
	private int toolbarColor;

	/**
	 * The list shown in the RecyclerView. When the bound service already holds a list that is
	 * sameAs this one, the field is switched to the service's object, so index and state changes
	 * made by the service show up here directly.
	 */
	private Playlist playlist;
	
	//
	// Context menu support
	//
	
	private static final int RINGTONE_GROUP_ID = 1;
	/**
	 * Together with RINGTONE_GROUP_ID these group ids also serve as permission request codes.
	 * requestStoragePermission passes them to requestPermissions and onRequestPermissionsResult
	 * switches on them, so they must stay distinct from other request codes this activity
	 * receives. The other context-menu groups use the literals 6 and 11 to 19.
	 */
	private static final int NOTIFICATION_SOUND_GROUP_ID = 2;
	private static final int ALARM_SOUND_GROUP_ID = 3;
	private static final int SHARE_GROUP_ID = 4;
	
	//
	// Audio service data
	//
	private AudioService audioService;
	/**
	 * Set only in onServiceConnected. While it is false, audioService can still hold a reference
	 * left from an earlier connection, because onServiceDisconnected only clears this flag.
	 */
	private boolean serviceBound = false;
	/**
	 * Marks a bindService call whose connection has not arrived yet. It prevents a second bind
	 * from onStart, and it makes onStop unbind even if the connection never completed.
	 */
	private boolean bindRequested = false;
	
	/**
	 * Each receiver field is non-null exactly while that receiver is registered: onStart creates
	 * and registers it, and onStop unregisters it and nulls it.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * These four flags gate both the creation of the matching context-menu entries and the
	 * handling of the matching groups in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareItemEnabled = true;
	
	/**
	 * When false, onCreateOptionsMenu removes the share action from the toolbar.
	 */
	private boolean optionsShareEnabled = true;
	
	/**
	 * These are initial values only. applyColorTheme replaces both at the end of onCreate, and
	 * again whenever the toolbar swatch arrives.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	
	/**
	 * Inflated in onCreateDialog(2). It is read by onPrepareDialog to fill the rows and by
	 * onSaveInstanceState to capture the scroll offset.
	 */
	View trackInfoView;
	/**
	 * The running metadata fetch, if any. It is cancelled when the progress dialog is cancelled or
	 * the activity is destroyed, and nulled once results arrive.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The item whose information is being fetched. It is parcelled into the saved state, so a
	 * recreated activity sees a fetch in progress and loads the saved playlist with no age limit.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The uri that last failed with HTML data. isDifferentHtml compares live-stream uris against
	 * it, and a matching stream gets empty Shoutcast info without a new fetch. It is volatile
	 * because it may be written from a fetch thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Vertical offset of the track-info scroll view. It is saved only while that dialog shows and
	 * reapplied after the description is laid out; a new fetch resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * True while the track-info dialog is up. Both the OK button and cancel reset it, so a
	 * dismissed dialog's data is not treated as showing after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Together with the five fields below it, this holds the data onPrepareDialog(2) shows. A null
	 * or empty value hides that row's heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu is built, and always null when the refresh action was removed;
	 * the refresh animation methods check it before use.
	 */
	private MenuItem refreshItem;
	
	//
	// Playback UI stuff
	//
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;
	/**
	 * The last text given to setTrackTitle. It is kept even when the title view is missing, saved
	 * across recreation, and compared with the no_track string to decide whether the service's
	 * title should replace it.
	 */
	private String statusText;
	/**
	 * Flipped on each blinker tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean timeVisible = false;
	private TextView trackTitleView;
	
	/**
	 * Created with the activity, so runnables posted from fetch callbacks run on the thread that
	 * created the activity, where the dialog calls are made.
	 */
	private final Handler handler = new Handler();
	
	//
	// Permission request data
	//
	private int permissionRequestCode = -1;
	/**
	 * Together with permissionRequestCode, this remembers which action and row wait for a
	 * permission; -1 in both means nothing is pending. Every grant, refusal or cancel path puts
	 * both back to -1.
	 */
	private int pendingTrackIndex = -1;
	
	/**
	 * Filled lazily from Branding in onCreate and used to build the fallback share text from the
	 * station title.
	 */
	int appId = -1;
	
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Screen rotation captured in onCreate, or left at -1 when no default display is available.
	 */
	private int displayRotation = -1;
	
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, where -1 means none. It is
	 * consumed once, either by onServiceConnected or by refreshPlaylistView, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	
	/** Cache control APIs */
	private AudioCacheApi cacheApi;
	/**
	 * Set when the cache service connects and cleared by onServiceDisconnected or onStop, so
	 * onStart binds again only when it is false.
	 */
	private boolean cacheServiceBound;
	/**
	 * Created on each cache service connection. onStop cancels it so the background loop stops
	 * reading activity fields.
	 */
	private PlaylistCacheSyncTask cacheSyncTask;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * On connection the activity reconciles its list with the service. If the service holds no
	 * tracks it receives ours without autoplay. If the service holds an equivalent list, that
	 * object is adopted here and in the adapter. After that, a pending auto-play track or refresh
	 * request is played.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// The binder carries a reference to the service rather than the service itself, and
			// get() may return null, which is why the later steps each test audioService.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			
			// Runs before the merge, so the controls reflect the service's current state even when
			// no playlist is loaded yet.
			updatePlaybackUi();
			
			// Start blinker if our playlist is loaded and is paused
			if (audioService != null
					&& isPlayingOurPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}
			
			if (playlist != null && audioService != null)
			{
				// Merge any updates to the playlist
				
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// An empty service list is replaced by ours with start index 0 and autoplay off,
				// so binding alone never starts playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// Nothing playing, but we need to load the service with our list
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					// Our list and the service's are equivalent, so both screens share one object
					// from here on and updates the service makes to it appear in this list.
					if (playlist.sameAs(servicePlaylist))
					{
						// Our playlist is the same as the one loaded into the service, so use the service's copy
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				
				// A track requested by the launching intent takes precedence over a pending
				// refresh. Both paths clear refreshPending so the request is not repeated by
				// refreshPlaylistView.
				if (autoPlayTrack >= 0)
				{
					// Play the track requested by the launching intent
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else
				{
					if (refreshPending)
					{
						playTrack(0);
						refreshPending = false;
					}
				}
			}
			
			// The indicators follow the stored preference modes rather than the service's list.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference and is nulled only
			// in onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * On connection the cache service first switches files and merges the old per-screen file.
	 * Only after both calls does the sync task start, so the task reads cache state after those
	 * two changes.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio316149_cache.dat");
			cacheSyncTask = new PlaylistCacheSyncTask();
			cacheSyncTask.activity = Audio316149.this;
			cacheSyncTask.execute();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			// cacheApi is cleared with the flag; audioCacheService keeps its last reference.
			cacheApi = null;
		}
	};
	
	/**
	 * Each tick flips the current-time label's visibility. stopBlinking halts the ticks and forces
	 * the label visible again, so a pause never leaves it hidden.
	 */
	private PeriodicBlinker blinker = new PeriodicBlinker(new Runnable()
	{
		@Override
		public void run()
		{
			// The current time view is what blinks
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	
	/**
	 * Reschedules itself every 1000 ms only while the service reports playing, so a pause or stop
	 * ends the loop after one more tick. Because the delay is posted on the seek bar, and onStop
	 * nulls seekBar, the next run after onStop exits without rescheduling.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				int position = audioService.getPosition();
				// A position of -1 means the service has none, and the label then shows "0:00".
				if (position != -1)
				{
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setTimeCurrent("0:00");
				}
				
				if (audioService.isPlaying())
				{
					// Update
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Builds the controls and the list first, then restores state, then either asks the playlist
	 * manager for the list or builds it directly from resources. It finishes with the volume
	 * stream, the ad, the display rotation and colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio316149_activity_title);
		
		//
		// Initialize the music controls, if enabled
		//
		ViewStub controlsStub = findViewById(R.id.music_controls);
		// The stub exists only in layouts that offer music controls. Without it the button lookups
		// below return null and each listener is skipped.
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// An inflated id of NO_ID leaves the inflated layout with the id it has in its own XML.
			// Later code finds the controls by R.id.music_controls, which relies on this.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			// If returns NULL then controls were not displayed
			if (controlsView == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}
		
		// The play and pause buttons are cached in fields because updateControls toggles their
		// visibility; the other buttons only need a listener.
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		
		// The layout must contain R.id.recycler, since the list setup and several handlers use
		// recyclerView without a null check.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		//
		// Initialize data
		//
		
		if (appId == -1)
		{
			appId = Branding.getAppId(this);
		}

		boolean restoringTrackInfo;

		// The track-info flags and the menu flags come back from the bundle. A restored
		// gettingTrackInfo also counts as restoring track info, so the playlist loads with no age
		// limit and the fetch can be resumed.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			// Restored so that a refresh animation that was running before recreation restarts
			// when the new menu is built.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}
		
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the extra is absent, which means no track is auto-played.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		refreshPending = false;
		
		// If the manager is already loading, starting another request is skipped and the result
		// arrives through PlaylistManagerReceiver.
		if (!Audio316149_PlaylistManager.isLoading(this))
		{
			// Loading playlist is not currently in progress
			
			playlistExpandable = Playlist.needsExpansion(this,
					R.array.Audio316149_track_types,
					R.array.Audio316149_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				
				long maxAge;
				
				if (showingTrackInfo || restoringTrackInfo)
				{
					// Returning to track info - use the saved playlist regardless of age
					maxAge = 0;
				}
				else
				{
					// 24 hours normal expiry
					maxAge = 1000 * 60 * 60 * 24;
				}
				
				// maxAge is either 0 or 1000*60*60*24 = 86,400,000 ms. That product is computed in
				// int and stays below 2,147,483,647, so it widens to long unchanged. The manager
				// answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second triggers an
				// expansion.
				loadPlaylist(maxAge);
			}
			else
			{
				// Tracks come straight from the resources
				
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The list built here shares its key, modes and id with the one
				// launchPlaylistExpand builds, so both paths give equivalent playlist identities
				// for sameAs checks against the service.
				expander.key = "Audio316149/" + PLAYLIST_PREF_NAME;
				expander = expander.withResources(this,
						R.array.Audio316149_track_files,
						R.array.Audio316149_track_titles,
						R.array.Audio316149_track_descriptions,
						R.array.Audio316149_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.playlistId = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// Loading or expanding of playlist is in progress
			
			if (savedInstanceState == null)
			{
				// It is already running, so just wait for broadcasts
				playlistExpandable = Playlist.needsExpansion(this,
						R.array.Audio316149_track_types,
						R.array.Audio316149_track_files);
				// Only on a fresh start are these recomputed; after recreation the bundle values
				// already set above are kept.
				needRefreshAction = playlistExpandable;
			}
			
			// The animation call may only set startProgressWhenReady here, because the menu and
			// refreshItem do not exist yet during onCreate.
			if (Audio316149_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		
		// Volume keys on this screen adjust the music stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.load(this, findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		
		// -1 makes applyColorTheme derive the active color from the toolbar theme; the swatch
		// callback later passes a real color.
		applyColorTheme(-1);
	}
	
	/**
	 * The refresh item is kept only when needRefreshAction is set. Finding it here is also the
	 * point where a refresh animation deferred through startProgressWhenReady can finally start.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (optionsShareEnabled)
		{
			// Set preferred menu display for share item
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null)
				{
					item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// Get refresh item
		if (needRefreshAction)
		{
			// refreshItem becomes non-null only in this branch, which is why startRefreshAnimation
			// has to defer when called earlier.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.load(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to the Audio service if not already bound
		if (!serviceBound && !bindRequested)
		{
			// The flag is set before bindService so that a second onStart during a pending bind
			// does not bind twice.
			bindRequested = true;
			Intent intent = new Intent("com.elvaria.Jannifer.Lopez.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.elvaria.Jannifer.Lopez.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Bind to the Audio cache service if not already bound
		if (!cacheServiceBound)
		{
			// The cache bind has no pending flag of its own and is retried on each onStart until
			// the connection sets cacheServiceBound.
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Start listening to audio service broadcasts
		if (audioServiceReceiver == null)
		{
			// Receivers are registered with the LocalBroadcastManager, so they see only broadcasts
			// sent through that same in-process manager. The DEFAULT category added below is
			// matched against intents that carry it.
			IntentFilter filter = new IntentFilter("com.elvaria.Jannifer.Lopez.broadcast.STATE_CHANGED");
			filter.addAction("com.elvaria.Jannifer.Lopez.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.elvaria.Jannifer.Lopez.broadcast.POSITION_CHANGED");
			filter.addAction("com.elvaria.Jannifer.Lopez.broadcast.TRACK_CHANGED");
			filter.addAction("com.elvaria.Jannifer.Lopez.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			//
			// Start watching for ringtone changes
			//
			
			IntentFilter filter = new IntentFilter("com.elvaria.Jannifer.Lopez.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.elvaria.Jannifer.Lopez.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.elvaria.Jannifer.Lopez.Audio316149.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.elvaria.Jannifer.Lopez.Audio316149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.elvaria.Jannifer.Lopez.Audio316149.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.elvaria.Jannifer.Lopez.Audio316149.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.elvaria.Jannifer.Lopez.Audio316149.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Called before any connection exists, so the controls start disabled and show no_track
		// until the service connects and calls it again.
		updatePlaybackUi();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		// Saves the first fully visible row and the playback cursor, so refreshPlaylistView can
		// scroll back to the same row later.
		super.onPause();
		savePositionState();
		retainingInstance = false;
	}
	
	@Override
	protected void onStop()
	{
		// Saves the expandable list unless a save is already running. Then it cancels the sync
		// task, unbinds both services, unregisters all three receivers and drops the cached views.
		super.onStop();
		if (playlistExpandable
				&& !Audio316149_PlaylistManager.isSaving(this))
		{
			savePlaylistState();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind that has not connected yet still needs unbindService, which is why bindRequested
		// is checked as well as serviceBound.
		if (serviceBound || bindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clearing these makes the next updatePlaybackUi and setTrackTitle look the views up
		// again, and it stops a running progressUpdater.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable lists react here. An EXPANDED status re-runs the expansion, a SAVED
		// status reloads with the 24-hour limit, and any other status changes nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio316149_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				launchPlaylistExpand();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Load the playlist again, but prevent an update if the file is fresh enough
				long maxAge = 1000 * 60 * 60 * 24;
				
				loadPlaylist(maxAge);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code requestSettingsPermission uses for the system write-settings
		// screen. If the permission is now granted, the remembered action continues with the
		// storage permission step; otherwise it is forgotten.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && pendingTrackIndex != -1)
				{
					requestStoragePermission(permissionRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Scroll position is read from the live view only while the info dialog shows; otherwise
		// the field is not written to the bundle and onCreate restores it as 0.
		super.onSaveInstanceState(savedInstanceState);
		
		if (gettingTrackInfo != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
	{
		// Note that the toolbarColor may be -1 if there is a problem
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		// The text color is passed on even when the toolbar color failed, and applyColorTheme
		// treats a -1 there as a request to derive colors from the theme.
		applyColorTheme(textColor);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio316149_activity_title);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int id = item.getItemId();
		switch (id)
		{
			// The list position is saved before the expansion, so the view can return to the same
			// row when the expanded list arrives.
			case R.id.refresh:
			{
				savePositionState();
				
				launchPlaylistExpand();
				
				getEventName();
				getActivityTitleForAnalytics();
				
				handled = true;
				break;
			}
			case R.id.share:
			{
				String listeningToText = "";
				
				// With a track in the service, the text is its title formatted into listening_to,
				// and the uri is appended after that formatted string. For title "Song" and uri
				// "u" this gives listening_to("Song") followed by " u". A title equal to no_track
				// is skipped, which leaves only the uri.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getCurrentTitle();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track)))
					{
						listeningToText = getString(R.string.listening_to, title);
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUri())
					{
						if (listeningToText.length() > 0)
						{
							listeningToText += " ";
						}
						listeningToText += currentItem.uri;
					}
				}
				else
				{
					// Before any playback, the list's current item is described instead, with
					// artist, album, year and uri formatted by getListeningText.
					if (playlist != null && playlist.currentIndex() != -1)
					{
						// We have not yet started playing
						listeningToText = getListeningText(playlist.currentItem());
					}
				}
				
				if (listeningToText.length() == 0)
				{
					// Just show name of station
					listeningToText = getString(R.string.listening_to, Branding.getTitleFor(this, appId));
				}
				
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningToText);
				startActivity(shareIntent);
				
				handled = true;
				break;
			}
			// The shuffle cases leave handled false, so the superclass also sees the item and its
			// answer becomes this method's return value.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				// Repeat changes need a loaded list. Without one, handled stays false and the
				// superclass decides.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
		}
		// Any item left unhandled falls through to the superclass, and its result is returned as
		// is.
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return true;
		}
	}
	
	@Override
	public void onItemClick(int position)
	{
		// A negative position, such as a row no longer bound to data, is ignored.
		if (position < 0)
		{
			return;
		}
		
		// Start playing chosen track
		
		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Every entry uses the row position as its item id and the action as its group id;
	 * onContextItemSelected reads them back in that way. Group 6 opens track info, 1 to 4 set
	 * sounds or share, and 11 to 19 are playback and cache actions.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem selectedItem = playlist.itemAt(position);
			if (selectedItem != null)
			{
				menu.setHeaderTitle(selectedItem.title);
				
				menu.add(6,
						position,
						0,
						R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// Ringtone entries appear only on devices that report a phone type.
			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(RINGTONE_GROUP_ID,
						position,
						0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(NOTIFICATION_SOUND_GROUP_ID,
						position,
						0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(ALARM_SOUND_GROUP_ID,
						position,
						0,
						R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareItemEnabled)
			{
				menu.add(SHARE_GROUP_ID,
						position,
						0,
						R.string.audio_context_menu_share);
			}
			
			// Cache entries (groups 11-19), each only where its handler acts on this row
			if (selectedItem != null)
			{
				// Download entries are offered only for cacheable, non-live items that have no
				// cached file yet.
				boolean hasFile = cacheFileExists(selectedItem.uri);
				if (selectedItem.isCacheable() && !selectedItem.source.isLiveStream() && !hasFile)
				{
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
				// With the cache service unbound the state is null, so the cancel entry is not
				// offered.
				CacheItem.State state = audioCacheService != null ? audioCacheService.getItem(selectedItem.uri).state : null;
				if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING)
				{
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
			}
			// The play entry (group 14) is added for every valid row; pause and stop below are
			// limited to the service's current track on this same list.
			menu.add(14, position, 0, R.string.audio_context_menu_play);
			if (audioService != null && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(position))
			{
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
			}
			// Reset progress needs an item the cache service reports as available, and delete
			// needs a file already on disk.
			if (selectedItem != null && audioCacheService != null)
			{
				if (audioCacheService.isAvailable(selectedItem.uri))
				{
					menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
				}
				if (cacheFileExists(selectedItem.uri))
				{
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position set in onCreateContextMenu, so an id of -1 means an item
		// that does not belong to this menu, and it goes to the superclass.
		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}
		
		int group = item.getGroupId();
		switch (group)
		{
			case RINGTONE_GROUP_ID:
			{
				if (ringtoneMenuEnabled)
				{
					// Without the system write-settings permission the user first sees the
					// settings dialog; onActivityResult then resumes with the storage permission
					// step using the remembered group and row.
					if (canWriteSettings())
					{
						requestStoragePermission(RINGTONE_GROUP_ID, index);
					}
					else
					{
						requestSettingsPermission(RINGTONE_GROUP_ID, index);
					}
					return true;
				}
				break;
			}
			case NOTIFICATION_SOUND_GROUP_ID:
			{
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(NOTIFICATION_SOUND_GROUP_ID, index);
					}
					else
					{
						requestSettingsPermission(NOTIFICATION_SOUND_GROUP_ID, index);
					}
					return true;
				}
				break;
			}
			case ALARM_SOUND_GROUP_ID:
			{
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(ALARM_SOUND_GROUP_ID, index);
					}
					else
					{
						requestSettingsPermission(ALARM_SOUND_GROUP_ID, index);
					}
					return true;
				}
				break;
			}
			case SHARE_GROUP_ID:
			{
				if (shareItemEnabled)
				{
					// Exactly one of errorMessage and shareIntent is set when a playlist exists;
					// with no playlist only the error is set.
					String errorMessage = null;
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.itemAt(index);
						if (selectedItem != null)
						{
							String listeningToText = getListeningText(selectedItem);
							if (listeningToText.length() == 0)
							{
								// Just show name of station
								listeningToText = getString(R.string.listening_to,
										Branding.getTitleFor(this, appId));
							}
							
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningToText);
						}
						else
						{
							errorMessage = getString(R.string.error_could_not_get_selected_item);
						}
					}
					else
					{
						errorMessage = getString(R.string.error_no_playlist);
					}
					
					if (errorMessage != null)
					{
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					}
					
					if (shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			}
			// showDialog(3) creates the progress dialog if needed and then calls
			// onPrepareDialog(3), which reads gettingTrackInfo and starts the fetch.
			case 6:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.itemAt(index);
					if (selectedItem != null)
					{
						selectedItem.source.isLiveStream();
						gettingTrackInfo = selectedItem;
						showDialog(3);
					}
				}
				break;
				
			case 11:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.itemAt(index);
					if (selectedItem != null
							&& selectedItem.isCacheable()
							&& !selectedItem.source.isLiveStream())
					{
						// Each PendingIntent gets its own request code from IdGenerator.
						// PendingIntents whose intents differ only in extras are otherwise treated
						// as the same one, and with flags 0 an existing one keeps its old extras,
						// so a distinct code keeps each track's index and title.
						int requestId = IdGenerator.next();
						
						Playlist activePlaylist = playlist;
						String title = selectedItem.title;
						
						// Play intent to be fired once the item has been cached
						Intent audioIntent = new Intent("com.elvaria.Jannifer.Lopez.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						// The PLAY intent names the row, the playlist id and the manager prefix,
						// so the audio service can find the list again when the cache service
						// fires it after the download.
						audioIntent.putExtra("com.elvaria.Jannifer.Lopez.extra.TRACK_INDEX", index);
						audioIntent.putExtra("com.elvaria.Jannifer.Lopez.extra.PLAYER_TYPE", 0);
						if (activePlaylist != null)
						{
							audioIntent.putExtra("com.elvaria.Jannifer.Lopez.extra.PLAYLIST_ID", activePlaylist.id);
						}
						audioIntent.putExtra("com.elvaria.Jannifer.Lopez.extra.PLAYLIST_MANAGER_PREFIX",
								Audio316149_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							audioIntent.putExtra("com.elvaria.Jannifer.Lopez.extra.TITLE", title);
						}
						// The nested PendingIntent lets the receiver reload this screen's playlist
						// file through the manager before it plays.
						Intent plmIntent = Audio316149_PlaylistManager.createLoadIntent(this, "Audio316149_playlist.json");
						audioIntent.putExtra("com.elvaria.Jannifer.Lopez.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), plmIntent, 0));
						
						PendingIntent playPendingIntent = PendingIntent.getService(this,
								requestId,
								audioIntent,
								0);
						if (playPendingIntent != null)
						{
							// When bound, the download is started directly; otherwise the same
							// request goes to the cache service as a DOWNLOAD intent with the play
							// PendingIntent attached.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(selectedItem.uri,
										false,
										true,
										playPendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.elvaria.Jannifer.Lopez.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.elvaria.Jannifer.Lopez.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.elvaria.Jannifer.Lopez.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.elvaria.Jannifer.Lopez.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
						}
						else
						{
							// If no PendingIntent could be made, nothing is downloaded, and the
							// item is still reported as handled after the toast.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						
						getEventName();
						getActivityTitleForAnalytics();
						
						return true;
					}
				}
				break;
				
			case 12:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.itemAt(index);
					if (selectedItem != null
							&& selectedItem.isCacheable()
							&& !selectedItem.source.isLiveStream())
					{
						// Download-only mirrors group 11 but sends no play intent and sets
						// AUTOPLAY to false.
						if (audioCacheService != null)
						{
							audioCacheService.downloadItem(selectedItem.uri);
						}
						else
						{
							Intent downloadIntent = new Intent("com.elvaria.Jannifer.Lopez.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.elvaria.Jannifer.Lopez.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.elvaria.Jannifer.Lopez.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						return true;
					}
				}
				break;
				
			case 13:
				// Cancelling needs the bound cache service; there is no intent-based fallback.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem selectedItem = playlist.itemAt(index);
					if (selectedItem != null)
					{
						audioCacheService.cancelDownload(selectedItem.uri);
						return true;
					}
				}
				break;
				
			case 14:
			case 15:
				// Groups 14 and 15 both play the row.
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
				
			case 16:
				// Pause and stop act only when the row is the current track of the list the
				// service is playing. Start index 0 and autoplay off are set first, as in the
				// other paths that drive the service.
				if (audioService != null
						&& playlist != null && (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(index)))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					
					Intent intent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
					
					return true;
				}
				break;
				
			case 17:
				if (audioService != null
						&& playlist != null && (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(index)))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
					
					return true;
				}
				break;
				
			case 18:
			{
				// Reset playback progress of the item
				boolean needUpdate = false;
				// For the service's current track, playback also seeks to 0; for other rows only
				// the stored progress, keyed by keyAt(index), is reset.
				if (audioService != null
						&& playlist != null)
				{
					if (playlist.sameAs(audioService.getPlaylist())
							&& playlist.isCurrent(index))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.keyAt(index), 0);
						}
						needUpdate = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.keyAt(index), 0);
							needUpdate = true;
						}
					}
					
					// The list is redrawn so the row no longer shows progress. Without an adapter
					// the code breaks out, and the method still returns true.
					if (needUpdate)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			
			case 19:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.itemAt(index);
					if (selectedItem != null)
					{
						// Deletion goes straight to the bound cache service, or else is sent to it
						// as a DELETE intent.
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(selectedItem.uri);
							return true;
						}
						else
						{
							Intent deleteIntent = new Intent("com.elvaria.Jannifer.Lopez.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra("com.elvaria.Jannifer.Lopez.extra.FROM_URI", selectedItem.uri);
							startService(deleteIntent);
							return true;
						}
					}
				}
				break;
				
			default:
				return super.onContextItemSelected(item);
		}
		// A case that breaks out, even one that did nothing, still reports the item as handled.
		// Only an id of -1 and unknown groups reach the superclass.
		return true;
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 shows the collected track info and dialog 3 is the progress dialog shown during
		// a fetch; both are managed dialogs created once and prepared on each showDialog.
		switch (id)
		{
			case 2:
			{
				// The inflated view is kept in a field so onPrepareDialog can fill it each time
				// the dialog is shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			}
			
			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling aborts the fetch and removes the dialog, so the next
						// showDialog(3) builds a fresh one and prepares a new fetch. It only acts
						// while a task is recorded.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// For dialog 2 each optional row (artist, album, year, Shoutcast status, description) has
		// a heading, a divider and a text view. All three are shown when the value is non-empty
		// and all are set to GONE otherwise. The title row always shows, using track_has_no_title
		// when the title is empty.
		if (id == 2)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView view = trackInfoView.findViewById(R.id.title_text);
					if (view != null)
					{
						view.setText(trackInfoTitle != null
								&& trackInfoTitle.length() > 0
								? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					view = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null
							&& trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						
						if (view != null)
						{
							view.setText(trackInfoArtist);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					view = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null
							&& trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						
						if (view != null)
						{
							view.setText(trackInfoAlbum);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					view = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null
							&& trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						
						if (view != null)
						{
							view.setText(trackInfoYear);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					view = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						
						if (view != null)
						{
							view.setText(trackInfoShoutcast);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					view = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						
						if (view != null)
						{
							view.setText(trackInfoDescription);
							view.setVisibility(View.VISIBLE);
							
							final ScrollView scrollView =
									trackInfoView.findViewById(R.id.scrollview);
							
							if (scrollView != null)
							{
								// The scroll is posted rather than applied directly, so it runs
								// after the newly set description has been laid out and the saved
								// offset can be reached.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else
		{
			// Each time dialog 3 is prepared, a fetch starts for gettingTrackInfo: Shoutcast
			// metadata for live streams, file tags for assets and stream tags for other items.
			if (id == 3)
			{
				final AudioItem trackItem = gettingTrackInfo;
				if (trackItem != null)
				{
					if (trackItem.source.isLiveStream())
					{
						// A stream whose uri last failed on HTML data skips the network fetch and
						// shows empty Shoutcast info straight away.
						if (isDifferentHtml(trackItem.uri))
						{
							gettingTrackInfo = trackItem;
							MetadataFetchTask.Listener listener =
									new MetadataFetchTask.Listener()
									{
										@Override
										public void onMetadataFetched(ShoutcastInfo info)
										{
											showTrackInfo(trackItem, info);
										}
									};
							
							MetadataFetchTask task = new MetadataFetchTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{trackItem.uri});
						}
						else
						{
							// Previous call failed on HTML data
							showTrackInfo(trackItem, ShoutcastInfo.empty());
						}
					}
					else
					{
						// The listener fills the info fields and clears the task state at once. It
						// then posts the dialog swap, which removes the progress dialog, resets
						// the scroll to 0 and shows dialog 2, through handler.
						gettingTrackInfo = trackItem;
						
						StreamMetadataTask.Listener listener =
								new StreamMetadataTask.Listener()
								{
									@Override
									public void onMetadataFetched(String title, String album, String artist,
																  String year)
									{
										trackInfoTitle = title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = trackItem.description;
										trackInfoTask = null;
										gettingTrackInfo = null;
										if (handler != null)
										{
											handler.post(new Runnable()
											{
												@Override
												public void run()
												{
													removeDialog(3);
													trackInfoScrollY = 0;
													showingTrackInfo = true;
													showDialog(2);
												}
											});
										}
									}
								};
						
						if (trackItem.isAsset())
						{
							AssetMetadataTask task = new AssetMetadataTask(listener);
							trackInfoTask = task;
							try
							{
								String uri = trackItem.uri;
								// A dialog restored while the list still loads has no playlist
								// yet; the list's folder is this screen's own.
								String folder = playlist != null ? playlist.folder : "Audio316149/" + PLAYLIST_PREF_NAME;
								// The asset path is the folder joined to the item uri, for example
								// folder "f" and uri "a.mp3" give "f/a.mp3"; a null or empty
								// folder leaves the uri unchanged.
								if (folder != null && !"".equals(folder))
								{
									uri = folder + "/" + uri;
								}
								// openFd throws IOException when no asset matches the path. The
								// catch then clears the fetch state and posts a toast that
								// includes the uri when it is non-empty.
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
							}
							catch (IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfo = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											String message = getString(R.string.unable_to_get_track_info);
											
											String uri = trackItem.uri;
											
											if (uri != null && uri.length() > 0)
											{
												message += "\n\n" + uri;
											}
											Toast.makeText(Audio316149.this,
													message, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
						else
						{
							StreamMetadataTask task = new StreamMetadataTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{trackItem.uri});
						}
					}
				}
				else
				{
					// With no item to describe, the progress dialog is removed and a toast reports
					// no_track.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
								String message = getString(R.string.unable_to_get_track_info) + "\n\n";
								
								message += getString(R.string.no_track);
								Toast.makeText(Audio316149.this, message, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}
		}
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
		// reflects preferences rather than the service.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			// Get handle to sub-menu
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				// Setup whether on or off
				
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = submenu.findItem(itemId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			// Get handle to sub-menu
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				// Setup whether on or off
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = 0;
				// A repeat mode outside the three listed falls back to checking the "off" entry.
				switch (repeatMode)
				{
					case OFF:
					{
						itemId = R.id.repeat_mode_off;
						break;
					}
					
					case ONE_TRACK:
					{
						itemId = R.id.repeat_mode_single;
						break;
					}
					
					case ALL_TRACKS:
					{
						itemId = R.id.repeat_mode_all;
						break;
					}
					
					default:
					{
						itemId = R.id.repeat_mode_off;
						break;
					}
				}
				
				MenuItem menuItem = submenu.findItem(itemId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy()
	{
		// The fetch is cancelled and the item dropped, so a late callback does not reopen dialogs;
		// the service reference is also released here rather than in onStop.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Only records the flag; the object returned is whatever the superclass provides.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	private SharedPreferences preferences()
	{
		// A named preferences file holds the shuffle and repeat modes. It is separate from
		// getPreferences(MODE_PRIVATE), which holds this screen's list position and track.
		return getSharedPreferences("com.elvaria.Jannifer.Lopez.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private void savePositionState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) comes back when no row is fully visible; 0 is stored in its
			// place.
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}
			
			// commit writes synchronously, so the position is on disk before onPause returns.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	private void loadPlaylist(long maxAge)
	{
		// The manager reads the JSON file and accepts it only if it is younger than maxAge, where
		// 0 means any age. It answers through PlaylistManagerReceiver.
		Intent loadIntent = new Intent("com.elvaria.Jannifer.Lopez.Audio316149.PlaylistManager.action.LOAD",
				null,
				this,
				Audio316149_PlaylistManager.class);
		loadIntent.putExtra("com.elvaria.Jannifer.Lopez.PlaylistManager.extra.FILENAME", "Audio316149_playlist.json");
		loadIntent.putExtra("com.elvaria.Jannifer.Lopez.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}
	
	private void launchPlaylistExpand()
	{
		Intent expandIntent = new Intent("com.elvaria.Jannifer.Lopez.Audio316149.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio316149_PlaylistManager.class);
		// The expander here carries only the key, modes and id; the track arrays go as resource
		// ids in the intent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio316149/" + PLAYLIST_PREF_NAME;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		// The template list is placed in the manager's static slot before startService, so the
		// service finds it when it handles EXPAND.
		Audio316149_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.elvaria.Jannifer.Lopez.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio316149_track_files);
		expandIntent.putExtra("com.elvaria.Jannifer.Lopez.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio316149_track_titles);
		expandIntent.putExtra("com.elvaria.Jannifer.Lopez.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio316149_track_descriptions);
		expandIntent.putExtra("com.elvaria.Jannifer.Lopez.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio316149_track_types);
		expandIntent.putExtra("com.elvaria.Jannifer.Lopez.PlaylistManager.extra.FILENAME", "Audio316149_playlist.json");
		// With save-after-expanding set, the expanded list is also written to the JSON file, so a
		// later loadPlaylist can find it.
		expandIntent.putExtra("com.elvaria.Jannifer.Lopez.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives
		// in PlaylistManagerReceiver.
		startRefreshAnimation();
	}
	
	private void savePlaylistState()
	{
		// Hands the playlist in use in this activity to the playlist manager for saving
		Intent saveIntent = new Intent("com.elvaria.Jannifer.Lopez.Audio316149.PlaylistManager.action.SAVE",
				null,
				this,
				Audio316149_PlaylistManager.class);
		saveIntent.putExtra("com.elvaria.Jannifer.Lopez.PlaylistManager.extra.FILENAME", "Audio316149_playlist.json");
		// The list is placed in the manager's static slot before the SAVE intent, because the
		// service takes the list from there rather than from the intent.
		Audio316149_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}
		
		// The adapter is created once and afterwards only receives the new list, so the
		// RecyclerView keeps its adapter across refreshes.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio316149));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		// Go to the list position that was active when we exited this activity
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Scrolls to the saved first-visible row, which defaults to 0 when nothing was stored.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
		
		// With no service reference nothing plays here; onServiceConnected handles autoPlayTrack
		// and refreshPending when the service arrives.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSame = playlist.sameAs(audioService.getPlaylist());
				// A track is auto-played only when the service is stopped, or paused on a different
				// list, so a paused session of this same list is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !isSame))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (refreshPending)
				{
					// A refresh restarts at track 0 under the same rule as auto-play: only a
					// stopped service, or a service paused on another list, is started.
					boolean isSame = playlist.sameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isSame))
					{
						playTrack(0);
					}
				}
				else
				{
					// Was not waiting for it
					return;
				}
			}
			refreshPending = false;
		}
	}
	
	private void playTrack(int index)
	{
		// The list cursor moves even when the service is missing, so the list view shows the
		// chosen row as current.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		// The item comes from the adapter, so an index it cannot resolve gives null and nothing is
		// sent to the service.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = adapter.getItem(index);
		}
		
		// The service receives our list with start index 0 and autoplay off, and the PLAY intent
		// then names the track to start.
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra("com.elvaria.Jannifer.Lopez.extra.TRACK_INDEX", index);
			startService(intent);
			
			// Dropping the view makes updatePlaybackUi treat the title as unset and take the
			// service's current title.
			trackTitleView = null;
			
			// When not bound, the same PLAY intent is used to bind. The UI update is left to
			// onServiceConnected, which calls updatePlaybackUi.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}
	
	/**
	 * Checks if the current managed playlist is playing on the audio service.
	 * @return true only if this is the case.
	 */
	private boolean isPlayingOurPlaylist()
	{
		return audioService != null
				&& playlist != null
				&& playlist.sameAs(audioService.getPlaylist());
	}
	
	private boolean canWriteSettings()
	{
		// Write-settings permission exists only from API 23; earlier devices always report it
		// granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = preferences();
		if (prefs != null)
		{
			// The stored name wins and defaults to SEQUENTIAL when the key is absent. A stored
			// name that matches no constant makes valueOf throw IllegalArgumentException. The
			// playlist and service fallbacks below apply only if shuffleMode is still null.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					shuffleMode = audioService.getShuffleMode();
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}
	
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
	{
		if (playlist != null)
		{
			// Turning shuffle on reorders our list at once; turning it off only changes the mode
			// field.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		// The service's list gets the same mode, and it is reshuffled only if its tracks differ
		// from ours.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Re-shuffle only if the tracks differ from ours
				if (playlist == null || !servicePlaylist.hasSameTracks(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = preferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The mode is persisted by name, so getShuffleMode and the indicators read it back
				// on later screens and starts.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		// SEQUENTIAL restores the shuffle icon with the inactive color, and SHUFFLE keeps the
		// current drawable but tints it with the active color.
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color = 0;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}
				
				case SHUFFLE:
				{
					color = activeColor;
					break;
				}
				
				// Any other mode resets the icon and tint and returns before the shared tint
				// below.
				default:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = preferences();
		if (prefs != null)
		{
			// Same lookup as getShuffleMode: the stored name first, with OFF as the default when
			// the key is absent, and an unknown name makes valueOf throw.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else
			{
				if (audioService != null)
				{
					repeatMode = audioService.getRepeatMode();
				}
				else
				{
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}
	
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
	{
		// The service receives the mode directly, and our list's field is set as well, so both
		// agree whichever one is playing.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = preferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			int color = 0;
			// OFF gives the plain icon in the inactive color, ONE_TRACK the repeat-one icon in the
			// active color, and ALL_TRACKS the plain icon in the active color.
			switch (repeatMode)
			{
				case OFF:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				}

				case ONE_TRACK:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				}

				case ALL_TRACKS:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				}

				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			// Reuse a single toast so messages replace each other
			if (toast == null)
			{
				// The toast is created once with empty text and then updated, so a new message
				// replaces the one on screen instead of queueing behind it.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Held across calls so showToast can reuse the same toast.
	 */
	private Toast toast = null;
	
	private boolean isDifferentHtml(String url)
	{
		// A null url gives false, so a fetch starts only for a non-null uri that differs from
		// lastBadHtml.
		return (url != null && !url.equals(lastBadHtml));
	}
	
	private boolean cacheFileExists(String path)
	{
		// Needs the bound cache service and a non-empty path, and checks whether the file at the
		// service's cached path for that key exists.
		return audioCacheService != null
				&& path != null
				&& path.length() > 0
				&& new File(audioCacheService.getCachedPath(path)).exists();
	}
	
	private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		String shoutcastText;
		// The comparison is by reference, so only the instance ShoutcastInfo.empty() returns
		// counts as empty.
		if (info != null && info != ShoutcastInfo.empty())
		{
			String separator = System.getProperty("line.separator");
			// A non-empty stream title is put below the item title after a blank line. For item
			// "Radio" and stream title "Song" the result is "Radio", two line separators, then
			// "Song".
			trackInfoTitle = info.streamTitle().length() > 0
					? item.title + separator + separator + info.streamTitle()
					: item.title;
			// The status block lists online or offline (any non-zero serverStatus counts as
			// online), then the current and unique listeners, peak, maximum and bitrate, one per
			// line.
			shoutcastText = new StringBuilder()
					.append(getString(info.serverStatus != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners))
					.append(separator)
					.append(getString(R.string.metadata_bitrate, info.bitrate))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Shoutcast info has no tag data, so artist, album and year are blanked and those rows
		// hide in the dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// The fetch state is cleared at once; the dialog swap is posted through handler so it runs
		// on the thread that created the activity.
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					setShoutcastTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentHtml(item.uri);
				}
			});
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		// The "material" argument selects the check the shared ParentChecker performs for this
		// screen.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent screen candidates come from the R.array.activity_000_classes resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	private void applyColorTheme(int appliedTextColorAttr)
	{
		// If it is -1, derive the active color from the toolbar theme
		if (appliedTextColorAttr == -1)
		{
			// With -1 the active color is the contrast color of the toolbar theme; if that theme
			// attribute does not resolve (0), activeColor keeps its previous value.
			appliedTextColorAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (appliedTextColorAttr != 0)
			{
				activeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, appliedTextColorAttr));
			}
		}
		else
		{
			// Any other value is used directly as the active color, which is how
			// onToolbarSwatchReady passes its text color.
			activeColor = appliedTextColorAttr;
		}
		
		// The inactive color starts equal to the active one and becomes the theme accent only when
		// the toolbar theme resolves.
		inactiveColor = activeColor;
		int styleResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (styleResId != 0)
		{
			inactiveColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleResId), activeColor);
		}
		
		// Play
		ImageView view = findViewById(R.id.play);
		if (view != null)
		{
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Pause
		view = findViewById(R.id.pause);
		if (view != null)
		{
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView text = findViewById(R.id.track_title);
		if (text != null)
		{
			text.setTextColor(activeColor);
		}
		
		text = findViewById(R.id.time_current);
		if (text != null)
		{
			text.setTextColor(activeColor);
		}
		
		view = findViewById(R.id.prev);
		if (view != null)
		{
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		view = findViewById(R.id.next);
		if (view != null)
		{
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle option control
		view = findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Loop control
		view = findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		text = findViewById(R.id.time_total);
		if (text != null)
		{
			text.setTextColor(activeColor);
		}
	}
	
	private static String getEventName()
	{
		String eventType = "Audio";
		// Always returns "audio_event": "Audio" lowercased plus "_event".
		return eventType.toLowerCase() + "_event";
	}
	
	private void setTimeCurrent(String text)
	{
		// The view is looked up lazily and cached, and a layout without the label silently drops
		// the text.
		if (timeCurrentView == null)
		{
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}
	
	private void setTimeTotal(String text)
	{
		if (timeTotalView == null)
		{
			timeTotalView = findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(text);
		}
	}
	
	private void setTrackTitle(String title)
	{
		// statusText is stored before the view lookup, so the saved state keeps the title even
		// when the controls are absent.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			// Play hands our list to the service and starts at the list's current index, or at 0
			// when there is no list.
			if (id == R.id.play)
			{
				// Play button
				
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					
					Intent intent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					int index = 0;
					if (playlist != null)
					{
						index = playlist.currentIndex();
					}
					intent.putExtra("com.elvaria.Jannifer.Lopez.extra.TRACK_INDEX", index);
					intent.putExtra("com.elvaria.Jannifer.Lopez.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else
			{
				if (id == R.id.pause)
				{
					// Pause button
					
					if (audioService != null)
					{
						Intent controlIntent = new Intent(audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(controlIntent);
					}
				}
				else
				{
					if (id == R.id.stop)
					{
						// Stop button
						
						if (audioService != null)
						{
							Intent intent = new Intent(audioService.getStopAction(),
									null,
									this,
									audioService.getClass());
							startService(intent);
						}
					}
					else
					{
						if (id == R.id.prev)
						{
							// Previous button
							
							if (isPlayingOurPlaylist())
							{
								// When the service plays our list, prev and next go to the
								// service; otherwise only our list's cursor moves and the rows are
								// redrawn.
								Intent controlIntent = new Intent(audioService.getPreviousAction(),
										null,
										this,
										audioService.getClass());
								startService(controlIntent);
							}
							else
							{
								if (playlist != null)
								{
									playlist.previous();
									
									// Update controls
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null)
									{
										adapter.notifyDataSetChanged();
									}
								}
								else
								{
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
						}
						else
						{
							if (id == R.id.next)
							{
								// Next button
								
								if (isPlayingOurPlaylist())
								{
									Intent controlIntent = new Intent(audioService.getNextAction(),
											null,
											this,
											audioService.getClass());
									startService(controlIntent);
								}
								else
								{
									if (playlist != null)
									{
										playlist.advance(Playlist.AdvanceReason.MANUAL);
										
										// Update controls
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null)
										{
											adapter.notifyDataSetChanged();
										}
									}
									else
									{
										Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
									}
								}
							}
							else
							{
								if (id == R.id.indicator_shuffle)
								{
									// Toggles between SEQUENTIAL and SHUFFLE and shows a toast for
									// the new state.
									if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
									{
										setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
									}
									else
									{
										setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
									}
								}
								else
								{
									if (id == R.id.indicator_repeat)
									{
										// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back
										// to OFF, with a toast for each step.
										Playlist.RepeatMode repeatMode = getRepeatMode();
										if (repeatMode == Playlist.RepeatMode.OFF)
										{
											setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
										}
										else
										{
											if (repeatMode == Playlist.RepeatMode.ONE_TRACK)
											{
												setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
											}
											else
											{
												if (repeatMode == Playlist.RepeatMode.ALL_TRACKS)
												{
													setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	private void requestStoragePermission(int requestMode, int itemIndex)
	{
		// Remember what the user wanted to do, so it can be done once permission is granted
		permissionRequestCode = requestMode;
		pendingTrackIndex = itemIndex;
		// The storage permission is asked for with the menu group as the request code, so
		// onRequestPermissionsResult can map the result back to the sound type. A rationale dialog
		// comes first when the system says one is due.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// permissionRequestCode is read when the button is
										// pressed, and it still holds requestMode because only the
										// negative button and cancel paths reset it.
										ActivityCompat.requestPermissions(Audio316149.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									default:
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestMode);
			}
		}
		else
		{
			// We already have the permission - proceed as usual
			
			switch (requestMode)
			{
				// With the permission already granted, the sound is set at once and the pending
				// request is cleared.
				case RINGTONE_GROUP_ID:
					setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				
				case NOTIFICATION_SOUND_GROUP_ID:
					setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				
				case ALARM_SOUND_GROUP_ID:
					setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				
				default:
					break;
			}
			
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults)
	{
		// The remembered row is used only if the first result is a grant. The pending request is
		// cleared afterwards whatever the outcome, including for request codes passed to the
		// superclass.
		switch (requestCode) {
			case RINGTONE_GROUP_ID:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			
			case NOTIFICATION_SOUND_GROUP_ID:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			
			case ALARM_SOUND_GROUP_ID:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one click listener, which tells them apart by the which argument;
		// back or outside taps go to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}
	
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only the action string is read and compared, and no state changes on either the
			// RINGTONE_SET or the ERROR action.
			String action = intent.getAction();
			
			if (!"com.elvaria.Jannifer.Lopez.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.elvaria.Jannifer.Lopez.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	private String getSoundTypeName(int ringtoneType)
	{
		int resId;
		// Only the three RingtoneManager types have names; any other type throws
		// IllegalArgumentException.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}
	
	/**
	 * Handles the manager's results. A loaded or expanded list replaces ours, keeps the stored
	 * modes, is merged with the service and shown. A failed load starts an expansion, and an
	 * expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.elvaria.Jannifer.Lopez.Audio316149.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, because afterwards sameAs would
				// compare the service's list with the new object instead of the one in force when
				// the broadcast arrived.
				boolean isServicePlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().sameAs(playlist));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// The manager passes the list through its static slot rather than the intent, and
				// a null slot leaves the current list untouched.
				Playlist newPlaylist = Audio316149_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					mergePlaylist(playlist);

					refreshPlaylistView();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// The merged list is saved back, so the file also holds the current index and
					// playback state taken from the service.
					savePlaylistState();
					
					// Only set the service's playlist if ours was the one in force at the start
					if (isServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();

					// Start blinker if our playlist is loaded and is paused
					if (audioService != null
							&& isPlayingOurPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else
			{
				if ("com.elvaria.Jannifer.Lopez.Audio316149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
					// A missing or stale file falls back to a full expansion, which also saves the
					// result.
					launchPlaylistExpand();
				}
				else
				{
					if ("com.elvaria.Jannifer.Lopez.Audio316149.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
					{
						// Note which one is currently active
						boolean isServicePlaylist = audioService != null
								&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().sameAs(playlist));
						
						// The same replacement as for PLAYLIST_LOADED but without saving, since
						// the expansion was requested with save-after-expanding.
						Playlist.RepeatMode repeatMode = getRepeatMode();
						Playlist.ShuffleMode shuffleMode = getShuffleMode();
						
						Playlist newPlaylist = Audio316149_PlaylistManager.getCurrentPlaylist();
						if (newPlaylist != null)
						{
							playlist = newPlaylist;
							playlist.repeatMode = repeatMode;
							playlist.shuffleMode = shuffleMode;
							
							mergePlaylist(playlist);
							refreshPlaylistView();
							
							updateShuffleIndicator(getShuffleMode());
							updateRepeatIndicator(getRepeatMode());
							
							// Only set the service's playlist if ours was the one in force at the start
							if (isServicePlaylist)
							{
								audioService.setPlaylist(playlist);
								audioService.startIndex = 0;
							}
						}
						
						// Stopped even when no list arrived, so the animation does not keep
						// running after the expansion ends.
						stopRefreshAnimation();
					}
					else
					{
						if ("com.elvaria.Jannifer.Lopez.Audio316149.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
						{
							// We have nothing to do in this case
						}
						else
						{
							if ("com.elvaria.Jannifer.Lopez.Audio316149.PlaylistManager.broadcast.ERROR".equals(action))
							{
								String statusText = intent.getStringExtra("com.elvaria.Jannifer.Lopez.PlaylistManager.extra.STATUS");
								if (statusText != null)
								{
									// The status extra must name a PlaylistStatus constant, and
									// only ERROR_EXPANDING has an effect here.
									PlaylistStatus status = PlaylistStatus.valueOf(statusText);
									switch (status)
									{
										case ERROR_EXPANDING:
											stopRefreshAnimation();
											break;
										case ERROR_SAVING:
											break;
										case ERROR_LOADING:
											break;
										default:
											break;
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Installs newPlaylist in the service and carries over the service's current track and
	 * playback state. If the service is playing a different list that is not equivalent to the new
	 * one, the method returns and leaves the service untouched.
	 */
	private void mergePlaylist(Playlist newPlaylist)
	{
		if (audioService == null)
		{
			return;
		}
		if (newPlaylist == null)
		{
			return;
		}
		Playlist oldServicePlaylist = audioService.getPlaylist();
		if (oldServicePlaylist != null)
		{
			Playlist.prepare();
			// This compares against the playlist field, which the receivers have already set to
			// newPlaylist before calling.
			if (!oldServicePlaylist.isSame(playlist))
			{
				if (!oldServicePlaylist.sameAs(newPlaylist))
				{
					return;
				}
				
				int currentTrackIndex = oldServicePlaylist.currentIndex();
				
				// The old index is kept only while it still points at the service's current item.
				// Otherwise that item is searched for in the new list, first as an item and then
				// by uri; for example, an item now at row 5 gives currentTrackIndex 5.
				if (currentTrackIndex == -1
						|| !AudioItem.sameItems(oldServicePlaylist.itemAt(currentTrackIndex), audioService.getCurrentItem()))
				{
					// Not the same, so try to find the item in the new playlist.
					
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						currentTrackIndex = newPlaylist.indexOf(currentItem);
						if (currentTrackIndex == -1)
						{
							currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
					}
					else
					{
						currentTrackIndex = -1;
					}
				}
				
				// An index of -1 or one outside the new list leaves the new list's cursor where it
				// was.
				if (newPlaylist.isValidIndex(currentTrackIndex))
				{
					newPlaylist.setCurrentIndex(currentTrackIndex);
				}
			}
			
			// The playback state is copied only when the service held a list; the new list is
			// installed with start index 0 in every case that reaches the end.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}
	
	private void requestSettingsPermission(int requestMode, int index)
	{
		// Remember what the user wanted to do, so it can be done once permission is granted
		permissionRequestCode = requestMode;
		pendingTrackIndex = index;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							// OK opens the system write-settings screen for the package URI built
							// here, with request code 50, so onActivityResult can resume the
							// remembered action.
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent().setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								Uri uriPackage = Uri.parse("package:com.elvaria.Jannifer.Lopez");
								intent.setData(uriPackage);
								int REQUEST_CODE = 50;
								startActivityForResult(intent, REQUEST_CODE);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}
	
	private boolean hasTelephony()
	{
		// Telephony is assumed when no TelephonyManager is available; otherwise PHONE_TYPE_NONE
		// means the device has no phone.
		boolean haveTelephony = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
		{
			int phoneType = manager.getPhoneType();
			haveTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return haveTelephony;
	}
	
	private void setItemAsSound(int index, int ringtoneType)
	{
		// Setting a sound needs mounted external storage; otherwise a toast names the sound type
		// and nothing else happens.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist != null)
		{
			AudioItem selectedItem = null;
			if (playlist.isValidIndex(index))
			{
				selectedItem = playlist.itemAt(index);
			}
			if (selectedItem != null)
			{
				// Live streams cannot become sounds, and a ringtone also needs telephony;
				// notification and alarm sounds do not.
				if (selectedItem.source.isLiveStream())
				{
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
				}
				else
				{
					boolean haveTelephony = hasTelephony();
					if (!haveTelephony && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						// The service receives the item, the playlist folder and the
						// RingtoneManager type, and does the copying and setting itself.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.elvaria.Jannifer.Lopez.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.elvaria.Jannifer.Lopez.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.elvaria.Jannifer.Lopez.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	
	
	/**
	 * Reads activity fields on a background thread and checks isCancelled each iteration, so the
	 * loop ends soon after onStop cancels it. It reports whether any cache entry changed so the
	 * list is redrawn only then.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask
	{
		Audio316149 activity;
		
		@Override
		protected void onCancelled()
		{
			// Must override to prevent onPostExecute
		}
		
		@Override
		protected Object doInBackground(Object[] params)
		{
			// The null check uses this local copy, but the loop reads activity.playlist again each
			// time.
			Playlist currentPlaylist = activity.playlist;
			boolean updated = false;
			
			if (currentPlaylist != null
					&& activity.audioCacheService != null)
			{
				// Both network facts are read once per run. A false canStoreData makes every
				// cached-file check fail, so downloaded entries are reset.
				boolean canStoreData = NetworkUtils.canStoreData();
				boolean onWifi = NetworkUtils.isOnWifi();
				
				if (activity.audioService != null)
				{
					boolean playingCurrentList = activity.playlist.sameAs(activity.audioService.getPlaylist());
					// When the service plays another list, items are compared with the empty item
					// rather than with that list's track.
					AudioItem currentTrack = playingCurrentList ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int total = activity.playlist.size();
					for (int index = 0; index < total && !isCancelled(); ++index)
					{
						AudioItem item = activity.playlist.itemAt(index);
						if (item == null)
						{
							continue;
						}
						
						String key = item.uri;
						boolean matchesCurrent = item.isSameAs(currentTrack);
						
						//
						// Cases regardless of whether this is the current list
						//
						
						if (activity.audioCacheService.isAvailable(key))
						{
							CacheItem prevItem = activity.audioCacheService.getItem(key);
							// A pinned entry is only ever marked not downloaded here, when its
							// file is missing or storage is unavailable.
							if (prevItem.pinned)
							{
								boolean isCached = canStoreData && activity.cacheFileExists(prevItem.filePath);
								
								if (!isCached)
								{
									activity.audioCacheService.setItemDownloaded(key, false);
									updated = true;
								}
							}
							else
							{
								// An unpinned DOWNLOADED entry is confirmed when its file exists
								// and reset to NONE otherwise; either path counts as an update.
								if (prevItem.state == CacheItem.State.DOWNLOADED)
								{
									// Make sure it is really cached
									boolean isCached = canStoreData && activity.cacheFileExists(prevItem.filePath);
									
									if (isCached)
									{
										activity.audioCacheService.setItemDownloaded(key, true);
									}
									else
									{
										activity.audioCacheService.setItemState(key,
												CacheItem.State.NONE);
									}
									updated = true;
								}
							}
							
							CacheItem.State state = prevItem.state;
							// On Wi-Fi, QUEUED entries for cacheable, non-live items start
							// downloading.
							if (onWifi && state == CacheItem.State.QUEUED)
							{
								if (item.isCacheable()
										&& !item.source.isLiveStream())
								{
									activity.audioCacheService.downloadItem(item.uri);
								}
							}
							else
							{
								// PLAYING or STREAMING entries that are not the service's current
								// track on this list become STOPPED.
								if (state == CacheItem.State.PLAYING
										|| state == CacheItem.State.STREAMING)
								{
									if (!playingCurrentList || !matchesCurrent)
									{
										activity.audioCacheService.setItemState(key,
												CacheItem.State.STOPPED);
										updated = true;
									}
								}
							}
						}
						
						//
						// Cases only for those on the current playlist
						//
						
						if (playingCurrentList)
						{
							// The current track's entry follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while it is paused, and unchanged when it is
							// stopped.
							if (matchesCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemState(key, CacheItem.State.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemState(key, CacheItem.State.PLAYING);
									}
									updated = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemState(key, CacheItem.State.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service there is no current track, so only the downloaded-file
					// checks run.
					int total = activity.playlist.size();
					for (int index = 0; index < total && !isCancelled(); ++index)
					{
						AudioItem item = activity.playlist.itemAt(index);
						if (item == null)
						{
							continue;
						}
						
						String key = item.uri;
						
						if (activity.audioCacheService.isAvailable(key))
						{
							CacheItem prevItem = activity.audioCacheService.getItem(key);
							if (prevItem.pinned)
							{
								boolean isCached = canStoreData && activity.cacheFileExists(prevItem.filePath);
								
								if (!isCached)
								{
									activity.audioCacheService.setItemDownloaded(key, false);
									updated = true;
								}
							}
							else
							{
								if (prevItem.state == CacheItem.State.DOWNLOADED)
								{
									// Make sure it is really cached
									boolean isCached = canStoreData && activity.cacheFileExists(prevItem.filePath);
									
									if (isCached)
									{
										activity.audioCacheService.setItemDownloaded(key, true);
									}
									else
									{
										activity.audioCacheService.setItemState(key,
												CacheItem.State.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}
			
			return new Boolean(updated);
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			Boolean updated = (Boolean)result;
			
			// A task cancelled after finishing its loop still skips the redraw.
			if (!isCancelled())
			{
				if (updated)
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
	
	
	private String getListeningText(AudioItem selectedItem)
	{
		// With a title the text is the title plus any artist, album and year in parentheses,
		// joined by ", ", followed by the uri. For title "T", artist "A", year "Y" and uri "u"
		// this gives "T (A, Y) u". Without a title only the uri is used, and the result is wrapped
		// in listening_to unless it is empty.
		String listeningToText = "";
		if (selectedItem != null)
		{
			String title = selectedItem.title;
			// Check if there is a title for the track
			if (title != null && title.length() > 0)
			{
				boolean haveArtist;
				boolean haveAlbum;
				boolean haveYear;
				String artist = selectedItem.artist;
				String album = selectedItem.album;
				String year = selectedItem.year;

				haveArtist = (artist != null && artist.length() > 0);
				haveAlbum = (album != null && album.length() > 0);
				haveYear = (year != null && year.length() > 0);
				
				if (haveArtist || haveAlbum || haveYear)
				{
					listeningToText = title + " (";
					
					if (haveArtist)
					{
						listeningToText += artist;
						
						if (haveAlbum)
						{
							listeningToText += ", " + album;
						}
						
						if (haveYear)
						{
							listeningToText += ", " + year;
						}
					}
					else
					{
						if (haveAlbum)
						{
							listeningToText += album;
							if (haveYear)
							{
								listeningToText += ", " + year;
							}
						}
						else
						{
							if (haveYear)
							{
								listeningToText += year;
							}
						}
					}
					
					listeningToText += ")";
				}
				else
				{
					// Just the title
					listeningToText = title;
				}
				if (selectedItem.hasUri())
				{
					if (listeningToText.length() > 0)
					{
						listeningToText += " ";
					}
					listeningToText += selectedItem.uri;
				}
			}
			else
			{
				// No title, so use the link
				
				String link = selectedItem.uri;
				// With neither title nor uri the result stays empty, and callers substitute the
				// station name.
				if (link != null && link.length() > 0)
				{
					listeningToText = selectedItem.uri;
				}
			}
		}
		return listeningToText.length() > 0 ? getString(R.string.listening_to, listeningToText) : "";
	}
	
	private void startRefreshAnimation()
	{
		// Expanding the refresh item's action view is what shows the progress animation, and a
		// call made before the menu exists is remembered instead.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			// Start it once the menu item is available
			startProgressWhenReady = true;
		}
	}
	
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Clears any deferred request too, so a menu built later does not start an animation that
		// has already ended.
		startProgressWhenReady = false;
	}
	
	private void updatePlaybackUi()
	{
		// The seek bar is looked up on every call because onStop nulls it.
		seekBar = findViewById(R.id.seekbar);
		
		if (seekBar != null)
		{
			// The controls come alive only when the service plays our list; otherwise they are
			// reset to the no_track state and the list is redrawn.
			if (audioService != null && isPlayingOurPlaylist())
			{
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The service title replaces the label only when the view is not yet cached,
					// no text is set, or the text is the no_track string, so a newer now-playing
					// text is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getCurrentTitle());
					}
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int durationMs = audioService.getDuration();
					if (durationMs != -1)
					{
						setTimeTotal(TimeFormatter.format(durationMs));
					}
					else
					{
						setTimeTotal("0:00");
					}
					// The position loop starts only while playing. Each call schedules another
					// first run.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// Only user drags seek, and only on our list; programmatic setProgress calls also
				// reach this listener and are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingOurPlaylist())
							{
								audioService.seekTo(seekPosition);
							}
							setTimeCurrent(TimeFormatter.format(seekPosition));
						}
					}
				});
				updateControls(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updateControls(false);
				
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private void stopBlinking()
	{
		// Needs the label to exist, since blinking only ever toggled that view.
		if (blinker != null && timeCurrentView != null)
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	private void updateControls(boolean playing)
	{
		// The pause button shows only while the service plays our list; in every other case the
		// play button shows.
		boolean playIndicator = playing && isPlayingOurPlaylist();
		
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playIndicator)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playIndicator)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	//
	// Audio Service Event Receiver
	// Keeps the playback controls in step with the audio service.
	//
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every broadcast is ignored unless the service is playing our list, so events for
			// another screen's list never touch these controls.
			String action = intent.getAction();
			
			if (!isPlayingOurPlaylist())
			{
				// Event not for this list
				return;
			}
			
			if ("com.elvaria.Jannifer.Lopez.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.elvaria.Jannifer.Lopez.extra.STATE");
				intent.getIntExtra("com.elvaria.Jannifer.Lopez.extra.PLAYER_TYPE", 0);
				
				// The STATE extra must hold the name of a PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					// Preparing shows the new title and the pause button, and resets the position
					// to zero before playback starts.
					case Preparing:
						if (audioService != null)
						{
							// Set current item title label
							setTrackTitle(audioService.getCurrentTitle());
						}
						
						updateControls(true);
						
						stopBlinking();
						
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						
						break;
					
					// Playing runs the full updatePlaybackUi, which sets the duration and starts
					// the position loop.
					case Playing:
						updatePlaybackUi();
						
						updateControls(true);
						
						stopBlinking();
						break;
					
					// Stopped zeroes the position and clears the title to an empty string unless
					// it already shows no_track.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = findViewById(R.id.seekbar);
						}
						
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						
						updateControls(false);
						
						stopBlinking();
						
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					
					// Paused shows the play button and blinks the time until playback resumes or
					// stops.
					case Paused:
						// Show the play icon, as paused
						updateControls(false);
						
						// Blink the time while paused
						if (blinker != null)
						{
							blinker.start();
						}
						
						break;
					
					default:
						break;
				}
				
				// Every state change redraws the rows so the current-track marking follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				// Position updates move the seek bar only while it is cached; the time label is
				// written in the same step.
				if ("com.elvaria.Jannifer.Lopez.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.elvaria.Jannifer.Lopez.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setTimeCurrent(TimeFormatter.format(seekPosition));
					}
				}
				else
				{
					if ("com.elvaria.Jannifer.Lopez.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
					{
						String nowPlayingText = intent.getStringExtra("com.elvaria.Jannifer.Lopez.extra.NOW_PLAYING_TEXT");
						// An empty now-playing text becomes no_track. While the service is stopped
						// and a title is shown, a new text blanks the label instead.
						if (nowPlayingText == null
								|| nowPlayingText.length() == 0)
						{
							nowPlayingText = getString(R.string.no_track);
						}
						else
						{
							if (audioService != null
									&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
									&& statusText != null
									&& !statusText.equals(getString(R.string.no_track)))
							{
								nowPlayingText = "";
							}
						}
						setTrackTitle(nowPlayingText);
					}
					else
					{
						// A service error message takes the place of the track title, and a null
						// message leaves it unchanged.
						if ("com.elvaria.Jannifer.Lopez.broadcast.ERROR".equals(action))
						{
							String errorMessage = intent.getStringExtra("com.elvaria.Jannifer.Lopez.extra.ERROR_MESSAGE");
							if (errorMessage != null)
							{
								setTrackTitle(errorMessage);
							}
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
			super();
		}
		
		/**
		 * The body is empty, so any broadcast delivered to this receiver has no effect.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
}
