/*
 * IntentService that reads a saved cache file on its worker thread, one request at a time, and
 * replies by broadcast. The reply always carries the file name back, so a receiver can tell which
 * load it answers. LOADED also carries the map under the AUDIO_CACHE extra, while ERROR carries no
 * map.
 */
package com.nortaza.jw_music;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads AudioCacheService's map from a file in the app's files and broadcasts it with LOADED, or
 * ERROR. A file not written yet holds an empty cache.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.nortaza.jw_music.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        Intent reply = new Intent("com.nortaza.jw_music.AudioCacheLoader.broadcast.LOADED");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        // setPackage keeps the broadcast within this app.
        reply.setPackage(getPackageName());
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
            try {
                reply.putExtra("com.nortaza.jw_music.extra.AUDIO_CACHE", AudioCacheMap.read(in));
            }
            finally {
                // Closing in finally also closes the file stream under the buffer, even when read
                // throws.
                in.close();
            }
        }
        catch (FileNotFoundException e) {
            reply.putExtra("com.nortaza.jw_music.extra.AUDIO_CACHE", new AudioCacheMap());
        }
        catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            // The map is attached only after read returns, so an ERROR reply never holds a partly
            // read map.
            reply.setAction("com.nortaza.jw_music.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(reply);
    }
}
