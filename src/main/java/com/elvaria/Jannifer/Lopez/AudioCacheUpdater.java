package com.elvaria.Jannifer.Lopez;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (extras KEY, PATH) in a cache index that is not the current one
 * (extra AUDIO_CACHE_FILENAME): the registered map, else the saved file, which is then written.
 * Replies SAVED with the request's extras, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.elvaria.Jannifer.Lopez.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            }
            map.setDownloaded(key, true);
            map.setPath(key, path);
            map.setState(key, CacheItem.State.DOWNLOADED);
            map.write(file);
            reply.setAction("com.elvaria.Jannifer.Lopez.AudioCacheUpdater.broadcast.SAVED");
            reply.putExtras(intent);
        } catch (IOException e) {
            e.printStackTrace();
            reply.setAction("com.elvaria.Jannifer.Lopez.AudioCacheUpdater.broadcast.ERROR");
        }
        reply.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
