/*
 * Receives fetched TrackInfo for one AudioItem and shows it. It closes dialog 3, clears the
 * pending task, takes title and description from the item and artist, album and year from the
 * result, then clears the pending item and shows dialog 2.
 */
package com.ixlerel.dev2092.app59576;

final class Audioplayer_1577708064_d34bdbb063_81bcfa3724_TrackInfoListener implements TrackInfoListener
{

    Audioplayer_1577708064_d34bdbb063_81bcfa3724_TrackInfoListener(Audioplayer_1577708064_d34bdbb063_81bcfa3724 player, AudioItem audioitem)
    {
        audioPlayer = player;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audioPlayer.removeDialog(3);
        Audioplayer_1577708064_d34bdbb063_81bcfa3724.clearTrackInfoTask(audioPlayer);
        audioPlayer.trackTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank instead of left
        // over from the previous track.
        if (trackinfo != null)
        {
            audioPlayer.trackArtist = trackinfo.artist;
            audioPlayer.trackAlbum = trackinfo.album;
            audioPlayer.trackYear = trackinfo.year;
        } else
        {
            audioPlayer.trackArtist = "";
            audioPlayer.trackAlbum = "";
            audioPlayer.trackYear = "";
        }
        // There is no Shoutcast data on this path, so the field is always cleared.
        audioPlayer.trackShoutcast = "";
        audioPlayer.trackDescription = item.description;
        Audioplayer_1577708064_d34bdbb063_81bcfa3724.resetTrackInfoScroll(audioPlayer);
        audioPlayer.showingTrackInfo = true;
        Audioplayer_1577708064_d34bdbb063_81bcfa3724.clearTrackInfoItem(audioPlayer);
        audioPlayer.showDialog(2);
    }

    final Audioplayer_1577708064_d34bdbb063_81bcfa3724 audioPlayer;
    final AudioItem item;
}
