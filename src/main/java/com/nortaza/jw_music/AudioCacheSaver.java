/*
 * Runs on the IntentService worker thread: writes the AudioCacheMap carried by the intent to a
 * private app file through a buffered data stream. It then always sends one broadcast, limited to
 * this app's package, that names the file.
 */
package com.nortaza.jw_music;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes AudioCacheService's map to a file in the app's files and broadcasts SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.nortaza.jw_music.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra("com.nortaza.jw_music.extra.AUDIO_CACHE");
        Intent reply = new Intent("com.nortaza.jw_music.AudioCacheSaver.broadcast.SAVED");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        reply.setPackage(getPackageName());
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
            try {
                cache.write(out);
            }
            finally {
                // Closing in finally flushes the buffer; an IOException from close also lands in
                // the catch below and turns the reply into ERROR.
                out.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            reply.setAction("com.nortaza.jw_music.AudioCacheSaver.broadcast.ERROR");
        }
        sendBroadcast(reply);
    }
}
