/*
 * Receives the result of a track info lookup for the captured item and fills the player's track
 * info fields from it. It then shows dialog 2 in place of dialog 3. A null result produces the
 * same blank fields as ShowBasicTrackInfo.
 */
package com.ixlerel.dev2092.app59576;

final class Audioplayer_1577708387_d101baeaa4_cd34214b34_TrackInfoListener
    implements TrackInfoListener
{

    final Audioplayer_1577708387_d101baeaa4_cd34214b34 audioplayer;
    final AudioItem item;

    Audioplayer_1577708387_d101baeaa4_cd34214b34_TrackInfoListener(Audioplayer_1577708387_d101baeaa4_cd34214b34 player, AudioItem audioitem)
    {
        audioplayer = player;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audioplayer.removeDialog(3);
        Audioplayer_1577708387_d101baeaa4_cd34214b34.clearTrackInfoTask(audioplayer);
        audioplayer.trackInfoUrl = item.uri;
        // Only a non-null result supplies the title, artist and album. The Shoutcast field is
        // blank either way, and the uri and type always come from the item.
        if(trackinfo != null)
        {
            audioplayer.trackInfoTitle = trackinfo.title;
            audioplayer.trackInfoArtist = trackinfo.artist;
            audioplayer.trackInfoAlbum = trackinfo.album;
        } else
        {
            audioplayer.trackInfoTitle = "";
            audioplayer.trackInfoArtist = "";
            audioplayer.trackInfoAlbum = "";
        }
        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoType = item.type;
        Audioplayer_1577708387_d101baeaa4_cd34214b34.resetTrackInfoScroll(audioplayer);
        // Set before clearTrackInfoItem and showDialog, which run afterward.
        audioplayer.showingTrackInfo = true;
        Audioplayer_1577708387_d101baeaa4_cd34214b34.clearTrackInfoItem(audioplayer);
        audioplayer.showDialog(2);
    }
}
