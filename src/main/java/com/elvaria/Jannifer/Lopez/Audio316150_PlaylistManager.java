/*
 * Runs playlist work that arrives as intents, one at a time on a background worker thread. LOAD
 * reads a saved playlist file and checks its age. EXPAND builds a larger playlist from the current
 * one plus string-array resources and can then save it. SAVE writes the current playlist to a
 * file. Each step records a PlaylistStatus in a field and in shared preferences, so other
 * components can poll it through the static readers, and reports its outcome as a local broadcast;
 * the resulting playlist is kept in a static field shared with the rest of the package.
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

/**
 * An {@link IntentService} that loads, expands and saves the current playlist
 * on a background thread and reports the results through local broadcasts.
 */
public class Audio316150_PlaylistManager extends IntentService
{
    /**
     * Intent actions handled by onHandleIntent; CANCEL is acted on earlier, in onStartCommand, and
     * only passes through onHandleIntent with no effect.
     */
    private static final String ACTION_LOAD = "com.elvaria.Jannifer.Lopez.Audio316150.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.elvaria.Jannifer.Lopez.Audio316150.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.elvaria.Jannifer.Lopez.Audio316150.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.elvaria.Jannifer.Lopez.Audio316150.PlaylistManager.action.EXPAND";

    /**
     * Extra keys shared by request intents and outgoing broadcasts; FILENAME, PLAYLIST_ID and
     * STATUS are what receivers read back.
     */
    private static final String EXTRA_PREFIX = "com.elvaria.Jannifer.Lopez.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Actions of the local broadcasts sent after each request; every failure or cancellation goes
     * out as BROADCAST_ERROR with the status name attached.
     */
    public static final String BROADCAST_PREFIX = "com.elvaria.Jannifer.Lopez.Audio316150.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Preferences file and key holding the last status name, so the status can be read without a
     * reference to this service.
     */
    private static final String STATUS_PREFS = "com.elvaria.Jannifer.Lopez.Audio316150.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, used when a LOAD intent carries no max-age
     * extra.
     */
    private static final int DEF_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    private static final PlaylistStatus DEF_STATUS = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * These are read on the worker thread while onStartCommand and onDestroy act on them from the
     * main thread, hence volatile; cancelled is only ever set to true, so it stays set for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = DEF_STATUS;

    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * The playlist most recently loaded or expanded; static, so the accessors below and later
     * service instances see the same value.
     */
    private static Playlist currentPlaylist;

    public Audio316150_PlaylistManager()
    {
        super("Audio316150_PlaylistManager");
    }

