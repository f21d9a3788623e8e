/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread and reports each
 * outcome as a local broadcast. Every step also writes a status to shared preferences, which other
 * components can read through readStatus and its helpers. LOAD reads a file, rejects it if it is
 * too old, builds a playlist and stores it in the static currentPlaylist. EXPAND adds entries from
 * string-array resources to that playlist and can then save it, while SAVE writes it to a file.
 * Cancel requests skip the queue in onStartCommand and set the volatile fields that the worker
 * thread checks between steps.
 */
package com.elvaria.Jannifer.Lopez;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

public class Audio316151_PlaylistManager extends IntentService {
	/**
	 * Also forms PREFS_NAME, so the preferences file name changes whenever this prefix does.
	 */
	private static final String ACTION_PREFIX = "com.elvaria.Jannifer.Lopez.Audio316151.";
	private static final String EXTRA_PREFIX = "com.elvaria.Jannifer.Lopez.";
	private LocalBroadcastManager broadcastManager; 

	/**
	 * Kept in step with the persisted value by setStatus; broadcastError and the not-loaded
	 * broadcast send its name, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read or cancel the
	 * file object that the worker thread is using.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives service instances; EXPAND and SAVE act on whatever a previous LOAD,
	 * EXPAND or setCurrentPlaylist left here.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only in onStartCommand and never cleared in this class, so it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;
	public static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD_BROADCAST = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_EXPAND_BROADCAST = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_NOT_LOADED_BROADCAST = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_SAVED_BROADCAST = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR_BROADCAST = ACTION_PREFIX + "PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_PARAM_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
	public static final String EXTRA_PARAM_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PARAM_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_PARAM_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PARAM_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_PARAM_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Package-visible so the static status readers can open the same preferences file from any
	 * Context.
	 */
	static final String PREFS_NAME = ACTION_PREFIX + "PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	public Audio316151_PlaylistManager() {
    	super("Audio316151_PlaylistManager");
	}

    /** 
     * Builds an intent that loads the given playlist file without an age limit.
     */ 
    static Intent buildLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(Audio316151_PlaylistManager.ACTION_LOAD, null, context, Audio316151_PlaylistManager.class);
        loadIntent.putExtra(Audio316151_PlaylistManager.EXTRA_PARAM_FILENAME, filename);
        // 0 disables the age check in loadPlaylist; when this extra is absent, onHandleIntent uses
        // a 24-hour limit instead.
        loadIntent.putExtra(Audio316151_PlaylistManager.EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Loads a playlist file; a non-positive age limit accepts the file whatever its age.
     */
    private Playlist loadPlaylist(String filename, long ageLimit) {
        Playlist playlistLoaded = null;
        long currentTime = System.currentTimeMillis();
        // A new file object for each load replaces the field, so a cancel always reaches the load
        // that is running now.
        playlistFile = new Playlist.PlaylistFile();
		if (this.playlistFile != null) {
			try {
				this.playlistFile.load(this, filename);
				// A cancelled load returns null without setting a status (the caller reports the
				// cancel); a failed one ends in ERROR_LOADING.
				if (this.playlistFile.isCancelled() || this.playlistFile.hasError()) {
					if (this.playlistFile.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlistLoaded;
				}
				// Example: with a 24-hour limit (86,400,000 ms), a file modified 2 hours ago has
				// an age of 7,200,000 ms and passes. A lastModified later than now gives a
				// negative age and counts as STALE.
				long playlistAge = currentTime - this.playlistFile.lastModified;
				if (ageLimit > 0L && (playlistAge < 0L || playlistAge > ageLimit)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
	            playlistLoaded = this.playlistFile.build(this);
	            setStatus(PlaylistStatus.FRESH);
	            // The audio service is notified before onHandleIntent sends the loaded broadcast.
	            AudioService.onPlaylistLoaded(playlistLoaded);
			} catch (java.io.FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (java.io.IOException ex) {
				// Any other I/O failure ends in ERROR_LOADING, which keeps it apart from
				// NOT_FOUND.
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
        return playlistLoaded;
    }

    // Reads the last status persisted by the service.
    static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Without a stored value the result is UNKNOWN; a stored name that matches no
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		if (preferences != null && preferences.contains(PREF_KEY_STATUS)) {
			String name = preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
    }
    
    /**
     * These helpers read the persisted status, so they work from callers that hold no reference to
     * the service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
    }

    
    static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
    }
    
    /**
     * Returns the part shared by every action and broadcast name of this service, up to and
     * including "PlaylistManager.".
     */
    public static String getActionPrefix() {
    	return ACTION_PREFIX + "PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist thisPlaylist) {
    	currentPlaylist = thisPlaylist;
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    private void savePlaylist(Playlist thisPlaylist, String filename) {
    	// A null playlist, a null filename or an empty filename skips the save and falls through
    	// to ERROR_SAVING.
    	if (thisPlaylist!= null && filename != null && !"".equals(filename)) {
	        setStatus(PlaylistStatus.SAVING);
	        this.playlistFile = new Playlist.PlaylistFile(thisPlaylist);
	        if (this.playlistFile != null) {
	        	try {
	        		this.playlistFile.save(this, filename);
			        Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(ACTION_SAVED_BROADCAST);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        // SAVED is stored before the broadcast is sent, so receivers that call
			        // readStatus see the final state.
			        setStatus(PlaylistStatus.SAVED);
			        broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
			        broadcastManager.sendBroadcast(broadcastIntent);
			        return;
				} catch (java.io.IOException ex) {
					ex.printStackTrace();
				}
	        }
		}
        // Reached both on invalid input and when save throws an IOException; the error broadcast
        // then carries ERROR_SAVING.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus thisStatus) {
    	this.status = thisStatus;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
		  SharedPreferences.Editor editor = preferences.edit();
		  if (editor != null) {
				editor.putString(PREF_KEY_STATUS, thisStatus.name());
				// commit writes synchronously, so the new status is visible to readStatus before
				// the next step runs.
				editor.commit();
		  }
		}
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so callers set the specific error or cancel status just
        // before calling this.
        broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
        if (filename != null) {
        	broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
     
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A load or save in progress is marked cancelled unless the status is SAVING.
		if (this.status != PlaylistStatus.SAVING
				&& this.playlistFile != null
				&& (this.playlistFile.isLoading() || this.playlistFile.isSaving())) {
			this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (this.expander != null
				&& (this.expander.isRunning() || this.expander.isDone())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // When the extra is missing, files older than 24 hours (86,400,000 ms) are
                // rejected as STALE.
                final long ageLimit = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (filename == null || "".equals(filename)) {
			        setStatus(PlaylistStatus.ERROR_LOADING);
			        broadcastError(filename, null);
			        return;
                }
                Playlist playlist = loadPlaylist(filename, ageLimit);
                
    			// Cancellation is checked first, so a playlist built just before a cancel is
    			// dropped and reported as CANCELLED_LOADING.
    			if (cancelled 
    					|| ((playlistFile != null) && playlistFile.isCancelled())
    					|| ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
    			} else if (playlist != null) {
    				if (playlist != null) {
				        Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(ACTION_LOAD_BROADCAST);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // currentPlaylist is set before the broadcast, so receivers can fetch the
				        // new playlist through getCurrentPlaylist.
				        currentPlaylist = playlist;
				        broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
				        broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
				        broadcastManager.sendBroadcast(broadcastIntent);
    				}
    			} else {
			        // loadPlaylist returned null without a cancel, so the status sent here is the
			        // one it left, such as STALE, NOT_FOUND or ERROR_LOADING.
			        Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(ACTION_NOT_LOADED_BROADCAST);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
			        broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
			        broadcastManager.sendBroadcast(broadcastIntent);
    			}

            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Reads the static field once, so the rest of this branch works on a single
            	// playlist.
            	Playlist basePlaylist = currentPlaylist;
            	if (basePlaylist != null) {
                    // Each resource id defaults to 0, which getStringArray cannot resolve, so
                    // callers need to supply all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, basePlaylist.id);
                    } else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The sources are copied from the base playlist, so the expanded
								// playlist keeps them.
								this.expander.filesSource = basePlaylist.filesSource;
								this.expander.titlesSource = basePlaylist.titlesSource;
								this.expander.descriptionsSource = basePlaylist.descriptionsSource;
								this.expander.trackTypesSource = basePlaylist.trackTypesSource;
								expandedPlaylist = this.expander.addEntries(files, titles, descriptions, trackTypes).build();
							}
						}
                    }
	    			// A cancel from onStartCommand can arrive while addEntries or build is
	    			// running. This check catches it even when a playlist was still produced.
	    			if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				        broadcastError(null, basePlaylist.id);
	    			} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
	                	AudioService.onPlaylistExpanded(basePlaylist);
	    				if (expandedPlaylist != null) {
	    					Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction(ACTION_EXPAND_BROADCAST);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        currentPlaylist = expandedPlaylist;
					        broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, expandedPlaylist.id);
					        broadcastManager.sendBroadcast(broadcastIntent);
	    				}
	    				// Saving happens after the expanded broadcast, so the status moves from
	    				// EXPANDED through SAVING to SAVED or ERROR_SAVING.
	    				if (saveAfterExpanding) {
	    					savePlaylist(expandedPlaylist, filename);
	    				}
	    			} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
					    setStatus(PlaylistStatus.ERROR_EXPANDING);
			            broadcastError(null, basePlaylist.id);
	    			}
            		
            	} else {
				    // No playlist has been loaded or set, so there is nothing to expand and no
				    // playlist id to report.
				    setStatus(PlaylistStatus.ERROR_EXPANDING);
		            broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // savePlaylist sets SAVING again and handles a null currentPlaylist by reporting
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            	
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
    } 

    // A cancel request takes effect at once instead of waiting in the intent queue.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the request arrives, while the worker thread may
		// still be inside a load or an expansion.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (this.playlistFile != null) {
				this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// Asks the service to stop, so onDestroy also cancels the file and the expander.
			stopSelf();
		}
		// The cancel intent is still passed on to the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
    }
    
}
