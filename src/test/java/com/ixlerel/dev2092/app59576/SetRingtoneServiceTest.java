/*
 * Runs SetRingtoneService once under Robolectric with a bundled asset track and the alarm type,
 * records every local broadcast for the success and error actions, and then checks that the
 * default alarm URI points at a copy as long as the asset. The receiver is registered first, the
 * intent is handled on the test thread, and the main looper is drained before anything is
 * asserted.
 */
package com.ixlerel.dev2092.app59576;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Actions and extras are this prefix plus a suffix, so the filter only matches broadcasts
     * whose action is exactly the prefix followed by RINGTONE_SET or ERROR.
     */
    private static final String P = "com.ixlerel.dev2092.app59576.SetRingtoneService.";

    @Test
    public void makesBundledTrackTheDefaultAlarm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Final so the anonymous receiver can append to it.
        final List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // Registered before the service runs so that no broadcast it sends is missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Each broadcast becomes the action, a space and the error message, so a success
                // without a message reads as the action followed by "null".
                results.add(intent.getAction() + " " + intent.getStringExtra(P + "ERROR_MESSAGE"));
            }
        }, filter);
        String folder = "Audioplayer_1577708387_d101baeaa4_cd34214b34/playlist_3";
        // As screen 708387's setAsSound sends it.
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", new AudioItem("tone_2.wav", "Tone 2", null, AudioItem.TrackType.ASSET))
                .putExtra(P + "AUDIO_FOLDER", folder)
                .putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        // handleIntent calls the service's work directly and synchronously, so the ringtone is
        // written by the time it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager hands delivery to the main looper, so without this idle the list
        // would still be empty.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[" + P + "RINGTONE_SET null]", results.toString());
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        assertNotNull(alarm);
        try (InputStream copy = context.getContentResolver().openInputStream(alarm)) {
            // Only the byte counts are compared, which shows the copy is complete but not that its
            // bytes match.
            assertEquals(context.getAssets().openFd(folder + "/tone_2.wav").getLength(), copy.readAllBytes().length);
        }
    }
}
