/*
 * Persists a registered cache index to internal storage on the IntentService worker thread and
 * reports the outcome by local broadcast. savingNotification is shared with AudioCacheUpdater, so
 * both run in the foreground under the same text.
 */
package com.elvaria.Jannifer.Lopez;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache index registered with AudioCacheService under extra FILENAME to the app's
 * file of that name, in the foreground, and replies SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.elvaria.Jannifer.Lopez.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The foreground notification of the saver and the updater. */
    static Notification savingNotification(Context context) {
        // The channel id "audio_cache" is used as given; this class does not create the channel.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super, so the service is in the foreground before the request is queued.
        // Repeated starts re-post the same notification id, so one notification shows.
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        // Nothing registered under this name leaves result as ERROR, and the file is not touched.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                // The failure is only logged; the ERROR reply carries no reason.
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.elvaria.Jannifer.Lopez.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply echoes the filename so listeners can tell which index was saved.
        reply.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
