/*
 * A Runnable that shows the track info dialog with only the item's uri and type. It clears any
 * earlier task and item, blanks the title, artist, album and Shoutcast fields, resets the scroll,
 * and replaces dialog 3 with dialog 2.
 */
package com.ixlerel.dev2092.app59576;

final class Audioplayer_1577708387_d101baeaa4_cd34214b34_ShowBasicTrackInfo
    implements Runnable
{

    final Audioplayer_1577708387_d101baeaa4_cd34214b34 audioplayer;
    final AudioItem item;

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        Audioplayer_1577708387_d101baeaa4_cd34214b34.clearTrackInfoTask(audioplayer);
        Audioplayer_1577708387_d101baeaa4_cd34214b34.clearTrackInfoItem(audioplayer);
        audioplayer.trackInfoUrl = item.uri;
        audioplayer.trackInfoTitle = "";
        audioplayer.trackInfoArtist = "";
        audioplayer.trackInfoAlbum = "";
        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoType = item.type;
        Audioplayer_1577708387_d101baeaa4_cd34214b34.resetTrackInfoScroll(audioplayer);
        // The flag is set before showDialog(2), so it is already true when the dialog is
        // requested.
        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(2);
    }

    Audioplayer_1577708387_d101baeaa4_cd34214b34_ShowBasicTrackInfo(Audioplayer_1577708387_d101baeaa4_cd34214b34 player, AudioItem audioitem)
    {
        audioplayer = player;
        item = audioitem;
    }
}
