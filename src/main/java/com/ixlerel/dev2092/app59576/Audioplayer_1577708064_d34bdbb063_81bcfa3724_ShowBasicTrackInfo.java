/*
 * A Runnable that closes dialog 3 and clears the pending track-info task and item. It then fills
 * the player's track fields from the item alone and shows dialog 2.
 */
package com.ixlerel.dev2092.app59576;

final class Audioplayer_1577708064_d34bdbb063_81bcfa3724_ShowBasicTrackInfo
    implements Runnable
{

    Audioplayer_1577708064_d34bdbb063_81bcfa3724_ShowBasicTrackInfo(Audioplayer_1577708064_d34bdbb063_81bcfa3724 player, AudioItem audioitem)
    {
        audioPlayer = player;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audioPlayer.removeDialog(3);
        Audioplayer_1577708064_d34bdbb063_81bcfa3724.clearTrackInfoTask(audioPlayer);
        Audioplayer_1577708064_d34bdbb063_81bcfa3724.clearTrackInfoItem(audioPlayer);
        audioPlayer.trackTitle = item.title;
        // The item supplies only a title and description, so artist, album, year and Shoutcast
        // text are set empty rather than left over from an earlier track.
        audioPlayer.trackArtist = "";
        audioPlayer.trackAlbum = "";
        audioPlayer.trackYear = "";
        audioPlayer.trackShoutcast = "";
        audioPlayer.trackDescription = item.description;
        Audioplayer_1577708064_d34bdbb063_81bcfa3724.resetTrackInfoScroll(audioPlayer);
        audioPlayer.showingTrackInfo = true;
        audioPlayer.showDialog(2);
    }

    final Audioplayer_1577708064_d34bdbb063_81bcfa3724 audioPlayer;
    final AudioItem item;
}
