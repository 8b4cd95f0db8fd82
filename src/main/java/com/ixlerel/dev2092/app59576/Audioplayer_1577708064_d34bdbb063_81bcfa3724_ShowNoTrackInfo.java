package com.ixlerel.dev2092.app59576;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info could not be fetched.
 */
final class Audioplayer_1577708064_d34bdbb063_81bcfa3724_ShowNoTrackInfo
    implements Runnable
{

    Audioplayer_1577708064_d34bdbb063_81bcfa3724_ShowNoTrackInfo(Audioplayer_1577708064_d34bdbb063_81bcfa3724 player)
    {
        audioPlayer = player;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the toast, so the spinner does not stay up beside the failure
        // message.
        audioPlayer.removeDialog(3);
        Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1577708064_d34bdbb063_81bcfa3724 audioPlayer;
}