    /**
     * Updates the in-memory status and persists its enum name with a synchronous commit, so a
     * readStatus call made right after returns the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences statusPrefs = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        if (statusPrefs != null)
        {
            SharedPreferences.Editor statusEdit = statusPrefs.edit();
            if (statusEdit != null)
            {
                statusEdit.putString(PREF_STATUS, status.name());
                statusEdit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; otherwise it parses the stored enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = DEF_STATUS;
        SharedPreferences statusPrefs = context.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains(PREF_STATUS))
        {
            result = PlaylistStatus.valueOf(
                statusPrefs.getString(PREF_STATUS, DEF_STATUS.name()));
        }
        return result;
    }

    /**
     * EXPANDING counts as loading because a successful expansion replaces the current playlist.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving because an expansion may save its result to a file
     * afterwards.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Obtained once per instance; every broadcast of this service goes through it and stays
        // within the app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A file that is being saved is left to finish; any other running work is cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isLoading() || playlistFile.isSaving()) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isDone()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Returns the common leading part of the action and broadcast names; the extra keys use a
     * different prefix.
     */
    public static String getPrefix()
    {
        return "com.elvaria.Jannifer.Lopez.Audio316150.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p)
    {
        currentPlaylist = p;
    }

    /**
     * Creates an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        // A max age of 0 disables the staleness check, because loadPlaylist applies it only when
        // maxAge > 0.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio316150_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // loadPlaylist replaces LOADING with FRESH, STALE, NOT_FOUND or ERROR_LOADING, and
                // this branch turns that into a LOADED, NOT_LOADED or error broadcast.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the int default is widened to long: a file more than one day
                // old then counts as stale.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEF_MAX_AGE_MILLISECS);

                // A missing or empty name is rejected before any file is opened.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else {
                    // The cancellation check comes after this call because CANCEL sets its flags
                    // from the main thread while loading runs; a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was built.
                    Playlist p = loadPlaylist(fileName, maxAge);

                    // make sure we're not cancelled
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else
                        if (p == null)
                        {
                            // The status extra tells receivers why nothing was loaded, for example
                            // STALE for a file last modified two days ago under the default max
                            // age, or NOT_FOUND.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);

                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                        else
                        {
                            if (p != null)
                            {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the shared current one before
                                // receivers are notified, so they can read it through
                                // getCurrentPlaylist.
                                currentPlaylist = p;
                                loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);

                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        }
                }
            }
            else
            if (ACTION_EXPAND.equals(action))
            {
                // The current playlist is the base of the expansion; without one the request fails
                // with ERROR_EXPANDING and carries no ids.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist p = null;
                Playlist oldP = currentPlaylist;
                String playlistId = "";
                if (oldP != null)
                {
                    playlistId = oldP.id;
                    // Each resource id defaults to 0 when absent and names a string array read
                    // below with getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a name other than
                    // the empty string; a null name passes this test and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // if cancelled, skip the expansion
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldP.id);
                    }
                    else
                    {
                        if (oldP != null)
                        {
                            Resources r = getResources();
                            if (r != null)
                            {
                                // Stored in the field so CANCEL and onDestroy can reach it while
                                // addEntries and build run.
                                playlistExpander = new Playlist.PlaylistExpander(oldP.id, oldP.name);
                                if (playlistExpander != null)
                                {
                                    String[] filenames = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descriptionsResId);
                                    String[] trackTypes = r.getStringArray(trackTypesResId);

                                    // The four source fields are copied from the old playlist onto
                                    // the expander before build.
                                    playlistExpander.filesSource = oldP.filesSource;
                                    playlistExpander.titlesSource = oldP.titlesSource;
                                    playlistExpander.descriptionsSource = oldP.descriptionsSource;
                                    playlistExpander.trackTypesSource = oldP.trackTypesSource;

                                    p = playlistExpander
                                        .addEntries(filenames, titles, descriptions, trackTypes)
                                        .build();

                                }
                            }
                        }
                    }

                    // make sure we aren't cancelled
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                        if (p != null)
                        {
                            // AudioService is passed the old playlist, before currentPlaylist is
                            // replaced by the expanded one.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(oldP);

                            if (p != null)
                            {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = p;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);

                                broadcastManager.sendBroadcast(expandedIntent);

                            }

                            // The save runs after the EXPANDED broadcast, so the status then moves
                            // on to SAVED or ERROR_SAVING and a second broadcast follows.
                            if (saveAfterExpanding) {
                                savePlaylist(p, fileName);
                            }
                        }
                        else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                            // This branch runs only when the status is not already
                            // CANCELLED_EXPANDING, so a cancelled expansion sends a single error
                            // broadcast.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else
            if (ACTION_SAVE.equals(action))
            {
                // SAVING is set here and again inside savePlaylist; while it holds, onDestroy
                // leaves the file being written alone.
                setStatus(PlaylistStatus.SAVING);

                // we save the most current playlist, not any one specified in the intent
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else
            if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL reach work already
     * running on the worker thread. The flags make the worker's post-checks report a cancelled
     * status, stopSelf asks the service to stop, and the CANCEL intent still goes through super.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Cancels any running load or expansion.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the playlist from the given file; returns null if it is missing,
     * older than maxAge (when maxAge is positive) or could not be read.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist p = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null)
        {
            try
            {
                // The time is taken before loading, so the file's age is measured from when the
                // request started.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled load returns null without changing the status, leaving the caller's
                // cancellation check to report it; only a read error sets ERROR_LOADING here.
                if (playlistFile.isCancelled() || playlistFile.hasError()) {
                    p = null;
                    if (playlistFile.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // A negative age means a modification time in the future and counts as stale,
                    // as does anything older than maxAge; for example, with maxAge 86,400,000 a
                    // file modified 90,000,000 ms ago is STALE.
                    long ageMillis = now - playlistFile.lastModified;
                    if (maxAge > 0 && (ageMillis < 0 || ageMillis > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                        p = null;
                    }
                    else
                    {
                        p = playlistFile.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified only for a fresh playlist, before the caller
                        // stores it as current.
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // File doesn't exist -- this isn't a fatal error.
                p = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                p = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Checks its inputs, writes p through a new PlaylistFile and broadcasts SAVED with the file
     * name, or ERROR_SAVING on a bad argument or IOException. The new PlaylistFile replaces the
     * field, so a CANCEL during the write can flag it.
     */
    private void savePlaylist(Playlist p, String fileName) {

        if (p == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(p);
            if (playlistFile == null) {
                return;
            } else {
                try {
                    playlistFile.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, fileName);

                    broadcastManager.sendBroadcast(savedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * The status extra is read from the field at send time, so callers set the failure status
     * first; the file name and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
