/*
 * Removes the activity's dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * without touching any track-info field.
 */
package com.ixlerel.dev2092.app59576;

import android.widget.Toast;

final class Audioplayer_1577708685_e130cd6031_30d1a689dd_ShowNoTrackInfo
implements Runnable {
    final Audioplayer_1577708685_e130cd6031_30d1a689dd activity;

    Audioplayer_1577708685_e130cd6031_30d1a689dd_ShowNoTrackInfo(Audioplayer_1577708685_e130cd6031_30d1a689dd activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
