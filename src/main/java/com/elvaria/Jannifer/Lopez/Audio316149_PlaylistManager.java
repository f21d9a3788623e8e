/*
 * Loads, expands and saves a playlist on the IntentService's worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. The playlist lives in a static field
 * shared by every instance of the service: LOAD replaces it with one read from a file, EXPAND
 * builds a larger one from string-array resources and can then save it, and SAVE writes it to a
 * file. Each step writes a status to shared preferences, which other components read through
 * readStatus and the is* checks. A CANCEL intent is acted on in onStartCommand by flagging the
 * running file or expander.
 */
package com.elvaria.Jannifer.Lopez;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio316149_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.elvaria.Jannifer.Lopez.Audio316149.PlaylistManager.";
	/**
	 * Drops the trailing dot from ACTION_PREFIX; the result names the preferences file and is the
	 * stem of the action and broadcast names.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

	private static final String ACTION_LOAD = PREFS_NAME + ".action.LOAD";
	private static final String ACTION_SAVE = PREFS_NAME + ".action.SAVE";
	private static final String ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";
	private static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";

	private static final String EXTRA_PREFIX = "com.elvaria.Jannifer.Lopez.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PREFIX = PREFS_NAME + ".broadcast.";
	protected static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	protected static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	/**
	 * Static, so the playlist outlives each service instance; it is replaced only after a
	 * successful load or expand.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * The volatile fields are written on the worker thread in onHandleIntent and read or changed
	 * on the main thread in onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;

	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	public Audio316149_PlaylistManager()
	{
		super("Audio316149_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; the stored string is always an enum name
	 * written by setStatus, so valueOf can parse it.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expansion can end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a file
	 * of any age; an intent without the extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context ctx, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio316149_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
		return intent;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A file operation is flagged cancelled only while the status is not SAVING, so a save in
		// progress is left alone; a running or finished expander is cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;

		if (expander != null && (expander.isRunning() || expander.isDone()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as soon as the intent arrives, while
			// onHandleIntent would see it only after the current work ends. The cancelled flag
			// stays set for this instance, so later queued LOAD and EXPAND intents also end as
			// cancelled; the intent is still queued, and the CANCEL branch in onHandleIntent does
			// nothing.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;

				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit is 86,400,000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L); // one day
				if (fileName != null && !"".equals(fileName))
				{
					Playlist newPlaylist = loadPlaylist(fileName, maxAge);

					// Just in case...
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (newPlaylist != null)
					{
						if (newPlaylist != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						// Notify listeners that the playlist was not loaded...
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status set by loadPlaylist (STALE, NOT_FOUND or
						// ERROR_LOADING) so listeners can tell why nothing was loaded.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					// A null or empty name ends as ERROR_LOADING; broadcastError then leaves out a
					// null name.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Takes one snapshot of the shared playlist, so a concurrent setCurrentPlaylist
				// cannot change what is expanded.
				final Playlist toExpand = currentPlaylist;
				String id = null;
				if (toExpand != null)
				{
					id = toExpand.id;

					// Absent ids default to 0, so the intent must carry all four array ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId	= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null name passes this test, so save follows the flag alone; savePlaylist
					// then reports ERROR_SAVING for that name.
					final boolean save = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					if (!cancelled)
					{
						if (toExpand != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
								if (expander != null)
								{
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);

									// The expanded playlist keeps the source settings of the one
									// it was built from.
									expander.filesSource = toExpand.filesSource;
									expander.titlesSource = toExpand.titlesSource;
									expander.descriptionsSource = toExpand.descriptionsSource;
									expander.trackTypesSource = toExpand.trackTypesSource;

									expandedPlaylist = expander.addEntries(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
					}

					// Just in case...
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the playlist from before expansion, and that
						// happens before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(toExpand);

						if (expandedPlaylist != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}

						// The save runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (save)
							savePlaylist(expandedPlaylist, fileName);
					}
					else if (status != PlaylistStatus.CANCELLED_EXPANDING)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever the shared field holds; a null playlist ends as ERROR_SAVING.
				final Playlist toSave = currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(toSave, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null when cancelled, on a load error, when stale, or on I/O failure; the status
	 * set here tells these cases apart.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		Playlist newPlaylist = null;

		// Stored in the field so that onStartCommand and onDestroy can flag this load as
		// cancelled.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null)
		{
			try
			{
				// Age is measured from the start of the load. With maxAge 86,400,000 and a file
				// modified 90,000,000 ms earlier, age exceeds maxAge and the result is STALE and
				// null. A negative age, meaning a file time in the future, is also stale.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				// A cancelled load without an error sets no status here, so it stays LOADING until
				// onHandleIntent sets CANCELLED_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasError())
				{
					final long age = now - playlistFile.lastModified;
					if (maxAge > 0L && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
						newPlaylist = null;
					}
					else
					{
						newPlaylist = playlistFile.build(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}
				else if (playlistFile.hasError())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	private void savePlaylist(Playlist toSave, String fileName)
	{
		// A null playlist or a null or empty name goes straight to the error path without creating
		// a file object.
		boolean saveError = (toSave == null || fileName == null || "".equals(fileName));
		if (!saveError)
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that a CANCEL can flag the save; onDestroy skips it because
			// the status is SAVING.
			playlistFile = new Playlist.PlaylistFile(toSave);
			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, fileName);
					// SAVED and its broadcast follow only when save returns without an
					// IOException.
					setStatus(PlaylistStatus.SAVED);

					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					localBroadcastManager.sendBroadcast(broadcast);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					saveError = true;
				}
			}
		}

		if (saveError)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Updates the in-memory status and the preferences copy; commit writes synchronously, so
	 * readStatus elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}

	}

	/**
	 * Sends the current status field, so each caller sets the status first; a null name or id is
	 * left out of the broadcast.
	 */
	private void broadcastError(String fileName, String playlistID)
	{
		// Notify listeners of the error and the current status...
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null)
			broadcast.putExtra(EXTRA_FILENAME, fileName);

		if (playlistID != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);

		localBroadcastManager.sendBroadcast(broadcast);
	}
}
