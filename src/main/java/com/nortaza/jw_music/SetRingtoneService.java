/*
 * Handles one ringtone request per intent. onHandleIntent reads the item, folder and type extras,
 * calls setRingtone, and always sends exactly one broadcast. The action becomes ERROR if any
 * exception is thrown. IntentService handles requests one at a time on a worker thread, so the
 * network read and the copy in setRingtone stay off the main thread.
 */
package com.nortaza.jw_music;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: adds a MediaStore audio entry
 * of that kind in that sound's folder on external storage, copies the track's audio (an asset in
 * the playlist's folder, a file, or a remote file read from its URL) into it and sets it as the
 * default. Broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Intent extras: a parcelable AudioItem, an asset folder name, and a RingtoneManager type
     * constant.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.nortaza.jw_music.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.nortaza.jw_music.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.nortaza.jw_music.SetRingtoneService.RINGTONE_TYPE";

    public static final String BROADCAST_RINGTONE_SET = "com.nortaza.jw_music.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.nortaza.jw_music.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent result = new Intent(BROADCAST_RINGTONE_SET);
        try {
            // A missing type extra falls back to TYPE_RINGTONE. A missing item makes setRingtone
            // throw, which ends in ERROR.
            setRingtone(intent.getParcelableExtra(EXTRA_AUDIO_ITEM), intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                    intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
        }
        catch (Exception e) {
            // Catching Exception sends null items, missing assets, network failures and MediaStore
            // errors all to the same ERROR broadcast.
            e.printStackTrace();
            result.setAction(BROADCAST_ERROR);
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery to this app's own receivers.
        result.setPackage(getPackageName());
        sendBroadcast(result);
    }

    private void setRingtone(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        if (item.isAsset()) {
            String filename = item.getFileOrUri();
            // The folder prefix applies to assets only. For example, folder "songs" and file
            // "a.mp3" open "songs/a.mp3"; a null or empty folder opens "a.mp3" at the asset root.
            if (folder != null && !"".equals(folder)) {
                filename = folder + "/" + filename;
            }
            in = getAssets().open(filename);
        }
        else if (item.isDownloadable()) {
            in = new URL(item.getFileOrUri()).openStream();
        }
        else {
            in = new FileInputStream(item.getFileOrUri());
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(item.getFileOrUri()).getName());
        values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
        // NOTIFICATION goes to the Notifications folder and ALARM to Alarms; any other value,
        // TYPE_RINGTONE included, goes to Ringtones. RELATIVE_PATH exists from Android 10 (API
        // 29).
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
        // For the three known types exactly one flag is true; for any other type value all three
        // are false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri;
        try {
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream out = getContentResolver().openOutputStream(uri);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            }
            finally {
                out.close();
            }
        }
        finally {
            // The source stream is closed on every path once it has been opened, whether the
            // insert or the copy fails.
            in.close();
        }
        // Runs only after the copy has finished and both streams are closed, so the default is
        // never set to a half-written entry.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
