/*
 * Runs on the service's worker thread, one intent at a time. It reads the track, target folder and
 * sound type from PREFIX-named extras, then copies the track's bytes through open() into a public
 * folder. It replaces any MediaStore row for that path and sets the new row as the default sound.
 * Every outcome ends in one local broadcast: RINGTONE_SET with the type and Uri, or ERROR with the
 * exception message. A success is also shown as a toast.
 */
package com.elvaria.Jannifer.Lopez;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the public ringtone / notification / alarm folder, registers it in the
 * MediaStore and makes it the default sound of the requested type.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of the extra keys and broadcast actions; senders and receivers must build the same
     * strings.
     */
    private static final String PREFIX = "com.elvaria.Jannifer.Lopez.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, the track becomes the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // Missing items and live streams are thrown as IOException, so they end in the ERROR
            // broadcast like any other failure.
            if (item == null || item.source.isLiveStream()) {
                throw new IOException("Not a playable file");
            }
            // Any type other than notification or alarm is written to the Ringtones folder.
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
            // The result is not checked; a folder that cannot be made surfaces as the
            // FileOutputStream's exception.
            dir.mkdirs();
            String name = Uri.parse(item.uri).getLastPathSegment();
            // Every character except letters, digits, underscore, dot and hyphen becomes "_", so
            // "My Song (1).mp3" becomes "My_Song__1_.mp3".
            name = name != null ? name.replaceAll("[^\\w.\\-]", "_") : "";
            if (name.isEmpty()) {
                // Dots are replaced too, so the only extension is ".mp3": "Intro v2.0" becomes
                // "Intro_v2_0.mp3".
                name = (item.title != null ? item.title.replaceAll("[^\\w\\-]", "_") : "sound") + ".mp3";
            }
            File file = new File(dir, name);
            // A file of the same name is overwritten. Both streams are closed even when the copy
            // fails.
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            String path = file.getAbsolutePath();
            // The MIME type comes from the file name's extension; an unknown extension falls back
            // to audio/mpeg below.
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.Media.ARTIST, item.artist);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/mpeg");
            // For the three known types exactly one flag is true, and the entry is marked as not
            // music.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            // Deleting any earlier row for the same path first means setting the same file again
            // does not leave duplicate entries.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            Uri sound = getContentResolver().insert(table, values);
            if (sound == null) {
                throw new IOException("Unable to register " + path);
            }
            // A SecurityException thrown here is a RuntimeException, so it is reported through the
            // ERROR broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type).putExtra(PREFIX + "URI", sound);
            final String message = getString(R.string.sound_set, item.title, getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                    : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone));
            // The toast is posted to the main looper because this method runs off the UI thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
            });
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into the text "null". Note that this extra key
            // does not use PREFIX.
            result = new Intent(PREFIX + "ERROR").putExtra("com.elvaria.Jannifer.Lopez.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // LocalBroadcastManager matches an intent only against filters that list all of its
        // categories, so receivers must declare CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    // The track's bytes: an asset, the downloaded copy, a web address or a content/file Uri
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are joined to the folder only when the folder is non-empty.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // A downloaded copy is read in preference to the network.
        String cached = AudioService.cachedPath(item.uri);
        if (cached != null) {
            return new FileInputStream(cached);
        }
        if (item.uri.startsWith("http://") || item.uri.startsWith("https://")) {
            // The prefix check is case-sensitive; anything else, such as a content or file Uri,
            // goes through the ContentResolver.
            return new URL(item.uri).openStream();
        }
        return getContentResolver().openInputStream(Uri.parse(item.uri));
    }
}
