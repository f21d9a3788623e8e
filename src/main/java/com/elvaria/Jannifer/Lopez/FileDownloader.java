/*
 * Downloads one URI per queued intent to a file or directory and reports each stage through local
 * broadcasts. onStartCommand runs first for every intent and acts on cancel requests at once,
 * before they reach the queue. onHandleIntent then reads the request extras, records the URI and
 * timestamp that cancels are matched against, and calls downloadFile. downloadFile holds a wifi
 * lock around FileFetcher.fetch and hands it a ProgressReporter. The volatile cancelled flag and
 * the reporter's own flag carry a cancel from onStartCommand or onDestroy into a running fetch.
 */
package com.elvaria.Jannifer.Lopez;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

@SuppressWarnings("WeakerAccess")
public class FileDownloader extends IntentService {
	public static final String ACTION_CANCEL = "com.elvaria.Jannifer.Lopez.FileDownloader.action.CANCEL";
	public static final String BROADCAST_CANCELLED = "com.elvaria.Jannifer.Lopez.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_DOWNLOADED = "com.elvaria.Jannifer.Lopez.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING = "com.elvaria.Jannifer.Lopez.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_ERROR = "com.elvaria.Jannifer.Lopez.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_PROGRESS = "com.elvaria.Jannifer.Lopez.FileDownloader.broadcast.PROGRESS";
	public static final String EXTRA_ACCEPT_HEADER = "com.elvaria.Jannifer.Lopez.extra.ACCEPT_HEADER";
	public static final String EXTRA_ERROR_MESSAGE = "com.elvaria.Jannifer.Lopez.extra.ERROR_MESSAGE";
	public static final String EXTRA_FROM_URI = "com.elvaria.Jannifer.Lopez.extra.FROM_URI";
	public static final String EXTRA_OVERWRITE = "com.elvaria.Jannifer.Lopez.extra.OVERWRITE";
	public static final String EXTRA_PROGRESS_BYTES = "com.elvaria.Jannifer.Lopez.extra.PROGRESS_BYTES";
	public static final String EXTRA_TIMESTAMP = "com.elvaria.Jannifer.Lopez.extra.TIMESTAMP";
	public static final String EXTRA_TO_PATH = "com.elvaria.Jannifer.Lopez.extra.TO_PATH";
	public static final String EXTRA_TOTAL_BYTES = "com.elvaria.Jannifer.Lopez.extra.TOTAL_BYTES";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.elvaria.Jannifer.Lopez.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * Set in onCreate, which runs before any intent is handled, so every broadcast helper can use
	 * it.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Replaced for each download, and read by onStartCommand and onDestroy so they can flag the
	 * fetch in progress as cancelled.
	 */
	ProgressReporter progressReporter;
	/**
	 * These are written on the worker thread and read by onStartCommand on another thread, which
	 * is why they are volatile.
	 */
	private volatile boolean cancelled;
	private volatile String sourceUri;
	private volatile long timestamp;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns null when either input is null or the fetch throws IOException, after sending an
	 * error broadcast. An IllegalArgumentException for an unnamed URI propagates out of
	 * onHandleIntent.
	 */
	private File downloadFile(@Nullable String fromUri, @Nullable String toPath, @Nullable String acceptedMimeTypes, @Nullable Collection<String> unacceptedMimeTypes, boolean overwrite, Intent requestIntent) {
		if (fromUri == null || toPath == null) {
			return null;
		}
		File toFile = new File(toPath);
		// For a directory, the name is guessed from the URI, so a URI ending in song.mp3 with
		// toPath /dl gives /dl/song.mp3.
		if (toFile.isDirectory()) {
			String name = URLUtil.guessFileName(fromUri, null, null);
			if (name == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			toFile = new File(toFile, name);
		}
		// An existing file is returned untouched and with no DOWNLOADING broadcast, yet
		// onHandleIntent still reports it as DOWNLOADED.
		if (!overwrite && toFile.exists()) {
			return toFile;
		}

		WifiManager.WifiLock lock;
		lock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			// Keep wifi awake for the duration of the download.
			if (lock != null) {
				// With reference counting off, a single release frees the lock however often it
				// was acquired.
				lock.setReferenceCounted(false);
				try {
					// A failed acquire is only logged, and the download goes ahead without the
					// lock.
					lock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			String toFilePath = toFile.getAbsolutePath();
			broadcastDownloading(fromUri, toFilePath, requestIntent);
			try {
				// Through this callback the fetcher sets the total size, asks for a buffer size
				// and is told whether to stop.
				progressReporter = new ProgressReporter(fromUri, new Intent(requestIntent));
				FileFetcher.fetch(fromUri, toFile, acceptedMimeTypes, unacceptedMimeTypes, progressReporter);
			} catch (IOException e) {
				e.printStackTrace();
				broadcastError(fromUri, e.getMessage(), requestIntent);
				return null;
			}
		} finally {
			// The finally block releases the lock on every exit path, including a runtime
			// exception from the fetch.
			if (lock != null && lock.isHeld()) {
				lock.release();
			}
		}
		return toFile;
	}

	/**
	 * Each broadcast copies all extras of the given intent first and then overwrites its own keys,
	 * so receivers can match the request's extras.
	 */
	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			Bundle extras = originalIntent.getExtras();
			if (extras != null) {
				intent.putExtras(extras);
			}
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			Bundle extras = originalIntent.getExtras();
			if (extras != null) {
				intent.putExtras(extras);
			}
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			Bundle extras = originalIntent.getExtras();
			if (extras != null) {
				intent.putExtras(extras);
			}
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String message, Intent originalIntent) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			Bundle extras = originalIntent.getExtras();
			if (extras != null) {
				errorIntent.putExtras(extras);
			}
		}
		errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
		errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(errorIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags a running fetch so that its next progress report returns true.
		cancelled = true;
		if (progressReporter != null) {
			progressReporter.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel is acted on in onStartCommand; its queued copy has nothing to download.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		// Kept in fields so that onStartCommand can test cancel requests against the current
		// download.
		sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptedMimeTypes = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		@SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
		ArrayList<String> unacceptedMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// When the extra is absent, overwrite defaults to true.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (sourceUri == null || toPath == null) {
			// The error broadcast may carry a null URI here.
			broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File downloadedFile = downloadFile(sourceUri, toPath, acceptedMimeTypes, unacceptedMimeTypes, overwrite, intent);
		// Checked after the fetch returns, so a cancel sends CANCELLED instead of DOWNLOADED even
		// if the file completed. A cancel handled in onStartCommand has already sent one CANCELLED
		// broadcast.
		if (cancelled) {
			broadcastCancelled(sourceUri, intent);
			return;
		}
		if (downloadedFile != null) {
			broadcastDownloaded(sourceUri, downloadedFile.getAbsolutePath(), intent);
		}
	}

	@Override
	public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long cancelStamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
				// A missing stamp (0) on either side matches, and otherwise the cancel must not
				// predate the download. With a download stamped 500, a cancel stamped 400 is
				// ignored and one stamped 500 applies.
				boolean stampOk = cancelStamp == 0 || timestamp == 0 || cancelStamp >= timestamp;
				// A null URI cancels whatever is running, while an empty URI never matches.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && stampOk)) {
					cancelled = true;
					if (progressReporter != null) {
						progressReporter.cancelled = true;
					}
					broadcastCancelled(sourceUri, intent);
					// stopSelf leads to onDestroy, where IntentService quits its worker looper, so
					// requests still queued behind this one are not run.
					stopSelf();
				}
			}
		}
		// The cancel intent is still queued, and onHandleIntent skips it.
		return super.onStartCommand(intent, flags, startId);
	}

	private final class ProgressReporter implements FileFetcher.ProgressCallback {

		boolean cancelled;

		private long totalBytes;
		private String fromUri;
		private Intent intent;

		ProgressReporter(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}

		@Override
		public final int getBufferSize() {
			// The buffer is five percent of the total size, with a floor of 2 MiB (2,097,152
			// bytes). A 100,000,000-byte total gives 5,000,000, a 10,000,000-byte total gives
			// 2,097,152, and before setTotalBytes the total is 0, which also gives the floor.
			return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
		}

		@Override
		public final boolean reportProgress(long bytesDownloaded) {
			// Once cancelled, no further progress broadcasts are sent, and the returned flag tells
			// the fetcher to stop.
			if (!cancelled) {
				Intent progressIntent = new Intent();
				progressIntent.setAction(BROADCAST_PROGRESS);
				progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					Bundle extras = intent.getExtras();
					if (extras != null) {
						progressIntent.putExtras(extras);
					}
				}
				progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
				progressIntent.putExtra(EXTRA_PROGRESS_BYTES, bytesDownloaded);
				progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(progressIntent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			// This total feeds both getBufferSize and the TOTAL_BYTES extra of each progress
			// broadcast.
			this.totalBytes = totalBytes;
		}

	}
}
