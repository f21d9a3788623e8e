/*
 * Runs a music screen that lists playlist tracks in a RecyclerView and drives a separate
 * AudioService, both by sending it action intents and by calling the bound instance directly.
 * Playback changes come back as local broadcasts to AudioServiceReceiver, which keeps the seek
 * bar, times, title and play/pause buttons in step. Playlists are loaded, expanded from resource
 * arrays and saved by Audio316150_PlaylistManager, which passes the Playlist object through its
 * static current-playlist slot, and PlaylistManagerReceiver adopts the result. The order matters:
 * onCreate builds views and requests a playlist, onStart binds the service and registers
 * receivers, onServiceConnected reconciles the two playlists and runs any pending autoplay, and
 * onStop undoes the binding and registrations. Context-menu actions set ringtones after a
 * write-settings and storage permission flow, share tracks, and show track information in dialogs.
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
import java.lang.ref.WeakReference;

/**
 * Acts as the click listener for its own control buttons and as the row-click and context-menu
 * listener that the PlaylistAdapter is created with in refreshPlaylistView.
 */
public class Audio316150 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Receives the audio service's local broadcasts, registered in onStart and unregistered in
	 * onStop, and turns each one into UI updates on this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Drops every broadcast while the service is unbound or is playing a different
			// playlist, so events for another screen's tracks never move this seek bar or title.
			if (! isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.elvaria.Jannifer.Lopez.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.elvaria.Jannifer.Lopez.extra.STATE");
				intent.getIntExtra("com.elvaria.Jannifer.Lopez.extra.PLAYER_TYPE", 0 /* default value */);
				// valueOf needs STATE to hold the exact name of a PlaybackState constant; a
				// missing or unknown name throws instead of being ignored.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

				switch (state) {
					// A new track is loading, so the title comes from the service and the seek bar
					// and elapsed time start again at zero before any position broadcast arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getCurrentTitle());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					// Pausing makes the elapsed time blink, and Playing or Preparing stops that
					// blink and leaves the time visible.
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					// onStop sets seekBar to null, so the view is looked up again here before it
					// is reset to zero.
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// Clears the title unless it already shows the no_track text, so that
						// placeholder stays on screen after a stop.
						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Every state change rebinds all rows, because the adapter renders from the same
				// playlist the service is now playing. This relies on recyclerView, which onCreate
				// assigns.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.elvaria.Jannifer.Lopez.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.elvaria.Jannifer.Lopez.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.elvaria.Jannifer.Lopez.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.elvaria.Jannifer.Lopez.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no_track placeholder. While the service is
				// stopped, any other text is blanked unless the placeholder is already showing.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if (! "com.elvaria.Jannifer.Lopez.broadcast.TRACK_CHANGED".equals(action)
					&& "com.elvaria.Jannifer.Lopez.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.elvaria.Jannifer.Lopez.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/* Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound. */
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		pendingItemIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener
						= new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int choice) {
						switch (choice) {
							case DialogInterface.BUTTON_POSITIVE:
								// This reads the field rather than the method argument, so
								// whatever request code is stored when the user taps the button is
								// the one sent.
								ActivityCompat.requestPermissions(Audio316150.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								pendingItemIndex = -1;
								break;

							default:
								permissionRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// When permission is already held, the stored code picks the RingtoneManager type
			// directly. Codes other than 1, 2 or 3 do nothing, but they still clear the pending
			// fields.
			switch (requestCode) {
				case 1: {
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2: {
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3: {
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			permissionRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Handles the playlist manager's replies. The new Playlist comes from the manager's static
	 * getCurrentPlaylist, not from the intent extras.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.elvaria.Jannifer.Lopez.Audio316150.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service against the old
				// playlist. It is false when the service is unbound, true when the service has no
				// playlist, and otherwise true only if the service's playlist isSameAs the old
				// one.
				boolean playlistMatched = ! (audioService == null
						|| audioService.getPlaylist() != null
						&& ! audioService.getPlaylist().sameAs(playlist));
				// The modes come from preferences before the swap, so the user's saved shuffle and
				// repeat choices override whatever the loaded playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio316150_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The playlist is handed to the service (keeping its current track) before the
					// list is redrawn, because refreshPlaylistView may start pending autoplay
					// through playTrackAt. The loaded playlist is then saved back.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					savePlaylist();
					// When the service was following this screen's playlist, it is pointed at the
					// new object with startIndex reset to 0.
					if (playlistMatched) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();
					// updatePlaybackUi never starts the blink, so a paused current track has it
					// restarted here.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			} else if ("com.elvaria.Jannifer.Lopez.Audio316150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved copy, the playlist is rebuilt from the resource arrays
				// instead.
				expandPlaylist();
			} else if ("com.elvaria.Jannifer.Lopez.Audio316150.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as PLAYLIST_LOADED, minus savePlaylist and the playback UI
				// refresh. expandPlaylist already sent SAVE_AFTER_EXPANDING, and the refresh
				// spinner it started is hidden here.
				boolean playlistMatched = ! (audioService == null
						|| audioService.getPlaylist() != null
						&& ! audioService.getPlaylist().sameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio316150_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (playlistMatched) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if (! "com.elvaria.Jannifer.Lopez.Audio316150.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.elvaria.Jannifer.Lopez.Audio316150.PlaylistManager.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.elvaria.Jannifer.Lopez.PlaylistManager.extra.STATUS");
				if (text != null) {
					// STATUS must hold a PlaylistStatus constant name; an unknown name throws from
					// valueOf.
					PlaylistStatus status = PlaylistStatus.valueOf(text);
					switch (status) {
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						case ERROR_SAVING:
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.elvaria.Jannifer.Lopez.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.elvaria.Jannifer.Lopez.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Makes a background pass that reconciles each playlist item's cache record with the files on
	 * disk and with the service's play state, then returns whether any record changed. The
	 * activity field must be assigned before execute, because doInBackground and onPostExecute
	 * read everything through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio316150 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean playlistUpdated = false;
			// Without a playlist or a connected cache service nothing is checked, and the result
			// is false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean canStoreData = NetworkUtils.canStoreData();
				boolean onWifi = NetworkUtils.isOnWifi();
				if (activity.audioService != null) {
					// Computed once for the whole pass. When the service is on another playlist,
					// an empty item stands in for the current track so that no row is treated as
					// current.
					boolean playingCurrentPlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = (playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = activity.playlist.size();
					// isCancelled is checked on every item, so cancel(true) in onStop ends a long
					// pass early.
					for (int i = 0; i < count && ! isCancelled(); i++) {
						AudioItem item = activity.playlist.itemAt(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean itemIsCurrent = item.isSameAs(currentItem);

						if (activity.audioCacheService.isAvailable(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							boolean pinned = cacheItem.pinned;
							// A pinned item counts as valid only when storage can be used and its
							// cached file exists under getCachedPath. Otherwise, even an existing
							// file is marked not downloaded.
							if (pinned) {
								boolean validPinnedItem = false;
								if (canStoreData) {
									if (activity.audioCacheService != null) {
										if (cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
											File file = new File(activity.audioCacheService.getCachedPath(cacheItem.filePath));
											if (file != null && file.exists()) {
												validPinnedItem = true;
											}
										}
									}
								}
								if (! validPinnedItem) {
									activity.audioCacheService.setItemDownloaded(uri, false);
									playlistUpdated = true;
								}
							} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
								boolean validItem = false;
								if (canStoreData) {
									if (activity.audioCacheService != null) {
										if (cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
											File file = new File(activity.audioCacheService.getCachedPath(cacheItem.filePath));
											if (file != null && file.exists()) {
												validItem = true;
											}
										}
									}
								}
								if (validItem) {
									activity.audioCacheService.setItemDownloaded(uri, true);
								} else {
									activity.audioCacheService.setItemState(uri, CacheItem.State.NONE);
								}
								playlistUpdated = true;
							}
							CacheItem.State cacheState = cacheItem.state;
							// Downloads for QUEUED items start only on Wi‑Fi
							// and only for cacheable, non-live sources.
							if (onWifi && cacheState == CacheItem.State.QUEUED) {
								if (item.isCacheable() && ! item.source.isLiveStream()) {
									activity.audioCacheService.downloadItem(item.uri);
								}
							} else if (cacheState == CacheItem.State.PLAYING || cacheState == CacheItem.State.STREAMING) {
								if (! playingCurrentPlaylist || ! itemIsCurrent) {
									activity.audioCacheService.setItemState(uri, CacheItem.State.STOPPED);
									playlistUpdated = true;
								}
							}
						}
						// The current row's state is copied from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. Any other service state leaves the
						// record as it is.
						if (playingCurrentPlaylist && itemIsCurrent) {
							CacheItem.State cacheState = null;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									cacheState = CacheItem.State.STREAMING;
								} else {
									cacheState = CacheItem.State.PLAYING;
								}
							} else if (activity.audioService.isPaused()) {
								cacheState = CacheItem.State.PAUSED;
							}
							if (cacheState != null) {
								activity.audioCacheService.setItemState(uri, cacheState);
								playlistUpdated = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && ! isCancelled(); i++) {
						AudioItem item = activity.playlist.itemAt(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (activity.audioCacheService.isAvailable(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							boolean pinned = cacheItem.pinned;
							if (pinned) {
								boolean validItem = false;
								if (canStoreData) {
									if (activity.audioCacheService != null) {
										if (cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
											File file = new File(activity.audioCacheService.getCachedPath(cacheItem.filePath));
											if (file != null && file.exists()) {
												validItem = true;
											}
										}
									}
								}
								if (! validItem) {
									activity.audioCacheService.setItemDownloaded(uri, false);
									playlistUpdated = true;
								}
							} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
								boolean validItem = false;
								if (canStoreData) {
									if (activity.audioCacheService != null) {
										if (cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
											File file = new File(activity.audioCacheService.getCachedPath(cacheItem.filePath));
											if (file != null && file.exists()) {
												validItem = true;
											}
										}
									}
								}
								if (validItem) {
									activity.audioCacheService.setItemDownloaded(uri, true);
								} else {
									activity.audioCacheService.setItemState(uri, CacheItem.State.NONE);
								}
								playlistUpdated = true;
							}
						}
					}
				}
			}
			// Boxed, because the raw AsyncTask passes an Object to onPostExecute, which unboxes
			// it.
			return new Boolean(playlistUpdated);
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean playlistUpdated = (Boolean) result;
			// A cancelled pass leaves the list untouched even if records changed.
			if (isCancelled()) {
				return;
			}
			RecyclerView listView = activity.recyclerView;
			if (playlistUpdated && listView != null) {
				RecyclerView.Adapter adapter = listView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds share text as the title followed by a parenthesised list of album, artist and year,
	 * in that order, skipping empty parts. With T, Al, Ar and Y all set it gives "T (Al, Ar, Y)";
	 * with only Y set, "T (Y)"; with none, just "T". Streamable items then get a space and the URI
	 * appended. An item without a title falls back to its URI, and a null item to an empty string.
	 * A non-empty result is wrapped in the listening_to format.
	 */
	private String buildTrackDescription(AudioItem item) {
		String trackDesc = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					trackDesc = (title + " (");
					if (hasAlbum) {
						trackDesc += album;
						if (hasArtist) {
							trackDesc += (", " + artist);
						}
						if (hasYear) {
							trackDesc += (", " + year);
						}
					} else {
						if (hasArtist) {
							trackDesc += artist;
							if (hasYear) {
								trackDesc += (", " + year);
							}
						} else if (hasYear) {
							trackDesc += year;
						}
					}
					trackDesc += ")";
				} else {
					trackDesc = title;
				}
				if (item.hasUri()) {
					if (trackDesc.length() > 0) {
						trackDesc += " ";
					}
					trackDesc += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackDesc = item.uri;
				}
			}
		}
		return trackDesc.length() > 0 ? getString(R.string.listening_to, trackDesc) : "";
	}

	/**
	 * Asks the user to allow system-settings writes. The positive button opens the platform's
	 * manage-write-settings screen for this package with request code 50, and onActivityResult
	 * case 50 resumes the ringtone flow from the stored fields.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		permissionRequestCode = requestCode;
		pendingItemIndex = trackIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI must name this app's own package, or the settings screen
						// opens for a different app.
						intent.setData(Uri.parse("package:com.elvaria.Jannifer.Lopez"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						pendingItemIndex = -1;
						break;

					default:
						permissionRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
				return;
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	private boolean canWriteSettings() {
		// Before API 23 the write-settings permission is granted at install time, so the check
		// succeeds without asking.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void startTimeBlink() {
		if (timeBlinkTimer != null) {
			timeBlinkTimer.start();
		}
	}

	/**
	 * The blink may have left the time invisible, so stopping it also forces the view back to
	 * visible.
	 */
	private void stopTimeBlink() {
		if (timeBlinkTimer != null && currentTimeView != null) {
			timeBlinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Ignores null or empty text. One Toast instance is created lazily and reused, so later
	 * messages replace its text instead of creating new toasts.
	 */
	private void showToast(String message) {
		if (message == null || message.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * SHUFFLE keeps the drawable and tints it activeColor. Every other mode resets the shuffle
	 * icon and tints it inactiveColor, which can equal activeColor after applyThemeColors.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicatorButton = findViewById(R.id.indicator_shuffle);
		if (indicatorButton != null) {
			int colorFilter = inactiveColor;
			switch (shuffleMode) {
				case SEQUENTIAL: {
					indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorFilter = inactiveColor;
					break;
				}

				case SHUFFLE: {
					colorFilter = activeColor;
					break;
				}

				default: {
					indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorFilter = inactiveColor;
					break;
				}
			}
			indicatorButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index
	 * yields an item, and that the item is not a live stream; each failure shows a long toast and
	 * stops. Only then does SetRingtoneService get the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (! Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG
			).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(trackIndex)) {
			item = playlist.itemAt(trackIndex);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.source.isLiveStream()) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG
			).show();
			return;
		}
		// Only the phone ringtone needs telephony; notification and alarm sounds are allowed on
		// devices without a phone radio.
		if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.elvaria.Jannifer.Lopez.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.elvaria.Jannifer.Lopez.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.elvaria.Jannifer.Lopez.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		} else {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
	}

	private static String getEventPrefix() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display string and throws for any other type. Callers in
	 * this class pass only the three types handled.
	 */
	private String getRingtoneTypeName(int type) {
		int nameId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				nameId = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				nameId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				nameId = R.string.alarm_sound;
				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(nameId);
	}

	/**
	 * Picks the icon and tint for the repeat button. ONE_TRACK and ALL_TRACKS both end with an
	 * activeColor tint and differ only in drawable; OFF and unknown modes get the plain repeat
	 * icon tinted inactiveColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicatorButton = findViewById(R.id.indicator_repeat);
		if (indicatorButton != null) {
			int colorFilter = inactiveColor;
			switch (repeatMode) {
				case OFF: {
					indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorFilter = inactiveColor;
					break;
				}

				case ONE_TRACK: {
					indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorFilter = activeColor;
					break;
				}

				case ALL_TRACKS: {
					indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorFilter = ThemeUtils.getColor(this, R.attr.colorPrimary);
					indicatorButton.setColorFilter(colorFilter);
					colorFilter = activeColor;
					break;
				}

				default: {
					indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorFilter = inactiveColor;
					break;
				}
			}
			indicatorButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Looks the view up lazily, so a missing layout view is skipped instead of failing.
	 */
	private void setTotalTimeText(String string) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(string);
		}
	}

	/**
	 * Sets the playlist's current index, then fetches the row through the adapter, so an index the
	 * adapter cannot resolve ends here with only the index changed. The whole playlist goes to the
	 * service with a PLAY intent carrying TRACK_INDEX. recyclerView must already be set.
	 */
	private void playTrackAt(int index) {
		// Start playing it.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = (adapter != null ? adapter.getItem(index) : null);
		if (selectedItem == null) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.elvaria.Jannifer.Lopez.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes updatePlaybackUi see it as null and take the
			// title fresh from the service.
			trackTitleView = null;
			// An unbound service is bound now, and onServiceConnected then refreshes the UI; a
			// bound one is refreshed immediately.
			if (! serviceBound) {
				serviceBindPending = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private void setCurrentTimeText(String string) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(string);
		}
	}

	private SharedPreferences getAppPreferences() {
		// This named file holds the shuffle and repeat keys, apart from the activity-private
		// getPreferences file that holds the list position and playback state.
		return getSharedPreferences("com.elvaria.Jannifer.Lopez.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * getString always falls back to OFF's name and valueOf never returns null, so the playlist
	 * and service fallbacks run only when getAppPreferences returns null. A stored name that is
	 * not a RepeatMode constant throws.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs= getAppPreferences();
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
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
	 * Same lookup as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs= getAppPreferences();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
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
	 * Stores the first fully visible row (0 when there is none), plus the playlist's playback
	 * state and current index. refreshPlaylistView scrolls back to listIndex. Nothing is saved
	 * when layoutManager is null, and commit writes synchronously.
	 */
	private void savePlaybackState() {
		int positionIndex = 0;
		if (layoutManager != null) {
			positionIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (positionIndex == RecyclerView.NO_POSITION) {
				positionIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", positionIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Applies the mode to the service, the activity's playlist, the indicator and preferences, so
	 * getRepeatMode returns it from then on. Null or empty messages show no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs= getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * True only when both sides exist and the service's playlist isSameAs this screen's, which is
	 * the test that gates broadcasts and playback controls.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.sameAs(audioService.getPlaylist());
	}

	/**
	 * Only the filename travels in the SAVE intent. The Playlist itself is placed in the manager's
	 * static slot before startService, so it is already there when the intent is delivered.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.elvaria.Jannifer.Lopez.Audio316150.PlaylistManager.action.SAVE",
				null,
				this,
				Audio316150_PlaylistManager.class
		);
		intent.putExtra(
				"com.elvaria.Jannifer.Lopez.PlaylistManager.extra.FILENAME",
				"Audio316150_playlist.json"
		);
		Audio316150_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Setting SHUFFLE reshuffles the activity's playlist. Going back to SEQUENTIAL only changes
	 * the mode field, with no reordering here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is shuffled as well only when there is no activity
				// playlist or sameTracksAs says the two differ, so a playlist the two sides share
				// is not shuffled twice.
				boolean changed = (playlist != null
						? (! audioServicePlaylist.hasSameTracks(playlist))
						: true);
				if (changed) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences prefs= getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Saved under PLAYLIST_MODE, the key getShuffleMode reads, so the choice carries
				// over to later launches.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// PHONE_TYPE_NONE means the device has no voice radio. A missing TelephonyManager is
		// treated as having telephony.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Builds a skeleton playlist from the fixed folder and the current modes and puts it in the
	 * manager's static slot. It then sends EXPAND with the resource array IDs and the JSON
	 * filename, asking for a save afterwards. The replies arrive at PlaylistManagerReceiver, and
	 * the refresh spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
			"com.elvaria.Jannifer.Lopez.Audio316150.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio316150_PlaylistManager.class
		);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio316150/playlist_796731_385992_316150";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = this.getClass().getName();
		Audio316150_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
			"com.elvaria.Jannifer.Lopez.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio316150_track_files
		);
		intent.putExtra(
			"com.elvaria.Jannifer.Lopez.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio316150_track_titles
		);
		intent.putExtra(
			"com.elvaria.Jannifer.Lopez.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio316150_track_descriptions
		);
		intent.putExtra(
			"com.elvaria.Jannifer.Lopez.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio316150_track_types
		);
		intent.putExtra(
			"com.elvaria.Jannifer.Lopez.PlaylistManager.extra.FILENAME",
			"Audio316150_playlist.json"
		);
		intent.putExtra(
			"com.elvaria.Jannifer.Lopez.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true
		);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Asks the manager to load the saved JSON, limited by maxAgeMillis. PlaylistManagerReceiver
	 * takes PLAYLIST_LOADED as the result and answers PLAYLIST_NOT_LOADED by expanding from
	 * resources.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis) {
		Intent intent = new Intent(
			"com.elvaria.Jannifer.Lopez.Audio316150.PlaylistManager.action.LOAD",
			null,
			this,
			Audio316150_PlaylistManager.class
		);
		intent.putExtra(
			"com.elvaria.Jannifer.Lopez.PlaylistManager.extra.FILENAME",
			"Audio316150_playlist.json"
		);
		intent.putExtra(
			"com.elvaria.Jannifer.Lopez.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis
		);
		startService(intent);
	}

	/* Hands the new playlist to the audio service, keeping the track it is currently on. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing unless both the service and the new playlist exist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service is still on the old playlist, the index search is skipped and
				// only the state is copied. If it is on a playlist other than both the old and the
				// new one, the method returns without touching the service.
				if (! servicePlaylist.isSame(playlist)) {
					if (! servicePlaylist.sameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.currentIndex();
					// The service's own index is kept while it still points at the service's
					// current item. Otherwise the item is looked up in the new playlist, first by
					// item and then by URI. For example, a stale index 3 whose current track sits
					// at position 5 in the new list gives 5.
					if (index == -1 || ! AudioItem.sameItems(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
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
					// An index of -1, or one outside the new list, leaves the new playlist's
					// current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state into the new playlist, so rows can show
				// whether it is playing, paused or stopped.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * The adapter is created once with this activity as all three listeners, and later calls only
	 * swap its playlist. Scroll position comes back from listIndex, saved by savePlaybackState.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_audio316150
			));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int scrollToIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollToIndex);
			}
		}
		if (playlist != null && audioService != null) {
			// Pending autoplay runs only when the service is stopped, or is paused on a different
			// playlist; otherwise the request is dropped. Either way the pending values are
			// cleared.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
				boolean forcePlay = (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist));
				if (forcePlay) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				playFirstPending = false;
			} else if (playFirstPending) {
				boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
				boolean forcePlay = (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist));
				if (forcePlay) {
					playTrackAt(0);
				}
				playFirstPending = false;
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
	 * and the service is on this screen's playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = (playing && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private void updatePlaybackUi() {
		// Always looked up again, because onStop sets seekBar to null; without the view nothing is
		// updated.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService != null && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);
			// Before the service is prepared, only the bar's progress is zeroed. Once it is
			// prepared, the maximum becomes the duration and the time texts are filled, with -1
			// from the service shown as 0:00.
			if (audioService.hasTrack()) {
				int max = audioService.getDuration();
				seekBar.setMax(max);
				// The title is refreshed from the service only when no title view is cached, no
				// status is set, or the placeholder is showing, so a title set by a broadcast is
				// not overwritten.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getCurrentTitle());
				}
				int position = audioService.getPosition();
				String curTimeStr = "0:00";
				if (position != -1) {
					seekBar.setProgress(position);
					curTimeStr = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(0);
				}
				setCurrentTimeText(curTimeStr);
				String totTimeStr = "0:00";
				int duration = audioService.getDuration();
				if (duration != -1) {
					totTimeStr = TimeFormatter.format(duration);
				}
				setTotalTimeText(totTimeStr);
				// While playing, progressUpdater is scheduled one second out; it keeps re-posting
				// itself for as long as the service plays.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// Replaced on every call. The fromUser check keeps programmatic setProgress calls from
			// broadcasts and the updater from seeking; a user drag seeks only on this screen's
			// playlist, but the elapsed time always follows the thumb.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser == true && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
			});
			if (audioService.isPlaying()) {
				updatePlayPauseButtons(true);
			} else {
				updatePlayPauseButtons(false);
			}
		} else {
			// With no bound service, or a service on another playlist, every control returns to
			// its idle look and all rows are redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * If the options menu has not been built yet, the request is remembered in
	 * startProgressWhenReady, and onCreateOptionsMenu applies it once the refresh item exists.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void setTrackTitle(String title) {
		// The text is stored even when the view is missing, because onSaveInstanceState persists
		// statusText and other code compares it with the no_track string.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * On connect, the service instance is taken from the ServiceBinder's reference, the UI is
	 * refreshed, and the blink restarts for a paused current track. The playlists are then
	 * reconciled and any pending autoplay runs. Disconnect only clears serviceBound.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					startTimeBlink();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service receives this screen's playlist with autoplay off. A service
				// already on the same playlist is adopted instead: the activity and the adapter
				// switch to the object the service returned.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.sameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// Unlike refreshPlaylistView, connection runs pending autoplay without checking
				// whether the service is stopped.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				} else if (playFirstPending) {
					playTrackAt(0);
					playFirstPending = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service switches to the shared audio_cache.dat and then merges in this
	 * screen's own cache file, in that order. Disconnect clears cacheBound and cacheApi.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio316150_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio316150.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheApi = null;
		}
	};

	/**
	 * Each tick flips the elapsed-time view between visible and invisible, so one full blink takes
	 * two ticks. Ticks do nothing until currentTimeView has been looked up.
	 */
	private PeriodicBlinker timeBlinkTimer = new PeriodicBlinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = ! timeBlinkOn;
			}
		}
	});

	/**
	 * Moves the seek bar and elapsed time to the service's position, showing 0:00 for -1. It
	 * re-posts itself every 1000 ms while the service plays, and the chain ends when playback
	 * stops, the service is null, or onStop has cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()){
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static AndromoActivity.ParentChecker parentLinkChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return parentLinkChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio316150_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int headerColor, int textColor) {
		// A header color of -1 means no swatch color, and the controls keep their background. The
		// text color goes to applyThemeColors either way.
		if (headerColor != -1) {
			toolbarColor = headerColor;
			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * Last title text shown, saved as StatusText and restored in onCreate.
	 */
	private String statusText;
	private AudioService audioService;
	private boolean retainingConfig;
	/**
	 * True when the playlist comes from the manager's load or expand path rather than being built
	 * directly from resources; it also decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	private boolean playFirstPending;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner was requested before the refresh menu item existed.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	int brandResId = -1;
	/**
	 * Track index from the AutoPlayTrack launch extra, or -1 for none; cleared once acted on.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Ringtone flow state shared by the permission dialogs, onActivityResult and
	 * onRequestPermissionsResult; -1 means no request is pending.
	 */
	private int permissionRequestCode = -1;
	private int pendingItemIndex = -1;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	private int displayRotation = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * serviceBound and serviceBindPending together keep onStart and playTrackAt from binding twice
	 * while a connection is in progress.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private AudioCacheApi cacheApi;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Track-info dialog contents and state, saved in onSaveInstanceState and restored in onCreate,
	 * so the dialog can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoShoutcast;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	int trackInfoScrollY;
	private Toast toast = null;
	private boolean serviceBindPending = false;
	private boolean timeBlinkOn = false;
	private final Handler handler = new Handler();
	/**
	 * Both colors start at the same constant and are replaced by applyThemeColors during onCreate
	 * and again when the toolbar swatch arrives.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private int toolbarColor;
	private View trackInfoView;
	/**
	 * The item whose information is being fetched, saved as a parcelable under GettingTrackInfo.
	 */
	AudioItem pendingItem;
	/**
	 * Compared by isDifferentFromLastHtml before a live-stream info fetch, and saved under
	 * LastBad7Html.
	 */
	volatile String lastBadHtml;
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	TrackInfoTask trackInfoTask;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Items left with itemHandled false fall through to the base class, and its answer becomes the
	 * result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = true;
		Playlist.ShuffleMode shuffleMode = null;
		Playlist.RepeatMode repeatMode = null;
		switch (item.getItemId()) {
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			// Builds the shared text. A prepared service gives its now-playing title, plus the
			// stream URI for streamable items. Without one, the current playlist item's
			// description is used. An empty result falls back to the app brand name.
			case R.id.share: {
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getCurrentTitle();
					if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if (nowPlayingItem != null && nowPlayingItem.hasUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += nowPlayingItem.uri;
					}
				} else if (playlist != null && playlist.currentIndex() != -1) {
						shareText = buildTrackDescription(playlist.currentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, Branding.getTitleFor(this, brandResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;
			}

			// Falls through on purpose. The off item sets SEQUENTIAL first, and the on case keeps
			// it because shuffleMode is no longer null.
			case R.id.shuffle_mode_off: {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				/* fall through to next case */
			}

			case R.id.shuffle_mode_on: {
				if (shuffleMode == null) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				}
				setShuffleMode(shuffleMode, null);
				// After applying the shuffle mode, the item is still passed on to the base class.
				itemHandled = false;
				break;
			}

			case R.id.goto_current_track: {
				String text = getString(R.string.no_current_track);
				Toast.makeText(this, text, Toast.LENGTH_LONG).show();
				break;
			}

			// The repeat items take effect only with a playlist loaded; without one they go to the
			// base class.
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else {
					itemHandled = false;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				} else {
					itemHandled = false;
				}
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				} else {
					itemHandled = false;
				}
				break;
			}

			case R.id.refresh: {
				// The scroll position is saved before re-expansion, so refreshPlaylistView can
				// restore it when PLAYLIST_EXPANDED arrives.
				savePlaybackState();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			}

			default: {
				itemHandled = false;
			}
		}
		if (! itemHandled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int modeItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				MenuItem modeItem = subMenu.findItem(modeItemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int modeItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF: {
						modeItemId = R.id.repeat_mode_off;
						break;
					}

					case ONE_TRACK: {
						modeItemId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS: {
						modeItemId = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem modeItem = subMenu.findItem(modeItemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and playback state whenever the screen leaves the foreground.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * When the playlist is expandable, a playlist last seen EXPANDED is re-expanded, and the
	 * return skips the load. A SAVED one is reloaded if under 86,400,000 ms (24 h) old. Other
	 * statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio316150_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Cancels any running track-info fetch and drops the service reference; unbinding already
	 * happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Back from the write-settings screen. With the permission granted and both pending
			// fields set, the flow continues to the storage permission step; otherwise the pending
			// request is dropped. super still sees every result.
			case 50: {
				/* When coming back from the Write Settings pop-up. */
				if (canWriteSettings()) {
					if (permissionRequestCode != -1) {
						if (pendingItemIndex != -1) {
							setRingtoneWithPermission(permissionRequestCode, pendingItemIndex);
						}
					}
				} else {
					permissionRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
			case 2:
			case 3: {
				// An empty grantResults array, as delivered when the request is interrupted,
				// counts as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					switch (requestCode) {
						case 1:
							setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
							break;

						case 2:
							setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
							break;

						case 3:
							setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
							break;
					}
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Runs for every request code, including those passed to super, so no stale index outlives
		// one permission round.
		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog view only while it is showing; otherwise
		// the value restored earlier is kept without being saved again.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio316150_activity_title);
		final ViewStub musicControlsStub = findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			// The stub becomes the music_controls layout, and NO_ID lets the inflated root keep
			// its own id. This must happen before the buttons below are looked up.
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflated = musicControlsStub.inflate();
			if (inflated == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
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
		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// recyclerView and layoutManager must exist before any playlist arrives, because
		// refreshPlaylistView and the receivers use them without rechecking.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (brandResId == -1) {
			brandResId = Branding.getAppId(this);
		}

		boolean trackInfoPending = false;

		// Restores the track-info and refresh state saved by onSaveInstanceState. trackInfoPending
		// notes that a dialog was showing or a fetch was in progress.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstPending = false;

		// A manager that is already loading is not asked again, which happens when the activity is
		// recreated mid-load. On a fresh start the flags are recomputed, and the spinner shows if
		// an expansion is still running.
		if (! Audio316150_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.needsExpansion(this,
				R.array.Audio316150_track_types,
				R.array.Audio316150_track_files
			);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The age limit is 0 while a track-info dialog is pending or showing, and
				// otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms.
				long nbrHours = (showingTrackInfo || trackInfoPending ? 0 : 24);
				loadPlaylistWithMaxAge(nbrHours * 60 * 60 * 1000);
			} else {
				// A playlist that cannot be expanded is built directly from the resource arrays
				// and shown at once, with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio316150/playlist_796731_385992_316150";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(
					this,
					R.array.Audio316150_track_files,
					R.array.Audio316150_track_titles,
					R.array.Audio316150_track_descriptions,
					R.array.Audio316150_track_types
				);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.playlistId = this.getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.needsExpansion(this,
					R.array.Audio316150_track_types,
					R.array.Audio316150_track_files
				);
				needRefreshAction = playlistExpandable;
			}
			if (Audio316150_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.load(this, contentAdLayout);

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

		// Theme-derived colors apply until onToolbarSwatchReady delivers real ones.
		applyThemeColors(-1);
	}

	/**
	 * A textColor of -1 means the color is read from the toolbar theme attribute, when that
	 * resolves. inactiveColor starts equal to activeColor and is replaced by
	 * ThemeUtils.resolveColor when the theme exists. Title, times and transport icons get
	 * activeColor; the shuffle and repeat icons get inactiveColor until updateModeIndicators
	 * retints them.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				textColor = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, themeResId));
				activeColor = textColor;
			}
		} else {
			activeColor = textColor;
		}
		inactiveColor = activeColor;

		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
		}

		ImageView playIcon = findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}

		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}

		ImageView prevIcon = findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reads the player type from preferences each time the screen becomes visible.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with BIND_AUTO_CREATE so the service is created if it is not running. The pending
		// flag stops a second bind until onStop resets it.
		if (! serviceBound && ! serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("com.elvaria.Jannifer.Lopez.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.elvaria.Jannifer.Lopez.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (! cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only if not already present, and onStop sets each field back
		// to null after unregistering, so the pairs always match.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elvaria.Jannifer.Lopez.broadcast.STATE_CHANGED");
			filter.addAction("com.elvaria.Jannifer.Lopez.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.elvaria.Jannifer.Lopez.broadcast.POSITION_CHANGED");
			filter.addAction("com.elvaria.Jannifer.Lopez.broadcast.TRACK_CHANGED");
			filter.addAction("com.elvaria.Jannifer.Lopez.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elvaria.Jannifer.Lopez.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.elvaria.Jannifer.Lopez.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elvaria.Jannifer.Lopez.Audio316150.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.elvaria.Jannifer.Lopez.Audio316150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.elvaria.Jannifer.Lopez.Audio316150.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.elvaria.Jannifer.Lopez.Audio316150.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.elvaria.Jannifer.Lopez.Audio316150.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Runs before the bind completes, so the controls usually show their idle state until
		// onServiceConnected refreshes them.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves the playlist on the way out unless the manager is already saving one; a fixed list
		// is saved too, since a download-and-play intent loads it from its file.
		if (! Audio316150_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBindPending) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are cleared so the next update looks them up again in the current
		// layout.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.load(this, contentAdLayout);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		switch (view.getId()) {
			case R.id.play: {
				// Note: The low-level setPlaylist() method does NO state checking!
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int startIndex = (playlist != null ? playlist.currentIndex() : 0);
					intent.putExtra("com.elvaria.Jannifer.Lopez.extra.TRACK_INDEX", startIndex);
					intent.putExtra("com.elvaria.Jannifer.Lopez.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventPrefix();
					getActivityTitleForAnalytics();
				}
				break;
			}

			case R.id.pause: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case R.id.prev: {
				// While the service plays this playlist, prev and next go to the service.
				// Otherwise only the local selection moves and the rows redraw, and without a
				// playlist an error toast shows.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						String text = getString(R.string.error_no_playlist);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}

			case R.id.next: {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						String text = getString(R.string.error_no_playlist);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}

			// Flips between SEQUENTIAL and SHUFFLE and toasts the new state.
			case R.id.indicator_shuffle: {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					String text = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(shuffleMode, text);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					String text = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(shuffleMode, text);
				}
				break;
			}

			case R.id.indicator_repeat: {
				String text = "";
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, toasting each new mode.
				switch (repeatMode) {
					case OFF: {
						text = getString(R.string.repeating_current_song);
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, text);
						break;
					}

					case ONE_TRACK: {
						text = getString(R.string.repeating_all_songs);
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, text);
						break;
					}

					case ALL_TRACKS: {
						text = getString(R.string.repeat_is_off);
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, text);
						break;
					}
				}
				break;
			}
		}
	}

	@Override
	public void onItemClick(int selectedIndex) {
		// Negative indices, such as a no-position click, are ignored.
		if (selectedIndex < 0) {
			return;
		}
		playTrackAt(selectedIndex);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int selectedIndex) {
		// Each entry's item id carries the row index and its group id the action category, and
		// onContextItemSelected decodes them in that way. Track info is offered only for a real
		// item, and the ringtone entry only on devices with telephony.
		if (playlist == null || ! playlist.isValidIndex(selectedIndex)) {
			return;
		}
		AudioItem item = playlist.itemAt(selectedIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_CATEGORY_TRACK_INFO, selectedIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(MENU_CATEGORY_RINGTONE, selectedIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled) {
			menu.add(MENU_CATEGORY_NOTIFICATION_SOUND, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			menu.add(MENU_CATEGORY_ALARM_SOUND, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(MENU_CATEGORY_SHARE, selectedIndex, 0, R.string.audio_context_menu_share);
		}
		if (item != null) {
			boolean hasFile = (audioCacheService != null && new File(audioCacheService.getCachedPath(item.uri)).exists());
			if (item.isCacheable() && ! item.source.isLiveStream() && ! hasFile) {
				menu.add(11, selectedIndex, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, selectedIndex, 0, R.string.audio_context_menu_download);
			}
			CacheItem.State cacheState = (audioCacheService != null ? audioCacheService.getItem(item.uri).state : null);
			if (cacheState == CacheItem.State.QUEUED || cacheState == CacheItem.State.DOWNLOADING) {
				menu.add(13, selectedIndex, 0, R.string.audio_context_menu_cancel_download);
			}
			menu.add(14, selectedIndex, 0, R.string.audio_context_menu_play);
			if (audioService != null && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(selectedIndex)) {
				menu.add(16, selectedIndex, 0, R.string.audio_context_menu_pause);
				menu.add(17, selectedIndex, 0, R.string.audio_context_menu_stop);
			}
			if (audioCacheService != null && audioCacheService.isAvailable(item.uri)) {
				menu.add(18, selectedIndex, 0, R.string.audio_context_menu_reset_progress);
			}
			if (hasFile) {
				menu.add(19, selectedIndex, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row index from onCreateContextMenu; -1 marks an entry not built here,
		// which goes to super.
		int selectedIndex = item.getItemId();
		if (selectedIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int itemCategory = item.getGroupId();
		switch (itemCategory) {
			// Categories 1–3 set ringtone, notification and alarm sounds. Without write-settings
			// access the settings screen comes first; otherwise the flow moves on to the storage
			// permission. Disabled categories fall through to return true.
			case MENU_CATEGORY_RINGTONE: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, selectedIndex);
					} else {
						requestWriteSettingsPermission(1, selectedIndex);
					}
					return true;
				}
				break;
			}

			case MENU_CATEGORY_NOTIFICATION_SOUND: {
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, selectedIndex);
					} else {
						requestWriteSettingsPermission(2, selectedIndex);
					}
					return true;
				}
				break;
			}

			case MENU_CATEGORY_ALARM_SOUND: {
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, selectedIndex);
					} else {
						requestWriteSettingsPermission(3, selectedIndex);
					}
					return true;
				}
				break;
			}

			case MENU_CATEGORY_SHARE: {
				// Shares the row's description as plain text, or shows a toast when there is no
				// playlist or no item.
				if (shareEnabled) {
					Intent intent = null;
					String text = "";
					if (playlist != null) {
						AudioItem audioItem = playlist.itemAt(selectedIndex);
						if (audioItem != null) {
							text = buildTrackDescription(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, Branding.getTitleFor(this, brandResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			}

			case CONTEXT_MENU_CATEGORY_TRACK_INFO: {
				// Keeps the item in pendingItem and opens progress dialog 3, whose onPrepareDialog
				// starts the actual information fetch.
				if (playlist != null) {
					AudioItem audioItem = playlist.itemAt(selectedIndex);
					if (audioItem != null) {
						audioItem.source.isLiveStream();
						this.pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}

			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19: {
				switch (itemCategory) {
					case 11: {
						/* Download the track and play it once it is cached. */
						if (playlist != null) {
							AudioItem audioItem = playlist.itemAt(selectedIndex);
							if (audioItem != null && audioItem.isCacheable() && ! audioItem.source.isLiveStream()) {
								int requestCode = IdGenerator.next();
								Playlist currentPlaylist = this.playlist;
								String title = audioItem.title;
								Intent playIntent = new Intent("com.elvaria.Jannifer.Lopez.audio.action.PLAY",
										null, this, AudioService.class);
								playIntent.putExtra("com.elvaria.Jannifer.Lopez.extra.TRACK_INDEX", selectedIndex);
								playIntent.putExtra("com.elvaria.Jannifer.Lopez.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.elvaria.Jannifer.Lopez.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("com.elvaria.Jannifer.Lopez.extra.PLAYLIST_MANAGER_PREFIX",
										Audio316150_PlaylistManager.getPrefix());
								if (title != null && ! title.isEmpty()) {
									playIntent.putExtra("com.elvaria.Jannifer.Lopez.extra.TITLE", title);
								}
								Intent loadIntent = Audio316150_PlaylistManager.createLoadIntent(this,
										"Audio316150_playlist.json");
								playIntent.putExtra("com.elvaria.Jannifer.Lopez.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (playPendingIntent != null) {
									// With the cache service bound, the download is queued
									// directly; otherwise a DOWNLOAD intent with AUTOPLAY set
									// starts the service.
									if (audioCacheService != null) {
										audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
									} else {
										Intent downloadIntent = new Intent("com.elvaria.Jannifer.Lopez.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.elvaria.Jannifer.Lopez.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.elvaria.Jannifer.Lopez.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.elvaria.Jannifer.Lopez.extra.AUTOPLAY_INTENT",
												playPendingIntent);
										startService(downloadIntent);
									}
									break;
								}
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						return true;
					}

					// Starts a plain download for a cacheable, non-live row, through the bound
					// service or a DOWNLOAD intent with AUTOPLAY off.
					case 12: {
						if (playlist != null) {
							AudioItem audioItem = playlist.itemAt(selectedIndex);
							if (audioItem != null && audioItem.isCacheable() && ! audioItem.source.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.downloadItem(audioItem.uri);
									return true;
								}
								Intent intent = new Intent("com.elvaria.Jannifer.Lopez.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.elvaria.Jannifer.Lopez.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.elvaria.Jannifer.Lopez.extra.AUTOPLAY", false);
								startService(intent);
								return true;
							}
						}
						return true;
					}

					case 13: {
						if (playlist != null && audioCacheService != null) {
							AudioItem audioItem = playlist.itemAt(selectedIndex);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
								return true;
							}
						}
						return true;
					}

					case 14:
					case 15: {
						playTrackAt(selectedIndex);
						break;
					}

					// Pause and stop apply only when the row is the current track of the playlist
					// the service holds; other rows are ignored.
					case 16: {
						if (audioService != null && playlist != null
								&& playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(selectedIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
						return true;
					}

					case 17: {
						if (audioService != null && playlist != null
								&& playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(selectedIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
						return true;
					}

					case 18: {
						/* Rewind the track to its start. */
						if (audioService != null && playlist != null) {
							boolean updateList = false;
							// For the playing row, playback seeks to 0 and the cached progress is
							// reset as well. For any other row, only the cached progress is reset,
							// and only when the cache service is bound.
							if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(selectedIndex)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setItemProgress(playlist.keyAt(selectedIndex), 0);
								}
								updateList = true;
							} else if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.keyAt(selectedIndex), 0);
								updateList = true;
							}
							if (updateList) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						return true;
					}

					// Deletes the row's cached copy through the bound service, or through a DELETE
					// intent when it is not bound.
					case 19: {
						if (playlist != null) {
							AudioItem audioItem = playlist.itemAt(selectedIndex);
							if (audioItem != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteItem(audioItem.uri);
									return true;
								}
								Intent intent = new Intent("com.elvaria.Jannifer.Lopez.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.elvaria.Jannifer.Lopez.extra.FROM_URI", audioItem.uri);
								startService(intent);
								return true;
							}
						}
						return true;
					}
				}
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			}

			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Context dlgContext = this;
		switch (id) {
			// Dialog 2 shows track information in a freshly inflated trackInfoView. Closing it in
			// any way clears showingTrackInfo, so a later recreation does not reopen it.
			case 2: {
				trackInfoView = LayoutInflater.from(dlgContext).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(dlgContext)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int choice) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}

			// Dialog 3 is the progress shown while information is fetched. Cancelling it stops the
			// task and removes the dialog, so the next showDialog(3) builds a fresh one.
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(dlgContext);
				String message = getString(R.string.getting_track_info);
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Fills dialog 2 from the stored trackInfo fields, falling back to track_has_no_title
			// when the title is empty. The scroll restore is posted so that it runs after layout,
			// and only when a description section is visible.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				bindInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				bindInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				bindInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				bindInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
				TextView descriptionView = bindInfoSection(R.id.description_heading, R.id.description_line,
						R.id.description_text, trackInfoDescription);
				if (descriptionView != null) {
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// A live stream's information is fetched by a shoutcast task unless its URI
				// matches lastBadHtml, in which case the dialog shows with empty shoutcast data
				// and no request.
				if (item.source.isLiveStream()) {
					if (isDifferentFromLastHtml(item.uri)) {
						pendingItem = item;
						MetadataFetchTask task = new MetadataFetchTask(new ItemResultListener(this, item));
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				pendingItem = item;
				TrackInfoCallback callback = new TrackInfoCallback(this, item);
				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(callback);
					trackInfoTask = task;
					try {
						String uri = item.uri;
						// A dialog restored while the list still loads has no playlist yet; the
						// list's folder is this screen's own.
						String folder = playlist != null ? playlist.folder : "Audio316150/playlist_796731_385992_316150";
						// Builds the asset path from the playlist folder, for example "F" and
						// "a.mp3" give "F/a.mp3", while an empty folder leaves "a.mp3".
						String path = (folder != null && ! "".equals(folder) ? folder + "/" + uri : uri);
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new ShowTrackRunnable(this, item));
						}
						return;
					}
				}
				StreamMetadataTask task = new StreamMetadataTask(callback);
				trackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// With no pending item there is nothing to fetch, so only the progress dialog is
			// removed.
			if (handler != null) {
				handler.post(new ShowTrackErrorRunnable(this));
			}
		}
	}

	/* Shows the heading, line and text of a track info section only when it has a value. */
	private TextView bindInfoSection(int headingId, int lineId, int textId, String value) {
		View heading = trackInfoView.findViewById(headingId);
		View line = trackInfoView.findViewById(lineId);
		TextView text = trackInfoView.findViewById(textId);
		if (value != null && value.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (text != null) {
				text.setText(value);
				text.setVisibility(View.VISIBLE);
			}
			return text;
		}
		if (heading != null) {
			heading.setVisibility(View.GONE);
		}
		if (line != null) {
			line.setVisibility(View.GONE);
		}
		if (text != null) {
			text.setVisibility(View.GONE);
		}
		return null;
	}

	/**
	 * Clears the fetch state, then posts the dialog switch to the handler, which was created on
	 * the main thread with the activity. Non-empty shoutcast info appends its description after a
	 * blank line and builds the status and listener-count lines; the empty sentinel is detected by
	 * identity.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String shoutcastStr = "";
					if (info != null && info != ShoutcastInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						String theInfo = info.streamTitle();
						if (theInfo.length() > 0) {
							trackInfoTitle = (item.title + newLine + newLine + theInfo);
						} else {
							trackInfoTitle = item.title;
						}
						shoutcastStr = getString(info.serverStatus == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
						shoutcastStr += (newLine
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ newLine
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ newLine
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ newLine
								+ getString(R.string.metadata_bitrate, info.bitrate));
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastStr;

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Group ids for context-menu entries, matching the category cases in onContextItemSelected.
	 */
	private static final int MENU_CATEGORY_RINGTONE = 1;
	private static final int MENU_CATEGORY_NOTIFICATION_SOUND = 2;
	private static final int MENU_CATEGORY_ALARM_SOUND = 3;
	private static final int MENU_CATEGORY_SHARE = 4;
	private static final int CONTEXT_MENU_CATEGORY_TRACK_INFO = 6;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * False for a null URI, so onPrepareDialog shows a live item's dialog without fetching.
	 */
	private boolean isDifferentFromLastHtml(String webPageUrl) {
		return webPageUrl != null && ! webPageUrl.equals(lastBadHtml);
	}

	/**
	 * Passes metadata results back to the activity through a weak reference, so a fetch that
	 * finishes late is dropped instead of keeping a destroyed screen in memory. Missing fields
	 * become empty strings, and an empty title falls back to the item's own.
	 */
	private class TrackInfoCallback implements StreamMetadataTask.Listener {
		private AudioItem item;
		private WeakReference<Audio316150> activityRef;

		TrackInfoCallback(Audio316150 activity, AudioItem audioItem) {
			item = audioItem;
			activityRef = new WeakReference<Audio316150>(activity);
		}

		@Override
		public void onMetadataFetched(String title, String album, String artist, String year) {
			Audio316150 theActivity = activityRef.get();
			if (theActivity == null) {
				return;
			}
			theActivity.trackInfoTask = null;
			theActivity.pendingItem = null;
			theActivity.removeDialog(3);
			theActivity.trackInfoTitle = (title != null && title.length() > 0 ? title : item.title);
			theActivity.trackInfoArtist = (artist != null ? artist : "");
			theActivity.trackInfoAlbum = (album != null ? album : "");
			theActivity.trackInfoYear = (year != null ? year : "");
			theActivity.trackInfoShoutcast = "";
			theActivity.trackInfoDescription = item.description;
			theActivity.trackInfoScrollY = 0;
			theActivity.showingTrackInfo = true;
			theActivity.showDialog(2);
		}
	}

	/**
	 * Routes a shoutcast fetch to showTrackInfo. A failed fetch gives null or the empty sentinel,
	 * and the dialog still opens.
	 */
	private class ItemResultListener implements MetadataFetchTask.Listener {
		private AudioItem item;
		private WeakReference<Audio316150> activityRef;

		ItemResultListener(Audio316150 activity, AudioItem audioItem) {
			item = audioItem;
			activityRef = new WeakReference<Audio316150>(activity);
		}

		@Override
		public void onMetadataFetched(ShoutcastInfo shoutcastInfo) {
			Audio316150 theActivity = activityRef.get();
			if (theActivity != null) {
				theActivity.showTrackInfo(item, shoutcastInfo);
			}
		}
	}

}

/**
 * Posted when there is no item to describe; it only closes the progress dialog, if the activity
 * still exists.
 */
class ShowTrackErrorRunnable implements Runnable {
	private WeakReference<Audio316150> activity;

	ShowTrackErrorRunnable(Audio316150 audio316150) {
		activity = new WeakReference<Audio316150>(audio316150);
	}

	@Override
	public void run() {
		Audio316150 theActivity = activity.get();
		if (theActivity == null) {
			return;
		}
		theActivity.removeDialog(3);
	}
}

/**
 * Posted when an asset cannot be opened. It swaps the progress dialog for the info dialog, filled
 * only from the item's title and description.
 */
class ShowTrackRunnable implements Runnable {
	private AudioItem item;
	private WeakReference<Audio316150> activity;

	ShowTrackRunnable(Audio316150 audio316150, AudioItem audioItem) {
		item = audioItem;
		activity = new WeakReference<Audio316150>(audio316150);
	}

	@Override
	public void run() {
		Audio316150 theActivity = activity.get();
		if (theActivity == null) {
			return;
		}
		theActivity.removeDialog(3);

		theActivity.trackInfoTitle = item.title;
		theActivity.trackInfoArtist = "";
		theActivity.trackInfoAlbum = "";
		theActivity.trackInfoYear = "";
		theActivity.trackInfoShoutcast = "";
		theActivity.trackInfoDescription = item.description;
		theActivity.trackInfoScrollY = 0;
		theActivity.showingTrackInfo = true;
		theActivity.showDialog(2);
	}
}
