package com.elvaria.Jannifer.Lopez;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a saved cache index (extra FILENAME, from the app's files) and registers it with
 * AudioCacheService under that name, then replies LOADED, FILE_NOT_FOUND or ERROR. In
 * MERGE_AND_DELETE mode an unreadable file is reported as not found, so it is not retried.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.elvaria.Jannifer.Lopez.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        boolean merge = intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false);
        File file = getFileStreamPath(filename);
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.registerCache(filename, AudioCacheMap.read(file));
                result = "LOADED";
            } catch (IOException e) {
                result = merge ? "FILE_NOT_FOUND" : "ERROR";
            }
        }
        Intent reply = new Intent("com.elvaria.Jannifer.Lopez.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", filename);
        reply.putExtra(EXTRA + "MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
