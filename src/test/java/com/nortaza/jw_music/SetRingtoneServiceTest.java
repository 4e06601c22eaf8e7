/*
 * Runs SetRingtoneService once per case as an IntentService, giving it an asset track, its folder
 * and a sound type. The test judges the service by the last broadcast the app sent and by the
 * default sound that RingtoneManager then reports. On success, the media entry behind that default
 * URI must carry the flag for the chosen type only, and its file must hold the same bytes as the
 * asset.
 */
package com.nortaza.jw_music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The prefix of the service's action and extra names, which are formed by appending e.g.
     * "RINGTONE_SET" or "AUDIO_ITEM".
     */
    private static final String SERVICE = "com.nortaza.jw_music.SetRingtoneService.";
    private static final String FOLDER = "Audio77255/playlist_510289_544672_77255";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void anAssetBecomesTheDefaultNotificationOrAlarmSound() throws Exception {
        byte[] asset = read(app.getAssets().open(FOLDER + "/tone_a.ogg"));
        String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_ALARM};
        int[] types = {RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Digits follow the columns' order IS_RINGTONE, IS_NOTIFICATION, IS_ALARM, so "010" means
        // notification only and "001" alarm only.
        String[] flags = {"010", "001"};
        for (int i = 0; i < types.length; i++) {
            assertEquals(SERVICE + "RINGTONE_SET", setSound("tone_a.ogg", types[i]).getAction());

            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (Cursor entry = app.getContentResolver().query(sound, columns, null, null, null)) {
                assertTrue(entry.moveToFirst());
                // The "" after the first int makes the whole expression string concatenation, e.g.
                // 0, 1, 0 gives "010" rather than the sum 1.
                assertEquals(flags[i], entry.getInt(1) + "" + entry.getInt(2) + entry.getInt(3));
                assertArrayEquals(asset, read(new FileInputStream(entry.getString(0))));
            }
        }
    }

    @Test
    public void aMissingAssetIsAnErrorAndChangesNoDefault() {
        Intent reply = setSound("missing.ogg", RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(SERVICE + "ERROR", reply.getAction());
        assertEquals(app.getPackageName(), reply.getPackage());
        // Nothing set a notification default before this call, so a service that changed nothing
        // leaves it null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    private Intent setSound(String file, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SERVICE + "AUDIO_ITEM", new AudioItem(file, "Tone", "", TrackType.ASSET, null, null, null));
        intent.putExtra(SERVICE + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(SERVICE + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work synchronously on the test thread, so its broadcasts
        // are already recorded when the list is read.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is returned; those from earlier calls in the same test stay in
        // the list.
        return sent.get(sent.size() - 1);
    }

    private static byte[] read(InputStream in) throws IOException {
        try {
            return in.readAllBytes();
        }
        finally {
            in.close();
        }
    }
}
