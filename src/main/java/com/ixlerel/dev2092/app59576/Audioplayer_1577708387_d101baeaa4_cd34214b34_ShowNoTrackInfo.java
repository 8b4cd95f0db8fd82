/*
 * A Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained,
 * using the player as the Context.
 */
package com.ixlerel.dev2092.app59576;

import android.widget.Toast;

final class Audioplayer_1577708387_d101baeaa4_cd34214b34_ShowNoTrackInfo
    implements Runnable
{

    final Audioplayer_1577708387_d101baeaa4_cd34214b34 audioplayer;

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1577708387_d101baeaa4_cd34214b34_ShowNoTrackInfo(Audioplayer_1577708387_d101baeaa4_cd34214b34 player)
    {
        audioplayer = player;
    }
}
